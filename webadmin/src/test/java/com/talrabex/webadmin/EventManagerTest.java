/*
 * Runs EventManager in a separate JVM and checks the media database before and after each run. run
 * starts the program with this test's java and classpath, sends stdout and stderr to one temporary
 * file, and waits up to 60 seconds. It fails on a nonzero exit code and otherwise returns the
 * output. The test first checks and removes the event saved by "store". It then seeds credential 2
 * and three collections for "list", and deletes only the rows it inserted.
 */
package com.talrabex.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * EventManager run as its own program (a JVM of its own: it closes the shared SessionFactory):
 * "store" saves one event; "list" re-saves credential 2 and reads the collections.
 */
public class EventManagerTest {

  static final String MEDIA = "jdbc:mariadb://127.0.0.1:3306/media?user=insight&password=insight";

  static String run(String command) throws Exception {
    File out = File.createTempFile("eventmanager", ".txt");
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), EventManager.class.getName(), command)
        .redirectErrorStream(true).redirectOutput(out).start();
    assertTrue("EventManager " + command + " did not end", p.waitFor(60, TimeUnit.SECONDS));
    String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    out.delete();
    // The captured output is the assertion message, so a failing run shows its own log.
    assertEquals(text, 0, p.exitValue());
    return text;
  }

  /**
   * Reads the first column of the first row, so it expects a query that returns exactly one row.
   */
  static int count(Statement st, String query) throws Exception {
    try (ResultSet rs = st.executeQuery(query)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  public void storeSavesAnEventAndListReadsCredentials() throws Exception {
    try (Connection c = DriverManager.getConnection(MEDIA); Statement st = c.createStatement()) {
      // COALESCE turns an empty table's NULL maximum into 0, so "id > before" still matches every
      // new row.
      int before = count(st, "SELECT COALESCE(MAX(id), 0) FROM EVENTS");
      run("store");
      assertEquals(1, count(st, "SELECT COUNT(*) FROM EVENTS WHERE title = 'My Event' AND id > " + before));
      st.executeUpdate("DELETE FROM EVENTS WHERE title = 'My Event' AND id > " + before);

      // INSERT IGNORE reports 1 only when the row was absent; ownCredential records whether
      // cleanup must remove it.
      boolean ownCredential = st.executeUpdate("INSERT IGNORE INTO CREDENTIALS (id, name, description) VALUES (2, 'Sample credential', 'EventManagerTest')") == 1;
      // The count is how many of the three collection rows were new; any new row makes the finally
      // block delete them by id prefix.
      int ownCollections = st.executeUpdate("INSERT IGNORE INTO MEDIACOLLECTIONS (id, collectionName, sortOrder) VALUES"
          + " ('eventmanagertest~1~1', 'One', 1), ('eventmanagertest~2~2', 'Two', 2), ('eventmanagertest~3~3', 'Three', 3)");
      try {
        assertTrue(run("list").contains("#####"));
      } finally {
        if (ownCredential)
          st.executeUpdate("DELETE FROM CREDENTIALS WHERE id = 2 AND description = 'EventManagerTest'");
        if (ownCollections > 0)
          st.executeUpdate("DELETE FROM MEDIACOLLECTIONS WHERE id LIKE 'eventmanagertest~%'");
      }
    }
  }
}
