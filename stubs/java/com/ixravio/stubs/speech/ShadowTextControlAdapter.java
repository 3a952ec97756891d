package com.ixravio.stubs.speech;

import com.ixnotec.speechanywhere.internal.core.TextControlAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native side of a text control adapter: its handle names the adapter, so the
 * stand-in core (SpeechCoreStandIn) finds the control the app reports as focused.
 */
@Implements(TextControlAdapter.class)
public class ShadowTextControlAdapter {
    @RealObject
    private TextControlAdapter realObject;

    @Implementation
    protected long InitializeNative() {
        return SpeechCoreStandIn.register(realObject);
    }
}
