/*
 * Rebuilds a java.net.HttpCookie from a Gson JSON object whose keys match the cookie's fields, for
 * example "maxAge", "portlist" and "commentURL". Each helper returns null when its key is absent.
 * deserialize applies the boolean, long and int values only when they are present, so HttpCookie
 * keeps its own defaults for missing keys.
 */
package com.ixravio.ion.request;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.HttpCookie;

/**
 * Deserializes an HttpCookie with GSON
 */
public class HttpCookieDeserializer implements JsonDeserializer<HttpCookie> {

    /**
     * Reads the "version" key; an absent key gives null, and the caller then leaves the cookie's
     * default version alone.
     */
    public static Integer getIntegerOrNullForVersion(JsonObject jsonObject) {
        JsonElement ageElement = jsonObject.get("version");
        return ageElement == null ? null : ageElement.getAsInt();
    }

    /**
     * Reads "maxAge" as a Long so that an absent key (null) can be told apart from an explicit 0.
     */
    public static Long getLongOrNullForAge(JsonObject jsonObject) {
        JsonElement ageElement = jsonObject.get("maxAge");
        return ageElement == null ? null : ageElement.getAsLong();
    }

    public static Boolean getBooleanOrNull(JsonObject jsonObject, String key) {
        JsonElement keyElement = jsonObject.get(key);
        return keyElement == null ? null : keyElement.getAsBoolean();
    }

    public static String getStringOrNull(JsonObject jsonObject, String key) {
        JsonElement keyElement = jsonObject.get(key);
        return keyElement == null ? null : keyElement.getAsString();
    }

    @Override
    public HttpCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();
        String comment = getStringOrNull(jsonObject, "comment");
        String commentURL = getStringOrNull(jsonObject, "commentURL");
        Boolean discard = getBooleanOrNull(jsonObject, "discard");
        String domain = getStringOrNull(jsonObject, "domain");
        String name = getStringOrNull(jsonObject, "name");
        String path = getStringOrNull(jsonObject, "path");
        Boolean secure = getBooleanOrNull(jsonObject, "secure");
        Long maxAge = getLongOrNullForAge(jsonObject);
        String portList = getStringOrNull(jsonObject, "portlist");
        String value = getStringOrNull(jsonObject, "value");
        Integer version = getIntegerOrNullForVersion(jsonObject);

        // A missing "name" key passes null here, and HttpCookie's constructor rejects a null or
        // invalid name by throwing.
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        // For example, JSON without "secure" keeps the constructor's default of false instead of
        // setting it.
        if (secure != null) {
            cookie.setSecure(secure);
        }
        cookie.setComment(comment);
        cookie.setCommentURL(commentURL);
        if (discard != null) {
            cookie.setDiscard(discard);
        }
        if (maxAge != null) {
            cookie.setMaxAge(maxAge);
        }

        // The port list is copied as the raw string; a null value is stored as is.
        cookie.setPortlist(portList);
        if (version != null) {
            cookie.setVersion(version);
        }

        return cookie;
    }
}
