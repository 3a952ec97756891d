/*
 * Holds one user's inactivity state: the time of last activity, a locked flag and, optionally, a
 * user name and principal. Each constructor fills fewer fields and leaves the rest at null or
 * false. Only the timestamp and the lock flag have setters. The user name and principal are set
 * through a constructor or by writing the public fields directly.
 */
package com.ixravio.ion.security.timeout;

import com.ixravio.ion.gson.IonModel;

import java.io.Serializable;

/**
 * Model class used to track user inactivity time
 */
public class UserTimeoutRecord extends IonModel implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized records still be read after the class is rebuilt;
     * changing it makes earlier serialized records fail to deserialize.
     */
    public static final long serialVersionUID = 4135132373770110338L;

    /**
     * The last time the user had activity
     */
    public Long lastActivityTimestamp;

    /**
     * Whether the device is locked or not
     */
    public boolean locked;

    /**
     * The user name for this record.
     */
    public String userName;

    /**
     * The principal for this record.
     */
    public String principal;

    /**
     * Leaves every field at its default: the timestamp, user name and principal are null, and
     * locked is false.
     */
    @SuppressWarnings("unused")
    public UserTimeoutRecord() {
    }

    public Long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLastActivityTimestamp(Long lastActivityTimestamp) {
        this.lastActivityTimestamp = lastActivityTimestamp;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public UserTimeoutRecord(String userName, String principal, Long lastActivityTimestamp, boolean locked) {
        this.userName = userName;
        this.principal = principal;
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }

    /**
     * The principal is left null.
     */
    public UserTimeoutRecord(String userName, Long lastActivityTimestamp, boolean locked) {
        this.userName = userName;
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }

    /**
     * The user name and principal are both left null.
     */
    public UserTimeoutRecord(Long lastActivityTimestamp, boolean locked) {
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }
}
