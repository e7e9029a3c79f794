package com.velronex.manas.analysis.semanticanalysis.entityextraction;

import com.velronex.manas.analysis.semanticanalysis.entityextraction.util.Trie;
import com.velronex.manas.analysis.semanticanalysis.entityextraction.util.TrieRecord;
import com.velronex.utility.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class can be used to extract concepts from the input passed. It relies on the 
 * Concept dictionary for the concepts. The dictionary is backed by a trie.
 */
public class ExtractConcepts {

	 private static final Logger log = LogUtil.getLogger();
	 private Trie<Entity> dictionaryAsTrie;
	 
	 /**
	  * Any load failure is only logged, so the object is still built; the trie is then whatever
	  * the loader holds, possibly null.
	  */
	 public ExtractConcepts(InputStream conceptDictionary) {
		 EntityTrieFileLoader loader = new EntityTrieFileLoader();
		 try {
			loader.load(conceptDictionary, "utf-8");
			 dictionaryAsTrie = loader.getTrie();
		} catch (IOException e) {
			log.log(Level.SEVERE, "Could not load conceptDictionary: " + conceptDictionary, e);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Could not load conceptDictionary: " + conceptDictionary, e);
		}
	 	 // The trie is read again after the try block so a partial load still yields whatever the
	 	 // loader built before failing.
	 	 dictionaryAsTrie = loader.getTrie();
	 }
	 
	 /**
	  * Same as the stream constructor, but the loader is given a path string; failures are logged,
	  * not thrown.
	  */
	 public ExtractConcepts(String conceptDictionary) {
		 EntityTrieFileLoader loader = new EntityTrieFileLoader();
		 try {
			 loader.load(conceptDictionary, "utf-8");
			 dictionaryAsTrie = loader.getTrie();
		} catch (IOException e) {
			log.log(Level.SEVERE, "Could not load conceptDictionary: " + conceptDictionary, e);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Could not load conceptDictionary: " + conceptDictionary, e);
		}
	 	 dictionaryAsTrie = loader.getTrie();
	 }

	 /**
	  * Returns entities found in the string. Entities might be concepts or names. 
	  */
	 public List<Entity> extract(String text) {
		 List<Entity> entities = new ArrayList<Entity>();
		 if(dictionaryAsTrie == null)
			 return entities;
		 List<TrieRecord<Entity>> recs = dictionaryAsTrie.foundWords(text);
		 if (recs == null)
			 return entities;
		 for(TrieRecord<Entity> rec : recs) {
			 entities.add(rec.getData());
		 }
		 return entities;
	 }
}
