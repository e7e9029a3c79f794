/*
 * Builds a weighted query from a SearchQuery's named terms, using per-type field weights
 * configured in the FieldWtQueryParser superclass. parse caches the total document count from the
 * DF map and requires weights for the given type. It then tokenizes every term value with the
 * inherited unigram parser and groups the tokens by term name. The groups are collapsed using the
 * field weights, then weighted and normalized against the DF and ngram maps. checkClean is
 * overridden, so this parser never reloads its maps.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.data.pojos.SearchTerm;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BareBonesFieldWtQueryParser extends FieldWtQueryParser {

	private static final Logger logger = LogUtil.getLogger();

	long numDFDocs = 0;
	public BareBonesFieldWtQueryParser(String dffile, String ngramfile) {
		super(dffile, ngramfile);
		
	}

	public BareBonesFieldWtQueryParser(TLongIntHashMap dfMap,
			TLongIntHashMap ngramMap, String dffile, String ngramfile) {
		super(dfMap, ngramMap, dffile, ngramfile);
		
	}

	@Override
	public InternalManasQuery parse(SearchQuery query, String type,
			boolean featuresWithFields, boolean skipShingles)
			throws IOException {

		logger.log(Level.INFO,
				"Parsing with BareBonesFieldWtQueryParser[1]...");

		// TLongIntHashMap.get yields 0 for an absent key, so if the total entry is missing the
		// count stays 0 and the lookup repeats on every call.
		if (numDFDocs == 0) {
			numDFDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
		}


		Map<String, Float> fieldWts = configuredFieldWeightsByType.get(type);
		// An unknown type fails fast with an unchecked exception before any tokenizing happens.
		if (fieldWts == null) {
			logger.severe("No weights were configured for this search type!!!!, cannot parse query");
			throw new RuntimeException(
					"No weights were configured for this search type!!!!, cannot parse query");
		}


		try {
			checkClean();
		} catch (Exception e1) {
			logger.log(Level.WARNING,
					"Could not update values for DF, Ngrams, etc");
			throw new IOException(e1);
		}


		Map<String, List<ManasToken>> termsByField = new HashMap<String, List<ManasToken>>();

		for (SearchTerm terms : query.getTerms()) {
			// Terms missing a name or a value are skipped. A repeated name adds its tokens to the
			// earlier term's, so all of them reach collapsing.
			if (terms.getValue() == null || terms.getName() == null) {
				continue;
			}

			List<ManasToken> toks = parser .parse(terms.getValue(), terms.isPassthroughParser(), terms .isRequiredTerm(), terms.isPreventScoreContrib());
			if (!termsByField.containsKey(terms.getName())) termsByField.put(terms.getName(), new ArrayList<ManasToken>());
			termsByField.get(terms.getName()).addAll(toks);

		}


		try {

			StringBuffer debugInfo = new StringBuffer();
			
			List<ManasToken> collapsedTFTokens =  collapseTF(termsByField, fieldWts);
			
			weightCalculator.weightAndNormalize(collapsedTFTokens, dfMap,
					ngramMap, debugInfo);

			InternalManasQuery manasQuery = new InternalManasQuery();
			manasQuery.setTermsByField(termsByField);
			// Shingles are never computed here: an empty list is always set, and skipShingles and
			// featuresWithFields have no effect in this method.
			manasQuery.setShingles(new ArrayList<Short>());
			manasQuery.setToks(collapsedTFTokens);
			return manasQuery;
		}

		catch (Exception e) {
			// Failures while collapsing or weighting are logged and become a null result instead
			// of an exception, so callers must check for null.
			logger.log(Level.WARNING, "Problems parsing  manas query", e);
			return null;
		}
	}

	@Override
	public synchronized boolean checkClean() throws Exception {
		return true;
	}



}
