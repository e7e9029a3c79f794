package com.velronex.manas.analysis.semanticanalysis.shingles;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Breaks a token list into overlapping word shingles (n-grams of tokens) and hashes each shingle
 *  to a 16 bit value.
 *  @return List<Short> of hashes
 */
public class Shingles {
	int shinglesize;
	private static final long MAX_VALUE=65535;
	/**
	 * @param toks tokens to shingle
	 * @param shinglesize number of tokens per shingle
	 */
	public List<Short> shingle(List<ManasToken> toks,int shinglesize) {
		// Returns an empty list for an empty token list; any exception is printed and rethrown
		// wrapped in a RuntimeException.
		List<Short> shingles=new ArrayList<Short>();
		// The size is kept on the instance, so one Shingles object shared across threads would see
		// the last caller's value.
		this.shinglesize=shinglesize;
		try {
			int numtoks=toks.size();
			LinkedList<ManasToken> lastNTokens=new LinkedList<ManasToken>();
			Iterator<ManasToken> iter =toks.iterator();
			while (iter.hasNext()){
				ManasToken t=iter.next();
				// The window fills first; no shingle is emitted until it holds shinglesize tokens,
				// except for a list shorter than that.
				if (lastNTokens.size()  < shinglesize) {
					lastNTokens.addLast(t);
					// a list no longer than the shingle size yields a single shingle of all its tokens
					if (numtoks == lastNTokens.size()) {
						shingles.add(hashTokens(lastNTokens));
						return shingles;
					}
					// the window just filled is the first shingle
					if (lastNTokens.size() == shinglesize) {
						shingles.add(hashTokens(lastNTokens));
					}
				} else {
					// Slide the window by one token, so n tokens with size k give n-k+1 shingles,
					// e.g. 5 tokens with size 3 give 3.
					lastNTokens.removeFirst();
					lastNTokens.addLast(t);
					shingles.add(hashTokens(lastNTokens));
                    // Fires only when the list is exactly shinglesize+... long enough that the
                    // window equals the whole list, which the full window never does once it has
                    // slid.
                    if (numtoks == lastNTokens.size()) {
                        return shingles;
                    }
				}
			}
			return shingles;
		} catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/** hashTokens joins the token texts with single spaces and hashes the result.
	 * @param tokens tokens of one shingle
	 * @return 16 bit hash of the shingle text
	 */
	   protected short hashTokens(List<ManasToken> tokens) {
	        StringBuffer shingleStr=new StringBuffer();
	        Iterator<ManasToken> iter=tokens.iterator();
	        while (iter.hasNext()) {
	            ManasToken t = iter.next();
	            String term=t.getToken();
	            if (shingleStr.length()>0) {
	                shingleStr.append(" ");
	            }
	            shingleStr.append(term);
	        }
	        return hash(shingleStr.toString());
	    }
	
   /**
    * @param s 
    * @return shingle hash of the string (the low 16 bits of the Jenkins hash)
    */
	protected short hash(String s) {
	    // Keeps only the low 16 bits, so distinct shingles collide often and the short may be
	    // negative.
	    return (short)JenkinsHash.hash(s);
	}

}
