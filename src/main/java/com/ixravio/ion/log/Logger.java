package com.ixravio.ion.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * A custom logger that will print to logcat and save the logs for GUI viewing.
 * Log output to ADB is off by default.
 */
public final class Logger {
    /**
     * Oldest entry sits at the head. It is not thread-safe, so every read and write must hold
     * SYNC.
     */
    public static final Queue<LogMessage> LOGS = new LinkedList<LogMessage>();
    public static final Object SYNC = new Object(); // Overall synchronized object for access to logging data structures
    public static final Set<LogHandler> logHandlers = new HashSet<LogHandler>(); // Contains handlers currently registered
    public static final String TAG = Logger.class.getSimpleName();

    /**
     * Written without SYNC, so other threads can see a change late.
     */
    public static boolean logADB = false;
    /**
     * Only values above zero are accepted, through setMaxLogs.
     */
    public static int maxLogs = 100;

    /**
     * Log a debug message
     * 
     * @param tag
     *            Tag of the log
     * @param msg
     *            Message to log
     */
    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    /**
     * Log a debug message with an exception
     * 
     * @param tag
     *            Tag of the log
     * @param msg
     *            Message to log
     * @param e
     *            Exception to be logged
     */
    public static void d(String tag, String msg, Throwable e) {
        log(Log.DEBUG, tag, msg, e);
    }

    /**
     * Log an error message
     * 
     * @param tag
     *            Tag of the log
     * @param msg
     *            Message to log
     */
    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    /**
     * Log an error message with an exception
     * 
     * @param tag
     *            Tag of the log
     * @param msg
     *            Message to log
     * @param e
     *            Exception to be logged
     */
    public static void e(String tag, String msg, Throwable e) {
        log(Log.ERROR, tag, msg, e);
    }

    /**
     * Gets the current logs in the order they were logged (oldest first)
     * 
     * @param minLogLevel
     *            The minimum log level to get logs for
     * 
     * @return The logs in the order they were logged (oldest first)
     */
    public static List<String> getLogs(int minLogLevel) {
        // The whole walk holds SYNC so no message is added or dropped while the list is built.
        // Callers get a new list they can use outside the lock.
        synchronized (SYNC) {
            List<String> logs = new ArrayList<String>();

            for (LogMessage log : LOGS) {
                if (log.level >= minLogLevel) {
                    // Text is built at call time, so the date format in force now is used.
                    logs.add(log.toString());
                }
            }

            return logs;
        }
    }

    /**
     * Gets the current logs in the order they were logged (oldest first). By default, all VERBOSE+ logs will be
     * retrieved.
     * 
     * @return The logs in the order they were logged (oldest first)
     */
    public static List<String> getLogs() {
        return getLogs(Log.VERBOSE);
    }

    /**
     * Log an info message
     * 
     * @param tag
     *            Tag of the log
     * @param msg
     *            Message to log
     */
    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    /**
     * Log an info message with an exception
     * 
     * @param tag
     *            Tag of the log
     * @param msg
     *            Log message
     * @param e
     *            Exception to be logged
     */
    public static void i(String tag, String msg, Throwable e) {
        log(Log.INFO, tag, msg, e);
    }

    /**
     * Adds the log to be saved, and logs to ADB if enabled.
     * 
     * @param logLevel
     *            Log level
     * @param tag
     *            Tag of the log
     * @param msg
     *            Message to log
     * @param e
     *            Exception to print
     */
    public static void log(int logLevel, String tag, String msg, Throwable e) {
        // A message with a null tag or a null text is dropped without notice. It is neither
        // printed nor stored.
        if (msg != null && tag != null) {
            LogMessage log = new LogMessage(tag, msg, logLevel, e);

            // Logcat output happens outside the lock so slow console writes do not block other
            // threads.
            if (logADB) {
                switch (log.level) {
                case Log.VERBOSE:
                    Log.v(log.tag, log.toLogcatString(), e);
                    break;
                case Log.DEBUG:
                    Log.d(log.tag, log.toLogcatString(), e);
                    break;
                case Log.INFO:
                    Log.i(log.tag, log.toLogcatString(), e);
                    break;
                case Log.WARN:
                    Log.w(log.tag, log.toLogcatString(), e);
                    break;
                // ERROR, ASSERT and any unknown level all go to Log.e.
                default:
                    Log.e(log.tag, log.toLogcatString(), e);
                }
            }

            // Synchronize all the rest
            synchronized (SYNC) {
                // Only the oldest entry is dropped, which keeps the queue at maxLogs when maxLogs
                // has not changed.
                if (Logger.LOGS.size() >= maxLogs) {
                    Logger.LOGS.poll(); // remove head
                }

                Logger.LOGS.add(log);

                // Handlers run while SYNC is held, in HashSet order with no fixed sequence.
                for (LogHandler handler : logHandlers) {
                    try {
                        handler.log(logLevel, tag, msg, e);
                    } catch (Exception ex) {
                        if (logADB) {
                            Log.e(TAG, String.format("Error submitting log to %1$s.", handler.getClass()
                                    .getSimpleName()), ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if log output is enabled to the adb/console
     * 
     * @return True if log outputting is set to ADB/console
     */
    public static boolean logADB() {
        return Logger.logADB;
    }

    /**
     * Register a {@link LogHandler}
     */
    public static void registerLogHandler(LogHandler handler) {
        synchronized (SYNC) {
            // Handlers live in a HashSet, so adding the same handler twice keeps one entry.
            logHandlers.add(handler);
        }
    }

    /**
     * Resets the log data.
     * NOTE: Also unregisters all {@link LogHandler} objects.
     */
    public static void resetLogs() {
        // Messages are cleared together with all handlers under one lock, so no handler sees a
        // half-reset state.
        synchronized (SYNC) {
            LOGS.clear();
            logHandlers.clear();
        }
    }

    /**
     * Enable/disable this class to log to ADB/console as well as keep track of all the logs. Note that this is false by
     * default.
     * 
     * @param enabled
     *            Flag for if we should log
     */
    public static void setLogADB(boolean enabled) {
        Logger.logADB = enabled;
    }

    /**
     * Sets the number of logs to keep track of (locally). (NOTE: 100 is the default and if you are keeping track of a
     * large amount, you may have memory issues)
     * 
     * @param numLogs
     *            Number of logs to keep track of
     */
    public static void setMaxLogs(int numLogs) {
        // Zero or negative values are ignored, and the previous limit stays.
        if (numLogs > 0) {
            synchronized (SYNC) {
                Logger.maxLogs = numLogs;
            }
        }
    }

    /**
     * Unregister a {@link LogHandler}
     */
    public static void unregisterLogHandler(LogHandler handler) {
        synchronized (SYNC) {
            logHandlers.remove(handler);
        }
    }

    /**
     * Log a verbose message
     * 
     * @param TAG
     *            Tag of the log
     * @param msg
     *            Message to log
     */
    public static void v(String TAG, String msg) {
        log(Log.VERBOSE, TAG, msg, null);
    }

    /**
     * Log a verbose message with an exception
     * 
     * @param TAG
     *            Tag of the log
     * @param msg
     *            Message to log
     * @param e
     *            Exception to be logged
     */
    public static void v(String TAG, String msg, Throwable e) {
        log(Log.VERBOSE, TAG, msg, e);
    }

    /**
     * Log a warning message
     * 
     * @param tag
     *            Tag of the log
     * @param msg
     *            Message to log
     */
    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    /**
     * Log a warning message with an exception
     * 
     * @param tag
     *            Tag of the log
     * @param msg
     *            Message to log
     * @param e
     *            Exception to be logged
     */
    public static void w(String tag, String msg, Throwable e) {
        log(Log.WARN, tag, msg, e);
    }
}
