/*
 * Runs BasicQueryParser's command-line tool and its parse method over data/df.txt and
 * data/ngram.txt, checking which tokens come out and how they are marked. It also checks that
 * ParagraphQueryParser counts a title term three times and turns a url term into no token.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import static com.velronex.manas.analysis.semanticanalysis.query.Queries.find;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.output;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.query;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.term;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;

import com.velronex.utility.loaders.DFMapFileLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class BasicQueryParserTest {

  @Test
  public void parseToolPrintsEveryWeightedToken() throws Exception {
    // The arguments are the df file, the n-gram file and the text to parse.
    String out = output(() -> BasicQueryParser.main(new String[] { "data/df.txt", "data/ngram.txt", "we accept credit card payments" }));
    // the stop word "we" is gone, "payments" is stemmed, "credit card" is an n-gram of data/ngram.txt
    String[] lines = out.trim().split("\n");
    // The five lines are for accept, credit, card, payment and the n-gram "credit card".
    assertEquals(5, lines.length);
    // Each line reads "t:", the token, its hash and its weight. The n-gram's hash is of its text
    // without the "__" prefix.
    assertTrue(out.contains("t:__credit card " + JenkinsHash.hash("credit card") + " "));
    // Word tokens carry the "foo__" prefix, and their hash covers the whole prefixed token.
    Matcher m = Pattern.compile("t:foo__payment (\\d+) (\\d+\\.\\d+)").matcher(out);
    assertTrue(m.find());
    assertEquals(JenkinsHash.hash("foo__payment"), Long.parseLong(m.group(1)));
    assertTrue(Float.parseFloat(m.group(2)) > 0);
  }

  @Test
  public void withoutArgumentItPrintsUsage() throws Exception {
    // The usage text starts with "Useage:", as the tool prints it.
    assertTrue(output(() -> BasicQueryParser.main(new String[0])).startsWith("Useage:"));
  }

  @Test
  public void parseOfASearchQueryWeighsTheFirstTermsWordsNgramsAndShingles() throws Exception {
    BasicQueryParser parser = new BasicQueryParser("data/df.txt", "data/ngram.txt");
    // The "other" term is ignored, so "bank" and "loan" appear nowhere among the tokens.
    InternalManasQuery q = parser.parse(query("q", term("text", "We accept credit card payments"), term("other", "bank loan")), false, false);
    List<String> tokens = new ArrayList<String>();
    for (ManasToken t : q.getToks()) {
      tokens.add(t.getToken());
      assertTrue(t.getWt() > 0);
    }
    Collections.sort(tokens);
    // Sorting makes the check independent of token order.
    assertEquals("[__credit card, foo__accept, foo__card, foo__credit, foo__payment]", tokens.toString());
    assertEquals(ManasToken.ManasTokenType.NGRAM, find(q.getToks(), "__credit card").getTokenType());
    // Without fields, every token is grouped under the field "UNDEFINED".
    assertEquals(q.getToks(), q.getTermsByField().get("UNDEFINED"));
    // five words with "we" (the shingle parser keeps it), two windows of four
    assertEquals(2, q.getShingles().size());

    // With its last flag true, parse builds no shingles at all, and the list is null rather than
    // empty.
    assertNull(parser.parse(query("q", term("text", "we accept credit card payments")), "ANY", false, true).getShingles());
  }

  @Test
  public void paragraphParserCountsTheTitleThriceAndLeavesUrlsOut() throws Exception {
    // The df and n-gram maps are loaded as hash maps up front, the n-gram one with the extra true
    // flag, and the two paths are passed as well.
    ParagraphQueryParser parser = new ParagraphQueryParser(DFMapFileLoader.getMapFromFileAsHashes("data/df.txt"),
        DFMapFileLoader.getMapFromFileAsHashes("data/ngram.txt", true), "data/df.txt", "data/ngram.txt");
    // neither word is in data/df.txt, so both have the same df
    InternalManasQuery q = parser.parse(query("q", term("title", "zebra"), term("body", "yak"), term("url", "http://zoo.example/okapi")), false, false);
    // Appearing once in the title, "zebra" gets tf 3. With equal dfs, that is what lifts its
    // weight above "yak".
    assertEquals(3f, find(q.getToks(), "foo__zebra").getTf(), 0f);
    assertTrue(find(q.getToks(), "foo__zebra").getWt() > find(q.getToks(), "foo__yak").getWt());
    // Only zebra and yak remain; the url term adds no token.
    assertEquals(2, q.getToks().size());
  }
}
