/*
 * Stand-in for the maker's data objects, which no registry serves: how one candidate compares with
 * a source query.
 */
package com.velronex.management.manas.data.pojos;

public class Result {

  private String key;
  private int score;
  private float shingleSimilarity;
  private float shingleSubsetSimilarity;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public int getScore() {
    return score;
  }

  public void setScore(int score) {
    this.score = score;
  }

  public float getShingleSimilarity() {
    return shingleSimilarity;
  }

  public void setShingleSimilarity(float shingleSimilarity) {
    this.shingleSimilarity = shingleSimilarity;
  }

  public float getShingleSubsetSimilarity() {
    return shingleSubsetSimilarity;
  }

  public void setShingleSubsetSimilarity(float shingleSubsetSimilarity) {
    this.shingleSubsetSimilarity = shingleSubsetSimilarity;
  }
}
