/*
 * Turns collapsed query tokens into integer weights with a BM25-style formula. The constructors
 * register the instance as its own weight calculator, so the inherited parse hands its token list
 * to the list form of weightAndNormalize. That form copies token fields into parallel arrays. The
 * array form reads document frequencies and the corpus total from the df map, weight scores each
 * token, and multiply scales the scores into payloads, which are then written back onto the tokens
 * in list order. The df map and the cached total are kept in fields between calls, so weight
 * relies on weightAndNormalize having set them first.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.semanticanalysis.entityextraction.ExtractConcepts;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.original.WeightCalculator;
import com.velronex.utility.JenkinsHash;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ConceptBM25QueryParser extends ExtractedConceptFieldWtQueryParser implements WeightCalculator {
	public ConceptBM25QueryParser(TLongIntHashMap dfMap, TLongIntHashMap ngramMap, ExtractConcepts entityExtractor, String dffile, String ngramfile, String entityFile) {
		super (dfMap, ngramMap, entityExtractor, dffile, ngramfile, entityFile);
		// Registering itself here routes the parent's weighting step to this class's
		// weightAndNormalize.
		setWeightCalculator(this);
	}
	public ConceptBM25QueryParser(String dffile, String ngramfile, String entityFile) {
		super (dffile,ngramfile, entityFile);
		setWeightCalculator(this);
	}	
	

	/**
	 * Average length that docLength is divided by in score; a length equal to it makes the length
	 * factor exactly 1.
	 */
	private int avgDocLen = 75;
	private double k1 = 1.2;
	private double k3 = 8.0;
	private double b =0.75;
	private TLongIntHashMap dfMap;
	/**
	 * The total document count, read again whenever a new dfMap, such as a reloaded one, is passed
	 * in.
	 */
	private long numTotalDocsCached = -1L;
	private TLongIntHashMap numTotalDocsCachedFrom;
	
	// BM25-style term weight
	protected final double score(double tf, double docLength, double DF, long numTotalDocs ) 
	{
		// K already includes tf, so it is the whole denominator. With tf=2, docLength=75, k1=1.2,
		// b=0.75: K=1.2*1.0+2=3.2 and the tf factor is 2.2*2/3.2, about 1.38.
		double K = k1 * (( 1.0 - b) + (b * docLength / avgDocLen)) + tf;
		// The idf part: with numTotalDocs=1000 and DF=10 it is log(990.5/10.5), about 4.55. It
		// turns negative once DF is more than half the total.
		return Math.log((  numTotalDocs - DF + 0.5) / ( DF  + 0.5)) * (((  k1 + 1.0)* tf)/ K) ;			
	}
	protected float docLength(float[] tfs) {
		// Sums every tf in the array, so the length covers the whole token set, not one token. The
		// int accumulator drops the fractional part at each step.
		int docLength= 0;
		for (int i = 0; i < tfs.length; i++) {
			docLength+= tfs[i];
		}
		return docLength;
	}
	
	protected void weight(long[] fieldhashes, long[] rawhashes, String[] tokVals, boolean[] passthrough, float[] tfs,
			double[] intermediateWeights, long numTotalDocs) {
		int numFeautures = rawhashes.length;
		for (int i = 0; i < numFeautures; i++) {
			// Passthrough tokens skip scoring and keep their tf as the weight.
			if (passthrough[i]) {
				intermediateWeights[i] = tfs[i];
			} else {
				// A term missing from the map is scored as if it appeared in one document.
				int DF = 1;
				if (dfMap.containsKey(rawhashes[i])) {
					DF = dfMap.get(rawhashes[i]);
				}

				double tf = tfs[i];
				// docLength is recomputed for each token over all tfs, so every token gets the
				// same value.
				double wt = score(tf, docLength(tfs), DF, numTotalDocs);
				intermediateWeights[i] = wt;

			}
		}		
		

	}
	
	public void weightAndNormalize(List<ManasToken> tokens, TLongIntHashMap dfMap,
			TLongIntHashMap ngramMap, StringBuffer debugInfo) throws IOException 
	{
		
			long[] rawhashes = new long[tokens.size()] ;
			long[] fieldhashes = new long[tokens.size()] ;
			long[] payloads =  new long[tokens.size()] ;
			float[] tfs =  new float[tokens.size()] ;
			boolean[] passthrough =  new boolean[tokens.size()] ;
			String[] tokensVal =  new String[tokens.size()] ;
			
			int i = 0;
			Iterator<ManasToken> iter = tokens.iterator(); 
			while (iter.hasNext()) {
				ManasToken tok =   iter.next();
				tokensVal[i] = tok.getToken();
				rawhashes[i] = tok.getRawHash();
				fieldhashes[i] = tok.getFieldHash();
				passthrough[i] = tok.isPassThroughPayload();
				tfs[i] = tok.getTf();
				i++;
			}			
			
			// The array form fills payloads. The tokens are then walked again in the same order,
			// so payloads[i] lands on the token it was built from.
			weightAndNormalize(fieldhashes, rawhashes, payloads, tokensVal, passthrough,
				tfs, dfMap, ngramMap, debugInfo) ;
			i = 0;
			iter = tokens.iterator(); 
			while (iter.hasNext()) {
				ManasToken tok =   iter.next();
				tok.setWt(payloads[i]);
				i++;
			}
			
	}	
		
	public void weightAndNormalize(long[] fieldhashes, long[] rawhashes,long[] payloads,  String[] tokVals,
			boolean[] passthrough, float[] tf, TLongIntHashMap dfMap,
			TLongIntHashMap ngramMap, StringBuffer debugInfo) throws IOException {
		
		// Stored before the null check so weight can read it, since weight takes no map parameter.
		this.dfMap =dfMap;
		
		double[] intermediateWeights = new double[payloads.length];

		if (dfMap == null) {
			throw new IOException(
					"dfMap is null- probably never loaded the file (look for an exception during initialization involving df.txt)");
		} 
		
		long numTotalDocs = numTotalDocsCached; 
		// Only the first call with each map reads the total. If the total key is missing, that
		// value is cached for the map.
		if (numTotalDocsCachedFrom != dfMap) {
			numTotalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
			numTotalDocsCached = numTotalDocs;
			numTotalDocsCachedFrom = dfMap;
		}
		
		weight(fieldhashes, rawhashes, tokVals, passthrough, tf,  intermediateWeights, numTotalDocs) ;
		
		
		multiply(payloads,  tokVals,  passthrough,  intermediateWeights);

	}

	
	protected void multiply(long[] payloads, String[] tokVals,
			boolean[] passthrough, double[] intermediateWeights) {	
		
		for (int i = 0; i < payloads.length ; i++) {
			if (passthrough[i]) {
				// Passthrough weights are truncated to int as they are. Scored weights are
				// multiplied by 100 first, so 6.28 becomes 628.
				payloads[i] = (int) intermediateWeights[i];
			} else {
				payloads[i] = (int) (intermediateWeights[i] * 100);
			}
		}	
		
	}

	
	
}
