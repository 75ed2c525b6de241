package com.melvalor.android;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * All possible log levels.
 */
@SuppressWarnings("unused")
@IntDef({LogLevel.OFF, LogLevel.ERROR, LogLevel.WARN,
        LogLevel.INFO, LogLevel.DEBUG, LogLevel.ALL })
@Retention(RetentionPolicy.SOURCE)
public @interface LogLevel {
    /**
     * Nothing will be logged.
     */
    int OFF = 0;

    /**
     * Only errors will be logged. If a non-recoverable condition occurs that may cause
     * code to fail without user awareness the error will be logged as threatening and
     * fixable by another software release.
     */
    int ERROR = 1000;

    /**
     * Warnings will be logged as well as errors. A warning is showing that a piece
     * of code is suspicious or incorrectly used, but is not so bad that it cannot execute.
     */
    int WARN = 2000;

    /**
     * Information (i.e. general info about how the system is performing), warnings, and
     * errors will be logged in addition to the above.
     */
    int INFO = 3000;

    /**
     * Debugging information will be logged in addition to the above. Debugging can be turned on
     * on the client side if a customer reports an issue that we can't reproduce ourselves. They
     * can send us the logs and we can get more information about what is happening there.
     */
    int DEBUG = 4000;

    /**
     * Unimplemented, but everything will be getting logged even higher level debugging
     * than {@link #DEBUG}.
     */
    int ALL = Integer.MAX_VALUE;
}
