package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Provisioning by access code: a wrong code is refused; the right one (its region in the code, so no
 * region lookup) brings the credential, the user signs in on the login page, the code is claimed and
 * the tenant is stored.
 */
public class ProvisioningTest extends AppJob {
    @Test
    public void wrongCodeRefusedThenProvisionedThroughTheLoginPage() throws Exception {
        Activity accessCode = host.enterAccessCode("1-WRONG99");
        String refused = accessCode.getString(R.string.access_code_not_valid_message, "1-WRONG99");
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.texts(ShadowDialog.getLatestDialog()).contains(refused)));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) accessCode.findViewById(R.id.editTextAccessCode)).setText(AppHost.ACCESS_CODE);
        accessCode.findViewById(R.id.btnSubmit).performClick();
        String page = host.signInOnLoginPage((LoginActivity) host.next("LoginActivity"), AppHost.USER, AppHost.PASSWORD);
        assertTrue(page, page.contains("/authn/" + AppHost.TENANT + "/session?native_login=true&provisioning=true"));

        assertTrue(host.waitFor(() -> host.server.device(AppHost.TENANT) != null
                && ProvisionedTenantStore.getAll().size() == 1));
        assertEquals(AppHost.USER, host.server.device(AppHost.TENANT).username);
        assertEquals(AppHost.TENANT, ProvisionedTenantStore.getAll().get(0).tenantId);
        assertFalse(host.server.requests().contains("GET /devices/access_codes/" + AppHost.ACCESS_CODE + "/region"));
    }
}
