package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.VolleyError;
import com.ixravio.android.ion.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.dialog.IonDialog;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.Checkpoint;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * This is a simple class to provide utility methods for showing and hiding common dialogs.
 */
public class DialogController {

    public static final int DIALOG_TYPE_ERROR = 0;
    public static final int DIALOG_TYPE_PROGRESS = 1;
    public static final int DIALOG_TYPE_FULLSCREEN = 2;
    public static final int DIALOG_TYPE_CONFIRMATION = 3;
    /**
     * Delay in milliseconds before the delayed acknowledgement toast is shown.
     */
    public static final int SHORT_DELAY = 2000;
    /**
     * Passed in place of a string resource id to omit that button from a confirmation dialog.
     */
    public static final int NO_BUTTON = -1;

    public static final String DEFAULT_BLANK = "";
    public static final String TAG = "DialogController";
    /**
     * Shared by every DialogController and held strongly until removeGlobalDialogListener is
     * called. As a HashSet, adding the same listener twice registers it once, and a single remove
     * unregisters it. Guarded by synchronizing on the set itself.
     */
    public static final HashSet<OnDialogListener> globalDialogListeners = new HashSet<>();
    /**
     * Static and shared across activities; 0 means no not-connected toast has been shown yet.
     */
    public static long lastNotConnectedToastTime = 0;
    /**
     * The controller never keeps the activity alive. Every method re-reads it and may get null, in
     * which case text falls back to DEFAULT_BLANK.
     */
    public final WeakReference<IonActivity> ionActivityWeakReference;
    /**
     * Every error dialog built by showError. Guarded by synchronizing on the list itself.
     */
    public final ArrayList<AlertDialog> errorDialogs = new ArrayList<>();
    public Toast toast;
    public Toast delayedToast;
    public CountDownTimer timer;
    public AppCompatDialog progressDialog;
    public AppCompatDialog fullScreenDialog;
    /**
     * At most one cancel/retry dialog is tracked. It is also held in errorDialogs.
     */
    public AlertDialog cancelRetryDialog;

    public DialogController(final IonActivity ionActivity) {
        this.ionActivityWeakReference = new WeakReference<>(ionActivity);
    }

    public static void addGlobalDialogListener(final OnDialogListener listener) {
        synchronized (globalDialogListeners) {
            globalDialogListeners.add(listener);
        }
    }

    /**
     * Null-safe, and dismisses only a dialog that is currently showing.
     */
    public static void ensureDismissed(final Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (final IllegalArgumentException e) {
                /*
                This means that the Activity itself or the root DecorView was detached from the
                window manager prior to the dismiss() call. This is not a problem as no memory
                leaked and the instance variables are set to null in other places.
                 */
                Logger.e(TAG, "Exception thrown when dismissing dialog", e);
            }
        }
    }

    /**
     * Builds the checkpoint event name from the type and direction. An unknown type falls back to
     * "DIALOG". Example: (DIALOG_TYPE_PROGRESS, false) gives "PROGRESS_DIALOG_DISMISS".
     */
    public static String getDialogCheckpointName(final @DialogType int dialogType, final boolean isShow) {
        String dialogTypeName = "DIALOG";
        switch (dialogType) {
            case DIALOG_TYPE_ERROR:
                dialogTypeName = "ALERT_VIEW";
                break;
            case DIALOG_TYPE_PROGRESS:
                dialogTypeName = "PROGRESS_DIALOG";
                break;
            case DIALOG_TYPE_FULLSCREEN:
                dialogTypeName = "FULLSCREEN_DIALOG";
                break;
            case DIALOG_TYPE_CONFIRMATION:
                dialogTypeName = "CONFIRMATION_DIALOG";
                break;
        }
        return new StringBuilder(dialogTypeName)
                .append(isShow ? "_SHOW" : "_DISMISS")
                .toString();
    }

    /**
     * Configures the dialog as modal and shows it immediately. Callers must set listeners before
     * calling and may set content after.
     */
    public static void makeModal(final Dialog dialog) {
        final Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the content view visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.DialogNoAnimation);
        }
        // Neither an outside touch nor back press closes the dialog; only code can dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        showSafely(dialog);
    }

    public static void onDismissGlobalListner(final @DialogType int dialogType,
                                              final DialogInterface dialogInterface) {
        CheckpointLogger.logEvent(IonApplication.getInstance(),
                getDialogCheckpointName(dialogType, false));
        synchronized (globalDialogListeners) {
            // Listeners run while the set's lock is held and the set is being iterated. Adding or
            // removing a listener from inside onShow or onDismiss on the same thread re-enters the
            // lock and changes the set mid-iteration, which throws
            // ConcurrentModificationException. Registration from other threads waits until
            // dispatch finishes.
            for (final OnDialogListener listener : globalDialogListeners) {
                listener.onDismiss(dialogType, dialogInterface);
            }
        }
    }

    public static void onShowGlobalListner(final @DialogType int dialogType,
                                           final DialogInterface dialogInterface) {
        CheckpointLogger.logEvent(IonApplication.getInstance(),
                getDialogCheckpointName(dialogType, true));
        synchronized (globalDialogListeners) {
            for (final OnDialogListener listener : globalDialogListeners) {
                listener.onShow(dialogType, dialogInterface);
            }
        }
    }

    public static void removeGlobalDialogListener(final OnDialogListener listener) {
        synchronized (globalDialogListeners) {
            globalDialogListeners.remove(listener);
        }
    }

    private AlertDialog resetCancelRetryDialog(AlertDialog cancelRetryDialog) {
        // Dismissing the previously tracked dialog fires its dismiss listener. That notifies the
        // global listeners and any caller dismiss listener, and removes the dialog from
        // errorDialogs. Callers that ran hideCancelRetryDialog first leave the field null, so this
        // dismiss happens only when that step was skipped.
        if (this.cancelRetryDialog != null) {
            this.cancelRetryDialog.dismiss();
        }
        this.cancelRetryDialog = cancelRetryDialog;
        return this.cancelRetryDialog;
    }

    public static void showNotConnectedToast(IonActivity activity) {
        if (activity != null) {
            if (!activity.isFinishing()) { //To avoid the android.view.WindowManager$BadTokenException
                // Shows at most one not-connected toast per 1000 ms, across all activities, since
                // the timestamp is static. A value of 0 means none has been shown yet. Example: a
                // toast at t=5000 blocks a call at 5800 and at exactly 6000 (the check is strictly
                // greater); a call at 6001 shows.
                if (lastNotConnectedToastTime == 0 || System.currentTimeMillis()
                        - lastNotConnectedToastTime > 1000) {
                    lastNotConnectedToastTime = System.currentTimeMillis();
                    final View view = activity.getLayoutInflater().inflate(
                            R.layout.not_connected_toast,
                            activity.findViewById(R.id.toast_layout_not_connected));
                    final TextView textView = (TextView) view.findViewById(R.id.textNotConnected);
                    textView.setText(activity.getString(R.string.server_error_not_connected));
                    final Toast toast = new Toast(activity);
                    toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view);
                    toast.show();
                }
            }
        }
    }

    /**
     * Window exceptions are logged and swallowed, so callers cannot tell that the show failed;
     * isShowing() stays false afterwards.
     */
    public static void showSafely(final Dialog dialog) {
        try {
            dialog.show();
        } catch (final WindowManager.BadTokenException | IllegalArgumentException e) {
            /*
            WindowManager$BadTokenException - This means that the Activity itself or the root
            DecorView was detached from the window manager prior to the show() call. This is not a
            problem as no memory leaked and the instance variables are set to null in other places.

            IllegalArgumentException - This means that the window manager from the dialog context
            is different from the window manager of the activity context. This is not a problem as
            no memory leaked and the instance variables are set to null in other places.
            */
            Logger.e(TAG, "Exception thrown when showing dialog", e);
        }
    }

    /**
     * Each hide step is null-safe, so this can run more than once.
     */
    public void cleanup() {
        hideProgressDialog();
        hideAcknowledgment();
        hideCancelRetryDialog();
        hideErrorDialogs();
        hideFullScreenDialog();
    }

    /**
     * Hides the acknowledgement.
     */
    public void hideAcknowledgment() {
        // Stops the pending delayed toast before both toasts are cancelled.
        if (timer != null) {
            timer.cancel();
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (delayedToast != null) {
            delayedToast.cancel();
            delayedToast = null;
        }
    }

    /**
     * Hides the cancel retry dialog, if any.
     */
    public void hideCancelRetryDialog() {
        if (cancelRetryDialog != null) {
            cancelRetryDialog.dismiss();
            cancelRetryDialog = null;
        }
    }

    /**
     * Dismisses all the error dialogs shown by this {@link DialogController}.
     */
    public void hideErrorDialogs() {
        // The dismiss listeners installed by showError also remove dialogs from this list. The
        // clear() below leaves it empty either way.
        synchronized (errorDialogs) {
            if (!errorDialogs.isEmpty()) {
                for (final AlertDialog dialog : errorDialogs) {
                    dialog.dismiss();
                }
                errorDialogs.clear();
            }
        }
    }

    /**
     * Hides the FullScreenDialog, if any.
     */
    public void hideFullScreenDialog() {
        ensureDismissed(fullScreenDialog);
        fullScreenDialog = null;
    }

    /**
     * Hides the progress dialog.
     */
    public void hideProgressDialog() {
        synchronized (DialogController.class) {
            ensureDismissed(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * Returns {@link boolean} based on whether progress dialog is showing.
     */
    public boolean isProgressDialogShowing() {
        // Reads the field without the class lock used by show and hide.
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Shows an acknowledgement with the provided messages.
     *
     * @param message        the first message sent as an ack
     * @param delayedMessage the delayed message sent as an ack
     */
    @SuppressLint("ShowToast")
    public void showAcknowledgment(final String message, final String delayedMessage) {
        // Cancels any earlier toasts and pending timer first, so only one acknowledgement is
        // active at a time.
        hideAcknowledgment();
        final IonActivity activity = ionActivityWeakReference.get();
        if (activity != null && !activity.isFinishing()) {
            // With only the first message, it gets a long toast. When both messages are null,
            // nothing is shown.
            if (delayedMessage == null && message != null) {
                toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            } else {
                if (message != null) {
                    toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }

                // The delayed toast appears SHORT_DELAY ms after the first one. A delayed message
                // alone shows nothing until then.
                if (delayedMessage != null) {
                    delayedToast = Toast.makeText(activity, delayedMessage, Toast.LENGTH_SHORT);
                    delayedToast.setGravity(Gravity.TOP, 0, 0);

                    // start timer - shows the delayed message once the short delay has passed
                    timer = new CountDownTimer(SHORT_DELAY, SHORT_DELAY) {
                        public void onTick(final long millisUntilFinished) {
                            // nothing to do
                        }

                        public void onFinish() {
                            // hideAcknowledgment nulls delayedToast, so a timer that finishes
                            // after a hide shows nothing.
                            if (delayedToast != null) {
                                delayedToast.show();
                            }
                        }
                    };
                    timer.start();
                }
            }
        }
    }

    /**
     * Displays the passed in view as a modal dialog.
     *
     * @param view the view for the dialog
     * @return a Dialog instance that wraps the passed in view
     */
    public Dialog showAsModal(final View view) {
        // If the activity is null or finishing, the dialog is returned without being shown.
        // Otherwise it is already showing when its content view is set.
        final IonActivity activity = ionActivityWeakReference.get();
        final Dialog dialog = new IonDialog(activity);
        if (activity != null && !activity.isFinishing()) {
            makeModal(dialog);
        }
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Shows a cancel retry dialog with the provided message.
     *
     * @param message          The error message for the dialog.
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button.
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showCancelRetryError(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return showCancelRetryError(message, positiveListener, negativeListener, null);
    }

    /**
     * Shows a communication error dialog.
     *
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showCommunicationError(final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        return showCommunicationError(positiveListener, negativeListener, null);
    }

    /**
     * Shows a communication error dialog.
     *
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showCommunicationErrorDialog(final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final String title, final String message) {
        final IonActivity activity = ionActivityWeakReference.get();
        boolean activityCheck = activity != null;

        if (activityCheck) {
            showNotConnectedToast(activity);
        }

        hideCancelRetryDialog();
        // When title or message is null or empty, this falls back to the generic network error.
        // That path calls showNotConnectedToast again, and the 1000 ms throttle drops the second
        // toast. Otherwise the crossed cancel/retry mapping applies: positiveListener on the
        // negative button and on back press, negativeListener on retry.
        return NullCheckUtils.isNullOrEmpty(title) || NullCheckUtils.isNullOrEmpty(message) ? showCommunicationError(positiveListener, negativeListener) :
                resetCancelRetryDialog(showError(title, message, null, null, activityCheck ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK, positiveListener, activityCheck ? activity.getString(R.string.retry) : DEFAULT_BLANK, negativeListener, null));
    }

    /**
     * Shows a communication error dialog with include logout option.
     *
     * @param okListener    The {@link android.content.DialogInterface.OnClickListener} for the
     *                      logout button
     * @param retryListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                      retry button
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showCommunicationErrorWithLogoutOption(final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener retryListener) {
        final IonActivity activity = ionActivityWeakReference.get();
        final boolean isActivityInstance = activity != null;
        final String title = isActivityInstance ? activity.getString(R.string.network_error_title) : DEFAULT_BLANK;
        final String message = isActivityInstance ? activity.getString(R.string.network_error_message) : DEFAULT_BLANK;
        final String okText = isActivityInstance ? activity.getString(R.string.logout) : DEFAULT_BLANK;
        final String retryText = isActivityInstance ? activity.getString(R.string.retry) : DEFAULT_BLANK;

        if (isActivityInstance) {
            showNotConnectedToast(activity);
        }
        hideCancelRetryDialog();
        return resetCancelRetryDialog(showError(title, message, null, null, okText, okListener, retryText, retryListener, null));
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param titleId               Title id.
     * @param messageId             Message to show in alert view.
     * @param neutralButtonTextId   Neutral button's text.
     * @param neutralButtonOnClick  The {@link android.content.DialogInterface.OnClickListener} for
     *                              the neutral button.
     * @param negativeButtonTextId  Negative button's text.
     * @param negativeButtonOnClick The {@link android.content.DialogInterface.OnClickListener} for
     *                              the negative button.
     * @param positiveButtonTextId  Positive button's text.
     * @param positiveButtonOnClick The {@link android.content.DialogInterface.OnClickListener} for
     *                              the positive button.
     * @param dismissListener       The {@link DialogInterface.OnDismissListener} for
     *                              the dismissal of the dialog.
     */
    public AlertDialog showConfirmationDialog(final int titleId,
                                              final int messageId,
                                              final int neutralButtonTextId,
                                              final DialogInterface.OnClickListener neutralButtonOnClick,
                                              final int negativeButtonTextId,
                                              final DialogInterface.OnClickListener negativeButtonOnClick,
                                              final int positiveButtonTextId,
                                              final DialogInterface.OnClickListener positiveButtonOnClick,
                                              final DialogInterface.OnDismissListener dismissListener) {

        AlertDialog alertDialog = null;
        if ((ionActivityWeakReference.get() != null) && !(ionActivityWeakReference.get().isFinishing())) {
            final String title = ionActivityWeakReference.get().getString(titleId);
            final String message = ionActivityWeakReference.get().getString(messageId);
            // A button whose id is NO_BUTTON, or whose text cannot be loaded, is left off the
            // dialog.
            final String neutralButtonText = nullOrString(neutralButtonTextId);
            final String negativeButtonText = nullOrString(negativeButtonTextId);
            final String positiveButtonText = nullOrString(positiveButtonTextId);

            final AlertDialog.Builder builder = new AlertDialog.Builder(ionActivityWeakReference.get());
            builder.setTitle(title);
            builder.setMessage(message);
            // Back press closes the dialog and runs the dismiss listeners, but no button listener.
            builder.setCancelable(true);
            //Using the builder to set the button text might mean that there is no positive button.
            //This must be guarded against.
            if (neutralButtonText != null) {
                builder.setNeutralButton(neutralButtonText, neutralButtonOnClick);
            }
            if (negativeButtonText != null) {
                builder.setNegativeButton(negativeButtonText, negativeButtonOnClick);
            }
            if (positiveButtonText != null) {
                builder.setPositiveButton(positiveButtonText, positiveButtonOnClick);
            }
            alertDialog = builder.create();
            alertDialog.setOnShowListener(dialogInterface ->
                    onShowGlobalListner(DIALOG_TYPE_CONFIRMATION, dialogInterface));
            alertDialog.setOnDismissListener(dialogInterface -> {
                // Global listeners are notified before the caller's dismissListener.
                onDismissGlobalListner(DIALOG_TYPE_CONFIRMATION, dialogInterface);
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
            });
            showSafely(alertDialog);
        }
        return alertDialog;

    }

    /**
     * Shows a confirmation dialog.
     *
     * @param titleId               Title id.
     * @param messageId             Message to show in alert view.
     * @param neutralButtonTextId   Neutral button's text.
     * @param neutralButtonOnClick  The {@link android.content.DialogInterface.OnClickListener} for
     *                              the neutral button.
     * @param negativeButtonTextId  Negative button's text.
     * @param negativeButtonOnClick The {@link android.content.DialogInterface.OnClickListener} for
     *                              the negative button.
     * @param positiveButtonTextId  Positive button's text.
     * @param positiveButtonOnClick The {@link android.content.DialogInterface.OnClickListener} for
     *                              the positive button.
     */
    public AlertDialog showConfirmationDialog(final int titleId,
                                              final int messageId,
                                              final int neutralButtonTextId,
                                              final DialogInterface.OnClickListener neutralButtonOnClick,
                                              final int negativeButtonTextId,
                                              final DialogInterface.OnClickListener negativeButtonOnClick,
                                              final int positiveButtonTextId,
                                              final DialogInterface.OnClickListener positiveButtonOnClick) {
        return showConfirmationDialog(titleId, messageId, neutralButtonTextId, neutralButtonOnClick,
                negativeButtonTextId, negativeButtonOnClick, positiveButtonTextId, positiveButtonOnClick, null);
    }

    /**
     * Shows an error dialog.
     *
     * @param title          Title of the error.
     * @param message        Message to show in alert view.
     * @param positiveButton Positive button's text.
     * @param listener       {@link android.content.DialogInterface.OnClickListener} for the
     *                       positive button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showError(final String title, final String message,
                                 final String positiveButton,
                                 final DialogInterface.OnClickListener listener) {
        final AlertDialog alertDialog;

        final IonActivity activity = ionActivityWeakReference.get();
        //Using the builder to set the button text might mean that there is no positive button.
        //This must be guarded against.
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                activity != null ? activity : IonApplication.getInstance());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, listener);
        }
        alertDialog = builder.create();
        alertDialog.setOnShowListener(dialogInterface ->
                onShowGlobalListner(DIALOG_TYPE_ERROR, dialogInterface));
        alertDialog.setOnDismissListener(dialogInterface -> {
            onDismissGlobalListner(DIALOG_TYPE_ERROR, dialogInterface);
            synchronized (errorDialogs) {
                errorDialogs.remove(alertDialog);
            }
        });
        final Window window = alertDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.DialogNoAnimation);
        }
        alertDialog.setCanceledOnTouchOutside(false);
        // Tracked before showing, as in the nine-argument overload. The dismiss listener above
        // removes it again.
        synchronized (errorDialogs) {
            errorDialogs.add(alertDialog);
        }
        if (activity != null && !activity.isFinishing()) {
            showSafely(alertDialog);
        }
        // Logged on every call, even when the dialog was not shown. A dialog that does show also
        // logs "ALERT_VIEW_SHOW" through its show listener.
        CheckpointLogger.logEvent(IonApplication.getInstance(),
                new Checkpoint("ALERT_VIEW_SHOW", null, title));
        return alertDialog;
    }

    /**
     * Shows an error dialog.
     *
     * @param title            Title of the error.
     * @param message          Message to show in alert view.
     * @param neutralButton    Neutral button's text.
     * @param neutralListener  {@link android.content.DialogInterface.OnClickListener} for the
     *                         neutral button.
     * @param negativeButton   Negative button's text.
     * @param otherListener    {@link android.content.DialogInterface.OnClickListener} for the
     *                         negative button.
     * @param positiveButton   Positive button's text.
     * @param positiveListener {@link android.content.DialogInterface.OnClickListener} for the
     *                         positive button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showError(String title, String message, String neutralButton, DialogInterface.OnClickListener neutralListener, String negativeButton, DialogInterface.OnClickListener otherListener, String positiveButton, DialogInterface.OnClickListener positiveListener) {
        return showError(title,message,neutralButton,neutralListener,negativeButton,otherListener,positiveButton,positiveListener,null);
    }

    /**
     * Shows an error dialog.
     *
     * @param title            Title of the error.
     * @param message          Message to show in alert view.
     * @param neutralButton    Neutral button's text.
     * @param neutralListener  {@link android.content.DialogInterface.OnClickListener} for the
     *                         neutral button.
     * @param negativeButton   Negative button's text.
     * @param otherListener    {@link android.content.DialogInterface.OnClickListener} for the
     *                         negative button; also notified when the dialog is cancelled.
     * @param positiveButton   Positive button's text.
     * @param positiveListener {@link android.content.DialogInterface.OnClickListener} for the
     *                         positive button.
     * @param dismissListener  {@link android.content.DialogInterface.OnDismissListener} for the dismissal of the dialog.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showError(final String title, final String message,
                                 final String neutralButton,
                                 final DialogInterface.OnClickListener neutralListener,
                                 final String negativeButton,
                                 final DialogInterface.OnClickListener otherListener,
                                 final String positiveButton,
                                 final DialogInterface.OnClickListener positiveListener,
                                 final DialogInterface.OnDismissListener dismissListener) {
        final AlertDialog alertDialog;

        final IonActivity activity = ionActivityWeakReference.get();
        //Using the builder to set the button text might mean that there is no positive button.
        //This must be guarded against.
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                activity != null ? activity : IonApplication.getInstance());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, neutralListener);
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, otherListener);
        }
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, positiveListener);
        }
        alertDialog = builder.create();
        alertDialog.setOnShowListener(dialogInterface ->
                onShowGlobalListner(DIALOG_TYPE_ERROR, dialogInterface));
        alertDialog.setOnDismissListener(dialogInterface -> {
            onDismissGlobalListner(DIALOG_TYPE_ERROR, dialogInterface);
            // Order on dismiss: global listeners first, then the caller's listener, then the
            // dialog is removed from errorDialogs.
            if (dismissListener != null) {
                dismissListener.onDismiss(dialogInterface);
            }
            synchronized (errorDialogs) {
                errorDialogs.remove(alertDialog);
            }
        });
        final Window window = alertDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.DialogNoAnimation);
        }
        alertDialog.setCanceledOnTouchOutside(false);
        if (otherListener != null) {
            // A back press or other cancel is reported to otherListener as a click on
            // BUTTON_NEGATIVE, so the negative-button handler also runs on cancel. The
            // DialogInterface it receives ignores cancel() and dismiss(), so the listener cannot
            // close the dialog through it. The dialog is already being cancelled and closes
            // anyway.
            alertDialog.setOnCancelListener(dialog -> otherListener.onClick(new DialogInterface() {
                @Override
                public void cancel() {
                    //no-op
                }

                @Override
                public void dismiss() {
                    //no-op
                }
            }, DialogInterface.BUTTON_NEGATIVE));
        }
        // The dialog is tracked before it is shown so hideErrorDialogs can close it. It stays in
        // the list even if it is never shown, until it is dismissed or hideErrorDialogs runs.
        synchronized (errorDialogs) {
            errorDialogs.add(alertDialog);
        }
        if (activity != null && !activity.isFinishing()) {
            showSafely(alertDialog);
        }
        // Logged on every call, whether or not the dialog was shown. The show listener logs its
        // own "ALERT_VIEW_SHOW" when it actually appears.
        CheckpointLogger.logEvent(IonApplication.getInstance(),
                new Checkpoint("ALERT_VIEW_SHOW", null, title));
        return alertDialog;
    }

    /**
     * Shows a fullscreen dialog.
     *
     * @param view The view of the content for the fullscreen dialog
     * @return The fullscreen dialog
     */
    public AppCompatDialog showFullScreenDialog(final View view) {
        final IonActivity activity = ionActivityWeakReference.get();
        // The field is overwritten, so hideFullScreenDialog afterwards reaches only this new
        // dialog.
        fullScreenDialog = new IonDialog(activity, R.style.IxravioThemeNoActionBar);
        fullScreenDialog.setOnShowListener(dialog ->
                onShowGlobalListner(DIALOG_TYPE_FULLSCREEN, dialog)
        );
        fullScreenDialog.setOnDismissListener(dialog ->
                onDismissGlobalListner(DIALOG_TYPE_FULLSCREEN, dialog)
        );
        final Window window = fullScreenDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.DialogNoAnimation);
        }
        fullScreenDialog.setContentView(view);
        // Neither back press nor an outside touch closes it; it stays up until
        // hideFullScreenDialog or cleanup dismisses it.
        fullScreenDialog.setCancelable(false);
        fullScreenDialog.setCanceledOnTouchOutside(false);
        if (activity != null && !activity.isFinishing()) {
            showSafely(fullScreenDialog);
        }
        return fullScreenDialog;
    }

    /**
     * Shows a progress dialog for the application.
     */
    public Dialog showProgressDialog() {
        // Locks on the class object, shared with hideProgressDialog across all instances, so show
        // and hide never interleave. Pending acknowledgement toasts are cancelled first.
        synchronized (DialogController.class) {
            hideAcknowledgment();
            if (!(ionActivityWeakReference.get() == null) && !(ionActivityWeakReference.get().isFinishing())) {
                // Reusing a dialog that is already showing keeps at most one progress dialog. If
                // the activity is gone or finishing, nothing is created and the current field is
                // returned, which may be null or a dialog that is not showing.
                if (!isProgressDialogShowing()) {
                    progressDialog = new AppCompatDialog(ionActivityWeakReference.get());
                    progressDialog.setOnShowListener(dialog ->
                            onShowGlobalListner(DIALOG_TYPE_PROGRESS, dialog)
                    );
                    progressDialog.setOnDismissListener(dialog ->
                            onDismissGlobalListner(DIALOG_TYPE_PROGRESS, dialog)
                    );
                    // makeModal already shows the dialog, so the show and dismiss listeners above
                    // must be set before this call or the show event is missed. The ProgressBar
                    // content is set after the dialog is on screen.
                    makeModal(progressDialog); // Don't allow interaction with the dialog while we're showing it
                    progressDialog.setContentView(new ProgressBar(ionActivityWeakReference.get()));
                }
            }
            return progressDialog;
        }
    }

    /**
     * Shows a server error dialog.
     *
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button.
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showServerError(final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        return showServerError(positiveListener, negativeListener, null);
    }

    /**
     * Shows a server error dialog.
     *
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button.
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showServerErrorDialog(final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final String title, final String message) {
        final IonActivity activity = ionActivityWeakReference.get();
        boolean activityCheck = activity != null;

        // Unlike the communication variant, no not-connected toast is shown here. A null or empty
        // title or message falls back to the generic server error.
        if (!NullCheckUtils.isNullOrEmpty(title) && !NullCheckUtils.isNullOrEmpty(message)) {
            hideCancelRetryDialog();
            return resetCancelRetryDialog(showError(title, message, null, null, activityCheck ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK, positiveListener, activityCheck ? activity.getString(R.string.retry) : DEFAULT_BLANK, negativeListener, null));
        }
        return showServerError(positiveListener, negativeListener);
    }

    /**
     * Shows a server error dialog with include logout option.
     *
     * @param okListener    The {@link android.content.DialogInterface.OnClickListener} for the
     *                      logout button.
     * @param retryListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                      retry button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showServerErrorWithLogoutOption(final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener retryListener) {
        final IonActivity activity = ionActivityWeakReference.get();
        final boolean isActivityInstance = activity != null;
        // The app name is formatted into the server error message.
        final String appName = isActivityInstance ? AppUtils.getAppName(activity) : "";
        final String message = isActivityInstance ? activity.getString(R.string.server_error_message, appName) : DEFAULT_BLANK;
        final String okText = isActivityInstance ? activity.getString(R.string.logout) : DEFAULT_BLANK;
        final String retryText = isActivityInstance ? activity.getString(R.string.retry) : DEFAULT_BLANK;

        // The server message is used as the title and the body is left null. Logout sits on the
        // negative button with okListener, so a back press also reaches okListener. No
        // hideCancelRetryDialog runs first; resetCancelRetryDialog dismisses the previously
        // tracked dialog instead.
        return resetCancelRetryDialog(
                showError(message, null, null, null, okText, okListener, retryText, retryListener));
    }

    /**
     * Shows a dialog stating that the session has been reset.
     *
     * @param listener The {@link android.content.DialogInterface.OnClickListener} for the
     *                 close button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showSessionReset(final DialogInterface.OnClickListener listener) {

        final IonActivity activity = ionActivityWeakReference.get();
        final boolean isActivityInstance = activity != null;
        final String message = isActivityInstance ? activity.getString(R.string.application_session_id_reset_body) : "";
        final String title = isActivityInstance ? activity.getString(R.string.application_session_id_reset_title) : "";
        final String okText = isActivityInstance ? activity.getString(R.string.close) : DEFAULT_BLANK;

        // Close is the negative button, so a back press also calls the listener with
        // BUTTON_NEGATIVE. This dialog is not tracked as cancelRetryDialog.
        return showError(title, message, null, null, okText, listener, null, null);
    }

    /**
     * Shows a Volley error dialog.
     *
     * @param volleyError      The {@link VolleyError} for determining which dialog to show.
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button.
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showVolleyError(final VolleyError volleyError, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        return showVolleyError(volleyError, positiveListener, negativeListener, null);
    }

    /**
     * Shows a volley error dialog with include logout option.
     *
     * @param volleyError   The {@link VolleyError} for determining which dialog to show.
     * @param okListener    The {@link android.content.DialogInterface.OnClickListener} for the
     *                      logout button.
     * @param retryListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                      retry button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showVolleyErrorWithLogoutOption(final VolleyError volleyError, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener retryListener) {
        // The error classification alone picks the network variant or the server variant; both
        // offer logout and retry.
        return RequestHelper.isCommunicationError(volleyError)
                ? showCommunicationErrorWithLogoutOption(okListener, retryListener)
                : showServerErrorWithLogoutOption(okListener, retryListener);
    }

    /**
     * Shows a cancel retry dialog with the provided message.
     *
     * @param message          The error message for the dialog.
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button.
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button.
     * @param dismissListener The {@link android.content.DialogInterface.OnDismissListener} for the dismissal of the dialog.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showCancelRetryError(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnDismissListener dismissListener) {
        final IonActivity activity = ionActivityWeakReference.get();
        final boolean isActivityInstance = activity != null;
        hideCancelRetryDialog();
        // The button text and listener names are crossed. The "cancel" text goes on the dialog's
        // negative button with positiveListener, and "retry" goes on the positive button with
        // negativeListener. Because positiveListener is passed as otherListener, a back press also
        // reaches positiveListener with BUTTON_NEGATIVE.
        return resetCancelRetryDialog(
                showError(message, null, null, null, isActivityInstance ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK, positiveListener, isActivityInstance ? activity.getString(R.string.retry) : DEFAULT_BLANK, negativeListener, dismissListener));
    }

    /**
     * Shows a communication error dialog.
     *
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button
     * @param dismissListener {@link android.content.DialogInterface.OnDismissListener} for the dismissal of the dialog.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showCommunicationError(final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final DialogInterface.OnDismissListener dismissListener) {
        final IonActivity activity = ionActivityWeakReference.get();
        final boolean isActivityInstance = activity != null;

        if (isActivityInstance) {
            showNotConnectedToast(activity);
        }
        hideCancelRetryDialog();
        // showCancelRetryError hides the tracked dialog again; the second hide finds the field
        // null and does nothing.
        return showCancelRetryError(isActivityInstance ? activity.getString(R.string.network_error_title) : DEFAULT_BLANK, isActivityInstance ? activity.getString(R.string.network_error_message) : DEFAULT_BLANK, positiveListener, negativeListener, dismissListener);
    }

    /**
     * Shows a server error dialog.
     *
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button.
     * @param dismissListener {@link android.content.DialogInterface.OnDismissListener} for the dismissal of the dialog.
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showServerError(final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final DialogInterface.OnDismissListener dismissListener) {
        final IonActivity activity = ionActivityWeakReference.get();
        final boolean isActivityInstance = activity != null;
        final String appName = isActivityInstance ? AppUtils.getAppName(activity) : "";
        final String message = isActivityInstance ? activity.getString(R.string.server_error_message, appName) : DEFAULT_BLANK;
        return showCancelRetryError(message, positiveListener, negativeListener, dismissListener);
    }

    /**
     * Shows a volley error dialog.
     *
     * @param volleyError      The {@link VolleyError} for determining which dialog to show.
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button.
     * @param dismissListener {@link android.content.DialogInterface.OnDismissListener} for the dismissal of the dialog.
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showVolleyError(final VolleyError volleyError, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final DialogInterface.OnDismissListener dismissListener) {
        // Communication errors also raise the not-connected toast; server errors do not.
        return RequestHelper.isCommunicationError(volleyError)
                ? showCommunicationError(positiveListener, negativeListener, dismissListener)
                : showServerError(positiveListener, negativeListener, dismissListener);
    }

    /**
     * Shows a cancel retry dialog with the provided title and message.
     *
     * @param title            The error title for the dialog.
     * @param message          The error message for the dialog.
     * @param positiveListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         cancel button.
     * @param dismissListener {@link android.content.DialogInterface.OnDismissListener} for the dismissal of the dialog.
     * @param negativeListener The {@link android.content.DialogInterface.OnClickListener} for the
     *                         retry button.
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showCancelRetryError(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnDismissListener dismissListener) {
        final IonActivity activity = ionActivityWeakReference.get();
        final boolean isActivityInstance = activity != null;
        hideCancelRetryDialog();
        // Same crossed mapping as the message-only overload: cancel text on the negative button
        // with positiveListener (also called on back press), retry text on the positive button
        // with negativeListener.
        return resetCancelRetryDialog(
                showError(title, message, null, null, isActivityInstance ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK, positiveListener, isActivityInstance ? activity.getString(R.string.retry) : DEFAULT_BLANK, negativeListener, dismissListener));
    }

    /**
     * Shows a communication error dialog.
     *
     * @param retryListener The {@link android.content.DialogInterface.OnClickListener} for the retry
     *                      button
     * @return the {@link AlertDialog} that was created
     */
    public AlertDialog showCommunicationError(final DialogInterface.OnClickListener retryListener) {
        final IonActivity activity = ionActivityWeakReference.get();
        final boolean isActivityInstance = activity != null;

        if (isActivityInstance) {
            showNotConnectedToast(activity);
        }
        hideCancelRetryDialog();
        // The four-argument showError places retry on the positive button and adds no cancel
        // forwarding, so a back press only closes the dialog.
        return resetCancelRetryDialog(showError(
                isActivityInstance ? activity.getString(R.string.network_error_title) : DEFAULT_BLANK,
                isActivityInstance
                        ? activity.getString(R.string.network_error_message) : DEFAULT_BLANK,
                isActivityInstance ? activity.getString(R.string.retry) : DEFAULT_BLANK, retryListener));
    }

    /**
     * Returns null for NO_BUTTON or when the activity is gone; the caller then omits that button.
     */
    private String nullOrString(final int resId) {
        if (resId == NO_BUTTON) {
            return null;
        } else {
            if (ionActivityWeakReference.get() != null) {
                return ionActivityWeakReference.get().getString(resId);
            } else {
                return null;
            }
        }
    }

    /**
     * Dialog listener that can be registered with the DialogController. The listener will be
     * notified everytime DialogController shows or dismisses a dialog.
     */
    public interface OnDialogListener {
        void onShow(@DialogType int dialogType, DialogInterface dialog);

        void onDismiss(@DialogType int dialogType, DialogInterface dialog);
    }

    @IntDef({DIALOG_TYPE_ERROR, DIALOG_TYPE_PROGRESS, DIALOG_TYPE_FULLSCREEN, DIALOG_TYPE_CONFIRMATION})
    public @interface DialogType {
    }
}
