/*
 * Drives a four-digit PIN screen for three flows chosen by the static flowType: unlocking a
 * session, creating a PIN that is typed twice, and changing a PIN by first validating the current
 * one and then running the create flow. Keystrokes in a hidden EditText reach pinWatcher, which
 * mirrors each digit into one of four boxes, hides it after a delay, and calls submitPin on the
 * fourth digit. submitPin sends the PIN through PinApiClient, and the result comes back to
 * pinCreateListener or a PinUnlockListener, which show dialogs, reset the boxes or finish the
 * activity. setupDialog must run before any input is handled, because it fills pinNumbers,
 * pinTransitioning and handler, which the watcher and the box helpers use.
 */
package com.ixravio.ion.security.authentication.pin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonFragment;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.RequestHelper;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles end user input of a PIN in one of several flows: unlocking an existing session with the
 * current PIN, creating a new PIN (entered twice for confirmation), or changing the PIN after
 * validating the current one.
 */
public class PinEntryFragment extends IonFragment {
    /**
     * Selects which request submitPin sends and which title setupDialog shows; PinChange turns
     * into PinCreate once the current PIN has been validated.
     */
    public enum PinFlowType {
        PinUnlock, PinCreate, PinChange
    }

    ;
    public static final String TAG = PinEntryFragment.class.getSimpleName();
    /**
     * Pause after the first entry in the create flow before the boxes clear for the confirmation
     * entry.
     */
    public static final int DELAY_FOR_CONFIRM_MS = 750;
    /**
     * Number of digit boxes; the watcher submits when a character lands at index PIN_ENTRY_LENGTH
     * - 1.
     */
    public static final int PIN_ENTRY_LENGTH = 4;
    /**
     * Portrait top margin of the entry area, passed straight to setMargins and so in pixels;
     * landscape uses 0.
     */
    public static final int ORIGINAL_TOP_MARGIN = 108;
    public static final String PIN_ENTRY_PREFIX = "pin_entry_";
    /**
     * Time a typed digit stays visible before its box is concealed.
     */
    public static final int PIN_BLOCK_ANIMATION_DELAY_MS = 500;
    /**
     * Length of the TransitionDrawable animation that runs when a box is concealed.
     */
    public static final int PIN_BLOCK_ANIMATION_DURATION_MS = 250;

    public static final String PIN_BLACKLISTED_ERROR = "PIN_BLACKLISTED";

    /**
     * A successful unlock with this status is treated as degraded and shows the duration-exceeded
     * dialog instead of finishing.
     */
    public static final int HTTP_MULTI_STATUS = 207;

    /**
     * When true, the create flow uses "change" wording for the confirm title, the success dialog
     * and the title restored after a create error; PinUnlockListener sets it once the current PIN
     * validates.
     */
    public boolean showChangePinMessage;

    /**
     * Static, so every instance shares one value; it must be set before the screen is set up, and
     * the listeners and onResume may switch it to PinCreate.
     */
    public static PinFlowType flowType = PinFlowType.PinCreate;

    public LinearLayout layPinContentArea;
    public LinearLayout layPinEntryArea;
    /**
     * One slot per digit box, indexed 0 to 3; setupDialog fills all three arrays before any digit
     * is handled.
     */
    public final TextView[] pinNumbers = new TextView[PIN_ENTRY_LENGTH];
    /**
     * Marks boxes whose conceal animation has started so it is not started again;
     * deletePinCharacter and setupDialog set entries back to false.
     */
    public final Boolean[] pinTransitioning = new Boolean[PIN_ENTRY_LENGTH];
    /**
     * Holds the pending conceal task for each box so it can be removed from handler when the box
     * is concealed or cleared.
     */
    public final Runnable[] pinTransitionRunnable = new Runnable[PIN_ENTRY_LENGTH];
    public EditText txtPinEntry;
    public Handler handler;

    public TextView tenantDisplayArea;
    public TextView nameDisplayArea;
    public TextView errorDisplayArea;
    public Button emergencyCallButton;

    /**
     * First PIN of the create flow, kept for comparison with the confirmation entry; null means
     * the next complete entry is the first one.
     */
    public String pinVerify;
    /**
     * Non-null only during the confirm delay, and makes the watcher ignore typing until the
     * delayed task clears it.
     */
    public String pinBuffer;

    /**
     * Must be called before the fragment sets up its screen, since setupDialog and submitPin read
     * the static value.
     */
    public static void setPinFlowType(PinFlowType flowType) {
        PinEntryFragment.flowType = flowType;
    }

    /**
     * Changes only the top padding, keeping the other three sides as they are.
     */
    public static void changeTopPadding(View view, int topPaddingPxValue) {
        view.setPadding(
                view.getPaddingLeft(),
                topPaddingPxValue,
                view.getPaddingRight(),
                view.getPaddingBottom()
        );
    }

    /**
     * Turns each edit of the hidden field into box updates; only onTextChanged does any work.
     */
    public final TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
        }

        // Typing "1234" gives start 0, 1, 2, 3 with count 1; at start 1 box 0 is concealed and box
        // 1 shows "2", and at start 3 box 2 is concealed, box 3 shows "4" and the PIN is
        // submitted. A backspace arrives as count 0 with before 1 and clears the box at start.
        @Override
        public void onTextChanged(CharSequence charSequence, int startIndex, int removedLength, int addedLength) {

            Logger.d(TAG + ".TextWatcher", String.format(Locale.ENGLISH, "start:%d before:%d count:%d", startIndex, removedLength, addedLength));

            // Ignore subsequent characters in the PIN field
            if (pinBuffer != null) {
                // Reached while the first create entry waits out DELAY_FOR_CONFIRM_MS; no box
                // changes and nothing is submitted.
                return;
            }

            // The fourth digit submits at once; the previous box is concealed now rather than
            // after its delay.
            if (startIndex >= PIN_ENTRY_LENGTH - 1 && addedLength > 0) {
                concealPinCharacter(startIndex - 1);
                addPinCharacter(startIndex, charSequence.subSequence(startIndex, startIndex + addedLength));
                submitPin();
            } else {
                // Check for a valid count
                if (addedLength > 0) {
                    // Remove the error area if visible
                    errorDisplayArea.setVisibility(View.INVISIBLE);
                }
                // Fewer characters added than removed means a deletion, and only the box at
                // startIndex is cleared.
                if (addedLength < removedLength) {
                    deletePinCharacter(startIndex);
                } else if (addedLength == 1) {
                    // At index 0 this passes -1, which concealPinCharacter ignores; pastes of more
                    // than one character only reach the log below.
                    concealPinCharacter(startIndex - 1);
                    addPinCharacter(startIndex, charSequence.subSequence(startIndex, startIndex + addedLength));
                } else {
                    Logger.d(TAG, "Multiple characters simultaneously entered into pin screen");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

    };

    /**
     * Shows the character on a TransitionDrawable background, which concealPinCharacter animates
     * later, and schedules that conceal after PIN_BLOCK_ANIMATION_DELAY_MS.
     */
    private void addPinCharacter(int characterIndex, CharSequence character) {
        pinNumbers[characterIndex].setText(character);
        TransitionDrawable transition = (TransitionDrawable) IonApplication.getInstance().getResources()
                .getDrawable(R.drawable.pin_blank_block_transition, null);
        pinNumbers[characterIndex].setBackground(transition);

        registerDelayedConcealRunnable(characterIndex);

    }

    /**
     * Runs either from the delayed task or early when the next digit is typed; the guards make the
     * second call a no-op, and it is skipped if the activity is gone or finishing.
     */
    private void concealPinCharacter(int characterIndex) {
        if (getActivity() == null || characterIndex < 0 || pinTransitioning[characterIndex] || getActivity().isFinishing()) {
            // if there is no activity, or we are out of range, or we are already transitioning, return
            return;
        }

        // Boxes that deletePinCharacter reset carry the dash drawable, so there is nothing to
        // animate.
        if (!(pinNumbers[characterIndex].getBackground() instanceof TransitionDrawable)) {
            return;
        }

        // Set before the transition starts so that a later call for the same box returns early.
        pinTransitioning[characterIndex] = true;
        pinNumbers[characterIndex].setText("");
        ((TransitionDrawable) pinNumbers[characterIndex].getBackground()).startTransition(PIN_BLOCK_ANIMATION_DURATION_MS);

        unregisterDelayedConcealRunnable(characterIndex);

    }

    /**
     * Restores the box to the empty dash look and cancels its pending conceal, so a late task
     * cannot animate a box that is already empty.
     */
    private void deletePinCharacter(int characterIndex) {
        pinNumbers[characterIndex].setText("");
        pinNumbers[characterIndex].setBackground(IonApplication.getInstance().getResources()
                .getDrawable(R.drawable.pin_layout_dash, null));

        pinTransitioning[characterIndex] = false;

        unregisterDelayedConcealRunnable(characterIndex);


    }

    /**
     * Used as the dismiss action for the communication error, putting the screen back to a fresh
     * entry state.
     */
    public final DialogInterface.OnClickListener cancelListener = (dialog, which) -> resetUI();

    /**
     * The dialog helpers below do nothing when getDialogs() returns null.
     */
    private void hideAcknowledgmentDialog(){
        if (getDialogs() != null) {
            getDialogs().hideAcknowledgment();
        }
    }

    private void showProgressDialog(){
        if (getDialogs() != null) {
            getDialogs().showProgressDialog();
        }
    }

    private void hideProgressDialog(){
        if (getDialogs() != null) {
            getDialogs().hideProgressDialog();
        }
    }

    private void showError(String titleText, String descriptionText, String primaryButtonText,
                           DialogInterface.OnClickListener primaryListener, String secondaryButtonText,
                           DialogInterface.OnClickListener secondaryListener, String alternateButtonText,
                           DialogInterface.OnClickListener alternateListener){
        if (getDialogs() != null) {
            getDialogs().showError(titleText, descriptionText, primaryButtonText, primaryListener,
                            secondaryButtonText, secondaryListener, alternateButtonText, alternateListener);
        }
    }

    /**
     * Used when an unlock succeeds with HTTP_MULTI_STATUS; its button restarts reauthentication
     * instead of finishing the activity.
     */
    private void handleDurationPINTimedOut() {
        Logger.d(TAG, "handleDuratonPINTimedOut()");
        hideProgressDialog();
        String title = getString(R.string.pin_duration_exceeded_title);
        String message = getString(R.string.pin_duration_exceeded);
        showError(title, message, getString(R.string.pin_obvious_pin_continue_button),
                (dialog, which) -> AuthenticationManager.Factory.get().startReauthentication(getIonActivity(), null)
                , null, null, null, null);
    }

    /**
     * Reached from PIN_ATTEMPTS_EXCEEDED in a 404 body or from a 429 status; its button restarts
     * reauthentication.
     */
    private void handleTooManyFailedPinAttempts() {
        Logger.d(TAG, "handleTooManyFailedPinAttempts()");
        String title = getString(R.string.pin_too_many_attempts_title);
        String message = getString(R.string.pin_maximum_attempts_exceeded);
        showError(title, message, getString(R.string.pin_obvious_pin_continue_button),
                (dialog, which) -> AuthenticationManager.Factory.get().startReauthentication(getIonActivity(), null)
                , null, null, null, null);
    }

    /**
     * The task is kept in its slot so unregisterDelayedConcealRunnable can remove it; handler must
     * already be created by setupDialog.
     */
    private void registerDelayedConcealRunnable(int characterIndex) {
        pinTransitionRunnable[characterIndex] = () -> {
            concealPinCharacter(characterIndex);
        };
        handler.postDelayed(pinTransitionRunnable[characterIndex], PIN_BLOCK_ANIMATION_DELAY_MS);
    }

    private void unregisterDelayedConcealRunnable(int characterIndex) {
        if (pinTransitionRunnable[characterIndex] != null) {
            handler.removeCallbacks(pinTransitionRunnable[characterIndex]);
            pinTransitionRunnable[characterIndex] = null;
        }
    }

    /**
     * Clearing the field after the boxes fires the watcher with a deletion, which clears box 0
     * again.
     */
    private void resetPinArea() {
        for (int i = 0; i < PIN_ENTRY_LENGTH; ++i) {
            deletePinCharacter(i);
        }
        txtPinEntry.setText("");
    }

    // Hides error, resets pins
    private void resetUI() {
        errorDisplayArea.setVisibility(View.INVISIBLE);
        setupDialog();
        resetPinArea();
    }

    /**
     * Does nothing when there is no activity or no action bar.
     */
    private void setTitle(int resourceId) {
        if (getIonActivity() != null && getIonActivity().getSupportActionBar() != null) {
            getIonActivity().getSupportActionBar().setTitle(resourceId);
        }
    }

    /**
     * Only makes the error text visible; callers that need different text set it themselves.
     */
    private void showPinIncorrectScreen() {
        errorDisplayArea.setVisibility(View.VISIBLE);
    }

    // Asynchronous listener of pin create/pin change REST call.
    public final CernResponseListenerImpl<CernResponse<String>> pinCreateListener = new CernResponseListenerImpl<CernResponse<String>>() {

        @Override
        public void onRequestFinished() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }

        // Success dialog for create and change; its button records that the user has a PIN and
        // finishes the activity.
        private void handleResponseOrNoContent() {
            String pinSuccessMessage = showChangePinMessage ? getString(R.string.pin_success_change_message) : getString(R.string.pin_success_message);
            String successTitle = showChangePinMessage ? getString(R.string.pin_changed_title) : getString(R.string.pin_created_title);

            showError(successTitle, pinSuccessMessage, getString(R.string.pin_done_button), (dialog, which) -> {
                IonActivity ionActivity = getIonActivity();

                // Recorded only when the user taps Done, not when the response arrives.
                IonAuthnSessionUtils.persistHasPin(ionActivity, true);

                // The biometric wizard is offered only on API 28 and higher, on a device with
                // biometric hardware, when a reminder is due, and for tenants that are not shared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (BiometricUtils.deviceHasBiometricAbility(ionActivity)
                            && BiometricUtils.remindForBiometric()
                            && !IonAuthnSessionUtils.getTenant().isSharedTenant()) {
                        BiometricManager.Factory.get().startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
                    }
                }

                ionActivity.finish();
            }, null, null, null, null);
        }

        @Override
        public void onResponse(CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        @Override
        public void onNoContent(CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        // A communication error only resets the screen; any other error also resets the title, the
        // boxes and pinVerify below, so the user enters both PINs again.
        @Override
        public void onErrorResponse(VolleyError error) {
            if (RequestHelper.isCommunicationError(error)) {
                resetUI();
                return;
            } else if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                // A 422 body is read as JSON; a missing or unreadable "error" field throws
                // JSONException, which logs the body and shows the communication error dialog. A
                // 422 with any other error value shows no dialog.
                if (statusCode == 422) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, Charsets.UTF_8));
                        // The continue button only re-enables typing; the reset below has already
                        // cleared the boxes and the stored first PIN.
                        if(jsonObject.getString("error").equals("PIN_BLACKLISTED")){
                            // Allow user to continue with a different PIN
                            showError(getString(R.string.pin_obvious_pin_title),
                                    getString(R.string.pin_obvious_pin_message),
                                    getString(R.string.pin_obvious_pin_continue_button),
                                    (dialog, which) -> {
                                        enableEditing();
                                    },
                                    null,
                                    null,
                                    null,
                                    null);
                        }
                    } catch (final JSONException e) {
                        try {
                            // The log decodes the body with the charset from the response headers,
                            // while the parse above always uses UTF-8.
                            Logger.e(TAG + ".PinCreateErrorListener", "Error response did not parse correctly.  data:" + new String(error.networkResponse.data,
                                    HttpHeaderParser.parseCharset(error.networkResponse.headers)));
                        } catch (final UnsupportedEncodingException unsupportedEncodingException) {
                            Logger.e(TAG + ".PinCreateErrorListener", "Could not support the charset specified in the response header");
                        }
                        if (getDialogs() != null) {
                            getDialogs().showCommunicationError(cancelListener, null);
                        }
                    }
                }
            }
            // The title returns to the first-entry wording, in its change or create form as chosen
            // by showChangePinMessage.
            setTitle(showChangePinMessage ? R.string.pin_change_activity_title : R.string.pin_setup_create_pin_header);
            resetPinArea();
            pinVerify = null;
        }
    };

    /**
     * Listener for the PIN unlock request, and for validating the current PIN at the start of a
     * PIN change.
     */
    @Instrumented
    public final class PinUnlockListener extends CernResponseListenerImpl<CernResponse<String>> {
        /**
         * True when the request validated the current PIN at the start of a change rather than
         * unlocking a session.
         */
        public final boolean isPinChange;

        public PinUnlockListener(boolean isPinChange) {
            super();
            this.isPinChange = isPinChange;
        }

        @Override
        public void onRequestFinished() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }

        /**
         * Moves this screen from validating the current PIN into the create flow without a new
         * activity: flowType becomes PinCreate, setupDialog resets the boxes and title, and the
         * title is then replaced with the change title.
         */
        private void handlePinChanged() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
            IonAuthnHelper.setLoggedIn(false);
            errorDisplayArea.setVisibility(View.INVISIBLE);
            // Changes the shared static value, so submitPin treats the next four digits as the
            // first new PIN.
            flowType = PinFlowType.PinCreate;
            setupDialog();
            setTitle(R.string.pin_change_activity_title);
            pinVerify = null;
            // indicate that we should show the user a "it changed" type of message.
            showChangePinMessage = true;
        }

        /**
         * A successful unlock logs the checkpoint, clears the biometric too-many-attempts flag and
         * finishes the activity; nothing happens if the activity is already gone.
         */
        private void handleUnlock(boolean isSuccessfulWithDegradation) {
            if (isSuccessfulWithDegradation) {
                handleDurationPINTimedOut();
            } else {
                IonAuthnHelper.setLoggedIn(false);
                IonActivity ionActivity = getIonActivity();
                if (ionActivity != null) {
                    IonAuthnCheckpointLogger.logEvent(ionActivity, "PIN_UNLOCK_SUCCESSFUL");
                    BiometricUtils.setTooManyAttempts(false);
                    ionActivity.finish();
                }
            }
        }

        private void handleResponseOrNoContent(boolean isSuccessfulWithDegradation) {
            if (isPinChange) {
                handlePinChanged();
            } else {
                handleUnlock(isSuccessfulWithDegradation);
            }
        }

        @Override
        public void onResponse(CernResponse<String> response) {
            // Only status 207 counts as degraded; any other success status unlocks normally.
            handleResponseOrNoContent(response.statusCode == HTTP_MULTI_STATUS);
        }

        @Override
        public void onNoContent(CernResponse<String> response) {
            // A response with no content is always treated as a full success.
            handleResponseOrNoContent(false);
        }

        /**
         * The order of the checks matters: communication errors reset the screen, 401 forces
         * reauthentication, PIN_ATTEMPTS_EXCEEDED in a 404 body and any 429 show the
         * too-many-attempts dialog, and every other error falls through to the incorrect-PIN
         * display.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            IonActivity ionActivity = getIonActivity();
            if (RequestHelper.isCommunicationError(error)) {
                if (ionActivity != null) {
                    IonAuthnCheckpointLogger.logEvent(ionActivity, "PIN_REQUEST_FAILED");
                }
                resetUI();
                return;
            } else if (error.networkResponse != null) {
                // A 401 means the maximum number of attempts was exceeded; the flag is persisted
                // and the stored authn response written back before reauthentication starts.
                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Logger.d(TAG, "The pin unlock transaction returned a 401");
                    // Trigger persisting max PIN attempts
                    IonAuthnSessionUtils.persistHasExceededMaxAttempts(PinEntryFragment.this.getActivity(), true);
                    // Forces snapshot of persisted value
                    IonAuthnSessionUtils.setAuthnResponse(PinEntryFragment.this.getActivity(), IonAuthnSessionUtils.getAuthnResponse());
                    AuthenticationManager.Factory.get().startReauthentication(ionActivity, null);
                    return;
                } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND && error.networkResponse.data.length > 0) {
                    String body = new String(error.networkResponse.data);
                    Logger.d(TAG, String.format("The pin unlock transaction returned: %s", body));
                    // Only a 404 with a non-empty body is parsed; a body without an "error" field,
                    // or with a different value, is logged and treated as a wrong PIN.
                    JsonObject response = GsonInstrumentation.fromJson(new Gson(), body,JsonObject.class);
                    if (response.has("error")) {
                        String errorMsg = response.get("error").getAsString();
                        if ("PIN_ATTEMPTS_EXCEEDED".equals(errorMsg)) {
                            handleTooManyFailedPinAttempts();
                            return;
                        } else {
                            Logger.w(TAG, String.format("Unexpected error message: %s", body));
                        }
                    } else {
                        Logger.d(TAG, "Pin Unlock transaction returned unrecognized response body");
                    }
                }

                // Checked after the 404 branch, so a 404 that was not handled still ends up as a
                // wrong PIN.
                if (error.networkResponse.statusCode == 429) {

                    Logger.d(TAG, "The pin unlock transaction returned a 429");
                    handleTooManyFailedPinAttempts();
                    return;
                }
            }
            // setupDialog clears the boxes and the field after the error text is shown, and leaves
            // that text visible.
            if (ionActivity != null) {
                IonAuthnCheckpointLogger.logEvent(ionActivity, "PIN_UNLOCK_FAILED");
            }
            showPinIncorrectScreen();
            setupDialog();
        }
    }

    /**
     * Validates the current PIN; a null return from validatePin means the request was not sent,
     * and the dialog offers logout or a retry that calls this method again.
     */
    private void submitPinChange() {
        showProgressDialog();
        if (PinApiClient.validatePin(txtPinEntry.getText().toString(), new PinUnlockListener(true), this) == null) {
            final IonActivity ionActivity = getIonActivity();

            ionActivity.getDialogs().showServerErrorWithLogoutOption(
                    (dialog, which) -> IonApplication.getInstance().getAuthenticationManager().userInitiatedLogout(ionActivity),
                    (dialog, which) -> submitPinChange());
        }

    }

    /**
     * A complete entry either stores the first PIN, compares the confirmation with it, or sends
     * it. For example, a first entry "1234" is stored; a second "1243" shows the mismatch and
     * starts over, while a second "1234" calls createPin with "1234".
     */
    private void submitPinCreate() {
        if (pinVerify == null) {
            // Save the pin for comparison and clear the text field
            pinVerify = pinBuffer = txtPinEntry.getText().toString();
            // During the delay the watcher ignores input because pinBuffer is set; pinBuffer is
            // cleared before resetPinArea so the field-clearing edit reaches the watcher.
            handler.postDelayed(() -> {
                pinBuffer = null;
                resetPinArea();
                if (showChangePinMessage) {
                    setTitle(R.string.pin_confirm_change_pin);
                } else {
                    setTitle(R.string.pin_confirm_pin);
                }
                enableEditing();
            }, DELAY_FOR_CONFIRM_MS);
        } else if (!pinVerify.equals(txtPinEntry.getText().toString())) {
            // Pin does not match
            showPinIncorrectScreen();
            // Clears the boxes and the field; the mismatch text is set afterwards so it replaces
            // whatever text the error area held.
            setupDialog();
            errorDisplayArea.setText(getString(R.string.pin_does_not_match));
            // Both entries must be typed again after a mismatch.
            pinVerify = null;
        } else {
            // The confirmation matched, so the stored first PIN is the one sent.
            showProgressDialog();
            // Save the pin
            PinApiClient.createPin(pinVerify, pinCreateListener, this);
        }
    }

    /**
     * A null return from unlockWithPin means the request was not sent; the dialog offers logout or
     * a retry that calls this method again.
     */
    private void submitPinUnlock() {
        IonAuthnCheckpointLogger.logEvent(getActivity(), "UNLOCK_SESSION_WITH_PIN");
        showProgressDialog();
        if (PinApiClient.unlockWithPin(txtPinEntry.getText().toString(), new PinUnlockListener(false), this) == null) {
            final IonActivity ionActivity = getIonActivity();
            ionActivity.getDialogs().showServerErrorWithLogoutOption(
                    (dialog, which) -> IonApplication.getInstance().getAuthenticationManager().userInitiatedLogout(ionActivity),
                    (dialog, which) -> submitPinUnlock());
        }
    }

    /**
     * Called only by the watcher once the fourth digit is typed; the static flowType picks the
     * request.
     */
    private void submitPin() {
        IonAuthnCheckpointLogger.logEvent(getActivity(), "PIN_ENTERED");
        switch (flowType) {
            case PinUnlock:
                submitPinUnlock();
                break;
            case PinCreate:
                submitPinCreate();
                break;
            case PinChange:
                submitPinChange();
                break;
        }
    }

    /**
     * Resets the PIN entry area and configures the screen for the current flow. Finishes the
     * activity when there is no user in session.
     */
    public void setupDialog() {
        Logger.d(TAG, "setupDialog()");

        // Removing before adding keeps exactly one watcher attached, since this method runs again
        // after errors and resets.
        txtPinEntry.removeTextChangedListener(pinWatcher);
        txtPinEntry.addTextChangedListener(pinWatcher);

        final User user = IonAuthnSessionUtils.getUser();

        Activity activity = getActivity();
        if (activity != null && this.isAdded() && user != null) {
            this.nameDisplayArea.setText(getString(R.string.pin_name_display_format,
                    user.getFirstName(), user.getLastName()));
            this.tenantDisplayArea.setText(IonAuthnSessionUtils.getTenant().tenantDisplay);

            // Created again on each setup; the conceal tasks and the confirm delay are posted
            // through it.
            handler = new Handler();

            // Setup pin digit area
            for (int i = 0; i < PIN_ENTRY_LENGTH; ++i) {
                // Boxes are found by the tags "pin_entry_0" to "pin_entry_3" inside the entry
                // area; each is reset to the empty dash state.
                pinNumbers[i] = layPinEntryArea.findViewWithTag(PIN_ENTRY_PREFIX
                        + i);
                pinTransitioning[i] = false;
                deletePinCharacter(i);
                unregisterDelayedConcealRunnable(i);
            }
            txtPinEntry.setText("");
            layPinEntryArea.setOnClickListener(v -> {
                Logger.d(TAG + ".onClickListener", "onClick");
                enableEditing();
            });

            // Setup based on mode; "PinUnlock" is the default case
            switch (flowType) {
                case PinCreate:
                    setTitle(R.string.pin_setup_create_pin_header);
                    break;
                case PinChange:
                    setTitle(R.string.pin_enter_current_pin);
                    break;
                case PinUnlock:
                default:
                    setTitle(R.string.pin_unlock_activity_title);
                    // The emergency button is only shown here, in the unlock flow when the bypass
                    // is enabled, and is never hidden by this method.
                    if (IonAuthnHelper.isUnlockEmergencyBypassEnabled(getActivity())) {
                        this.emergencyCallButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // The top padding depends on two things: whether the emergency button is visible and,
            // if it is, whether the error text is showing, giving three possible dimensions.
            if (this.emergencyCallButton.getVisibility() == View.VISIBLE) {
                if (this.errorDisplayArea.getVisibility() == View.VISIBLE) {
                    changeTopPadding(this.layPinContentArea, (int) IonApplication.getInstance()
                            .getResources().getDimension(R.dimen.pin_error_padding_btn_visible));
                } else {
                    changeTopPadding(this.layPinContentArea, (int) IonApplication.getInstance()
                            .getResources().getDimension(R.dimen.pin_normal_padding_btn_visible));
                }
            } else {
                changeTopPadding(this.layPinContentArea, (int) IonApplication.getInstance()
                        .getResources().getDimension(R.dimen.pin_padding_btn_invisible));
            }
            enableEditing();
        } else {
            // Without a user in session, or with the fragment not added, the hosting activity is
            // closed rather than shown half set up.
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * With no user in session, logout starts at once without a dialog; otherwise the dialog offers
     * cancel, which only logs a checkpoint, and logout.
     */
    public void showLogoutDialog() {
        final DialogInterface.OnClickListener posClickListener =
                (dialog, which) -> AuthenticationManager.Factory.get().userInitiatedLogout(getIonActivity());
        final DialogInterface.OnClickListener negClickListener =
                (dialog, which) -> IonAuthnCheckpointLogger.logEvent(getActivity(), "SECURITY_CANCELED_LOGOUT");

        final String title = getString(R.string.login_screen_logout_dialog_title);

        User user = IonAuthnSessionUtils.getUser();
        if (user == null) {
            AuthenticationManager.Factory.get().userInitiatedLogout(getIonActivity());
        } else {
            final String message = getString(R.string.login_screen_logout_dialog_message_format, user.getUsername());
            showError(title, message, null, null,
                    getString(android.R.string.cancel), negClickListener, getString(R.string.logout), posClickListener);
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.ixravio.ion.security.R.layout.fragment_pin_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layPinContentArea = (LinearLayout) view.findViewById(R.id.pin_content_layout);
        layPinEntryArea = (LinearLayout) view.findViewById(R.id.pin_entry_area);
        txtPinEntry = (EditText) view.findViewById(R.id.pin_entry_field);
        nameDisplayArea = (TextView) view.findViewById(R.id.pin_name_display);
        tenantDisplayArea = (TextView) view.findViewById(R.id.pin_tenant_display);
        emergencyCallButton = (Button) view.findViewById(R.id.emergency_call_pin_button);
        errorDisplayArea = (TextView) view.findViewById(R.id.pin_error_message_area);
        errorDisplayArea.setVisibility(View.INVISIBLE);

        // Adjust layout as needed based on the device orientation
        if (getIonActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape removes the top margin of the entry area, keeping the other margins.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, 0, params.rightMargin,
                    params.bottomMargin);
            layPinEntryArea.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, ORIGINAL_TOP_MARGIN, params.rightMargin,
                    params.bottomMargin);
            layPinEntryArea.setLayoutParams(params);
        }

        // The emergency button sends a broadcast built by IonAuthnHelper instead of starting
        // anything itself.
        emergencyCallButton.setOnClickListener( v -> getIonActivity()
                .sendBroadcast(IonAuthnHelper.createUnlockEmergencyBypassIntent(getIonActivity())));

    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure we cover up all our characters where necessary in case of a resume.
        if (txtPinEntry != null) {
            // subSequence(i, i) is empty, so each entered position gets the transition background
            // with no digit shown, and a conceal is scheduled for it.
            for (int i = 0; i < txtPinEntry.length(); ++i) {
                addPinCharacter(i, txtPinEntry.getText().subSequence(i, i));
            }
        }

        // A missing user or a LOGIN_REQUIRED state clears the logging-out token and closes the
        // activity before any flow-specific work.
        if (IonAuthnSessionUtils.getUser() == null || IonApplication.getInstance().getAuthnState() == AuthnState.LOGIN_REQUIRED) {
            Logger.w(TAG, "onResume() encountered a null user in session or state has changed to logged out");
            IonSessionUtils.setLoggingOutToken(null);
            getIonActivity().finish();
            return;
        }

        // For a change, the session is checked first; if the user turns out to have no PIN, the
        // flow switches to create and PinEntryActivity is started again in place of this one.
        if (flowType == PinFlowType.PinChange) {
            showProgressDialog();
            IonSessionHelper.checkSession((IonActivity) getActivity(), new SessionCheckHandler() {

                @Override
                public boolean onFailure() {
                    hideProgressDialog();
                    return false;
                }

                @Override
                public void onSuccess(SessionCheckHandler.Status sessionStatus) {
                    User user = IonAuthnSessionUtils.getUser();
                    // The progress dialog is hidden whether or not the activity is restarted.
                    if (!user.hasPin()) {
                        PinEntryFragment.setPinFlowType(PinFlowType.PinCreate);

                        final FragmentActivity activity = PinEntryFragment.this.getActivity();
                        if (activity != null) {
                            final Intent intent = new Intent(activity, PinEntryActivity.class);
                            startActivity(intent);
                            PinEntryFragment.this.getActivity().finish();
                        }
                    }
                    hideProgressDialog();
                }
            });

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes pending conceal and confirm-delay tasks so they do not touch views after the
        // fragment is detached.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void enableEditing() {
        Logger.d(TAG, "enableEditing()");

        // Set the focus and simulate a touch event in edittext.
        // This will force the keyboard to show up immediately after so that
        // the entire layout isn't visible.
        txtPinEntry.setEnabled(true);
        txtPinEntry.setFocusable(true);
        txtPinEntry.setFocusableInTouchMode(true);
        txtPinEntry.requestFocus();
        // After 100 ms a synthetic touch down and up at (0, 0) is sent to the field, but only
        // while the activity has window focus and the field is focusable; any exception is logged
        // and ignored.
        txtPinEntry.postDelayed(() -> {
            try {
                if (getActivity() != null && getActivity().hasWindowFocus() && txtPinEntry.isFocusable()) {
                    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0, 0, 0);
                    txtPinEntry.dispatchTouchEvent(event);
                    event.recycle();

                    event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0);
                    txtPinEntry.dispatchTouchEvent(event);
                    event.recycle();
                }
            } catch (Exception e) {
                Logger.i(TAG, e.getMessage());
            }

        }, 100);

    }

}
