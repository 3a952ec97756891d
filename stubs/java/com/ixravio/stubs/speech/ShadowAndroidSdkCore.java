package com.ixravio.stubs.speech;

import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;
import com.ixnotec.speechanywhere.internal.core.AudioQuality;
import com.ixnotec.speechanywhere.internal.core.RecordEventType;
import com.ixnotec.speechanywhere.internal.core.VuiControllerBase;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the speech SDK's native core behind AndroidSdkCore (the library is not in the
 * tree; see SpeechCoreStandIn). It keeps the session's settings, opens and closes the session,
 * shows the speech bar while a session and a controller are open, starts and stops the recorder
 * through AndroidSdkRecorder (whose RawAudioRecorder reads Robolectric's AudioRecord), collects
 * the audio, and on stop has it recognised and the text set into the focused field.
 */
@Implements(AndroidSdkCore.class)
public class ShadowAndroidSdkCore {
    @RealObject
    private AndroidSdkCore realObject;

    public String serverUrl = "";
    public String homeUrl = "";
    public String guiLanguage = "";
    public String userId = "";
    public String organizationToken = "";
    public String partnerGuid = "";
    public String applicationName = "";
    public boolean helpHidden;
    public boolean supportMode;
    public boolean correctionModeCapable;
    public boolean correctionModeEnabled;
    public int idleTimeout;
    public boolean forwardErrors;

    public boolean sessionOpen;
    public boolean recording;
    public RecordEventType stopType = RecordEventType.StopRecordingViaApi;
    public final List<VuiControllerBase> controllers = new ArrayList<>();
    private final List<short[]> audio = new ArrayList<>();

    /** The native library is not loaded: this core stands in for it. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long AndroidSdkCoreInit(long wcisControl, long globalGuiControl, long nhidControl, long recorder) {
        return SpeechCoreStandIn.register(realObject);
    }

    @Implementation
    protected void SetServerUrl(long core, String url) {
        serverUrl = url;
    }

    @Implementation
    protected String GetServerUrl(long core) {
        return serverUrl;
    }

    @Implementation
    protected String GetActiveServerUrl(long core) {
        return serverUrl;
    }

    @Implementation
    protected void SetHomeUrl(long core, String url) {
        homeUrl = url;
    }

    @Implementation
    protected String GetHomeUrl(long core) {
        return homeUrl;
    }

    @Implementation
    protected void SetGuiLanguage(long core, String language) {
        guiLanguage = language;
    }

    @Implementation
    protected String GetGuiLanguage(long core) {
        return guiLanguage;
    }

    @Implementation
    protected void SetHelpHidden(long core, boolean hidden) {
        helpHidden = hidden;
    }

    @Implementation
    protected boolean IsHelpHidden(long core) {
        return helpHidden;
    }

    @Implementation
    protected void SetIsSupportMode(long core, boolean isSupportMode) {
        supportMode = isSupportMode;
    }

    @Implementation
    protected boolean IsSupportMode(long core) {
        return supportMode;
    }

    @Implementation
    protected void SetCorrectionModeCapable(long core, boolean capable) {
        correctionModeCapable = capable;
    }

    @Implementation
    protected boolean IsCorrectionModeCapable(long core) {
        return correctionModeCapable;
    }

    @Implementation
    protected void SetCorrectionModeEnabled(long core, boolean enabled) {
        correctionModeEnabled = enabled;
    }

    @Implementation
    protected boolean IsCorrectionModeEnabled(long core) {
        return correctionModeEnabled;
    }

    @Implementation
    protected void SetIdleTimeout(long core, int value) {
        idleTimeout = value;
    }

    @Implementation
    protected void SetForwardErrors(long core, boolean shouldForward) {
        forwardErrors = shouldForward;
    }

    @Implementation
    protected boolean ShouldForwardErrors(long core) {
        return forwardErrors;
    }

    @Implementation
    protected long RegisterVuiController(String controllerName, long core, long clientController) {
        VuiControllerBase controller = (VuiControllerBase) SpeechCoreStandIn.lookUp(clientController);
        ShadowVuiControllerBase shadow = Shadow.extract(controller);
        shadow.core = realObject;
        controllers.add(controller);
        return clientController;
    }

    @Implementation
    protected void Open(long core, String userId, String organizationToken, String partnerGuid, String applicationName) {
        this.userId = userId;
        this.organizationToken = organizationToken;
        this.partnerGuid = partnerGuid;
        this.applicationName = applicationName;
        sessionOpen = true;
        ReflectionHelpers.callInstanceMethod(realObject, "RaiseOnSettingsAvailable");
        for (VuiControllerBase controller : controllers) {
            if (((ShadowVuiControllerBase) Shadow.extract(controller)).opened) {
                realObject.getGlobalGuiControl().RaiseShowSpeechBar();
                break;
            }
        }
    }

    /** A controller opened its document: with a session open, the speech bar shows. */
    void controllerOpened() {
        if (sessionOpen) {
            realObject.getGlobalGuiControl().RaiseShowSpeechBar();
        }
    }

    @Implementation
    protected void Close(long core) {
        if (recording) {
            StopRecording(core, RecordEventType.StopRecordingOnSessionClosed);
        }
        sessionOpen = false;
        realObject.getGlobalGuiControl().RaiseHideSpeechBar();
    }

    @Implementation
    protected boolean IsRecording(long core) {
        return recording;
    }

    @Implementation
    protected void StartRecording(long core, RecordEventType type) {
        if (sessionOpen && !recording) {
            ReflectionHelpers.callInstanceMethod(realObject.getRecorder(), "startRecorder");
        }
    }

    @Implementation
    protected void StopRecording(long core, RecordEventType type) {
        if (recording) {
            stopType = type;
            ReflectionHelpers.callInstanceMethod(realObject.getRecorder(), "stopRecorder");
        }
    }

    /** The recorder started: called back by AndroidSdkRecorder. */
    @Implementation
    protected void OnRecordingStarted(long core) {
        synchronized (audio) {
            audio.clear();
            recording = true;
        }
        ReflectionHelpers.callInstanceMethod(realObject, "RaiseOnRecordingStarted");
        realObject.getGlobalGuiControl().RaiseSetRecordingOn();
    }

    @Implementation
    protected void OnRawAudioData(long core, short[] rawAudioData) {
        long sum = 0;
        synchronized (audio) {
            if (!recording) {
                return;
            }
            // The recorder refills its buffer, so the samples are copied.
            audio.add(rawAudioData.clone());
        }
        for (short sample : rawAudioData) {
            sum += (long) sample * sample;
        }
        int rms = (int) Math.sqrt(sum / (double) Math.max(1, rawAudioData.length));
        realObject.getGlobalGuiControl().RaiseVolume(Math.min(100, rms * 100 / 8000), true, AudioQuality.OK);
    }

    /** The recorder stopped: the collected audio is recognised and the text dictated. */
    @Implementation
    protected void OnRecordingStopped(long core) {
        short[] samples;
        synchronized (audio) {
            recording = false;
            int length = 0;
            for (short[] chunk : audio) {
                length += chunk.length;
            }
            samples = new short[length];
            int at = 0;
            for (short[] chunk : audio) {
                System.arraycopy(chunk, 0, samples, at, chunk.length);
                at += chunk.length;
            }
            audio.clear();
        }
        ReflectionHelpers.callInstanceMethod(realObject, "RaiseOnRecordingStopped",
                ReflectionHelpers.ClassParameter.from(RecordEventType.class, stopType));
        realObject.getGlobalGuiControl().RaiseSetRecordingOff();
        realObject.getGlobalGuiControl().RaiseSetProcessing();
        SpeechCoreStandIn.dictate(samples, new ArrayList<>(controllers),
                () -> realObject.getGlobalGuiControl().RaiseClearProcessing());
    }

    @Implementation
    protected void OnRecorderError(long core) {
        StopRecording(core, RecordEventType.StopRecordingOnAudioError);
    }
}
