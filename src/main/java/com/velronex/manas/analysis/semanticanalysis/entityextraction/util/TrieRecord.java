/*
 * Plain holder that pairs a word with a data value of type T; the fields can be set through either
 * constructor or the setters.
 */
package com.velronex.manas.analysis.semanticanalysis.entityextraction.util;

public class TrieRecord<T> {
	
	public String word;
	public T data;
	public TrieRecord() {
		
	}
	public TrieRecord(String word, T data) {
		this.data = data;
		this.word = word;
	}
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
