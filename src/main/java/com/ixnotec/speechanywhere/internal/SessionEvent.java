package com.ixnotec.speechanywhere.internal;

/**
 * Audio level event passed to a SessionEventHandler, mapped from the core's AudioQuality.
 */
public enum SessionEvent {
    OK,
    tooSoft,
    tooLoud,
    tooNoisy
}
