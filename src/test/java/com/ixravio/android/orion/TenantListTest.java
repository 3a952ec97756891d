package com.ixravio.android.orion;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tenant list: the provisioned location is listed; a long press removes it after the user signs in
 * once more; the server forgets the device and the app goes back to getting started.
 */
public class TenantListTest extends AppJob {
    @Test
    public void listsTheTenantAndDeprovisionsIt() throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        IonAuthnApplication app = IonAuthnApplication.getInstance();
        app.getAuthenticationManager().logout(app);
        assertTrue(host.waitFor(() -> app.getAuthnState() == AuthnState.LOGIN_REQUIRED));
        // as after the user left the login page: no automatic sign-in with the only tenant
        IonAuthnHelper.attemptAutoLogin = false;

        host.launch();
        Activity tenants = host.next("TenantManagementActivity");
        assertTrue(host.waitFor(() -> AppHost.texts(tenants).contains("Ixravio General Hospital")));
        ExpandableListView list = tenants.findViewById(R.id.tenantList);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isLongClickable()) {
                row = list.getChildAt(i);
            }
        }
        row.performLongClick();
        AppHost.press(ShadowDialog.getLatestDialog(), tenants.getString(R.string.tenant_delete_remove));

        host.signInOnLoginPage((LoginActivity) host.next("LoginActivity"), AppHost.USER, AppHost.PASSWORD);
        assertTrue(host.waitFor(() -> host.server.requests().contains("DELETE /devices/authorization")
                && ProvisionedTenantStore.getAll().isEmpty()));
        assertNull(host.server.device(AppHost.TENANT));
        host.next("GettingStartedActivity");
    }
}
