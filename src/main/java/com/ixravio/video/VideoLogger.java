package com.ixravio.video;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.LogMessage;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;

import java.util.LinkedList;
import java.util.Queue;

/**
 * IxravioVideo logging interface.
 * <p>
 * Messages are written to Logcat and the most recent ones are retained in memory.
 */
public class VideoLogger
{
    /**
     * Shared WebClient, created the first time this class loads if none exists yet.
     */
    public static WebClient client;

    static
    {
        if (WebClient.instance == null)
            WebClient.instance = new WebClient();

        client = WebClient.instance;
    }

    /**
     * Logs sent from this class.
     */
    public static final Queue<LogMessage> messageQueue = new LinkedList<>();
    public static final String TAG = VideoLogger.class.getSimpleName();

    /**
     * Logs a message at DEBUG level.
     *
     * @param tag the tag of the log message.
     * @param message the content of the log message.
     */
    public static void debug(String tag, String message)
    {
        log(tag, message, Log.DEBUG, null);
    }

    /**
     * Logs a message at ERROR level.
     *
     * @param tag the tag of the log message.
     * @param message the content of the log message.
     */
    public static void error(String tag, String message)
    {
        log(tag, message, Log.ERROR, null);
    }

    /**
     * Logs a message at INFO level.
     *
     * @param tag the tag of the log message.
     * @param message the content of the log message.
     */
    public static void info(String tag, String message)
    {
        log(tag, message, Log.INFO, null);
    }

    /**
     * Log events at specified levels.
     *  @param tag the tag of the log message.
     * @param message the content of the log message.
     * @param level the level to log.
     * @param throwable the Throwable that generated this log message, or null.
     */
    public static void log(String tag, String message, int level, Throwable throwable)
    {
        // Messages with a null tag or text are dropped, neither queued nor logged.
        if (message == null || tag == null) return;

        final LogMessage logMessage = new LogMessage(tag, message, level, throwable);

        // The queue is guarded by its own lock because logging can come from any thread, and
        // LinkedList is not thread-safe.
        synchronized (messageQueue)
        {
            // Maintain max size of the message log queue.
            if (messageQueue.size() >= 50)
                messageQueue.poll();

            // When 50 entries are held the oldest was just removed, so the queue never holds more
            // than 50.
            messageQueue.add(logMessage);
        }

        // Each level goes to the matching Logger call. Any other level, such as VERBOSE or ASSERT,
        // is written as verbose.
        switch (logMessage.level)
        {
            case Log.DEBUG:
                Logger.d(logMessage.tag, logMessage.toLogcatString(), logMessage.throwable);
                break;
            case Log.INFO:
                Logger.i(logMessage.tag, logMessage.toLogcatString(), logMessage.throwable);
                break;
            case Log.ERROR:
                Logger.e(logMessage.tag, logMessage.toLogcatString(), logMessage.throwable);

                IxravioVideoFeatureCache featureCache = IxravioVideo.featureCache;
                if (featureCache != null)
                {
                    IxravioVideoFeatureCache config = (DefaultFeatureCache) featureCache;
                }
                // This notice is written after every error message, whatever the feature cache
                // holds.
                Logger.i(TAG, "IxravioVideoFeatureCache.CLIENT_LOG_FORWARDING feature not enabled. Not sending logs.");
                break;
            case Log.WARN:
                Logger.w(logMessage.tag, logMessage.toLogcatString(), logMessage.throwable);
                break;
            default:
                Logger.v(logMessage.tag, logMessage.toLogcatString(), logMessage.throwable);
        }
    }

    /**
     * Logs a message at WARN level.
     *
     * @param tag the tag of the log message.
     * @param message the content of the log message.
     */
    public static void warn(String tag, String message)
    {
        log(tag, message, Log.WARN, null);
    }

    public static Response.Listener<CernResponse> successListener = new Response.Listener<CernResponse>()
    {
        /**
         * Called when a request to the logging endpoint has made the round-trip.
         *
         * @param response the response of the logging endpoint
         */
        @Override
        public void onResponse(CernResponse response)
        {
            // Goes through info(), so the success notice is also kept in the message queue.
            info(TAG, "IxravioVideo client log reporting successful");
        }
    };

    public static Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        /**
         * Called when a request to the logging endpoint has failed.
         *
         * @param error {@link VolleyError} reported by the server
         */
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Calls Logger.e directly rather than error(), so a failed report is not queued as an
            // error message.
            Logger.e(TAG, "IxravioVideo client log reporting failed: " + error);
        }
    };
}
