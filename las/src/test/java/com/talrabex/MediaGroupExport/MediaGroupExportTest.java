/*
 * Runs MediaGroupExport against a local MariaDB that holds a legacy and a media database, and
 * checks the media rows it writes. Before each test, a named database lock is taken, media rows
 * left over from the sample are cleared, and the sample SQL is loaded into the legacy database.
 * After each test, those media rows are removed, only the sample's DELETE statements are run, and
 * the lock is released by closing its connection. UserShareExportTest uses begin, end and rows
 * from here, so both tests share one setup and one way of reading rows.
 */
package com.talrabex.MediaGroupExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** MediaGroupExport copies the sample legacy public groups (tools/legacy-sample.sql) into the media database. */
public class MediaGroupExportTest {

  static final String LEGACY = "jdbc:mariadb://127.0.0.1:3306/legacy?user=insight&password=insight";
  static final String MEDIA = "jdbc:mariadb://127.0.0.1:3306/media?user=insight&password=insight";
  /**
   * The four names form a quoted, comma-separated SQL list that is spliced into IN (...) clauses;
   * the last two are the groups UserShareExportTest expects, so the shared cleanup covers both
   * tests.
   */
  static final String GROUPS = "'Sample Maps','Sample Letters','Ann Trip','Bob Favourites'";

  /** runs the sample's statements; with deletesOnly, only its DELETEs (which remove its rows) */
  static void loadSample(boolean deletesOnly) throws Exception {
    String sql = new String(Files.readAllBytes(Paths.get("src/test/resources/tools/legacy-sample.sql")), StandardCharsets.UTF_8);
    try (Connection c = DriverManager.getConnection(LEGACY); Statement st = c.createStatement()) {
      // Comment lines are blanked first, then the script is split at every semicolon, so the
      // sample may use semicolons only to end statements.
      for (String s : sql.replaceAll("(?m)^--.*$", "").split(";")) {
        // With deletesOnly, a statement runs only if its trimmed text starts with upper-case
        // "DELETE", which removes the sample rows without inserting them again.
        if (!s.trim().isEmpty() && (!deletesOnly || s.trim().startsWith("DELETE")))
          st.executeUpdate(s);
      }
    }
  }

  /** removes the media rows made from the sample */
  static void removeSampleMediaRows() throws Exception {
    try (Connection c = DriverManager.getConnection(MEDIA); Statement st = c.createStatement()) {
      // Map rows go before their groups, and folders before their users, because each earlier
      // delete finds its rows through a subquery on the table deleted next.
      st.executeUpdate("DELETE FROM MEDIAGROUPMEDIAMAP WHERE MEDIAGROUPID IN (SELECT ID FROM MEDIAGROUPS WHERE NAME IN (" + GROUPS + "))");
      st.executeUpdate("DELETE FROM MEDIAGROUPS WHERE NAME IN (" + GROUPS + ")");
      st.executeUpdate("DELETE FROM FOLDERS WHERE USERID IN (SELECT ID FROM USERS WHERE USERNAME IN ('sample.ann','sample.bob'))");
      st.executeUpdate("DELETE FROM USERS WHERE USERNAME IN ('sample.ann','sample.bob')");
    }
  }

  public static List<String> rows(String query) throws Exception {
    List<String> rows = new ArrayList<String>();
    try (Connection c = DriverManager.getConnection(MEDIA); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        // Columns are joined with "|", and a SQL null prints as "null"; for example, NAME, USERID,
        // FOLDERID and PUBLICLYVIEWABLE give "Sample Maps|-1|0|1".
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          row.append(i > 1 ? "|" : "").append(rs.getString(i));
        rows.add(row.toString());
      }
    }
    return rows;
  }

  /**
   * Connection that holds the named lock; GET_LOCK belongs to the session, so closing this
   * connection in end() releases it.
   */
  static Connection lock;

  /** takes the sample's lock (test runs of other checkouts share the database), then loads it */
  public static void begin() throws Exception {
    lock = DriverManager.getConnection(LEGACY);
    // Waits up to 300 seconds for another run to release the same named lock.
    try (Statement st = lock.createStatement(); ResultSet rs = st.executeQuery("SELECT GET_LOCK('legacy-sample', 300)")) {
      rs.next();
    }
    // Clearing the media rows before loading keeps leftovers of an interrupted earlier run from
    // matching the assertions.
    removeSampleMediaRows();
    loadSample(false);
  }

  /** removes the sample's rows and the media rows made from them, and gives the lock back */
  public static void end() throws Exception {
    try {
      removeSampleMediaRows();
      loadSample(true);
    } finally {
      // Closing in finally releases the lock even when the cleanup fails.
      lock.close();
    }
  }

  @Before
  public void sample() throws Exception {
    begin();
  }

  @After
  public void cleanUp() throws Exception {
    end();
  }

  @Test
  public void publicGroupsAndTheirImagesAreCopied() throws Exception {
    MediaGroupExport.main(new String[0]);
    // Only the two public sample groups appear, each with user -1, folder 0 and publicly viewable
    // 1; the other two names in GROUPS are never written by this tool.
    assertEquals("[Sample Letters|-1|0|1, Sample Maps|-1|0|1]",
        rows("SELECT NAME, USERID, FOLDERID, PUBLICLYVIEWABLE FROM MEDIAGROUPS WHERE NAME IN (" + GROUPS + ") ORDER BY NAME").toString());
    // a group's images come in the legacy database's order (the tool orders by group only), numbered from 0
    assertEquals("[Sample Letters|sampleinst-2-9002-9201-90021, Sample Maps|sampleinst-1-9001-9101-90011, Sample Maps|sampleinst-1-9001-9102-90012]",
        rows("SELECT G.NAME, M.MEDIAID FROM MEDIAGROUPMEDIAMAP M JOIN MEDIAGROUPS G ON G.ID = M.MEDIAGROUPID"
            + " WHERE G.NAME IN (" + GROUPS + ") ORDER BY G.NAME, M.MEDIAID").toString());
    // Sequence numbers restart at 0 in each group: Sample Maps has 0 and 1, Sample Letters only 0.
    assertEquals("[Sample Letters|0, Sample Maps|0, Sample Maps|1]",
        rows("SELECT G.NAME, M.MEDIASEQUENCE FROM MEDIAGROUPMEDIAMAP M JOIN MEDIAGROUPS G ON G.ID = M.MEDIAGROUPID"
            + " WHERE G.NAME IN (" + GROUPS + ") ORDER BY G.NAME, M.MEDIASEQUENCE").toString());
  }

  @Test
  public void aDatabaseThatIsDownGivesTheToolsMessage() throws Exception {
    File dat = new File(MediaGroupExport.PROPS_FILE);  // the working directory's file comes first
    // The legacy URL points at port 1 on localhost, where no database is expected, while the media
    // URL stays valid, so only the legacy connection can fail.
    Files.write(dat.toPath(), ("DatabaseConnect=jdbc:mariadb://127.0.0.1:1/legacy?user=insight&password=insight\n"
        + "LUNADatabaseConnect=" + MEDIA + "\n").getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // Standard error is captured in UTF-8 with autoflush, and it is restored in finally so later
    // tests print normally.
    System.setErr(new PrintStream(err, true, "UTF-8"));
    try {
      MediaGroupExport.main(new String[0]);
    } finally {
      System.setErr(stderr);
      dat.delete();
    }
    // The captured output doubles as the assertion message, so a mismatch shows what the tool
    // printed.
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").startsWith("Couldn't Connect to Insight database\n"));
    // No sample group reached the media database after the failed connection.
    assertEquals("[]", rows("SELECT NAME FROM MEDIAGROUPS WHERE NAME IN (" + GROUPS + ")").toString());
  }
}
