package com.ixravio.stubs.speech;

import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;
import com.ixnotec.speechanywhere.internal.core.RecordEventType;
import com.ixnotec.speechanywhere.internal.core.VuiControllerBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the native side of a VUI controller (see SpeechCoreStandIn): it keeps the field
 * the app reports as focused, its language and topic, how often it synchronized, whether the controller is open and active, and the correction
 * the user chose, and toggles the core's recording.
 */
@Implements(VuiControllerBase.class)
public class ShadowVuiControllerBase {
    @RealObject
    private VuiControllerBase realObject;

    public AndroidSdkCore core;
    public long focusedAdapter;
    public boolean opened;
    public boolean active;
    /** The SDK's defaults (as in its setEnvironment message). */
    public String language = "en";
    public String topic = "GeneralMedicine";
    /** How often the app asked the core to read its controls anew. */
    public int synchronizations;
    /** The last correction chosen by the user ("" when the popup was dismissed). */
    public String choice;

    @Implementation
    protected long InitializeNative() {
        return SpeechCoreStandIn.register(realObject);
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
    protected void open(long vcc, String type) {
        opened = true;
        ShadowAndroidSdkCore shadowCore = Shadow.extract(core);
        shadowCore.controllerOpened();
    }

    @Implementation
    protected void close(long vcc, String reason, String details) {
        opened = false;
    }

    @Implementation
    protected void closeSimple(long vcc) {
        opened = false;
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
    protected void synchronize(long vcc) {
        synchronizations++;
        realObject.GetControls();
    }

    @Implementation
    protected void choose(long vcc, String choiceId) {
        choice = choiceId;
    }

    @Implementation
    protected void toggleRecording(long vcc) {
        if (core.IsRecording()) {
            core.StopRecording(RecordEventType.StopRecordingViaGui);
        } else {
            core.StartRecording(RecordEventType.StartRecordingViaGui);
        }
    }
}
