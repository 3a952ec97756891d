/*
 * Holds the result of a versioning check as read from JSON, with Gson mapping the snake_case keys
 * onto the annotated public fields. The getters and setters read and write those same fields
 * directly, and toString prints them all on one line.
 */
package com.ixravio.ion.apiclient.versioning;

import com.ixravio.ion.gson.IonModel;
import com.google.gson.annotations.SerializedName;

/**
 * Representation of the versioning check response.
 */
public class VersioningResponse extends IonModel {
    /**
     * When the key is absent from the JSON, this keeps the int default of 0.
     */
    @SerializedName("days_till_expired") public int daysTillExpired;
    /**
     * When the key is absent, this keeps false.
     */
    @SerializedName("latest_version") public boolean latestVersion;
    @SerializedName("update_url") public String updateUrl;
    /**
     * This field has no annotation, so under Gson's default naming it is read from the key
     * "version".
     */
    public String version;

    public int getDaysTillExpired() {
        return daysTillExpired;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getVersion() {
        return version;
    }

    public boolean isLatestVersion() {
        return latestVersion;
    }

    public void setDaysTillExpired(int daysTillExpired) {
        this.daysTillExpired = daysTillExpired;
    }

    public void setLatestVersion(boolean latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // A null string prints as "null"; only daysTillExpired is wrapped in single quotes.
        return "VersioningResponse{" +
                "daysTillExpired='" + daysTillExpired + '\'' +
                ", latestVersion=" + latestVersion +
                ", updateUrl=" + updateUrl +
                ", version=" + version +
                '}';
    }
}
