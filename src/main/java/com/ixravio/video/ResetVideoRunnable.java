package com.ixravio.video;

/**
 * Minimizes the video view again. It is posted after a rotation so a minimized view is laid out
 * for the new orientation.
 */
public class ResetVideoRunnable implements Runnable
{
    public final VideoFragment videoFragment;

    public ResetVideoRunnable(VideoFragment fragment)
    {
        this.videoFragment = fragment;
    }

    /**
     * When an object implementing interface <code>Runnable</code> is used
     * to create a thread, starting the thread causes the object's
     * <code>run</code> method to be called in that separately executing
     * thread.
     * <p>
     * The general contract of the method <code>run</code> is that it may
     * take any action whatsoever.
     *
     * @see Thread#run()
     */
    @Override
    public void run()
    {
        videoFragment.videoView.minimize();
    }
}
