package com.ixravio.ion.operations;

import java.lang.reflect.Field;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Test application: an IonApplication whose base URL is the test's server, without the start-up
 * work of IonApplication.onCreate, and with empty build settings (no buildsettings.json is read).
 */
public class OperationsTestApplication extends IonApplication {
    static String baseUrl;

    @Override
    public void onCreate() {
        instance = this;
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            buildSettings = (BuildSettings) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, BuildSettings.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        buildSettings.config = new com.google.gson.Gson().fromJson("{}", BuildSettings.BuildConfig.class);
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
