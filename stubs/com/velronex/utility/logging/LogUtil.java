/*
 * Stand-in for the maker's logging utility, which no registry serves: hands out a
 * java.util.logging.Logger named after the calling class.
 */
package com.velronex.utility.logging;

import java.util.logging.Logger;

public class LogUtil {

  public static Logger getLogger() {
    Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
    return Logger.getLogger(caller.getName());
  }
}
