package com.ixnotec.speechanywhere.internal.core;

/**
 * Processing indicator of one text control, passed by the core through SetProcessing. Busy shows
 * the animated flame, Pending the still one, Off none.
 */
public enum ProcessingIndicatorState {
    Off,
    Busy,
    Pending
}
