/*
 * Stand-in for the maker's file utility, which no registry serves: reads a file or stream line by
 * line in the given encoding and, for each line counted from 0, calls setLine and then invoke on
 * every command.
 */
package com.velronex.utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class FileProcessor {

  public void processFile(String file, List<FileProcessorCommand> commands, String encoding, boolean skipHeader) throws Exception {
    try (InputStream in = new FileInputStream(file)) {
      processFile(in, commands, encoding, skipHeader);
    }
  }

  /**
   * With skipHeader the first line is read and not handed to the commands.
   */
  public void processFile(InputStream in, List<FileProcessorCommand> commands, String encoding, boolean skipHeader) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
    if (skipHeader) {
      reader.readLine();
    }
    String line;
    int lineCount = 0;
    while ((line = reader.readLine()) != null) {
      for (FileProcessorCommand command : commands) {
        command.setLine(line, lineCount);
        command.invoke();
      }
      lineCount++;
    }
  }
}
