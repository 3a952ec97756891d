/*
 * Fills the about screen from AppUtils: the app name, a version line built from the version string
 * and version code, and a build date line when one is known. The up arrow acts as back.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixravio.ion.app.AppUtils;

/**
 * Shows the app's name, version and build date. Started from the menus of the access code, login,
 * badge, PIN unlock and settings screens; needs no login.
 */
public class AboutAppActivity extends IonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.about_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((TextView) findViewById(R.id.about_app_name)).setText(AppUtils.getAppName(this));
        // A missing version string shows as empty, so the version line still carries the version
        // code.
        String version = AppUtils.getAppVersionString(this);
        ((TextView) findViewById(R.id.about_app_version)).setText(
                getString(R.string.about_app_version, version == null ? "" : version, AppUtils.getVersionCode(this)));
        String buildDate = AppUtils.getBuildDate(this);
        // With an empty build date its view keeps what the layout gives it. getBuildDate must not
        // return null, as isEmpty is called on its result.
        if (!buildDate.isEmpty()) {
            ((TextView) findViewById(R.id.about_app_build_date)).setText(getString(R.string.about_app_build_date, buildDate));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow returns like back rather than opening a parent screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
