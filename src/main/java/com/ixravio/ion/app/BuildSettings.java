package com.ixravio.ion.app;

import android.content.Context;

import com.ixravio.ion.gson.IonModel;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * BuildSettings utility class for parsing environment and developer build settings
 */
@Instrumented
public class BuildSettings {
    /**
     * These are the keys for getValue. Each is spelled like the matching BuildConfig field, and a
     * new key only works once BuildConfig.getValue also puts it into the map.
     */
    static public final String ENABLE_WEBVIEW_ALERTS = "enableWebviewAlerts";
    static public final String ENABLE_DEBUG = "enableDebugSettings";
    static public final String ENABLE_ZENVOVO = "enableZenvovoIntegration";
    static public final String ENABLE_CE_MARKING = "enableCEMarking";
    static public final String FALLBACK_URL = "fallbackUpdateUrl";
    static public final String SECURE_WINDOW = "secureWindow";
    static public final String KIOSK_APPLICATION = "isKioskApp";
    static public final String SSO_AUTHENTICATION = "useSSOAuthentication";
    static public final String REQUEST_TIMEOUT = "requestTimeout";
    static public final String NUMBER_OF_RETRIES = "numberOfRetries";
    static public final String BACKOFF_MULTIPLIER = "backoffMultiplier";
    static public final String LOCAL_AUTHENTICATION_APP = "localAuthenticationApp";

    /**
     * Never null after construction. It falls back to an empty BuildConfig when the file has no
     * entry for this package.
     */
    public BuildConfig config;

    /**
     * Build the build settings information from the buildsettings.json file.
     *
     * @param context The application context.
     */
    @SuppressWarnings("unchecked")
    public BuildSettings(Context context) {

        Gson gson = new Gson();
        InputStream inputStream;
        try {
            // A missing asset is fatal: constructing BuildSettings without buildsettings.json
            // throws.
            inputStream = context.getAssets().open("buildsettings.json");
        } catch (IOException e) {
            throw new RuntimeException("Must provide buildsettings.json.", e);
        }

        // The file's top level is an object keyed by package name, and each value is one
        // BuildConfig.
        Type type = new TypeToken<Map<String, BuildConfig>>(){}.getType();

        Reader reader = new InputStreamReader(inputStream);
        Map<String, BuildConfig> settings;
        try {
            settings = (Map<String, BuildConfig>) GsonInstrumentation.fromJson(gson, reader, type);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
        // Only the entry for the running package name is kept; entries for other packages are
        // ignored.
        config = settings.get(context.getPackageName());

        if (config == null) {
            config = new BuildConfig();
        }
    }

    /**
     * Retrieve the environment configuration.
     *
     * @return The environment configuration.
     */
    public EnvironmentConfig getEnvironments() {
        // Never null, because config is always set and getEnvironments creates an empty
        // EnvironmentConfig on demand.
        return config.getEnvironments();
    }

    /**
     * Retrieve the default base URL for the given build configuration type.  The default
     * region is provided.
     *
     * @param isProduction The build configuration type.
     * @return The default base URL.
     */
    public String getDefaultBaseUrl(boolean isProduction) {
        // Returns null when the chosen environment has no region "1".
        return config.getEnvironments().getDefaultBaseUrl(isProduction);
    }

    /**
     * Return the string value for the given attribute key, if it exists.
     *
     * @param key - key to lookup the attribute
     * @return - string value of the attribute, or null if it does not exist
     */
    public String getValue(String key) {
        return config.getValue(key);
    }

    /**
     * Return the float value for the given attribute key, if it exists.
     *
     * @param key - key to lookup the attribute
     * @return - value of the float attribute, or null if it does not exist
     */
    public Float getFloatValue(String key) {
        String value = getValue(key);
        // Float.valueOf throws NumberFormatException for non-numeric text, e.g. "fast". "1.5"
        // gives 1.5f.
        return (value !=null) ? Float.valueOf(value) : null;
    }

    /**
     * Return the integer value for the given attribute key, if it exists.
     *
     * @param key - key to lookup the attribute
     * @return - value of the integer attribute, or null if it does not exist
     */
    public Integer getIntegerValue(String key) {
        String value = getValue(key);
        // Integer.valueOf accepts only whole numbers, so "2.0" throws NumberFormatException while
        // "2" gives 2.
        return (value!=null) ? Integer.valueOf(value) : null;
    }

    /**
     * Data Representation of the BuildConfig objects in buildsettings.json
     */
    public static class BuildConfig extends IonModel {
        /**
         * environments is kept out of the attribute map and is only reachable through
         * getEnvironments.
         */
        public EnvironmentConfig environments;

        /**
         * Values stay as the strings given in the JSON; callers convert them with getFloatValue or
         * getIntegerValue.
         */
        public String enableWebviewAlerts;
        public String enableDebugSettings;
        public String enableZenvovoIntegration;
        public String enableCEMarking;
        public String secureWindow;
        public String fallbackUpdateUrl;
        public String isKioskApp;
        public String useSSOAuthentication;
        public String requestTimeout;
        public String numberOfRetries;
        public String backoffMultiplier;
        public String localAuthenticationApp;

        /**
         * Gson fills this public field if the JSON contains an attributeMap key. getValue then
         * uses that map as-is and ignores the individual fields.
         */
        public Map<String, String> attributeMap;

        /**
         * Private, so instances come only from Gson or from the fallback in the BuildSettings
         * constructor.
         */
        private BuildConfig() {}

        /**
         * Retrieve the environment configuration.
         *
         * @return The environment configuration.
         */
        public EnvironmentConfig getEnvironments() {
            if (environments == null) {
                environments = new EnvironmentConfig();
            }
            return environments;
        }

        /**
         * Return the string value for the given attribute key, if it exists.
         *
         * @param key - key to lookup the attribute
         * @return String - value of the attribute, null if it does not exist
         */
        public String getValue(String key) {
            // the environments are not part of the attribute map
            if (attributeMap == null) {
                // ImmutableMap rejects null values, so each field is added only when it is
                // present. An absent field makes getValue return null.
                ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

                if (fallbackUpdateUrl != null) {
                    builder.put(FALLBACK_URL, fallbackUpdateUrl);
                }

                if (enableDebugSettings!= null) {
                   builder.put(ENABLE_DEBUG, enableDebugSettings);
                }

                if (secureWindow!= null) {
                    builder.put(SECURE_WINDOW, secureWindow);
                }

                if (numberOfRetries != null) {
                    builder.put(NUMBER_OF_RETRIES, numberOfRetries);
                }

                if (requestTimeout != null) {
                    builder.put(REQUEST_TIMEOUT, requestTimeout);
                }

                if (backoffMultiplier != null) {
                    builder.put(BACKOFF_MULTIPLIER, backoffMultiplier);
                }

                if (enableWebviewAlerts != null) {
                    builder.put(ENABLE_WEBVIEW_ALERTS, enableWebviewAlerts);
                }

                if (useSSOAuthentication != null) {
                    builder.put(SSO_AUTHENTICATION, useSSOAuthentication);
                }

                if (isKioskApp != null) {
                    builder.put(KIOSK_APPLICATION, isKioskApp);
                }

                if (enableZenvovoIntegration != null) {
                    builder.put(ENABLE_ZENVOVO, enableZenvovoIntegration);
                }

                if (enableCEMarking != null) {
                    builder.put(ENABLE_CE_MARKING, enableCEMarking);
                }

                if (localAuthenticationApp != null) {
                    builder.put(LOCAL_AUTHENTICATION_APP, localAuthenticationApp);
                }

                // Built once and then reused, so fields changed after the first getValue call are
                // not reflected. build() also throws on duplicate keys, so every key constant must
                // stay distinct.
                attributeMap = builder.build();
            }
            return attributeMap.get(key);
        }
    }

    /**
     * Data Representation of the Environments object in buildsettings.json
     */
    static public class EnvironmentConfig extends IonModel {
        /**
         * Region key to base URL, one map per environment. Either map is null when the JSON omits
         * it.
         */
        public Map<String, String> prod;
        public Map<String, String> nonprod;

        /**
         * Retrieves the URL for the region specified.
         *
         * @param isProduction Whether the desired environment is production or non-production.
         * @param region The desired region.  May be null.
         * @return The region URL, or null if it is not available.
         */
        public String getRegionUrl(boolean isProduction, String region) {
            Map<String, String> urlMap;

            if (isProduction) {
                urlMap = prod;
            } else {
                urlMap = nonprod;
            }

            String regionUrl = null;
            if (urlMap != null) {
                // An unknown region returns null.
                regionUrl = urlMap.get(region);
            }

            return regionUrl;
        }

        /**
         * Get all the available region URLs for the supplied environment.
         *
         * @param isProduction <code>true</code> if the desired environment is production -- otherwise false.
         * @return A map of regions to URLs.
         */
        public Map<String, String> getEnvironmentUrls(boolean isProduction) {
            if (isProduction) {
                // May return null, unlike getRegionUrl, which guards against a missing map.
                return prod;
            } else {
                return nonprod;
            }
        }

        /**
         * Get the the default BaseUrl for the supplied environment.
         *
         * @param isProduction <code>true</code> if the desired environment is production -- otherwise false.
         * @return The default BaseUrl.
         */
        public String getDefaultBaseUrl(boolean isProduction) {
            // Region "1" is the default. The JSON must list it under prod or nonprod for a default
            // URL to exist.
            return getRegionUrl(isProduction, "1");
        }
    }
}
