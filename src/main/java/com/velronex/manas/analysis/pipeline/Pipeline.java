/*
 * Runs an ordered chain of Processor objects over one Pallet, and records the pallet's components
 * before each step. A chain is built either by instantiating class names through reflection or by
 * taking a ready list. Both constructors first check a static cache shared by every Pipeline, and
 * on a hit they reuse the cached Processor list itself. excecute stops at the first step that
 * finds the components null or empty.
 */
package com.velronex.manas.analysis.pipeline;

import com.velronex.utility.logging.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Pipeline {
  private static final Logger logger = LogUtil.getLogger();
  /**
   * Keyed by concatenated class names or by a key the caller passes; a hit hands back the stored
   * list, so its processors are shared between pipelines.
   */
  private static Map<String, LinkedList<Processor>> pipelineCache = new HashMap<String, LinkedList<Processor>>();
  
  private LinkedList<Processor> processingPipeline;
  
  public Pipeline(List<String> pipelineClasses) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // No separator is added: ["a.B", "c.D"] becomes "a.Bc.D".
    String pipelineAsStr = listToConcatStr(pipelineClasses);
    if (pipelineCache.containsKey(pipelineAsStr)) {
      processingPipeline = pipelineCache.get(pipelineAsStr);
    } else {
      processingPipeline =  new LinkedList<Processor>();
      for (String className : pipelineClasses) {
        // Each class needs an accessible no-arg constructor, and one that is not a Processor fails
        // with ClassCastException; list order is execution order.
        processingPipeline.add((Processor)Class.forName(className).newInstance());
      }
    }
  }
  
  public Pipeline(LinkedList<Processor> pipelineClasses) {
    this(pipelineClasses, null);
  }
  
  public Pipeline(LinkedList<Processor> pipelineClasses, String pipelineAsStrCacheLookup) {
    // A null key skips the cache, and the given list is used as is.
    if (pipelineAsStrCacheLookup != null && pipelineCache.containsKey(pipelineAsStrCacheLookup)) {
      processingPipeline = pipelineCache.get(pipelineAsStrCacheLookup);
    } else {
      processingPipeline = pipelineClasses;
    }
  }
  
  
  public void excecute(Pallet pallet) {
    for (Processor processor : processingPipeline) {
      // stop as soon as the pallet has no components left
      if (pallet.getComponents() != null && !pallet.getComponents().isEmpty()) {
        if (pallet.getHistorical() == null) {
          pallet.setHistorical(new LinkedList<>());
        }
        // The components are appended before the step runs, so historical gains one entry per
        // executed step, in step order.
        pallet.getHistorical().add(pallet.getComponents());
        logger.log(Level.FINE, "**** START : " + processor.getName() + " ******");
        processor.proccess(pallet);
        logger.log(Level.FINE, "XXXXXXX DONE : " + processor.getName() + " XXXXXXXX");
      } else {
        // Once a step leaves no components, the remaining processors are skipped.
        break;
      }
    }
  }
  
  private String listToConcatStr(List<String> l) {
    StringBuffer buff = new StringBuffer();
    for (String s : l) {
      buff.append(s);
    }
    return buff.toString();
  }
}
