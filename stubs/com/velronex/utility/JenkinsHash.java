/*
 * Stand-in for the maker's hash utility, which no registry serves: Bob Jenkins' hash of a string's
 * UTF-8 bytes, computed by Hadoop's implementation and returned as a non-negative long.
 */
package com.velronex.utility;

import java.nio.charset.StandardCharsets;

import org.apache.hadoop.util.hash.Hash;

public class JenkinsHash {

  private static final Hash JENKINS = org.apache.hadoop.util.hash.JenkinsHash.getInstance();

  public static long hash(String s) {
    return JENKINS.hash(s.getBytes(StandardCharsets.UTF_8)) & 0xFFFFFFFFL;
  }
}
