/*
 * Turns text into UNIGRAM tokens, either the whole string as one token or the terms that a Lucene
 * StandardAnalyzer followed by a KStemFilter produces. Each term's document frequency comes from
 * dfMap, which loadMap reads from a tab-separated file at dfPath on the local file system or
 * setDfMap supplies. Token text and hashes carry a field-name prefix.
 */
package com.velronex.manas.analysis.semanticanalysis.parsers;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.en.KStemFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;

public class UnigramParser {
	private static final Logger logger = LogUtil.getLogger();
	
    private Analyzer analyzer;

	/**
	 * Maps a bare term hash to its document frequency; it stays null until loadMap or setDfMap
	 * runs.
	 */
	private TLongIntHashMap dfMap;

	private FileSystem fs;

	private Path dfPath ;
    
	/**
	 * The given words become the analyzer's stop set, so those terms never reach the token list.
	 */
	public UnigramParser (String[] addtionalStopWords) {
		Set<String> stopWords = new HashSet<String>();
		stopWords.addAll(Arrays.asList(addtionalStopWords));
		this.analyzer = new StandardAnalyzer(Version.LUCENE_34, stopWords);
	}

	public UnigramParser () {
		this.analyzer = new StandardAnalyzer(Version.LUCENE_34); 
	}

	public List<ManasToken> parse (String parseThis, boolean passthrough, boolean isRequiredTerm, boolean isNotScoreContrib) throws IOException {
		// Passes a null field, which the full overload turns into "foo", and a boost of 1.
		return parse(parseThis, null, 1f, passthrough, isRequiredTerm, isNotScoreContrib);
	}
	
	public List<ManasToken> parse (String parseThis, String field, float boost, boolean passthrough, boolean isRequiredTerm, boolean isNotScoreContrib) throws IOException {
		List<ManasToken> spotToks = new ArrayList<ManasToken>();
		// Because null becomes "foo" here, the later field != null checks always hold and every
		// token text is field-prefixed.
		if (field == null) field = "foo";
		/* 
		 * If requested to pass through, return token as a term. */ 
		if (passthrough) {
			// The input string is used unanalyzed as a single token at offset 1 with df 0, even
			// when dfMap is loaded.
			ManasToken st = new ManasToken();
			st.setTokenType ( ManasToken.ManasTokenType.UNIGRAM);
			String term = parseThis; 
			long hash = JenkinsHash.hash(term);
			st.setToken(term);
			st.setRawToken(term);
			st.setRawHash(hash);
            st.setBoost(boost);
            st.setNotUseInScore(isNotScoreContrib);
            st.setRequired(isRequiredTerm);
            st.setDf(0); // Default
			if (field != null) {
				String termField = field+"__"+term;
				long fieldHash = JenkinsHash.hash(termField);
				st.setFieldHash(fieldHash);
				st.setToken(termField);
				st.setRawHash(fieldHash);
			} 
			st.setOffset(1);
			st.setTf(1f);
			st.setField(field);
			spotToks.add(st);
			return spotToks;

		}
		StringReader sreader =  new StringReader(parseThis);
		// The analyzer tokenizes the text and drops stop words, and the filter then stems each
		// term before it is emitted.
		TokenStream tstream = analyzer.reusableTokenStream("foo", sreader);
		KStemFilter filter = new KStemFilter(tstream);
		// Offsets count the emitted terms from 1, so removed stop words leave no gaps.
		int pos = 1;
		while (filter.incrementToken()) {
			CharTermAttribute cta = filter.getAttribute(CharTermAttribute.class);
			ManasToken st = new ManasToken();
			st.setTokenType ( ManasToken.ManasTokenType.UNIGRAM);
			String term = bufToString(cta.buffer(), cta.length());
			long hash = JenkinsHash.hash(term);
			st.setToken(term);
			st.setRawToken(term);
			st.setRawHash(hash);
            st.setBoost(boost);
            st.setNotUseInScore(isNotScoreContrib);
            st.setRequired(isRequiredTerm);
			// The df lookup uses the hash of the bare term: 0 when no map is loaded, the stored
			// value when the term is found, and 9 when it is not.
			if (dfMap == null)  {
	            st.setDf(0); // Default
			} else {
				if (dfMap.containsKey(hash)) {
					long df = dfMap.get(hash);
					st.setDf(df);
				} else {
					st.setDf(9);
				}
			}
            
			// rawToken keeps the bare term, but rawHash is replaced by the field hash, so rawHash
			// equals fieldHash. For example, field "title" and term "data" give the token
			// "title__data".
			if (field != null) {
				String termField = field+"__"+term;
				long fieldHash = JenkinsHash.hash(termField);
				st.setFieldHash(fieldHash);
				st.setToken(termField);
				st.setRawHash(fieldHash);
			} 
			st.setOffset(pos++);
			st.setTf(1f);
			st.setField(field);
			spotToks.add(st);
		}
		return spotToks;
	}

    /**
     * The attribute's buffer can be longer than the term, so only the first size chars are copied.
     */
    private String bufToString(char[] value, int size) {
        char[] v = new char[size];
        System.arraycopy(value, 0, v, 0, size);
        return new String(v);
    }

	public TLongIntHashMap getDfMap() {
		return dfMap;
	}

	public void setDfMap(TLongIntHashMap dfMap) {
		this.dfMap = dfMap;
	}

	public Path getDfPath() {
		return dfPath;
	}

	public void setDfPath(Path dfPath) {
		this.dfPath = dfPath;
	}
	
	/**
	 * Requires dfMap to be set. Unlike NGramParser.totalDocs, there is no fallback, so this
	 * returns whatever the map yields for the reserved count entry.
	 */
	public long totalDocs() {
		long totalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
		return totalDocs;
	}

	/**
	 * Requires dfPath to be set; it replaces any existing map. Lines with fewer than two
	 * tab-separated columns are printed and ignored.
	 */
	public int loadMap() {
		try {
			dfMap = new TLongIntHashMap();
			fs = FileSystem.getLocal(new Configuration());
			FSDataInputStream localFile = fs.open(dfPath);
			StringBuffer line = new StringBuffer();
			int i = 0 ; 
			while (readLine(localFile,line) != 0) {
				String[] toks = line.toString().split("\t");
				if (toks.length < 2) {
					System.out.println("DF invalid:"+line);
				} else {
					try {
						dfMap.put(JenkinsHash.hash(toks[0]), Integer.parseInt(toks[1]));
						// Logs every 10,000th stored line at FINE, beginning with the first; the
						// counter advances only after that line's first put succeeds.
						if((i++%10000) == 0)
							logger.log(Level.FINE,"Sample:"+JenkinsHash.hash(toks[0])+":"+ Integer.parseInt(toks[1]));
						if(toks[0].equals("stress test"))
							System.out.println("STRESS TEST");
    					// Adds the same frequency under a plural form, for example "cat" gives
    					// "cats" and "bus" gives "buses", so plural query terms also find a df.
    					if(toks[0].endsWith("s"))
    						dfMap.put(JenkinsHash.hash(toks[0]+"es"), Integer.parseInt(toks[1]));
    					else
    						dfMap.put(JenkinsHash.hash(toks[0]+"s"), Integer.parseInt(toks[1]));
					} catch (Exception e) {
						// A bad number fails only its own line; loading continues with the next
						// one.
						logger.log(Level.WARNING,"Error with DF map:"+e);
					}
				}
				line = new StringBuffer();
			}
			localFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// The count includes the added plural variants.
		return dfMap.size();
	}
	
    /**
     * Same line reader as NGramParser.readLine: it returns the bytes consumed including the
     * terminator, and returns 0 only at end of stream.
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
			if (line != null) {
				line.append((char) c);
			}
		}
		return bytes;
    }
}
