package com.ixravio.ion.operations;

import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

/**
 * Checkpoint object which is used to provide Data points defining transitions of interest.
 */
public class Checkpoint {

    // Event name that describes this checkpoint
    public final String eventName;

    // Subevent name
    public final String subEventName;

    // Metadata information
    public String metadata;

    // Metadata information
    public JsonObject metadataJson;

    // Time stamp
    public long dateTime;

    // Monotonically increasing time
    public long offSet;

    // Application launch marker
    public final long launchMarker;

    // Multiple constructors
    public Checkpoint(String eventName, String subEventName, String metadata) {
        // Wall-clock time, used for the event time stamp. offSet below uses the elapsed-realtime
        // clock, which is not changed by clock adjustments.
        this.dateTime = System.currentTimeMillis();
        this.eventName = eventName;
        this.subEventName = subEventName;
        this.metadata = metadata;
        this.launchMarker = CheckpointService.APPLICATION_LAUNCH_TIME_MARKER;
        // The difference is taken in milliseconds and stored as nanoseconds. For example, 1500 ms
        // after the marker gives an offSet of 1,500,000,000.
        this.offSet = TimeUnit.NANOSECONDS.convert(SystemClock.elapsedRealtime() - launchMarker,
                TimeUnit.MILLISECONDS);
    }

    // Gets the date from checkpoint
    public long getDateTime() {
        return this.dateTime;
    }

    // Gets the eventName from checkpoint
    public String getEventName() {
        return this.eventName;
    }

    // Gets the JsonMetadata from checkpoint
    public JsonObject getJsonMetadata() {
        return this.metadataJson;
    }

    // Gets the string metadata from checkpoint
    public String getMetadata() {
        return this.metadata;
    }

    // Gets the monotonically increasing offset counter
    public long getOffSet() {
        return this.offSet;
    }

    // Gets the subeventName from checkpoint
    public String getSubEventName() {
        return this.subEventName;
    }

    // Sets the date from checkpoint
    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    // Sets the offset counter
    public void setOffSet(long offSet) {
        this.offSet = offSet;
    }

    /**
     * Sets only the JsonObject metadata and leaves the string metadata null, so buildCheckpoint
     * accepts it.
     */
    public Checkpoint(String eventName, String subEventName, JsonObject metadata) {
        this.dateTime = System.currentTimeMillis();
        this.eventName = eventName;
        this.subEventName = subEventName;
        this.metadataJson = metadata;
        this.launchMarker = CheckpointService.APPLICATION_LAUNCH_TIME_MARKER;
        this.offSet = TimeUnit.NANOSECONDS.convert(SystemClock.elapsedRealtime() - launchMarker,
                TimeUnit.MILLISECONDS);
    }

}
