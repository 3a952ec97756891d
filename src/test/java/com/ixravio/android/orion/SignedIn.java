package com.ixravio.android.orion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;
import com.ixravio.stubs.server.StandInBrowser;

import org.robolectric.RuntimeEnvironment;

/** Test steps shared by the session jobs: from the app's start to a signed-in launcher. */
final class SignedIn {

    private SignedIn() {
    }

    /** Provisions the classic tenant by access code, signs in on its login page, opens the app again. */
    static IonAuthnActivity classic(AppHost host) throws Exception {
        host.launch();
        host.next("GettingStartedActivity").findViewById(R.id.btnGetStarted).performClick();
        Activity accessCode = host.next("AccessCodeActivity");
        ((EditText) accessCode.findViewById(R.id.editTextAccessCode)).setText(AppHost.ACCESS_CODE);
        accessCode.findViewById(R.id.btnSubmit).performClick();
        LoginActivity login = (LoginActivity) host.next("LoginActivity");
        signIn(host, login);
        assertTrue(host.waitFor(() -> ProvisionedTenantStore.getAll().size() == 1
                && IonApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN));
        // the user opens the app again from the home screen
        IonAuthnActivity launcher = (IonAuthnActivity) host.start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(host.waitFor(() -> launcher.webView != null));
        return launcher;
    }

    /** The login page's part: the user signs in, the browser keeps the cookie and follows the redirect. */
    static void signIn(AppHost host, LoginActivity login) throws Exception {
        assertTrue(host.waitFor(() -> shadowOf(login.webView).getLastLoadedUrl() != null));
        StandInBrowser browser = StandInBrowser.signIn(shadowOf(login.webView).getLastLoadedUrl(), AppHost.USER, AppHost.PASSWORD);
        android.webkit.CookieManager.getInstance().setCookie(host.server.baseUrl(), browser.cookie);
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, browser.location);
    }
}
