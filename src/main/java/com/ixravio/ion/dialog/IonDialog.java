/*
 * AppCompat dialog that reports an ALERT_VIEW_SHOW checkpoint before it is displayed and an
 * ALERT_VIEW_DISMISS checkpoint after it closes, both through CheckpointLogger with the dialog's
 * own context.
 */
package com.ixravio.ion.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

import com.ixravio.ion.operations.CheckpointLogger;

/**
 * Alert dialog that logs checkpoint events on display and dismissal.
 */
public class IonDialog extends AppCompatDialog {

    public IonDialog(Context context) {
        super(context);
    }

    public IonDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        CheckpointLogger.logEvent(this.getContext(), "ALERT_VIEW_DISMISS");
    }

    @Override
    public void show() {
        // Logged before super.show, so the event is recorded even if displaying then fails.
        CheckpointLogger.logEvent(this.getContext(), "ALERT_VIEW_SHOW");
        super.show();
    }
}
