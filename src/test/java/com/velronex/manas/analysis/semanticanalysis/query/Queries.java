/*
 * Builds SearchTerm and SearchQuery objects through their setters, builds field-weight maps keyed
 * by a query type, finds a token in a list by its text, and captures what a block of code prints
 * to System.out. The test classes in this package import these helpers statically.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.data.pojos.SearchTerm;
import com.velronex.management.manas.shared.values.ManasToken;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helpers: queries built as a caller builds them, and token look-ups.
 */
public class Queries {

  public static SearchTerm term(String name, String value) {
    SearchTerm term = new SearchTerm();
    term.setName(name);
    term.setValue(value);
    return term;
  }

  public static SearchQuery query(String id, SearchTerm... terms) {
    SearchQuery query = new SearchQuery();
    query.setId(id);
    // Arrays.asList returns a fixed-size list backed by the varargs array. With no terms the list
    // is empty, not null.
    query.setTerms(Arrays.asList(terms));
    return query;
  }

  /** Field weights for one type: name, weight, name, weight, ... */
  public static Map<String, Map<String, Float>> weights(String type, Object... fieldsAndWeights) {
    Map<String, Float> fieldWts = new HashMap<String, Float>();
    // Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException at i + 1,
    // and a non-String name throws ClassCastException. Any Number is accepted as a weight, so the
    // double 1.0 is stored as 1.0f.
    for (int i = 0; i < fieldsAndWeights.length; i += 2) {
      fieldWts.put((String) fieldsAndWeights[i], ((Number) fieldsAndWeights[i + 1]).floatValue());
    }
    Map<String, Map<String, Float>> byType = new HashMap<String, Map<String, Float>>();
    byType.put(type, fieldWts);
    return byType;
  }

  /** The first token with this text, or null. */
  public static ManasToken find(List<ManasToken> toks, String token) {
    for (ManasToken t : toks) {
      // Because equals is called on the searched text, a token whose text is null is simply
      // skipped. A null search text would throw NullPointerException.
      if (token.equals(t.getToken())) {
        return t;
      }
    }
    return null;
  }

  public interface Program {
    void run() throws Exception;
  }

  /** What a program prints to System.out while it runs. */
  public static String output(Program program) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The capturing stream flushes automatically. The finally block restores the console even if
    // the program throws. In that case the exception propagates and the captured text is never
    // returned.
    System.setOut(new PrintStream(buffer, true));
    try {
      program.run();
    } finally {
      System.setOut(out);
    }
    // Decodes the captured bytes with the platform default charset.
    return buffer.toString();
  }
}
