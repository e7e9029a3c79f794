/*
 * Stand-in for the maker's data objects, which no registry serves: one feature of a predefined
 * query vector.
 */
package com.velronex.management.manas.data.pojos;

public class QueryFeature {

  private String field;
  private String token;
  private String src;
  private long hash;
  private boolean passthrough;
  private float payload;
  private float payload2;

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getSrc() {
    return src;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public long getHash() {
    return hash;
  }

  public void setHash(long hash) {
    this.hash = hash;
  }

  public boolean isPassthrough() {
    return passthrough;
  }

  public void setPassthrough(boolean passthrough) {
    this.passthrough = passthrough;
  }

  public float getPayload() {
    return payload;
  }

  public void setPayload(float payload) {
    this.payload = payload;
  }

  public float getPayload2() {
    return payload2;
  }

  public void setPayload2(float payload2) {
    this.payload2 = payload2;
  }
}
