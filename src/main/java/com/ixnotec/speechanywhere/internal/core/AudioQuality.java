package com.ixnotec.speechanywhere.internal.core;

/**
 * The core's judgement of the recorded audio, raised with each volume level. The native side
 * creates these by name.
 */
public enum AudioQuality {
    OK,
    tooSoft,
    tooLoud,
    tooNoisy
}
