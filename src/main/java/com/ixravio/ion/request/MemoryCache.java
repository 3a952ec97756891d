package com.ixravio.ion.request;

import android.util.LruCache;

import com.android.volley.Cache;
import com.ixravio.ion.log.Logger;

import java.util.NoSuchElementException;

/**
 * Simple, in-memory cache. Volley requires that a Cache implementation is provided,
 * but if you don't want to use a caching mechanism, then a Cache is required. You can
 * set a maximum size in this constructor. The default size is DEFAULT_MAX_SIZE.
 *
 * This is a thread safe implementation.
 */
public class MemoryCache implements Cache {

    // The default maximum number of entries this cache will hold
    public static final int DEFAULT_MAX_SIZE = 100;

    public final LruCache<String, Entry> mEntries;

    // Time unit: millisecond
    // One year in milliseconds is 365.25 * 24 * 60 * 60 * 1000 = 31557600000
    public static final long hardTtlLimit = System.currentTimeMillis() + 31557600000L;

    public static final String TAG = MemoryCache.class.getSimpleName();

    public MemoryCache() {

        mEntries = new LruCache<>(DEFAULT_MAX_SIZE);
    }

    public MemoryCache(int maxSize) {

        // Size counts entries, since sizeOf is not overridden. LruCache rejects a maxSize of zero
        // or less.
        mEntries = new LruCache<>(maxSize);
    }

    @Override
    synchronized public void initialize() {
        // No op because memory is volatile
    }

    @Override
    synchronized public void clear() {

        try {
            mEntries.evictAll();
        } catch (NoSuchElementException ex) {

            Logger.d(TAG, ex.getMessage(), ex);
        }
        Logger.d(TAG, "Cache cleared.");
    }

    @Override
    synchronized public void invalidate(String key, boolean fullExpire) {

        Cache.Entry entry = get(key);

        if (entry != null) {
            if (fullExpire) {
                entry.ttl = 0;
            }
            // Writes straight into the LruCache and bypasses put(), so a ttl of 0 is kept instead
            // of being reset to hardTtlLimit.
            mEntries.put(key, entry);
        }
    }

    @Override
    public synchronized Entry get(String key) {

        @SuppressWarnings("UnnecessaryLocalVariable")
        Entry entry = mEntries.get(key);
        // if the entry does not exist, return.
        if (entry == null) {
            Logger.i(TAG, String.format("No entry found for %s", key));
            return null;
        }

        Logger.i(TAG, String.format("Entry found for %s", key));

        return entry;
    }

    @Override
    synchronized public void put(String key, Entry entry) {

        // Overrides the server's cache headers. A far-off ttl means the entry never expires, and a
        // softTtl of 0 means a refresh is always needed, so Volley delivers the cached response
        // and then fetches again.
        entry.ttl = hardTtlLimit;
        entry.softTtl = 0;
        Logger.i(TAG, String.format("Adding entry for %s", key));
        mEntries.put(key, entry);
    }

    @Override
    synchronized public void remove(String key) {

        mEntries.remove(key);
    }
}
