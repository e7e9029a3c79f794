/*
 * Builds a search query that adds named-entity concepts to the per-field tokens of the inherited
 * parser. parse first lets the superclass produce unigram tokens and sets pass-through tokens
 * aside by field. It extracts entities from every other search term into a CONCEPTS field and
 * merges those with the remaining tokens. It then collapses and weights them, halves the weight of
 * unigram tokens, trims the list to 1024 tokens and adds the pass-through tokens back. The entity
 * extractor is reloaded from its file in a background UpdateThread: checkClean starts that thread
 * when the file is newer than the last load, and swaps the finished extractor in on a later call,
 * both under this parser's own monitor.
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

public class SeparateFieldExtractedConceptFieldWtQueryParser extends FieldWtQueryParser {


  private static final Logger logger = LogUtil.getLogger();

  //NER handling
  ExtractConcepts entityExtractor;
  /**
   * Handoff slot: UpdateThread stores a freshly loaded extractor here, and checkClean moves it
   * into entityExtractor and clears it, both while holding this parser's monitor.
   */
  ExtractConcepts updatedEntityExtractor;

  /**
   * Filled lazily on the first parse, and again when the DF map changes.
   */
  long numDFDocs = 0l;
  /**
   * The DF map the cached total was read from; it is compared by identity, so a reloaded map
   * forces a fresh read even when the cached total is non-zero.
   */
  private TLongIntHashMap numDFDocsFrom;

  private String entityFileForReload;
  /**
   * Wall-clock time in milliseconds of the last load, not the file's own modification time;
   * checkClean reloads when the file's lastModified is greater. The file-based constructor leaves
   * it at zero, so the first checkClean that reaches the file check starts a reload for any
   * existing file whose timestamp is above zero.
   */
  private long lastModifiedEntityfile;

  /**
   * If the entity file cannot be loaded, the error is only logged, so entityExtractor and
   * entityFileForReload stay null and the object is still built.
   */
  public SeparateFieldExtractedConceptFieldWtQueryParser(String dffile, String ngramfile, String entityFile) {
     super(dffile, ngramfile);

    try {
      entityExtractor = new ExtractConcepts(entityFile);
      entityFileForReload = entityFile;
    }
    catch (Exception e) {
      logger.severe("Could not load enities from:" + entityFile);
    }
  }

   /**
    * Uses prebuilt maps and extractor; the load time is set to now, so an entity file older than
    * this construction is not reloaded.
    */
   public SeparateFieldExtractedConceptFieldWtQueryParser(TLongIntHashMap dfMap, TLongIntHashMap ngramMap, ExtractConcepts entityExtractor, String dffile, String ngramfile, String entityFile) {
     super( dfMap,  ngramMap,  dffile,  ngramfile);
     this.entityExtractor = entityExtractor;
     this.entityFileForReload=entityFile;
     this.lastModifiedEntityfile=System.currentTimeMillis();

   }




  @Override
  public InternalManasQuery parse(SearchQuery query, String type, boolean featuresWithFields, boolean skipShingles) throws IOException {
    long t1=System.currentTimeMillis();
    logger.log(Level.INFO, "Parsing with SeparateFieldExtractedConceptFieldWtQueryParser...");

     // The caller's value is ignored; the superclass call below is always made with true.
     featuresWithFields = true;

    // The document total is read from a reserved key in the DF map. If that key is missing, the
    // map returns 0 and the check repeats on every parse.
    // It is read again when a reload has swapped in a new map.
    if (numDFDocs == 0l || numDFDocsFrom != dfMap) {
      numDFDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
      numDFDocsFrom = dfMap;
    }


    // Missing weights for the type stop the parse with an unchecked exception before any token
    // work; it is thrown outside the later try, so it reaches the caller instead of becoming a
    // null result.
    Map<String, Float> fieldWts = configuredFieldWeightsByType.get(type);
    if (fieldWts == null) {
        logger.severe("No weights were configured for this search type!!!!, cannot parse query : "+type);
        throw new RuntimeException("No weights were configured for this search type!!!!, cannot parse query: "+type);
    }

    try {
      // Runs before tokenising, so an extractor that a reload has finished is swapped in before
      // this query uses it; a failure is rethrown as IOException.
      checkClean();
    }
    catch (Exception e1) {
      logger.log(Level.WARNING, "Could not update values for DF, Ngrams, etc");
      throw new IOException(e1);
    }


    Map<String, List<ManasToken>> termsByField = new HashMap<String, List<ManasToken>>();
     Map<String, List<ManasToken>> passThroughTermsByField = new HashMap<String, List<ManasToken>>();
    List<Short> shingles = new ArrayList<Short>();


    t1= System.currentTimeMillis();

    // Fills shingles with 4-token shingles of every term that has a name and value, whatever
    // skipShingles says; termsByField here is only used below to drop pass-through fields.
    calcNgramTokens(query, shingles, termsByField);

    t1= System.currentTimeMillis();

    // The superclass builds the unigram query; its token list is the base that entity tokens are
    // merged into.
    InternalManasQuery unigramQuery  = super.parse(query, type, true,  skipShingles);


    logger.info("BEFORE PASSTHROUGH:");
    for (ManasToken t : unigramQuery.getToks()) {
      logger.info("t:" + t.getToken() + " wt:" + t.getWt() + " tf:" + t.getTf() + " df:" + t.getDf());
    }

    //Pass through terms - yank them out here
    List<ManasToken> unfiltered = new ArrayList<ManasToken>();

    // Pass-through tokens are grouped by field and set aside so they skip merging, weighting,
    // halving and trimming, and their whole field is dropped from both by-field maps; all other
    // tokens keep their order in unfiltered.
    for (ManasToken t : unigramQuery.getToks()) {
      if (t.isPassThroughPayload()) {
        if (!passThroughTermsByField.containsKey(t.getField())) passThroughTermsByField.put(t.getField(), new ArrayList<ManasToken>());
        passThroughTermsByField.get(t.getField()).add(t);
        if (unigramQuery.getTermsByField().containsKey(t.getField())) unigramQuery.getTermsByField().remove(t.getField());
        if (termsByField.containsKey(t.getField())) termsByField.remove(t.getField());
      }
      else {
        unfiltered.add(t);
      }
    }

    unigramQuery.setToks(unfiltered);


    logger.info("AFTER PASSTHROUGH:");
    for (ManasToken t : unigramQuery.getToks()) {
      logger.info("t:" + t.getToken() + " wt:" + t.getWt() + " tf:" + t.getTf() + " df:" + t.getDf());
    }


    try {

    
      t1= System.currentTimeMillis();


       Map<String, List<ManasToken>> entityTermsByField = new HashMap<String, List<ManasToken>>();

      // Only non-pass-through terms feed the extractor; each call adds to the shared CONCEPTS
      // list, and a failure on one term is logged inside extractEntity without stopping the
      // others.
      for (SearchTerm terms : query.getTerms()) {
        if (!terms.isPassthroughParser()) {
          extractEntity(terms, entityTermsByField);
        }
      }

      logger.info("Time to get extract entities:"+ (System.currentTimeMillis()-t1));

      logger.info("BEFORE COMBINE/COLLAPSE:");
      for (ManasToken t : unigramQuery.getToks()) {
        logger.info("t:" + t.getToken() + " wt:" + t.getWt() + " tf:" + t.getTf() + " df:" + t.getDf());
      }


      Map<String, List<ManasToken>> unFilteredTermsByFieldMap = new HashMap<String, List<ManasToken>>();
      genByFieldMap(unfiltered, unFilteredTermsByFieldMap);


     // Entity lists go in first, so a field present in both maps ends up with entity tokens
     // followed by the unigram tokens.
     Map<String, List<ManasToken>>   combinedTermsByField  = combineMaps(entityTermsByField, unFilteredTermsByFieldMap);

      t1= System.currentTimeMillis();

      StringBuffer debugInfo = new StringBuffer();

      // Merges equal tokens across fields into one token each, scaled by the type's field weights,
      // before weighting.
      List<ManasToken> combinedTFTokens = collapseTF(combinedTermsByField, fieldWts);

      logger.info("BEFORE WT:");
      for (ManasToken t : combinedTFTokens) {
        logger.info("t:" + t.getToken() + " wt:" + t.getWt() + " tf:" + t.getTf() + " df:" + t.getDf());
      }

      weightCalculator.weightAndNormalize(combinedTFTokens, dfMap, ngramMap, debugInfo);



      logger.info("AFTER WT:");
      for (ManasToken t : combinedTFTokens) {
        logger.info("t:" + t.getToken() + " wt:" + t.getWt() + " tf:" + t.getTf() + " df:" + t.getDf());
      }

      logger.info("Time to weight entities:"+ (System.currentTimeMillis()-t1));



      // Weighting has already normalised the list, so halving unigrams here shifts emphasis toward
      // tokens of other types; for example a unigram weighted 0.4 ends at 0.2.
      for (ManasToken tk : combinedTFTokens) {
          if (tk.isPassThroughPayload()) continue;
          if (tk.getTokenType()== ManasToken.ManasTokenType.UNIGRAM) {
               tk.setWt(tk.getWt() * .5f);
          }
      }

       // The cap is applied before the pass-through tokens are appended, so pass-through tokens
       // are not subject to it.
       combinedTFTokens = reduceTo(combinedTFTokens, 1024);

      Map<String, List<ManasToken>>   collapsedTermsByField = new HashMap<String, List<ManasToken>>();
      // Builds the by-field map from the trimmed tokens and appends pass-through tokens both to
      // that map and to combinedTFTokens, which is the list set on the query.
      calcCollapsedTermsByField(combinedTFTokens, passThroughTermsByField, collapsedTermsByField);


      InternalManasQuery manasQuery = new InternalManasQuery();

      manasQuery.setShingles(shingles);
      manasQuery.setTermsByField(collapsedTermsByField);
      manasQuery.setToks(combinedTFTokens);

      return manasQuery;

    }
    catch (Exception e) {
      // Any failure after the pass-through split is logged and turned into a null result, so
      // callers must handle null.
      logger.log(Level.WARNING, "Problems parsing  manas query", e);
    }

    return null;
  }




   /**
    * Groups tokens by their field, keeping input order within each field; it appends to lists
    * already present in map.
    */
   private void genByFieldMap(List<ManasToken> toks, Map<String, List<ManasToken>> map) {
     for (ManasToken t : toks) {
        if (!map.containsKey(t.getField())) map.put(t.getField(), new ArrayList<ManasToken>());
        map.get(t.getField()).add(t);
     }

   }

  /**
   * The result reuses the input lists rather than copying them, so when a key is in both maps the
   * entity list itself grows by the other map's tokens.
   */
  private   Map<String, List<ManasToken>> combineMaps(Map<String, List<ManasToken>> entityMap, Map<String, List<ManasToken>> otherMap) {

    Map<String, List<ManasToken>> result = new HashMap<String, List<ManasToken>>();

    for (Map.Entry<String, List<ManasToken>> e : entityMap.entrySet()) {
      if (!result.containsKey(e.getKey())) {
         result.put(e.getKey(), e.getValue());
      }
    }

    for (Map.Entry<String, List<ManasToken>> e : otherMap.entrySet()) {

      //If NOT in Result, add, if it's already there, add the two lists
      if (!result.containsKey(e.getKey())) {
        result.put(e.getKey(), e.getValue());
      }
      else {
        result.get(e.getKey()).addAll(e.getValue());
      }

    }

     return result;

  }



  /**
   * Mutates both collapsedTFTokens and collapsedTermsByField; pass-through tokens are appended
   * after the regular ones, both per field and in the token list.
   */
  private void calcCollapsedTermsByField(List<ManasToken> collapsedTFTokens,  Map<String, List<ManasToken>> passThroughTermsByField, Map<String, List<ManasToken>>   collapsedTermsByField) {


    genByFieldMap(collapsedTFTokens, collapsedTermsByField);

    //add in the pass-through terms
    for (Map.Entry<String, List<ManasToken>> trm : passThroughTermsByField.entrySet()) {
       collapsedTFTokens.addAll(trm.getValue());

       if (!collapsedTermsByField.containsKey(trm.getKey())) {
            collapsedTermsByField.put(trm.getKey(), new ArrayList<ManasToken>());
       }
       collapsedTermsByField.get(trm.getKey()).addAll(trm.getValue());

    }


  }


  /**
   * Terms missing a value or name are skipped. Each kept term yields its unigram tokens plus
   * ngrams built from them, stored under the term's name; a later term with the same name replaces
   * the earlier list.
   */
  private void calcNgramTokens(SearchQuery query, List<Short> shingles, Map<String, List<ManasToken>> termsByField) throws IOException {
    List<ManasToken> toks = null;
    for (SearchTerm terms : query.getTerms()) {
      if ((terms.getValue() == null) ||
          (terms.getName() == null)
          ) continue;

      toks = parser.parse(terms.getValue(), terms.getName(), terms.getBoost(), false, terms.isRequiredTerm(), terms.isPreventScoreContrib());  //false: Do not generate ngrams here, we will do it ourselves
      shingles.addAll(shingler.shingle(shinglesParser.parse(terms.getValue(), false, terms.isRequiredTerm(), terms.isPreventScoreContrib()), 4));   //false: Do not generate ngrams here, we will do it ourselves

      List<ManasToken> ngramToks = ngramParser.parse(toks, terms.getName());
      toks.addAll(ngramToks);
      termsByField.put(terms.getName(), toks);

    }


  }





  /**
   * Extracts entities from one term's value and appends them as CONCEPTS tokens to termsByField.
   * Blank values are ignored, and any exception is logged with the term text; an exception before
   * the final add leaves the map unchanged.
   */
  private void extractEntity(SearchTerm terms, Map<String, List<ManasToken>> termsByField) {

    String s = null;
    if (terms.getValue()==null || terms.getValue().length()<1) return;

     try {
       s=terms.getValue();


       if (!terms.isPassthroughParser()) {

         List<Entity> entities = entityExtractor.extract(terms.getValue());

         //Entity Dedeuping:
         //Pick the entities with the largest weight

            Map<String, Entity> deduped = new HashMap<String, Entity>();

            // Keeps one entity per exact text, with the highest weight winning and ties keeping
            // the first seen. If nothing survives, the original list is kept, which then holds
            // only null entries or entities without text, all skipped below.
            for (Entity e : entities) {
               if (e==null || e.getText()==null) continue;

               if (deduped.containsKey(e.getText())) {
                  if (e.getWeight() > deduped.get(e.getText()).getWeight()) { deduped.put(e.getText(), e); }
               }
               else {
                 if (e!=null && e.getText()!=null) deduped.put(e.getText(), e);
               }
            }
            if (deduped.values().size()>0) entities = new ArrayList<Entity>(deduped.values());



         List<ManasToken> entitytokens = new ArrayList<ManasToken>();
         StringBuffer entitiesOut = new StringBuffer();

         for (Entity e : entities) {
           if (e==null || e.getText() == null ||  e.getType() == null) continue;
           double factr = 1.0;
           // Only single-word entities found in the DF map are damped. The factor works out to
           // ((numDFDocs - DF) / numDFDocs) raised to the 100th power. With 1000 documents and DF
           // 10 it is 0.99^100, about 0.37; with DF 100 it is 0.9^100, about 0.00003, so common
           // words lose nearly all weight.
           if (!e.getText().contains(" ")) {
             int DF = 0;
             if (dfMap.containsKey(JenkinsHash.hash(e.getText().toLowerCase()))) DF = dfMap.get(JenkinsHash.hash(e.getText().toLowerCase()));
             if (DF!=0) {
               factr =  (float) (numDFDocs - DF) / numDFDocs;
               factr=1.0/factr;
               factr = Math.pow(factr, 100.0);
               factr=1.0/factr;

               logger.fine("Entity Factor:[" +e.getText() +"] :: "+ factr);
             }
           }
           e.setWeight(e.getWeight()*factr);

           // The log line records the weight before the caps below.
           entitiesOut.append(" [" + e.getText() + "]  [" + e.getType() + "]   [" + e.getWeight() + "] ||");

           ManasToken entityTok = new ManasToken();
           // Caps: above 1000 becomes 100, and above 50 up to 1000 becomes 50, so 2000 ends higher
           // than 60. The token tf is ten times the capped weight, so 60 gives tf 500.
           if (e.getWeight()>1000.0) {
             logger.fine("Entity Adjusted Weight: "+e.getText()+" from: "+e.getWeight() +" to:100");
             e.setWeight(100.0);
           }
           else if (e.getWeight()>50.0) {
               logger.fine("Entity Adjusted Weight: "+e.getText()+" from: "+e.getWeight() +" to:50");
               e.setWeight(50.0);
           }
           entityTok.setTf((float) (e.getWeight()*10.0));
           // Text is lowercased both for the token and for its hash, matching the lowercase lookup
           // used for DF above.
           entityTok.setToken(e.getText().toLowerCase());
           entityTok.setRawHash(JenkinsHash.hash(e.getText().toLowerCase()));
           entityTok.setField("CONCEPTS");

           entityTok.setNotUseInScore(terms.isPreventScoreContrib());
           // This method only gets here for non-pass-through terms, so the flag is always false.
           entityTok.setPassThroughPayload(terms.isPassthroughParser());
           entityTok.setRequired(terms.isRequiredTerm());
           entitytokens.add(entityTok);
         }

         //Entity tokens will all be added to a Concept Field intstead of injecting them into the other fields.

         logger.log(Level.FINE, " Entities: " + entitiesOut.toString());
         if (!termsByField.containsKey("CONCEPTS"))  termsByField.put("CONCEPTS", new ArrayList<ManasToken>());
         termsByField.get("CONCEPTS").addAll(entitytokens);


       }

     } catch (Exception e) {
          logger.log(Level.WARNING, "Could not extract entities...:["+s+"] "+getStackTrace(e), e);
     }

  }








  /**
   * Entity reload runs only when the superclass check returns true. A finished background
   * extractor is swapped in first and ends the call. Otherwise a missing file throws, and a file
   * newer than the last load starts a reload thread. Every path that returns gives true.
   */
  @Override
  public synchronized boolean checkClean() throws Exception {

    //Reload Entities
    if (super.checkClean()) {

         // If an UpdateThread has already built an extractor, that extractor is swapped in.
         if (updatedEntityExtractor != null) {
             synchronized (updatedEntityExtractor) {
               entityExtractor = updatedEntityExtractor;
               updatedEntityExtractor = null;
             }
             return true;
         }

         File f = new File(entityFileForReload);
         if (!f.exists()) {
           logger.severe("Entity file is missing, expected:" + entityFileForReload);
           throw new IOException("Entity" + entityFileForReload);
         }
         long lastEntityMod = f.lastModified();

         // When a newer file is seen, updateEntityExtractor starts an UpdateThread.
         if (lastModifiedEntityfile < lastEntityMod) {
             updateEntityExtractor();
             return true;

         }

         else {
           //All is good!
           return true;
         }
    }
    
    return true;

  }



  /**
   * Loads the entity file again in a background UpdateThread.
   */
  protected synchronized void updateEntityExtractor()
      throws Exception {
    // Returns at once; the new extractor is published through updatedEntityExtractor and is only
    // used after a later checkClean swaps it in.
    UpdateThread t = new UpdateThread(this);
    Thread thLoad = new Thread(t);
    thLoad.start();
  }

  /**
   * Renders a throwable's printed stack trace as a string, used in the entity-extraction warning.
   */
  public static String getStackTrace(Throwable throwable)
{
    Writer writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    throwable.printStackTrace(printWriter);
    return writer.toString();
}

  /**
   * Builds a new extractor off the request path. The new extractor goes live on the next full
   * checkClean.
   */
  class UpdateThread implements Runnable {
    /**
     * The outer parser instance; its monitor is the one the synchronized checkClean holds, so
     * publishing the extractor cannot interleave with the swap.
     */
    private BasicQueryParser parser;

    UpdateThread(BasicQueryParser basicParser) {
      parser = basicParser;
    }

    @Override
    public void run() {
          try {

            logger.log(Level.INFO, "Reloadig Entity file...");

            File f = new File(entityFileForReload);
            if (!f.exists()) {
              logger.severe("Entity file is missing, expected:" + entityFileForReload);
              throw new IOException("Entity file is missing, expected:" + entityFileForReload);
            }


            // Loading happens outside the lock, so parsing continues with the old extractor
            // meanwhile.
            ExtractConcepts newEntityExtractor= new ExtractConcepts(entityFileForReload);
            synchronized (parser) {
              // The load time, not the file's modification time, is recorded, so later checks
              // compare the file against this moment.
              lastModifiedEntityfile= System.currentTimeMillis();
              updatedEntityExtractor = newEntityExtractor;
            }


          }
          catch (Exception e) {
            logger.log(Level.WARNING, "Could not update external files, leaving as is");
            synchronized (parser) {
              updatedngramMap = null;
              updateddfMap = null;
            }

          }
    }

  }


  

}
