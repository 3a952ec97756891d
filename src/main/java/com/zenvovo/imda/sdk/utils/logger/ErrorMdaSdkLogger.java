/*
 * Logger for the error level that drops info messages. Each error, warning or exception is written
 * to Android logcat under LoggerConstants.LOG_TAG. It is also passed to MdaSdkCore.log with the
 * matching MdaLogSeverity.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

import com.zenvovo.imda.sdk.client.MdaSdkCore;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;

public class ErrorMdaSdkLogger extends BaseMdaSdkLogger {
    @Override
    public LogLevel getLogLevel() {
        return LogLevel.error;
    }

    @Override
    public void e(String logMsg) {
        Log.e(LoggerConstants.LOG_TAG, logMsg);
        MdaSdkCore.getInstance().log(MdaLogSeverity.error, logMsg);
    }

    @Override
    public void i(String logMsg) {
        // Do nothing
    }

    @Override
    public void w(String logMsg) {
        Log.w(LoggerConstants.LOG_TAG, logMsg);
        MdaSdkCore.getInstance().log(MdaLogSeverity.warning, logMsg);
    }

    @Override
    public void x(Throwable ex) {
        // With no caller message, the stack trace text alone is both the logcat entry and the core
        // log message.
        String exceptionMessage = getStackTraceAsString(ex);
        Log.e(LoggerConstants.LOG_TAG, exceptionMessage);
        MdaSdkCore.getInstance().log(MdaLogSeverity.exception, exceptionMessage);
    }

    @Override
    public void x(String logMsg, Throwable ex) {
        String exceptionMessage = getStackTraceAsString(ex);
        // The caller text comes first, then a newline and the stack trace, and this same combined
        // text goes to both logcat and the core log.
        String fullMessage = logMsg + "\n" + exceptionMessage;
        Log.e(LoggerConstants.LOG_TAG, fullMessage);
        MdaSdkCore.getInstance().log(MdaLogSeverity.exception, fullMessage);
    }
}
