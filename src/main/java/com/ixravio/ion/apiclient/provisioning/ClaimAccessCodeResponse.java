package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

/**
 * Model object for claim access code response
 * 
 */
public class ClaimAccessCodeResponse extends IonModel {

    /**
     * Public fields with plain getters and setters. No setter validates its input, so null and
     * empty values pass through unchanged.
     */
    public String idsp;
    public String tenantId;
    public String deviceId;
    public String username;

    /**
     * Get value of {@link #idsp}
     * 
     * @return the idsp
     */
    public String getIdsp() {
        return idsp;
    }

    /**
     * Get value of {@link #tenantId}
     * 
     * @return the tenantId
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * Get value of {@link #deviceId}
     * 
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get value of {@link #username}
     * 
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Set the value of {@link #idsp}
     * 
     * @param idsp the idsp to set
     */
    public void setIdsp(String idsp) {
        this.idsp = idsp;
    }

    /**
     * Set the value of {@link #tenantId}
     * 
     * @param tenantId the tenantId to set
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Set the value of {@link #deviceId}
     * 
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Set the value of {@link #username}
     * 
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

}
