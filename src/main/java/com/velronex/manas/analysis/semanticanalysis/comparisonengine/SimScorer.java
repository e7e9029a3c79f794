/*
 * Scores a candidate against a source by summing the products of weights over tokens whose raw
 * hash appears in both, then truncates the sum to an int score. It also sets shingle overlap
 * ratios on the Result, counting the candidate's shingles against the source's. A per-instance map
 * keyed by the source's original query text is checked for a prepared token table before a new one
 * is built.
 */
package com.velronex.manas.analysis.semanticanalysis.comparisonengine;

import com.velronex.management.manas.data.pojos.Result;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;

import gnu.trove.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimScorer implements Scorer {
  
  /**
   * Maps original query text to a table from raw hash to token; the score method looks here before
   * building a table.
   */
  private Map<String, TLongObjectHashMap<ManasToken>> cache = new HashMap<String, TLongObjectHashMap<ManasToken>>();
  
  @Override
  public Result score(InternalManasQuery source, InternalManasQuery candidate) {
    
    TLongObjectHashMap<ManasToken> sourceTokens = null;
    if (cache.containsKey(source.getOrigQuery())) {
      sourceTokens = cache.get(source.getOrigQuery());
    } else {
      sourceTokens = new TLongObjectHashMap<ManasToken>();
      for (ManasToken tok : source.getToks()) {
        // Tokens that share a raw hash overwrite each other, so the last token's weight is the one
        // used.
        sourceTokens.put(tok.getRawHash(), tok);
      }
    }
    
    // sum of weight products over tokens shared by both queries
    float score = 0;
    for (ManasToken tok : candidate.getToks()) {
      if (sourceTokens.containsKey(tok.getRawHash())) {
        // Example: candidate weights 2.0 and 0.5 that match source weights 3.0 and 4.0 give
        // 2.0*3.0 + 0.5*4.0 = 8.0.
        score+=(tok.getWt()*sourceTokens.get(tok.getRawHash()).getWt());
      }
    }
    
    
    Result result = new Result();
    // The cast truncates toward zero, so 8.9 becomes 8 and any sum below 1 becomes 0.
    result.setScore((int)score);
    
    
    List<Short> shingles = candidate.getShingles();
    // A missing shingle list counts as empty, so the loop below runs zero times.
    if (shingles == null) {
      shingles = new ArrayList<Short>();
    }
    Set<Short> sourceShingles = new HashSet<Short>();
    if (source.getShingles() != null) {
      sourceShingles.addAll(source.getShingles());
    }
    int matchShigles = 0;
    int numSourceOnlyShingles = sourceShingles.size();
    
    // Each distinct candidate shingle found among the source's moves one count from source-only
    // to shared; the others count as candidate-only.
    int numCandidateOnlyShingles = 0;
    
    for (Short shingle : new HashSet<Short>(shingles)) {
      if (sourceShingles.contains(shingle)) {
        matchShigles++;
        numSourceOnlyShingles--;
      } else {
        numCandidateOnlyShingles++;
      }
    }
    
    float totalShingles = numCandidateOnlyShingles+numSourceOnlyShingles+matchShigles;
    float totalQueryShingles = numSourceOnlyShingles+matchShigles;
    
    
    // Both ratios use float division, so a zero denominator yields NaN or infinity rather than an
    // exception.
    float shingleSimilarity = matchShigles/totalShingles;
    float shingleSubset = matchShigles/totalQueryShingles;
    
    result.setShingleSimilarity(shingleSimilarity);
    result.setShingleSubsetSimilarity(shingleSubset);
    
    return result;
  }

}
