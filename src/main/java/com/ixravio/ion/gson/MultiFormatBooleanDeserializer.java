/*
 * Gson deserializer that reads a Boolean from a number, then from JSON text of 1 or 0, then from a
 * plain boolean, tried in that order.
 */
package com.ixravio.ion.gson;

import com.ixravio.ion.log.Logger;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class MultiFormatBooleanDeserializer implements JsonDeserializer<Boolean> {
    public static final String TAG = "MultiFormatBooleanDeserializer";

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        try {
            // Any integer above zero is true, so 2 gives true while 0 and -1 give false.
            return json.getAsInt() > 0;
        }
        catch (ClassCastException | NumberFormatException e) {
            Logger.i(TAG, "Exception getting as int", e);

            try {
                // toString gives the element's JSON text, so only an element serialized exactly as
                // 1 or 0 matches here.
                String stringValue = json.toString();
                if (stringValue.equals("1")) {
                    return true;
                }
                else if (stringValue.equals("0")) {
                    return false;
                }
            }
            catch (ClassCastException cce) {
                Logger.i(TAG, "Cast exception on string", cce);
            }
        }

        // Reached when neither check decided; getAsBoolean settles it, and any exception it throws
        // propagates to the caller.
        return json.getAsBoolean();
    }
}
