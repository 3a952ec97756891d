/*
 * Forwards display rotation changes to the native client and, after a rotation while the video
 * view is minimized, minimizes it again once the layout settles.
 */
package com.ixravio.video;

import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.OrientationEventListener;

/**
 * Passes changes of the display rotation on to the native video client.
 */
public class OrientationChangeListener extends OrientationEventListener
{
    public final VideoFragment fragment;
    public final Display display;

    public OrientationChangeListener(final VideoFragment fragment, final Context context, final int rate)
    {
        super(context, rate);
        this.fragment = fragment;
        // The display is taken once from the fragment's activity, so the fragment must be attached
        // when this listener is built.
        this.display = fragment.getActivity().getWindowManager().getDefaultDisplay();
    }

    @Override
    public void onOrientationChanged(final int orientation)
    {
        // ORIENTATION_UNKNOWN arrives when the device lies close to flat and no angle can be read.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            return;
        }

        int rotation = display.getRotation();
        // VideoClient.instanceCount holds the last rotation sent, so sensor events that leave the
        // rotation unchanged stop here.
        if (rotation != VideoClient.instanceCount)
        {
            final VideoFragment videoFragment = this.fragment;
            VideoClient.getInstance();
            int currentRotation = videoFragment.getActivity().getWindowManager().getDefaultDisplay().getRotation();
            VideoClient.instanceCount = currentRotation;
            NativeBridge.setOrientation(currentRotation);

            boolean isSessionInitialized = IxravioVideo.isInitialized;

            if (!isSessionInitialized && videoFragment.videoView.isMinimized)
            {
                // resize the view shortly after the rotation
                new Handler().postDelayed(new ResetVideoRunnable(videoFragment), 150);
            }
        }
    }
}
