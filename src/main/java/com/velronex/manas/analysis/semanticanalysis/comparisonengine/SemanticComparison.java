/*
 * Converts SearchQuery objects to InternalManasQuery form with a QueryParser and rates candidates
 * against a source with a Scorer. setQueryParser and setScorer must both be called before any
 * compare method, because every path goes through toManasQuery and scorer.score. The list form
 * parses the source once and scores each candidate. It then keys each result by the candidate id
 * and returns the results sorted by descending score.
 */
package com.velronex.manas.analysis.semanticanalysis.comparisonengine;

import com.velronex.management.manas.data.pojos.Result;
import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.manas.analysis.semanticanalysis.query.QueryParser;
import com.velronex.utility.logging.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SemanticComparison {

  private static final Logger logger = LogUtil.getLogger();

  private QueryParser queryParser;
  private Scorer scorer;



  public abstract List<Result> compare(SearchQuery source, List<SearchQuery> candidates);

  public List<Result> compare(SearchQuery source, List<SearchQuery> candidates, String type) {
    try {
      // The source is parsed once here, so each candidate only costs its own parse.
      InternalManasQuery sourceQuery = toManasQuery(source, type);
      List<Result> results = new ArrayList<Result>();
      for (SearchQuery candidate : candidates) {
        // A failure on one candidate is logged and that candidate is dropped; the loop goes on
        // with the rest.
        try {
          Result r = compare(sourceQuery, candidate, type);
          // When the scorer returns null, the candidate is left out of the results.
          if (r != null) {
            r.setKey(candidate.getId());
            results.add(r);
          }
        } catch (Throwable e) {
          logger.log(Level.WARNING, "Could not compare documents!", e);
        } 
      }
      // highest score first
      Collections.sort(results, new Comparator<Result>(){

        @Override
        public int compare(Result o1, Result o2) {
          // Scores 3, 7, 5 come out as 7, 5, 3. Equal scores return 0, and Collections.sort is
          // stable, so ties keep candidate order.
          if (o1.getScore() < o2.getScore()) {
            return 1;
          } else if (o1.getScore() > o2.getScore()) {
            return -1;
          } else {
            return 0;
          }
        }
        
      });
      return results;
    } catch (IOException e1) {
      logger.log(Level.WARNING, "Could not compare documents!", e1);
      // Only a failure while parsing the source aborts the whole call; the checked IOException is
      // wrapped so the method declares no throws.
      throw new RuntimeException(e1);
    }
  }

  /**
   * Parses both sides on every call; the list form instead reuses a pre-parsed source through the
   * next overload.
   */
  public Result compare(SearchQuery source, SearchQuery candidate, String type) throws Throwable {
    InternalManasQuery sourceQuery = toManasQuery(source, type);
    InternalManasQuery candidateQuery = toManasQuery(candidate, type);
    return scorer.score(sourceQuery, candidateQuery);
  }

  public Result compare(InternalManasQuery sourceQuery, SearchQuery candidate, String type) throws Throwable {
    InternalManasQuery candidateQuery = toManasQuery(candidate, type);
    return scorer.score(sourceQuery, candidateQuery);
  }
  
  public InternalManasQuery toManasQuery(SearchQuery doc, String type) throws IOException {
    // Only the terms are copied into a fresh SearchQuery, so no other field of doc reaches the
    // parser.
    SearchQuery docAsSearchQuery = new SearchQuery();
    docAsSearchQuery.setTerms(doc.getTerms());
    InternalManasQuery docAsManasQuery = queryParser.parse(docAsSearchQuery, type, false, false);
    return docAsManasQuery;
  }

  public void setQueryParser(QueryParser queryParser) {
    this.queryParser = queryParser;
  }

  public void setScorer(Scorer scorer) {
    this.scorer = scorer;
  }

}
