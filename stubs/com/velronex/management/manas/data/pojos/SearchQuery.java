/*
 * Stand-in for the maker's data objects, which no registry serves: a query as its callers hand it
 * in, named terms and an optional predefined feature vector.
 */
package com.velronex.management.manas.data.pojos;

import java.util.List;

public class SearchQuery {

  private String id;
  private List<SearchTerm> terms;
  private List<QueryFeature> predefinedVector;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public List<SearchTerm> getTerms() {
    return terms;
  }

  public void setTerms(List<SearchTerm> terms) {
    this.terms = terms;
  }

  public List<QueryFeature> getPredefinedVector() {
    return predefinedVector;
  }

  public void setPredefinedVector(List<QueryFeature> predefinedVector) {
    this.predefinedVector = predefinedVector;
  }
}
