package com.zenvovo.imda.sdk.utils.logger;

/**
 * A logger for the SDK's messages; MdaSdkLogger holds the one in use.
 */
public interface IMdaSdkLogger {
    LogLevel getLogLevel();

    void e(String logMsg);

    void i(String logMsg);

    void w(String logMsg);

    void x(String logMsg, Throwable ex);

    void x(Throwable ex);
}
