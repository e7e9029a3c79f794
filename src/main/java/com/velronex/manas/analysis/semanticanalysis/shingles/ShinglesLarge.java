package com.velronex.manas.analysis.semanticanalysis.shingles;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Breaks a token list into overlapping word shingles (n-grams of tokens) and hashes each shingle
 *  to a long value.
 *  @return List<Shingle> holding the hash and the text of each shingle
 */
public class ShinglesLarge {
    int shinglesize;

    private static final long MAX_VALUE=65535;

    /**
     * @param toks tokens to shingle
     * @param shinglesize number of tokens per shingle
     */
    public List<Shingle> shingle(List<ManasToken> toks,int shinglesize) {
        List<Shingle> shingles=new ArrayList(); 
        // Stored on the instance, so concurrent calls on one object overwrite each other's size.
        this.shinglesize=shinglesize;
        try { 

            int numtoks=toks.size(); 
            LinkedList<ManasToken> lastNTokens=new LinkedList<ManasToken>();  
            // The empty seed token takes one window slot until the first slide, so that slide emits
            // the first full shingle of shinglesize real tokens.
            lastNTokens.addLast (new ManasToken()); // seed the window with an empty token
            Iterator<ManasToken> iter =toks.iterator();
            while (iter.hasNext()){
                ManasToken t=iter.next();
                if (lastNTokens.size()  < shinglesize) {
                    lastNTokens.addLast(t); 
                    // Compares against the real tokens, without the seed, so a list shorter than
                    // shinglesize returns one shingle of the seed plus all tokens.
                    if (numtoks == lastNTokens.size() - 1) {
                        // No field prefix is used, so the shingle text is just the space-joined
                        // tokens.
                        shingles.add(hashTokens(lastNTokens,null));   
                        return shingles;
                    }
                } else {
                    // Each slide emits one shingle, so n tokens and size k give n-k+1 shingles.
                    lastNTokens.removeFirst();
                    lastNTokens.addLast(t);  
                    shingles.add(hashTokens(lastNTokens,null)); 
                    if (numtoks == lastNTokens.size()) {
                        return shingles;
                    }
                }
            }
            return shingles;
        } catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /** hashTokens joins the token texts with single spaces and hashes the result.
     * @param tokens tokens of one shingle
     * @param useField optional field name; when set, the text is prefixed with it and "__"
     * @return Shingle holds the hash and the text
     */
    protected Shingle hashTokens(List<ManasToken> tokens,String useField) {
        StringBuffer shingleStr=new StringBuffer();
        Iterator<ManasToken> iter=tokens.iterator();
        while (iter.hasNext()) {
            ManasToken t = iter.next(); 
            String term=t.getToken();
            // The raw token, when present, replaces the normalized token in both the hash and the
            // stored text.
            if (t.getRawToken()!=null) term=t.getRawToken(); // prefer the raw token when present
            if (shingleStr.length()>0) {
                shingleStr.append(" ");
            }
            shingleStr.append(term);
        }
        long hash=0;
        // The field prefix goes into both the hash and the text, so the same words under different
        // fields hash differently.
        if (useField!=null){
            hash=hash(useField+"__"+shingleStr.toString());
        } else {
            hash=hash(shingleStr.toString());
        }

        Shingle s=new Shingle();
        s.setHash(hash);
        if (useField!=null){
            s.setText(useField+"__"+shingleStr.toString());
        } else {
            s.setText(shingleStr.toString());
        }
        return s;
    }

    /**
     * @param s 
     * @return shingle hash of the string, the Jenkins hash as a long
     */
    protected long hash(String s) {
        return JenkinsHash.hash(s);
    }

}
