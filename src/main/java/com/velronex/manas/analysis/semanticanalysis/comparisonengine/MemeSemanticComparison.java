/*
 * Compares a source query with candidates using the CONCEPT parse type and logs how many results
 * came back. The base class does all the parsing, scoring and sorting.
 */
package com.velronex.manas.analysis.semanticanalysis.comparisonengine;

import com.velronex.management.manas.data.pojos.Result;
import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.utility.logging.LogUtil;

import java.util.List;
import java.util.logging.Logger;

public class MemeSemanticComparison extends SemanticComparison {

  private static final Logger logger = LogUtil.getLogger();
  
   public MemeSemanticComparison(){
  
  }

  @Override
  public List<Result> compare(SearchQuery source, List<SearchQuery> candidates) {
    // The list is already sorted by the base class with the highest score first.
    List<Result> results = compare(source, candidates, "CONCEPT");
    logger.info("Found [" + results.size() + "] candidates");
    return results;

  }

 

}
