package com.velronex.manas.analysis.semanticanalysis.weightcalculator.original;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Document feature weighting based on tf-idf, specifically:
 * w_avg_doctfidf = { 1 + ln(TF) } * { 1 + ln(numDocs/DF) } 
 * 
 * with ngram dampening and doctf dampening (cap at 4/no increas/descrese after);
 */
public class DocumentWNgramsFeatureWeightCalculator implements WeightCalculator {
	private static final Logger logger = LogUtil.getLogger();
	
	private TLongIntHashMap dfMap;
	private TLongIntHashMap ngramMap;
	
	public void weightAndNormalize(List<ManasToken> tokens,
			TLongIntHashMap dfMap, TLongIntHashMap ngramMap, StringBuffer debugInfo) throws IOException {

		// All parallel arrays share the token list's order and length; index i always refers to
		// the i-th token, and payloads comes back filled in that same order.
		long[] rawhashes = new long[tokens.size()];
		long[] fieldhashes = new long[tokens.size()];
		long[] payloads = new long[tokens.size()];
		String [] tokensVal = new String[tokens.size()];
		boolean [] passthrough = new boolean[tokens.size()];
		float [] tfs = new float[tokens.size()];
		int i=0;
		for (Iterator<ManasToken> iter = tokens.iterator(); iter.hasNext(); ) {
			ManasToken tok = iter.next();
			rawhashes[i] = tok.getRawHash();
			fieldhashes[i] = tok.getFieldHash();
			// The boost is folded into the term frequency before the tf cap and the log, so a
			// boosted token still saturates at the same ceiling of 4.
			tfs[i] = tok.getTf() * tok.getBoost();
			
			tokensVal[i] = tok.getToken();
			passthrough[i] = tok.isPassThroughPayload();
			i++;
		}
			
		// The token list is walked a second time below because the array overload only fills
		// payloads; the tokens get their weights only after it returns.
		weightAndNormalize(fieldhashes, rawhashes, payloads, tokensVal, passthrough, tfs, dfMap, ngramMap, debugInfo);
	    
		i=0;
		for (Iterator<ManasToken> iter = tokens.iterator(); iter.hasNext(); ) {
			ManasToken tok = iter.next();
			tok.setWt(payloads[i]);
			i++;
		}  	
	}

	/**
	 * Normalization on payloads
	 */		
	public void weightAndNormalize(long[] fieldhashes, long[] rawhashes, long[] payloads, String [] tokVals, boolean []passthrough, float [] tfs,
			TLongIntHashMap dfMap, TLongIntHashMap ngramMap, StringBuffer debugInfo) throws IOException {

		// Stored on the instance so weight() can read the maps; each call overwrites them, so one
		// instance should not be shared across threads.
		this.dfMap = dfMap;
		this.ngramMap = ngramMap;

		// Magnitude
		double intermediateWeights[] = new double[payloads.length];
		
		// tf-idf: w(ij) = { 1 + ln(tf) } * { 1 + ln(numDocs/DF) }			
		if (dfMap == null){
			throw new IOException("dfMap is null- probably never loaded the file (look for an exception during initialization involving df.txt)");
		}
		if (ngramMap == null){
			throw new IOException("ngramMap is null- probably never loaded the file (look for an exception during initialization involving ngram.txt)");
		}
		
		// Get the doc total
		int numTotalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
		// A zero total would make every idf collapse toward 1 + ln(0), so a missing total entry
		// fails the whole call instead.
		if (numTotalDocs == 0) {
			throw new IOException("Could not load doc total from dfMap");
		}
		// A zero ngram total is tolerated here and only fails later, when some token is actually
		// resolved through the ngram map.
		int numTotalNGramDocs = ngramMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));

		// Perform the weighting
		weight(fieldhashes, rawhashes, tokVals, passthrough, tfs, intermediateWeights, numTotalDocs, numTotalNGramDocs);
		// Normalize the weights
		normalize(intermediateWeights, tokVals, passthrough);
		// Multiply the weights to correct scale (we scale by 1000x to store back in a payload... see below)
		multiply(payloads, intermediateWeights, tokVals, passthrough);
	}

	protected void multiply(long[] payloads, double[] intermediateWeights, String[] tokVals,boolean[] passthrough) {
		
		for (int i=0; i<payloads.length; i++) {
			// leave untouched if passthrough token
			if (passthrough[i]) {
				// Passthrough values are truncated to an int without scaling, so a passthrough tf
				// of 2.7 is stored as 2.
				payloads[i] = (int) intermediateWeights[i]; 
			} else {
			    // 1000x for precision when storing back in a payload
				payloads[i] = (int) (intermediateWeights[i] * 1000); 
			}
		}
	}	

	/**
	 * 1 + ln(tf): dampening the bridesmaid vote
	 */
	protected double tfCalc(double TF, int numFeatures) {
		// w(ij) = 1 + ln(tf) [1+, to make frequency matters, not just 1 occurrence equiv to non-occurence]
		// but higher freq should matter less [w/ ln and capping it]
		if (TF > 4) TF = 4; 
	    // Tf is capped at 4, so the factor ranges up to 1 + ln 4, about 2.39; a tf of 1 gives
	    // exactly 1, and a tf below 1 gives less than 1.
	    return (1 + Math.log(TF));
	}

	/**
	 * l2norm
	 */
	protected void normalize(double[] iwts, String[] tokVals, boolean[] passthrough) {
    	// Normalize vectors by the L2 (Euclidean) norm
		double norm = getNorm(iwts, tokVals, passthrough);
        for (int i=0; i<iwts.length; i++) {
        	// dont norm passthrough values, these are not tf-idf consider
        	// the set of geographies and magnitude of those- should not be normalized
        	if (!passthrough[i]) {
	        	// If every non-passthrough weight is zero, or none exist, the norm is 0 and this
	        	// division yields NaN or infinity.
	        	double newValue = iwts[i]/norm;
	        	iwts[i] = newValue;
        	}
        }
    }

	/**
	 * calculate the norm but do not include out passthrough values (which should not be normalized)
	 * @param iwts
	 * @param passthrough
	 */
	protected double getNorm(double[] iwts, String[] tokVals, boolean[] passthrough) {
    	double norm=0;
        for (int i=0; i<iwts.length; i++) {
        	if (!passthrough[i]) {
        		double value = iwts[i];
        		norm += (value*value);
        	}
        }
        return Math.sqrt(norm);		
	}
	
	/**
	 * idf(df) = { 1 + ln(numDocs/DF) }
	 */
	protected double idfCalc(long numDocs, long DF){
		// dont dampen IDF, only the bridesmaid vote
		return 1 + Math.log((double) numDocs / (DF+1));
	}

	/**
	 * The docLength is the sum of the payload. The payload is the sum of it's features, weighted by tfidf
	 */
	protected int docLength(long[] payloads) {
		int docLength=0;
		for (int i=0; i<payloads.length; i++){
			// Payloads carry the 1000x scale, so this int sum can overflow on long documents.
			docLength += payloads[i];
		}
		return docLength;
	}

	/**
	 * Calculates the weighted values using tf-idf
	 * If the token is a pass-through payload, we skip the weight as we want it to "pass through" unchange
	 */
	protected void weight(long[] fieldhashes, long[] rawhashes, String [] tokVals, boolean[] passthrough, float [] tfs,
			double[] intermediateWeights, int numTotalDocs, int numTotalNGramDocs) throws IOException {
		int numFeautures = rawhashes.length;
		boolean isPhrase=false;

		for (int i=0; i<numFeautures; i++) {
			// passthrough tokens: maintian, do not weight
			if (passthrough[i]) {
				intermediateWeights[i] = tfs[i]; // passthrough tokens should not be weighted *tf or idf
			} 
    		else {
    			isPhrase=false;
    			// Tokens found in neither map fall back to DF 10, giving them a high but not
    			// maximal idf.
    			int DF = 10; // default 10 for new words)
    			int totaldocs= numTotalDocs;
    			long altHash = 0;

    			// If this is a morphed token, check also for the non-morphed value
    			if (tokVals[i]!=null && tokVals[i].contains("_")) {

    				// Only the part after a double underscore is looked up as the alternate form,
    				// and only when the split gives exactly two pieces; a single underscore sets
    				// no alternate hash.
    				String[] toks= tokVals[i].split("__");
    				if (toks.length==2) {
    					String altS = toks[1];
    					if (altS != null && altS.length()>0) {
    						altHash = JenkinsHash.hash(altS);
    					}
    				}
    			}
    			
    			// Look for the value for this token and it's morphed value in the dfMap
        		if (dfMap.containsKey(rawhashes[i])) { 
        			// Get the count for the raw feature
        			DF = dfMap.get(rawhashes[i]);
        		} else if (altHash > 0 && dfMap.containsKey(altHash)) {
        			// Get the count for the morphed feature
        			DF = dfMap.get(altHash);
        		}
        		else {
        			// Checking the ngram map happens only after both df lookups miss, so a term in
        			// both maps is always weighted as a single term.
        			if (ngramMap.containsKey(rawhashes[i])) { // if not in dfmap, check ngram map
        				if (numTotalNGramDocs == 0) {
        					throw new IOException("Could not load doc total from ngramMap");
        				}
        				DF = ngramMap.get(rawhashes[i]);
        				isPhrase = true;
        				totaldocs = numTotalNGramDocs;
        			} else if (ngramMap.containsKey(altHash)) { 
        				// not in dfmap, but its morphed value is, so use that
        				if (numTotalNGramDocs == 0) {
        					throw new IOException("Could not load doc total from ngramMap");
        				}
        				DF = ngramMap.get(altHash);
        				isPhrase = true;
        				totaldocs = numTotalNGramDocs;
        			}
        		}
    			
    			/* if df not in main dictionary or ngram dict, then we are still using hte standard docs total */
    			// save vector weights for reuse in normalization
    		   	double wt = idfCalc(totaldocs, DF) * tfCalc(tfs[i], numFeautures);
    		   	if (isPhrase) {
    		   		// Phrase matches keep 80% of their weight before normalization.
    		   		wt *= .8;
    		   	}
    		   	intermediateWeights[i] = wt;
    		}
		}
	}

}
