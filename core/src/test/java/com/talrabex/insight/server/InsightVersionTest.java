/*
 * Checks that InsightVersion.main writes exactly its release name to standard output.
 */
package com.talrabex.insight.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class InsightVersionTest {

  @Test
  public void mainPrintsTheReleaseName() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Output goes to a UTF-8 buffer. The finally block restores the real stream even if main
    // throws.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      InsightVersion.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    assertEquals("v6.00(00) 17April2007", out.toString("UTF-8").trim());
  }
}
