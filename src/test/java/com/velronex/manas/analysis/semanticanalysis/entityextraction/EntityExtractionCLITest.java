/*
 * Feeds scripted lines to EntityExtractionCLI through System.in and checks that it prints the
 * data/concepts.txt entries found in each submitted batch.
 */
package com.velronex.manas.analysis.semanticanalysis.entityextraction;

import static com.velronex.manas.analysis.semanticanalysis.query.Queries.output;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class EntityExtractionCLITest {

  @Test
  public void gatheredLinesAreSearchedWhenXxxIsTyped() throws Exception {
    InputStream in = System.in;
    // The first batch spans two lines and ends at "xxx". The second batch holds no entry.
    // System.in is restored in finally so later tests do not read this stream.
    System.setIn(new ByteArrayInputStream("We accept credit\ncard payments\nxxx\nno entries here\nxxx\n".getBytes("UTF-8")));
    String out;
    try {
      out = output(() -> EntityExtractionCLI.main(new String[] { "data/concepts.txt" }));
    } finally {
      System.setIn(in);
    }
    assertTrue(out.startsWith("('xxx' submits)> "));
    // "credit" and "card" stand on two lines: gathered, they make one entry
    assertTrue(out.contains("[credit card]  [PRODUCT]   [2.5]"));
    // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
    // number of "[PRODUCT]" matches. Exactly one means the second batch printed nothing.
    assertEquals(1, out.split("\\[PRODUCT\\]", -1).length - 1);
  }
}
