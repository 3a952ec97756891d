package com.ixravio.ion.security.zenvovo;

import android.os.Build;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.stubs.mda.MdaIdentityServiceStandIn;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's application built with enableZenvovoIntegration set, on a device of API 27 (ZenvovoManager
 * runs on API 25-27 only) where the MDA app is installed and a badge tap has signed jdoe in. The tests
 * run at SDK 35 (the one SDK known to run on Arm and x86): only Build.VERSION.SDK_INT reads 27.
 */
public class ZenvovoTestApplication extends IonAuthnApplication {
    static MdaIdentityServiceStandIn mda;
    static final int REAL_SDK_INT = Build.VERSION.SDK_INT;

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        // a new process: no MDA connection yet
        ZenvovoManager.instance = new ZenvovoManager();
        ZenvovoManager.hasBeenConnected = false;
        mda = MdaIdentityServiceStandIn.install(this);
        mda.badgeTap("jdoe", "Jane Doe", "CLINIC");
        super.onCreate();
    }

    @Override
    public BuildSettings getBuildSettings() {
        if (buildSettings != null) {
            buildSettings.config.enableZenvovoIntegration = "true";
        }
        return buildSettings;
    }

    /** Ends the test's process: the MDA connection closes, later tests see the real SDK level. */
    static void leave() {
        ZenvovoManager.getInstance().mdaClient.disconnect();
        ZenvovoManager.instance = new ZenvovoManager();
        ZenvovoManager.hasBeenConnected = false;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", REAL_SDK_INT);
    }
}
