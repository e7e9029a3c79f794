package com.velronex.manas.analysis.semanticanalysis.weightcalculator.original;

import com.velronex.management.manas.shared.values.ManasToken;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.List;

/**
 * Implementations fill payloads in place, with one entry per token, in input order; the weights
 * are L2-normalized over the non-passthrough tokens and scaled by 1000.
 */
public interface WeightCalculator { 

	/**
	 * Normalization on tokens
	 * @param tokens
	 * @param dfMap
	 * @param ngramMap
	 * @param debugInfo
	 */	
	void weightAndNormalize(List<ManasToken> tokens, TLongIntHashMap dfMap, TLongIntHashMap ngramMap, 
			StringBuffer debugInfo) throws IOException;
	
	/**
	 * just normalization on payloads
	 * @param rawhashes
	 * @param payloads
	 * @param dfMap
	 */		
	void weightAndNormalize(long[] fieldhashes, long[] rawhashes, long[] payloads, String [] tokVals, boolean[] passthrough,float [] tfs,
			TLongIntHashMap dfMap, TLongIntHashMap ngramMap, StringBuffer debugInfo) throws IOException;

}
