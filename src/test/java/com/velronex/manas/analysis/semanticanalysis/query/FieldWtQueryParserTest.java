/*
 * Parses small multi-field queries with FieldWtQueryParser and its variants, each configured with
 * field weights for the type "QA". It checks that field weights order the token weights and that a
 * zero weight drops a field. It also covers an unknown type, pass-through terms, per-field
 * normalisation, boosts, and keeping two terms of one field.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import static com.velronex.manas.analysis.semanticanalysis.query.Queries.find;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.query;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.term;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.weights;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.data.pojos.SearchTerm;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;

import java.util.List;

import org.junit.Test;

/**
 * Field-weighted parsing; none of the words zebra, yak and moose is in data/df.txt, so all have the
 * same df.
 */
public class FieldWtQueryParserTest {

  /**
   * The title holds one word and the body holds two.
   */
  private final SearchQuery q = query("q", term("title", "zebra"), term("body", "yak moose"));

  /**
   * Takes alternating field names and weights, all for type "QA", and returns the same parser so
   * it can be chained.
   */
  private static <P extends FieldWtQueryParser> P configured(P parser, Object... fieldsAndWeights) {
    parser.setConfiguredFieldWeightsByType(weights("QA", fieldsAndWeights));
    return parser;
  }

  @Test
  public void theHeavierFieldOutweighsTheLighterOne() throws Exception {
    List<ManasToken> toks = configured(new FieldWtQueryParser("data/df.txt", "data/ngram.txt"), "title", 2.0, "body", 0.5)
        .parse(q, "QA", false, false).getToks();
    // With equal dfs, only the field weights of 2.0 and 0.5 separate the two words.
    assertTrue(find(toks, "foo__zebra").getWt() > find(toks, "foo__yak").getWt());
  }

  @Test
  public void withFieldsEachFieldIsNormalisedApart() throws Exception {
    InternalManasQuery parsed = configured(new FieldWtQueryParser("data/df.txt", "data/ngram.txt"), "title", 2.0, "body", 0.5)
        .parse(q, "QA", true, false);
    // The figures fit a normalisation to length 1000. The title's single token gets 1000, and the
    // body's two equal tokens get 1000/√2 ≈ 707.1 each, cut to 707.
    assertEquals(1000f, find(parsed.getToks(), "title__zebra").getWt(), 0f);
    assertEquals(707f, find(parsed.getToks(), "body__yak").getWt(), 0f);
    assertNotNull(find(parsed.getTermsByField().get("body"), "body__moose"));
  }

  @Test
  public void aWeightOfZeroDropsTheFieldAndAnUnknownTypeThrows() throws Exception {
    // Body weighted 0 removes yak and moose, leaving only zebra.
    FieldWtQueryParser parser = configured(new FieldWtQueryParser("data/df.txt", "data/ngram.txt"), "title", 1.0, "body", 0.0);
    List<ManasToken> toks = parser.parse(q, "QA", false, false).getToks();
    assertEquals(1, toks.size());
    assertNotNull(find(toks, "foo__zebra"));
    try {
      parser.parse(q, "OTHER", false, false);
      // An AssertionError is not a RuntimeException, so the catch below does not swallow it when
      // nothing is thrown.
      throw new AssertionError("an unknown type must throw");
    } catch (RuntimeException expected) {
      assertTrue(expected.getMessage().startsWith("No weights were configured"));
    }
  }

  @Test
  public void aPassThroughTermIsKeptApartAndAddedBack() throws Exception {
    SearchTerm geo = term("geo", "US-CA");
    // Marks the term to be kept apart from weighting.
    geo.setPassthroughParser(true);
    InternalManasQuery parsed = configured(new FieldWtQueryParser("data/df.txt", "data/ngram.txt"), "title", 1.0, "geo", 1.0)
        .parse(query("q", term("title", "zebra yak"), geo), "QA", false, false);
    List<ManasToken> toks = parsed.getToks();
    // The tokens are zebra, yak and the pass-through geo token.
    assertEquals(3, toks.size());
    // not weighted: it comes back as the parser gave it, after the weighted words
    assertEquals("foo__US-CA", toks.get(2).getToken());
    assertEquals(0f, toks.get(2).getWt(), 0f);
    assertEquals(toks.get(2), parsed.getTermsByField().get("geo").get(0));
    // The two weighted title words share the normalisation at 707 each.
    assertEquals(707f, find(toks, "foo__zebra").getWt(), 0f);
  }

  @Test
  public void bareBonesWeighsTheFieldsWithoutNgramsOrShingles() throws Exception {
    InternalManasQuery parsed = configured(new BareBonesFieldWtQueryParser("data/df.txt", "data/ngram.txt"), "title", 2.0, "body", 0.5)
        .parse(query("q", term("title", "zebra credit card"), term("body", "yak")), "QA", false, false);
    assertNull(find(parsed.getToks(), "__credit card"));
    assertTrue(parsed.getShingles().isEmpty());
    assertTrue(find(parsed.getToks(), "foo__zebra").getWt() > find(parsed.getToks(), "foo__yak").getWt());
  }

  @Test
  public void separateFieldTokensCarryTheirFieldAndAZeroWeightDropsOne() throws Exception {
    SeparateFieldWtQueryParser parser = new SeparateFieldWtQueryParser("data/df.txt", "data/ngram.txt");
    parser.setConfiguredFieldWeightsByType(weights("QA", "title", 2.0, "body", 0.0));
    InternalManasQuery parsed = parser.parse(query("q", term("title", "zebra credit card"), term("body", "yak")), "QA", false, false);
    assertNotNull(find(parsed.getToks(), "title__zebra"));
    // In this parser the n-gram keeps the "__" prefix without any field name, while words get
    // their field prefix.
    assertNotNull(find(parsed.getToks(), "__credit card"));
    assertNull(find(parsed.getToks(), "body__yak"));
    // shingles come from every term, one each for texts of up to four words
    assertEquals(2, parsed.getShingles().size());
  }

  @Test
  public void twoTermsOfOneFieldAreBothKept() throws Exception {
    // Both terms name the field "body"; every parser below must keep the words of both.
    SearchQuery twice = query("q", term("body", "zebra"), term("body", "yak"));
    SeparateFieldWtQueryParser separate = new SeparateFieldWtQueryParser("data/df.txt", "data/ngram.txt");
    separate.setConfiguredFieldWeightsByType(weights("QA", "body", 1.0));
    // FieldWithBoostQueryParser is given no weights, yet it parses type "QA" without throwing.
    BasicQueryParser[] parsers = { new FieldWithBoostQueryParser("data/df.txt", "data/ngram.txt"), separate,
        configured(new BareBonesFieldWtQueryParser("data/df.txt", "data/ngram.txt"), "body", 1.0),
        configured(new ExtractedConceptFieldWtQueryParser("data/df.txt", "data/ngram.txt", "data/concepts.txt"), "body", 1.0) };
    for (BasicQueryParser parser : parsers) {
      String body = "";
      for (ManasToken t : parser.parse(twice, "QA", false, false).getTermsByField().get("body")) {
        body += t.getToken() + " ";
      }
      // The message names the parser and what it kept, so a failure shows which one dropped a
      // term.
      assertTrue(parser.getClass().getSimpleName() + ": " + body, body.contains("zebra") && body.contains("yak"));
    }
  }

  @Test
  public void aBoostRaisesItsTermsWeight() throws Exception {
    SearchTerm boosted = term("title", "zebra");
    boosted.setBoost(3f);
    FieldWithBoostQueryParser parser = new FieldWithBoostQueryParser("data/df.txt", "data/ngram.txt");
    List<ManasToken> plain = parser.parse(query("q", term("title", "zebra"), term("body", "yak")), "QA", false, false).getToks();
    List<ManasToken> raised = parser.parse(query("q", boosted, term("body", "yak")), "QA", false, false).getToks();
    // The tolerance is 0, so the boost multiplies the title token's weight by exactly 3 and leaves
    // the body token's weight unchanged.
    assertEquals(3 * find(plain, "title__zebra").getWt(), find(raised, "title__zebra").getWt(), 0f);
    assertEquals(find(plain, "body__yak").getWt(), find(raised, "body__yak").getWt(), 0f);
  }
}
