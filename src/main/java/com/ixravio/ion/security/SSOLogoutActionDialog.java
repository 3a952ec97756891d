package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.util.PreferenceHelperImpl;

public final class SSOLogoutActionDialog {

    /**
     * There is one static reference. Showing the dialog again replaces it without dismissing the
     * earlier dialog, so dismissLogoutAlertDialog only reaches the latest one.
     */
    public static AlertDialog alertDialog;

    /**
     * Displays the logout dialog without extra button actions.
     */
    public static void showLogoutAlertDialog(final Context activityContext) {
        showLogoutAlertDialog(activityContext, null, null);
    }

    /**
     * Method that dismisses the alert dialog if one exists.
     */
    public static void dismissLogoutAlertDialog() {
        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Shows the logout dialog with optional actions for the continue and cancel buttons.
     * @param activityContext host Activity context
     * @param continueAction onClickListener for continue button.
     * @param cancelAction onClickListener for cancel button.
     */
    @SuppressLint("InflateParams")
    public static void showLogoutAlertDialog(final Context activityContext, View.OnClickListener continueAction, View.OnClickListener cancelAction) {
        View dialogView = LayoutInflater.from(activityContext).inflate(R.layout.dialog_logout_action_inter, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        // set the layout for the dialog
        builder.setView(dialogView);
        alertDialog = builder.create();
        final AlertDialog dialog = alertDialog;
        SwitchCompat remindSwitch = (SwitchCompat) dialogView.findViewById(R.id.logout_remind_switch);
        // The switch starts checked on every show, whatever was saved. The preference is written
        // only when the user toggles it.
        remindSwitch.setChecked(true);
        remindSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                new PreferenceHelperImpl(activityContext).setRemindForLogout(isChecked));

        Button continueBtn = (Button) dialogView.findViewById(R.id.logout_continue_button);
        // The caller's action runs before the dialog closes. The reference is cleared even if the
        // dialog was no longer showing.
        continueBtn.setOnClickListener(v -> {
            if(continueAction != null) {
                continueAction.onClick(v);
            }
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            if(alertDialog == dialog) {
                alertDialog = null;
            }
        });

        Button cancelBtn = (Button) dialogView.findViewById(R.id.logout_cancel_button);
        cancelBtn.setOnClickListener(v -> {
            if(cancelAction != null) {
                cancelAction.onClick(v);
            }
            if(dialog.isShowing()) {
                // cancel is used rather than dismiss, so any cancel listener on the dialog also
                // fires.
                dialog.cancel();
            }
            if(alertDialog == dialog) {
                alertDialog = null;
            }
        });
        alertDialog.show();
    }

    /**
     * Gets the alert dialog being used to logout
     */
    public static AlertDialog getLogoutAlertDialog() {
        return alertDialog;
    }
}
