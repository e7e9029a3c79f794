/*
 * Trie node state: a single public flag, false by default.
 */
package com.velronex.manas.analysis.data;

/**
 * Trie Node
 */
class TrieNode {
  public boolean isLeaf;// is this the last node in a word chain?
}
