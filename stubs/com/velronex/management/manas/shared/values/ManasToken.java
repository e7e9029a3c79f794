/*
 * Stand-in for the maker's shared values, which no registry serves: one token of a parsed query
 * with its hashes, frequencies and weight. The boost is 1 unless set.
 */
package com.velronex.management.manas.shared.values;

public class ManasToken {

  public enum ManasTokenType { UNIGRAM, NGRAM }

  private ManasTokenType tokenType;
  private String token;
  private String rawToken;
  private String field;
  private String source;
  private long rawHash;
  private long fieldHash;
  private float tf;
  private float df;
  private float wt;
  private float boost = 1f;
  private int offset;
  private boolean notUseInScore;
  private boolean required;
  private boolean passThroughPayload;

  public ManasTokenType getTokenType() {
    return tokenType;
  }

  public void setTokenType(ManasTokenType tokenType) {
    this.tokenType = tokenType;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getRawToken() {
    return rawToken;
  }

  public void setRawToken(String rawToken) {
    this.rawToken = rawToken;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public long getRawHash() {
    return rawHash;
  }

  public void setRawHash(long rawHash) {
    this.rawHash = rawHash;
  }

  public long getFieldHash() {
    return fieldHash;
  }

  public void setFieldHash(long fieldHash) {
    this.fieldHash = fieldHash;
  }

  public float getTf() {
    return tf;
  }

  public void setTf(float tf) {
    this.tf = tf;
  }

  public float getDf() {
    return df;
  }

  public void setDf(float df) {
    this.df = df;
  }

  public float getWt() {
    return wt;
  }

  public void setWt(float wt) {
    this.wt = wt;
  }

  public float getBoost() {
    return boost;
  }

  public void setBoost(float boost) {
    this.boost = boost;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public boolean isNotUseInScore() {
    return notUseInScore;
  }

  public void setNotUseInScore(boolean notUseInScore) {
    this.notUseInScore = notUseInScore;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public boolean isPassThroughPayload() {
    return passThroughPayload;
  }

  public void setPassThroughPayload(boolean passThroughPayload) {
    this.passThroughPayload = passThroughPayload;
  }
}
