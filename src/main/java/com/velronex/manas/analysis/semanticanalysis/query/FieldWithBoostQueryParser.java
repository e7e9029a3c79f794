/*
 * Builds a search query in which each term's field name and boost go to the tokenizer along with
 * its value. parse runs the inherited reload check and tokenizes each term. It adds ngram tokens
 * and, unless skipped, 4-shingles, then groups the tokens by field name. Duplicates are collapsed
 * into counted tokens and handed to the registered weight calculator, and the list is cut to 1024.
 * Both collapseTF forms merge tokens by text alone and count occurrences as tf.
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

public class FieldWithBoostQueryParser  extends BasicQueryParser {
	private static final Logger logger = LogUtil.getLogger();
	public FieldWithBoostQueryParser(TLongIntHashMap dfMap,
			TLongIntHashMap ngramMap, String dfFileForReload,
			String ngramFileForReload) {
		super(dfMap, ngramMap, dfFileForReload, ngramFileForReload);
	}
	public FieldWithBoostQueryParser(String dffile, String ngramfile) {
		super(dffile, ngramfile);
	}	
	
	@Override
	public InternalManasQuery parse(SearchQuery query, String type, boolean featuresWithFields, boolean skipShingles) 
	throws IOException {
		logger.log(Level.INFO,"Parsing query in FieldWithBoostQueryParser.. with type:" + type);
		
	
		////////////Handles cleaning up dfMap, ngramMap, etc based on changes to 
		///////////the underlying files
		try {
		// Runs inside the try, so a failed reload is logged and returns null instead of throwing
		// IOException.
		checkClean();
		
		List<Short> shingles = new ArrayList<Short>();		
		Map<String, List<ManasToken>> termsByField = new HashMap<String, List<ManasToken>>();
		for (SearchTerm  term: query.getTerms()) {
			// A later term with the same name adds its tokens to the earlier one's in termsByField.
			if (( term != null) && ( term.getValue() != null) ) {
				// Passthrough is fixed to false here; the term's own passthrough flag is not read.
				List <ManasToken> toks = parser.parse(term.getValue(), term.getName(), term.getBoost(), false, term.isRequiredTerm(), term.isPreventScoreContrib());
				 if (!skipShingles ) {
					 shingles.addAll(shingler.shingle(shinglesParser.parse(term.getValue(),false, term.isRequiredTerm(), term.isPreventScoreContrib()), 4));
				 }
				List<ManasToken> ngramToks = ngramParser.parse(toks);
				toks.addAll(ngramToks);
				if (!termsByField.containsKey(term.getName())) termsByField.put(term.getName(), new ArrayList<ManasToken>());
				termsByField.get(term.getName()).addAll(toks);
			}
		}		
		StringBuffer debugInfo =new StringBuffer();
		// The single-argument map form below is used, so no per-field weights enter the collapse.
		List<ManasToken> collapsedTFTokens = collapseTF(termsByField);
		weightCalculator.weightAndNormalize(collapsedTFTokens, dfMap, ngramMap, debugInfo);		
		
		InternalManasQuery manasQuery= new InternalManasQuery();
		manasQuery.setShingles(shingles);
		manasQuery.setTermsByField(termsByField);
		

		collapsedTFTokens = this.reduceTo(collapsedTFTokens, 1024);
		manasQuery.setToks(collapsedTFTokens);
		logger.log(Level.INFO,"PARSED DONE query in FieldWithBoostQueryParser.. with type:" + type);
		return manasQuery;
	} catch(Exception e) {
		logger.log(Level.WARNING, "Problems parsing  manas query" , e);
		return null;
	}	
}	

	@Override
	protected List<ManasToken> collapseTF(List<ManasToken> tokens) 
	{
		List<ManasToken> collapsedTokens = new ArrayList<ManasToken>();
		Map<String, ManasToken> uniqueToks = new HashMap<String, ManasToken>();
		
		Iterator<ManasToken> iter = tokens.iterator(); 
		while  	(iter.hasNext()) {
			ManasToken t = iter.next();

			// The key is the token text alone, so the first occurrence supplies the hashes,
			// offset, boost and type that are kept.
			if ( !uniqueToks.containsKey(t.getToken()) ) {
				ManasToken newTok = new ManasToken();
				newTok.setRawHash(t.getRawHash());
				newTok.setFieldHash(t.getFieldHash());
				newTok.setOffset(t.getOffset());
				newTok.setTf(0.0f);
				newTok.setBoost(t.getBoost());
				newTok.setTokenType(t.getTokenType());
				newTok.setToken(t.getToken());
				collapsedTokens.add(newTok);
				uniqueToks.put(t.getToken(), newTok);
			} 		
			ManasToken ut = uniqueToks.get(t.getToken());
			ut.setTf(ut.getTf() + 1.0f);
		}		
		return collapsedTokens;
	}	
	
	/**
	 * Also merges across fields. For example, "red" twice in one field and once in another becomes
	 * one token with tf 3.
	 */
	protected List<ManasToken> collapseTF(Map<String, List<ManasToken>> termsByField) 
	{
		List<ManasToken> collapsedTokens = new ArrayList<ManasToken>();
		Map<String, ManasToken> uniqueToks = new HashMap<String, ManasToken>();

		for (Map.Entry<String, List<ManasToken>> entry : termsByField.entrySet()) {
			List<ManasToken> tokens = entry.getValue();
			Iterator<ManasToken> iter = tokens.iterator(); 
			
			while  	(iter.hasNext()) {
				ManasToken t = iter.next();
	
				// HashMap iteration order is unspecified, so which field's hash and boost survive
				// a cross-field duplicate is not fixed.
				if ( !uniqueToks.containsKey(t.getToken()) ) {
					ManasToken newTok = new ManasToken();
					newTok.setRawHash(t.getRawHash());
					newTok.setFieldHash(t.getFieldHash());
					newTok.setOffset(t.getOffset());
					newTok.setTf(0.0f);
					newTok.setBoost(t.getBoost());
					newTok.setTokenType(t.getTokenType());
					newTok.setToken(t.getToken());
					collapsedTokens.add(newTok);
					uniqueToks.put(t.getToken(), newTok);
				} 		
				ManasToken ut = uniqueToks.get(t.getToken());
				ut.setTf(ut.getTf() + 1.0f);
			}					
		}
		return collapsedTokens;
	}

	
}
