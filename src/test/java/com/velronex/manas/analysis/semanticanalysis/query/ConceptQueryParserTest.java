/*
 * Parses one text with parsers that also extract data/concepts.txt entries and place them under
 * the CONCEPTS field. It checks where the concept tokens land and how each variant names its word
 * tokens. It also checks that ConceptBM25QueryParser weights a concept with its own score and
 * takes the document total from whichever df map it is given.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import static com.velronex.manas.analysis.semanticanalysis.query.Queries.find;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.query;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.term;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.weights;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.loaders.DFMapFileLoader;

import gnu.trove.TLongIntHashMap;

import java.util.Arrays;

import org.junit.Test;

public class ConceptQueryParserTest {

  private final SearchQuery q = query("q", term("text", "we accept credit card payments"));

  private static <P extends FieldWtQueryParser> P configured(P parser) {
    // Type "QA" weights "text" at 1.0 and the extracted concepts at 2.0.
    parser.setConfiguredFieldWeightsByType(weights("QA", "text", 1.0, "CONCEPTS", 2.0));
    return parser;
  }

  @Test
  public void extractedConceptsStandAsConceptsTokensBesideTheWords() throws Exception {
    InternalManasQuery parsed = configured(new ExtractedConceptFieldWtQueryParser("data/df.txt", "data/ngram.txt", "data/concepts.txt"))
        .parse(q, "QA", false, false);
    // The concept token is the bare entry text, with no prefix. It sits both in the CONCEPTS field
    // and among all tokens, beside the "foo__" word tokens.
    assertNotNull(find(parsed.getTermsByField().get("CONCEPTS"), "credit card"));
    assertNotNull(find(parsed.getToks(), "credit card"));
    assertNotNull(find(parsed.getToks(), "foo__accept"));
  }

  @Test
  public void separateFieldConceptsStandInTheirOwnField() throws Exception {
    InternalManasQuery parsed = configured(new SeparateFieldExtractedConceptFieldWtQueryParser("data/df.txt", "data/ngram.txt", "data/concepts.txt"))
        .parse(q, "QA", false, false);
    assertNotNull(find(parsed.getTermsByField().get("CONCEPTS"), "credit card"));
    // This variant prefixes words and the n-gram with their field name, so "credit card" also
    // appears as "text__credit card" while the concept stays bare.
    assertNotNull(find(parsed.getTermsByField().get("text"), "text__accept"));
    assertNotNull(find(parsed.getToks(), "text__credit card"));
  }

  @Test
  public void conceptBM25WeightsWithItsOwnScore() throws Exception {
    ConceptBM25QueryParser bm25 = configured(new ConceptBM25QueryParser("data/df.txt", "data/ngram.txt", "data/concepts.txt"));
    ManasToken concept = find(bm25.parse(q, "QA", false, false).getToks(), "credit card");
    // tf 2 (one occurrence in CONCEPTS), length 7 (five word and n-gram tokens of tf 1, and 2),
    // "credit card" is no df entry so DF 1, of the 10000 documents of data/df.txt
    assertEquals((int) (bm25.score(2, 7, 1, 10000) * 100), concept.getWt(), 0f);

    // The same concept parsed without BM25 gets a different weight, which shows that the BM25
    // score is what set it.
    ManasToken plain = find(configured(new ExtractedConceptFieldWtQueryParser("data/df.txt", "data/ngram.txt", "data/concepts.txt"))
        .parse(q, "QA", false, false).getToks(), "credit card");
    assertNotEquals(plain.getWt(), concept.getWt(), 0f);

    // another df map, such as a reloaded one, brings its own total
    TLongIntHashMap twice = DFMapFileLoader.getMapFromFileAsHashes("data/df.txt");
    twice.put(JenkinsHash.hash("xxxxxtotalxxxxx"), 20000);
    // "zebra" has no df entry, so it gets df 1. With tf 1 and a one-token list, its expected
    // weight is score(1, 1, 1, 20000) times 100, truncated.
    ManasToken zebra = new ManasToken();
    zebra.setRawHash(JenkinsHash.hash("zebra"));
    zebra.setTf(1);
    bm25.weightAndNormalize(Arrays.asList(zebra), twice, null, new StringBuffer());
    assertEquals((int) (bm25.score(1, 1, 1, 20000) * 100), zebra.getWt(), 0f);
  }
}
