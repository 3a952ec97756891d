/*
 * Launches the PIN screens and answers PIN questions about the current session user. Each start
 * method checks that the activity is non-null, writes the PIN flow type into the static field that
 * PinEntryFragment and PinEntryActivity share, and then starts the matching activity. The flow
 * type therefore has to be set before the screen opens and reads it. The create-PIN reminder is
 * kept in preferences through PreferenceHelper and gates startPinWizard.
 */
package com.ixravio.ion.security.authentication.pin;

import android.app.Application;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.authentication.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;
import com.ixravio.ion.util.Validate;

/**
 * The Ion-applicable implementation of PinManager.
 */
public class IonPinManager implements PinManager {

    public static final String TAG = IonPinManager.class.getSimpleName();

    /** Used as a requestCode for the pin wizard startActivityForResult(). */
    public static final int START_PIN_WIZARD = 12;

    public final IonApplication application;
    public final PreferenceHelper preferenceHelper;

    /**
     * Constructs an IonPinManager
     *
     * @param application Reference to the application that the Pin Manager will use.
     */
    public IonPinManager(Application application) {
        // The passed Application must be an IonApplication; any other type throws
        // ClassCastException here.
        this.application = (IonApplication) application;
        this.preferenceHelper = new PreferenceHelperImpl(application);
    }

    @Override
    public void setRemindForPinOnLogin(boolean remindPin) {
        preferenceHelper.setRemindForPin(remindPin);
    }

    @Override
    public boolean currentUserHasPin() {
        final User user = IonAuthnSessionUtils.getUser();
        // With no session user there is no PIN, so this answers false instead of failing.
        return user != null && user.hasPin();
    }

    @Override
    public boolean currentUserHasExceededMaxAttempts() {
        final User user = IonAuthnSessionUtils.getUser();
        return user != null && user.hasExceededMaxAttempts();
    }

    @Override
    public void startPinUnlock(IonActivity activity) {
        Validate.notNull(activity, "activity");

        Intent unlockIntent = new Intent(activity, PinUnlockActivity.class);
        // The flow type is written before the intent is sent so the entry screen reads PinUnlock
        // when it is created; SINGLE_TOP keeps an unlock screen that is already on top from being
        // stacked again.
        PinEntryFragment.setPinFlowType(PinEntryFragment.PinFlowType.PinUnlock);
        unlockIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        activity.startActivity(unlockIntent);
    }

    @Override
    public void startChangePin(IonActivity activity) {
        Validate.notNull(activity, "activity");

        Logger.d(TAG, "changePin");

        PinEntryActivity.setPinFlowType(PinEntryFragment.PinFlowType.PinChange);
        // No flags are set, so each call pushes a fresh PinEntryActivity.
        activity.startActivity(new Intent(activity, PinEntryActivity.class));
    }

    @Override
    public boolean startPinWizard(IonActivity activity) {
        Validate.notNull(activity, "activity");
        // All three must hold: PIN is enabled, the user has no PIN, and the reminder is on. For
        // example, PIN enabled with no PIN but the reminder switched off gives false and starts
        // nothing.
        boolean shouldShowPinWizard = IonAuthnSessionUtils.isPINEnabled() &&
                !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin() &&
                preferenceHelper.remindForPin();

        if (shouldShowPinWizard) {
            Logger.d(TAG, "showPinWizard");
            Intent intent = new Intent(application, PinCreateWizardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Started for result with START_PIN_WIZARD so the outcome returns to the calling
            // activity's onActivityResult.
            activity.startActivityForResult(intent, START_PIN_WIZARD);
        }
        return shouldShowPinWizard;
    }

    @Override
    public void startCreatePin(IonActivity activity) {
        Validate.notNull(activity, "activity");

        Logger.d(TAG, "createPin");
        PinEntryActivity.setPinFlowType(PinEntryFragment.PinFlowType.PinCreate);
        Intent pinCreate = new Intent(activity, PinEntryActivity.class);
        pinCreate.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(pinCreate);
    }

    @Override
    public void startDeletePin(IonActivity activity) {
        Validate.notNull(activity, "activity");
        Logger.d(TAG, "removePin");
        // Only opens the removal wizard, which sends the server delete itself.
        activity.startActivity(new Intent(activity, PinRemoveWizardActivity.class));
    }

}
