/*
 * Rates one parsed candidate query against one parsed source query and returns a Result.
 */
package com.velronex.manas.analysis.semanticanalysis.comparisonengine;

import com.velronex.management.manas.data.pojos.Result;
import com.velronex.management.manas.shared.values.InternalManasQuery;

public interface Scorer {
  public Result score(InternalManasQuery source, InternalManasQuery candidate);
}
