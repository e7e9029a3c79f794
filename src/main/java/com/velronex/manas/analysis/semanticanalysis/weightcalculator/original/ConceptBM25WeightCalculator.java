/*
 * Turns tokens into BM25-style weights and sets each token's weight to its scaled payload times
 * its boost. The list entry point copies raw hashes, term frequencies, texts and passthrough flags
 * into parallel arrays. The array entry point stores both frequency maps in fields and reads each
 * map's total document count from a reserved hashed key. It then calls weight and multiply. A
 * hash's document frequency comes from the df map first, then from the n-gram map, whose own total
 * then replaces the df total; if neither map has it, a default is used. Passthrough tokens skip
 * scoring and keep their term frequency.
 */
package com.velronex.manas.analysis.semanticanalysis.weightcalculator.original;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/** BM25 style weighting that falls back to the n-gram document frequencies
 * for hashes missing from the df map.
 */
public class ConceptBM25WeightCalculator implements WeightCalculator {
	
    private static final Logger logger = LogUtil.getLogger();
	/**
	 * With b at .9, length matters strongly: K_1 is k1 times (0.1 + 0.9 * docLength/40).
	 */
	private int avgDocLen = 40;
	private double k1 = 1.2;
	private double b = .9;
	private TLongIntHashMap dfMap;
	private TLongIntHashMap ngramMap;
	
	protected final double score(double tf, double docLength, double DF, long numTotalDocs) {

		// Example: tf 2 and docLength 40 give K_1 = 1.2 and K = 3.2, so the tf part is 2.2*2/3.2 =
		// 1.375. With 1000 total docs and DF 10, the idf is log(990.5/10.5), about 4.547, so the
		// weight is about 6.25.
		double K_1=(k1*((1-b)+b*docLength/avgDocLen));
		double K=K_1+tf;
		return Math.log((numTotalDocs - DF + .5) / (DF + .5)) * (((k1+1)*tf) / K);
	}

	/** add the tfs
	 * @param tfs
	 * @return
	 */
	protected float docLength(float[] tfs) {
		// The sum is truncated to int at each step, so fractional tfs can vanish: 0.5 plus 0.5
		// stays 0.
		int docLength = 0;
		for (int i = 0; i < tfs.length; i++) {
			docLength = (int) (docLength + tfs[i]);
		}
		return docLength;
	}

	/**
	 * @param fieldhashes
	 * @param rawhashes used to look up the document frequency
	 * @param tokVals
	 * @param passthrough 
	 * @param tfs
	 * @param intermediateWeights
	 * @param numTotalDocs 
	 * @param numTotalNGramDocs
	 */
	protected void weight(long[] fieldhashes, long[] rawhashes,String[] tokVals, boolean[] passthrough,float[] tfs,double[] intermediateWeights,int numTotalDocs,int numTotalNGramDocs) {
		int numFeautures = rawhashes.length;
		for (int i = 0; i < numFeautures; i++) { 
		    if (passthrough[i]) {
		        intermediateWeights[i]=tfs[i];
		        
		    } else {		    
                int DF = 10; // default when the hash is in neither map
                
                int totaldocs=numTotalDocs;
                if (dfMap.containsKey(rawhashes[i])) {
                    DF=dfMap.get(rawhashes[i]); 
                } else if (ngramMap.containsKey(rawhashes[i])) { 
                	DF=ngramMap.get(rawhashes[i]);
                	// The n-gram total is paired with an n-gram frequency, so the frequency and
                	// the total always come from the same map.
                	totaldocs=numTotalNGramDocs;
                }
    
                double tf = tfs[i];
    			// docLength sums every tf of the document, so every token is scored against the
    			// same length.
    			double wt = score(tf,docLength(tfs),DF,totaldocs);
    			logger.info("WT: ["+wt+"] " +" tf:"+tf+" DF:"+DF+" totalDocs:"+totaldocs+" hashe:"+Long.toHexString(rawhashes[i]));   			
    			intermediateWeights[i] = wt;
		    }
		}
	}

	@Override
	public void weightAndNormalize(List<ManasToken> tokens, TLongIntHashMap dfMap,TLongIntHashMap ngramMap, StringBuffer debugInfo)
			throws IOException {
		
        long[] fieldhashes = new long[tokens.size()];
        long[] rawhashes = new long[tokens.size()];
		long[] payloads = new long[tokens.size()];
        boolean[] passthrough = new boolean[tokens.size()]; 
		float[] tfs = new float[tokens.size()];
        String[] tokVals = new String[tokens.size()];

		int i = 0;
		Iterator<ManasToken> iter = tokens.iterator();
		while (iter.hasNext()) {
			ManasToken tok = iter.next();
			rawhashes[i] = tok.getRawHash();
			// Both hash arrays hold the raw hash; weight looks up frequencies only through
			// rawhashes.
			fieldhashes[i] = tok.getRawHash();
			tfs[i]=tok.getTf();
			tokVals[i]=tok.getToken();
            passthrough[i]=tok.isPassThroughPayload();
			i++;
		}

		// Payloads are filled in place, and the loop below relies on them being in the same token
		// order as the arrays.
		weightAndNormalize( fieldhashes,rawhashes,payloads,tokVals,passthrough,tfs,dfMap,ngramMap,debugInfo) ;
	
		i = 0;  
		Iterator<ManasToken> iter1 = tokens.iterator();
		while (iter1.hasNext()) {
			ManasToken tok = iter1.next();
			tok.setWt(payloads[i]*tok.getBoost());
			i++;
		}
		
	}

	@Override
	public void weightAndNormalize(long[] fieldhashes,long[] rawhashes,long[] payloads, 
	                String[] tokVals,boolean[] passthrough, float[] tf,  
	                TLongIntHashMap dfMap,TLongIntHashMap ngramMap,StringBuffer debugInfo)throws IOException {		
		// weight reads the maps from these fields rather than from its arguments, so each call
		// replaces them before scoring.
		this.dfMap=dfMap;
		this.ngramMap=ngramMap;
		double[] intermediateWeights = new double[payloads.length];
		if (dfMap == null) {
            throw new IOException("dfMap is null- probably never loaded the file (look for an exception during initialization involving df.txt)");
        }

		if (ngramMap == null) {
            throw new IOException("ngramMap is null- probably never loaded the file (look for an exception during initialization involving ngram.txt)");
        }
		// total document counts are stored in each map under a reserved key
        int numTotalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx")); 
        int numTotalNGramDocs = ngramMap.get(JenkinsHash.hash("xxxxxtotalxxxxx")); 
        
        logger.info("NUM DOCS:"+numTotalDocs);
        logger.info("NUM NGRAM DOCS:"+numTotalNGramDocs+" recs:"+ngramMap.size());
		weight(fieldhashes,rawhashes,tokVals,passthrough,tf,intermediateWeights,numTotalDocs,numTotalNGramDocs);

		multiply(payloads, intermediateWeights, tokVals,passthrough);		
	} 

	/**
	 * @param payloads
	 * @param intermediateWeights
     * @param tokVals
     * @param passthrough
     */ 
	protected void multiply(long[] payloads, double[] intermediateWeights,String[] tokVals,boolean[] passthrough) {
		for (int i = 0; i < payloads.length; i++) {
            if (passthrough[i]) {
                // The cast keeps only the integer part of the tf, so 2.7 becomes 2.
                payloads[i]=(int)intermediateWeights[i];
            } else {
                // A weight of 6.25 becomes payload 6250; a negative idf term gives a negative
                // payload.
                payloads[i] = (int) (intermediateWeights[i] * 1000);
            }
		} 
	}

}
