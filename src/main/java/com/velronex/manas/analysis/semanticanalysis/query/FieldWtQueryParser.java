/*
 * Turns a structured search query into a weighted token vector in which each field's terms add to
 * a token's frequency by a per-field weight configured for the search type. parse tokenizes every
 * term, optionally extracts shingles, adds n-gram tokens, and splits the results by field name
 * into regular and pass-through groups. The regular group is collapsed into unique tokens with
 * weighted frequencies, weighted against the df and n-gram maps, reduced, and regrouped by field.
 * Pass-through tokens skip all of that and are appended at the end.
 * setConfiguredFieldWeightsByType must be called before parse.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.data.pojos.SearchTerm;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FieldWtQueryParser extends BasicQueryParser {

	private final static Logger logger = LogUtil.getLogger();
	
	public FieldWtQueryParser(TLongIntHashMap dfMap, TLongIntHashMap ngramMap, String dfFileForReload, String ngramFileForReload) {
		super(dfMap, ngramMap, dfFileForReload, ngramFileForReload);
	}

	public FieldWtQueryParser(String dffile, String ngramfile) {
		super(dffile,ngramfile);
	}

	/**
	 * Keyed by search type, then by field name; the inner value is what each occurrence of a token
	 * in that field adds to its frequency, and a weight of 0 drops the field entirely.
	 */
	protected Map<String,Map<String, Float>> configuredFieldWeightsByType = null;

	/**
	 * Tokenize, extract shingles, apply post filters, grab  df, ngramdf, calculate weights, combine duplicate q1:0.5, q2:2.5, q2:1.0-->q1:2.0, q2:3.5
	 *
	 */
	@Override
	public InternalManasQuery parse(SearchQuery query, String type, boolean featuresWithFields, boolean skipShingles)
	throws IOException {
		logger.log(Level.INFO,"Parsing query in FieldWtQueryParser.. with type:"+type);
		// An unknown type gives null here and the exception below, which is thrown before the try
		// block, so it reaches the caller instead of becoming a null return.
		Map<String, Float> fieldWts = this.configuredFieldWeightsByType.get(type);
		if (fieldWts == null) {
			logger.severe("No weights were configured for this search type!!!!, cannot parse query");
			throw new RuntimeException("No weights were configured for this search type!!!!, cannot parse query");
		}
		try {
			checkClean();
			List<Short> shingles = new ArrayList<Short>();
			Map<String, List<ManasToken>> termsByField = new HashMap<String, List<ManasToken>>();
			Map<String, List<ManasToken>> passThroughTermsByField = new HashMap<String, List<ManasToken>>();
			// Terms that are null or have no value are skipped before any tokenizing.
			for (SearchTerm terms: query.getTerms()) {
				if (terms==null || terms.getValue()==null) {
					continue;
				}
				List<ManasToken> toks = null;				
				if (featuresWithFields) {
					logger.log(Level.INFO,"FieldWtParsing[1]:["+terms.getName()+"]");
					toks = parser.parse(terms.getValue(), terms.getName(),terms.getBoost(),terms.isPassthroughParser(),
							terms.isRequiredTerm(),terms.isPreventScoreContrib());
					
				} else {
					toks = parser.parse(terms.getValue(), terms.isPassthroughParser(),
							terms.isRequiredTerm(),terms.isPreventScoreContrib());
				}
				// Shingles come from a separate parse of the raw value, with 4 passed to the
				// shingler, and pile up in one list for the whole query regardless of field.
				if (!skipShingles) {
					shingles.addAll(this.shingler.shingle(shinglesParser.parse(terms.getValue(), terms.isPassthroughParser(),
							terms.isRequiredTerm(),terms.isPreventScoreContrib()),4));
				}
				List<ManasToken> ngramToks = null;
				if (featuresWithFields) {
					ngramToks = ngramParser.parse(toks, terms.getName()); 
				} else {
					ngramToks = ngramParser.parse(toks);
				}
				// N-gram tokens join the plain tokens in one list, so they are collapsed and
				// weighted together.
				toks.addAll(ngramToks);
				
				// Terms sharing a name merge into one list; the first term's token list itself
				// becomes the map value and later lists are appended to it.
				if (!terms.isPassthroughParser()) {
					if (termsByField.containsKey(terms.getName())) {
						termsByField.get(terms.getName()).addAll(toks);
					} else {
						termsByField.put(terms.getName(), toks);
					}
				} else {
					if (passThroughTermsByField.containsKey(terms.getName())) {
						passThroughTermsByField.get(terms.getName()).addAll(toks);
					} else {
						passThroughTermsByField.put(terms.getName(), toks);
					}
				}
				logger.log(Level.INFO,"Adding Terms:["+terms.getName()+"] sz:"+toks.size());
		}
			StringBuffer debugInfo = new StringBuffer();
			// Only the regular group is collapsed and weighted; pass-through tokens are left as
			// their parser produced them.
			List<ManasToken> collapsedTFTokens =  collapseTF(termsByField,fieldWts);
			logger.info("FieldWt - BEFORE Wt:");
			for (ManasToken t: collapsedTFTokens) {
				logger.info("t:"+t.getToken()+" wt:"+t.getWt()+" tf:"+t.getTf()+" df:"+t.getDf());
			}
			weightCalculator.weightAndNormalize(collapsedTFTokens,dfMap, ngramMap,debugInfo);
			logger.info("FieldWt - AFTER Wt:");
			for (ManasToken t: collapsedTFTokens) {
				logger.info("t:"+t.getToken()+" wt:"+t.getWt()+" tf:"+t.getTf()+" df:"+t.getDf());
			}
			InternalManasQuery manasQuery = new InternalManasQuery();
			manasQuery.setShingles(shingles);
			manasQuery.setTermsByField(termsByField);
			logger.info("FieldWt - BEFORE Reduce:");
			for (ManasToken t: collapsedTFTokens) {
				logger.info("t:"+t.getToken()+" wt:"+t.getWt()+" tf:"+t.getTf()+" df:"+t.getDf());
			}
			// The list returned by reduceTo, called with the limit 1024, replaces the weighted
			// list, so the regrouping below sees only the tokens it kept.
			collapsedTFTokens = this.reduceTo(collapsedTFTokens, 1024);
			logger.info("FieldWt - AFTER Reduce:");
			for (ManasToken t: collapsedTFTokens) {
				logger.info("t:"+t.getToken()+" wt:"+t.getWt()+" tf:"+t.getTf()+" df:"+t.getDf());
			}
			Map<String, List<ManasToken>> collapsedTermsByField = new HashMap<String,List<ManasToken>>();
			for (ManasToken t: collapsedTFTokens) {
				// Groups by the field stored on each collapsed token, which is the field of that
				// token's first occurrence.
				if (!collapsedTermsByField.containsKey(t.getField())) {
					collapsedTermsByField.put(t.getField(), new ArrayList<ManasToken>());
				}
				collapsedTermsByField.get(t.getField()).add(t);
			}
			
			// Pass-through tokens are added after reduction, so the 1024 limit never removes them.
			for (Map.Entry<String, List<ManasToken>> trm : passThroughTermsByField.entrySet()) {
				collapsedTFTokens.addAll(trm.getValue());
				if (!collapsedTermsByField.containsKey(trm.getKey())) {
					collapsedTermsByField.put(trm.getKey(), new ArrayList<ManasToken>());
				}
				collapsedTermsByField.get(trm.getKey()).addAll(trm.getValue());
			}
			
			manasQuery.setToks(collapsedTFTokens);
			manasQuery.setTermsByField(collapsedTermsByField);
			return manasQuery;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Problems parsing  manas query",e);
			return null;
		}
	}



	 /**
	 * Combine duplicates, counting their term frequency, keep old source info
	 *
	 * @param tokens
	 * @return
	 */
	@Override
	protected List<ManasToken> collapseTF(List<ManasToken> tokens) {
		List<ManasToken> collapsedTokens = new ArrayList<ManasToken> ();
		Map<String, ManasToken> uniqueToks = new HashMap<String,ManasToken>();
		Iterator<ManasToken> iter = tokens.iterator();
		while (iter.hasNext()) {
			ManasToken t = iter.next();
			// Tokens are matched by their string alone, so tokens a, b, a collapse to a with tf 2
			// and b with tf 1, each keeping the flags of its first occurrence but no field.
			if (!uniqueToks.containsKey(t.getToken())) {
				ManasToken newTok = new ManasToken();
				newTok.setRawHash(t.getRawHash());
				newTok.setFieldHash(t.getFieldHash());
				newTok.setOffset(t.getOffset());
				newTok.setTf(0);
				//do not copy wt and normalized wt
				newTok.setTokenType(t.getTokenType());
				newTok.setToken(t.getToken());
				newTok.setPassThroughPayload(t.isPassThroughPayload());
				newTok.setRequired(t.isRequired());
				newTok.setNotUseInScore(t.isNotUseInScore());
				collapsedTokens.add(newTok);
				uniqueToks.put(t.getToken(),newTok);
			}
			ManasToken ut = uniqueToks.get(t.getToken());
			ut.setTf(ut.getTf()+1); //todo - grab pass through.. or source type if you have more sources.
		}
		return collapsedTokens;
	}
	
	 /**
	 * Combine duplicates, adding the field weight to the term frequency, keep old source info
	 *
	 */
	//TODO.. should probably change this over to the pass through param on shingle.
	protected List<ManasToken> collapseTF(Map<String, List<ManasToken>> termsByField, Map<String, Float> fieldWts) {
		List<ManasToken> collapsedTokens = new ArrayList<ManasToken> ();
		Map<String, ManasToken> uniqueToks = new HashMap<String,ManasToken>();
		for (Map.Entry<String, List<ManasToken>> entry : termsByField.entrySet()) {
			// Fields missing from the configuration still count, at 0.5 per occurrence, with a
			// warning.
			float fldWt = 0.5F;
			if (!fieldWts.containsKey(entry.getKey())) {
				logger.warning("Field not supported for this Type (in FieldWtQueryParser) - check configuration - setting to 0.5f ["+entry.getKey()+"]");
			} else {
				fldWt = fieldWts.get(entry.getKey()).floatValue();
				// A configured weight of 0 skips the field's tokens before they are collapsed.
				if (fldWt == 0) {
					continue;
				}
			}
			 
			List<ManasToken> tokens = entry.getValue();
			Iterator<ManasToken> iter = tokens.iterator();
			while (iter.hasNext()) {
				ManasToken t = iter.next();
				// Pass-through tokens are recorded only in the lookup map, never in the returned
				// list.
				if ((entry.getKey() != null) && (t.isPassThroughPayload())) {
					uniqueToks.put(entry.getKey(),t);
					continue; //do not combine pass through tokens
				}
				// Tokens merge across fields, so field, hashes and offset come from whichever
				// entry the HashMap yields first.
				if (!uniqueToks.containsKey(t.getToken())) {
					ManasToken newTok = new ManasToken();
					newTok.setRawHash(t.getRawHash());
					newTok.setFieldHash(t.getFieldHash());
					newTok.setOffset(t.getOffset());
					newTok.setTf(0);
					//do not copy wt and normalized wt
					newTok.setField(t.getField());
					newTok.setTokenType(t.getTokenType());
					newTok.setToken(t.getToken());
					newTok.setPassThroughPayload(t.isPassThroughPayload());
					newTok.setRequired(t.isRequired());
					newTok.setNotUseInScore(t.isNotUseInScore());
					collapsedTokens.add(newTok);
					uniqueToks.put(t.getToken(),newTok);
				}
				ManasToken ut = uniqueToks.get(t.getToken());				
				// With title 2.0 and body 1.0, a token seen once in title and twice in body ends
				// with tf 2.0 + 1.0 + 1.0 = 4.0.
				ut.setTf(ut.getTf()+(1*fldWt));  
				
			}
		}
		return collapsedTokens;
	}

	public Map<String, Map<String, Float>> getConfiguredFieldWeightsByType() {
		return this.configuredFieldWeightsByType;
	}

	public void setConfiguredFieldWeightsByType(
			Map<String, Map<String, Float>> configuredFieldWeightsByType) {
		this.configuredFieldWeightsByType = configuredFieldWeightsByType;
	}
}
