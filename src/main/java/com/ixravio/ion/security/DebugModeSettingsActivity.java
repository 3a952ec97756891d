package com.ixravio.ion.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.log.Logger;

/**
 * Debug settings, reached through the "Debug Settings" launcher shortcut of debug builds. They are
 * kept in the default shared preferences, where IonAuthnApplication reads them when the app
 * starts: a custom base URL, mock mode (replaying recorded responses), recording of transactions
 * with a simulated network delay, the checkpoint and error-report services, and logging to adb.
 */
public class DebugModeSettingsActivity extends AppCompatActivity {

    public static final String BASE_URL_KEY = "base_url_key";
    public static final String MOCK_MODE_KEY = "mock_mode_key";
    public static final String RECORD_TRANSACTIONS_KEY = "record_transactions_key";
    /** Read by IonAuthnApplication under this name; the folder under external storage. */
    public static final String TRANSACTIONS_DIRECTORY_KEY = "transactions_directory_key";
    public static final String DEFAULT_TRANSACTIONS_DIRECTORY = "IxravioTraffic";
    public static final String NETWORK_DELAY_KEY = "network_delay_key";
    public static final String CHECKPOINTS_KEY = "checkpoints_key";
    public static final String ERROR_REPORTING_KEY = "error_reporting_key";
    public static final String LOG_ADB_KEY = "log_adb_key";

    public EditText baseUrlField, transactionsDirectoryField, networkDelayField;
    public SwitchCompat mockModeSwitch, recordTransactionsSwitch, checkpointsSwitch, errorReportingSwitch, logAdbSwitch;

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Checkpoints are sent unless they were switched off here.
     */
    public static boolean isCheckpointsEnabled(Context context) {
        return preferences(context).getBoolean(CHECKPOINTS_KEY, true);
    }

    /**
     * Error reports are sent only when they were switched on here.
     */
    public static boolean isErrorReportingEnabled(Context context) {
        return preferences(context).getBoolean(ERROR_REPORTING_KEY, false);
    }

    public static boolean isMockMode(Context context) {
        return preferences(context).getBoolean(MOCK_MODE_KEY, false);
    }

    public static boolean recordTransactions(Context context) {
        return preferences(context).getBoolean(RECORD_TRANSACTIONS_KEY, false);
    }

    /**
     * @return the base URL typed here, or null to use the tenant's region URL.
     */
    public static String getConfiguredBaseUrl(Context context) {
        String baseUrl = preferences(context).getString(BASE_URL_KEY, null);
        return (baseUrl == null || baseUrl.trim().isEmpty()) ? null : baseUrl.trim();
    }

    /**
     * @return the delay in milliseconds that recording adds to each request.
     */
    public static int getNetworkDelay(Context context) {
        return preferences(context).getInt(NETWORK_DELAY_KEY, 0);
    }

    /**
     * Turns logging to adb on or off as set here.
     */
    public static void configureLogADB(Context context) {
        Logger.setLogADB(preferences(context).getBoolean(LOG_ADB_KEY, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_mode_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.debug_settings_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        baseUrlField = findViewById(R.id.debug_base_url);
        mockModeSwitch = findViewById(R.id.debug_mock_mode);
        recordTransactionsSwitch = findViewById(R.id.debug_record_transactions);
        transactionsDirectoryField = findViewById(R.id.debug_transactions_directory);
        networkDelayField = findViewById(R.id.debug_network_delay);
        checkpointsSwitch = findViewById(R.id.debug_checkpoints);
        errorReportingSwitch = findViewById(R.id.debug_error_reporting);
        logAdbSwitch = findViewById(R.id.debug_log_adb);

        SharedPreferences preferences = preferences(this);
        String baseUrl = getConfiguredBaseUrl(this);
        baseUrlField.setText(baseUrl == null ? "" : baseUrl);
        mockModeSwitch.setChecked(isMockMode(this));
        recordTransactionsSwitch.setChecked(recordTransactions(this));
        transactionsDirectoryField.setText(preferences.getString(TRANSACTIONS_DIRECTORY_KEY, DEFAULT_TRANSACTIONS_DIRECTORY));
        networkDelayField.setText(String.valueOf(getNetworkDelay(this)));
        checkpointsSwitch.setChecked(isCheckpointsEnabled(this));
        errorReportingSwitch.setChecked(isErrorReportingEnabled(this));
        logAdbSwitch.setChecked(preferences.getBoolean(LOG_ADB_KEY, false));

        findViewById(R.id.debug_save).setOnClickListener(view -> save());
    }

    /**
     * Stores the settings shown. Logging to adb changes at once; the rest is read at the next start.
     */
    public void save() {
        String directory = transactionsDirectoryField.getText().toString().trim();
        int networkDelay;
        try {
            networkDelay = Integer.parseInt(networkDelayField.getText().toString().trim());
        } catch (NumberFormatException e) {
            networkDelay = 0;
        }
        preferences(this).edit()
                .putString(BASE_URL_KEY, baseUrlField.getText().toString().trim())
                .putBoolean(MOCK_MODE_KEY, mockModeSwitch.isChecked())
                .putBoolean(RECORD_TRANSACTIONS_KEY, recordTransactionsSwitch.isChecked())
                .putString(TRANSACTIONS_DIRECTORY_KEY, directory.isEmpty() ? DEFAULT_TRANSACTIONS_DIRECTORY : directory)
                .putInt(NETWORK_DELAY_KEY, networkDelay)
                .putBoolean(CHECKPOINTS_KEY, checkpointsSwitch.isChecked())
                .putBoolean(ERROR_REPORTING_KEY, errorReportingSwitch.isChecked())
                .putBoolean(LOG_ADB_KEY, logAdbSwitch.isChecked())
                .apply();
        configureLogADB(this);
        Toast.makeText(this, R.string.debug_saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
