package com.zenvovo.imda.sdk.models;

/**
 * The identity of the user signed in on an iMDA secured device.
 */
public interface IMdaUserIdentity {
    String getUsername();

    String getDisplayName();

    String getDomain();

    String get(String field);
}
