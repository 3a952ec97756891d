/*
 * Finds which runtime permissions the app declares but has not been granted, and asks for
 * permissions through ActivityCompat. checkForPermissions reads the requested permissions from the
 * package info and keeps those whose protection level is dangerous. It returns the ones that
 * checkSelfPermission reports as not granted, and that list can be passed to requestPermissions,
 * which reorders two permission pairs before the request. Results arrive in the activity's
 * permission callback tagged with REQUEST_CODE_PERMISSIONS.
 */
package com.ixravio.ion.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Utility class for app permission checking and approvals.
 */

public final class PermissionUtils {

    /**
     * Request code that the activity's onRequestPermissionsResult receives; the deprecated alias
     * holds the same value, so code checking either one matches.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 134;
    /**
     * @deprecated Use the correct case {@link #REQUEST_CODE_PERMISSIONS} instead.
     **/
    @Deprecated
    public static final int REQUESTCODE_PERMISSIONS = 134;

    public static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * Returns the dangerous permissions requested by the app that have not been granted.
     */
    public static List<String> checkForPermissions(final Context context) {
        PackageManager pm = context.getPackageManager();
        String[] permissions;
        List<String> missingPermissions = new ArrayList<>();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = packageInfo.requestedPermissions;
        } catch (NameNotFoundException e) {
            Logger.e(TAG, "Couldn't get list of permissions");
            // An empty list here looks the same to callers as every permission being granted.
            return missingPermissions;
        }

        // A set, so a permission listed twice is checked once; the returned list follows the set's
        // iteration order, not manifest order.
        HashSet<String> dangerousPermissions = new HashSet<>();

        if (permissions != null) {
            for (String p : permissions) {
                PermissionInfo permissionInfo;
                try {
                    permissionInfo = pm.getPermissionInfo(p, PackageManager.GET_META_DATA);
                } catch (NameNotFoundException e) {
                    Logger.d(TAG, "Permission " + p + " name not found");
                    // Names the package manager does not know are skipped rather than failing the
                    // whole check.
                    continue;
                }
                // From API 28 getProtection gives the base protection level; older releases expose
                // only protectionLevel, whose flag bits must be masked off with
                // PROTECTION_MASK_BASE before comparing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (permissionInfo != null) {
                        if (permissionInfo.getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                            dangerousPermissions.add(p);
                        }
                    }
                } else {
                    //noinspection deprecation
                    if (permissionInfo != null && (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                            == PermissionInfo.PROTECTION_DANGEROUS) {
                        dangerousPermissions.add(p);
                    }
                }
            }
        }

        // Only dangerous permissions need a runtime grant, so only they can be missing here.
        for (String dpermission : dangerousPermissions) {
            if (ContextCompat.checkSelfPermission(context, dpermission)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(dpermission);
                Logger.d(TAG, "Missing permission: " + dpermission);
            }
        }

        return missingPermissions;
    }

    /**
     * Request the specified Android permissions using
     * {@link ActivityCompat#requestPermissions(Activity, String[], int)} with {@link #REQUEST_CODE_PERMISSIONS}.
     * Nothing is requested if no permissions are given.
     *
     * @param context     the activity requesting the permissions
     * @param permissions the permissions to request
     */
    public static void requestPermissions(final Activity context, final String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return;
        }

        // Arrays.asList is backed by permissions, so each swap below reorders the caller's array
        // itself.
        List<String> permissionsList = Arrays.asList(permissions);
        boolean swapped = false;
        /*
         * Swap permissions so the write storage permission comes before read.
         */
        if (permissionsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE) && permissionsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Swaps only when read precedes write, using first occurrences; for example [READ,
            // CAMERA, WRITE] becomes [WRITE, CAMERA, READ], with CAMERA left in place.
            if (permissionsList.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE) < permissionsList.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Collections.swap(permissionsList,
                        permissionsList.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        permissionsList.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                swapped = true;
            }
        }

        /*
         * Swap permissions so the phone state permission comes before the call permission.
         */
        if (permissionsList.contains(Manifest.permission.READ_PHONE_STATE) && permissionsList.contains(Manifest.permission.CALL_PHONE)) {
            // Same rule for the phone pair: [CALL_PHONE, READ_PHONE_STATE] becomes
            // [READ_PHONE_STATE, CALL_PHONE], and an order that is already correct is left alone.
            if (permissionsList.indexOf(Manifest.permission.CALL_PHONE) < permissionsList.indexOf(Manifest.permission.READ_PHONE_STATE)) {
                Collections.swap(permissionsList,
                        permissionsList.indexOf(Manifest.permission.CALL_PHONE),
                        permissionsList.indexOf(Manifest.permission.READ_PHONE_STATE));
                swapped = true;
            }
        }

        if (swapped) {
            int index = 0;
            for (String permission : permissionsList) {
                permissions[index] = permission;
                index = index + 1;
            }
        }

        // Returns at once; the outcome arrives later in the activity's callback.
        ActivityCompat.requestPermissions(context, permissions, REQUEST_CODE_PERMISSIONS);
    }
}
