/*
 * Logger for the full level. Every error, info, warning and exception is written to Android logcat
 * under LoggerConstants.LOG_TAG and passed to MdaSdkCore.log with the matching MdaLogSeverity.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

import com.zenvovo.imda.sdk.client.MdaSdkCore;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;

public class FullMdaSdkLogger extends BaseMdaSdkLogger {
    @Override
    public LogLevel getLogLevel() {
        return LogLevel.full;
    }

    @Override
    public void e(String logMsg) {
        Log.e(LoggerConstants.LOG_TAG, logMsg);
        MdaSdkCore.getInstance().log(MdaLogSeverity.error, logMsg);
    }

    @Override
    public void i(String logMsg) {
        Log.i(LoggerConstants.LOG_TAG, logMsg);
        MdaSdkCore.getInstance().log(MdaLogSeverity.info, logMsg);
    }

    @Override
    public void w(String logMsg) {
        Log.w(LoggerConstants.LOG_TAG, logMsg);
        MdaSdkCore.getInstance().log(MdaLogSeverity.warning, logMsg);
    }

    @Override
    public void x(Throwable ex) {
        // With no caller message, the stack trace text is the whole entry in both logcat and the
        // core log.
        String stackTrace = getStackTraceAsString(ex);
        Log.e(LoggerConstants.LOG_TAG, stackTrace);
        MdaSdkCore.getInstance().log(MdaLogSeverity.exception, stackTrace);
    }

    @Override
    public void x(String logMsg, Throwable ex) {
        Log.e(LoggerConstants.LOG_TAG, logMsg + "\n" + getStackTraceAsString(ex));
        // Only the caller text reaches the core log here; the stack trace appears only in the
        // logcat entry above.
        MdaSdkCore.getInstance().log(MdaLogSeverity.exception, logMsg);
    }
}
