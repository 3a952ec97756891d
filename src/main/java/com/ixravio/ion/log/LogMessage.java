package com.ixravio.ion.log;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class wraps a log message string that will be saved for debugging
 */
public class LogMessage {
    /**
     * Fields are final and filled once in the constructor, so a message never changes after it is
     * queued.
     */
    public final int level;
    public final String tag;
    public final String message;
    public final Throwable throwable;
    public final long date;
    public final long threadId;
    public final int threadPriority;
    public final String threadName;
    public final String threadGroupName;
    
    /**
     * Read once when the class loads, so every message from this process carries the same id.
     */
    public static final int processId = android.os.Process.myPid();

    // Attempt to format dates consistently accross the board
    @SuppressLint("SimpleDateFormat")
    public static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

    /**
     * Constructs a new {@link LogMessage} with the given parameters.
     * @param tag Tag identifying this message.
     * @param msg Message contents.
     * @param level Log level.
     * @param e Exception to be logged (if applicable).
     */
    public LogMessage(String tag, String msg, int level, Throwable e) {
        this.level = level;
        this.tag = tag;
        this.message = msg;
        this.throwable = e;

        // Thread details are captured here, so they name the thread that logged the message, not
        // the one that later formats it.
        Thread currentThread = Thread.currentThread();

        this.date = System.currentTimeMillis();
        this.threadId = currentThread.getId();
        this.threadPriority = currentThread.getPriority();
        this.threadName = currentThread.getName();
        // A thread that has finished can report no group, which is recorded as an empty name.
        this.threadGroupName = currentThread.getThreadGroup() != null ? currentThread.getThreadGroup().getName() : "";
    }

    @SuppressLint("DefaultLocale")
	private String getThreadInfo() {
        // For example, thread 12 named "main" with priority 5 in group "main" gives
        // "Thread-12[main,5,main] ".
        return String.format("Thread-%d[%s,%s,%s] ", this.threadId, this.threadName, this.threadPriority, this.threadGroupName);
    }

    /**
     * Creates a {@link String} representation of this log message suitable for output to logcat
     * 
     * @return String representation for logcat
     */
    @SuppressLint("DefaultLocale")
    public String toLogcatString() {
        return String.format("%s%s", this.getThreadInfo(), this.message);
    }

    /**
     * Creates a {@link String} representation of this log message suitable for viewing in a GUI or sending to a crash
     * reporting server.
     * 
     * 
     * @return String representation of this log message
     * @see java.lang.Object#toString()
     */
    @SuppressLint("DefaultLocale")
	@Override
    public String toString() {
        String stackTrace = "";
        if (this.throwable != null) {
            stackTrace = new StringBuilder("\n").append(Log.getStackTraceString(this.throwable))
                    .toString();
        }
        // Formatting stays inside the lock because FORMAT is shared across threads.
        synchronized (FORMAT) { 
            // synchronize format since it accessed by multiple threads
            return String.format("%s %s %s (%5d): %s %s %s", FORMAT.format(new Date(this.date)),
                    getLogLevelString(this.level), this.tag, processId, this.getThreadInfo(), this.message, stackTrace);
        }
    }

    /**
     * Gets a {@link String} representation of the provided log level
     * 
     * @param level
     * @return A {@link String} representation of the provided log level
     */
    public static String getLogLevelString(int level) {
        switch (level) {
        case Log.VERBOSE:
            return "V/";
        case Log.DEBUG:
            return "D/";
        case Log.INFO:
            return "I/";
        case Log.WARN:
            return "W/";
        case Log.ERROR:
            return "E/";
        case Log.ASSERT:
            return "A/";
        // Any level outside the six Log constants gets no prefix.
        default:
            return "";
        }
    }
}
