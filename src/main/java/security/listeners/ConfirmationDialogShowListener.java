package security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.DialogController;

public final class ConfirmationDialogShowListener implements DialogInterface.OnShowListener {
    public static final ConfirmationDialogShowListener instance = new ConfirmationDialogShowListener();

    @Override
    public final void onShow(DialogInterface it) {
        // Same forwarding as the other show listeners, but for a confirmation dialog instead of an
        // error dialog.
        DialogController.onShowGlobalListner(DialogController.DIALOG_TYPE_CONFIRMATION, it);
    }

    private ConfirmationDialogShowListener() {
    }
}
