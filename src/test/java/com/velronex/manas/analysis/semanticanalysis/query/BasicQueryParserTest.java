package com.velronex.manas.analysis.semanticanalysis.query;

import static com.velronex.manas.analysis.semanticanalysis.query.Queries.output;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronex.utility.JenkinsHash;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class BasicQueryParserTest {

  @Test
  public void parseToolPrintsEveryWeightedToken() throws Exception {
    String out = output(() -> BasicQueryParser.main(new String[] { "data/df.txt", "data/ngram.txt", "we accept credit card payments" }));
    // the stop word "we" is gone, "payments" is stemmed, "credit card" is an n-gram of data/ngram.txt
    String[] lines = out.trim().split("\n");
    assertEquals(5, lines.length);
    assertTrue(out.contains("t:__credit card " + JenkinsHash.hash("credit card") + " "));
    Matcher m = Pattern.compile("t:foo__payment (\\d+) (\\d+\\.\\d+)").matcher(out);
    assertTrue(m.find());
    assertEquals(JenkinsHash.hash("foo__payment"), Long.parseLong(m.group(1)));
    assertTrue(Float.parseFloat(m.group(2)) > 0);
  }

  @Test
  public void withoutArgumentItPrintsUsage() throws Exception {
    assertTrue(output(() -> BasicQueryParser.main(new String[0])).startsWith("Useage:"));
  }
}
