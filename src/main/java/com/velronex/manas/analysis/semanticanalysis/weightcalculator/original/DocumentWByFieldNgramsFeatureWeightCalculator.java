package com.velronex.manas.analysis.semanticanalysis.weightcalculator.original;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class is a WeightCalculator for Document Features (used for similarity)<br>
 *
 * The features are grouped by field, taken as the part of the token before the first "_", and each group
 * is weighted and normalized on its own by weightAndNormalizeForField.
 */
public class DocumentWByFieldNgramsFeatureWeightCalculator implements WeightCalculator{
  private static final Logger logger = LogUtil.getLogger();

  /**
   * Both map fields are overwritten on every field group.
   */
  private TLongIntHashMap dfMap;
  private TLongIntHashMap ngramMap;

  @Override
  public void weightAndNormalize(List<ManasToken> tokens, TLongIntHashMap dfMap, TLongIntHashMap ngramMap, StringBuffer debugInfo) throws IOException {
    long[] rawhashes 	= new long[tokens.size()];
    long[] fieldhashes	= new long[tokens.size()];
    long[] payloads		= new long[tokens.size()];
    String[] tokensVal  = new String[tokens.size()];
    boolean[] passthrough = new boolean[tokens.size()];
    float[] tfs = new float[tokens.size()];
    int i=0;
    for(Iterator<ManasToken> iter=tokens.iterator();iter.hasNext();){
      ManasToken tok=iter.next();
      rawhashes[i]=tok.getRawHash();
      fieldhashes[i]=tok.getFieldHash();
      tfs[i]=tok.getTf();
      tokensVal[i]=tok.getToken();
      passthrough[i]=tok.isPassThroughPayload();
      i++;
    }
    weightAndNormalize(fieldhashes, rawhashes, payloads,tokensVal,passthrough, tfs,dfMap, ngramMap, debugInfo);
    // Copy payload values back to the tokens
    i=0;
    for(Iterator<ManasToken> iter=tokens.iterator();iter.hasNext();){
      ManasToken tok=iter.next();
      // Setting wts after adjusting for magnification
      tok.setWt(payloads[i]*tok.getBoost());
      i++;
    }
  }
  /**
   * This method calculates the weights for each feature passed in,
   * grouping the features by field and weighting each field separately.
   */
  @Override
  public void weightAndNormalize(long[] fieldhashes, long[] rawhashes, long[] payloads, String[] tokVals, boolean[] passthrough, float[] tfs, TLongIntHashMap dfMap, TLongIntHashMap ngramMap, StringBuffer debugInfo) throws IOException {
    Map<String,List<Integer>> fieldToOffset = new HashMap<String, List<Integer>>();
    for(int i = 0; i < fieldhashes.length; i++) {
      // The field is the part before the first "_"; a token without "_" forms a group keyed by the
      // whole token, and a null token value throws here.
      String field = tokVals[i].split("_")[0];
      if(!fieldToOffset.containsKey(field)){
        fieldToOffset.put(field, new ArrayList<Integer>());
      }
      fieldToOffset.get(field).add(i);
    }
    // Each field is normalized on its own, so every field's non-passthrough weights form a
    // separate unit vector before scaling.
    for(Map.Entry<String,List<Integer>> e : fieldToOffset.entrySet()){
      long[] fieldhashesForField = new long[e.getValue().size()];
      long[] rawhashesForField = new long[e.getValue().size()];
      long[] payloadsForField = new long[e.getValue().size()];
      String[] tokValsForField = new String[e.getValue().size()];
      boolean[] passthroughForField = new boolean[e.getValue().size()];
      float[] tfsForField = new float[e.getValue().size()];

      for(int i = 0; i < e.getValue().size(); i++) {
        fieldhashesForField[i] = fieldhashes[e.getValue().get(i)];
        rawhashesForField[i] = rawhashes[e.getValue().get(i)];
        // Only payloads and tfs are copied back after the call; changes to the other per-field
        // arrays are dropped.
        payloadsForField[i] = payloads[e.getValue().get(i)];
        tokValsForField[i] = tokVals[e.getValue().get(i)];
        passthroughForField[i] = passthrough[e.getValue().get(i)];
        tfsForField[i] = tfs[e.getValue().get(i)];
        fieldhashesForField[i] = fieldhashes[e.getValue().get(i)];
      }
      weightAndNormalizeForField(fieldhashesForField,rawhashesForField,payloadsForField,tokValsForField,passthroughForField,tfsForField,dfMap,ngramMap,debugInfo);
      for(int i = 0; i < rawhashesForField.length; i++){
        payloads[e.getValue().get(i)] = payloadsForField[i];
        tfs[e.getValue().get(i)] = tfsForField[i];
      }
    }
  }

  /**
   * Weights and normalizes the features of a single field.
   *
   */
  public void weightAndNormalizeForField(long[] fieldhashes,long[] rawhashes,long[] payloads, String[] tokVals,boolean[] passthrough,float[] tfs,TLongIntHashMap dfMap,TLongIntHashMap ngramMap,StringBuffer debugInfo) throws IOException{
    this.dfMap = dfMap;
    this.ngramMap = ngramMap;

    double[] intermediateWeights=new double[payloads.length];

    if (dfMap == null) {
      throw new IOException("dfMap is null- probably never loaded the file (look for an exception during initialization involving df.txt)");
    }

    if(ngramMap==null)
    {
      throw new IOException("ngramMap is null- probably never loaded the file (look for an exception during initialization involving ngram.txt)");
    }

    // Unlike the other calculators, a missing plain total is rejected up front instead of
    // producing infinite idfs.
    int numTotalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
    if(numTotalDocs == 0) {
      throw new IOException("Could not load doc total from dfMap");
    }

    // A zero ngram total is only an error once some token is actually looked up in ngramMap.
    int numTotalNGramDocs=ngramMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));

    weight(fieldhashes,rawhashes,tokVals,passthrough,tfs,intermediateWeights,numTotalDocs,numTotalNGramDocs);

    normalize(intermediateWeights,tokVals,passthrough);

    multiply(payloads,intermediateWeights,tokVals,passthrough);
  }

  /**
   * Stores the weights in long[] payloads: passthrough weights as is, the others (cosine normalized) after mutliplying by a constant
   */
  protected void multiply(long[] payloads, double[] intermediateWeights,String[] tokVals,boolean[] passthrough){
    for(int i=0;i<payloads.length;i++) {
      if(passthrough[i]){
        payloads[i]=(int)intermediateWeights[i];
      }else{
        payloads[i]=(int)(intermediateWeights[i]*1000);
      }
    }
  }

  /**
   * tf calculation function- broken out for subclasses to easily perform Hybridization
   * USING LOG(TF) for doc-doc similarity
   */
  protected double tfCalc(double TF,int numFeatures){
    if(TF>4){TF=4;}	// tf is capped at 4
    return 1+Math.log(TF);
  }

  /**
   * handles cosine normalization
   */
  protected void normalize(double[] iwts,String[] tokVals,boolean[] passthrough){
    double norm=getNorm(iwts,tokVals,passthrough);

    for(int i=0;i<iwts.length;i++) {
      if(!passthrough[i]) {
        double newValue = iwts[i]/norm;
        iwts[i]=newValue;
      }
    }
  }

  /**
   * return correct norm
   */
  protected double getNorm(double[] iwts,String[] tokVals,boolean[] passthrough){
    double norm=0;
    for(int i=0;i<iwts.length;i++) {
      if(!passthrough[i]) {
        double value=iwts[i];
        norm+=value*value;
      }
    }
    return Math.sqrt(norm);
  }

  /**
   * idf calculation function in separate method for easy overriding
   */
  protected double idfCalc(long numDocs, long DF){
    return Math.log(((double)numDocs)/((double)(DF+1)))+1;
  }

  /**
   * return toal length of doc by summing payload array
   */
  protected int docLength(long[] payloads){
    int docLength=0;
    for(int i=0;i<payloads.length;i++) {
      docLength+=payloads[i];
    }
    return docLength;
  }

  /**
   * weights all tokens and ngrams based on df and tf stats in map and logic
   */
  protected void weight(long[] fieldhashes, long[] rawhashes, String[] tokVals, boolean[] passthrough, float[] tfs,double[] intermediateWeights,int numTotalDocs, int numTotalNGramDocs) throws IOException{

    int numFeautures=rawhashes.length;
    boolean isPhrase = false;

    for(int i=0;i<numFeautures;i++) {
      if(passthrough[i]){
        intermediateWeights[i]=tfs[i];
      }else{
        isPhrase=false;
        int DF = 10;
        int totaldocs=numTotalDocs;
        long altHash=0;
        // the part after "__" is hashed as a fallback lookup key
        if(tokVals[i]!=null&&tokVals[i].contains("_")){
          String[] toks=tokVals[i].split("__");
          if(toks.length==2){
            String altS=toks[1];
            if(altS!=null&&altS.length()>0){
              // A hash that is not positive is treated as no fallback key.
              altHash=JenkinsHash.hash(altS);
            }
          }
        }

        // tokens missing from both maps keep the default DF
        if (dfMap.containsKey(rawhashes[i])) {
          DF = dfMap.get(rawhashes[i]);
        }
        else if ((altHash>0)&&dfMap.containsKey(altHash)){
          DF = dfMap.get(altHash);
        }
        else if (ngramMap.containsKey(rawhashes[i])) {
          if (numTotalNGramDocs == 0) {
            throw new IOException("Could not load doc total from ngramMap");
          } else {
            DF = ngramMap.get(rawhashes[i]);
            isPhrase = true;
            totaldocs = numTotalNGramDocs;
          }
        }
        else if (ngramMap.containsKey(altHash)) {
          if (numTotalNGramDocs == 0) {
            throw new IOException("Could not load doc total from ngramMap");
          } else {
            DF = ngramMap.get(altHash);
            isPhrase = true;
            totaldocs = numTotalNGramDocs;
          }
        }

        double wt = idfCalc(totaldocs,DF) * tfCalc(tfs[i],numFeautures);
        if(isPhrase){
          // As with plain phrase matches, ngram hits through either key get 80% weight.
          wt*=.8;
        }
        intermediateWeights[i] = wt;
      }

    }
  }
}
