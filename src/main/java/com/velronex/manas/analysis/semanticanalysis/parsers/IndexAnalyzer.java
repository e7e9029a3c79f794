/*
 * An empty class; it declares no fields and no methods.
 */
package com.velronex.manas.analysis.semanticanalysis.parsers;

public class IndexAnalyzer {
}
