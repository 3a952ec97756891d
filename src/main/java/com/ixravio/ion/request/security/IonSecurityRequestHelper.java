package com.ixravio.ion.request.security;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Helper class to add security information for requests to Ion backends.
 */
public final class IonSecurityRequestHelper {
    public static final String TAG = "IonSecurityRequestHelper";

    public static final String IXRAVIO_TENANT_KEY = "Ixravio-Tenant-Key";
    public static final String IXRAVIO_USER_NAME = "Ixravio-User-Name";
    public static final String IXRAVIO_USER = "Ixravio-User";
    public static final String IXRAVIO_ANDROID_ID = "IXRAVIO-ANDROID-ID";
    public static final String IXRAVIO_DEVICE_ID = "IXRAVIO-DEVICE-ID";

    public static final String COOKIE = "Cookie";
    /**
     * The name includes "=" so that searching for it matches the start of the cookie value
     * directly.
     */
    public static final String SESSION_COOKIE_PREFIX = "_ion_server_session=";

    /**
     * Adds the necessary headers to have a secure request. The following headers (where applicable):
     * <ul>
     * <li>Ixravio-Tenant-Key</li>
     * <li>Ixravio-User-Name</li>
     * <li>IXRAVIO-DEVICE-ID</li>
     * <li>Ixravio-User</li>
     * <li>IXRAVIO-ANDROID-ID</li>
     * </ul>
     * See {@link #getSecurityHeaders()} for details
     *
     * @param request CernRequest
     */
    public static <T> void addSecurityHeaders(CernRequest<T> request) {
        // A fresh map is built on every call. putAll replaces any header the request already has
        // with the same name.
        Map<String, String> headers = getSecurityHeaders();
        Map<String, String> existingHeaders = request.getHeaders();
        existingHeaders.putAll(headers);
    }


    /**
     * Sets the authentication session ID of the cookie header as _ion_server_session=[sessionId]
     *
     * @param sessionId a session ID
     * @param headers headers Map to put cookie into
     */
    public static void addSessionIdToSecurityHeaders(String sessionId, Map<String, String> headers) {
        // Replaces the whole Cookie header, so any other cookies already in it are dropped.
        headers.put(COOKIE, SESSION_COOKIE_PREFIX + sessionId);
    }

    /**
     * Gets the base url from the build settings of the application.
     * <p>
     * If the application provides a custom base URL, that URL is used instead
     *
     * @param prod true if production, false Staging
     * @return a BaseUrl for the current environment
     */
    public static String getDefaultBaseUrl(boolean prod) {
        // A custom base URL wins whenever it is non-null, even if it is empty. A missing build
        // setting URL is an error unless the application authenticates locally, in which case null
        // or empty is returned.
        IonApplication application = IonApplication.getInstance();
        // check to see if this application has been customized to provide the baseURL
        String url = null;
        if (application instanceof IonAuthnApplication) {
            url = ((IonAuthnApplication) application).getCustomBaseUrl();
        }
        if (url == null) {
            url = application.getBuildSettings().getDefaultBaseUrl(prod);
            if (NullCheckUtils.isNullOrEmpty(url)) {
                if (!application.isLocalAuthenticatingApplication()) {
                    throw new IllegalStateException(String.format("Unable to determine the baseURL for" +
                            " package %s. Ensure that the package and flavors are correctly configured in the" +
                            " buildsettings.json file in the assets directory.", application.getPackageName()));
                }
            }
        }

        return url;
    }

    /**
     * Get the environment URLs from the build settings, optionally returning the
     * production environment URLs versus the staging environment URLs.
     *
     * @param prod true if production, false Staging
     * @return the environment URLs to use for the package
     */
    public static Map<String, String> getEnvironmentUrls(boolean prod) {
        return IonApplication.getInstance().getBuildSettings().getEnvironments().getEnvironmentUrls(prod);
    }

    /**
     * Returns a Md5Hash of the sessionId retrieved from the session cookie
     *
     * @return md5 hash string of sessionID
     */
    public static String getMd5HashOfSessionId() {
        String sessionId = getSessionId();
        // The literal text "null" is also treated as no session. Both cases return "" rather than
        // null. Otherwise the result is the 32-character hex MD5 digest.
        if (sessionId == null || sessionId.equals("null")) {
            return "";
        } else {
            return new String(Hex.encodeHex(DigestUtils.md5(sessionId)));
        }
    }

    /**
     * Returns the region-specific URL
     *
     * @return region-specific URL or null if not found
     */
    public static String getRegionUrl() {
        // Uses the same custom URL precedence. Otherwise it uses the current tenant from
        // getTenant() and returns null when there is no tenant or region.
        IonApplication application = IonApplication.getInstance();
        // check to see if this application has been customized to provide the baseURL
        String url = null;
        if (application instanceof IonAuthnApplication) {
            url = ((IonAuthnApplication) application).getCustomBaseUrl();
        }
        if (url == null) {
            ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getTenant();
            if (provisionedTenant != null && provisionedTenant.regionId != null) {
                url = getRegionUrl(provisionedTenant.prod, provisionedTenant.regionId);
            }
        }

        return url;
    }

    /**
     * A custom base URL overrides any region lookup, so prod and regionId are ignored when it is
     * set.
     */
    public static String getRegionUrl(boolean prod, String regionId) {
        IonApplication application = IonApplication.getInstance();

        // check to see if this application has been customized to provide the baseURL
        String url = null;
        if (application instanceof IonAuthnApplication) {
            url = ((IonAuthnApplication) application).getCustomBaseUrl();
        }
        if (url == null) {
            url = application.getBuildSettings().getEnvironments().getRegionUrl(prod, regionId);
        }

        return url;
    }

    /**
     * Returns the headers necessary for a secure request to the Ion backend. The headers are as follows:
     * <ul>
     *     <li>Ixravio-Tenant-Key - The tenant key used to identify the tenant</li>
     *     <li>Ixravio-User-Name - The username of the user that was authenticated</li>
     *     <li>IXRAVIO-DEVICE-ID - The serial number of the device certificate, only added when a certificate exists</li>
     *     <li>Ixravio-User - The username of the user that was authenticated qualified with the tenant. Example, user@tenant</li>
     *     <li>IXRAVIO-ANDROID-ID - The device ID that identifies this android device</li>
     * </ul>
     *
     * @return a map of security headers
     */
    public static Map<String, String> getSecurityHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The device ID is sent only outside the discovery workflow, and only when a certificate
        // serial number exists for the tenant's environment and region.
        if (!IonAuthnSessionUtils.isInDiscoveryWorkflow()) {
            ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();
            String certificate = tenantInfo == null ? null :
                    CertUtil.getCertificateSerialNumber(tenantInfo.prod, tenantInfo.regionId);
            if (certificate != null) {
                Logger.d(TAG, String.format("Adding IXRAVIO_DEVICE_ID: %s", certificate));
                headers.put(IXRAVIO_DEVICE_ID, certificate);
            } else {
                Logger.d(TAG, "Not adding IXRAVIO_DEVICE_ID. No certificate.");
            }
        }

        // The tenant key does not depend on the discovery workflow.
        String tenantId = IonAuthnSessionUtils.getTenantId();
        if (tenantId != null) {
            headers.put(IXRAVIO_TENANT_KEY, tenantId);
        }

        User user = IonAuthnSessionUtils.getUser();
        if (user != null) {
            String username = user.getUsername();
            if (username != null) {
                headers.put(IXRAVIO_USER_NAME, username);
                // Sent only when both values exist, e.g. "user" and "tenant" give "user@tenant".
                if (tenantId != null) {
                    headers.put(IXRAVIO_USER, username + "@" + tenantId);
                }
            }
        }

        // Always put, even if the device ID is null, because HashMap accepts null values.
        headers.put(IXRAVIO_ANDROID_ID, DeviceStorageUtil.getDeviceId());

        return headers;
    }

    /**
     * Returns the sessionId from the session cookie of the region URL. If the sessionId is not found, returns null
     *
     * @return the session ID or null if not found
     */
    public static String getSessionId() {
        Logger.d( TAG, "getSessionId" );

        // Reads the tenant through getTenantInfo(), while setSessionId reads it through
        // getTenant().
        ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getTenantInfo();
        if (provisionedTenant == null || provisionedTenant.regionId == null) {
            Logger.i( TAG, "No tenant and/or region set yet." );
            return null;
        }

        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null) {
            Logger.i( TAG, "getSessionId no cookie handler set" );
            return null;
        }

        String baseUrl = getRegionUrl(provisionedTenant.prod, provisionedTenant.regionId);
        if (baseUrl == null) {
            return null;
        }

        URI uri;
        try {
            uri = new URI( baseUrl );
        }
        catch( URISyntaxException ex ) {
            Logger.e( TAG, "getSessionId invalid base URL", ex );
            return null;
        }

        final Map<String, List<String>> cookieMap;
        try {
            // Asks the default cookie handler for the cookies of the region URL, passing no
            // request headers.
            cookieMap = cookieHandler.get( uri, new HashMap<String, List<String>>() );
        } catch( IOException ex ) {
            Logger.e( TAG, "getSessionId error reading cookies found for: " + uri, ex );
            return null;
        }

        if (cookieMap == null || cookieMap.entrySet().isEmpty()) {
            Logger.i( TAG, "getSessionId no cookies found for: " + uri );
            return null;
        }

        // Search the cookie values for the session cookie and extract the session ID.
        for (Map.Entry< String, List<String> > entry : cookieMap.entrySet()) {
            Logger.v( TAG, "getSessionId checking values for cookie: " + entry.getKey() );
            for (String value : entry.getValue()) {
                Logger.v( TAG, "getSessionId checking value" );
                // Within one value the last occurrence wins, and the first matching value across
                // all entries is returned. For "a=1; _ion_server_session=abc; Path=/" the result
                // is "abc".
                int offset = value.lastIndexOf(SESSION_COOKIE_PREFIX);
                if (offset >= 0) {
                    // Next check if there is a semicolon which would indicate the end of the
                    // cookie value.
                    int offsetEnd = value.indexOf(';', offset);
                    if (offsetEnd == -1) {
                        offsetEnd = value.length();
                    }

                    // Forward offset to start of value.
                    offset += SESSION_COOKIE_PREFIX.length();
                    String sessionId = value.substring(offset, offsetEnd);

                    Logger.v( TAG, "getSessionId found session ID" );
                    return sessionId;
                }
            }
        }

        return null;
    }

    /**
     * Missing tenant, region or cookie handler throws. An invalid URL or a failed store is only
     * logged. The value is stored as a Set-Cookie for the region URL.
     */
    public static void setSessionId(String newValue) {
        Logger.d( TAG, "setSessionId" );

        ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getTenant();
        if (provisionedTenant == null || provisionedTenant.regionId == null) {
            throw new RuntimeException("No tenant and/or region set yet.");
        }

        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null) {
            throw new RuntimeException("No CookieHandler set yet.");
        }

        URI uri;
        try {
            String baseUrl = getRegionUrl(provisionedTenant.prod, provisionedTenant.regionId);
            if (baseUrl == null) {
                Logger.i( TAG, "setSessionId no base URL for region" );
                return;
            }
            uri = new URI( baseUrl );
        }
        catch( URISyntaxException ex ) {
            Logger.e( TAG, "getSessionId invalid base URL", ex );
            return;
        }

        Map<String, List<String>> cookieMap = new HashMap<String, List<String>>();
        List<String> cookieValues = new LinkedList<String>();
        cookieValues.add(SESSION_COOKIE_PREFIX + newValue);
        cookieMap.put("Set-Cookie", cookieValues);
        try {
            cookieHandler.put( uri, cookieMap );
        } catch( IOException ex ) {
            Logger.e( TAG, "Failed to update session cookie: ", ex );
        }
    }

}
