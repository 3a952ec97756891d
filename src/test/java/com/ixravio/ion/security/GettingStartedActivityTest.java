/*
 * Checks the first-start screen: its Get Started button opens AccessCodeActivity for a result with
 * request code 12 and sets a provisioning workflow in IonAuthnSessionUtils. The screen stays open
 * when that result is cancelled, and finishes with RESULT_OK when it succeeds.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GettingStartedActivityTest {

    @Test
    public void leadsToTheAccessCodeAndEndsOnceAnOrganizationIsAdded() {
        // setup() takes the activity through create, start and resume, so the button is laid out
        // and clickable.
        GettingStartedActivity screen = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        screen.findViewById(R.id.btnGetStarted).performClick();

        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(AccessCodeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(12, started.requestCode);
        // The click leaves a static workflow in IonAuthnSessionUtils; it is cleared at the end so
        // later tests do not see it.
        assertNotNull(IonAuthnSessionUtils.getProvisioningWorkflow());

        // A cancelled access code keeps the user here; a provisioned one ends this step.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // isFinishing stays false after RESULT_CANCELED, so the user can try again.
        assertFalse(screen.isFinishing());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        IonAuthnSessionUtils.setProvisioningWorkflow(null);
    }
}
