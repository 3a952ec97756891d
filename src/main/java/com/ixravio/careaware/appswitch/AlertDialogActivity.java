/*
 * Shows one alert dialog whose title and message come from the launching intent's "title" and
 * "message" extras, and closes itself when OK is pressed. onCreate opens a TraceMachine trace
 * around its work and exits it at the end. onStart and onStop report visibility to
 * ApplicationStateMonitor.
 */
package com.ixravio.careaware.appswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.tracing.TraceMachine;

/**
 * Simple activity for displaying an alert dialog with the title and message
 * passed in the intent.
 *
 */
@Instrumented
public class AlertDialogActivity extends Activity implements TraceFieldInterface {

    /**
     * Stores the trace handed in; any exception from the assignment is swallowed.
     */
    public void _nr_setTrace(Trace trace) {
        try {
            this.nr_trace = trace;
        } catch (Exception unused) {
        }
    }

    private Trace nr_trace;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        TraceMachine.startTracing("AlertDialogActivity");
        // Retries enterMethod until it returns without a NoSuchFieldError; any other exception
        // leaves both the loop and onCreate.
        while (true) {
            try {
                TraceMachine.enterMethod(null, "AlertDialogActivity#onCreate", null);
                break;
            } catch (NoSuchFieldError unused) {
                // try entering the traced method again
            }
        }
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent, and the dialog is then shown
        // without that title or message.
        final String title = intent.getStringExtra("title");
        final String message = intent.getStringExtra("message");

        // build and show an alert dialog with the title and message provided
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_ok),
                        (dialog, which) -> {
                            dialog.dismiss();
                            // Finishing after the dismiss keeps the activity from staying open
                            // once its only dialog is gone.
                            finish();
                        });
        builder.create().show();
        TraceMachine.exitMethod();
    }

    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
