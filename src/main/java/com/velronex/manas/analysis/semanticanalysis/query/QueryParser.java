package com.velronex.manas.analysis.semanticanalysis.query;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.original.WeightCalculator;

import java.io.IOException;

public interface QueryParser {

	/**
	 * Parse a query
	 * @param query
	 * @param featuresWithFields - whether features carry their field names
	 * @param skipShingles - whether shingle extraction is skipped
	 * @return
	 * @throws IOException 
	 */
	public InternalManasQuery parse(SearchQuery query, boolean featuresWithFields,  boolean skipShingles) throws IOException;
	
	/**
	 * The type selects type-specific settings such as field weights; implementations may ignore
	 * it.
	 */
	public InternalManasQuery parse(SearchQuery query, String type, boolean featuresWithFields,  boolean skipShingles) throws IOException;
	
	public void setWeightCalculator(WeightCalculator calc);
}
