/*
 * One pipeline step that changes a Pallet in place; its name labels the log lines.
 */
package com.velronex.manas.analysis.pipeline;

public interface Processor {

  public void proccess(Pallet pallet);
  public String getName();
}
