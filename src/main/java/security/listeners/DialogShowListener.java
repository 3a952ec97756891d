package security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.DialogController;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public static final DialogShowListener instance = new DialogShowListener();

    @Override
    public final void onShow(DialogInterface it) {
        // Stateless shared instance. Every show event is forwarded with code 0.
        DialogController.onShowGlobalListner(0, it);
    }

    private DialogShowListener() {
    }
}
