/*
 * Checks that after sign-in the app writes its provisioned tenants and certificate serials to the
 * server's storage for this device, keyed by its Android ID. It also checks that the app takes in
 * a tenant another app has added once the provisions-changed broadcast names the region, and that
 * a failed regional read does not block the next one. The first test changes the server's storage
 * before broadcasting, so the GET that the broadcast causes finds the added tenant.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.stubs.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Device storage kept per device on the server: after provisioning the app PUTs the device's
 * tenants and certificate serials; when another ION app on the device provisions a tenant and says
 * so, the app GETs the region's storage and takes the new tenant in.
 */
public class DeviceStorageTest extends AppJob {
    /**
     * Server storage is keyed by this ID, so both tests build every lookup, URL and handler path
     * from it.
     */
    String androidId;

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        androidId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The tenant list is held as a JSON string inside the storage object, so it is parsed a second
     * time; each call returns a new array, so adding to it changes nothing in the storage object
     * until that string is written back.
     */
    static JsonArray tenants(JsonObject storage) {
        return JsonParser.parseString(storage.get("PROVISIONED_TENANT_STORE_KEY").getAsString()).getAsJsonArray();
    }

    @Test
    public void provisionedTenantsAreStoredPerDeviceAndTakenBackIn() throws Exception {
        SignedIn.classic(host);
        // The app sends the PUT after sign-in without the test waiting on it, so the test polls
        // until the server holds storage for this device before parsing it.
        assertTrue(host.waitFor(() -> host.server.deviceStorage(androidId) != null));
        JsonObject stored = JsonParser.parseString(host.server.deviceStorage(androidId)).getAsJsonObject();
        assertEquals(AppHost.TENANT, tenants(stored).get(0).getAsJsonObject().get("tenantId").getAsString());
        // the client certificate of the tenant's environment and region
        assertTrue(JsonParser.parseString(stored.get("CERT_SERIAL_NUMBERS_KEY").getAsString()).getAsJsonObject().has("PROD_1"));

        // another ION app on this device provisions the SSO tenant, stores it and says so
        JsonArray both = tenants(stored);
        // deepCopy keeps the first tenant unchanged in `both` and lets the new entry keep its
        // other fields, such as environment and region, with only its ID and display name
        // replaced.
        JsonObject other = both.get(0).getAsJsonObject().deepCopy();
        other.addProperty("tenantId", AppHost.SSO_TENANT);
        other.addProperty("tenantDisplay", "Ixravio North Clinic");
        both.add(other);
        // Written back as a string, the same nesting that tenants() unpacks.
        stored.addProperty("PROVISIONED_TENANT_STORE_KEY", both.toString());
        host.server.putDeviceStorage(androidId, stored.toString());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ProvisionedTenantStore.PROVISIONS_CHANGED_ACTION)
                .putExtra("REGION_EXTRA", "1").putExtra("ENVIRONMENT_EXTRA", true));

        // The fetch runs after the broadcast without the test waiting on it; a count of 2 means
        // the original tenant plus the added one.
        assertTrue(host.waitFor(() -> ProvisionedTenantStore.getAll().size() == 2));
        List<String> ids = new ArrayList<>();
        for (ProvisionedTenant tenant : ProvisionedTenantStore.getAll()) {
            ids.add(tenant.tenantId);
        }
        assertTrue(ids.toString(), ids.contains(AppHost.SSO_TENANT));
        assertTrue(host.server.requests().contains("GET /devices/" + androidId + "/items/DEVICE_STORAGE"));
    }

    @Test
    public void aFailedRegionalRetrieveDoesNotBlockTheNextOne() {
        java.util.concurrent.atomic.AtomicInteger gets = new java.util.concurrent.atomic.AtomicInteger();
        // The handler matches every request under the device's path and answers each with status
        // 500 and no body, the -1 length.
        host.server.handle("/devices/" + androidId + "/", exchange -> {
            gets.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        List<String> outcomes = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.ixravio.ion.security.DeviceStorageUtil.DeviceStorageListener listener = new com.ixravio.ion.security.DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void onComplete(boolean success) {
                outcomes.add("complete " + success);
            }

            @Override
            public void alreadyInProgress() {
                outcomes.add("in progress");
            }
        };
        com.ixravio.ion.security.DeviceStorageUtil.retrieveRegionalDeviceStorageFromService(listener, true, "1");
        // Waiting for the first report before the second call means that an "in progress" answer
        // could only come from state the failed call left behind.
        assertTrue(host.waitFor(() -> outcomes.size() == 1));
        com.ixravio.ion.security.DeviceStorageUtil.retrieveRegionalDeviceStorageFromService(listener, true, "1");
        assertTrue(host.waitFor(() -> outcomes.size() == 2));
        // Two "complete false" results and no "in progress" show that the first failure released
        // the in-progress guard.
        assertEquals(List.of("complete false", "complete false"), outcomes);
        // At least two, not exactly two, because any other request under the same path also hits
        // this handler.
        assertTrue(gets.get() >= 2);
    }
}
