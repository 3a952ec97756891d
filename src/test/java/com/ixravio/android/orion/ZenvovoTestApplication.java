package com.ixravio.android.orion;

import android.os.Build;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.stubs.mda.MdaIdentityServiceStandIn;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's application built with enableZenvovoIntegration set, on a device of API 27 (ZenvovoManager
 * runs on API 25-27 only) where the MDA app is installed and a badge tap has signed jdoe in. The tests
 * run at SDK 35 (the one SDK known to run on Arm and x86): only Build.VERSION.SDK_INT reads 27, while
 * the app starts (it connects to the MDA then) and in the steps a test runs through atApi27. Robolectric's
 * own shadows read SDK_INT too (at 27 ShadowActivity hands results back through a method SDK 35 lacks),
 * so the host drives the screens at the real level.
 */
public class ZenvovoTestApplication extends IonAuthnApplication {
    static MdaIdentityServiceStandIn mda;
    static final int REAL_SDK_INT = Build.VERSION.SDK_INT;

    @Override
    public void onCreate() {
        mda = MdaIdentityServiceStandIn.install(this);
        mda.badgeTap("jdoe", "Jane Doe", "CLINIC");
        atApi27(super::onCreate);
    }

    @Override
    public BuildSettings getBuildSettings() {
        if (buildSettings != null) {
            buildSettings.config.enableZenvovoIntegration = "true";
        }
        return buildSettings;
    }

    /** Runs a step with Build.VERSION.SDK_INT at 27. */
    static void atApi27(Runnable step) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            step.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", REAL_SDK_INT);
        }
    }
}
