/*
 * Pairs a word with a payload of type T; the fields are public and mutable, and the getters and
 * setters read and write those same fields.
 */
package com.velronex.manas.analysis.data;

public class TrieRecord<T> {
  public TrieRecord(){}
  public TrieRecord(String _word, T _data){
    this.data = _data;
    this.word = _word;       
  }
  public String word;
  public T data;
  public String getWord() {
    return word;
  }
  public void setWord(String word) {
    this.word = word;
  }
  public T getData() {
    return data;
  }
  public void setData(T data) {
    this.data = data;
  }
}
