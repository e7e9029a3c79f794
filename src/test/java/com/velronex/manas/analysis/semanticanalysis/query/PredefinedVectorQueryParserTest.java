/*
 * Checks that PredefinedVectorQueryParser turns each QueryFeature of a query's predefined vector
 * into one token, in the order given, and that a query without such a vector parses to null.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import static com.velronex.manas.analysis.semanticanalysis.query.Queries.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velronex.management.manas.data.pojos.QueryFeature;
import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.shared.values.ManasToken;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PredefinedVectorQueryParserTest {

  @Test
  public void featuresBecomeTokensAsGiven() throws Exception {
    QueryFeature geo = new QueryFeature();
    geo.setField("geo");
    geo.setToken("US-CA");
    geo.setHash(42L);
    geo.setPayload(7f);
    geo.setPayload2(3f);
    geo.setPassthrough(true);
    QueryFeature bare = new QueryFeature();
    bare.setPayload(2f);
    SearchQuery q = query("q");
    q.setPredefinedVector(Arrays.asList(geo, bare));

    List<ManasToken> toks = new PredefinedVectorQueryParser().parse(q, false, false).getToks();
    ManasToken t = toks.get(0);
    // The feature's payload shows up twice, as tf and as wt (7.0), payload2 becomes df (3.0), and
    // the hash is kept as the raw hash (42).
    assertEquals("geo|US-CA|42|7.0|7.0|3.0", t.getField() + "|" + t.getToken() + "|" + t.getRawHash() + "|" + t.getTf() + "|" + t.getWt() + "|" + t.getDf());
    // The passthrough flag on the feature sets two things on the token: a pass-through payload,
    // and exclusion from scoring.
    assertTrue(t.isPassThroughPayload() && t.isNotUseInScore());
    // without field or token: field NONE, the token a running number
    assertEquals("NONE|0|2.0", toks.get(1).getField() + "|" + toks.get(1).getToken() + "|" + toks.get(1).getWt());
  }

  /**
   * query("q") has an empty term list and no predefined vector, so the four-argument parse has
   * nothing to build tokens from.
   */
  @Test
  public void withoutAVectorThereIsNoQuery() throws Exception {
    assertNull(new PredefinedVectorQueryParser().parse(query("q"), "ANY", false, false));
  }
}
