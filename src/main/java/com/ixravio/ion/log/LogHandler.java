package com.ixravio.ion.log;

/**
 * Receives every message logged through Logger once registered with Logger.registerLogHandler.
 */
public interface LogHandler {
    /**
     * @param logLevel android.util.Log level of the message
     * @param tag tag of the message
     * @param msg the message
     * @param e throwable logged with the message, may be null
     */
    void log(int logLevel, String tag, String msg, Throwable e);
}
