/*
 * Holds session values in one string-keyed in-memory map, shared through a static instance; put
 * stores any value, get returns it cast to the caller's type, and clearSession drops all entries.
 */
package com.ixravio.ion.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In memory session storage.
 */
public final class SessionStore {

    public static SessionStore instance = new SessionStore();
    public final Map<String, Object> session;

    public SessionStore() {
        session = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    public static SessionStore getInstance() {
        return instance;
    }

    /**
     * Invalidates the session.
     */
    public void clearSession() {
        session.clear();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked, so a missing key yields null and a wrong type fails at the
        // caller's assignment.
        return (T) session.get(key);
    }

    public <T> void put(String key, T object) {
        session.put(key, object);
    }
}
