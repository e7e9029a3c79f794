/*
 * Checks that ExtractConcepts reports every data/concepts.txt entry in a text with its type and
 * weight, in the order the entries start. "bank" and "bank loan" are both reported because they
 * share a start.
 */
package com.velronex.manas.analysis.semanticanalysis.entityextraction;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExtractConceptsTest {

  @Test
  public void extractReturnsTheDictionaryEntitiesInTheText() {
    ExtractConcepts concepts = new ExtractConcepts("data/concepts.txt");
    assertEquals("[visa/BRAND/1.0, bank/ORG/1.0, bank loan/PRODUCT/3.0, credit card/PRODUCT/2.5]",
        EntityTrieFileLoaderTest.describe(concepts.extract("Pay by visa, repay the bank loan by credit card")));
  }
}
