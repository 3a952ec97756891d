package com.ixravio.ion.gson;

import com.ixravio.ion.util.Validate;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.InvalidParameterException;

public final class GsonUtils {
    /**
     * Get the {@link String} representation of a value with the specified <tt>key</tt> on <tt>object</tt>.
     *
     * @param object The {@link JsonObject} to retrieve the value from. Must not be <tt>null</tt> or a
     *               {@link JsonNull}.
     * @param key The key for which to find the value.
     * @return The value found for <tt>key</tt>, in a {@link String} representation. May be <tt>null</tt>.
     */
    public static String getAsString(JsonObject object, String key) {
        // A null object fails this check before any key lookup.
        Validate.notNull(object, "object");
        if (object.isJsonNull()) {
            throw new InvalidParameterException("Cannot get string value for a null JsonObject");
        }

        JsonElement element = object.get(key);
        String elementValue = null;
        if (element != null && !JsonNull.INSTANCE.equals(element)) {
            // A primitive is converted to text, so a number 5 comes back as "5" and true as
            // "true".
            elementValue = element.getAsString();
        }

        return elementValue;
    }
}
