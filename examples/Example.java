/*
 * One short example of the library: a MemeSemanticComparison ranks candidate queries against a
 * source, then a two-step Pipeline runs over a Pallet. Run it from the project's root after
 * `mvn package`:  java -cp "target/classes:target/lib/*" examples/Example.java
 */
import com.velronex.management.manas.data.pojos.Result;
import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.data.pojos.SearchTerm;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.manas.analysis.pipeline.Pipeline;
import com.velronex.manas.analysis.pipeline.Processor;
import com.velronex.manas.analysis.semanticanalysis.comparisonengine.MemeSemanticComparison;
import com.velronex.manas.analysis.semanticanalysis.comparisonengine.SimScorer;
import com.velronex.manas.analysis.semanticanalysis.query.BasicQueryParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Builds the comparison and the pipeline inside main. It reads its df and n-gram files through
 * relative paths under data/, so the working directory decides whether they are found.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    MemeSemanticComparison comparison = new MemeSemanticComparison();
    // BasicQueryParser loads both maps from these paths. MemeSemanticComparisonTest builds the
    // same parser, sets the same SimScorer and ranks the same four texts.
    comparison.setQueryParser(new BasicQueryParser("data/df.txt", "data/ngram.txt"));
    comparison.setScorer(new SimScorer());

    // The three candidates cover each outcome. "same" repeats the source, "close" drops its last
    // word, and "unrelated" shares no word with it. Run on these texts, MemeSemanticComparisonTest
    // expects "same" first with both shingle similarities at 1.0, "close" second with 2/3, and
    // "unrelated" last at 0.
    SearchQuery source = query("source", "we accept credit card payments online");
    List<SearchQuery> candidates = Arrays.asList(
        query("unrelated", "bank loan rates"),
        query("close", "we accept credit card payments"),
        query("same", "we accept credit card payments online"));
    // The results arrive best first. The key printed here is the id that query() set on each
    // candidate.
    for (Result r : comparison.compare(source, candidates)) {
      System.out.println(r.getKey() + "  score=" + r.getScore() + "  shingleSimilarity=" + r.getShingleSimilarity()
          + "  shingleSubsetSimilarity=" + r.getShingleSubsetSimilarity());
    }

    // The steps run in list order. "Credit Card" is first lowercased to "credit card" and then
    // becomes "credit_card".
    LinkedList<Processor> steps = new LinkedList<Processor>();
    steps.add(new Step("lowercase", s -> s.toLowerCase()));
    steps.add(new Step("underscores", s -> s.replace(' ', '_')));
    Pallet pallet = new Pallet();
    // Arrays.asList gives a fixed-size list, which Step never has to change because it sets a new
    // list on the pallet.
    pallet.setComponents(Arrays.asList("Credit Card", "Bank Loan"));
    new Pipeline(steps).excecute(pallet);
    System.out.println("components: " + pallet.getComponents());
    // The history holds the components as they stood before each step: first the two original
    // strings, then their lowercased forms.
    System.out.println("history: " + pallet.getHistorical());
  }

  /**
   * Wraps the text in a query with a single term named "text". BasicQueryParserTest shows that
   * BasicQueryParser weighs only the first term of a query.
   */
  static SearchQuery query(String id, String text) {
    SearchTerm term = new SearchTerm();
    term.setName("text");
    term.setValue(text);
    SearchQuery query = new SearchQuery();
    query.setId(id);
    query.setTerms(Arrays.asList(term));
    return query;
  }

  /** A step that maps each component to a new one. */
  static class Step implements Processor {
    private final String name;
    private final UnaryOperator<String> change;

    Step(String name, UnaryOperator<String> change) {
      this.name = name;
      this.change = change;
    }

    /**
     * Components come back as List<?>, so each one is turned to text with toString before the
     * change. A null component would throw a NullPointerException here.
     */
    public void proccess(Pallet pallet) {
      List<String> changed = new ArrayList<String>();
      for (Object component : pallet.getComponents()) {
        changed.add(change.apply(component.toString()));
      }
      pallet.setComponents(changed);
    }

    public String getName() {
      return name;
    }
  }
}
