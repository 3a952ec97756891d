package com.ixravio.video;

import android.app.FragmentManager;
import android.view.View;

/**
 * Ends the session, then pops the video fragment's back-stack entry, which removes the fragment and
 * runs its onDestroy clean-up.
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
        owner.getFragmentManager().popBackStack(IxravioVideo.logTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
