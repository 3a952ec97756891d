package com.ixravio.ion.operations;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Test application: an IonApplication whose base URL is the test's server, without the start-up
 * work of IonApplication.onCreate.
 */
public class OperationsTestApplication extends IonApplication {
    static String baseUrl;

    @Override
    public void onCreate() {
        instance = this;
        buildSettings = new BuildSettings(this);
    }

    @Override
    public void setupAuthentication() {
        // nothing to set up in tests
    }

    @Override
    public AuthenticationManager getAuthenticationManager() {
        return null;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }
}
