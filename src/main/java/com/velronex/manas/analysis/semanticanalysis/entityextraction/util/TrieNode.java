package com.velronex.manas.analysis.semanticanalysis.entityextraction.util;

/**
 * A node in the Trie. 
 */
class TrieNode {
    
	/**
	 * Set on the node that ends a stored word, not only on nodes without children.
	 */
	public boolean isLeaf;
}
