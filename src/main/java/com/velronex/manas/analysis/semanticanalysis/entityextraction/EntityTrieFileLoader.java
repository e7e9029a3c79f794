/*
 * Builds a Trie of Entity records from a text file or stream that holds one entry per line,
 * written as text:type, with an optional tab and weight after it. The loader hands itself to a
 * FileProcessor as the only command. invoke reads the line and count stored by setLine, so setLine
 * must come before each invoke. Each line has its underscores turned into spaces and is parsed
 * into an Entity. It is dropped if it has no type, has empty text, or its text is a stop word
 * regardless of case. The first accepted entity creates the trie, and later ones are inserted into
 * it.
 */
package com.velronex.manas.analysis.semanticanalysis.entityextraction;

import com.velronex.manas.analysis.semanticanalysis.entityextraction.util.Trie;
import com.velronex.manas.analysis.semanticanalysis.entityextraction.util.TrieRecord;
import com.velronex.utility.FileProcessor;
import com.velronex.utility.FileProcessorCommand;
import com.velronex.utility.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Loads entities from a file into a Trie
 */
public class EntityTrieFileLoader implements FileProcessorCommand {
  private static final Logger log = LogUtil.getLogger();
  /**
   * An entity's whole text is lowercased and checked against this set. "The" matches "the" and is
   * dropped, while a multi-word text such as "the bank" is kept. The entries include stemmed forms
   * and web tokens, and repeated entries collapse in the set.
   */
  private static final Set<String> EXTENDED_ENGLISH_STOP_WORDS = new HashSet<String>();

  static {
    // Filled once when the class loads; nothing else in this class changes the set.
    EXTENDED_ENGLISH_STOP_WORDS.addAll(Arrays.asList(new String[] { "a", "abl", "able", "about", "abov", "above", "accor", "according", "accordingli", "accordingly", "across", "actual", "actually", "after", "afterward", "afterwards", "again",
        "against", "ain't", "albeit", "all", "allow", "allows", "almost", "alon", "alone", "along", "alreadi", "already", "also", "although", "alwai", "always", "am", "among", "amongst", "amp", "an", "and", "ani", "ank",
        "anoth", "another", "any", "anybodi", "anybody", "anyhow", "anyon", "anyone", "anyth", "anything", "anywai", "anyway", "anyways", "anywher", "anywhere", "apart", "appear", "appreci", "appreciate", "appropri", "appropriate",
        "ar", "are", "aren't", "around", "as", "a's", "asid", "aside", "asp", "at", "avail", "available", "awai", "away", "awfulli", "awfully", "b", "be", "becam", "became", "becaus", "because", "becom", "become", "becomes",
        "becoming", "been", "bef", "befor", "before", "beforehand", "behind", "being", "below", "besid", "beside", "besides", "best", "better", "between", "beyond", "blank", "both", "but", "by", "c\t", "came", "can", "cannot",
        "cant", "can't", "certain", "certainli", "certainly", "cheap", "clearli", "clearly", "c'mon", "com", "come", "comes", "concern", "concerning", "consequ", "consequently", "consid", "consider", "considering", "correspond",
        "corresponding", "could", "couldn't", "cours", "course", "c's", "cur", "current", "d", "definit", "definitely", "describ", "described", "despit", "despite", "did", "didn't", "differ", "different", "do", "doc", "doe",
        "does", "doesn't", "doing", "done", "don't", "down", "downward", "downwards", "dure", "during", "e", "each", "ee", "eg", "eight", "either", "els", "else", "elsewher", "elsewhere", "enough", "entir", "entirely", "ereon",
        "es", "especi", "especially", "et", "etc", "even", "ever", "everi", "every", "everybodi", "everybody", "everyon", "everyone", "everyth", "everything", "everywher", "ex", "exactli", "exactly", "except", "f", "far", "few",
        "fifth", "first", "five", "follow", "followed", "following", "follows", "for", "former", "formerli", "formerly", "forth", "four", "free", "from", "further", "furthermor", "furthermore", "g", "get", "gets", "getting", "gif", "give", "given",
        "gives", "go", "goe", "goes", "going", "gone", "got", "gotten", "h", "ha", "had", "hadn't", "happen", "happens", "hardly", "hardly", "has", "hasn't", "hav", "have", "haven't", "having", "he", "hello", "help", "henc", "hence", "her", "here",
        "hereaft", "hereafter", "herebi", "hereby", "herein", "here's", "hereupon", "hers", "herself", "he's", "hi", "him", "himself", "his", "hither", "hopefulli", "hopefully", "how", "howbeit", "howev", "however", "htm", "html", "http", "i",
        "i'd", "ie", "if", "ignor", "ignored", "i'll", "i'm", "img", "immedi", "immediate", "in", "inasmuch", "inc", "inde", "indeed", "indic", "indicate", "indicates", "inner", "insofar", "instead", "into", "inward", "iously", "is",
        "isn't", "it", "it'd", "it'll", "its", "it's", "itself", "j", "jpg", "just", "k", "keep", "keeps", "kept", "know", "known", "knows", "l", "last", "late", "lately", "later", "latter", "latterli", "latterly", "least", "left",
        "less", "lest", "let", "let's", "like", "liked", "likely", "link", "littl", "little", "m", "ma", "mai", "mainli", "mainly", "mani", "many", "may", "mayb", "me", "meanwhil", "meanwhile", "mere", "merely", "might", "more",
        "moreov", "moreover", "most", "mostli", "mostly", "much", "must", "my", "myself", "n", "name", "namely", "nbsp", "nd", "ndicated", "near", "nearli", "nearly", "necessari", "necessary", "need", "needs", "neither", "net", "never",
        "nevertheless", "news", "next", "nine", "no", "nobodi", "nobody", "non", "none", "noon", "noone", "nor", "normal", "normally", "not", "noth", "nothing", "novel", "now", "nowher", "nowhere", "null", "num", "o", "obvious", "obviously",
        "of", "off", "often", "oh", "ok", "okai", "okay", "old", "on", "onc", "once", "one", "ones", "onli", "only", "onto", "or", "orehand", "org", "other", "others", "otherwis", "otherwise", "ought", "our", "ours", "ourselv", "ourselves",
        "out", "outsid", "outside", "over", "overal", "overall", "own", "p", "particular", "particularli", "particularly", "pdf", "per", "perhap", "perhaps", "php", "place", "placed", "pleas", "please", "plu", "plus", "possibl", "possible",
        "presum", "presumably", "probabl", "probably", "provid", "q", "que", "quit", "quite", "quot", "qv", "r", "rather", "rd", "re", "realli", "really", "reason", "reasonably", "regard", "regarding", "regardless", "regards", "rel",
        "relatively", "rently", "respect", "respectively", "right", "s", "sai", "said", "same", "saw", "say", "saying", "says", "second", "secondli", "secondly", "see", "seeing", "seem", "seemed", "seeming", "seems", "seen", "self", "selv",
        "selves", "sensibl", "sensible", "sent", "ser", "seriou", "serious", "seven", "sever", "several", "shall", "she", "should", "shouldn't", "sinc", "since", "six", "so", "some", "somebodi", "somebody", "somehow", "someon", "someone",
        "someth", "something", "sometim", "sometime", "sometimes", "somewhat", "somewher", "somewhere", "soon", "sorri", "sorry", "specifi", "specified", "specify", "specifying", "still", "such", "sup", "sure", "t", "tab", "take", "taken", "tell",
        "tend", "tends", "th", "than", "thank", "thanks", "thanx", "that", "thats", "that's", "the", "thei", "thei'd", "thei'll", "their", "thei're", "theirs", "thei've", "them", "themselv", "themselves", "then", "thenc", "thence", "there",
        "thereaft", "thereafter", "therebi", "thereby", "therefor", "therefore", "therein", "theres", "there's", "thereupon", "these", "they", "they'd", "they'll", "they're", "they've", "thi", "third", "this", "thorough", "thoroughli",
        "thoroughly", "those", "though", "thr", "three", "through", "throughout", "thru", "thu", "thus", "to", "toc", "togeth", "together", "too", "took", "top", "toward", "towards", "tri", "tried", "tries", "truli", "truly", "try", "trying", "t's", "twice", "two", "u", "un", "under", "unfortun", "unfortunately", "unless", "unlik", "unlikely", "until", "unto", "up", "upon", "us", "use", "used", "useful", "uses", "using",
        "usual", "usually", "uucp", "v", "valu", "value", "variou", "various", "veri", "very", "vi", "via", "viz", "vs", "w", "wa", "want", "wants", "was", "wasn't", "we", "we'd", "welcom", "welcome", "well", "we'll", "went", "were", "we're",
        "weren't", "we've", "wh", "what", "whatev", "whatever", "what's", "whatsoev", "whatsoever", "when", "whenc", "whence", "whenev", "whenever", "whensoev", "whensoever", "where", "wherea", "whereaft", "whereafter", "whereas", "whereat",
        "wherebi", "whereby", "wherefrom", "wherein", "whereinto", "whereof", "whereon", "where's", "whereto", "whereunto", "whereupon", "wherev", "wherever", "wherewith", "whether", "which", "whichev", "whichever", "whichsoev", "whichsoever",
        "while", "whilst", "whither", "who", "whoever", "whole", "whom", "whomev", "whomever", "whomsoev", "whomsoever", "who's", "whose", "whosoev", "whosoever", "why", "will", "willing", "with", "within", "without", "wonder", "won't",
        "would", "wouldn't", "www", "x", "y", "yahoo", "ybe", "ye", "yes", "yet", "you", "you'd", "you'll", "your", "you're", "yours", "yourself", "yourselv", "yourselves", "you've", "z", "zero", "html", "font", "size", "de", "en",
        "al"

    }));
  }

  /**
   * The current line and its number, written by setLine and read by invoke; only the latest line
   * is held.
   */
  private String line;
  private int lineCount;
  /**
   * Null until the first accepted entity, unless a trie was set beforehand.
   */
  Trie<Entity> trie;

  /**
   * Returns null when no line was accepted, for example from an empty file or one holding only
   * stop words.
   */
  public Trie<Entity> getTrie() {
    return trie;
  }

  /**
   * A trie set before loading makes invoke insert into it rather than create a new one, so several
   * sources can be merged.
   */
  public void setTrie(Trie<Entity> trie) {
    this.trie = trie;
  }

  /**
   * Load a Trie with Entities.
   */
  public void load(String inputFile, String inEnc) throws IOException, Exception {
    // Every failure is printed, logged at SEVERE and rethrown wrapped in a plain Exception.
    try {
      List<FileProcessorCommand> commands = new ArrayList<FileProcessorCommand>();
      // This loader is the only command handed to FileProcessor.
      commands.add(this);
      FileProcessor fp = new FileProcessor();
      fp.processFile(inputFile, commands, inEnc, false);
    } catch (Exception exc) {
      exc.printStackTrace();
      log.severe("Exception:" + exc.getMessage());
      throw new Exception(exc);
    }
  }

  /**
   * Stream counterpart of the file form, with the same decoding and error wrapping.
   */
  public void load(InputStream inputStream, String inEnc) throws IOException, Exception {
    try {
      List<FileProcessorCommand> commands = new ArrayList<FileProcessorCommand>();
      commands.add(this);
      FileProcessor fp = new FileProcessor();
      fp.processFile(inputStream, commands, inEnc, false);
    } catch (Exception exc) {
      exc.printStackTrace();
      log.severe("Exception:" + exc.getMessage());
      throw new Exception(exc);
    }
  }

  @Override
  public void setLine(String line, int lineCount) {
    this.line = line;
    this.lineCount = lineCount;
  }

  @Override
  public void invoke() throws Exception {
    // This runs before the empty check, so any line whose count is a multiple of 1000, including
    // 0, is logged even if it is blank.
    if (lineCount % 1000 == 0)
      log.info("progress-> " + line);
    if ((line == null) || (line.length() == 0))
      return;
    try {
      // Underscores become spaces across the whole line, type included, so "credit_card:PRODUCT"
      // yields the text "credit card". trim removes surrounding whitespace, which includes tabs.
      String trimLine = line.replaceAll("_", " ").trim();
      // Both branches parse and filter the same way; they differ only in passing the first record
      // to the Trie constructor and later records to insert.
      if (trie == null) {
        Entity e = this.factory(trimLine);
        if (e != null) {

          // Empty text is skipped here; ":TYPE" splits into "" and "TYPE" and so reaches this
          // check.
          if (e.getText() != null && e.getText().length() > 0)
            if (!EXTENDED_ENGLISH_STOP_WORDS.contains(e.getText().toLowerCase())) {
              trie = new Trie<Entity>(new TrieRecord<Entity>(e.getText(), e));
            }

        }

      } else {
        Entity e = this.factory(trimLine);
        if (e != null) {
          if (e.getText() != null && e.getText().length() > 0)
            if (!EXTENDED_ENGLISH_STOP_WORDS.contains(e.getText().toLowerCase())) {
              // Every accepted line is inserted, duplicates included; no check for an existing
              // text is made here.
              trie.insert(new TrieRecord<Entity>(e.getText(), e));
            }

        }
      }
    } catch (Exception e) {
      // A bad weight, such as "bank:ORG" followed by a tab and "abc", throws
      // NumberFormatException. It is printed, only that line is lost, and loading continues.
      e.printStackTrace();
    }
  }

  /**
   * Parses a line of the form "text:type" with an optional tab-separated weight.
   */
  private Entity factory(String line) {
    if (line != null) {
      // Only the first tab-separated field is split on colons, and only the second field is read
      // as the weight; later fields are ignored. Example: "bank:ORG", a tab, then "1.5" gives text
      // "bank", type "ORG" and weight 1.5.
      String[] tok = line.split("\t");
      String[] tok2 = tok[0].split(":");
      Entity e = new Entity();
      // A line with no colon, or one ending in a colon such as "bank:", yields a single part
      // because String.split drops trailing empty parts, so the method returns null. With several
      // colons, as in "a:b:c", the text is "a", the type is "b" and the rest is ignored.
      if (tok2.length > 1) {
        e.setText(tok2[0]);
        e.setType(tok2[1]);
        if (tok.length > 1) {
          // Without a weight field, setWeight is not called on the Entity.
          e.setWeight(Float.parseFloat(tok[1]));
        }
        return e;
      }
    }
    return null;
  }

  /**
   * Loads the file named by the first argument and prints the resulting trie; only args[0] is
   * read.
   */
  public static void main(String[] args) throws IOException, Exception {
    if (args.length == 0) {
      System.out.println("Usage: <input> <output>");
      return;
    }
    String input = args[0];

    EntityTrieFileLoader loader = new EntityTrieFileLoader();
    loader.load(input, "utf-8");
    Trie tr = loader.getTrie();

    // An empty dictionary, or one of stop words only, leaves no trie to print or probe.
    if (tr != null) {
      tr.printTrie();
      // Probes the loaded trie with a fixed sample phrase.
      tr.found("accept credit card");
    }
    System.out.println("done");
  }
}
