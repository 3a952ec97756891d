/*
 * Keeps HTTP cookies across process restarts by mirroring each change into a private preferences
 * file. The file holds one JSON object keyed by the URI each cookie was added for. All state is
 * static and guarded by LOCK: the first constructor call opens the preferences, creates the
 * in-memory store and loads the saved cookies, and later instances only share them. Lookups are
 * answered by the in-memory store alone. add, remove and removeAll update the store, the URI map
 * and the add times, then rewrite the whole JSON.
 */
package com.ixravio.ion.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.log.Logger;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net.CookieStore kept across launches: the cookies live in the platform's in-memory store
 * and every change is written to shared preferences, from where the first store of a process reads
 * them back (with HttpCookieDeserializer). All stores of a process are views of the same cookies,
 * so cookies copied from the WebView through one are sent by the HTTP stack through another.
 */
public class PersistentCookieStore implements CookieStore {
    public static final String TAG = PersistentCookieStore.class.getSimpleName();
    public static final String PREFERENCES_NAME = "com.ixravio.ion.request.PersistentCookieStore";
    public static final String COOKIES_KEY = "cookies";
    /** Key of cookies added without a URI. */
    public static final String NO_URI_KEY = "";

    /**
     * One lock for every instance, since all the state below is static; each public method holds
     * it for its whole body.
     */
    private static final Object LOCK = new Object();

    /** The cookies of the process, set up by the first store made. */
    private static CookieStore store;
    /** The cookies as added, by URI, which is what is written out. */
    private static Map<String, List<HttpCookie>> cookiesByUri;
    /** When each remembered cookie was added or read back, so the lifetime left can be written out. */
    private static final Map<HttpCookie, Long> addedAt = new IdentityHashMap<HttpCookie, Long>();
    private static SharedPreferences preferences;
    /**
     * Only reading goes through this Gson and HttpCookieDeserializer; writing builds the JSON by
     * hand in toJson.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(HttpCookie.class, new HttpCookieDeserializer()).create();

    public PersistentCookieStore(Context context) {
        // Only the first store made in the process uses its context, and it takes the application
        // context so the preferences do not keep an activity alive.
        synchronized (LOCK) {
            if (store == null) {
                preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                store = new CookieManager().getCookieStore();
                cookiesByUri = new LinkedHashMap<String, List<HttpCookie>>();
                load();
            }
        }
    }

    private static void load() {
        String json = preferences.getString(COOKIES_KEY, null);
        // Nothing saved yet leaves the store empty.
        if (json == null) {
            return;
        }
        try {
            JsonObject saved = JsonParser.parseString(json).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : saved.entrySet()) {
                // The empty key stands for cookies added with a null URI, so they are added back
                // the same way.
                URI uri = NO_URI_KEY.equals(entry.getKey()) ? null : new URI(entry.getKey());
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    HttpCookie cookie = GSON.fromJson(element, HttpCookie.class);
                    // Cookies whose lifetime ran out are dropped. The rest get a fresh add time in
                    // remember, which is why toJson writes the remaining max age rather than the
                    // original one.
                    if (!cookie.hasExpired()) {
                        store.add(uri, cookie);
                        remember(entry.getKey(), cookie);
                    }
                }
            }
        } catch (RuntimeException | URISyntaxException e) {
            // A bad entry stops the load. Cookies read before it stay in the store and the map,
            // and the next save overwrites the stored JSON with just those.
            Logger.e(TAG, "Could not read the saved cookies", e);
        }
    }

    /**
     * Keeps the URI map in step with the store. An equal cookie under the same key (HttpCookie
     * equality is by name, domain and path) is replaced, and its add time goes with it.
     */
    private static void remember(String key, HttpCookie cookie) {
        List<HttpCookie> cookies = cookiesByUri.get(key);
        if (cookies == null) {
            cookies = new ArrayList<HttpCookie>();
            cookiesByUri.put(key, cookies);
        }
        int index = cookies.indexOf(cookie);
        if (index >= 0) {
            addedAt.remove(cookies.remove(index));
        }
        // A max age of 0 deletes the cookie: the old one was removed above and nothing takes its
        // place.
        if (cookie.getMaxAge() != 0) {
            cookies.add(cookie);
            addedAt.put(cookie, System.currentTimeMillis());
        }
    }

    /**
     * Writes the whole map again on every change. Expired cookies and keys left with no cookies
     * are not written, though they stay in memory.
     */
    private static void save() {
        JsonObject saved = new JsonObject();
        for (Map.Entry<String, List<HttpCookie>> entry : cookiesByUri.entrySet()) {
            JsonArray cookies = new JsonArray();
            for (HttpCookie cookie : entry.getValue()) {
                if (!cookie.hasExpired()) {
                    cookies.add(toJson(cookie));
                }
            }
            if (cookies.size() > 0) {
                saved.add(entry.getKey(), cookies);
            }
        }
        // apply() writes in the background, so the file may not be updated yet when this returns.
        preferences.edit().putString(COOKIES_KEY, saved.toString()).apply();
    }

    /**
     * The keys HttpCookieDeserializer reads. Absent values are left out, as it reads a JSON null as
     * a value.
     */
    private static JsonObject toJson(HttpCookie cookie) {
        JsonObject json = new JsonObject();
        putIfSet(json, "comment", cookie.getComment());
        putIfSet(json, "commentURL", cookie.getCommentURL());
        json.addProperty("discard", cookie.getDiscard());
        putIfSet(json, "domain", cookie.getDomain());
        putIfSet(json, "name", cookie.getName());
        putIfSet(json, "path", cookie.getPath());
        json.addProperty("secure", cookie.getSecure());
        // Writes the lifetime left rather than the one set: a max age of 3600 added 600 seconds
        // ago is written as 3000, and never below 0. A max age of -1 is written unchanged.
        long maxAge = cookie.getMaxAge();
        Long added = addedAt.get(cookie);
        if (maxAge > 0 && added != null) {
            maxAge = Math.max(0, maxAge - (System.currentTimeMillis() - added) / 1000);
        }
        json.addProperty("maxAge", maxAge);
        putIfSet(json, "portlist", cookie.getPortlist());
        putIfSet(json, "value", cookie.getValue());
        json.addProperty("version", cookie.getVersion());
        return json;
    }

    private static void putIfSet(JsonObject json, String key, String value) {
        if (value != null) {
            json.addProperty(key, value);
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        synchronized (LOCK) {
            store.add(uri, cookie);
            // A null URI is filed under NO_URI_KEY, the key that load maps back to null.
            remember(uri == null ? NO_URI_KEY : uri.toString(), cookie);
            save();
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        // Reads take the lock too, so they never see the store halfway through an add or remove.
        synchronized (LOCK) {
            return store.get(uri);
        }
    }

    @Override
    public List<HttpCookie> getCookies() {
        synchronized (LOCK) {
            return store.getCookies();
        }
    }

    @Override
    public List<URI> getURIs() {
        synchronized (LOCK) {
            return store.getURIs();
        }
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        synchronized (LOCK) {
            // The result is true if either the platform store or the saved map held the cookie.
            boolean removed = store.remove(uri, cookie);
            String host = uri == null ? null : uri.getHost();
            for (Map.Entry<String, List<HttpCookie>> entry : cookiesByUri.entrySet()) {
                // With a null URI every key is searched; otherwise only keys whose host matches,
                // ignoring case. The empty NO_URI_KEY parses to a URI with no host, so cookies
                // added without a URI are only removed by a call with a null URI.
                if (host == null || host.equalsIgnoreCase(URI.create(entry.getKey()).getHost())) {
                    for (Iterator<HttpCookie> it = entry.getValue().iterator(); it.hasNext();) {
                        HttpCookie next = it.next();
                        // This matches by HttpCookie equality, so a cookie equal in name, domain
                        // and path is removed even when it is a different instance.
                        if (next.equals(cookie)) {
                            it.remove();
                            // addedAt is keyed by identity, so the stored instance itself must be
                            // the one removed.
                            addedAt.remove(next);
                            removed = true;
                        }
                    }
                }
            }
            save();
            return removed;
        }
    }

    @Override
    public boolean removeAll() {
        synchronized (LOCK) {
            // The saved cookies are cleared too, and the preferences are left holding an empty
            // object.
            boolean removed = store.removeAll();
            cookiesByUri.clear();
            addedAt.clear();
            save();
            return removed;
        }
    }
}
