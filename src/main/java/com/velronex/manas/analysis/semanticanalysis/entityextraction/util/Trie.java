package com.velronex.manas.analysis.semanticanalysis.entityextraction.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A trie of words: each stored record is a path of the lowercased words of its text, so a text is
 * searched for whole-word runs, ignoring case and punctuation.
 */
public class Trie<T> {

	private TrieNode<T> root = new TrieNode<T>();

	public Trie(TrieRecord<T> first) {
		insert(first);
	}

	public void insert(TrieRecord<T> record) {
		TrieNode<T> node = root;
		for (String word : words(record.getWord())) {
			TrieNode<T> next = node.children.get(word);
			if (next == null) {
				next = new TrieNode<T>();
				node.children.put(word, next);
			}
			node = next;
		}
		node.isLeaf = true;
		node.records.add(record);
	}

	/**
	 * Returns, in the order they start in the text, the records whose word stands in it as a run
	 * of whole words; each record once.
	 */
	public List<TrieRecord<T>> foundWords(String text) {
		Set<TrieRecord<T>> found = new LinkedHashSet<TrieRecord<T>>();
		List<String> words = words(text);
		for (int start = 0; start < words.size(); start++) {
			TrieNode<T> node = root;
			for (int i = start; i < words.size(); i++) {
				node = node.children.get(words.get(i));
				if (node == null) {
					break;
				}
				if (node.isLeaf) {
					found.addAll(node.records);
				}
			}
		}
		return new ArrayList<TrieRecord<T>>(found);
	}

	/**
	 * Prints the words found in the text and says whether there were any.
	 */
	public boolean found(String text) {
		List<TrieRecord<T>> recs = foundWords(text);
		for (TrieRecord<T> rec : recs) {
			System.out.println("found: " + rec.getWord());
		}
		return !recs.isEmpty();
	}

	public void printTrie() {
		printTrie(root);
	}

	private void printTrie(TrieNode<T> node) {
		for (TrieRecord<T> rec : node.records) {
			System.out.println(rec.getWord());
		}
		for (TrieNode<T> child : node.children.values()) {
			printTrie(child);
		}
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
			if (word.length() > 0) {
				words.add(word);
			}
		}
		return words;
	}
}
