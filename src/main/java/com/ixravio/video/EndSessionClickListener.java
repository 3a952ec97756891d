package com.ixravio.video;

import android.view.View;

/**
 * Ends the session, runs the owner's onDestroy clean-up at once, then removes the fragment in a
 * transaction.
 */
public class EndSessionClickListener implements View.OnClickListener
{
    public final VideoFragment owner;
    public final VideoFragment fragment;

    public EndSessionClickListener(final VideoFragment workerFragment, final VideoFragment fragment)
    {
        this.owner = workerFragment;
        this.fragment = fragment;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(final View v)
    {
        IxravioVideo.getInstance().endSession();
        owner.onDestroy();
        owner.getFragmentManager().beginTransaction().remove(fragment).commit();
    }
}
