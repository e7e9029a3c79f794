/*
 * Runs EntityTrieFileLoader's main on data/concepts.txt and checks the printed trie, the probe and
 * the usage line. It also builds ExtractConcepts from in-memory dictionaries to check how lines of
 * the form text:TYPE, with an optional tab and weight, are loaded.
 */
package com.velronex.manas.analysis.semanticanalysis.entityextraction;

import static com.velronex.manas.analysis.semanticanalysis.query.Queries.output;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EntityTrieFileLoaderTest {

  @Test
  public void dumpPrintsTheTrieAndProbesThePhrase() throws Exception {
    String out = output(() -> EntityTrieFileLoader.main(new String[] { "data/concepts.txt" }));
    String[] lines = out.split("\n");
    // The dump begins with "credit card" and ends with "done". "bank loan" stands on a line of its
    // own, and "found: credit card" comes from probing the phrase.
    assertEquals("credit card", lines[0]);
    assertTrue(out.contains("\nbank loan\n"));
    assertTrue(out.contains("found: credit card\n"));
    assertEquals("done", lines[lines.length - 1]);
  }

  @Test
  public void withoutArgumentItPrintsUsage() throws Exception {
    assertTrue(output(() -> EntityTrieFileLoader.main(new String[0])).startsWith("Usage:"));
  }

  @Test
  public void badLinesAndStopWordsAreDroppedAndLoadingGoesOn() throws Exception {
    // Of these lines only "paypal:BRAND\t1.5" survives. "The" is a stop word, "abc" is no weight,
    // "visa" has no type and ":BRAND" has no text. Loading goes on after each bad line, so "bank"
    // and "visa" are not found.
    ExtractConcepts concepts = concepts("The:ORG\nbank:ORG\tabc\nvisa\n:BRAND\npaypal:BRAND\t1.5\n");
    List<Entity> found = concepts.extract("the bank takes visa and paypal");
    assertEquals(1, found.size());
    assertEquals("paypal", found.get(0).getText());
    assertEquals(1.5, found.get(0).getWeight(), 0.0001);
  }

  @Test
  public void underscoresBecomeSpacesAndMultiWordEntriesAreFoundInRunningText() throws Exception {
    // "credit_card" is stored as "credit card". The results follow where each entry starts in the
    // text, and case and the comma after "Card" do not matter.
    ExtractConcepts concepts = concepts("credit_card:PRODUCT\ncard:PART\n");
    List<Entity> found = concepts.extract("We accept Credit Card, payments.");
    assertEquals("[credit card/PRODUCT/1.0, card/PART/1.0]", describe(found));
    // a word that only starts an entry is no match
    assertTrue(concepts.extract("credit cards").isEmpty());
  }

  private static ExtractConcepts concepts(String dictionary) throws Exception {
    return new ExtractConcepts(new ByteArrayInputStream(dictionary.getBytes("UTF-8")));
  }

  /**
   * Formats each entity as text/type/weight. A weight left at its default prints as 1.0 because it
   * is a double.
   */
  static String describe(List<Entity> entities) {
    List<String> out = new ArrayList<String>();
    for (Entity e : entities) {
      out.add(e.getText() + "/" + e.getType() + "/" + e.getWeight());
    }
    return out.toString();
  }
}
