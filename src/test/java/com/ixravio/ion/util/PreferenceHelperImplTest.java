/*
 * Checks that PreferenceHelperImpl keeps the logout and PIN reminders as separate settings, and
 * separate for each signed-in user. A helper fakes a sign-in by setting a tenant and putting an
 * AuthnResponse with a username into SessionStore. The session is cleared after each test.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionStore;
import com.ixravio.ion.session.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reminders of a user are kept apart: turning off the logout reminder leaves the PIN
 * reminder on, and another user keeps their own.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperImplTest {

    /**
     * Sets the current tenant to "t1" and stores an AuthnResponse whose user has the given name.
     * The reminders read that user through SessionStore.
     */
    private static void signIn(String username) {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "t1";
        IonAuthnSessionUtils.setTenant(tenant);
        AuthnResponse response = new AuthnResponse();
        response.user = new User();
        response.user.username = username;
        SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY, response);
    }

    @After
    public void tearDown() {
        // SessionStore is a shared instance, so the signed-in user would otherwise carry over into
        // other tests.
        SessionStore.getInstance().clearSession();
    }

    @Test
    public void logoutAndPinRemindersAreSeparate() {
        PreferenceHelperImpl preferences = new PreferenceHelperImpl(RuntimeEnvironment.getApplication());
        signIn("bob");
        preferences.setRemindForLogout(false);
        assertFalse(preferences.remindForLogout());
        assertTrue(preferences.remindForPin());

        preferences.setRemindForPin(false);
        signIn("ann");
        // Ann signs in after Bob turned both reminders off, yet both read true for her.
        assertTrue(preferences.remindForLogout());
        assertTrue(preferences.remindForPin());
    }
}
