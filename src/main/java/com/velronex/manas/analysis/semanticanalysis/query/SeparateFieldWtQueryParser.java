/*
 * Parses a search query into weighted tokens, using per-field weights chosen by the query type.
 * Each term's text is tokenised, extended with ngrams and grouped by field name. The
 * field-weighted collapseTF merges equal tokens across fields into one token whose tf sums the
 * field weights. The inherited weight calculator then weights and normalises them, and the list is
 * cut to 1024 tokens. The weights map must be set through its setter before parsing.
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

public class SeparateFieldWtQueryParser extends BasicQueryParser {


  private static final Logger logger = LogUtil.getLogger();


  /**
   * Maps query type to field name to weight; a weight of 0 drops that field, and a field missing
   * from a type's map is counted at 0.5.
   */
  protected Map<String, Map<String, Float>> configuredFieldWeightsByType;


  public SeparateFieldWtQueryParser(TLongIntHashMap dfMap, TLongIntHashMap ngramMap, String dfFileForReload, String ngramFileForReload) {
    super(dfMap, ngramMap, dfFileForReload, ngramFileForReload);
  }

  public SeparateFieldWtQueryParser(String dffile, String ngramfile) {

    super(dffile,  ngramfile);
  }


  @Override
  public InternalManasQuery parse(SearchQuery query, String type, boolean featuresWithFields, boolean skipShingles) throws IOException {
    logger.log(Level.INFO, "Parsing query in SeparateFieldWtQueryParser.. with type:"+type );

     // An unknown type throws before the try, so it reaches the caller rather than becoming a null
     // result.
     Map<String, Float> fieldWts = configuredFieldWeightsByType.get(type);
     if (fieldWts == null) {
        logger.severe("No weights were configured for this search type!!!!, cannot parse query");
        throw new RuntimeException("No weights were configured for this search type!!!!, cannot parse query");
     }

    try {
      // Refreshes inherited data before any tokens are built.
      checkClean();

      List<Short> shingles = new ArrayList<Short>();
      Map<String, List<ManasToken>> termsByField = new HashMap<String, List<ManasToken>>();

      for (SearchTerm terms : query.getTerms()) {
        if (terms==null || terms.getValue()==null) continue;

        List<ManasToken> toks = parser.parse(terms.getValue(), terms.getName(), terms.getBoost(), false, terms.isRequiredTerm(), terms.isPreventScoreContrib());  //false: Do not generate ngrams here, we will do it ourselves
        if (!skipShingles) shingles.addAll(shingler.shingle(shinglesParser.parse(terms.getValue(), false, terms.isRequiredTerm(), terms.isPreventScoreContrib()), 4));   //false: Do not generate ngrams here, we will do it ourselves
        List<ManasToken> ngramToks = ngramParser.parse(toks);
        toks.addAll(ngramToks);
        // Terms sharing a name add to one list rather than replacing it.
        if (!termsByField.containsKey(terms.getName())) termsByField.put(terms.getName(), new ArrayList<ManasToken>());
        termsByField.get(terms.getName()).addAll(toks);
      }


    StringBuffer debugInfo = new StringBuffer();

     List<ManasToken> collapsedTFTokens = collapseTF(termsByField, fieldWts);

      weightCalculator.weightAndNormalize(collapsedTFTokens, dfMap, ngramMap, debugInfo);

      InternalManasQuery manasQuery = new InternalManasQuery();

      manasQuery.setShingles(shingles);
      // The query's by-field map keeps the uncollapsed, unweighted tokens, while the token list
      // holds the collapsed and weighted ones.
      manasQuery.setTermsByField(termsByField);

       collapsedTFTokens = reduceTo(collapsedTFTokens, 1024);
      manasQuery.setToks(collapsedTFTokens);

      return manasQuery;
    } catch (Exception e) {
      // Any other failure is logged and null is returned.
      logger.log(Level.WARNING, "Problems parsing  manas query", e);
    }

    return null;
  }





  /**
   * Merges tokens with equal text into one new token whose tf counts occurrences; hashes, offset
   * and type come from the first occurrence, and other attributes are not copied. For example, a,
   * b, a gives a with tf 2 and then b with tf 1, in first-seen order.
   */
  @Override
  protected  List<ManasToken> collapseTF(List<ManasToken> tokens) {

     //Collapse into unique tokens with TF's
    List<ManasToken> collapsedTokens = new ArrayList<ManasToken>();
    Map<String, ManasToken> uniqueToks = new HashMap<String, ManasToken>();

    Iterator<ManasToken> iter = tokens.iterator();
    while (iter.hasNext()) {
      ManasToken t = iter.next();
      if (!uniqueToks.containsKey(t.getToken())) {
        ManasToken newTok = new ManasToken();
        newTok.setRawHash(t.getRawHash());
        newTok.setFieldHash(t.getFieldHash());
        newTok.setOffset(t.getOffset());
        newTok.setTf(0f);
        newTok.setTokenType(t.getTokenType());
        newTok.setToken(t.getToken());

        collapsedTokens.add(newTok);
        uniqueToks.put(t.getToken(), newTok);
      }
      ManasToken ut = uniqueToks.get(t.getToken());
      ut.setTf(ut.getTf() + 1f);

    }

    return collapsedTokens;
  }





  /**
   * Same merging, but across fields, with each occurrence adding its field's weight to tf. With
   * title weighted 2.0, a token seen twice in title and once in an unconfigured field gets tf
   * 2*2.0 + 0.5 = 4.5. Fields weighted 0 are skipped entirely. Since HashMap order is unspecified,
   * which field's occurrence supplies the copied hashes and offset is not fixed.
   */
  protected  List<ManasToken> collapseTF(Map<String, List<ManasToken>> termsByField, Map<String, Float> fieldWts) {

     //Collapse into unique tokens with TF's
    List<ManasToken> collapsedTokens = new ArrayList<ManasToken>();
    Map<String, ManasToken> uniqueToks = new HashMap<String, ManasToken>();

     for (Map.Entry<String, List<ManasToken>> entry: termsByField.entrySet()) {


       float fldWt = .5f;        //default for fields not configured for this type
       if (!fieldWts.containsKey(entry.getKey())) {
            logger.warning("Field not supported for this Type (in FieldWtQueryParser) - check configuration - setting to 0.5f");
       }
       else {
           fldWt  = fieldWts.get(entry.getKey());
           if (fldWt == 0f) {
              continue;     //weight=0; - don't Use!!!
           }
       }



        List<ManasToken> tokens= entry.getValue();

        Iterator<ManasToken> iter = tokens.iterator();
        while (iter.hasNext()) {
          ManasToken t = iter.next();
          if (!uniqueToks.containsKey(t.getToken())) {
            ManasToken newTok = new ManasToken();
            newTok.setRawHash(t.getRawHash());
            newTok.setFieldHash(t.getFieldHash());
            newTok.setOffset(t.getOffset());
            newTok.setTf(0f);
            newTok.setTokenType(t.getTokenType());
            newTok.setToken(t.getToken());

            collapsedTokens.add(newTok);
            uniqueToks.put(t.getToken(), newTok);
          }
          ManasToken ut = uniqueToks.get(t.getToken());
          ut.setTf(ut.getTf() + (1f * fldWt));

        }

     }
    
    return collapsedTokens;
  }






  public Map<String, Map<String, Float>> getConfiguredFieldWeightsByType() {
    return configuredFieldWeightsByType;
  }

  /**
   * parse looks the type up in this map without checking the map itself for null, so it must be
   * set before the first parse.
   */
  public void setConfiguredFieldWeightsByType(Map<String, Map<String, Float>> configuredFieldWeightsByType) {
    this.configuredFieldWeightsByType = configuredFieldWeightsByType;
  }
}
