/*
 * Stand-in for the maker's file utility, which no registry serves: one action run on each line
 * that a FileProcessor reads.
 */
package com.velronex.utility;

public interface FileProcessorCommand {

  public void setLine(String line, int lineCount);

  public void invoke() throws Exception;
}
