package com.velronex.manas.analysis.semanticanalysis.entityextraction.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node in the Trie. 
 */
class TrieNode<T> {
    
	/**
	 * Set on the node that ends a stored word, not only on nodes without children.
	 */
	public boolean isLeaf;

	/**
	 * The next nodes, keyed by the next word.
	 */
	Map<String, TrieNode<T>> children = new LinkedHashMap<String, TrieNode<T>>();

	/**
	 * The records whose word ends here, in insertion order.
	 */
	List<TrieRecord<T>> records = new ArrayList<TrieRecord<T>>();
}
