/*
 * Flattens a structured query into one space-joined text and sends it to the inherited string
 * parse, so field boundaries are lost.
 */
package com.velronex.manas.analysis.semanticanalysis.query;

import com.velronex.management.manas.data.pojos.SearchQuery;
import com.velronex.management.manas.data.pojos.SearchTerm;
import com.velronex.management.manas.shared.values.InternalManasQuery;
import com.velronex.utility.logging.LogUtil;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.logging.Logger;

public class ParagraphQueryParser extends BasicQueryParser {
		private final static Logger logger = LogUtil.getLogger();

		public ParagraphQueryParser(TLongIntHashMap dfMap,TLongIntHashMap ngramMap, String dfFile, String ngramFile) {
			super(dfMap,ngramMap,dfFile,ngramFile);
		}
		
		@Override
		public InternalManasQuery parse(SearchQuery query,boolean featuresWithFields,boolean skipShingles) throws IOException { 			
			StringBuffer concat = new StringBuffer();
			for (SearchTerm t: query.getTerms()) {
				// Each term must have a name, since equals is called on it.
				if (t.getName().equals("title")) {
					//title text is repeated to give it more weight
					concat.append(" "+t.getValue());
					// With the append below, a title's value appears three times in the text.
					concat.append(" "+t.getValue());
				}
				// URL values are left out of the text completely.
				if (t.getName().equals("url")) {
					continue;
				}
				concat.append(" "+t.getValue());
			}
			return parse(concat.toString(),featuresWithFields,skipShingles);
		}
	
}
