/*
 * Keeps a device-wide map of keys to JSON text in static fields, caches it in a local file, and
 * synchronizes it with a per-region service resource at the region URL's host under
 * /devices/<android id>/items/DEVICE_STORAGE. Discovery reads that resource for every configured
 * region: one background thread enqueues a GET per region, each finished request counts down a
 * DiscoveryCountDownLatch that also collects the results, and after at most ten seconds the
 * collected certificates, provisions and SSO flag are merged and the map is written to file.
 * Writes go through setKeyValue, which always updates the file and either PUTs a regional subset
 * of the map or marks the service write pending for synchronizeCache. The static progress flags
 * are shared by all of these paths and by every caller.
 */
package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.RegionUtil.EnvRegionItem;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.SDCardUtil;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Device Storage Util aids in getting and setting key/values to/from storage.
 *
 */
@SuppressWarnings({"PMD.GodClass", "PMD.UseObjectForClearerAPI", "PMD.AvoidSynchronizedAtMethodLevel"})
public class DeviceStorageUtil {

    public static final String TAG = DeviceStorageUtil.class.getSimpleName();

    // DEVICE_STORAGE_PATH replaces the region URL's path, then the device id, ITEMS_PATH and
    // DEVICE_MAP_KEY are appended in that order, so the final path is /devices/<android
    // id>/items/DEVICE_STORAGE.
    public static final String DEVICE_MAP_KEY = "DEVICE_STORAGE";
    public static final String DEVICE_STORAGE_PATH = "/devices";
    public static final String ITEMS_PATH = "items";

    // Stays null until getDeviceId first reads the Android ID, then reused for every later URL.
    public static String androidId;
    // Created on first use by getInstance; the map and flags are static, so every instance shares
    // the same state.
    public static DeviceStorageUtil instance;

    // Set true only by retrieveRegionalDeviceStorageFromService and cleared in onRequestFinished
    // of both retrieval and discovery requests; while true, further regional retrievals send
    // nothing and report alreadyInProgress.
    public static boolean retrievalInProgress = false;
    // Set true once discovery has regions to query and cleared after the wait ends;
    // rebuildDeviceMapThroughDiscoveryAsync reads it to send alreadyInProgress to its listener.
    public static boolean discoveryInProgress = false;
    // True until the device storage map has been built through discovery.
    public static boolean initializationNeeded = true;
    // Set true by every setKeyValue call and cleared only when a PUT returns a response or no
    // content, so a failed PUT leaves it set and a later synchronizeCache sends the map again.
    public static boolean writeToServicePending = false;

    // Null until read from the file or created by setKeyValue; updateCaches and the regional
    // retrieve replace it wholesale rather than merging into it.
    public static DeviceStorageMap deviceStorageMap;

    public static final String REGION_EXTRA = "REGION_EXTRA";
    public static final String ENVIRONMENT_EXTRA = "ENVIRONMENT_EXTRA";

    /**
     * SDK version of this device.
     */
    public static int SDK_INT = Build.VERSION.SDK_INT;

    // Counted down once per region request from onRequestFinished, while the response callbacks
    // store results in it; the add methods are synchronized because callbacks and the waiting
    // thread are different threads, and the getters are read only after await returns.
    @SuppressWarnings("PMD.ShortClassName")
    public static class DiscoveryCountDownLatch extends CountDownLatch {

        /**
         * Keyed by environment and region, for example env true with region "r1" gives "PROD_r1",
         * and env false gives "NON_PROD_r1".
         */
        public final HashMap<String, String> serialNumbers = new HashMap<>();
        public final List<ProvisionedTenant> discoveredProvisions = new ArrayList<>();
        /**
         * Holds TRUE for a region that answered with data or no content and FALSE for one that
         * failed.
         */
        public final HashMap<EnvRegionItem, Boolean> discoveredRegions = new HashMap<>();
        /**
         * Starts false and can only become true, since addIsSSOPossible ORs new reports into it.
         */
        public boolean isSSOPossible = false;

        /**
         * construct a DiscoveryCountDownLatch object with a different number of sequential count.
         *
         * @param count The number of times countDown() must be invoked before threads can pass through await().
         */
        public DiscoveryCountDownLatch(int count) {
            // The count is the number of regions being queried, so await returns once every
            // region's request has finished or the timeout passes.
            super(count);
        }

        public HashMap<String, String> getDiscoveredCertificates() {
            return serialNumbers;
        }

        public List<ProvisionedTenant> getDiscoveredProvisions() {
            return discoveredProvisions;
        }

        public HashMap<EnvRegionItem, Boolean> getDiscoveredRegionResults() {
            return discoveredRegions;
        }

        public boolean isSSOPossible() {
            return isSSOPossible;
        }

        public synchronized void addIsSSOPossible(boolean isPossible) {
            // A single region reporting true makes the combined result true; later false reports
            // cannot undo it.
            isSSOPossible = isSSOPossible || isPossible;
        }

        public synchronized void addDiscoveredRegionResult(boolean environment, String regionId, Boolean success) {
            discoveredRegions.put(new EnvRegionItem(environment, regionId), success);
        }

        public synchronized void addDiscoveredProvisions(List<ProvisionedTenant> provisions) {
            // A null list is ignored; lists from several regions are appended one after another,
            // with no duplicate check.
            if (provisions != null) {
                discoveredProvisions.addAll(provisions);
            }
        }

        public synchronized void addDiscoveredCertificate(boolean env, String regionId, String serialNumber) {
            // A null serial number leaves no entry, so regions without a certificate simply do not
            // appear in the result.
            if (serialNumber != null) {
                String storageKey = (env ? "PROD" : "NON_PROD") + "_" + regionId;
                serialNumbers.put(storageKey, serialNumber);
            }
        }
    }

    /**
     * Interface to be implemented to be informed when the synchronization process is finished
     * This is called only for those set calls which present this callback to be registered
     * to enable synchronous behavior when we need to conduct operations on non-retrieved key/values
     */
    public interface DeviceStorageListener {
        /**
         * @param success The provided success boolean represents whether or not the synchronization successfully completed.
         */
        void onComplete(boolean success);

        /**
         * Sent if this Util is already busy trying to synchronize the Device Storage Map.
         */
        void alreadyInProgress();
    }

    public static DeviceStorageUtil getInstance() {
        // Lazy creation on first call; every caller afterwards gets the same object.
        if (instance == null) {
            instance = new DeviceStorageUtil();
        }
        return instance;
    }

    public static boolean isBeforeR() {
        // True on Android 10 (Q) and lower; on those versions discovery is skipped and the
        // shared-file migration applies instead.
        return SDK_INT <= Build.VERSION_CODES.Q;
    }

    /**
     * Initialize the Device Storage Map with the local file, then rebuild it through discovery
     * and start the launching activity.
     */
    public void initializeDeviceStorageMapFromLocalAndDiscover() {
        // The file read may yield null; discovery is then started with the migration flag true, so
        // the null-map early return in rebuildDeviceMapThroughDiscovery does not stop it.
        deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
        rebuildDeviceMapThroughDiscoveryAsync(new DeviceStorageListener() {
            @Override
            public void onComplete(boolean success) {
                // Runs whether discovery succeeded or not; on R and later it runs on the discovery
                // thread, before R it runs at once on the caller's thread.
                Context app = IonAuthnApplication.getInstance().getApplicationContext();
                IonAuthnHelper.startLaunchingActivity(app, IonActivity.getCurrentIONBaseActivity());
            }

            @Override
            public void alreadyInProgress() {
                // Only logged, because the async call starts another discovery run after reporting
                // this.
                Logger.i(TAG, "initializeDeviceStorageMapFromLocalAndDiscover was called but it was already in progress");
            }
        }, true);
    }

    /**
     * Initialize the Device Storage Map with the local file
     */
    public void initializeDeviceStorageMapFromLocal() {
        deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
    }

    /**
     * This method marks that the device is in the compile sub-state of discovery initialization.
     *
     * @param value to be true if the map has not yet been completely initially built, false if it has.
     */
    public void setDiscoveryInitializationProgress(boolean value) {
        // Cleared by every discovery run that returns after waiting or at the null-map early exit,
        // and set by callers that need to mark the map as not yet built.
        initializationNeeded = value;
    }

    /*
     * Returns whether the discovery method is still compiling the device storage map; always false before R.
     */
    public boolean isDiscoveryInitializationInProgress() {
        // Before R no discovery runs, so nothing is ever waiting on it there.
        if (isBeforeR()) {
            return false;
        } else {
            return initializationNeeded;
        }
    }

    public static boolean isDeviceStorageMapInitialized() {
        // True once the file read returned a map or setKeyValue, updateCaches or a retrieve
        // created one.
        return deviceStorageMap != null;
    }

    public static RegionUtil.EnvRegionItem[] loadConfiguredRegions() {
        List<RegionUtil.EnvRegionItem> allConfiguredRegions = RegionUtil.loadSupportedRegions();
        // Copies the supported regions into an array sized to the list, giving the fixed set that
        // discovery iterates and the latch count.
        return allConfiguredRegions.toArray(new RegionUtil.EnvRegionItem[allConfiguredRegions.size()]);
    }

    public static void stageIsSSOPossibleMigration() {
        // The SSO marker file in the shared directory is only consulted on Android 10 and lower;
        // its presence marks SSO as possible.
        if (isBeforeR()) {
            File sdCard = SDCardUtil.getIxravioDirectory();
            File ssoPossibleFile = new File(sdCard.getAbsolutePath(), "/.sso_possible");
            Logger.d(TAG, "Looking for SSOPossible file");
            if (ssoPossibleFile.exists()) {
                IonAuthnApplication.setSSOPossible();
            }
        }
    }

    public void migrateDeviceStorageFromSharedFiles() {
        // Before R, certificates, then provisions, then the SSO flag are staged from shared files;
        // on later versions nothing happens here.
        if (isBeforeR()) {
            CertUtil.stageCertificateMigration();
            ProvisionedTenantStore.stageProvisionMigration();
            stageIsSSOPossibleMigration();
        }
    }

    public void rebuildDeviceMapThroughDiscoveryAsync(final DeviceStorageListener listener, final Boolean sso) {
        // On R and later discovery blocks for up to ten seconds, so it runs on a new thread; the
        // sso argument is passed as the account migration flag.
        if (!isBeforeR()) {
            if (discoveryInProgress && listener != null) {
                listener.alreadyInProgress();
            }
            new Thread() {
                @Override
                public void run() {
                    rebuildDeviceMapThroughDiscovery(listener, sso);
                }
            }.start();
        } else {
            if (listener != null) {
                // Before R there is nothing to discover, so the listener is told success
                // immediately on the caller's thread.
                listener.onComplete(true);
            }
        }
    }

    /*
     * Merges the discovered certificates and provisions, and flags SSO as possible if it was discovered.
     */
    @SuppressLint("HardwareIds")
    private void buildDiscoveredDeviceMap(HashMap<String, String> region_certificates, List<ProvisionedTenant> newTenantStore, boolean isPossible) {
        // Certificates are merged first, then provisions, both from the lists gathered by the
        // latch.
        CertUtil.mergeFromRetrieve(region_certificates);
        ProvisionedTenantStore.mergeFromRetrieve(newTenantStore);
        if (isPossible) {
            // Local-only write: the map is saved to file and writeToServicePending is set, but no
            // PUT is sent during discovery.
            DeviceStorageUtil.getInstance().setKeyValue("IS_POSSIBLE_KEY", Boolean.TRUE, true);

            File sdCard = SDCardUtil.getIxravioDirectory();
            File ssoPossibleFile = new File(sdCard.getAbsolutePath(), "/.sso_possible");
            Logger.d(TAG, "Looking for SSOPossible file");
            // SSO is marked possible here only when the shared marker file is absent; when it
            // exists, nothing further is done in this branch.
            if (!ssoPossibleFile.exists()) {
                IonAuthnApplication.setSSOPossible();
            }
        }
    }

    /*
     * Queries every configured region on a separate thread, waits up to ten seconds for the
     * results and merges them into the device storage map.
     */
    public void rebuildDeviceMapThroughDiscovery(final DeviceStorageListener listener, final Boolean account_migration) {
        // Without a local map, discovery only proceeds for account migration; otherwise the flags
        // are cleared and the listener is not called.
        if (deviceStorageMap == null && !account_migration) {
            setDiscoveryInitializationProgress(false);
            discoveryInProgress = false;
            return;
        }
        final EnvRegionItem[] supportedRegions = loadConfiguredRegions();
        // With no configured regions the method returns without clearing the progress flags or
        // calling the listener.
        if (supportedRegions.length <= 0) {
            return;
        }
        discoveryInProgress = true;
        // One count per region, for example three regions require three onRequestFinished calls
        // before await returns early.
        final DiscoveryCountDownLatch interlockHandle = new DiscoveryCountDownLatch(supportedRegions.length);
        // This thread only enqueues the requests one after another; the requests complete on the
        // queue and count down the latch from there.
        new Thread() {
            @Override
            public void run() {
                for (EnvRegionItem regionItem : supportedRegions) {
                    checkForDeviceStorageProvisionsAndSSOPossible(interlockHandle, regionItem);
                }
            }
        }.start();

        try {
            // The boolean from await is not checked, so after a timeout whatever results have
            // arrived are merged; responses arriving later still go into the latch but are never
            // merged.
            interlockHandle.await(10, TimeUnit.SECONDS);
            buildDiscoveredDeviceMap(interlockHandle.getDiscoveredCertificates(), interlockHandle.getDiscoveredProvisions(), interlockHandle.isSSOPossible());
            // Writes the current map, possibly just changed by setKeyValue inside
            // buildDiscoveredDeviceMap, to the file, or an empty map if none exists.
            updateCaches(deviceStorageMap);
            setDiscoveryInitializationProgress(false);
            discoveryInProgress = false;
            if (listener != null) {
                listener.onComplete(true);
            }
        } catch (InterruptedException e) {
            // An interrupted wait still clears both flags and reports failure, so callers are not
            // left waiting on discovery.
            Logger.e(TAG, "Provisioned Device Inquiry failed");
            setDiscoveryInitializationProgress(false);
            discoveryInProgress = false;
            if (listener != null) {
                listener.onComplete(false);
            }
        }
    }

    private void checkForDeviceStorageProvisionsAndSSOPossible(final DiscoveryCountDownLatch interlockHandle, final EnvRegionItem region) {

        // The region URL's path is replaced and the device path appended, giving the same resource
        // the PUT in writeDeviceStorageMapForRegion writes to.
        String url = IonSecurityRequestHelper.getRegionUrl(region.environment, region.regionId);
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().encodedPath(DeviceStorageUtil.DEVICE_STORAGE_PATH);

        uriBuilder.appendPath(getDeviceId()).appendPath(DeviceStorageUtil.ITEMS_PATH).appendPath(DeviceStorageUtil.DEVICE_MAP_KEY);
        // handleErrors is true, so every error reaches onErrorResponse followed by
        // onRequestFinished and the latch is counted down for failed regions too.
        Request req = new DeviceStorageUtil.RetrieveMapJsonRequest("Device KeyValue Inquiry", Request.Method.GET, uriBuilder.build().toString(),
                new CernResponseListenerImpl<CernResponse<DeviceStorageMap>>() {
                    @Override
                    public void onRequestFinished() {
                        // Discovery requests also clear the shared flag used by regional
                        // retrieval.
                        retrievalInProgress = false;
                        interlockHandle.countDown();
                    }

                    @Override
                    public void onNoContent(CernResponse<DeviceStorageMap> response) {
                        Logger.i(TAG, "Provisioned Discovery Inquiry succeeded, but has no content");
                        // An empty resource still counts as a successful region but adds no
                        // provisions, certificate or SSO flag.
                        interlockHandle.addDiscoveredRegionResult(region.environment, region.regionId, Boolean.TRUE);
                    }

                    @Override
                    public void onResponse(CernResponse<DeviceStorageMap> response) {
                        Logger.d(TAG, "Provisioned Discovery Inquiry succeeded");
                        DeviceStorageMap rawStorageMap = response.data;
                        interlockHandle.addDiscoveredRegionResult(region.environment, region.regionId, Boolean.TRUE);
                        // Provisions and the region's certificate serial are read out of the raw
                        // map through the helpers and added to the latch's collections.
                        interlockHandle.addDiscoveredProvisions(ProvisionedTenantStore.readStoreContentsFromDeviceStorage(rawStorageMap));
                        interlockHandle.addDiscoveredCertificate(region.environment, region.regionId, CertUtil.readEncodedCertificateFromDeviceMap(region.environment, region.regionId, rawStorageMap));
                        // The value is stored as JSON text, so "true" parses to true; text that is
                        // not a valid boolean leaves isPossible false after logging.
                        if (rawStorageMap.containsKey("IS_POSSIBLE_KEY")) {
                            Type booleanType = new TypeToken<Boolean>(){}.getType();
                            boolean isPossible = false;
                            try {
                                String value = rawStorageMap.get("IS_POSSIBLE_KEY");
                                if (value != null) {
                                    Gson gson = new Gson();
                                    isPossible = gson.fromJson(value, booleanType);
                                }
                            } catch (JsonSyntaxException e) {
                                Logger.d(TAG, "Device Map discovery json error for key " + "IS_POSSIBLE_KEY" + e.getMessage());
                            }
                            interlockHandle.addIsSSOPossible(isPossible);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.e(TAG, "Provisioned Discovery Inquiry failed", volleyError);
                        // A failure is recorded as FALSE for this region; the latch is counted
                        // down separately through onRequestFinished.
                        interlockHandle.addDiscoveredRegionResult(region.environment, region.regionId, Boolean.FALSE);
                    }
                }, null, DeviceStorageMap.class, IonApplication.getInstance(), true);
        req.setShouldCache(false);
        IonApplication.getInstance().getQueue().add(req);
    }

    /*
     * Builds a map holding only the provisions, certificate serial numbers and SSO flag for the indicated
     * environment and region.
     */
    @SuppressWarnings("PMD.UnusedPrivateMethod")
    private DeviceStorageMap convertToRegional(boolean isProd, String regionId) {
        // Builds a fresh map instead of copying the full one, so only this environment and
        // region's provisions and serial numbers are sent; it reads deviceStorageMap directly, so
        // that map must exist.
        DeviceStorageMap regionMap = new DeviceStorageMap();
        // A null result from either helper removes the key rather than storing "null", so the
        // region's map simply lacks it.
        setKeyValueIntoDeviceMap("PROVISIONED_TENANT_STORE_KEY", ProvisionedTenantStore.getAllFromRegion(isProd, regionId), regionMap);
        setKeyValueIntoDeviceMap("CERT_SERIAL_NUMBERS_KEY", CertUtil.getSerialNumbersForRegion(isProd, regionId), regionMap);
        if (deviceStorageMap.containsKey("IS_POSSIBLE_KEY")) {
            // The SSO flag is copied as its raw JSON text, without parsing.
            regionMap.put("IS_POSSIBLE_KEY", deviceStorageMap.get("IS_POSSIBLE_KEY"));
        }
        return regionMap;
    }

    public static void updateCaches(DeviceStorageMap fullMap) {
        if (fullMap == null) {
            // A null map is replaced by an empty one, so after this call neither memory nor file
            // holds null.
            fullMap = new DeviceStorageMap();
        }
        DeviceStorageUtil.deviceStorageMap = fullMap;
        DeviceStorageFileUtil.writeDeviceStorageFile(fullMap);
    }

    //Updates individual regional components with metadata from the device storage map to the proper in memory structures
    public static void updateCachesForRegionalRetrieve(DeviceStorageMap regionMap, boolean isProd, String regionId) {
        if (regionMap == null) {
            regionMap = new DeviceStorageMap();
        }
        // The regional map replaces the whole in-memory map before the merges, so entries from
        // other regions are no longer in memory afterwards.
        DeviceStorageUtil.deviceStorageMap = regionMap;
        ProvisionedTenantStore.mergeFromRetrieve(ProvisionedTenantStore.readStoreContentsFromDeviceStorage(regionMap));
        CertUtil.mergeFromRetrieve(CertUtil.readEncodedCertificateFromDeviceMap(isProd, regionId, regionMap), isProd, regionId);
        // deviceStorageMap was just set to regionMap, so both reads inside
        // mergeSSOPossibleFromRetrieve see the same map here.
        mergeSSOPossibleFromRetrieve(regionMap);
        DeviceStorageFileUtil.writeDeviceStorageFile(deviceStorageMap);
    }

    public static void mergeSSOPossibleFromRetrieve(DeviceStorageMap regionMap) {
        boolean newSSOPossible = false;
        // Reads the static map, so it must be non-null when this is called.
        if (DeviceStorageUtil.deviceStorageMap.containsKey("IS_POSSIBLE_KEY")) {
            Type booleanType = new TypeToken<Boolean>(){}.getType();
            try {
                String value = DeviceStorageUtil.deviceStorageMap.get("IS_POSSIBLE_KEY");
                if (value != null) {
                    Gson gson = new Gson();
                    newSSOPossible = gson.fromJson(value, booleanType);
                }
            } catch (JsonSyntaxException e) {
                Logger.d(TAG, "Device Map discovery json error for key " + "IS_POSSIBLE_KEY" + e.getMessage());
            }
        }

        boolean updatedSSOPossible = false;
        if (regionMap.containsKey("IS_POSSIBLE_KEY")) {
            Type booleanType = new TypeToken<Boolean>(){}.getType();
            try {
                String value = regionMap.get("IS_POSSIBLE_KEY");
                if (value != null) {
                    Gson gson = new Gson();
                    updatedSSOPossible = gson.fromJson(value, booleanType);
                }
            } catch (JsonSyntaxException e) {
                Logger.d(TAG, "Device Map discovery json error for key " + "IS_POSSIBLE_KEY" + e.getMessage());
            }
        }

        // True if either map says true; this method can set SSO possible but never clears it.
        updatedSSOPossible = newSSOPossible || updatedSSOPossible;

        if (updatedSSOPossible) {
            IonAuthnApplication.setSSOPossible();
        }
    }

    private void writeDeviceStorageMapForRegion(final DeviceStorageListener listener, boolean isProd, boolean discoveryMode) {

        // Always write to file cache
        DeviceStorageFileUtil.writeDeviceStorageFile(DeviceStorageUtil.deviceStorageMap);

        if (discoveryMode) {
            String regionId = null;
            // Defaults apply only when no credential or tenant is found; then regionId stays null
            // and the listener is told failure.
            boolean prod = true;
            // The flag selects the provisioning workflow credential instead of the session tenant.
            if (isProd) {
                // A true flag reads region and environment from the provisioning workflow's
                // credential, as called from synchronizeCache.
                TenantCredential credential = IonAuthnSessionUtils.getProvisioningWorkflow().tenantCredential;
                if (credential != null) {
                    regionId = credential.regionId;
                    prod = credential.prod;
                }
            } else {
                // A false flag, as used by setKeyValue, uses the current session tenant.
                ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
                if (tenant != null) {
                    regionId = tenant.regionId;
                    prod = tenant.prod;
                }
            }
            if (regionId != null) {
                DeviceStorageMap mapToSave = convertToRegional(prod, regionId);
                // For the session tenant path no PUT is sent while logged out; the listener still
                // hears success and the write stays pending.
                if (!isProd && !IonAuthnApplication.isLoggedInState()) {
                    if (listener != null) {
                        listener.onComplete(true);
                    }
                    return;
                }
                String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(prod, regionId)).buildUpon()
                            .encodedPath(DeviceStorageUtil.DEVICE_STORAGE_PATH)
                            .appendPath(getDeviceId()).appendPath(DeviceStorageUtil.ITEMS_PATH).appendPath(DeviceStorageUtil.DEVICE_MAP_KEY).build().toString();
                // The body is the regional map serialized by Gson and encoded as UTF-8, sent with
                // PUT to the device storage resource.
                CernRequest req = new IonJsonRequest<JsonObject>("Device KeyValue Put",
                        Request.Method.PUT, url, new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                    @Override
                    public void onResponse(CernResponse<JsonObject> response) {
                        Logger.d(TAG, "onResponse() of set device storage");
                        // Only the success and no-content paths clear the pending flag.
                        writeToServicePending = false;
                        if (listener != null) {
                            listener.onComplete(true);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.w(TAG, "onErrorResponse() of set device storage");
                        if (listener != null) {
                            // The pending flag stays set on failure, so the next synchronizeCache
                            // tries the PUT again.
                            listener.onComplete(false);
                        }
                    }

                    @Override
                    public void onNoContent(CernResponse<JsonObject> response) {
                        Logger.d(TAG, "onResponse() of set device storage");
                        writeToServicePending = false;
                        if (listener != null) {
                            listener.onComplete(true);
                        }
                    }
                }, new Gson().toJson(mapToSave).getBytes(Charsets.UTF_8), JsonObject.class, IonApplication.getInstance());
                // Adds an Accept header asking for a JSON response.
                req.getHeaders().put("Accept", "application/json");
                IonApplication.getInstance().getQueue().add(req);
            } else if (listener != null) {
                listener.onComplete(false);
            }
        } else {
            // Defer the service write until the next synchronization.
            writeToServicePending = true;
            // Success here only means the local file was written.
            if (listener != null) {
                listener.onComplete(true);
            }
        }
    }

    /*
     * Retrieve the value stored for a key in the device storage map, deserialized to the given type.
     */
    public <T> T getKeyValue(String key, Type propertyType) {
        // Returns null if the map is missing, the key is absent or its text is not valid JSON for
        // the type.
        return getKeyValueFromDeviceMap(key, propertyType, deviceStorageMap);
    }

    /*
     * Return a specific key from a DeviceStorageMap contained outside the
     * current scope of the DeviceStorageUtil. This is for the special case in
     * which you need to read a discovered payload for some reason.
     */
    public <T> T getKeyValueFromDeviceMap(String key, Type propertyType, DeviceStorageMap deviceMap) {
        if (deviceMap != null) {
            try {
                String objValue = deviceMap.get(key);
                if (objValue != null) {
                    Gson gson = new Gson();
                    // The caller's Type decides the result, for example a Boolean type turns
                    // "true" into Boolean.TRUE.
                    return gson.fromJson(objValue, propertyType);
                }
            } catch (JsonSyntaxException e) {
                Logger.d(TAG, "Device Storage json error for key " + key + e.getMessage());
            }
        }

        return null;
    }


    /*
     * Retrieves the regional Device Storage Map from the service and updates the caches with it.
    */
    public static void retrieveRegionalDeviceStorageFromService(final DeviceStorageListener listener, final boolean isProd, final String regionId) {
        // Prevents overlapping regional retrievals; a second caller gets alreadyInProgress and no
        // request is sent.
        if (retrievalInProgress) {
            if (listener != null) {
                listener.alreadyInProgress();
            }
            return;
        }

        retrievalInProgress = true;
        String url = IonSecurityRequestHelper.getRegionUrl(isProd, regionId);
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().encodedPath(DeviceStorageUtil.DEVICE_STORAGE_PATH);
        uriBuilder.appendPath(getDeviceId()).appendPath(DeviceStorageUtil.ITEMS_PATH).appendPath(DeviceStorageUtil.DEVICE_MAP_KEY);
        Request req = new DeviceStorageUtil.RetrieveMapJsonRequest("Device KeyValue Inquiry", Request.Method.GET, uriBuilder.build().toString(),
                new CernResponseListenerImpl<CernResponse<DeviceStorageMap>>() {
                    @Override
                    public void onRequestFinished() {
                        // Cleared when the request finishes in any way, releasing the guard for
                        // the next retrieval.
                        retrievalInProgress = false;
                    }

                    @Override
                    public void onNoContent(CernResponse<DeviceStorageMap> response) {
                        Logger.i(TAG, "Device KeyValue Inquiry succeeded, but has no content");
                        // No content is treated as an empty regional map, which still replaces the
                        // in-memory map and rewrites the file.
                        updateCachesForRegionalRetrieve(new DeviceStorageMap(), isProd, regionId);
                        if (listener != null) {
                            listener.onComplete(true);
                        }
                    }

                    @Override
                    public void onResponse(CernResponse<DeviceStorageMap> response) {
                        Logger.d(TAG, "Device KeyValue Inquiry succeeded");
                        DeviceStorageMap newMap = response.data;
                        updateCachesForRegionalRetrieve(newMap, isProd, regionId);
                        if (listener != null) {
                            listener.onComplete(true);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.e(TAG, "Device KeyValue Inquiry failed", volleyError);
                        // On failure the in-memory map falls back to the file, then to an empty
                        // map, so later reads never see null; the listener gets false.
                        deviceStorageMap = DeviceStorageFileUtil.readDeviceStorageFile();
                        if (deviceStorageMap == null) {
                            deviceStorageMap = new DeviceStorageMap();
                        }
                        if (listener != null) {
                            listener.onComplete(false);
                        }
                    }
                }, null, DeviceStorageMap.class, IonApplication.getInstance(), true);
        req.setShouldCache(false);
        IonApplication.getInstance().getQueue().add(req);
    }

    /*
     * Add a key/value to the store and write it to the service.
     * Default call will overwrite the value if it exists.
     */
    public void setKeyValue(String key, Object value) {
        // Not local-only, so the change is also PUT to the service for the session tenant's
        // region.
        setKeyValue(key, value, false);
    }

    public void setKeyValue(String key, Object value, boolean isLocalOnly) {
        setKeyValue(key, value, isLocalOnly, null);
    }

    /**
     * Set a key value into the passed in map
     * Serialize {@param value} as JSON and store into {@param deviceMap}
     * Only needed when deviceMap is something other than the full device storage map
     */
    public void setKeyValueIntoDeviceMap(String key, Object value, DeviceStorageMap deviceMap) {
        try {
            // A null value removes the key, for example a null value for "k" deletes "k"; other
            // values are stored as their JSON text, such as Boolean.TRUE as "true".
            if (value == null) {
                deviceMap.remove(key);
            } else {
                Gson gson = new Gson();
                deviceMap.put(key, gson.toJson(value));
            }
        } catch (JsonSyntaxException e) {
            Logger.d(TAG, "Device Storage json error for key " + key + e.getMessage());
        }
    }

    /*
     * Set a key in the device storage map.
     * Provide a key and a value, and the value will be serialized via this method
     * When you're using complex data objects, it's easier to read or write your JSON blob
     * prior to storage.
     */
    public synchronized void setKeyValue(String key, Object value, boolean isLocalOnly, final DeviceStorageListener listener) {
        // Creates the map on first write so a value can be stored before any file read or
        // discovery.
        if (deviceStorageMap == null) {
            deviceStorageMap = new DeviceStorageMap();
        }
        try {
            if (value == null) {
                deviceStorageMap.remove(key);
            } else {
                Gson gson = new Gson();
                deviceStorageMap.put(key, gson.toJson(value));
            }
            // always write locally and mark the service write as pending.
            writeToServicePending = true;

            // Passes false as the isProd flag, selecting the session tenant, and sends to the
            // service only when not local-only.
            writeDeviceStorageMapForRegion(listener, false, !isLocalOnly);
        } catch (JsonSyntaxException e) {
            Logger.d(TAG, "Device Storage json error for key " + key + e.getMessage());
        }
    }

    /*
     * Writes the Device Storage Map to the service if a write is pending;
     * otherwise reports success to the listener.
     */
    public void synchronizeCache(final DeviceStorageListener listener) {
        synchronizeCache(listener, false);
    }

    /*
     * Writes the Device Storage Map to the service if a write is pending;
     * otherwise reports success to the listener.
     */
    public synchronized void synchronizeCache(final DeviceStorageListener listener, boolean refreshAccessToken) {
        if (writeToServicePending) {
            // refreshAccessToken fills the isProd position, so true selects the provisioning
            // workflow credential instead of the session tenant.
            writeDeviceStorageMapForRegion(listener, refreshAccessToken, true);
        } else {
            if (listener != null) {
                // Nothing is pending, so success is reported without touching the file or the
                // service.
                listener.onComplete(true);
            }
        }
    }

    /*
     * @Returns internal android ID
     */
    @SuppressWarnings("HardwareIds")
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        Logger.d(TAG, "getDeviceId");
        // Looked up once from Settings.Secure.ANDROID_ID and cached in androidId for all later
        // URLs.
        if (androidId == null) {
            ContentResolver contentResolver = IonApplication.getInstance().getContentResolver();
            androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    @Instrumented
    public static class RetrieveMapJsonRequest extends IonJsonRequest<DeviceStorageMap> {

        /**
         * When true, every error goes to the listener's onErrorResponse and onRequestFinished;
         * when false, a 404 is first reported as no content and then the base class's error
         * handling runs.
         */
        public final boolean handleErrors;

        public RetrieveMapJsonRequest(String tag, int method, String url, CernResponseListener<CernResponse<DeviceStorageMap>> cernResponseListener, byte[] params, Class<DeviceStorageMap> deviceStorageMapClass, Context context, boolean handleErrors) {
            super(tag, method, url, cernResponseListener, params, deviceStorageMapClass, context);
            this.handleErrors = handleErrors;
        }

        @Override
        public DeviceStorageMap parseResponseBody(NetworkResponse response) {
            DeviceStorageMap map = null;
            // The body is a JSON object whose "value" field holds the map as a JSON string, so it
            // is decoded twice, for example a value of "{\"A\":\"1\"}" gives a map with A mapped
            // to "1".
            Type strMapObj = new TypeToken<HashMap<String, String>>(){}.getType();
            try {
                Gson gson = new Gson();
                // The reader uses the charset named in the response headers; an unsupported one
                // ends in a null map.
                InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream((response.data)), HttpHeaderParser.parseCharset(response.headers));
                HashMap<String, String> mapTmp = gson.fromJson(reader, strMapObj);
                String devMapStr = null;
                if (mapTmp != null) {
                    devMapStr = mapTmp.get("value");
                }
                // With no "value" field the result stays null; a value that decodes to null gives
                // an empty map.
                if (devMapStr != null) {
                    Type strObj = new TypeToken<LinkedTreeMap<String, String>>(){}.getType();
                    LinkedTreeMap<String, String> postMap = gson.fromJson(devMapStr, strObj);
                    map = new DeviceStorageMap();
                    if (postMap != null) {
                        Set<String> keys = postMap.keySet();
                        for (String key : keys) {
                            map.put(key, postMap.get(key));
                        }
                    }
                }
            } catch (JsonSyntaxException | UnsupportedEncodingException e) {
                // Malformed JSON at either level yields null rather than a partial map.
                map = null;
            }

            return map;
        }

        @Override
        public void deliverError(VolleyError error) {
            if (handleErrors) {
                cernResponseListener.onErrorResponse(error);
                cernResponseListener.onRequestFinished();
            } else {
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    // A 404 means the device has no stored map yet, so it is reported as no
                    // content with a null response before the normal error delivery.
                    if (networkResponse != null && networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        if (cernResponseListener != null) {
                            cernResponseListener.onNoContent(null);
                        }
                    }
                }
                super.deliverError(error);
            }
        }
    }
}
