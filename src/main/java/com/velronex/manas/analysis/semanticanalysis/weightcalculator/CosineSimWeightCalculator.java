package com.velronex.manas.analysis.semanticanalysis.weightcalculator;

import com.velronex.utility.logging.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Weights tokens by tf-idf, normalizes the weights to unit length for cosine similarity
 * and scales them into integer payloads. Passthrough tokens keep their given value.
 */
public class CosineSimWeightCalculator implements WeightCalculator {

	private static final Logger logger = LogUtil.getLogger();

	@Override
	public void weightAndNormalize(long[] hashes,long[] payloads,
	         String[] tokVals,boolean[] passthrough, float[] tf,
			long[] dfs,String[] type,Map<String, Long> totalDocsByType,StringBuffer debugInfo)
			throws IOException {		
	
		// Holds the double weights between steps; payloads receive only the final integer values.
		double[] intermediateWeights = new double[payloads.length];

		// The three steps must run in this order: normalizing needs all raw weights, and scaling
		// needs the normalized ones.
		weight(hashes,tf,dfs,payloads,tokVals,type,passthrough,intermediateWeights,totalDocsByType);
		
		normalize(intermediateWeights,tokVals,passthrough);
	
		multiply(payloads, intermediateWeights,tokVals,passthrough);		
	}

	/** if passthrough, the weight is copied as is, else
	 * the normalized weight is scaled up into an integer range.
	 * @param payloads
	 * @param intermediateWeights
     * @param tokVals 
     * @param passthrough
	 */
	protected void multiply(long[] payloads, double[] intermediateWeights,String[] tokVals,boolean[] passthrough) {
		for (int i = 0; i < payloads.length; i++) {	
            if (passthrough[i]) {
                // Passthrough values are truncated to an int, dropping any fraction of the given
                // tf.
                payloads[i]=(int)intermediateWeights[i];
            } else {
                // scale the normalized weight up
                payloads[i] = (int) (intermediateWeights[i] * 100000);

            }
		}
	}

	protected double tfCalc(double TF,int numFeatures) {
		// The cap bounds the log factor at 1+ln 4, about 2.39; a TF below 1 gives a factor under
		// 1, and a TF of 0 gives negative infinity.
		if (TF > 4) {
			TF = 4;
		} // cap large term frequencies
		return 1.0 + Math.log(TF);

	}

	protected void normalize(double[] iwts,String[] tokVals,boolean[] passthrough) {

		double norm = getNorm(iwts,tokVals,passthrough);
		logger.log(Level.FINE, "Norm:" + norm);

		for (int i = 0; i < iwts.length; i++) {
		    if (!passthrough[i]){
    			// Dividing by the norm of the non-passthrough weights gives them unit length; a
    			// zero norm yields NaN or infinity.
    			double newValue = iwts[i] / norm;
    			iwts[i] = newValue;
		    } 
		}
	}

	/** score sqrt( v[1]^2 + v[2]^2 + v[3]^2 + -- ) over the non-passthrough weights
	 * @param iwts
     * @param tokVals 
     * @param passthrough
	 * @return
	 */
	protected double getNorm(double[] iwts,String[] tokVals,boolean[] passthrough) {
		double norm = 0;
	
		for (int i = 0; i < iwts.length; i++) {
		    if ( ! passthrough[i]) { 
    			double value = iwts[i];   
    			norm += value * value; 
    			logger.log(Level.FINE, "[" + i + "] v:[" + value + "] + sumsqr:[" + norm	+ "]");
		    }
		}
		logger.log(Level.FINE, "SumSqrs:" + norm);
		return Math.sqrt(norm);

	}

	protected double idfCalc(long numDocs,long DF) {
        // The +1 on DF avoids division by zero; with 1000 docs and DF 9 the idf is ln(100)+1,
        // about 5.61. DF above numDocs makes the log negative.
        double idf = Math.log((double) numDocs / (DF+1)) + 1;  
		logger.fine("IDFCALC: numDocs:" + numDocs + " DF:" + DF + " idf:" + idf);
		return idf;
	}

	/** add the tfs
	 * @param payloads 
     * @return
	 */
	protected int docLength(long[] payloads) {
		int docLength = 0;
		for (int i = 0; i < payloads.length; i++) {
			// Truncates to int at every step, so fractional values are lost.
			docLength = (int) (docLength + payloads[i]);
		}
		return docLength;
	}

	/**
	 * @param hashes
	 * @param tfs
	 * @param dfs
	 * @param payloads
	 * @param tokVals 
     * @param type
	 * @param passthrough 
     * @param intermediateWeights
	 * @param totalDocsByType
	 */
	protected void weight(long[] hashes,float[] tfs, long[] dfs,long[] payloads,
	                String[] tokVals,String[]type,boolean[] passthrough,
	                double[] intermediateWeights,Map<String, Long> totalDocsByType) {
		int numFeautures = hashes.length;
		for (int i = 0; i < numFeautures; i++) { 
		    if (passthrough[i]) {
		        intermediateWeights[i]=tfs[i]; 
		        logger.fine("PASSTHROUGH: val:" + tokVals[i]+" hash:"+hashes[i]+" wt:"+intermediateWeights[i]+" tf:"+payloads[i]+" type:"+type[i]);
		    } else {
                // Throws a NullPointerException when the token's type has no entry in
                // totalDocsByType.
                long numTotalDocs = totalDocsByType.get(type[i].toString()).intValue();
                long DF=dfs[i];		        
	
    			double wt = idfCalc(numTotalDocs, DF) * tfCalc(tfs[i], numFeautures); 			
    			intermediateWeights[i] = wt;
    			logger.fine("val:" + tokVals[i]+" hash:"+hashes[i]+" wt:"+intermediateWeights[i]+" df:"+DF+" tf:"+payloads[i]+" type:"+type[i]);
		    }
		}
	}

}
