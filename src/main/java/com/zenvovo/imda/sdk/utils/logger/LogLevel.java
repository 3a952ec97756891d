/*
 * Levels accepted by MdaSdkLogger.setLogLevel, where custom selects the error logger.
 */
package com.zenvovo.imda.sdk.utils.logger;

public enum LogLevel {
    empty,
    error,
    errorLocal,
    full,
    fullLocal,
    custom
}
