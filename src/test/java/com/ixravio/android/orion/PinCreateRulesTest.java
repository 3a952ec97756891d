/*
 * Provisions and opens PIN creation, then makes three attempts on the same screen: 1234 entered
 * twice is refused by the obvious-PIN dialog, 2580 confirmed as 2581 shows the mismatch error, and
 * 2580 entered twice is created. The server's PIN state is checked after the first attempt and
 * after the last.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

/** A new PIN the server finds obvious is refused, and so is a confirmation that differs; either way creation starts over. */
public class PinCreateRulesTest extends PinJob {

    @Test
    public void obviousPinAndMismatchStartOver() throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        host.next("PinCreateWizardActivity").findViewById(R.id.pin_continue_button).performClick();
        Activity create = host.next("PinEntryActivity");

        typeTwice(create, "1234");
        click(dialog(create.getString(R.string.pin_obvious_pin_title)), DialogInterface.BUTTON_NEUTRAL);
        // Nothing was stored by the refused attempt, so the later hasPin result can only come from
        // the third attempt.
        assertFalse(host.server.hasPin(AppHost.TENANT, AppHost.USER));

        typeTwice(create, "2580", "2581");
        TextView error = create.findViewById(R.id.pin_error_message_area);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(create.getString(R.string.pin_does_not_match), error.getText().toString());

        // The same activity is reused, since each failure starts creation over on this pad.
        typeTwice(create, "2580");
        click(dialog(create.getString(R.string.pin_created_title)), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(host.server.hasPin(AppHost.TENANT, AppHost.USER));
    }
}
