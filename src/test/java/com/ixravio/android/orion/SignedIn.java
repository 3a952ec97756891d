package com.ixravio.android.orion;

import static org.junit.Assert.assertTrue;


import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.robolectric.RuntimeEnvironment;

/** Test steps shared by the session jobs: from the app's start to a signed-in launcher. */
final class SignedIn {

    private SignedIn() {
    }

    /** Provisions the classic tenant by access code, signs in on its login page, opens the app again. */
    static IonAuthnActivity classic(AppHost host) throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        return reopen(host);
    }

    /** Provisions the classic tenant by access code, signs in on its login page and skips the PIN; the launcher comes back. */
    static IonAuthnActivity skippingPin(AppHost host) throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        host.next("PinCreateWizardActivity").findViewById(R.id.pin_cancel_button).performClick();

        // the launcher comes back on top as the screens above it close
        assertTrue(host.waitFor(() -> host.top() instanceof IonAuthnActivity && ((IonAuthnActivity) host.top()).webView != null));
        return (IonAuthnActivity) host.top();
    }

    /** Provisions the SSO tenant by access code, signs in on its page in the Custom Tab, opens the app again. */
    static IonAuthnActivity sso(AppHost host) throws Exception {
        host.enterAccessCode(AppHost.SSO_ACCESS_CODE);
        host.next("SSOLoginActivity");
        host.signInOnCustomTab(AppHost.USER, AppHost.PASSWORD);
        return reopen(host);
    }

    /** Once signed in, the user opens the app again from the home screen. */
    static IonAuthnActivity reopen(AppHost host) {
        assertTrue(host.waitFor(() -> IonApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN));
        IonAuthnActivity launcher = (IonAuthnActivity) host.start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(host.waitFor(() -> launcher.webView != null));
        return launcher;
    }
}
