/*
 * Stand-in for the native side of a VUI controller, for tests on the host only (see
 * SpeechCoreStandIn): it keeps the field the app reports as focused, its language and topic,
 * whether the controller is active, and the correction the user chose.
 */
package com.ixravio.stubs.speech;

import com.ixnotec.speechanywhere.internal.core.VuiControllerBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VuiControllerBase.class)
public class ShadowVuiControllerBase {
    public long focusedAdapter;
    public boolean active;
    /** The SDK's defaults (as in its setEnvironment message). */
    public String language = "en";
    public String topic = "GeneralMedicine";
    /** The last correction chosen by the user ("" when the popup was dismissed). */
    public String choice;

    @Implementation
    protected long InitializeNative() {
        return SpeechCoreStandIn.register();
    }

    @Implementation
    protected void onGuiFocusChanged(long vcc, long fieldAdapter) {
        focusedAdapter = fieldAdapter;
    }

    @Implementation
    protected long getFocusedAdapter(long vcc) {
        return focusedAdapter;
    }

    @Implementation
    protected void activate(long vcc) {
        active = true;
    }

    @Implementation
    protected void deactivate(long vcc) {
        active = false;
    }

    @Implementation
    protected boolean isActive(long vcc) {
        return active;
    }

    @Implementation
    protected void setLanguage(long vcc, String language) {
        this.language = language;
    }

    @Implementation
    protected String getLanguage(long vcc) {
        return language;
    }

    @Implementation
    protected void setTopic(long vcc, String topic) {
        this.topic = topic;
    }

    @Implementation
    protected String getTopic(long vcc) {
        return topic;
    }

    @Implementation
    protected void choose(long vcc, String choiceId) {
        choice = choiceId;
    }
}
