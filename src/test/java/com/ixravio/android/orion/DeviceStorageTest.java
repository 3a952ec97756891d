package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device storage: once provisioned, the device's storage on the region server holds the provisioned
 * tenant and its client certificate, and a fresh retrieve brings the same back.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStorageTest {
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void provisionsAreKeptOnTheServerPerDevice() throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        String androidId = DeviceStorageUtil.getDeviceId();
        assertTrue(host.waitFor(() -> host.server.deviceStorage(androidId) != null
                && host.server.deviceStorage(androidId).contains(AppHost.TENANT)));
        JsonObject stored = JsonParser.parseString(host.server.deviceStorage(androidId)).getAsJsonObject();
        assertTrue(stored.toString(), stored.has("PROVISIONED_TENANT_STORE_KEY"));
        assertTrue(stored.toString(), stored.get("CERT_SERIAL_NUMBERS_KEY").getAsString().contains("PROD_1"));

        final boolean[] done = new boolean[2];
        DeviceStorageUtil.retrieveRegionalDeviceStorageFromService(new DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void onComplete(boolean success) {
                done[0] = true;
                done[1] = success;
            }

            @Override
            public void alreadyInProgress() {
            }
        }, true, "1");
        assertTrue(host.waitFor(() -> done[0]));
        assertTrue(done[1]);
        assertEquals(AppHost.TENANT, ProvisionedTenantStore.getAll().get(0).tenantId);
    }
}
