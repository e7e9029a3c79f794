/*
 * Checks the array form of CosineSimWeightCalculator. Each token that is not pass-through gets an
 * idf from the document total of its own type, multiplied by a damped tf. Those weights are
 * normalised to unit length and scaled by 100000 into the payloads array. A pass-through token
 * keeps its tf and stays out of the norm.
 */
package com.velronex.manas.analysis.semanticanalysis.weightcalculator;

import static org.junit.Assert.assertArrayEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CosineSimWeightCalculatorTest {

  @Test
  public void weightsAreIdfByTypeNormalisedAndScaled() throws Exception {
    Map<String, Long> totals = new HashMap<String, Long>();
    totals.put("WORD", 1000L);
    totals.put("PHRASE", 100L);
    long[] payloads = new long[3];
    new CosineSimWeightCalculator().weightAndNormalize(new long[] { 1, 2, 3 }, payloads,
        new String[] { "accept", "credit card", "geo" }, new boolean[] { false, false, true },
        new float[] { 9, 1, 3.7f }, new long[] { 9, 9, 0 }, new String[] { "WORD", "PHRASE", "GEO" }, totals, new StringBuffer());
    // tf 9 counts as 4; the pass-through tf is kept, truncated
    double word = (Math.log(100) + 1) * (1 + Math.log(4)), phrase = Math.log(10) + 1, norm = Math.hypot(word, phrase);
    assertArrayEquals(new long[] { (int) (word / norm * 100000), (int) (phrase / norm * 100000), 3 }, payloads);
  }
}
