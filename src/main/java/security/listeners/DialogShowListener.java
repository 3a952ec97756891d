package security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.DialogController;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public static final DialogShowListener instance = new DialogShowListener();

    @Override
    public final void onShow(DialogInterface it) {
        // Stateless shared instance. Every show event is forwarded as an error dialog.
        DialogController.onShowGlobalListner(DialogController.DIALOG_TYPE_ERROR, it);
    }

    private DialogShowListener() {
    }
}
