/*
 * Logger for the errorLocal level. Errors, warnings and exceptions go to Android logcat under
 * LoggerConstants.LOG_TAG, info messages are dropped, and nothing is forwarded to MdaSdkCore.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

public class ErrorLocalMdaSdkLogger extends BaseMdaSdkLogger {
    @Override
    public LogLevel getLogLevel() {
        return LogLevel.errorLocal;
    }

    @Override
    public void e(String logMsg) {
        Log.e(LoggerConstants.LOG_TAG, logMsg);
    }

    @Override
    public void i(String logMsg) {
        // Do nothing
    }

    @Override
    public void w(String logMsg) {
        Log.w(LoggerConstants.LOG_TAG, logMsg);
    }

    @Override
    public void x(String logMsg, Throwable ex) {
        // The message and the stack trace share one logcat entry, separated by a newline.
        Log.e(LoggerConstants.LOG_TAG, logMsg + "\n" + getStackTraceAsString(ex));
    }
}
