package com.ixravio.ion.provisioning;

import java.util.Objects;

/**
 * A tenant (badge) provisioned on this device. The list of tenants is stored as JSON in the
 * device storage and on the server, so the field names are a wire format.
 */
public class ProvisionedTenant {

    public String tenantId;
    public String tenantDisplay;
    public String tenantDomain;
    public String tenantLocation;
    /**
     * ARGB colour of the badge.
     */
    public int tenantColor;
    public String regionId;
    public boolean prod;
    public String idsp;
    public String idspDescription;
    /**
     * The user the tenant was provisioned for; a shared (userless) badge has none, or one with no
     * global id.
     */
    public ProvisionedTenantUser user;

    /**
     * The user of a provisioned tenant.
     */
    public static class ProvisionedTenantUser {
        public String globalId;
        public String username;
        public String firstName;
        public String lastName;
        public String fullName;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ProvisionedTenantUser that = (ProvisionedTenantUser) o;
            return Objects.equals(globalId, that.globalId)
                    && Objects.equals(username, that.username)
                    && Objects.equals(firstName, that.firstName)
                    && Objects.equals(lastName, that.lastName)
                    && Objects.equals(fullName, that.fullName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(globalId, username, firstName, lastName, fullName);
        }

        @Override
        public String toString() {
            return "ProvisionedTenantUser{globalId='" + globalId + "', username='" + username + "'}";
        }
    }

    /**
     * @return true for a shared (userless) badge: no user, or a user with no global id.
     */
    public boolean isSharedTenant() {
        return user == null || user.globalId == null || user.globalId.isEmpty();
    }

    /**
     * @return the name to show for the tenant: its display name, else its id; null for no tenant.
     */
    public static String getDisplayName(ProvisionedTenant tenant) {
        if (tenant == null) {
            return null;
        }
        if (tenant.tenantDisplay != null && !tenant.tenantDisplay.isEmpty()) {
            return tenant.tenantDisplay;
        }
        return tenant.tenantId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProvisionedTenant that = (ProvisionedTenant) o;
        return tenantColor == that.tenantColor
                && prod == that.prod
                && Objects.equals(tenantId, that.tenantId)
                && Objects.equals(tenantDisplay, that.tenantDisplay)
                && Objects.equals(tenantDomain, that.tenantDomain)
                && Objects.equals(tenantLocation, that.tenantLocation)
                && Objects.equals(regionId, that.regionId)
                && Objects.equals(idsp, that.idsp)
                && Objects.equals(idspDescription, that.idspDescription)
                && Objects.equals(user, that.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, tenantDisplay, tenantDomain, tenantLocation, tenantColor, regionId,
                prod, idsp, idspDescription, user);
    }

    @Override
    public String toString() {
        return "ProvisionedTenant{tenantId='" + tenantId + "', tenantDisplay='" + tenantDisplay
                + "', regionId='" + regionId + "', prod=" + prod + ", idsp='" + idsp
                + "', user=" + user + '}';
    }
}
