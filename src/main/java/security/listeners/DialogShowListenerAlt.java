package security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.DialogController;

public final class DialogShowListenerAlt implements DialogInterface.OnShowListener {
    public static final DialogShowListenerAlt instance = new DialogShowListenerAlt();

    @Override
    public final void onShow(DialogInterface it) {
        // Forwards as an error dialog, exactly as DialogShowListener does, so the two behave alike.
        DialogController.onShowGlobalListner(DialogController.DIALOG_TYPE_ERROR, it);
    }

    private DialogShowListenerAlt() {
    }
}
