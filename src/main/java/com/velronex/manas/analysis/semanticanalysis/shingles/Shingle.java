package com.velronex.manas.analysis.semanticanalysis.shingles;

/**
 * One shingle: the space-joined text of its tokens and the hash of that text.
 */
public class Shingle {

  private long hash;
  private String text;

  public long getHash() {
    return hash;
  }

  public void setHash(long hash) {
    this.hash = hash;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
}
