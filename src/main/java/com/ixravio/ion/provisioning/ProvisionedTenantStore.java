/*
 * Keeps the list of provisioned tenants as JSON and provides lookup, filtering, add, update, merge
 * and removal on it. Reads go through readStoreContents: when DeviceStorageUtil.isBeforeR() is
 * true it uses a file in the SDCardUtil.getIxravioDirectory() directory, written through
 * AtomicFile; otherwise it uses the device storage key PROVISIONED_TENANT_STORE_KEY.
 * writeStoreContents writes the file only in the first case, but always writes the device storage
 * entry. Each read-modify-write holds the ProvisionedTenantStore class monitor, reads a fresh
 * list, finds the matching entry with the four-argument findTenant, drops it and appends the new
 * or changed tenant. Removal also deletes the client certificate for an environment and region
 * once no tenant there remains, and then broadcasts PROVISIONS_CHANGED_ACTION.
 */
package com.ixravio.ion.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.SDCardUtil;
import com.ixravio.ion.util.Validate;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

@Instrumented
public final class ProvisionedTenantStore {

    /**
     * Starts with a slash because it is appended directly to the directory's absolute path, giving
     * "<dir>/ProvisionedTenantStore".
     */
    public static final String PROVISIONED_TENANT_STORE_FILENAME = "/ProvisionedTenantStore";

    public static final String TAG = ProvisionedTenantStore.class.getSimpleName();

    /**
     * Made from the fully qualified class name plus a suffix, so the intent action is specific to
     * this class; the broadcast carries REGION_EXTRA and ENVIRONMENT_EXTRA.
     */
    public static final String PROVISIONS_CHANGED_ACTION = ProvisionedTenantStore.class.getName() + ".PROVISIONS_CHANGED_ACTION";

    /**
     * Public and mutable; in this class it is only ever set, to true, by
     * sendProvisionChangedBroadcast.
     */
    public static boolean ignoreProvisionBroadcast = false;

    /**
     * Upsert keyed on tenantId, idsp and the user's globalId. A tenant without a user is looked up
     * with a null globalId, so it can only replace a stored tenant for which isSharedTenant() is
     * true.
     */
    public static void add(ProvisionedTenant tenant) throws IOException {
        // The check runs before the lock is taken, so a tenant with a null or empty id leaves the
        // store untouched.
        if (NullCheckUtils.isNullOrEmpty(tenant.tenantId)) {
            throw new IllegalStateException("tenantId can not be null!");
        }
        synchronized (ProvisionedTenantStore.class) {
            List<ProvisionedTenant> tenantList = readStoreContents();
            String globalId = tenant.user == null ? null : tenant.user.globalId;
            ProvisionedTenant existing = findTenant(tenant.tenantId, tenant.idsp, globalId, tenantList);
            if (existing != null) {
                // The old entry is removed and the new one appended, so a replaced tenant moves to
                // the end of the list. For example, [A, B, C] with B updated becomes [A, C, B'].
                tenantList.remove(existing);
            }

            tenantList.add(tenant);
            writeStoreContents(tenantList);
        }
    }

    public static List<ProvisionedTenant> filterTenants(List<ProvisionedTenant> tenants, boolean withProd) {
        List<ProvisionedTenant> provisionedTenants = new ArrayList<>();
        for (ProvisionedTenant provisionedTenant : tenants) {
            if (provisionedTenant.prod == withProd) {
                // A tenant is kept only if IonSecurityRequestHelper returns a URL for its
                // environment and region. Tenants whose region has no URL are dropped even when
                // their prod flag matches.
                boolean regionSupported = IonSecurityRequestHelper.getRegionUrl(provisionedTenant.prod, provisionedTenant.regionId) != null;
                if (regionSupported) {
                    provisionedTenants.add(provisionedTenant);
                }
            }
        }
        return provisionedTenants;
    }

    /**
     * Convenience overload that searches a fresh snapshot from getAll(). The result can be stale
     * once another thread writes.
     */
    public static ProvisionedTenant findTenant(String tenantId, String idsp, String globalId) {
        List<ProvisionedTenant> tenantList = getAll();
        return findTenant(tenantId, idsp, globalId, tenantList);
    }

    public static List<ProvisionedTenant> getAll() {
        synchronized (ProvisionedTenantStore.class) {
            List<ProvisionedTenant> tenants = readStoreContents();
            // The wrapper blocks add and remove on the returned list, but the ProvisionedTenant
            // objects inside it can still be changed, as update does in its prod branch.
            return Collections.unmodifiableList(tenants);
        }
    }

    /**
     * Keeps the tenants of the given environment and region (region id ignoring case).
     */
    public static List<ProvisionedTenant> getAllFromRegion(boolean isProd, String regionId) {
        List<ProvisionedTenant> provisionedTenants = new ArrayList<>();
        // Reads device storage directly whatever isBeforeR() returns, unlike readStoreContents,
        // and does not take the class lock.
        for (ProvisionedTenant tenant : readStoreContentsFromDeviceStorage()) {
            if (tenant.prod == isProd && tenant.regionId.equalsIgnoreCase(regionId)) {
                provisionedTenants.add(tenant);
            }
        }
        return Collections.unmodifiableList(provisionedTenants);
    }

    public static Gson getGson() {
        // serializeNulls keeps null fields in the JSON, so stored entries always list every field.
        // Each call builds a new Gson instance.
        return new GsonBuilder().serializeNulls().create();
    }

    public static AtomicFile getStorageFile() throws IOException {
        // The check is given a string resource id, which is passed on for the case where the card
        // is not available.
        SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);
        File ixravioDirectory = SDCardUtil.getIxravioDirectory();
        if (!ixravioDirectory.exists()) {
            Logger.i(TAG, "getStorageFile: directory does not exist -- creating at: " + ixravioDirectory.getPath());
            // mkdir creates only the last path component, so the parent directory must already
            // exist or an IOException follows.
            if (ixravioDirectory.mkdir()) {
                //Create .nomedia to prevent media from scanning Ixravio directory on phone
                FileUtils.touch(new File(ixravioDirectory.getAbsolutePath() + "/.nomedia"));
            } else {
                throw new IOException("Could not make directory");
            }
        }
        // The plain file is created when absent so that AtomicFile always wraps an existing path.
        // An empty file is read back as an empty list by readStoreContentsFromDisk.
        final File file = new File(ixravioDirectory.getAbsolutePath() + PROVISIONED_TENANT_STORE_FILENAME);
        if (!file.exists()) {
            Logger.i(TAG, "getStorageFile: tenant file does not exist -- creating at: " + file.getPath());
            if (!file.createNewFile()) {
                throw new IOException("Could not make file");
            }
        }
        return new AtomicFile(file);
    }

    /**
     * A null list is ignored. Each incoming tenant is upserted with the same matching as add, and
     * the whole list is written after every tenant, so N tenants cause N writes.
     */
    public static void mergeFromRetrieve(List<ProvisionedTenant> provisionList) {
        if (provisionList != null) {
            synchronized (ProvisionedTenantStore.class) {
                // Read once, so a tenant whose write failed is still in the list a later write saves.
                List<ProvisionedTenant> tenantList = readStoreContents();
                for (ProvisionedTenant tenant : provisionList) {
                    // Throwing here ends the loop while still inside the lock. Tenants before this
                    // one have already been written; this one and all later ones are not merged.
                    if (NullCheckUtils.isNullOrEmpty(tenant.tenantId)) {
                        throw new IllegalStateException("tenantId can not be null!");
                    }

                    String globalId = tenant.user == null ? null : tenant.user.globalId;
                    ProvisionedTenant existing = findTenant(tenant.tenantId, tenant.idsp, globalId, tenantList);
                    if (existing != null) {
                        tenantList.remove(existing);
                    }

                    tenantList.add(tenant);

                    try {
                        // An IOException is only logged, so the merge goes on. Before R the device
                        // storage entry is still written even when the disk write fails, because
                        // writeStoreContents writes the disk first and then the service.
                        writeStoreContents(tenantList);
                    } catch (IOException e) {
                        Logger.e(TAG, "Exception caught during provision merge: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Call this with the list after a tenant was removed. If no tenant with the same prod flag and
     * region id is left, the client certificate for that pair is deleted from the device. For
     * example, removing the only prod tenant in region "eu" leaves no match, so the prod "eu"
     * certificate is deleted.
     */
    public static void persistStoreAndRemoveCertificate(List<ProvisionedTenant> tenantList, boolean isProd,
                                                        String region) {

        // With a null list or null region the certificate check is skipped, but the list is still
        // written to device storage.
        if (tenantList != null && region != null) {
            boolean match = false;
            for (ProvisionedTenant updatedTenant : tenantList) {
                if (updatedTenant.prod == isProd && updatedTenant.regionId.equals(region)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                CertUtil.deleteClientCertFromDevice(isProd, region);
            }
        }

        persistStoreContentsToService(tenantList);
    }

    /**
     * An empty list is written as zero bytes. A non-empty list whose JSON is two characters or
     * fewer, such as "[]", is reported remotely and nothing is written, so the previous file stays
     * as it was.
     */
    public static void persistStoreContentsToDisk(List<ProvisionedTenant> tenantList) throws IOException {
        Logger.d(TAG, "persist tenant store to disk");
        Validate.notNull(tenantList, "list of provisioned tenants was null");
        String json = "";
        if (!tenantList.isEmpty()) {
            Gson gson = getGson();
            // getGson() never returns null, so the instanceof test is always true and the
            // GsonInstrumentation call is the one taken.
            json = !(gson instanceof Gson) ? gson.toJson(tenantList) : GsonInstrumentation.toJson(gson , tenantList);
            if (json.isEmpty() || json.length() <= 2) {
                new IonAuthnRemoteErrorLog().
                        report(IonApplication.getInstance(), "Json parsing of provisioned tenant store resulted in an empty list");
                return;
            }
        }
        FileOutputStream fos = null;
        AtomicFile atomicFile = null;
        try {
            atomicFile = getStorageFile();
            // startWrite opens a new file beside the real one, and finishWrite replaces the real
            // file only once all bytes are written. On failure, failWrite discards the partial
            // file, so readers see either the old contents or the new contents.
            fos = atomicFile.startWrite();
            fos.write(json.getBytes());
            atomicFile.finishWrite(fos);
        }
        catch (IOException e) {
            if (atomicFile != null) {
                atomicFile.failWrite(fos);
            }
            new IonAuthnRemoteErrorLog()
                    .report(IonApplication.getInstance(), "File IO prevented provisioned tenant store from persisting");
            Logger.e(TAG, "Failed to persist the tenant store", e);
            // The error is rethrown after reporting, so callers such as writeStoreContents stop
            // before writing device storage.
            throw e;
        }
    }

    public static void persistStoreContentsToService(List<ProvisionedTenant> tenantList) {
        Logger.d(TAG, "persist tenant store to service");
        // The final argument is passed through to DeviceStorageUtil unchanged.
        DeviceStorageUtil.getInstance().setKeyValue("PROVISIONED_TENANT_STORE_KEY", tenantList, true);
    }

    public static List<ProvisionedTenant> readStoreContents() {
        // Used by every read-modify-write in this class, so all of them read from the same source
        // that writeStoreContents treats as the main copy for this OS level.
        if (DeviceStorageUtil.isBeforeR()) {
            return readStoreContentsFromDisk();
        } else {
            return readStoreContentsFromDeviceStorage();
        }
    }

    /**
     * Same as the no-argument version, but reads from the DeviceStorageMap it is given instead of
     * the utility's own storage. A missing entry gives a new, modifiable empty list.
     */
    public static List<ProvisionedTenant> readStoreContentsFromDeviceStorage(DeviceStorageMap map) {
        Logger.d(TAG, "loading tenant store from device service");
        Type type = new TypeToken<List<ProvisionedTenant>>() {
        }.getType();
        // The TypeToken carries the generic element type so the stored value is rebuilt as
        // ProvisionedTenant objects; the cast is unchecked.
        List<ProvisionedTenant> tenantList = (List<ProvisionedTenant>) DeviceStorageUtil.getInstance().getKeyValueFromDeviceMap("PROVISIONED_TENANT_STORE_KEY", type, map);
        if (tenantList == null) {
            tenantList = new ArrayList<>();
        }
        return tenantList;
    }

    public static List<ProvisionedTenant> readStoreContentsFromDeviceStorage() {
        Logger.d(TAG, "loading tenant store from device service");
        Type type = new TypeToken<List<ProvisionedTenant>>() {
        }.getType();
        List<ProvisionedTenant> tenantList = (List<ProvisionedTenant>) DeviceStorageUtil.getInstance().getKeyValue("PROVISIONED_TENANT_STORE_KEY", type);
        if (tenantList == null) {
            tenantList = new ArrayList<>();
        }
        return tenantList;
    }

    public static List<ProvisionedTenant> readStoreContentsFromDisk() {
        Logger.d(TAG, "loading tenant store from disk");
        List<ProvisionedTenant> tenantList;
        try {
            AtomicFile atomicFile = getStorageFile();
            byte[] bytes = atomicFile.readFully();
            String json = new String(bytes, Charsets.UTF_8);
            Type type = new TypeToken<List<ProvisionedTenant>>() {
            }.getType();
            Gson gson = getGson();
            tenantList = !(gson instanceof Gson) ? gson.fromJson(json, type) : GsonInstrumentation.fromJson(gson,  json, type);
            // A null parse result, for example from the empty file written for an empty list, is
            // replaced by a new empty list, so callers can always add to it.
            if (tenantList == null) {
                tenantList = new ArrayList<>();
            }
        } catch (IOException e) {
            Logger.e(TAG, "Failed to load provisioned tenant store", e);
            // Any IOException, including one from getStorageFile, gives an empty list. A caller
            // that then writes would replace the stored tenants with only what it adds.
            return new ArrayList<>();
        }
        return tenantList;
    }

    public static void remove(final ProvisionedTenant tenant) {
        synchronized (ProvisionedTenantStore.class) {
            // A null tenant returns inside the lock, before any read, so no broadcast is sent.
            if (tenant == null) {
                return;
            }

            List<ProvisionedTenant> tenantList = readStoreContents();

            String globalId = tenant.user == null ? null : tenant.user.globalId;
            ProvisionedTenant existing = findTenant(tenant.tenantId, tenant.idsp, globalId, tenantList);
            if (existing != null) {
                tenantList.remove(existing);
            }
            try {
                // Before R the disk file is written and checked for the certificate first. The
                // device storage write then repeats the same certificate check on the same list.
                if (DeviceStorageUtil.isBeforeR()){
                    persistStoreContentsToDisk(tenantList, tenant.prod, tenant.regionId);
                }
                persistStoreAndRemoveCertificate(tenantList, tenant.prod, tenant.regionId);
            } catch (IOException e) {
                // The IOException can only come from the disk write. When it fails,
                // persistStoreAndRemoveCertificate is skipped, so device storage keeps the tenant.
                new IonAuthnRemoteErrorLog().report(IonApplication.getInstance(), "During a provision remove, the following exception was thrown: " + e.getMessage());
            }
        }
        // Sent outside the lock and whether or not a matching tenant was found or the write
        // succeeded.
        sendProvisionChangedBroadcast(tenant.prod, tenant.regionId);
    }

    public static void removeAll() {
        synchronized (ProvisionedTenantStore.class) {
            try {
                writeStoreContents(new ArrayList<ProvisionedTenant>());
            } catch (IOException e) {
                new IonAuthnRemoteErrorLog().report(IonApplication.getInstance(), "During a provision remove all, the following exception was thrown: " + e.getMessage());
            }
            // Runs even when the write failed, so all client certificates are deleted whether or
            // not the store was cleared.
            CertUtil.deleteAllClientCertsFromDevice();
        }
    }

     public static void sendProvisionChangedBroadcast(boolean isProd, String region) {
         // The flag is set before the broadcast is sent and is never reset in this class.
         ignoreProvisionBroadcast = true;
         Intent intent = new Intent(PROVISIONS_CHANGED_ACTION);
         intent.putExtra("REGION_EXTRA", region);
         intent.putExtra("ENVIRONMENT_EXTRA", isProd);
         IonApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * static synchronized uses the same class monitor as the synchronized blocks, so it cannot run
     * at the same time as add, merge, remove or update. When isBeforeR() is false it does nothing.
     */
    public static synchronized void stageProvisionMigration(){
        if (DeviceStorageUtil.isBeforeR()) {
            List<ProvisionedTenant> tenantList = readStoreContentsFromDisk();
            DeviceStorageUtil.getInstance().setKeyValue("PROVISIONED_TENANT_STORE_KEY", tenantList, true);
        }
    }

    public static void update(String tenantId, String idsp, boolean isProd, AuthnResponse authnResponse) throws IOException {
        update(tenantId, idsp, isProd, authnResponse, null);
    }

    /**
     * The disk is written first; if it throws, the device storage write is skipped.
     */
    public static void writeStoreContents(List<ProvisionedTenant> tenantList) throws IOException {
        if (DeviceStorageUtil.isBeforeR()) {
            persistStoreContentsToDisk(tenantList);
        }
        persistStoreContentsToService(tenantList);
    }

    /**
     * Returns the first match in list order, or null. tenantId must match exactly. With no idsp
     * given, the stored idsp must be empty or equal the tenantId. With an idsp given, it must
     * equal the stored idsp, or the tenantId when the stored idsp is empty. For example,
     * findTenant("T", "X", ...) matches a stored tenant {tenantId "T", idsp null} only if "X"
     * equals "T".
     */
    public static ProvisionedTenant findTenant(String tenantId, String idsp, String globalId, List<ProvisionedTenant> tenantList) {
        if (tenantId == null) {
            return null;
        }
        ProvisionedTenant foundTenant = null;
        boolean mappedIdsp;
        boolean userHasSameGlobalId;
        for (ProvisionedTenant tenant : tenantList) {
            if (!tenantId.equals(tenant.tenantId)) {
                continue;
            }

            if (NullCheckUtils.isNullOrEmpty(idsp)) {
                mappedIdsp = NullCheckUtils.isNullOrEmpty(tenant.idsp) || tenant.idsp.equals(tenantId);
            } else {
                if (!NullCheckUtils.isNullOrEmpty(tenant.idsp)) {
                    mappedIdsp = idsp.equals(tenant.idsp);
                } else {
                    mappedIdsp = idsp.equals(tenant.tenantId);
                }
            }
            if (!mappedIdsp) {
                continue;
            }
            // An empty globalId matches only a tenant for which isSharedTenant() is true. A
            // non-empty globalId matches only a tenant whose user has the same globalId, so a
            // shared tenant and a user tenant with the same ids are kept apart.
            if (NullCheckUtils.isNullOrEmpty(globalId) && tenant.isSharedTenant()) {
                foundTenant = tenant;
                break;
            } else if (!NullCheckUtils.isNullOrEmpty(globalId) && tenant.user != null) {
                userHasSameGlobalId = globalId.equals(tenant.user.globalId);
                if (userHasSameGlobalId) {
                    foundTenant = tenant;
                    break;
                }
            }
        }

        return foundTenant;
    }


    /**
     * Updates display details from a login response. Non-prod tenants are looked up by user id and
     * rebuilt from scratch; prod tenants are looked up as shared tenants and changed in place. In
     * both cases the write is done through add, which takes the class monitor again; Java monitors
     * are reentrant, so this does not block.
     */
    public static void update(String tenantId, String idsp, boolean isProd, AuthnResponse authnResponse, Activity activity) throws IOException {
        Logger.d(TAG, "update tenant = " + tenantId + " idsp = " + idsp + ", auth = " + authnResponse);
        synchronized (ProvisionedTenantStore.class) {
            boolean needsSaving = false;

            if (!isProd) {
                // The user key is the global id when SSO is enabled and the open id otherwise, and
                // it has to match the globalId stored on the user tenant.
                String globalId = IonAuthnApplication.isSSOEnabled() ? authnResponse.getUser().getGlobalId() : authnResponse.getUser().getOpenId();
                ProvisionedTenant foundTenant = findTenant(tenantId, idsp, globalId);

                if (foundTenant != null) {
                    Logger.d(TAG, "updating: " + foundTenant);
                    // A new object is built, so fields not copied here or set from the response
                    // keep the defaults of a new ProvisionedTenant. Leaving them at the defaults
                    // can itself make equals differ and cause a write.
                    ProvisionedTenant updatedTenant = new ProvisionedTenant();
                    updatedTenant.tenantDisplay = foundTenant.tenantDisplay;
                    updatedTenant.tenantId = foundTenant.tenantId;
                    updatedTenant.tenantLocation = foundTenant.tenantLocation;
                    updatedTenant.tenantDomain = foundTenant.tenantDomain;
                    updatedTenant.regionId = foundTenant.regionId;
                    updatedTenant.prod = foundTenant.prod;
                    updatedTenant.idsp = foundTenant.idsp;

                    if (authnResponse.getIdspDescription() != null) {
                        updatedTenant.idspDescription = authnResponse.getIdspDescription();
                    }
                    if (authnResponse.getBadgeColor() != null) {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse, which leaves this method without saving.
                        updatedTenant.tenantColor = Color.parseColor(authnResponse.getBadgeColor());
                    }
                    updatedTenant.user = new ProvisionedTenant.ProvisionedTenantUser();
                    updatedTenant.user.globalId = foundTenant.user.globalId;
                    updatedTenant.user.username = authnResponse.getUser().getUsername();
                    updatedTenant.user.firstName = authnResponse.getUser().getFirstName();
                    updatedTenant.user.lastName = authnResponse.getUser().getLastName();
                    if (activity == null) {
                        activity = IonActivity.getCurrentIONBaseActivity();
                    }
                    if( activity != null) {
                        // Passes last name then first name to the full_name format resource.
                        // Without an activity the fallback gives, for example, "Doe, Jane".
                        updatedTenant.user.fullName = String.format(activity.getString(R.string.full_name),
                                authnResponse.getUser().getLastName(), authnResponse.getUser().getFirstName());
                    } else {
                        updatedTenant.user.fullName = String.format("%s, %s", authnResponse.getUser().getLastName(),
                                authnResponse.getUser().getFirstName());
                    }

                    // Writes only when the rebuilt tenant differs from the stored one, which
                    // avoids a store write on every login with unchanged details.
                    if (!foundTenant.equals(updatedTenant)) {
                        add(updatedTenant);
                    }
                } else {
                    Logger.d(TAG, "no user tenant found to update");
                }
            } else {
                // A null globalId means only a shared tenant can match in this branch.
                ProvisionedTenant foundTenant = findTenant(tenantId, idsp, null);
                if (foundTenant != null) {
                    Logger.d(TAG, "updating: " + foundTenant);
                    // The badge string is parsed twice, once to compare and once to assign. The
                    // tenant is marked for saving only when the colour or the description actually
                    // changes.
                    if (authnResponse.getBadgeColor() != null && Color.parseColor(authnResponse.getBadgeColor()) != foundTenant.tenantColor) {
                        foundTenant.tenantColor = Color.parseColor(authnResponse.getBadgeColor());
                        needsSaving = true;
                    }
                    if (authnResponse.getIdspDescription() != null && !authnResponse.getIdspDescription().equals(foundTenant.idspDescription)) {
                        foundTenant.idspDescription = authnResponse.getIdspDescription();
                        needsSaving = true;
                    }

                    if (needsSaving) {
                        add(foundTenant);
                    }
                } else {
                    Logger.d(TAG, "no shared tenant found to update");
                }
            }
        }
    }

    /**
     * Same certificate check as persistStoreAndRemoveCertificate, followed by a disk write instead
     * of a device storage write. The certificate may be deleted even if the disk write that
     * follows fails.
     */
    public static void persistStoreContentsToDisk(List<ProvisionedTenant> tenantList, boolean isProd, String region) throws IOException {
        if (tenantList != null && region != null) {
            boolean match = false;
            for (ProvisionedTenant updatedTenant : tenantList) {
                if (updatedTenant.prod == isProd && updatedTenant.regionId.equals(region)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                CertUtil.deleteClientCertFromDevice(isProd, region);
            }
        }

        persistStoreContentsToDisk(tenantList);
    }
}
