package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Validate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Main Application Performance Monitoring Logging Class. CheckpointLogger.logEvent can be used to log the events of
 * interest in an application.
 */
@Instrumented
public class CheckpointLogger {
    public static final String TAG = CheckpointLogger.class.getSimpleName();

    // Checkpoint json tags
    public static final String EVENT_NAME = "EventName";
    public static final String SUBEVENT_NAME = "SubEventName";
    public static final String METADATA = "MetaData";
    public static final String APP_VERSION = "Version";
    public static final String THREAD_ID = "ThreadId";
    public static final String EVENT_TIME = "EventTime";
    public static final String APP_NAME = "AppName";
    public static final String OFFSET = "Offset";
    public static final String PROCESS_ID = "ProcessId";
    public static final String PROCESS_NAME = "ProcessName";
    public static final String DEVICE_OS = "DeviceOS";
    public static final String DEVICE_MODEL = "DeviceModel";
    public static final String IP_ADDRESS = "IpAddress";
    public static final String NETWORK_STATUS = "NetworkStatus";
    public static final String PROCESS_START = "ProcessStartTime";

    /**
     * Shared instance. HTML escaping is off, so characters such as < and = stay as they are in
     * metadata.
     */
    public static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     *
     * @param checkpoint checkpoint to build JsonObject representation of
     * @param context to identify package
     * @return JsonObject representation of checkpoint
     */
    public static JsonObject buildCheckpoint(Checkpoint checkpoint, Context context) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(EVENT_NAME, checkpoint.getEventName());
        jsonObject.addProperty(SUBEVENT_NAME, checkpoint.getSubEventName());

        // A checkpoint may carry string metadata or JsonObject metadata, but not both. With
        // neither, no MetaData property is written.
        if (checkpoint.getMetadata() != null) {
            if (checkpoint.getJsonMetadata() != null) {
                throw new IllegalArgumentException(
                        "Cannot have both a string metadata and a JsonObject metadata");
            }
            jsonObject.addProperty(METADATA, checkpoint.getMetadata());
        } else if (checkpoint.getJsonMetadata() != null) {
            // The metadata is turned into text and parsed again, so the result holds a separate
            // JsonObject.
            String metadataString = checkpoint.getJsonMetadata().toString();
            jsonObject.add(METADATA, gson instanceof Gson
                    ? GsonInstrumentation.fromJson(gson, metadataString, JsonObject.class)
                    : gson.fromJson(metadataString, JsonObject.class));
        }

        // Offset of this checkpoint relative to the application launch
        jsonObject.addProperty(OFFSET, checkpoint.getOffSet());
        // Placed next to the offset, so a reader can tie the offset back to process start.
        jsonObject.addProperty(PROCESS_START, CheckpointService.APPLICATION_LAUNCH_TIME_MS);

        //This is the time as reported by the system.
        DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // Times are written in UTC with a numeric zone, ending in "+0000". A new formatter is made
        // on each call, so no SimpleDateFormat is shared between threads.
        dfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        jsonObject.addProperty(EVENT_TIME, dfmt.format(checkpoint.getDateTime()));

        String appName = AppUtils.getAppkey();
        //If no app key is available, use the app name
        if (appName != null) {
            jsonObject.addProperty(APP_NAME, appName);
        } else {
            appName = AppUtils.getAppName(context);
            jsonObject.addProperty(APP_NAME, appName);
        }

        jsonObject.addProperty(APP_VERSION, AppUtils.getAppVersionString(context));
        jsonObject.addProperty(PROCESS_ID, android.os.Process.myPid());
        jsonObject.addProperty(PROCESS_NAME, ProcessUtil.getProcessName(context));
        // Thread.toString() gives name, priority and group, not just a numeric id.
        jsonObject.addProperty(THREAD_ID, Thread.currentThread().toString());
        // For example, SDK_INT 30 is written as "Android 30".
        jsonObject.addProperty(DEVICE_OS, String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
        jsonObject.addProperty(DEVICE_MODEL, String.format("%s %s", Build.MANUFACTURER, Build.MODEL));

        //get device ip address
        NetworkUtil network = new NetworkUtil();
        jsonObject.addProperty(IP_ADDRESS, network.getIpAddress());

        // get network connectivity status
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager, the NetworkStatus property is left out.
        if(connMgr != null){
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            String status = CheckpointService.getNetworkStatus(networkInfo);
            jsonObject.addProperty(NETWORK_STATUS, status);
        }

        return jsonObject;
    }

    /**
     * Calls the {@link #logEvent(Context, Checkpoint)} method with the provided eventName
     *
     * @param context
     *            The context
     * @param eventName
     *            Event name
     */
    public static void logEvent(Context context, String eventName) {
        // The cast picks the String-metadata constructor, because a bare null would match both
        // constructors.
        Checkpoint checkpoint = new Checkpoint(eventName, null, (String) null);
        CheckpointLogger.logEvent(context, checkpoint);
    }

    /**
     * Calls the {@link #logEvent(Context, Checkpoint)} method for a pair of events
     *
     * @param context
     *            The context
     * @param eventName
     *            Event name
     */
    public static void logEventPair(Context context, String eventName) {
        // Passing null metadata leads to start and stop checkpoints with no MetaData property.
        CheckpointLogger.logEventPair(context, eventName, (String) null);
    }

    /**
     * Calls the {@link #logEvent(Context, Checkpoint)} method with the provided eventName and subEventName
     *
     * @param context
     *            The context
     * @param eventName
     *            Event name
     * @param subEventName
     *            SubEvent name
     */
    public static void logEvent(Context context, String eventName, String subEventName) {
        Checkpoint checkpoint = new Checkpoint(eventName, subEventName, (String) null);
        CheckpointLogger.logEvent(context, checkpoint);
    }

    /**
     * Calls the {@link #logEvent(Context, Checkpoint)} method with the provided eventName and metadata. It appends
     * "_START" to the provided eventName and uses this as first event, and then appends "_STOP" to the provided
     * eventName to be used as second event of the pair.
     *
     * @param context
     *            The context
     * @param eventName
     *            Event name
     * @param metadata
     *            Associated metadata
     */
    public static void logEventPair(Context context, String eventName, JSONObject metadata) {
        // The JSONObject metadata is passed on as its string form
        CheckpointLogger.logEventPair(context, eventName, metadata instanceof JSONObject ? JSONObjectInstrumentation.toString(metadata)
                : metadata.toString());
    }

    /**
     * Calls the {@link #logEvent(Context, Checkpoint)} method with the provided eventName and metadata.
     *
     * @param context
     *            The context
     * @param eventName
     *            Event name
     * @param metadata
     *            Associated metadata
     */
    public static void logEvent(Context context, String eventName, JSONObject metadata) {
        // The JSONObject metadata is passed on as its string form
        Checkpoint checkpoint = new Checkpoint(eventName, null, metadata instanceof JSONObject ? JSONObjectInstrumentation.toString(metadata)
                : metadata.toString());
        CheckpointLogger.logEvent(context, checkpoint);
    }

    /**
     * Calls the {@link #logEvent(Context, Checkpoint)} method with the provided eventName and metadata. It appends
     * "_START" to the provided eventName and uses this as first event, and then appends "_STOP" to the provided
     * eventName to be used as second event of the pair.
     *
     * @param context
     *            The context
     * @param eventName
     *            Event name
     * @param metadata
     *            Associated metadata
     */
    public static void logEventPair(Context context, String eventName, JsonObject metadata) {
        // For example, "Login" becomes "Login_START" and "Login_STOP".
        String startEventName = eventName + "_START";
        String endEventName = eventName + "_STOP";
        // Both checkpoints are built before either is logged, so their times and offsets are
        // nearly equal. They mark the pair, not a measured duration.
        Checkpoint checkpointStart = new Checkpoint(startEventName, null, metadata);
        Checkpoint checkpointEnd = new Checkpoint(endEventName, null, metadata);

        CheckpointLogger.logEventPair(context, checkpointStart, checkpointEnd);
    }

    /**
     * Calls the {@link #logEvent(Context, Checkpoint)} method with the provided eventName and metadata.
     *
     * @param context
     *            The context
     * @param eventName
     *            Event name
     * @param metadata
     *            Associated metadata
     */
    public static void logEvent(Context context, String eventName, JsonObject metadata) {
        Checkpoint checkpoint = new Checkpoint(eventName, null, metadata);
        CheckpointLogger.logEvent(context, checkpoint);
    }

    /**
     * Logs a checkpoint event for the provided checkpoint.
     *
     * @param context
     *            The context
     * @param checkpoint
     *            Checkpoint associated with the event
     */
    public static void logEvent(Context context, Checkpoint checkpoint) {
        Validate.notNull(context, "Context passed to logEvent");
        // A null checkpoint fails here when its event name is read.
        Validate.notNullOrBlank(checkpoint.getEventName(), "EventName passed to logEvent");
        // setPackage keeps the service intent inside this app's package. Services need explicit
        // intents on recent Android versions.
        Intent checkpointServiceIntent = new Intent(CheckpointService.CHECKPOINT_INTENT);
        //Set the currentPackage.
        checkpointServiceIntent.setPackage(context.getPackageName());
        //Convert the supplied checkpoint to its json form and send it to the checkpoint service
        CheckpointService.addCheckpoint(buildCheckpoint(checkpoint, context));
        // The checkpoint is queued before the service starts, so it is kept even if starting the
        // service is refused below.
        try {
            //Start checkpoint service
            context.startService(checkpointServiceIntent);
        } catch (IllegalStateException ise) {
            // This is the generic android exception when starting a service from a background state.
            Logger.d(TAG, "Checkpoint service called from backgrounded app.");
        }
    }

    /**
     * Constructs checkpoints with the provided eventName, a "_START" appended to the provided eventName, a "_STOP"
     * appended to the provided eventName and metadata to the checkpoint. And passes this to {@link #logEvent(Context,
     * Checkpoint)} to log both events.
     *
     * @param context The context
     * @param eventName Event name
     * @param metadata Associated metadata
     */
    public static void logEventPair(Context context, String eventName, String metadata) {
        String startEventName = eventName + "_START";
        String endEventName = eventName + "_STOP";
        Checkpoint checkpointStart = new Checkpoint(startEventName, null, metadata);
        Checkpoint checkpointEnd = new Checkpoint(endEventName, null, metadata);

        CheckpointLogger.logEventPair(context, checkpointStart, checkpointEnd);
    }

    /**
     * Logs the two provided checkpoints.
     *
     * @param context The context
     * @param checkpointStart
     *            Checkpoint associated with the event
     * @param checkpointEnd
     *            Checkpoint associated with the event
     */
    public static void logEventPair(Context context, Checkpoint checkpointStart, Checkpoint checkpointEnd) {
        CheckpointLogger.logEvent(context, checkpointStart);
        CheckpointLogger.logEvent(context, checkpointEnd);
    }
}
