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
public class QueryDocumentWNgramsFeatureWeightCalculator implements WeightCalculator {
	private static final Logger logger = LogUtil.getLogger();
	/**
	 * Totals are cached after the first non-zero read; the document total is read again when a
	 * later call passes a different dfMap.
	 */
	private int numTotalDocs = 0;
	private TLongIntHashMap numTotalDocsCachedFrom;
	private int numTotalNGramDocs = 0;
	
	private TLongIntHashMap dfMap;
	private TLongIntHashMap ngramMap;
	
	public void weightAndNormalize(List<ManasToken> tokens, TLongIntHashMap dfMap, TLongIntHashMap ngramMap, 				
			StringBuffer debugInfo) throws IOException {

		long[] rawhashes = new long[tokens.size()];
		long[] fieldhashes = new long[tokens.size()];
		long[] payloads = new long[tokens.size()];
		float [] tfs = new float[tokens.size()];
		String [] tokVals = new String[tokens.size()];
		boolean [] passthrough = new boolean[tokens.size()];
		int i=0;
		for (Iterator<ManasToken> iter = tokens.iterator(); iter.hasNext(); ) {
			ManasToken tok = iter.next();
			rawhashes[i] = tok.getRawHash();
			fieldhashes[i] = tok.getFieldHash();
			tfs[i] = tok.getTf();
			tokVals[i] = tok.getToken();
			passthrough[i] = tok.isPassThroughPayload();
			if (tok.isPassThroughPayload()) {
				// These pre-filled payloads are overwritten by multiply(), so only the weighting
				// result reaches the tokens.
				payloads[i] = (long) tok.getTf();		
			} else {
				payloads[i] = (long) (tok.getTf() * 1000.0);
			}
			i++;
		}
			
		weightAndNormalize(fieldhashes, rawhashes, payloads, tokVals, passthrough, tfs, dfMap, ngramMap, debugInfo);
	    
		i=0;
		for (Iterator<ManasToken> iter = tokens.iterator(); iter.hasNext(); ) {
			ManasToken tok = iter.next();
	        // Here the boost is applied after scaling and normalization, unlike the document
	        // calculator, where it goes into tf; the boost therefore scales the stored weight
	        // linearly.
	        tok.setWt(payloads[i] * tok.getBoost());
			i++;
		}  	
	}

	/**
	 * just normalization on payloads
	 */	
	public void weightAndNormalize(long[] fieldhashes, long[] rawhashes, long[] payloads, String [] tokVals, boolean[] passthrough, 
			float [] tfs, 
			TLongIntHashMap dfMap, TLongIntHashMap ngramMap, StringBuffer debugInfo) throws IOException {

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
	
		// Get the doc total- save so can get efficiently later
		if (numTotalDocs == 0 || numTotalDocsCachedFrom != dfMap){
			// A zero total is not rejected here, so a missing entry gives every non-passthrough
			// token an idf of 1 + ln(0), which is negative infinity.
			numTotalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
			numTotalDocsCachedFrom = dfMap;
		}
		if (numTotalNGramDocs == 0){
			numTotalNGramDocs = ngramMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
		}

		weight(fieldhashes, rawhashes, tfs, tokVals, passthrough, intermediateWeights);
		normalize(intermediateWeights, tokVals, passthrough);
		multiply(payloads, intermediateWeights, tokVals, passthrough);
	}

	/**
	 * 1e3 for 3 precision digits of precision
	 */
	protected void multiply(long[] payloads, double[] intermediateWeights, String[] tokVals, boolean[] passthrough) {
		for (int i=0; i<payloads.length; i++) {	
			if (passthrough[i]) {
				// Passthrough values are truncated to an int without any scaling.
				payloads[i] = (int) intermediateWeights[i]; 
			}
			else {
				payloads[i] = (int) (intermediateWeights[i] * 1000); // 1000x 3 precision digits of precision
			}
		}
	}	

	/** 1 + ln(tf): dampening the bridesmaid vote
	 */
	protected double tfCalc(double TF, int numFeatures) {
		// w(ij) = 1 + ln(tf) [1+, to make frequency matters, not just 1 occurrence equiv to non-occurence]
		// but higher freq should matter less [w/ ln and capping it]
	
		if (TF > 4) TF = 4; 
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
			docLength += payloads[i];
		}
		return docLength;
	}

	protected void weight(long[] fieldhashes, long[] rawhashes, float [] tfs, String [] tokVals, boolean[] passthrough, double[] intermediateWeights) {
		int numFeautures = rawhashes.length;
		boolean isPhrase=false;

		for (int i=0; i<numFeautures; i++) {
			// passthrough tokens: maintian, do not weight
			if (passthrough[i]) {
				intermediateWeights[i] = tfs[i]; // passthrough tokens should not be weighted *tf or idf
			} 
			 else {

    			isPhrase=false;
    			int DF = 10; // default 10 for new words)

        		// There is no alternate-form lookup in this class; only the raw hash is checked.
        		if (dfMap.containsKey(rawhashes[i])) { // if not in dict, then we assume its frequency
        			DF = dfMap.get(rawhashes[i]);
        		}
        		else {
        			if (ngramMap.containsKey(rawhashes[i])) { // if not in dfmap, check ngram map
        				DF = ngramMap.get(rawhashes[i]);
        				isPhrase = true;
        			}
        		}
    			
    			/* if df not in main dictionary or ngram dict, then we are still using hte standard docs total */
    			// save vector weights for reuse in normalization
    		   	double wt = idfCalc(numTotalDocs, DF) * tfCalc(tfs[i], numFeautures);
    		   	if (isPhrase) {
    		   		// Phrase matches keep only 20% of their weight here, a stronger damping than
    		   		// the 80% used for documents.
    		   		wt *= .2;
    		   	}
    		   	intermediateWeights[i] = wt;
			}
		}
	}
}
