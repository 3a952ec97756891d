package com.ixravio.ion.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

public class ProvisionedTenantTest {

    @Test
    public void tenantListIsSentUnderItsWireNames() {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "t1";
        tenant.regionId = "2";
        tenant.prod = true;
        tenant.tenantColor = 0xFF112233;
        tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
        tenant.user.globalId = "g1";
        tenant.user.fullName = "Doe, Jane";

        JsonObject json = new Gson().toJsonTree(tenant).getAsJsonObject();
        assertEquals("t1", json.get("tenantId").getAsString());
        assertEquals("2", json.get("regionId").getAsString());
        assertTrue(json.get("prod").getAsBoolean());
        assertEquals(0xFF112233, json.get("tenantColor").getAsInt());
        assertEquals("g1", json.getAsJsonObject("user").get("globalId").getAsString());
        assertEquals("Doe, Jane", json.getAsJsonObject("user").get("fullName").getAsString());
        assertEquals(tenant, new Gson().fromJson(json, ProvisionedTenant.class));
    }

    @Test
    public void tenantWithoutUserIdentityIsShared() {
        ProvisionedTenant tenant = new ProvisionedTenant();
        assertTrue(tenant.isSharedTenant());
        tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
        assertTrue(tenant.isSharedTenant());
        tenant.user.globalId = "g1";
        assertFalse(tenant.isSharedTenant());
    }
}
