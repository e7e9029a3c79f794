/*
 * Loads df files from temporary files into maps keyed by JenkinsHash, and checks the counts and
 * the total document number they yield. It also checks how NGramParser drops overlapping n-grams
 * by comparing their dfs.
 */
package com.velronex.manas.analysis.semanticanalysis.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velronex.utility.JenkinsHash;

import gnu.trove.TLongIntHashMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapLoadingTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes the text as UTF-8 to a fresh file that the TemporaryFolder rule deletes after the test.
   * It returns the file as the Hadoop Path the parsers take.
   */
  private Path file(String text) throws Exception {
    File f = folder.newFile();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return new Path(f.getPath());
  }

  @Test
  public void unigramMapHoldsEntriesWithTheirPluralGuesses() throws Exception {
    UnigramParser parser = new UnigramParser();
    // Each line holds a word, a tab and a count, and a trailing \r is tolerated. A line without a
    // count is skipped, and the "xxxxxtotalxxxxx" line supplies totalDocs.
    parser.setDfPath(file("box\t5\r\nbus\t7\nno count here\nxxxxxtotalxxxxx\t100\n"));
    // box, boxs, bus, buses, the total and its own plural guess
    assertEquals(6, parser.loadMap());
    TLongIntHashMap map = parser.getDfMap();
    // A plural guess carries the count of its word: "box" gives "boxs" with 5, and "bus" gives
    // "buses" with 7.
    assertEquals(5, map.get(JenkinsHash.hash("boxs")));
    assertEquals(7, map.get(JenkinsHash.hash("buses")));
    assertFalse(map.containsKey(JenkinsHash.hash("no count here")));
    assertEquals(100, parser.totalDocs());
  }

  @Test
  public void ngramMapHoldsEntriesAndFallsBackToTenMillionDocs() throws Exception {
    NGramParser parser = new NGramParser();
    parser.setNgramPath(file("credit card\t3\nbad line\n"));
    // "credit card" and its guess "credit cards" make two entries, and "bad line" is skipped. With
    // no total line, totalDocs falls back to 10000000.
    assertEquals(2, parser.loadMap());
    assertEquals(3, parser.getNgramMap().get(JenkinsHash.hash("credit cards")));
    assertEquals(10000000, parser.totalDocs());
  }

  @Test
  public void aLongerNgramGivesWayToAnOverlappingMoreFrequentOne() throws Exception {
    UnigramParser words = new UnigramParser();
    NGramParser parser = new NGramParser();
    TLongIntHashMap map = new TLongIntHashMap();
    map.put(JenkinsHash.hash("credit card"), 500);
    map.put(JenkinsHash.hash("credit card payment"), 50);
    parser.setNgramMap(map);
    // "credit card" at 500 outweighs the overlapping "credit card payment" at 50. Only the shorter
    // one survives, with the "__" prefix.
    assertEquals("__credit card", parser.parse(words.parse("credit card payment", false, false, false)).get(0).getToken());
    assertEquals(1, parser.parse(words.parse("credit card payment", false, false, false)).size());

    // with dfs less than 100 apart, both give way
    map.put(JenkinsHash.hash("credit card"), 120);
    // At 120 against 50 the gap is 70, below 100, so neither n-gram is kept.
    assertEquals(0, parser.parse(words.parse("credit card payment", false, false, false)).size());
  }
}
