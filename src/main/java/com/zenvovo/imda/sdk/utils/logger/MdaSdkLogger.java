/*
 * Static front for SDK logging that delegates each call to the IMdaSdkLogger held in sLogger.
 * setLogLevel replaces that logger with one built for the chosen level, and setCustomLogger
 * replaces it with any non-null caller-supplied logger. Every logging method catches exceptions,
 * so a failing logger never throws into the caller. If sLogger is still null because neither the
 * constructor nor a setter has run, the NullPointerException is caught and the message is dropped.
 */
package com.zenvovo.imda.sdk.utils.logger;

import java.security.InvalidParameterException;

public final class MdaSdkLogger {
    public static IMdaSdkLogger sLogger;

    public MdaSdkLogger() {
        // Discard all messages until a log level or a custom logger is set
        sLogger = new EmptyMdaSdkLogger();
    }

    public static void e(String logMsg) {
        try {
            sLogger.e(logMsg);
        } catch (Exception ex) {
            // Do not throw
        }
    }

    public static void i(String logMsg) {
        try {
            sLogger.i(logMsg);
        } catch (Exception ex) {
            // Do not throw
        }
    }

    public static void setCustomLogger(IMdaSdkLogger logger) {
        if (logger == null) {
            throw new InvalidParameterException("Null parameter: logger");
        }

        sLogger = logger;
    }

    public static void setLogLevel(LogLevel logLevel) {
        if (logLevel == null) {
            throw new InvalidParameterException("Null parameter: logLevel");
        }

        switch (logLevel) {
            case empty:
                sLogger = new EmptyMdaSdkLogger();
                break;

            case error:
                sLogger = new ErrorMdaSdkLogger();
                break;

            case errorLocal:
                sLogger = new ErrorLocalMdaSdkLogger();
                break;

            case full:
                sLogger = new FullMdaSdkLogger();
                break;

            case fullLocal:
                sLogger = new FullLocalMdaSdkLogger();
                break;

            // The default branch is reached for custom, which has no built-in logger here; a
            // custom logger is installed through setCustomLogger instead.
            default:
                sLogger = new ErrorMdaSdkLogger();
                break;
        }
    }

    public static void w(String logMsg) {
        try {
            sLogger.w(logMsg);
        } catch (Exception ex) {
            // Do not throw
        }
    }

    public static void x(Throwable ex) {
        try {
            // This routes to the two-argument form, passing the exception's own message. A null ex
            // throws inside the try and is caught, so nothing is logged.
            sLogger.x(ex.getMessage(), ex);
        } catch (Exception loggerEx) {
            // Do not throw
        }
    }

    public static void x(String logMsg, Throwable ex) {
        try {
            sLogger.x(logMsg, ex);
        } catch (Exception loggerEx) {
            // Do not throw
        }
    }
}
