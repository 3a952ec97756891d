package com.ixravio.ion.security;

import security.listeners.ActivityResumeClickListener;

import com.ixravio.ion.log.Logger;

/**
 * Used to store system messages that need to be displayed to the user.
 */
public class SystemMessage {
    /**
     * One static slot is shared by the whole process, so a configured message stays until some
     * activity displays it.
     */
    public static final String TAG = "SystemMessage";
    /**
     * The message to be displayed to the user.
     */
    public static String systemMessage;
    /**
     * The label for the "Ok" button on the dialog that will be displayed to the user.
     */
    public static String systemOkLabel;
    /**
     * The title for the message to be displayed to the user.
     */
    public static String systemTitle;

    /**
     * Configures the system message to be displayed.
     *
     * @param systemTitle   the title for the message to be displayed to the user.
     * @param systemMessage the message to be displayed to the user.
     * @param systemOkLabel the label for the "Ok" button on the dialog that will be displayed to the user.
     */
    public synchronized static void configureSystemMessage(final String systemTitle, final String systemMessage, final String systemOkLabel) {
        // All three fields are set under the class lock, so displaySystemMessage never sees a mix
        // of old and new values.
        SystemMessage.systemTitle = systemTitle;
        SystemMessage.systemMessage = systemMessage;
        SystemMessage.systemOkLabel = systemOkLabel;
    }

    /**
     * Displays the stored system message and clears it.
     *
     * @param currentActivity The Activity in which the system message is displayed.
     * @return true if a system message was present, else false.
     */
    public synchronized static boolean displaySystemMessage(final IonActivity currentActivity) {
        Logger.i(TAG, SystemMessage.systemMessage);
        // Only the message decides whether anything is shown; the title and label may be null.
        if (SystemMessage.systemMessage != null) {
            ActivityResumeClickListener alertListener = new ActivityResumeClickListener(currentActivity);
            currentActivity.getDialogs().showError(SystemMessage.systemTitle, SystemMessage.systemMessage, SystemMessage.systemOkLabel, alertListener, null, null, null, null, null
            );
            // Cleared after showing, so each configured message is displayed once; a later
            // configure overwrites one not yet shown.
            SystemMessage.systemTitle = null;
            SystemMessage.systemOkLabel = null;
            SystemMessage.systemMessage = null;
            return true;
        }
        return false;
    }
}
