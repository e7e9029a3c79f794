package com.velronex.manas.analysis.semanticanalysis.weightcalculator;

import java.io.IOException;
import java.util.Map;

public interface WeightCalculator {	 
	
	/** Computes the weights of the tokens and writes them into payloads.
	 * @param debugInfo
     * @throws IOException
	 */
	public void weightAndNormalize(long[] hashes,long[] payloads,
                                   String[] tokVals,boolean[] passthrough, float[] tf,
			long[] dfs,String[] type,Map<String, Long> totalDocsByType,StringBuffer debugInfo) throws IOException;

}
