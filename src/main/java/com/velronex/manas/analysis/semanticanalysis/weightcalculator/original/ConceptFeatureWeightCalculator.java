package com.velronex.manas.analysis.semanticanalysis.weightcalculator.original;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class is the original WeightCalculator for Concept Features
 */
public class ConceptFeatureWeightCalculator implements WeightCalculator {

  private static final Logger logger = LogUtil.getLogger();

  /**
   * These fields are never read; weightAndNormalize reads the totals into locals of the same names
   * on every call.
   */
  private int numTotalDocs = 0;
  private int numTotalNGramDocs = 0;

  @Override
  public void weightAndNormalize(List<ManasToken> tokens,TLongIntHashMap dfMap, TLongIntHashMap ngramMap,StringBuffer debugInfo) throws IOException {
    // The parallel arrays are filled in the list's iteration order, and the second loop relies on
    // the same order to match payloads[i] back to each token.
    long[] rawhashes = new long[tokens.size()];
    long[] fieldhashes = new long[tokens.size()];
    long[] payloads		= new long[tokens.size()];
    boolean[] passthrough = new boolean[tokens.size()];
    float[] tfs = new float[tokens.size()];
    String[] tokVals=new String[tokens.size()];
    int i=0;
    for(Iterator<ManasToken> iter=tokens.iterator();iter.hasNext();){
      ManasToken tok=iter.next();
      rawhashes[i]=tok.getRawHash();
      fieldhashes[i]=tok.getFieldHash();
      tfs[i]=tok.getTf();
      tokVals[i]=tok.getToken();
      passthrough[i]=tok.isPassThroughPayload();
      i++;
    }
    // Passthrough tokens come back with their tf, truncated, as the weight.
    weightAndNormalize(fieldhashes, rawhashes, payloads,tokVals,passthrough, tfs,dfMap, ngramMap, debugInfo);
    i=0;
    for(Iterator<ManasToken> iter=tokens.iterator();iter.hasNext();){
      ManasToken tok=iter.next();
      // Setting wts after adjusting for magnification
      tok.setWt(payloads[i]*tok.getBoost());
      i++;
    }
  }

  /**
   * This method calculates the weights for each feature passed in<br>.
   * cosine normalization is used, tfCalc is currently (1+tf), idfCalc is log(#docs/df+1)+1<br>
   * passthrough features are excluded from normalization<br>
   *
   * 	@throws IOException
   */
  @Override
  public void weightAndNormalize(long[] fieldhashes,long[] rawhashes,long[] payloads,String[]tokVals,boolean[] passthrough,float[] tfs,TLongIntHashMap dfMap,TLongIntHashMap ngramMap,StringBuffer debugInfo) throws IOException {

    double[] intermediateWeights=new double[payloads.length];

    if (dfMap == null) {
      throw new IOException("dfMap is null- probably never loaded the file (look for an exception during initialization involving df.txt)");
    }
    if (ngramMap == null) {
      throw new IOException("ngramMap is null- probably never loaded the file (look for an exception during initialization involving ngram.txt)");
    }

    // The corpus totals live in the maps under a reserved key; a map without that key yields 0,
    // which makes every idf negative infinity.
    int numTotalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
    int numTotalNGramDocs=ngramMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));

    // The order matters: normalize needs the raw weights, and multiply needs the normalized ones.
    weight(fieldhashes,rawhashes,tfs,tokVals,passthrough,intermediateWeights,dfMap, ngramMap, numTotalDocs,numTotalNGramDocs);

    normalize(intermediateWeights,tokVals,passthrough);

    multiply(payloads,intermediateWeights,tokVals,passthrough);

  }

  /**
   * Multiplies the normalized weights by a constant and stores the integer portion in long[] payloads
   * (passthrough payloads take their tf unscaled)
   */
  protected void multiply(long[] payloads, double[] intermediateWeights,String[] tokVals,boolean[] passthrough){
    for(int i=0;i<payloads.length;i++) {
      if(!passthrough[i]) {
        // The cast truncates, so normalized weights of 0.4479 and 0.9999 give 447 and 999; values
        // below 0.001 become 0.
        payloads[i]=(int)(intermediateWeights[i]*1000);
      } else {
        payloads[i]=(int)intermediateWeights[i];
      }
    }
  }

  /**
   * tf calculation function- broken out for subclasses to easily perform Hybridization
   */
  protected double tfCalc(double TF,int numFeatures) {
    // With tf 3 this gives 4; the feature count is ignored here.
    return (1+TF);
  }

  /**
   * handles cosine normalization<br>
   */
  protected void normalize(double[] iwts,String[] tokVals,boolean[] passthrough) {
    // If every non-passthrough weight is 0, or there are none, the norm is 0 and each division
    // gives NaN.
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
    // With 1000 docs and DF 9 this is ln(100)+1, about 5.61; a DF at or above numDocs drives the
    // result to 1 or below.
    return Math.log(((double)numDocs)/(DF+1))+1;
  }

  /**
   * return toal length of doc by summing payload array <br>
   */
  protected int docLength(long[] payloads){
    int docLength=0;
    for(int i=0;i<payloads.length;i++) {
      // The sum is kept in an int, so a total beyond the int range wraps around.
      docLength+=payloads[i];
    }
    return docLength;
  }

  /**
   * weights all tokens and ngrams based on df and tf stats in map and logic<br>
   */
  protected void weight(long[] fieldhashes, long[] rawhashes, float[] tfs,String[] tokVals,boolean[] passthrough,double[] intermediateWeights,TLongIntHashMap dfMap,TLongIntHashMap ngramMap,int numTotalDocs, int numTotalNGramDocs) {

    int numFeautures=rawhashes.length;
    boolean isPhrase = false;
    for(int i=0;i<numFeautures;i++) {
      // Passthrough tokens keep their raw tf as the weight and are left out of the norm.
      if(passthrough[i]){
        intermediateWeights[i]=tfs[i];
      }else{
        isPhrase=false;
        // A token found in neither map is weighted as if it occurred in 10 documents of the plain
        // total.
        int DF = 10;
        int totaldocs=numTotalDocs;
        // dfMap is checked first, so a hash present in both maps is weighted as a plain token, not
        // a phrase.
        if(dfMap.containsKey(rawhashes[i])){
          DF=dfMap.get(rawhashes[i]);
        }else if(ngramMap.containsKey(rawhashes[i])){
          DF=ngramMap.get(rawhashes[i]);
          isPhrase=true;
          totaldocs=numTotalNGramDocs;
        }

        double wt = idfCalc(totaldocs,DF) * tfCalc(tfs[i],numFeautures);
        if(isPhrase){
          // Phrases matched in ngramMap get 80% of their computed weight before normalization.
          wt*=.8;
        }
        intermediateWeights[i] = wt;
      }
    }
  }

}
