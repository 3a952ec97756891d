/*
 * Stand-in for the speech SDK's native core behind AndroidSdkCore, for tests on the host only (the
 * library is not in the tree; see SpeechCoreStandIn). It keeps the session's settings and answers
 * Open as the speech server answers a session without a valid licence: the tree holds no licence
 * key, so it always refuses the licence, leaves the session closed and starts no recording.
 */
package com.ixravio.stubs.speech;

import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;
import com.ixnotec.speechanywhere.internal.core.ErrorReason;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AndroidSdkCore.class)
public class ShadowAndroidSdkCore {
    @RealObject
    private AndroidSdkCore realObject;

    public String serverUrl = "";
    public String homeUrl = "";
    public boolean supportMode;
    public boolean correctionModeCapable;

    /** The native library is not loaded: this core stands in for it. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long AndroidSdkCoreInit(long wcisControl, long globalGuiControl, long nhidControl, long recorder) {
        return SpeechCoreStandIn.register();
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

    /** The server refuses the organization token as licence: the session stays closed. */
    @Implementation
    protected void Open(long core, String userId, String organizationToken, String partnerGuid, String applicationName) {
        ErrorReason reason = ErrorReason.ErrorReason_SyncResponse_InvalidLicenseGuid;
        ReflectionHelpers.callInstanceMethod(realObject, "RaiseOnError",
                ClassParameter.from(ErrorReason.class, reason),
                ClassParameter.from(String.class, "Invalid licence"),
                ClassParameter.from(String.class, "The organization token \"" + organizationToken + "\" of "
                        + applicationName + " is not a valid licence GUID; no session was opened for user \"" + userId + "\"."),
                ClassParameter.from(String.class, reason.name()));
    }
}
