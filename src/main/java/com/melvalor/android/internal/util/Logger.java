/*
 * Gates and formats log output. A process-wide threshold, set directly or from the host app's
 * debug state, decides which levels reach android.util.Log. log() joins a bracketed tag with the
 * message segments, then picks the Log method by level.
 */
package com.melvalor.android.internal.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melvalor.android.LogLevel;

public class Logger {
  // Levels: 1000 error, 2000 warn, 3000 info, 4000 debug; Integer.MAX_VALUE is always logged as an error.
  private static volatile int logThreshold = -1;

  public static void setLogThresholdToDefault(boolean onlyIfNotSet) {
    if (onlyIfNotSet && logThreshold >= 0) {
      return;
    }
    int newLogThreshold = LogLevel.OFF;
    // A debuggable or debug-build host app gets warnings and errors by default; any other app gets
    // OFF.
    if (HostAppUtil.appIsDebugBuildOrDebuggable()) {
      newLogThreshold = LogLevel.WARN;
    }
    setLogThreshold(newLogThreshold);
  }
  public static void setLogThreshold(int logThreshold) {
    Logger.logThreshold = logThreshold;
  }

  public static void log(int logLevel, @NonNull String sourceTagOrSubTag, @Nullable Throwable exception, String... messageStringSegments) {
    // Example: with threshold 2000 (warn), a 3000 info call returns here. Integer.MAX_VALUE passes
    // whatever the threshold is.
    if (logLevel < LogLevel.ERROR || (logLevel > logThreshold && logLevel != Integer.MAX_VALUE)) {
      return;
    }
    StringBuilder message = new StringBuilder();
    message.append(" [").append(sourceTagOrSubTag).append("] ");
    if (messageStringSegments != null) {
      for (String segment : messageStringSegments) {
        message.append(segment);
      }
    }
    // This branch is checked first because Integer.MAX_VALUE is also >= DEBUG and would otherwise
    // be logged with Log.d.
    if (logLevel == Integer.MAX_VALUE) {
      Log.e("Melvalor", message.toString(), exception);
    } else if (logLevel >= LogLevel.DEBUG) {
      Log.d("Melvalor", message.toString(), exception);
    } else if (logLevel >= LogLevel.INFO) {
      Log.i("Melvalor", message.toString(), exception);
    } else if (logLevel >= LogLevel.WARN) {
      Log.w("Melvalor", message.toString(), exception);
    } else if (logLevel >= LogLevel.ERROR) {
      Log.e("Melvalor", message.toString(), exception);
    }
  }
}
