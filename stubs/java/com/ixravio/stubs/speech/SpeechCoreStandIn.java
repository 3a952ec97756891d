/*
 * Stand-in for the speech SDK's native core (libcom_ixnotec_speechanywhere_internal, not in the
 * tree), for tests on the host only, shared by the Robolectric shadows of the classes that declare
 * its natives: it hands out the native handles, each one new, so the app can tell its objects apart
 * by them.
 */
package com.ixravio.stubs.speech;

import java.util.concurrent.atomic.AtomicLong;

public final class SpeechCoreStandIn {

    private static final AtomicLong nextHandle = new AtomicLong(1);

    private SpeechCoreStandIn() {
    }

    /** Gives a native object a handle. */
    public static long register() {
        return nextHandle.getAndIncrement();
    }
}
