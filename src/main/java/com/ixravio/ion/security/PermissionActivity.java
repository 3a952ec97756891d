/*
 * Explains why Ion needs its permissions and sends the user toward granting them. checkPermissions
 * is the entry point: from any other activity it forwards here when permissions are missing, and
 * from this activity it requests them again or finishes once none remain.
 * onRequestPermissionsResult turns each denied permission into its group's label and icon, then
 * either finishes or lists those groups with a button that opens the app's system settings page.
 * onCreate must run first, because it builds the ViewHolder that the result handler writes into.
 */
package com.ixravio.ion.security;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.ixravio.android.ion.R;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.PermissionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity to notify the user of the reasoning behind the Ion permissions and
 * direct them.
 */
public class PermissionActivity extends IonActivity {

    public static final String TAG = PermissionActivity.class.getSimpleName();
    /**
     * Scheme of the settings URI built by the settings button, with this app's package name as the
     * scheme-specific part.
     */
    public static final String ANDROID_PACKAGE_PARAM_KEY = "package";
    /**
     * Bundle key under which mSettingsClicked is saved and restored across recreation.
     */
    public static final String SAVE_BUTTON_STATE_KEY = "buttonStateKey";
    /**
     * Mapping of permission constants to their respective permission group.
     */
    public static final HashMap<String, String> permissionGroups = new HashMap<String, String>() {{
        // Keyed by permission name and read only through getPermissionGroupInfo. Several
        // permissions share one group, so a permission missing from this map has no group to show.
        put(Manifest.permission.READ_CONTACTS,
            Manifest.permission_group.CONTACTS);
        put(Manifest.permission.WRITE_CONTACTS,
            Manifest.permission_group.CONTACTS);
        put(Manifest.permission.READ_CALENDAR, Manifest.permission_group.CALENDAR);
        put(Manifest.permission.WRITE_CALENDAR,
            Manifest.permission_group.CALENDAR);
        put(Manifest.permission.SEND_SMS, Manifest.permission_group.SMS);
        put(Manifest.permission.RECEIVE_SMS, Manifest.permission_group.SMS);
        put(Manifest.permission.READ_SMS, Manifest.permission_group.SMS);
        put(Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission_group.SMS);
        put(Manifest.permission.RECEIVE_MMS, Manifest.permission_group.SMS);
        // Given as a plain string rather than a Manifest constant, and mapped to the SMS group
        // like the entries above.
        put("android.permission.READ_CELL_BROADCASTS",
            Manifest.permission_group.SMS);
        put(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission_group.STORAGE);
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission_group.STORAGE);
        put(Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission_group.STORAGE);
        put(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission_group.LOCATION);
        put(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission_group.LOCATION);
        put(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission_group.LOCATION);
        put(Manifest.permission.READ_CALL_LOG,
            Manifest.permission_group.CALL_LOG);
        put(Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission_group.CALL_LOG);
        put(Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission_group.CALL_LOG);
        put(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission_group.PHONE);
        put(Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission_group.PHONE);
        put(Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
        put(Manifest.permission.ADD_VOICEMAIL,
            Manifest.permission_group.PHONE);
        put(Manifest.permission.USE_SIP, Manifest.permission_group.PHONE);
        put(Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission_group.PHONE);
        put(Manifest.permission.ACCEPT_HANDOVER,
            Manifest.permission_group.PHONE);
        put(Manifest.permission.RECORD_AUDIO,
            Manifest.permission_group.MICROPHONE);
        put(Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission_group.ACTIVITY_RECOGNITION);
        put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);
        put(Manifest.permission.BODY_SENSORS,
            Manifest.permission_group.SENSORS);
        put(Manifest.permission.GET_ACCOUNTS,
            Manifest.permission_group.CONTACTS);
    }};
    /**
     * Built in onCreate and written by onRequestPermissionsResult, so results must not arrive
     * before onCreate has set the content view.
     */
    public transient ViewHolder mViewHolder;
    /**
     * Set to true only by the settings button's click handler, then carried through instance state
     * under SAVE_BUTTON_STATE_KEY.
     */
    public boolean mSettingsClicked;

    /**
     * Requests all remaining Ion permission or finished this activity.
     *
     * @param activity
     *         the activity to request the permissions
     */
    public static void checkPermissions(Activity activity) {
        // The caller treats an empty list as every required permission already granted.
        List<String> permissions = PermissionUtils.checkForPermissions(activity);

        // If we have all permissions finish the permission activity, otherwise
        // request the permissions again from the permission activity, or
        // forward to it from any other activity.
        if (permissions.isEmpty()) {
            // Alert that the permissions have finished and Ion may continue.
            // This has the side effect of terminating this instance.
            if (activity instanceof PermissionActivity) {
                // The authentication state is reset to null before finishing, the same step taken
                // when a permission result shows nothing left to explain.
                IonApplication.getInstance().setAuthnState(null);
                activity.finish();
            }

            // Otherwise Ion may continue through its normal flow.
        } else {
            if (activity instanceof PermissionActivity) {
                // Passing an empty array lets toArray allocate one of the right size, so all
                // missing permissions go out in a single request.
                PermissionUtils.requestPermissions(activity,
                                                   permissions.toArray(new String[0]));
            } else {
                Logger.i(TAG,
                         "All permissions not granted, forwarding to the permission activity");
                // Other activities never request permissions themselves; they hand the user to
                // this screen, which does the asking.
                startPermissionScreen(activity);
            }
        }
    }

    /**
     * Returns the permission group info for the permission requested.
     *
     * @param packageManager
     *         the package manager use to get the permission group info
     * @param permission
     *         the permission constant to get the permission group info for
     *
     * @return the PermissionGroupInfo for this permission
     */
    public static PermissionGroupInfo getPermissionGroupInfo(
        PackageManager packageManager,
        String permission) throws PackageManager.NameNotFoundException {

        final String permissionGroup = permissionGroups.get(permission);

        // Falls back to an empty group name so the package manager is never given null for a
        // permission absent from permissionGroups.
        return packageManager.getPermissionGroupInfo(
            (null != permissionGroup) ? permissionGroup : "",
            PackageManager.GET_META_DATA);
    }

    /**
     * Starts this activity.
     *
     * @param launchingActivity
     *         the launching activity to start this activity
     */
    public static void startPermissionScreen(Context launchingActivity) {
        Logger.d(TAG, "startPermissionScreen");
        final Intent intent = new Intent(launchingActivity,
                                         PermissionActivity.class);
        // With SINGLE_TOP, an existing PermissionActivity at the top of the task gets the intent
        // instead of a second copy being stacked on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchingActivity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.permissions_screen);
        // ViewHolder throws IllegalArgumentException unless the permissions_screen layout contains
        // all five views it looks up.
        mViewHolder = new ViewHolder(findViewById(android.R.id.content));

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(
                R.string.permissions_title);
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                                         permissions,
                                         grantResults);

        PackageManager packageManager = getPackageManager();

        // Stores labels and icons in a hashmap, in case there are multiple
        // permissions that map to the same group info.
        HashMap<String, Integer> labelsToIcons = new HashMap<>();
        // Indexes grantResults in step with permissions, relying on the platform giving both
        // arrays the same length.
        for (int i = 0; i < permissions.length; i++) {
            if (PackageManager.PERMISSION_GRANTED != grantResults[i]) {
                try {
                    // Throws if the permission is unknown
                    packageManager.getPermissionInfo(
                        permissions[i],
                        PackageManager.GET_META_DATA);
                    PermissionGroupInfo groupInfo = getPermissionGroupInfo(
                        packageManager,
                        permissions[i]);
                    // Keyed by group label, so two denied permissions in one group, such as
                    // READ_CONTACTS and WRITE_CONTACTS, produce a single list entry.
                    labelsToIcons.put((String) groupInfo.loadLabel(packageManager),
                                      groupInfo.icon);
                } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                    // A failed lookup only logs. That permission adds nothing to the map and is
                    // left out of the explanation.
                    Logger.d(TAG,
                             "Permission name was not found or an error occurred retrieving the permission or group");
                }
            }
        }

        // If all permissions were granted finish this activity, otherwise
        // explain the ones that were not granted.
        if (labelsToIcons.isEmpty()) {
            // Reached when no denied permission produced a group entry. The views are hidden
            // before finish so the explanation is not shown while the activity closes.
            IonApplication.getInstance().setAuthnState(null);
            mViewHolder.permissionContainer.setVisibility(View.GONE);
            mViewHolder.settingsButton.setVisibility(View.GONE);
            finish();
        } else {
            // Add the permission group names to the list, drawing the tinted
            // group icon next to each one.
            mViewHolder.permissionList.removeAllViews();
            // HashMap iteration order is not defined, so the order of groups on screen can differ
            // from the order of the request.
            for (Map.Entry<String, Integer> entry : labelsToIcons.entrySet()) {
                TextView textView = new TextView(this);
                // The value is the group's icon resource id. getDrawable may return null, and the
                // tint is applied only when a drawable was loaded.
                Drawable drawable = ContextCompat.getDrawable(this,
                                                                  entry.getValue());
                if (null != drawable) {
                    drawable.setTint(ContextCompat.getColor(this,
                                                                  R.color.ContentActive));
                }
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null);
                // The padding value is in pixels, since setCompoundDrawablePadding takes pixels.
                textView.setCompoundDrawablePadding(16);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setText(entry.getKey());
                mViewHolder.permissionList.addView(textView);
            }

            // Add the app name to the explanation text view
            String explanation = getResources().getQuantityString(
                R.plurals.permissions_explanation,
                labelsToIcons.size(),
                packageManager.getApplicationLabel(getApplicationInfo()),
                labelsToIcons.size());
            mViewHolder.permissionExplanation.setText(explanation);
            mViewHolder.permissionContainer.setVisibility(View.VISIBLE);
            mViewHolder.settingsButton.setVisibility(View.VISIBLE);
            // The listener is set each time the list is rebuilt, replacing the previous one.
            mViewHolder.settingsButton.setOnClickListener(v -> {
                mSettingsClicked = true;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Builds a URI of the form package:<this app's package name>, which the
                // application details settings screen uses to choose which app to show.
                intent.setData(Uri.fromParts(
                    ANDROID_PACKAGE_PARAM_KEY,
                    PermissionActivity.this.getPackageName(),
                    null));
                startActivity(intent);
            });
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored here rather than in onCreate, because onRestoreInstanceState is called only
        // when there is saved state.
        mSettingsClicked = savedInstanceState.getBoolean(SAVE_BUTTON_STATE_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before calling super, so the flag is in the bundle along with the state saved by
        // the superclass.
        outState.putBoolean(SAVE_BUTTON_STATE_KEY, mSettingsClicked);
        super.onSaveInstanceState(outState);
    }

    /**
     * View holder to store views to so that they won't need to be reloaded
     * every time view methods are accessed.
     */
    public static class ViewHolder {
        /**
         * Fields are filled once in the constructor, and none may be null after it returns.
         */
        public FrameLayout permissionContainer;
        public TextView permissionHeader;
        public LinearLayout permissionList;
        public TextView permissionExplanation;
        public Button settingsButton;

        public ViewHolder(View rootView) {
            permissionContainer = rootView.findViewById(R.id.permission_container);
            permissionHeader = rootView.findViewById(R.id.permissionHeader);
            permissionList = rootView.findViewById(R.id.permissionList);
            permissionExplanation = rootView.findViewById(R.id.permissionExplanation);
            settingsButton = rootView.findViewById(R.id.settingsButton);

            // Any lookup that returns null fails construction at once, rather than leaving a null
            // field to fail later when the view is used.
            if ((null == permissionContainer)
                || (null == permissionHeader)
                || (null == permissionList)
                || (null == permissionExplanation)
                || (null == settingsButton)) {
                throw new IllegalArgumentException(
                    "Not all views could be found");
            }
        }
    }
}
