package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

/**
 * The access code screen's "I don't have a code": tells the user how to get an access code, then
 * goes back to the access code screen.
 */
public class AccessRequestActivity extends IonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_request);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.access_request_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.btnEnterAccessCode).setOnClickListener(view -> finish());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
