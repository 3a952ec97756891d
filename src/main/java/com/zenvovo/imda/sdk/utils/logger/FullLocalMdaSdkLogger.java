/*
 * Logger for the fullLocal level. Errors, info, warnings and exceptions all go to Android logcat
 * under LoggerConstants.LOG_TAG, and nothing is forwarded to MdaSdkCore.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

public class FullLocalMdaSdkLogger extends BaseMdaSdkLogger {
    @Override
    public LogLevel getLogLevel() {
        return LogLevel.fullLocal;
    }

    @Override
    public void e(String logMsg) {
        Log.e(LoggerConstants.LOG_TAG, logMsg);
    }

    @Override
    public void i(String logMsg) {
        Log.i(LoggerConstants.LOG_TAG, logMsg);
    }

    @Override
    public void w(String logMsg) {
        Log.w(LoggerConstants.LOG_TAG, logMsg);
    }

    @Override
    public void x(String logMsg, Throwable ex) {
         // The message and the stack trace are joined by a newline into one logcat entry.
         Log.e(LoggerConstants.LOG_TAG, logMsg + "\n" + getStackTraceAsString(ex));
    }
}
