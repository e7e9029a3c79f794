/*
 * Filters the word n-grams of a token list against a table of known phrases and their document
 * frequencies. loadMap fills that table from a tab-separated file on the local file system, or
 * setNgramMap supplies one, and it must be present before parse runs. parse cuts the tokens into
 * 2-, 3- and 4-word shingles and turns each known one into an NGRAM token weighted by its
 * frequency. It then walks these tokens heaviest first and drops phrases that overlap a phrase
 * already seen. readLine is the line reader that loadMap uses.
 */
package com.velronex.manas.analysis.semanticanalysis.parsers;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.semanticanalysis.shingles.Shingle;
import com.velronex.manas.analysis.semanticanalysis.shingles.ShinglesLarge;
import com.velronex.utility.JenkinsHash;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class NGramParser {

	/**
	 * Maps a phrase hash to its document frequency; read by addShinglesAsTokens and totalDocs.
	 */
	private TLongIntHashMap ngramMap;		
    private ShinglesLarge shingler= new ShinglesLarge();
    private FileSystem fs;

	private Path ngramPath ;

	// for each shingle present in the ngram map, create a token
    private void addShinglesAsTokens(List<Shingle> shingles, List<ManasToken> toks, String field) {
        for (Shingle shingle : shingles) {
        	if(ngramMap.containsKey(shingle.getHash())) {
        		// The frequency serves as both df and weight, so the sort and the closeness test
        		// in parse compare raw document frequencies.
        		int df = ngramMap.get(shingle.getHash());
        		ManasToken t = new ManasToken();

    			t.setTokenType(ManasToken.ManasTokenType.NGRAM);
    			t.setRawHash(shingle.getHash());
    			// rawHash stays the plain shingle hash, while fieldHash and the token text carry
    			// the field prefix; with an empty field the text becomes "__new york" for the
    			// shingle "new york".
    			t.setFieldHash(JenkinsHash.hash(field+ "__" + shingle.getText()));
    			t.setTf(1);
    			t.setDf(df);
    			t.setWt(df);
        		t.setToken(field+ "__" + shingle.getText());
    			t.setField(field);
        		toks.add(t);
        	}	
        }
    }	
    
	
	/**
	 * Splits on single spaces and returns two overlapping sub-phrases: every word but the last,
	 * and every word but the first. For "__new york city" that gives "__new york" and "york city".
	 * A two-word token yields itself twice, so parse keys it only under its own text. A separating
	 * space is appended only once the buffer already holds more than one character.
	 */
	private List<String> subToks(String text) {

		List<String> ans = new ArrayList<String>();
		
		String[] tks= text.split(" ");
		if(tks.length == 2) {
			ans.add(text);
			ans.add(text);
			return ans;
		}
		
		int num = tks.length;
		StringBuffer sb1 = new StringBuffer();
		for(int i=0; i<num-1; i++) {
			if(sb1.length() > 1)
				sb1.append(" ");
			sb1.append(tks[i]);
		}
		ans.add(sb1.toString());

		StringBuffer sb2 = new StringBuffer();
		for(int i=1; i<num; i++) {
			if(sb2.length() > 1)
				sb2.append(" ");
			sb2.append(tks[i]);
		}
		ans.add(sb2.toString());
		return ans;
	}

	public List<ManasToken> parse(List<ManasToken> toks) {
		
        List<ManasToken> stoks = new ArrayList<ManasToken>();  

        addShinglesAsTokens(shingler.shingle(toks, 2), stoks, "");        
        addShinglesAsTokens(shingler.shingle(toks, 3), stoks, "");        
        addShinglesAsTokens(shingler.shingle(toks, 4), stoks, "");        
        
        // Sorts heaviest first; Collections.sort is stable, so tokens of equal weight keep their
        // insertion order of bigrams, then trigrams, then 4-grams.
        Collections.sort(stoks, new WtSorter()); 
        
        // skip collects raw hashes to drop at the end, and candidates collects tokens whose
        // sub-phrases matched nothing registered before them.
        TLongHashSet skip = new TLongHashSet();
        List<ManasToken> candidates = new ArrayList<ManasToken>();
        
        Map<String,ManasToken> stoksBySubstring = new HashMap<String,ManasToken>();
        
        
        Set<String> actual = new HashSet<String>();
        // A token text that repeats is handled only at its first, heaviest, occurrence.
        for(ManasToken t : stoks) {
            if(actual.contains(t.getToken()))
            	continue;
            actual.add(t.getToken());
            
        	List<String> subs = subToks(t.getToken());
        	
        	
        	// An overlapping token is never a candidate. The earlier token is dropped too when the
        	// two weights differ by less than 100. Example: "__new york" with weight 500 comes
        	// first and becomes a candidate. Then "__new york city" with weight 450 matches it on
        	// "__new york"; the difference of 50 puts both hashes in skip. At weight 350 the
        	// difference is 150, so only the trigram is skipped.
        	if(stoksBySubstring.containsKey(subs.get(0)) || stoksBySubstring.containsKey(subs.get(1))) {
        		if(stoksBySubstring.get(subs.get(0)) != null) {
        			if(Math.abs(stoksBySubstring.get(subs.get(0)).getWt()-t.getWt()) < 100) 
        				skip.add(stoksBySubstring.get(subs.get(0)).getRawHash());
        			skip.add(t.getRawHash());
        		}	
        		if(stoksBySubstring.get(subs.get(1)) != null) {
        			if(Math.abs(stoksBySubstring.get(subs.get(1)).getWt()-t.getWt()) < 100)
        				skip.add(stoksBySubstring.get(subs.get(1)).getRawHash());
        			skip.add(t.getRawHash());
        		}	
        	} else {
        		candidates.add(t);
        	}
        	
        	// Registering after the check means each token is compared only with tokens processed
        	// before it; a later token overwrites an earlier one under the same key.
        	stoksBySubstring.put(subs.get(0), t);
        	stoksBySubstring.put(subs.get(1), t);
        }
        
        
        List<ManasToken> finalset = new ArrayList<ManasToken>();
        
        // A candidate is still dropped if a later overlapping token within 100 of its weight put
        // its hash into skip.
        for(ManasToken t : candidates) {
        	if(!skip.contains(t.getRawHash()))
        		finalset.add(t);
        }

        return finalset;
	}
	

	/**
	 * Same filtering as parse(toks), except that this field name prefixes the token texts and is
	 * stored on each token.
	 */
	public List<ManasToken> parse(List<ManasToken> toks, String field) {
		
        List<ManasToken> stoks = new ArrayList<ManasToken>();  

        addShinglesAsTokens(shingler.shingle(toks, 2), stoks, field);        
        addShinglesAsTokens(shingler.shingle(toks, 3), stoks, field);        
        addShinglesAsTokens(shingler.shingle(toks, 4), stoks, field);        
        
        Collections.sort(stoks, new WtSorter()); 
        
        TLongHashSet skip = new TLongHashSet();
        List<ManasToken> candidates = new ArrayList<ManasToken>();
        
        Map<String,ManasToken> stoksBySubstring = new HashMap<String,ManasToken>();
        
        
        Set<String> actual = new HashSet<String>();
        for(ManasToken t : stoks) {
            if(actual.contains(t.getToken()))
            	continue;
            actual.add(t.getToken());
            
        	List<String> subs = subToks(t.getToken());
        	
        	
        	if(stoksBySubstring.containsKey(subs.get(0)) || stoksBySubstring.containsKey(subs.get(1))) {
        		if(stoksBySubstring.get(subs.get(0)) != null) {
        			if(Math.abs(stoksBySubstring.get(subs.get(0)).getWt()-t.getWt()) < 100) 
        				skip.add(stoksBySubstring.get(subs.get(0)).getRawHash());
        			skip.add(t.getRawHash());
        		}	
        		if(stoksBySubstring.get(subs.get(1)) != null) {
        			if(Math.abs(stoksBySubstring.get(subs.get(1)).getWt()-t.getWt()) < 100)
        				skip.add(stoksBySubstring.get(subs.get(1)).getRawHash());
        			skip.add(t.getRawHash());
        		}	
        	} else {
        		candidates.add(t);
        	}
        	
        	stoksBySubstring.put(subs.get(0), t);
        	stoksBySubstring.put(subs.get(1), t);
        }
        
        
        List<ManasToken> finalset = new ArrayList<ManasToken>();
        
        for(ManasToken t : candidates) {
        	if(!skip.contains(t.getRawHash()))
        		finalset.add(t);
        }

        return finalset;
	}
		
	public TLongIntHashMap getNgramMap() {
		return ngramMap;
	}

	public void setNgramMap(TLongIntHashMap ngramMap) {
		this.ngramMap = ngramMap;
	}


	public Path getNgramPath() {
		return ngramPath;
	}

	public void setNgramPath(Path ngramPath) {
		this.ngramPath = ngramPath;
	}

	/**
	 * Reads a reserved entry that holds the document count; when the lookup yields 0, the count
	 * defaults to 10,000,000.
	 */
	public long totalDocs() {
		long totalDocs =  ngramMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
		if (totalDocs == 0) {
			totalDocs = 10000000;
		}
		return totalDocs;
	}

	/**
	 * Orders tokens by descending weight; equal weights compare as 0.
	 */
	public class WtSorter implements Comparator<ManasToken> {
		public int compare(ManasToken o1, ManasToken o2) {
			if(o1.getWt()>o2.getWt()) {
				return -1;
			} else if (o1.getWt() < o2.getWt()) return 1;
			return 0;
		}
	}

	/**
	 * Requires ngramPath to be set; it replaces any existing map with a new one. Each line is
	 * split on tabs, with the phrase in the first column and its frequency in the second.
	 */
	public int loadMap() {
		try {
			ngramMap = new TLongIntHashMap();
			fs = FileSystem.getLocal(new Configuration());
			FSDataInputStream localFile = fs.open(ngramPath);
			StringBuffer line = new StringBuffer();
			// readLine returns 0 only at end of stream, so blank lines still pass through here as
			// entries.
			while (readLine(localFile,line) != 0) {
				String[] toks = line.toString().split("\t");
				if (toks.length < 1) {
					System.out.println("DF invalid:"+line);
				} else {
					try {
						// A line without a parsable second column throws here, and the empty catch
						// skips it.
						ngramMap.put(JenkinsHash.hash(toks[0]), Integer.parseInt(toks[1]));
						if(toks[0].equals("stress test"))
							System.out.println("STRESS TEST");
    					// Also stores the same frequency under a plural form: "bus" adds "buses"
    					// and "cat" adds "cats". Later puts overwrite earlier ones, so a variant
    					// and an explicitly listed phrase can replace each other depending on line
    					// order.
    					if(toks[0].endsWith("s"))
    						ngramMap.put(JenkinsHash.hash(toks[0]+"es"), Integer.parseInt(toks[1]));
    					else
    						ngramMap.put(JenkinsHash.hash(toks[0]+"s"), Integer.parseInt(toks[1]));
					} catch (Exception e) {
						
					}
				}
				// A fresh buffer is needed for each line, since readLine appends to the buffer it
				// is given.
				line = new StringBuffer();
			}
			localFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// The count includes the added plural variants.
		return ngramMap.size();
	}
	
    /**
     * Appends the bytes of one line to line, without the terminator, and returns the number of
     * bytes consumed including the terminator. It returns 0 only when the stream is already
     * exhausted, and a final line with no terminator is still returned.
     */
    public static long readLine(InputStream in, StringBuffer line) throws IOException {
		long bytes = 0;
		while (true) {
			int b = in.read(); // read a byte
			if (b == -1) {
				return bytes;
			}
			bytes = bytes + 1;
			byte c = (byte) b;
			if (c == '\n') {
				break; // end of line
			}
			// A carriage return ends the line. One byte is marked so the following byte can be
			// pushed back unless it is a line feed, which makes "\r\n" count as one two-byte
			// terminator.
			if (c == '\r') { // lookahead
				in.mark(1); // check if next byte is a line feed
				byte nextC = (byte) in.read();
				if (nextC != '\n') {
					in.reset();
				} else {
					bytes = bytes + 1;
				}
				break;
			}
			// Each byte becomes one char, so the text is built byte by byte; a null buffer only
			// skips the line.
			if (line != null) {
				line.append((char) c);
			}
		}
		return bytes;
    }
}
