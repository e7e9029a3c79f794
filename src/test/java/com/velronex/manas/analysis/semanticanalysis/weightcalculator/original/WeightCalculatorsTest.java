/*
 * Checks each WeightCalculator against numbers worked out by hand from the df counts in
 * data/df.txt and the phrase counts in data/ngram.txt. Both files are loaded as maps from the
 * JenkinsHash of the text to its count. Every token is a bare ManasToken hashed from its own text,
 * so a calculator finds its count by that hash. Each test recomputes the expected formula, scales
 * it by 1000 and truncates it as the calculator does, then compares exactly.
 */
package com.velronex.manas.analysis.semanticanalysis.weightcalculator.original;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.loaders.DFMapFileLoader;

import gnu.trove.TLongIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Each calculator on data/df.txt (10000 documents) and data/ngram.txt (8000), on tokens where its
 * own rule shows.
 */
public class WeightCalculatorsTest {

  private final TLongIntHashMap dfMap, ngramMap;

  /**
   * JUnit 4 makes a fresh instance for each test method, so both files are loaded again for every
   * test.
   */
  public WeightCalculatorsTest() throws Exception {
    dfMap = DFMapFileLoader.getMapFromFileAsHashes("data/df.txt");
    ngramMap = DFMapFileLoader.getMapFromFileAsHashes("data/ngram.txt", true);
  }

  /** A token as the parsers make it: its text, hashed, and its tf. */
  private static ManasToken tok(String token, float tf) {
    ManasToken t = new ManasToken();
    t.setToken(token);
    t.setRawHash(JenkinsHash.hash(token));
    // The field hash equals the raw hash here, so looking up either one finds the same count.
    t.setFieldHash(JenkinsHash.hash(token));
    t.setTf(tf);
    return t;
  }

  private static ManasToken passthrough(String token, float tf) {
    ManasToken t = tok(token, tf);
    t.setPassThroughPayload(true);
    return t;
  }

  private List<ManasToken> weigh(WeightCalculator calc, ManasToken... toks) throws Exception {
    List<ManasToken> list = new ArrayList<ManasToken>(Arrays.asList(toks));
    // The calculator sets wt on the token objects themselves, and the returned list holds those
    // same objects.
    calc.weightAndNormalize(list, dfMap, ngramMap, new StringBuffer());
    return list;
  }

  private static double idf(double docs, double df) {
    // For example, 10000 documents and df 900 give 1 + ln(10000 / 901) ≈ 3.41.
    return 1 + Math.log(docs / (df + 1));
  }

  @Test
  public void bm25RewardsRareWordsAndShortQueries() throws Exception {
    BM25WeightCalculator calc = new BM25WeightCalculator();
    List<ManasToken> toks = weigh(calc, tok("paypal", 1), tok("online", 1), passthrough("geo", 3.7f));
    // length 5: the pass-through tf counts too; (k1 + 1) tf / (k1 (1 - b + b 5 / 75) + tf)
    double idf = Math.log((10000 - 150 + .5) / (150 + .5)), k = 1.2 * (.25 + .75 * 5 / 75);
    // paypal has df 150, so idf ≈ 4.181 and k = 0.36. Then 4.181 × 2.2 / 1.36 × 1000 truncates to
    // about 6763.
    assertEquals((int) (idf * 2.2 / (k + 1) * 1000), toks.get(0).getWt(), 0f);
    assertTrue(toks.get(0).getWt() > toks.get(1).getWt());
    // The pass-through tf 3.7 is truncated to 3.
    assertEquals(3f, toks.get(2).getWt(), 0f);
    float longer = weigh(calc, tok("paypal", 1), tok("zebra", 40)).get(0).getWt();
    // A tf of 40 raises the query length, which raises k, so paypal's weight falls.
    assertTrue(longer < toks.get(0).getWt());

    // the total is read again from another map
    TLongIntHashMap twice = DFMapFileLoader.getMapFromFileAsHashes("data/df.txt");
    // Overwriting the total in a fresh map shows that the calculator takes the document total from
    // the map passed to each call, not from the first map it saw.
    twice.put(JenkinsHash.hash("xxxxxtotalxxxxx"), 20000);
    List<ManasToken> other = Arrays.asList(tok("paypal", 1), tok("online", 1), passthrough("geo", 3.7f));
    calc.weightAndNormalize(other, twice, ngramMap, new StringBuffer());
    assertEquals((int) (calc.score(1, 5, 150, 20000) * 1000), other.get(0).getWt(), 0f);
  }

  @Test
  public void conceptBM25FallsBackToTheNgramMapAndItsTotal() throws Exception {
    ConceptBM25WeightCalculator calc = new ConceptBM25WeightCalculator();
    ManasToken boosted = tok("zebra", 1);
    boosted.setBoost(2f);
    List<ManasToken> toks = weigh(calc, tok("credit card", 1), boosted);
    // The expected numbers use b 0.9, an average length of 40 and a query length of 2. The df of
    // credit card (120) and the total (8000) come from the ngram map.
    double k = 1.2 * (.1 + .9 * 2 / 40);
    assertEquals((int) (Math.log((8000 - 120 + .5) / (120 + .5)) * 2.2 / (k + 1) * 1000), toks.get(0).getWt(), 0f);
    // in neither map: DF 10 of the plain total, and the boost multiplies the weight
    assertEquals(2 * (int) (calc.score(1, 2, 10, 10000) * 1000), toks.get(1).getWt(), 0f);
  }

  @Test
  public void conceptFeatureDampsPhrasesAndNormalises() throws Exception {
    List<ManasToken> toks = weigh(new ConceptFeatureWeightCalculator(), tok("accept", 1), tok("credit card", 3), passthrough("geo", 3.7f));
    // Here the tf factor is tf + 1: 2 for accept (tf 1) and 4 for credit card (tf 3). The phrase
    // is also damped by 0.8 and uses the ngram total of 8000.
    double word = idf(10000, 900) * 2, phrase = idf(8000, 120) * 4 * 0.8, norm = Math.hypot(word, phrase);
    assertEquals((int) (word / norm * 1000), toks.get(0).getWt(), 0f);
    assertEquals((int) (phrase / norm * 1000), toks.get(1).getWt(), 0f);
    // a pass-through token keeps its tf, out of the norm
    assertEquals(3f, toks.get(2).getWt(), 0f);
  }

  @Test
  public void documentFeatureCapsTfAtFour() throws Exception {
    List<ManasToken> toks = weigh(new DocumentFeatureWeightCalculator(), tok("zebra", 4), tok("yak", 9), tok("accept", 1));
    // tf 4 and tf 9 give equal weights because both are capped at 4 and both tokens have df 10.
    assertEquals(toks.get(0).getWt(), toks.get(1).getWt(), 0f);
    double rare = idf(10000, 10) * (1 + Math.log(4)), accept = idf(10000, 900);
    // yak and zebra each add rare² to the norm, which is why the norm is sqrt(2 rare² + accept²).
    assertEquals((int) (rare / Math.sqrt(2 * rare * rare + accept * accept) * 1000), toks.get(0).getWt(), 0f);
  }

  @Test
  public void byFieldNormalisesEachFieldApartAndAppliesTheBoost() throws Exception {
    ManasToken boosted = tok("body__card", 1);
    boosted.setBoost(1.5f);
    List<ManasToken> toks = weigh(new DocumentWByFieldNgramsFeatureWeightCalculator(),
        tok("title__accept", 1), tok("title__zebra", 1), boosted, passthrough("geo__US", 7));
    // "accept" is found through the part after "__"
    double accept = idf(10000, 900), zebra = idf(10000, 10), norm = Math.hypot(accept, zebra);
    // accept and zebra share the title field, so they are normalised together.
    assertEquals((int) (accept / norm * 1000), toks.get(0).getWt(), 0f);
    // body__card is the only body token, so its normalised weight is 1 × 1000, and the boost of
    // 1.5 makes it 1500.
    assertEquals(1500f, toks.get(2).getWt(), 0f);
    assertEquals(7f, toks.get(3).getWt(), 0f);
  }

  @Test
  public void documentWNgramsWeighsPhrasesAgainstTheNgramTotal() throws Exception {
    ManasToken boosted = tok("foo__credit", 2);
    boosted.setBoost(3f);
    List<ManasToken> toks = weigh(new DocumentWNgramsFeatureWeightCalculator(),
        tok("foo__accept", 1), tok("__credit card", 1), boosted, passthrough("geo", 7.9f));
    // the boost goes into tf, which is capped at 4
    double accept = idf(10000, 900), phrase = idf(8000, 120) * 0.8, credit = idf(10000, 1200) * (1 + Math.log(4));
    // Only the three non-pass-through tokens enter the norm.
    double norm = Math.sqrt(accept * accept + phrase * phrase + credit * credit);
    assertEquals((int) (accept / norm * 1000), toks.get(0).getWt(), 0f);
    assertEquals((int) (phrase / norm * 1000), toks.get(1).getWt(), 0f);
    // tf 2 times boost 3 gives 6, capped at 4, so the factor is 1 + ln 4 ≈ 2.39.
    assertEquals((int) (credit / norm * 1000), toks.get(2).getWt(), 0f);
    assertEquals(7f, toks.get(3).getWt(), 0f);
  }

  @Test
  public void queryDocumentWNgramsDampsPhrasesToAFifth() throws Exception {
    ManasToken boosted = tok("accept", 1);
    boosted.setBoost(2f);
    List<ManasToken> toks = weigh(new QueryDocumentWNgramsFeatureWeightCalculator(), boosted, tok("credit card", 1));
    // Unlike the other ngram calculators, the phrase idf here uses the plain total of 10000, and
    // the damping factor is 0.2.
    double accept = idf(10000, 900), phrase = idf(10000, 120) * 0.2, norm = Math.hypot(accept, phrase);
    // The boost multiplies the weight after truncation, which is why the expected value is 2 ×
    // (int).
    assertEquals(2 * (int) (accept / norm * 1000), toks.get(0).getWt(), 0f);
    assertEquals((int) (phrase / norm * 1000), toks.get(1).getWt(), 0f);
  }
}
