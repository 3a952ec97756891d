package com.zenvovo.imda.sdk.utils.logger;

/**
 * MDA sdk logger constants.
 */
public final class LoggerConstants {
    /**
     * Tag shared by every built-in logger, so one logcat filter catches all SDK output.
     */
    public static final String LOG_TAG = "IMDA SDK";
}
