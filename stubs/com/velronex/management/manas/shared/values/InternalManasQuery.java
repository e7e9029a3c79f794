/*
 * Stand-in for the maker's shared values, which no registry serves: a parsed query, its weighted
 * tokens, its shingles and its tokens grouped by field.
 */
package com.velronex.management.manas.shared.values;

import java.util.List;
import java.util.Map;

public class InternalManasQuery {

  private String origQuery;
  private List<ManasToken> toks;
  private List<Short> shingles;
  private Map<String, List<ManasToken>> termsByField;

  public String getOrigQuery() {
    return origQuery;
  }

  public void setOrigQuery(String origQuery) {
    this.origQuery = origQuery;
  }

  public List<ManasToken> getToks() {
    return toks;
  }

  public void setToks(List<ManasToken> toks) {
    this.toks = toks;
  }

  public List<Short> getShingles() {
    return shingles;
  }

  public void setShingles(List<Short> shingles) {
    this.shingles = shingles;
  }

  public Map<String, List<ManasToken>> getTermsByField() {
    return termsByField;
  }

  public void setTermsByField(Map<String, List<ManasToken>> termsByField) {
    this.termsByField = termsByField;
  }
}
