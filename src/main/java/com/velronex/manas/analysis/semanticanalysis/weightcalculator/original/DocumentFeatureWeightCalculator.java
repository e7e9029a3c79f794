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
 * This class is the original WeightCalculator for Document Features (used for similarity)<br>
 *
 */
public class DocumentFeatureWeightCalculator implements WeightCalculator{
  private static final Logger logger = LogUtil.getLogger();

  /**
   * This field is reassigned on every call and used by weight, so one instance must not run calls
   * concurrently with different maps.
   */
  private TLongIntHashMap dfMap;
  /**
   * The total is cached per instance after the first non-zero read, and read again when a later
   * call passes a different dfMap.
   */
  private int numTotalDocs = 0;
  private TLongIntHashMap numTotalDocsCachedFrom;

  @Override
  public void weightAndNormalize(List<ManasToken> tokens, TLongIntHashMap dfMap, TLongIntHashMap ngramMap, StringBuffer debugInfo)	throws IOException {
    long[] fieldhashes = new long[tokens.size()];
    long[] rawhashes = new long[tokens.size()];
    long[] payloads		= new long[tokens.size()];
    float[] tfs = new float[tokens.size()];
    boolean[] passthrough = new boolean[tokens.size()];
    String[] tokVals = new String[tokens.size()];
    int i=0;
    for(Iterator<ManasToken> iter=tokens.iterator();iter.hasNext();){
      ManasToken tok=iter.next();
      tokVals[i]=tok.getToken();
      rawhashes[i]=tok.getRawHash();
      fieldhashes[i]=tok.getFieldHash();
      tfs[i]=tok.getTf();
      passthrough[i]=tok.isPassThroughPayload();
      i++;
    }
    weightAndNormalize(fieldhashes, rawhashes, payloads,tokVals,passthrough, tfs,dfMap, ngramMap, debugInfo);
    i=0;
    for(Iterator<ManasToken> iter=tokens.iterator();iter.hasNext();){
      ManasToken tok=iter.next();
      // Setting wts after adjusting for magnification
      tok.setWt(payloads[i]*tok.getBoost());
      i++;
    }
  }

  @Override
  public void weightAndNormalize(long[] fieldhashes,long[] rawhashes,long[] payloads, String[] tokVals,boolean[] passthrough,float[] tfs,TLongIntHashMap dfMap,TLongIntHashMap ngramMap,StringBuffer debugInfo) throws IOException{
    // Stored before the null check, so a null map is kept in the field even though the call then
    // throws.
    this.dfMap = dfMap;

    double[] intermediateWeights=new double[payloads.length];

    if (dfMap == null) {
      throw new IOException("dfMap is null- probably never loaded the file (look for an exception during initialization involving df.txt)");
    }

    // the document total is read once per map and cached
    if(numTotalDocs == 0 || numTotalDocsCachedFrom != dfMap) {
      numTotalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
      numTotalDocsCachedFrom = dfMap;
    }

    weight(fieldhashes,rawhashes,tfs,tokVals,passthrough,intermediateWeights);

    normalize(intermediateWeights,tokVals,passthrough);

    multiply(payloads,intermediateWeights,tokVals,passthrough);
  }

  /**
   * Stores the weights in long[] payloads: passthrough weights as is, the others (cosine normalized) after mutliplying by a constant
   * to get the integer portion
   */
  protected void multiply(long[] payloads, double[] intermediateWeights,String[] tokVals,boolean[] passthrough){
    for(int i=0;i<payloads.length;i++) {
      if(passthrough[i]){
        // Passthrough tf values go out unscaled and truncated, e.g. tf 2.7 becomes 2.
        payloads[i]=(int)intermediateWeights[i];
      }else{
        payloads[i]=(int)(intermediateWeights[i]*1000);
      }
    }
  }

  /**
   * tf calculation function- broken out for subclasses to easily perform Hybridization
   */
  protected double tfCalc(double TF,int numFeatures) {
    if(TF>4){TF=4;}	// tf is capped at 4
    // tf 1 gives 1, tf 4 or more gives 1+ln 4, about 2.39; a tf of 0 gives negative infinity.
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
    return Math.log(((double)numDocs)/(DF+1))+1;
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
   * weights all tokens based on df and tf stats in map and logic
   */
  protected void weight(long[] fieldhashes, long[] rawhashes, float[] tfs,String[] tokVals,boolean[] passthrough,double[] intermediateWeights) {

    int numFeautures=rawhashes.length;

    for(int i=0;i<numFeautures;i++) {
      if(passthrough[i]){
        intermediateWeights[i]=tfs[i];
      }else{
        // Tokens without an entry use DF 10 against the cached total.
        int DF = 10;
        // tokens missing from dfMap keep the default DF
        if(dfMap.containsKey(rawhashes[i])){
          DF=dfMap.get(rawhashes[i]);
        }
        double wt = idfCalc(numTotalDocs,DF) * tfCalc(tfs[i],numFeautures);
        intermediateWeights[i] = wt;
      }
    }
  }

}
