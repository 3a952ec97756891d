/*
 * Shows or hides the call controls through updateButtonStates; the network receiver makes them
 * visible only when more than one participant is counted.
 */
package com.ixravio.video;

public class SetControlsVisibleRunnable implements Runnable
{
    public final boolean visible;
    public final VideoFragment fragment;

    public SetControlsVisibleRunnable(final VideoFragment fragment, final boolean visible)
    {
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public void run()
    {
        fragment.videoView.updateButtonStates(visible, true);
    }
}
