package com.ixravio.android.orion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.provider.Settings;

import com.ixravio.stubs.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The permission request screen: the launcher finds the camera permission denied, the screen asks
 * for it, explains the denied group and opens the app's system settings; once granted it lets the
 * app go on to its first screen.
 */
public class PermissionTest extends AppJob {
    @Before
    @Override
    public void setUp() throws Exception {
        // the device's part: the platform knows CAMERA as a dangerous permission of the camera group
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.group = Manifest.permission_group.CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(pm).addPermissionInfo(camera);
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = Manifest.permission_group.CAMERA;
        group.nonLocalizedLabel = "Camera";
        group.icon = android.R.drawable.ic_menu_camera;
        shadowOf(pm).addPermissionGroupInfo(group);
        super.setUp();
    }

    @Test
    public void deniedCameraIsExplainedThenGrantedLetsTheAppOn() {
        Activity launcher = host.launch();
        Activity screen = host.next("PermissionActivity");
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked);

        // the system's part: the user denies
        screen.onRequestPermissionsResult(134, asked, new int[] {PackageManager.PERMISSION_DENIED});
        host.pump();
        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).contains("Camera"));
        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).contains(
                "Orion needs the permission above to work. Turn it on in the app's settings."));
        screen.findViewById(com.ixravio.android.ion.R.id.settingsButton).performClick();
        Intent settings = host.nextOutside();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // granted in settings: back on the screen it finishes, and the app goes on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.leaveAndComeBack(java.time.Duration.ZERO);
        assertTrue(screen.isFinishing());
        host.next("GettingStartedActivity");
    }
}
