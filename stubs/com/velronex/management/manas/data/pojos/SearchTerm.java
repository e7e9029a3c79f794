/*
 * Stand-in for the maker's data objects, which no registry serves: one named term of a query, with
 * its boost (1 unless set) and its parsing flags.
 */
package com.velronex.management.manas.data.pojos;

public class SearchTerm {

  private String name;
  private String value;
  private float boost = 1f;
  private boolean passthroughParser;
  private boolean requiredTerm;
  private boolean preventScoreContrib;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public float getBoost() {
    return boost;
  }

  public void setBoost(float boost) {
    this.boost = boost;
  }

  public boolean isPassthroughParser() {
    return passthroughParser;
  }

  public void setPassthroughParser(boolean passthroughParser) {
    this.passthroughParser = passthroughParser;
  }

  public boolean isRequiredTerm() {
    return requiredTerm;
  }

  public void setRequiredTerm(boolean requiredTerm) {
    this.requiredTerm = requiredTerm;
  }

  public boolean isPreventScoreContrib() {
    return preventScoreContrib;
  }

  public void setPreventScoreContrib(boolean preventScoreContrib) {
    this.preventScoreContrib = preventScoreContrib;
  }
}
