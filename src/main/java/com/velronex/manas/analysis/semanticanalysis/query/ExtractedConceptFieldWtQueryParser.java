/*
 * Builds a search query from field-tagged terms and adds concept tokens found by an entity
 * extractor. parse tokenizes each term with the inherited parsers and gathers the tokens per field
 * name. It then extracts entities from each term, damps their weights by document frequency, caps
 * them and files them under a CONCEPTS field. Everything is collapsed and weighted through the
 * registered weight calculator, unigram tokens from the parent's parse are appended at half
 * weight, and the list is cut to 1024 tokens. checkClean reloads a newer entity file on a
 * background UpdateThread, and a later checkClean swaps the result in.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.data.pojos.SearchTerm;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.semanticanalysis.entityextraction.Entity;
import com.velronex.manas.analysis.semanticanalysis.entityextraction.ExtractConcepts;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtractedConceptFieldWtQueryParser extends FieldWtQueryParser {
	private static final Logger logger = LogUtil.getLogger();
	ExtractConcepts entityExtractor;
	ExtractConcepts updatedEntityExtractor;
	long numDFDocs=0;
	private TLongIntHashMap numDFDocsFrom;
	private String entityFileForReload;	
	/**
	 * Compared with the file's modification time in checkClean. It starts at 0 in the file-path
	 * constructor, so the first check there that reaches the date comparison starts a reload.
	 */
	private long lastModifiedEntityfile;
	private boolean isUpdatingEntity = false;
	
	public ExtractedConceptFieldWtQueryParser(String dffile, String ngramfile,
			 String entityFile) {
		super( dffile, ngramfile);
		// A failed load is only logged, which leaves both entityExtractor and entityFileForReload
		// null.
		try {
			this.entityExtractor = new ExtractConcepts(entityFile);
			entityFileForReload = entityFile;
		} catch (Exception e) {			
			logger.severe("Could not load enities from:" + entityFile);
		}

	}
	
	public ExtractedConceptFieldWtQueryParser(TLongIntHashMap dfMap,
			TLongIntHashMap ngramMap, ExtractConcepts entityExtractor, String dffile, String ngramfile,
			 String entityFile) {
		super(dfMap, ngramMap, dffile, ngramfile);
		this.entityExtractor = entityExtractor ;
		entityFileForReload  =  entityFile;
		// Uses the current time rather than the file's date, so only an entity file modified after
		// construction triggers a reload.
		this.lastModifiedEntityfile = System.currentTimeMillis();
	}
	

	
	@Override
	public InternalManasQuery parse(SearchQuery query, String type, boolean featuresWithFields, boolean skipShingles) throws IOException 
	{
		logger.log(Level.INFO,"Parsing query in ExtractedConceptFieldWtQueryParser.. with type:" + type);
		// Read once per df map, so a reloaded map's total is taken up. A count of 0 is re-read on
		// every parse.
		if (numDFDocs == 0 || numDFDocsFrom != dfMap) {
			numDFDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
			numDFDocsFrom = dfMap;
		}
		
		Map<String, Float> fieldWts = this.configuredFieldWeightsByType
				.get(type);
		// An unconfigured type fails before any tokenizing, with an unchecked exception rather
		// than an IOException.
		if (fieldWts == null) {
			logger.severe("No weights were configured for this search type!!!!, cannot parse query : "+type);
			throw new RuntimeException("No weights were configured for this search type!!!!, cannot parse query: "+type);
 		}		
		
		///Reload external resources if they need to be updated.
		try {
			// Any failure here, including a missing entity file, is rethrown as IOException and
			// stops the parse.
			checkClean();
		} catch (Exception ex) 	{
			logger.log(Level.WARNING, "Could not update values for DF, Ngrams, etc");
			throw new IOException(ex);
		} 
		
		
		List<Short> shingles = new ArrayList<Short>();
		List<ManasToken> toks = null;
		List<ManasToken> unigrams = new ArrayList<ManasToken>();
		Map<String, List<ManasToken>> termsByField = new HashMap<String, List<ManasToken>>();
		for (SearchTerm terms : query.getTerms()) {
			// Terms lacking a value or a field name add nothing to the fields or shingles, but the
			// entity loop below needs only a value.
			if ( ( terms.getValue() != null ) && (terms.getName() != null)) {
				toks = parser.parse(terms.getValue(),terms.isPassthroughParser(), terms.isRequiredTerm(), terms.isPreventScoreContrib() );
				unigrams.addAll(toks);
				if (!skipShingles) {
					shingles.addAll(shingler.shingle(shinglesParser.parse(terms.getValue(),terms.isPassthroughParser(), terms.isRequiredTerm(), terms.isPreventScoreContrib()), 4));
				}
				List<ManasToken> ngramToks = ngramParser.parse(toks);
				toks.addAll(ngramToks);
				if (!termsByField.containsKey(terms.getName())) termsByField.put(terms.getName(), new ArrayList<ManasToken>());
				termsByField.get(terms.getName()).addAll(toks);
				
			}
			
		}
		// The parent's own parse builds the unigram query whose tokens are merged in at half
		// weight below.
		InternalManasQuery unigramQuery = super.parse(query, type, featuresWithFields, skipShingles);
		
		 
		try {
			String s = null;
			for (SearchTerm terms : query.getTerms()) {
				if ((terms.getValue() != null) && (terms.getValue().length() > 0)) 
				{
					try {
						s = terms.getValue();
						List <Entity> entities = entityExtractor.extract(terms.getValue());
						Map<String, Entity>  deduped = new HashMap<String,Entity>();
						// Keeps one entity per text, the one with the highest weight. Null
						// entities and entities with no text are dropped.
						for (Entity e : entities) {
							if ((e == null) || (e.getText() == null)) {
								//do nothing
							} else if  ( deduped.containsKey(e.getText())) {
								if (e.getWeight() > deduped.get(e.getText()).getWeight()) {
									deduped.put(e.getText(), e);
								}
							} else if  (e!= null && e.getText() != null) {
								deduped.put(e.getText(), e);
							}
							
						}
						// If nothing survives deduplication, the original list is kept, and its
						// null or textless entries are skipped below.
						if (deduped.values().size() > 0 ) {
							 entities = new ArrayList<Entity>(deduped.values());
						}
						List <ManasToken> entitytokens = new ArrayList<ManasToken>();
						StringBuffer entitiesOut = new StringBuffer();
						for (Entity e: entities) {
							if ((e == null) || (e.getText() == null) || (e.getType() == null) )  {
								
							}
							else {
								double factr = 1; 
								// Only single-word entities are damped by document frequency;
								// multi-word ones keep a factor of 1.
								if (!e.getText().contains(" ")) {
									int DF = 0;
									if (dfMap.containsKey(JenkinsHash.hash(e.getText().toLowerCase()))) {
										DF =dfMap.get(JenkinsHash.hash(e.getText().toLowerCase()));
									} 
									if (DF != 0) {
										// The four steps reduce to ((N-DF)/N)^100. With N=1000 and
										// DF=10 the factor is 0.99^100, about 0.37. With DF=50 it
										// is 0.95^100, about 0.006.
										factr = ((float) (numDFDocs-DF)/(float)numDFDocs);
										factr = 1/factr;
										factr = Math.pow(factr,100);
										factr = 1/factr;
										logger.fine("Entity Factor:["+e.getText()+"] :: "+factr);
									}
								}
								
								e.setWeight(e.getWeight()*factr);
								
								// The logged weight is the damped value before the caps below.
								entitiesOut.append((" ["+e.getText()+ "]  ["+ e.getType() + "]   ["+e.getWeight() +"] ||"));
							ManasToken entityTok = new ManasToken();
							// Weights above 1000 drop to 100 and weights above 50 drop to 50. The
							// tf is then ten times the weight, so 2000 ends as tf 1000 and 60 ends
							// as tf 500.
							if (e.getWeight() > 1000) {
								logger.fine("Entity Adjusted Weight: " + e.getText() +" from: "+ e.getWeight() +" to:100");
								e.setWeight(100);
							}
							else if (e.getWeight() > 50) {
								logger.fine("Entity Adjusted Weight: " + e.getText() +" from: "+ e.getWeight() +" to:50");
								e.setWeight(50);
								
							}
							entityTok.setTf((float) (e.getWeight() * 10));
							entityTok.setToken(e.getText().toLowerCase());
							entityTok.setRawHash(JenkinsHash.hash((e.getText().toLowerCase())));
							entitytokens.add(entityTok);
							}
						}
						
						logger.log(Level.FINE," Entities: " + entitiesOut.toString());
						
						
						if (!termsByField.containsKey("CONCEPTS")) {
							termsByField.put("CONCEPTS", new ArrayList<ManasToken>());
						}
						
						// Concept tokens from every term accumulate under the one CONCEPTS key.
						termsByField.get("CONCEPTS").addAll(entitytokens);
					} catch (Exception e) {
						// An extraction failure for one term is logged, and the next term is still
						// processed.
						logger.log(Level.WARNING, "Could not extract entities...:["+s +"] "+  getStackTrace(e),e);
				}
				}
			}
			
			
			StringBuffer debugInfo =new StringBuffer();
			// collapseTF with field weights comes from the parent. Its output is the list the
			// weight calculator sets weights on.
			List<ManasToken> collapsedTFTokens = collapseTF(termsByField,  fieldWts);

			weightCalculator.weightAndNormalize(collapsedTFTokens, dfMap, ngramMap, debugInfo);		
			
			
			InternalManasQuery manasQuery = new InternalManasQuery();
			manasQuery.setShingles(shingles);			
			manasQuery.setTermsByField(termsByField);	
			for (ManasToken unigramToken : unigramQuery.getToks()) {
					// These tokens are added after the calculator has run, so only their existing
					// weight carries over, halved.
					unigramToken.setWt(unigramToken.getWt() * 0.5f);
					collapsedTFTokens.add(unigramToken);	
			}		
			// The cut happens after the unigrams are merged in, so they compete for the same 1024
			// places.
			collapsedTFTokens = this.reduceTo(collapsedTFTokens, 1024);		
			StringBuffer outReduced = new StringBuffer();
			for (ManasToken ctok: collapsedTFTokens) {
				outReduced.append(ctok.getToken()+ " : "+Long.toHexString(ctok.getFieldHash())+" : " + ctok.getWt() + " || ");				
			}				
			logger.log(Level.FINE,"REDUCED:" + outReduced.toString());
			manasQuery.setToks(collapsedTFTokens);
			
			
		
			return manasQuery;
		} catch(Exception e) {
			// Any failure after the reload check yields null rather than an exception.
			logger.log(Level.WARNING, "Problems parsing  manas query" , e);
			return null;
		}	
	}
	
	
	@Override
	public synchronized boolean checkClean() throws Exception {
		// The entity file is examined only when the parent's check returns true. Every path here
		// that does not throw returns true.
		if (super.checkClean()) {
			//first check if we already have good data waiting to be put into place
			if (this.updatedEntityExtractor != null) {
				synchronized (updatedEntityExtractor) {
					entityExtractor = updatedEntityExtractor;
					updatedEntityExtractor = null;
				}
				return true;
			}
			File f = new File(entityFileForReload);
			if (!f.exists()) {
				logger.severe("Entity file is missing, expected:" + entityFileForReload);
				throw new IOException("Entity" +entityFileForReload);
			}				
			
			long lastEntityMod = f.lastModified();
			// A newer entity file starts an UpdateThread; a later check swaps in what it loaded.
			if ( lastModifiedEntityfile < lastEntityMod) {
				updateEntityExtractor();				
			}				
			
		}
		return true;
	}

	/**
	 * Starts the load on a new thread and returns without waiting. The result is used only after a
	 * later checkClean swaps it in.
	 */
	protected synchronized void  updateEntityExtractor() throws Exception {
		UpdateThread t = new UpdateThread(this);
		
		Thread thLoad = new Thread(t);
		thLoad.start();
	}

	/**
	 * Renders the throwable's full stack trace as a string for log messages.
	 */
	public static String getStackTrace(Throwable throwable) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		return writer.toString();
	}
	
	
	/**
	 * Loads a fresh extractor into updatedEntityExtractor for checkClean to swap in. It loads
	 * without holding this instance's lock and takes the lock only to publish the result.
	 */
	class UpdateThread implements Runnable {
		private BasicQueryParser parser ;
		UpdateThread(BasicQueryParser  basicParser) {
			parser = basicParser;
		}
		
		@Override
		public void run() {
			try {
				
				isUpdatingEntity = true;	
				
				logger.log(Level.INFO, "Reloadig Entity file...");
				
				////////LOADING ENTITY FILE.
				File f = new File(entityFileForReload);
				if (!f.exists()) {
					logger.severe("Entity file is missing, expected:" + entityFileForReload);
					throw new IOException("Entity file is missing, expected:" + entityFileForReload);
				}	
				
				// The file is parsed outside any lock, so parse keeps using the current extractor
				// meanwhile.
				ExtractConcepts lupdatedEntityExtractor = new ExtractConcepts(entityFileForReload);
				// parser is the outer instance, the same monitor that checkClean's synchronized
				// methods hold, so the timestamp and the waiting extractor change together.
				synchronized (parser) {
					// The time the load finished, not the file's date, becomes the new baseline
					// for the next comparison.
					lastModifiedEntityfile = System.currentTimeMillis();
					isUpdatingEntity = false;
					updatedEntityExtractor = lupdatedEntityExtractor;
				}
			}  catch (Exception e) {
				logger.log(Level.WARNING, "Could not update external files, leaving as is");
				synchronized (parser) {
					updatedngramMap = null;
					updateddfMap = null;
				}
			}
		}		
	}	


}
