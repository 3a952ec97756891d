/*
 * A dialog click listener that calls onResume on the activity it was built with, whichever button
 * was pressed.
 */
package security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;

public final class ActivityResumeClickListener implements DialogInterface.OnClickListener {
    public final IonActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.onResume();
    }

    public ActivityResumeClickListener(IonActivity activity) {
        this.activity = activity;
    }
}
