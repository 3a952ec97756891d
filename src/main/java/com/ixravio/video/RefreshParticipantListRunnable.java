/*
 * Asks the participant list page, through its own web view, to reload its participants; it touches
 * views, and VideoFragment's network receiver posts it with runOnUiThread.
 */
package com.ixravio.video;

import com.ixravio.ion.webview.JSMessage;

public class RefreshParticipantListRunnable implements Runnable
{
    public final VideoFragment fragment;

    public RefreshParticipantListRunnable(final VideoFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        final ParticipantList participantList = fragment.videoView.participantList;
        if (participantList == null)
            throw null;

        // ask the participant list page to reload its participants
        JSMessage jsMessage = new JSMessage();
        jsMessage.setMessageType("video/refresh-participant-list");
        participantList.webView.sendJavaScriptMessage(jsMessage);
    }
}
