/*
 * Stand-in for the native side of a text control adapter, for tests on the host only: its handle
 * (from SpeechCoreStandIn) names the adapter, so the app finds the control the core reports as focused.
 */
package com.ixravio.stubs.speech;

import com.ixnotec.speechanywhere.internal.core.TextControlAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TextControlAdapter.class)
public class ShadowTextControlAdapter {

    @Implementation
    protected long InitializeNative() {
        return SpeechCoreStandIn.register();
    }
}
