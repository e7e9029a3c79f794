package com.velronex.manas.analysis.semanticanalysis.weightcalculator.original;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class BM25WeightCalculator implements WeightCalculator {

	// BM25 style weighting

	private int avgDocLen = 75;
	private double k1 = 1.2;
	private double k3 = 8;
	private double b = .75;
	private TLongIntHashMap dfMap;
	private long numTotalDocsCached=-1;
	private TLongIntHashMap numTotalDocsCachedFrom; // the df map the cached total was read from
	
	protected final double score(double tf, double docLength, double DF, long numTotalDocs) {

		// Longer documents than avgDocLen raise K_1 and lower the weight; b sets how strongly
		// length counts.
		double K_1=(k1*((1-b)+b*docLength/avgDocLen));
		double K=K_1+tf;
		// K already holds tf, so it is the whole denominator. The idf term goes negative when DF
		// exceeds half of numTotalDocs.
		return Math.log((numTotalDocs - DF + .5) / (DF + .5)) * (((k1+1)*tf) / K);
	}

	/** add the tfs
	 * @param tfs
	 * @return
	 */
	protected float docLength(float[] tfs) {
		int docLength = 0;
		for (int i = 0; i < tfs.length; i++) {
			// Each tf is truncated as it is added, so tfs below 1 add nothing.
			docLength = (int) (docLength + tfs[i]);
		}
		return docLength;
	}

	/**
	 * @param fieldhashes
	 * @param rawhashes used to look up the document frequency
	 * @param tokVals
	 * @param tfs
	 * @param intermediateWeights
	 * @param passthrough 
	 * @param numTotalDocs 
	 */
	protected void weight(long[] fieldhashes, long[] rawhashes,String[] tokVals,float[] tfs,
	        double[] intermediateWeights,boolean[] passthrough,long numTotalDocs) {
		int numFeautures = fieldhashes.length;
		for (int i = 0; i < numFeautures; i++) { 
		    if (passthrough[i]) {
		        intermediateWeights[i]=tfs[i];
		    } else {
		    
                // An unknown hash counts as appearing in one document, which gives it a high idf.
                int DF = 1; // default when the hash is not in the df map
                if (dfMap.containsKey(rawhashes[i])) { 
                    DF=dfMap.get(rawhashes[i]);
                } 		        
    
                double tf = tfs[i];
    			// The document length is recomputed for every token, so the loop runs in quadratic
    			// time in the token count.
    			double wt = score(tf,docLength(tfs),DF,numTotalDocs); 			
    			intermediateWeights[i] = wt;
		    }
		}
	}

	@Override
	public void weightAndNormalize(List<ManasToken> tokens, TLongIntHashMap dfMap,TLongIntHashMap ngramMap, StringBuffer debugInfo)
			throws IOException {
		
		long[] rawhashes = new long[tokens.size()];
		long[] fieldhashes = new long[tokens.size()];
		long[] payloads = new long[tokens.size()];
		boolean[] passthrough = new boolean[tokens.size()]; 
		String[] tokVals = new String[tokens.size()];
		float[] tfs = new float[tokens.size()];

		int i = 0;
		Iterator<ManasToken> iter = tokens.iterator();
		while (iter.hasNext()) {
			ManasToken tok = iter.next();
			rawhashes[i] = tok.getRawHash();
			fieldhashes[i] = tok.getFieldHash();
			tfs[i]=tok.getTf();
			tokVals[i]=tok.getToken();
            passthrough[i]=tok.isPassThroughPayload();
			i++;
		}

		weightAndNormalize(fieldhashes,rawhashes,payloads,tokVals,passthrough, tfs,dfMap,ngramMap,debugInfo) ;
	
		i = 0;  
		Iterator<ManasToken> iter1 = tokens.iterator();
		while (iter1.hasNext()) {
			ManasToken tok = iter1.next();
			// The payload is scaled by the token's boost before being stored as its weight.
			tok.setWt(payloads[i]*tok.getBoost());
			i++;
		}
		
	}

	@Override
	public void weightAndNormalize(long[] fieldhashes,long[] rawhashes,long[] payloads,
	                String[] tokVals,boolean[] passthrough, float[] tf,TLongIntHashMap dfMap,
	                TLongIntHashMap ngramMap,StringBuffer debugInfo)throws IOException {		
		// The map is stored on the instance before the null check, so a shared calculator is not
		// safe for concurrent calls.
		this.dfMap=dfMap; 
		double[] intermediateWeights = new double[payloads.length];
		if (dfMap == null) {
            throw new IOException("dfMap is null- probably never loaded the file (look for an exception during initialization involving df.txt)");
        }

		// total document count is stored in the df map under a reserved key, read once per map and
		// cached
        long numTotalDocs = numTotalDocsCached;
        if (numTotalDocsCachedFrom != dfMap) {
        	// A missing key makes the map return 0, and that 0 is cached.
        	numTotalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx")); 
        	numTotalDocsCached = numTotalDocs;
        	numTotalDocsCachedFrom = dfMap;
        }
		weight(fieldhashes,rawhashes,tokVals,tf,intermediateWeights,passthrough,numTotalDocs);
	
		multiply(payloads, intermediateWeights,passthrough,tokVals);		
	} 

	/** no normalize here for bm25
	 * @param payloads
	 * @param intermediateWeights
     * @param passthrough 
     * @param tokVals 
     */ 
	protected void multiply(long[] payloads, double[] intermediateWeights,boolean[] passthrough, String[] tokVals) {
		for (int i = 0; i < payloads.length; i++) {
		    
		    if (passthrough[i]) {
                payloads[i]=(int)intermediateWeights[i];
            } else {
            
                // Weights are scaled by 1000 and truncated; they are not normalized, unlike the
                // cosine calculator.
                payloads[i] = (int) (intermediateWeights[i] * 1000);
            }
		} 
	}

}
