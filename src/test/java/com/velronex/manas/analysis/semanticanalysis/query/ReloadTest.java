/*
 * Checks that parsers notice edited data files: df and ngram files for BasicQueryParser, and a
 * concepts dictionary for the two extracted-concept field-weight parsers. Each test copies files
 * from the data folder into a temporary folder and parses once. It then rewrites a file with a
 * later modification time and parses again until the expected token appears or the time limit runs
 * out. Before every such parse the test sets the parser's lastCheckTimeStamp to 0, so the parser
 * checks the files right away instead of waiting out its interval.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import static com.velronex.manas.analysis.semanticanalysis.query.Queries.find;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.query;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.term;
import static com.velronex.manas.analysis.semanticanalysis.query.Queries.weights;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.management.manas.shared.values.ManasToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReloadTest {

  /**
   * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so the rewrites
   * never touch the files under data.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  interface Parse {
    InternalManasQuery run() throws Exception;
  }

  private File copy(String name) throws Exception {
    File copy = folder.newFile(name);
    // REPLACE_EXISTING is needed because newFile has already created an empty file at this path.
    // Without it, Files.copy throws FileAlreadyExistsException.
    Files.copy(new File("data", name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return copy;
  }

  /** Rewrites the file with a later modification time than it had. */
  private static void rewrite(File file, String text, boolean append) throws Exception {
    long before = file.lastModified();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8),
        append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    // The time is set explicitly, 10 s past the old one, so the change counts as newer even when
    // the write lands within the file system's timestamp resolution of the copy.
    file.setLastModified(before + 10000);
  }

  /** Parses, with the 30-second window moved back each time, until the token shows (at most 10 s). */
  private static List<ManasToken> parseUntil(BasicQueryParser parser, Parse parse, String token) throws Exception {
    return parseUntil(parser, parse, toks -> find(toks, token) != null);
  }

  private static List<ManasToken> parseUntil(BasicQueryParser parser, Parse parse, Predicate<List<ManasToken>> done) throws Exception {
    List<ManasToken> toks = null;
    // 200 tries with 50 ms pauses give the ceiling of about 10 s. If the predicate never holds,
    // the last tokens are returned unmatched, so the caller's assertion reports the failure, not
    // this loop.
    for (int i = 0; i < 200; i++) {
      parser.lastCheckTimeStamp = 0;
      toks = parse.run().getToks();
      if (done.test(toks)) {
        break;
      }
      Thread.sleep(50);
    }
    return toks;
  }

  @Test
  public void changedDfAndNgramFilesAreTakenUp() throws Exception {
    File df = copy("df.txt"), ngram = copy("ngram.txt");
    BasicQueryParser parser = new BasicQueryParser(df.getPath(), ngram.getPath());
    String q = "we accept visa card payments";
    List<ManasToken> before = parser.parse(q, false, false).getToks();
    // Before any edit, "visa card" is not in the ngram file, so no "__visa card" phrase token is
    // produced.
    assertNull(find(before, "__visa card"));

    rewrite(ngram, "visa card\t40\n", true);
    // Lowers the df of visa from 300 to 5 by rewriting the whole df file (truncate, not append).
    // The weight of foo__visa should therefore differ after a reload.
    rewrite(df, new String(Files.readAllBytes(df.toPath()), StandardCharsets.UTF_8).replace("visa\t300", "visa\t5"), false);
    List<ManasToken> after = parseUntil(parser, () -> parser.parse(q, false, false), "__visa card");
    assertNotNull(find(after, "__visa card"));
    // A delta of 0 means any difference at all passes.
    assertNotEquals(find(before, "foo__visa").getWt(), find(after, "foo__visa").getWt(), 0f);
  }

  @Test
  public void aChangeToOneFileAloneIsTakenUp() throws Exception {
    File df = copy("df.txt"), ngram = copy("ngram.txt");
    BasicQueryParser parser = new BasicQueryParser(df.getPath(), ngram.getPath());
    String q = "we accept visa card payments";
    // Only the ngram file changes at first. The df change comes after that reload, so each file
    // must be picked up on its own.
    rewrite(ngram, "visa card\t40\n", true);
    assertNotNull(find(parseUntil(parser, () -> parser.parse(q, false, false), "__visa card"), "__visa card"));

    // Read after the ngram reload, so the later difference can come only from the df edit.
    float visa = find(parser.parse(q, false, false).getToks(), "foo__visa").getWt();
    rewrite(df, new String(Files.readAllBytes(df.toPath()), StandardCharsets.UTF_8).replace("visa\t300", "visa\t5"), false);
    // Waits until the weight differs. find would return null, and getWt would throw, if foo__visa
    // ever disappeared from the tokens.
    List<ManasToken> after = parseUntil(parser, () -> parser.parse(q, false, false), toks -> find(toks, "foo__visa").getWt() != visa);
    assertNotEquals(visa, find(after, "foo__visa").getWt(), 0f);
  }

  @Test
  public void aChangedEntityDictionaryIsTakenUp() throws Exception {
    File concepts = copy("concepts.txt");
    // Both parsers read the df and ngram files straight from data. Only the concepts dictionary is
    // the temporary copy that gets rewritten.
    FieldWtQueryParser[] parsers = {
        new ExtractedConceptFieldWtQueryParser("data/df.txt", "data/ngram.txt", concepts.getPath()),
        new SeparateFieldExtractedConceptFieldWtQueryParser("data/df.txt", "data/ngram.txt", concepts.getPath()) };
    SearchQuery q = query("q", term("text", "secure online payment"));
    for (FieldWtQueryParser parser : parsers) {
      // Gives type QA weight 1.0 for the text field and for CONCEPTS. These apply because parse is
      // called with the type "QA".
      parser.setConfiguredFieldWeightsByType(weights("QA", "text", 1.0, "CONCEPTS", 1.0));
      assertNull(find(parser.parse(q, "QA", false, false).getToks(), "online payment"));
    }

    // The entry is written with an underscore, yet the test expects the extracted token back as
    // "online payment" with a space.
    rewrite(concepts, "online_payment:SERVICE\n", true);
    for (FieldWtQueryParser parser : parsers) {
      List<ManasToken> after = parseUntil(parser, () -> parser.parse(q, "QA", false, false), "online payment");
      assertNotNull(find(after, "online payment"));
    }
  }
}
