package com.ixnotec.speechanywhere;

import android.content.Context;

import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;

/**
 * <p>Process-wide speech session.</p>
 * <p>
 * To get the global instance, call getSharedSession();</p>
 */
public abstract class Session {
    /**
     * Name of the option that enables the NHID organization token.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final String ENABLE_NHID_ORGANIZATION_TOKEN = "EnableNHIDOrganizationToken";

    /**
     * Get a reference to the process-wide Session object. This object is used to configure and start speech recognition.
     *
     * @return an object that can be used to configure and start speech recognition.
     */
    @SuppressWarnings("WeakerAccess")
    public static Session getSharedSession() {
        // Every call returns the single SpeechAnywhereManager instance, which is the concrete
        // Session. All callers therefore share the same state, listeners and URLs.
        return SpeechAnywhereManager.getInstance();
    }
    /**
     * Opens the session.
     */
    public abstract void open(String serverUrl, String dictationURL, String options, String macroConfig);

    /**
     * Closes the session.
     */
    public abstract void close();

    /**
     * @return whether the NHID service is enabled
     */
    public abstract boolean isNHIDEnabled();

    /**
     * Enables the NHID service with the given options.
     *
     * @param options a String object specifying the options.
     */
    public abstract String enableNHID(String options);

    /**
     * This method shows a Speech Anywhere Form corresponding to the content type (refer to ContentType enum).
     *
     * @param contentType {@link ContentType} defining the type of a Speech Anywhere form to be shown.
     */
    @SuppressWarnings("unused")
    public abstract void showForm(ContentType contentType);

    /**
     * Starts recording.
     */
    @SuppressWarnings("unused")
    public abstract void startRecording();

    /**
     * Stops recording.
     */
    @SuppressWarnings("unused")
    public abstract void stopRecording();

    /**
     * Get current server URL
     */
    @SuppressWarnings("unused")
    public abstract String getServerURL();

    /**
     * Get current Online Help URL
     */
    @SuppressWarnings("unused")
    public abstract String getOnlineHelpURL();

    /**
     * Set new server URL
     */
    @SuppressWarnings("unused")
    public abstract void setServerURL(String url);

    /**
     * Set new Online Help URL
     */
    @SuppressWarnings("unused")
    public abstract void setOnlineHelpURL(String url);

    /**
     * <p>Indicate which application context the Speech Anywhere session will operate in.</p>
     *
     * @param context the application context
     */
    @SuppressWarnings("unused")
    public abstract void setApplicationContext(Context context);

    /**
     * Deprecated: callers get a compiler warning. It stays abstract, so every Session
     * implementation must still provide it.
     */
    @Deprecated
    @SuppressWarnings("unused")
    public abstract void setLanguage(String language);

    /**
     * Add an event listener to the listeners collection
     *
     * @param sessionEventListener will be notified of session events.
     */
    @SuppressWarnings("unused")
    public abstract void addSessionEventListener(SessionEventListener sessionEventListener);

    /**
     * Remove an event listener from the listeners collection
     *
     * @param sessionEventListener will no longer be notified of session events.
     */
    @SuppressWarnings("unused")
    public abstract void removeSessionEventListener(SessionEventListener sessionEventListener);
}
