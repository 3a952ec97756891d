package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;
import com.ixravio.stubs.server.StandInBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Provisioning by access code: the credential is fetched and saved, the user signs in on the login
 * page, the code is claimed and the tenant is stored; a wrong code is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void wrongCodeRefusedThenProvisionedThroughTheLoginPage() throws Exception {
        host.launch();
        host.next("GettingStartedActivity").findViewById(R.id.btnGetStarted).performClick();
        Activity accessCode = host.next("AccessCodeActivity");
        EditText code = accessCode.findViewById(R.id.editTextAccessCode);
        code.setText("1-WRONG99");
        accessCode.findViewById(R.id.btnSubmit).performClick();
        String refused = accessCode.getString(R.string.access_code_not_valid_message, "1-WRONG99");
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.texts(ShadowDialog.getLatestDialog()).contains(refused)));
        ShadowDialog.getLatestDialog().dismiss();

        code.setText(AppHost.ACCESS_CODE);
        accessCode.findViewById(R.id.btnSubmit).performClick();
        LoginActivity login = (LoginActivity) host.next("LoginActivity");
        assertTrue(host.waitFor(() -> shadowOf(login.webView).getLastLoadedUrl() != null));
        String page = shadowOf(login.webView).getLastLoadedUrl();
        assertTrue(page, page.contains("/authn/" + AppHost.TENANT + "/session?native_login=true"));

        // the page's part: the user signs in, the browser takes the session cookie and is sent on
        StandInBrowser browser = StandInBrowser.signIn(page, AppHost.USER, AppHost.PASSWORD);
        android.webkit.CookieManager.getInstance().setCookie(host.server.baseUrl(), browser.cookie);
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, browser.location);

        assertTrue(host.waitFor(() -> host.server.device(AppHost.TENANT) != null
                && ProvisionedTenantStore.getAll().size() == 1));
        assertEquals(AppHost.USER, host.server.device(AppHost.TENANT).username);
        assertEquals(AppHost.TENANT, ProvisionedTenantStore.getAll().get(0).tenantId);
    }
}
