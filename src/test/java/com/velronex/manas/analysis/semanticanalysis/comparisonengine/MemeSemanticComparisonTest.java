/*
 * Checks that MemeSemanticComparison ranks three candidates against one source text, with their
 * scores and shingle similarities. A second test checks that compare with a type works through a
 * field-weighted parser configured for that type.
 */
package com.velronex.manas.analysis.semanticanalysis.comparisonengine;

import static com.velronex.manas.analysis.semanticanalysis.query.Queries.query;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.term;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.weights;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronex.management.manas.data.pojos.Result;
import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.manas.analysis.semanticanalysis.query.BasicQueryParser;
import com.velronex.manas.analysis.semanticanalysis.query.FieldWtQueryParser;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MemeSemanticComparisonTest {

  /**
   * Six words give three four-word windows: words 1 to 4, 2 to 5 and 3 to 6.
   */
  private final SearchQuery source = query("source", term("text", "we accept credit card payments online"));
  private final List<SearchQuery> candidates = Arrays.asList(
      query("unrelated", term("text", "bank loan rates")),
      query("close", term("text", "we accept credit card payments")),
      query("same", term("text", "we accept credit card payments online")));

  @Test
  public void candidatesAreRankedAgainstTheSource() {
    MemeSemanticComparison comparison = new MemeSemanticComparison();
    comparison.setQueryParser(new BasicQueryParser("data/df.txt", "data/ngram.txt"));
    comparison.setScorer(new SimScorer());
    // The results are expected best first, one Result per candidate.
    List<Result> results = comparison.compare(source, candidates);

    assertEquals(3, results.size());
    Result same = results.get(0), close = results.get(1), unrelated = results.get(2);
    assertEquals("same", same.getKey());
    // The identical text shares all three of the source's shingles, so both similarities are
    // exactly 1.0.
    assertEquals(1.0f, same.getShingleSimilarity(), 0f);
    assertEquals(1.0f, same.getShingleSubsetSimilarity(), 0f);
    // the source has three shingles of four words, the close candidate the first two of them
    assertEquals("close", close.getKey());
    assertTrue(close.getScore() > 0 && close.getScore() < same.getScore());
    // The close text has five words and two windows, "we accept credit card" and "accept credit
    // card payments". Both are among the source's three, which gives 2/3 with no tolerance
    // allowed.
    assertEquals(2 / 3f, close.getShingleSimilarity(), 0f);
    assertEquals(2 / 3f, close.getShingleSubsetSimilarity(), 0f);
    assertEquals("unrelated", unrelated.getKey());
    // With no shared word or shingle, the score and both similarities are zero.
    assertEquals(0, unrelated.getScore());
    assertEquals(0.0f, unrelated.getShingleSimilarity(), 0f);
    assertEquals(0.0f, unrelated.getShingleSubsetSimilarity(), 0f);
  }

  @Test
  public void candidatesAreParsedWithTheGivenType() {
    FieldWtQueryParser parser = new FieldWtQueryParser("data/df.txt", "data/ngram.txt");
    // Maps type "NEWS" to field "text" at weight 1.0. FieldWtQueryParserTest shows that parsing
    // with a type that has no configured weights throws.
    parser.setConfiguredFieldWeightsByType(weights("NEWS", "text", 1.0));
    MemeSemanticComparison comparison = new MemeSemanticComparison();
    comparison.setQueryParser(parser);
    comparison.setScorer(new SimScorer());
    List<Result> results = comparison.compare(source, candidates, "NEWS");
    assertEquals(3, results.size());
    assertEquals("same", results.get(0).getKey());
  }
}
