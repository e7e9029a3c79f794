/*
 * Turns raw query text into weighted tokens and keeps the DF and ngram maps in step with their
 * files on disk. parse tokenizes with the stop-word list, optionally builds shingles, and adds
 * ngram tokens found in the unigram list. It then merges duplicates into term frequencies, weights
 * and normalizes them against the maps, and keeps the heaviest tokens. Before each parse,
 * checkClean polls the files at most every 30 seconds and starts an UpdateThread for any file with
 * a newer modification time. That thread loads the file into a pending map, and a later checkClean
 * swaps the pending maps into use.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.data.pojos.SearchTerm;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.semanticanalysis.parsers.NGramParser;
import com.velronex.manas.analysis.semanticanalysis.parsers.UnigramParser;
import com.velronex.manas.analysis.semanticanalysis.shingles.Shingles;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.original.DocumentWByFieldNgramsFeatureWeightCalculator;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.original.DocumentWNgramsFeatureWeightCalculator;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.original.WeightCalculator;
import com.velronex.utility.loaders.DFMapFileLoader;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts as its own Comparator so that reduceTo can sort tokens by descending weight.
 */
public class BasicQueryParser implements Comparator<ManasToken>, QueryParser {

	

	private static final Logger logger = LogUtil.getLogger();
	Shingles shingler;
	WeightCalculator weightCalculator;
	UnigramParser parser;
	UnigramParser shinglesParser;
	NGramParser ngramParser;
	TLongIntHashMap dfMap;
	TLongIntHashMap ngramMap;

	/**
	 * Pending maps filled by UpdateThread; checkClean moves them into dfMap and ngramMap and then
	 * clears them.
	 */
	TLongIntHashMap updateddfMap;
	TLongIntHashMap updatedngramMap;

	/**
	 * File modification times of the maps now loaded; a file is reloaded only when its current
	 * time is strictly greater.
	 */
	long lastModifiedDFFile = 0;

	long lastModifiedNgramFile = 0;

	String dfFileForReload;

	String ngramFileFoReload;

	boolean cleanMaps = false;

	boolean isUpdating = false;

	/**
	 * Start of the current 30-second window during which checkClean skips all file checks.
	 */
	long lastCheckTimeStamp = 0;

	/**
	 * Uses maps supplied by the caller; the file paths serve only for modification-time
	 * bookkeeping and later reloads. Any exception, such as a missing file, is logged rather than
	 * thrown, which leaves cleanMaps false and lastCheckTimeStamp at 0.
	 */
	public BasicQueryParser(TLongIntHashMap dfMap, TLongIntHashMap ngramMap,
			String dffile, String ngramfile) {
		
		try {
			
			this.dfFileForReload = dffile;
			this.ngramFileFoReload = ngramfile;
			
			this.shingler = new Shingles();
			this.weightCalculator = new DocumentWNgramsFeatureWeightCalculator();
			this.parser = new UnigramParser(ADDTIONAL_STOP_WORDS);
			this.shinglesParser = new UnigramParser();		
			
			this.dfMap = dfMap;
			
			this.ngramParser = new NGramParser();
			this.ngramMap = ngramMap;
			this.ngramParser.setNgramMap(this.ngramMap);
			
			// A null dffile skips both file checks, so ngramfile is not required either, and
			// checkClean later returns false without ever reloading.
			if (dffile != null) {
					File dfFile = new File(dffile);
				if (!dfFile.exists()) {
					logger.severe("DF file is missing, expected:" + dffile);
					throw new IOException("DF file is missing, expected:" + dffile);
				}
			
				 lastModifiedDFFile = dfFile.lastModified();
				
				if (ngramfile == null) {
					logger.severe("NGram file is NULL");
					throw new IOException("NGram file is NULL");			
				}
				File ngramFile = new File(ngramfile);
				if (!ngramFile.exists()) {
					logger.severe("NGram file is missing, expected:"
							+ ngramfile);
					throw new IOException(
							"NGram file is missing, expected:" + ngramfile);
				}

				 lastModifiedNgramFile = ngramFile.lastModified();
				
				
				

			}


			this.cleanMaps = true;
			
			lastCheckTimeStamp = System.currentTimeMillis();
			
		
		} catch (Exception e) {
			logger.log(Level.WARNING, "Problems instantiating a QueryParser", e);
		}
		

		
	}

	/**
	 * Loads both maps from the given files and uses the by-field weight calculator. Every failure
	 * is logged and swallowed, so a missing or null path leaves the object with null maps instead
	 * of making construction fail.
	 */
	public BasicQueryParser(String dffile, String ngramfile) {
		
		
		try {
			
			this.dfFileForReload = dffile;
			this.ngramFileFoReload = ngramfile;
			
			this.shingler = new Shingles();
			this.weightCalculator = new DocumentWByFieldNgramsFeatureWeightCalculator();
			this.parser = new UnigramParser(ADDTIONAL_STOP_WORDS);
			this.shinglesParser = new UnigramParser();		
			
			File dfFile = new File(dffile);
			if (!dfFile.exists()) {
				logger.severe("DF file is missing, expected:" + dffile);			
				throw new IOException("DF file is missing, expected:" + dffile);
			}
			this.dfMap = DFMapFileLoader.getMapFromFileAsHashes(dffile);
			 lastModifiedDFFile = dfFile.lastModified();
			
			if (ngramfile == null) {
				logger.severe("NGram file is NULL");
				throw new IOException("NGram file is NULL");			
			}
			File ngramFile = new File(ngramfile);
			if (!ngramFile.exists()) {
				logger.severe("NGram file is missing, expected:" + ngramfile);
				throw new IOException("NGram file is missing, expected:"
						+ ngramfile);
			}

			 lastModifiedNgramFile = ngramFile.lastModified();
			

			this.cleanMaps = true;
			
			this.ngramParser = new NGramParser();
			// The ngram map is loaded with an extra true argument; the reloads in UpdateThread
			// call the loader without it.
			this.ngramMap = DFMapFileLoader.getMapFromFileAsHashes(ngramfile,true);
			this.ngramParser.setNgramMap(this.ngramMap);
			
			lastCheckTimeStamp = System.currentTimeMillis();
			
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Problems instantiating a QueryParser", e);
		}
		

	}

	@Override
	public void setWeightCalculator(WeightCalculator calc) {
		this.weightCalculator = calc;
	}

	   

	 @Override
	 public InternalManasQuery parse(SearchQuery query, boolean featuresWithFields, boolean skipShingles) throws IOException {
			logger.log(Level.INFO, "Parsing query in BasicQueryParser..");
			// Only the first term's value is parsed. An empty term list fails in get(0) outside
			// the try block, so it propagates as an exception.
			return this.parse(query.getTerms().get(0).getValue(), featuresWithFields, skipShingles);
}
	 
		@Override
		public InternalManasQuery parse(SearchQuery query, String type,	boolean featuresWithFields, boolean skipShingles)throws IOException {
			logger.log(Level.INFO, "Parsing query in BasicQueryParser.. with type:" + type);
			// The type argument is used only in the log message.
			return this.parse(query.getTerms().get(0).getValue(), featuresWithFields, skipShingles);
		}

		
		protected InternalManasQuery parse(String rawQuery, boolean featuresWithFields, boolean skipShingles) throws IOException {
			try {

				if (rawQuery == null) {
					logger.warning("Raw Query is null!");
					return null;
				}

				// Its result is ignored; the call is made for its side effects of swapping in
				// pending maps or starting reloads.
				checkClean();

				List<ManasToken> toks = parser.parse(rawQuery, false, false, false);

				StringBuffer debugInfo = new StringBuffer();

				List<Short> shingles = null;
				// Shingles come from the stop-word-free parser over windows of 4 and stay null
				// when skipShingles is true.
				if (!skipShingles) {
					shingles = this.shingler.shingle(
							shinglesParser.parse(rawQuery, false, false, false), 4);
				}

				// Ngrams are derived from the unigram list before it is extended, so the ngram
				// tokens themselves are never fed back into ngram detection.
				List<ManasToken> ngramToks = ngramParser.parse(toks);

				
				toks.addAll(ngramToks);

			
				List<ManasToken> collapsedTFTokens = collapseTF(toks);
				

				weightCalculator.weightAndNormalize(collapsedTFTokens, dfMap, ngramMap, debugInfo);
				
				
				InternalManasQuery manasQuery = new InternalManasQuery();
				manasQuery.setShingles(shingles);
	
				// Trimming happens after weighting because reduceTo ranks tokens by their computed
				// weight.
				collapsedTFTokens = reduceTo(collapsedTFTokens, 150);
				manasQuery.setToks(collapsedTFTokens);
				Map<String, List<ManasToken>> termsByField = new HashMap<String, List<ManasToken>>();
				// All tokens are stored under the single key "UNDEFINED", since the raw text
				// carries no field names.
				termsByField.put("UNDEFINED", collapsedTFTokens);
				manasQuery.setTermsByField(termsByField);
				
				return manasQuery;

			} catch (Exception e) {
				
				// Any failure, including one from checkClean, is logged and yields null.
				logger.log(Level.WARNING, "Problems parsing  manas query", e);
				return null;

			}

		}

		/**
		 * Sorts the caller's list in place by descending weight, drops zero-weight tokens, and
		 * counts only unigrams toward num. The check runs after the add, so with num 150 the 151st
		 * unigram is added and then ends the loop. Non-unigram tokens ranked above that point are
		 * all kept.
		 */
		protected List<ManasToken> reduceTo(List<ManasToken> tokens, int num) {
			Collections.sort(tokens, this);
			List<ManasToken> reduced = new ArrayList<ManasToken>();
			int i = 0;
			for (ManasToken t : tokens) {
				if (t.getWt() == 0) {
					continue;
				}
				reduced.add(t);
				if (t.getTokenType() == ManasToken.ManasTokenType.UNIGRAM) {
					if (i++ >= num) {
						break;
					}
				}
			}
			return reduced;
		}

		/**
		 * Merges tokens that have the same text into one new token whose tf counts the
		 * occurrences. Its hashes, offset and type come from the first occurrence. For example, a,
		 * b, a gives a with tf 2 and b with tf 1, in order of first appearance.
		 */
		protected List<ManasToken> collapseTF(List<ManasToken> tokens) {
			List<ManasToken> collapsedTokens = new ArrayList<ManasToken>();
			Map<String, ManasToken> uniqueToks = new HashMap<String, ManasToken>();

			ManasToken t;

			for (Iterator<ManasToken> iter = tokens.iterator(); iter.hasNext();) {
				t = iter.next();



				if (!uniqueToks.containsKey(t.getToken())) {
					ManasToken newTok = new ManasToken();

					newTok.setRawHash(t.getRawHash());
					newTok.setFieldHash(t.getFieldHash());
					newTok.setOffset(t.getOffset());
					
					newTok.setTf(0);
					newTok.setTokenType(t.getTokenType());

					newTok.setToken(t.getToken());

					collapsedTokens.add(newTok);
					
					uniqueToks.put(t.getToken(), newTok);

				}

				ManasToken ut = uniqueToks.get(t.getToken());
				ut.setTf(ut.getTf() + 1);

			}


			return collapsedTokens;

		}
		
		/**
		 * Copies the first size characters into a new String; a size larger than value.length
		 * makes System.arraycopy throw.
		 */
		public String bufToString(char[] value, int size) {
			char[] v = new char[size];
			System.arraycopy(value, 0, v, 0, size);
			return new String(v);
		}

		public class MyToken {

			public String key;
			public float wt;
			public float tf;

		}


		
		@Override
		public int compare(ManasToken o1, ManasToken o2) {
			if (o1.getWt() < o2.getWt()) {
				return 1;
			} else if (o1.getWt() > o2.getWt()) {
				return -1;
			}

			return 0;
		}


		/**
		 * Returns false when reloading is disabled, when called within 30 seconds of the last
		 * scan, or after swapping in pending maps. Returns true after a full file scan, whether or
		 * not a reload was started.
		 */
		synchronized public boolean checkClean() throws Exception {

			if (dfFileForReload == null) { 
				return false;
			}
			
			if ((System.currentTimeMillis() - lastCheckTimeStamp) < 30000) {
				return false;
			}

			// if a background update has completed, switch over to each map it reloaded
			if (updateddfMap != null || updatedngramMap != null) {

				if (updateddfMap != null) {
					synchronized (updateddfMap) {
						if (updateddfMap == null) {
							return false;
						}
						dfMap = updateddfMap;
					}
					updateddfMap = null;
				}
				if (updatedngramMap != null) {
					synchronized (updatedngramMap) {
						if (updatedngramMap == null) {
							return false;
						}
						ngramMap = updatedngramMap;
						ngramParser.setNgramMap(ngramMap);
					}
					updatedngramMap = null;
				}

				return false;
			}


			// The window restarts only on the scanning path, so a call that swaps maps does not
			// delay the next scan.
			lastCheckTimeStamp = System.currentTimeMillis();
			
			File dfFile = new File(dfFileForReload);
			if (!dfFile.exists()) {
				logger.severe("DF file is missing, expected:" + dfFileForReload);
				throw new IOException("DF file is missing, expected:"
						+ dfFileForReload);
			}

			
			long lastDFMod = dfFile.lastModified();
		
			if (lastModifiedDFFile < lastDFMod) {
				 // lastModifiedDFFile is updated only when the background load finishes, so a scan
				 // before then still sees the file as newer and starts another load.
				 updateDF();
			}
			if (ngramFileFoReload == null) {
				logger.severe("NGram file is NULL");
				throw new IOException("NGram file is NULL");			
			}
			File ngramFile = new File(ngramFileFoReload);
			if (!ngramFile.exists()) {
				logger.severe("NGram file is missing, expected:"
						+ ngramFileFoReload);
				throw new IOException("NGram file is missing, expected:"
						+ ngramFileFoReload);
			}
			
			
			
			
			long lastNgramMod = ngramFile.lastModified();
			
			

			
			if (lastModifiedNgramFile < lastNgramMod) {
				 updateNgram();
			}

			
			return true;

		}

		/*
		 * Reloads the ngram file in a background thread
		 */
		synchronized protected void updateNgram() throws Exception {
			// Starts a new thread on every call and returns at once without waiting for the load.
			UpdateThread t = new UpdateThread(this, "NGRAM");
			
			Thread thLoad = new Thread(t);
			thLoad.start();
		}

		/*
		 * Reloads the DF file in a background thread
		 */
		synchronized protected void updateDF() throws Exception {
			UpdateThread t = new UpdateThread(this, "DF");
			
			Thread thLoad = new Thread(t);
			thLoad.start();		
		}

		/*
		 * Background update thread
		 */
		class UpdateThread implements Runnable {

			private BasicQueryParser parser;
			private String type;

			UpdateThread(BasicQueryParser queryParser, String type) {
				this.parser = queryParser;
				this.type = type;
			}

			@Override
			public void run() {
				try {
					
					if (type.equals("DF")) {
						isUpdating = true;
						logger.log(Level.INFO,
								"Reloadig DF and NGRAM files after detecting an update...");

						File dfFile = new File(dfFileForReload);
						if (!dfFile.exists()) {
							logger.severe("DF file is missing, expected:"
									+ dfFileForReload);
							throw new IOException(
									"DF file is missing, expected:"
											+ dfFileForReload);
						}

						
							// The map is built in a local variable and published to updateddfMap
							// only after loading finishes, under the parser's lock that checkClean
							// holds. This way checkClean only ever sees a fully loaded map.
							TLongIntHashMap lupdateddfMap=DFMapFileLoader.getMapFromFileAsHashes(dfFileForReload);
							synchronized (parser) {
								lastModifiedDFFile = dfFile.lastModified();
								updateddfMap=lupdateddfMap;
							}
					}
					
					if (type.equals("NGRAM")) {

						if (ngramFileFoReload == null) {
							logger.severe("NGram file is NULL");
							throw new IOException("NGram file is NULL");			
						}
						File ngramFile = new File(ngramFileFoReload);
						if (!ngramFile.exists()) {
							logger.severe("NGram file is missing, expected:"
									+ ngramFileFoReload);
							throw new IOException(
									"NGram file is missing, expected:"
											+ ngramFileFoReload);
						}
						

						
						TLongIntHashMap lupdatedngramMap=DFMapFileLoader.getMapFromFileAsHashes(ngramFileFoReload);
						synchronized (parser) {
							lastModifiedNgramFile = ngramFile.lastModified();
							// Only the ngram path sets cleanMaps and clears isUpdating; a DF load sets
							// isUpdating and leaves it true until an ngram load follows.
							cleanMaps=true;
							isUpdating = false;
							updatedngramMap=lupdatedngramMap;
						}
					}
				

				} catch (Exception e) {
					logger.log(Level.WARNING,
							"Could not update external files, leaving as is");
					// A failure discards both pending maps, including one from an earlier
					// successful load. Because the modification time was not recorded, the next
					// scan tries again.
					synchronized (parser) {
						updatedngramMap = null;
						updateddfMap = null;
					}

				}

			}

		}

		/**
		 * Extra stop words passed to the main unigram parser; the shingle parser is built without
		 * them.
		 */
		final String[] ADDTIONAL_STOP_WORDS = {"a",
"ain't",
"all",
"also",
"am",
"an",
"and",
"any",
"ar",
"are",
"aren't",
"as",
"at",
"b",
"be",
"becam",
"became",
"becaus",
"because",
"becom",
"become",
"becomes",
"becoming",
"been",
"being",
"both",
"but",
"by",
"c     ",
"can",
"cannot",
"cant",
"can't",
"com",
"could",
"couldn't",
"c's",
"d",
"did",
"didn't",
"do",
"does",
"doesn't",
"doing",
"done",
"don't",
"e",
"each",
"ee",
"eg",
"either",
"els",
"else",
"elsewher",
"elsewhere",
"es",
"et",
"etc",
"ever",
"everi",
"every",
"everybody",
"everyon",
"everyone",
"everyth",
"everything",
"everywher",
"ex",
"exactli",
"exactly",
"except",
"f",
"few",
"for",
"from",
"furthermor",
"furthermore",
"g",
"get",
"gets",
"getting",
"gif",
"give",
"given",
"gives",
"go",
"goe",
"goes",
"going",
"gone",
"got",
"gotten",
"h",
"ha",
"had",
"hadn't",
"happen",
"happens",
"hardly",
"hardly",
"has",
"hasn't",
"hav",
"have",
"haven't",
"having",
"he",
"henc",
"hence",
"her",
"here",
"hereaft",
"hereafter",
"herebi",
"hereby",
"herein",
"here's",
"hereupon",
"hers",
"herself",
"he's",
"hi",
"him",
"himself",
"his",
"hither",
"how",
"howbeit",
"howev",
"however",
"htm",
"html",
"http",
"i",
"i'd",
"ie",
"if",
"i'll",
"i'm",
"img",
"in",
"inasmuch",
"inc",
"inde",
"indic",
"insofar",
"into",
"iously",
"is",
"isn't",
"it",
"it'd",
"it'll",
"its",
"it's",
"itself",
"j",
"jpg",
"just",
"k",
"l",
"less",
"lest",
"link",
"m",
"ma",
"mani",
"many",
"may",
"mayb",
"me",
"meanwhil",
"meanwhile",
"mere",
"merely",
"might",
"more",
"moreov",
"moreover",
"most",
"mostli",
"mostly",
"much",
"must",
"my",
"myself",
"n",
"name",
"namely",
"nbsp",
"nd",
"ndicated",
"near",
"nearli",
"nearly",
"necessari",
"necessary",
"need",
"needs",
"neither",
"net",
"never",
"nevertheless",
"new",
"next",
"no",
"nobodi",
"nobody",
"non",
"none",
"noon",
"noone",
"not",
"noth",
"nothing",
"now",
"nowher",
"nowhere",
"null",
"num",
"o",
"of",
"off",
"often",
"oh",
"ok",
"okai",
"okay",
"on",
"onc",
"once",
"one",
"ones",
"onli",
"only",
"onto",
"or",
"orehand",
"org",
"other",
"others",
"otherwis",
"otherwise",
"ought",
"our",
"ours",
"ourselv",
"ourselves",
"out",
"outsid",
"outside",
"over",
"overal",
"overall",
"own",
"p",
"pdf",
"per",
"php",
"plu",
"plus",
"possibl",
"possible",
"probabl",
"probably",
"provid",
"q",
"que",
"quit",
"quite",
"quot",
"qv",
"r",
"rather",
"rd",
"re",
"realli",
"really",
"reason",
"reasonably",
"regard",
"regarding",
"regardless",
"regards",
"rel",
"relatively",
"rently",
"s",
"sai",
"said",
"same",
"saw",
"say",
"saying",
"says",
"see",
"seeing",
"seem",
"seemed",
"seeming",
"seems",
"seen",
"self",
"selv",
"selves",
"sent",
"ser",
"seriou",
"serious",
"sever",
"several",
"shall",
"she",
"should",
"shouldn't",
"sinc",
"since",
"so",
"some",
"somehow",
"someon",
"someone",
"someth",
"something",
"sometim",
"sometime",
"sometimes",
"somewhat",
"somewher",
"somewhere",
"soon",
"specifi",
"specified",
"specify",
"specifying",
"still",
"such",
"sup",
"sure",
"t",
"tab",
"take",
"taken",
"tell",
"tend",
"tends",
"th",
"than",
"thank",
"thanks",
"thanx",
"that",
"thats",
"that's",
"the",
"thei",
"thei'd",
"thei'll",
"their",
"thei're",
"theirs",
"thei've",
"them",
"themselv",
"themselves",
"then",
"thenc",
"thence",
"there",
"thereaft",
"thereafter",
"therebi",
"thereby",
"therefor",
"therefore",
"therein",
"theres",
"there's",
"thereupon",
"these",
"they",
"they'd",
"they'll",
"they're",
"they've",
"thi",
"third",
"this",
"thorough",
"thoroughli",
"thoroughly",
"those",
"though",
"thr",
"through",
"throughout",
"thru",
"thu",
"thus",
"to",
"toc",
"too",
"tri",
"tried",
"tries",
"truli",
"truly",
"try",
"trying",
"t's",
"u",
"un",
"unfortun",
"unfortunately",
"unless",
"unlik",
"unlikely",
"until",
"unto",
"up",
"upon",
"us",
"usual",
"usually",
"uucp",
"v",
"variou",
"various",
"veri",
"very",
"vi",
"via",
"viz",
"vs",
"w",
"wa",
"want",
"wants",
"was",
"wasn't",
"we",
"we'd",
"well",
"we'll",
"went",
"were",
"we're",
"weren't",
"we've",
"wh",
"what",
"whatev",
"whatever",
"what's",
"whatsoev",
"whatsoever",
"when",
"whenc",
"whence",
"whenev",
"whenever",
"whensoev",
"whensoever",
"where",
"wherea",
"whereaft",
"whereafter",
"whereas",
"whereat",
"wherebi",
"whereby",
"wherefrom",
"wherein",
"whereinto",
"whereof",
"whereon",
"where's",
"whereto",
"whereunto",
"whereupon",
"wherev",
"wherever",
"wherewith",
"whether",
"which",
"whichev",
"whichever",
"whichsoev",
"whichsoever",
"while",
"whilst",
"whither",
"who",
"whoever",
"whole",
"whom",
"whomev",
"whomever",
"whomsoev",
"whomsoever",
"who's",
"whose",
"whosoev",
"whosoever",
"why",
"will",
"willing",
"with",
"within",
"without",
"wonder",
"won't",
"would",
"wouldn't",
"www",
"x",
"y",
"yahoo",
"ybe",
"ye",
"yes",
"yet",
"you",
"you'd",
"you'll",
"your",
"you're",
"yours",
"yourself",
"yourselv",
"yourselves",
"you've",
"z",
"zero" };

		public static void main(String[] args) {
			// Only a missing argument list is checked; fewer than three arguments fail when the
			// array is indexed. parse returns null on failure, which would then fail at getToks.
			if (args.length == 0) {
				System.out
						.println("Useage: <path to df file> <path to ngramfile> <query to parse>");
				return;
			}
			BasicQueryParser qp = new BasicQueryParser(args[0], args[1]);
			InternalManasQuery q;
			try {
				q = qp.parse(args[2], false, false);
				List<ManasToken> toks = q.getToks();
				for (ManasToken tok : toks) {
					System.out.println("t:" + tok.getToken() + " " + tok.getRawHash() + " " + tok.getWt());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		
	}

}
