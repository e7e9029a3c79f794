/*
 * Console tool that loads an ExtractConcepts from a dictionary file and gathers lines from
 * standard input into a buffer. A line containing xxx runs extraction on the buffered text and
 * prints each entity's text, type and weight. The buffer is then cleared, and end of input ends
 * the loop.
 */
package com.velronex.manas.analysis.semanticanalysis.entityextraction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class EntityExtractionCLI {

  public void start(String dictionaryFile){
    ExtractConcepts concepts = new ExtractConcepts(dictionaryFile);
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    StringBuffer multiline = new StringBuffer();
    String query;
    while(true){
      System.out.print("('xxx' submits)> ");
      try {
        query = br.readLine();
        // end of input
        if (query == null)
          return;
        // The whole submitting line is discarded, including any text before xxx on it.
        if(query.contains("xxx")) {
          List<Entity> entities = concepts.extract(multiline.toString());
          for(Entity e: entities){
            if((e != null) && (e.getText() != null) && (e.getType() != null)) 
              System.out.println("["+e.getText()+"]  ["+e.getType()+"]   ["+e.getWeight()+"]");
          }
          multiline = new StringBuffer();
          continue;
        }
        // The leading space keeps the last word of one line apart from the first word of the next.
        multiline.append(" "+query);
      } catch (IOException ex) {
        // Errors are printed and the loop goes on; the buffer is cleared only after a successful
        // extraction.
        ex.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  public static void main(String [] args){
    EntityExtractionCLI cli = new EntityExtractionCLI();
    // args[0] must be present; it is passed straight to ExtractConcepts as the dictionary path.
    cli.start(args[0]);
  }


}
