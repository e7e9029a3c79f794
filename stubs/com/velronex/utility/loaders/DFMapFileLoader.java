/*
 * Stand-in for the maker's loader utility, which no registry serves: reads "text<TAB>count" lines
 * (the total under "xxxxxtotalxxxxx") into a map from JenkinsHash.hash(text) to the count.
 */
package com.velronex.utility.loaders;

import com.velronex.utility.JenkinsHash;

import gnu.trove.TLongIntHashMap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class DFMapFileLoader {

  public static TLongIntHashMap getMapFromFileAsHashes(String file) throws IOException {
    return getMapFromFileAsHashes(file, false);
  }

  /**
   * With addPlurals each text also registers its plural guess with the same count: "es" after a
   * trailing "s", else "s".
   */
  public static TLongIntHashMap getMapFromFileAsHashes(String file, boolean addPlurals) throws IOException {
    TLongIntHashMap map = new TLongIntHashMap();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] toks = line.split("\t");
        // lines without a count are skipped
        if (toks.length < 2) {
          continue;
        }
        int count = Integer.parseInt(toks[1].trim());
        map.put(JenkinsHash.hash(toks[0]), count);
        if (addPlurals) {
          map.put(JenkinsHash.hash(toks[0] + (toks[0].endsWith("s") ? "es" : "s")), count);
        }
      }
    }
    return map;
  }
}
