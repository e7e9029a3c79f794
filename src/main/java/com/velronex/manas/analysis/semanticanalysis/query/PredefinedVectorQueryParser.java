/*
 * Builds a query straight from a feature vector supplied with the request, copying each feature's
 * values onto a token without tokenizing, weighting or shingling.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import com.velronex.management.manas.data.pojos.QueryFeature;
import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.original.WeightCalculator;
import com.velronex.utility.logging.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PredefinedVectorQueryParser implements QueryParser {
	private final static Logger logger = LogUtil.getLogger();
			
	@Override
	public InternalManasQuery parse(SearchQuery query,
			boolean featuresWithFields, boolean skipShingles)
			throws IOException {
		// The type argument has no effect in the overload below, so any string gives the same
		// result.
		return parse(query, "foo", featuresWithFields,skipShingles);
	}
	@Override
	public InternalManasQuery parse(SearchQuery query, String type,
			boolean featuresWithFields,boolean skipShingles) throws IOException {
		InternalManasQuery imanasq = new InternalManasQuery();
		List<ManasToken> toks = new ArrayList<ManasToken>();
		// A missing vector gives a null query rather than an empty one.
		if (query.getPredefinedVector()==null) {
			logger.warning("Predefined vector is null.. but we are using the predefined vector query parser!!!");
			return null;
		}
		// Counts only the unnamed features, so the first three without a token string become "0",
		// "1" and "2".
		int i = 0;
		for (QueryFeature qf: query.getPredefinedVector()) {
				ManasToken t = new ManasToken();
				// payload2 becomes df, while payload is used as both tf and wt; the pass-through
				// flag also excludes the token from scoring.
				t.setDf(qf.getPayload2());
				t.setField(qf.getField());
				if (t.getField()==null) { t.setField("NONE"); }
				t.setFieldHash(qf.getHash());
				t.setRawHash(qf.getHash());
				t.setNotUseInScore(qf.isPassthrough());
				t.setPassThroughPayload(qf.isPassthrough());
				t.setToken(qf.getToken());
				if (t.getToken()==null) { t.setToken(""+i++); }
				t.setSource(qf.getSrc());
				t.setTf(qf.getPayload());
				t.setWt(qf.getPayload());
				toks.add(t);
		}
		imanasq.setToks(toks);
		imanasq.setOrigQuery("PREDEFVECTOR");
		return imanasq;
	}
	/**
	 * Nothing is stored because the weights arrive precomputed in the vector.
	 */
	@Override
	public void setWeightCalculator(WeightCalculator calc) {
	}
	
	

}
