package com.ixravio.ion.webview;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A deserializer that creates a JSMessage from the JSON message sent to the native framework from the client
 * JavaScript. A null element gives an empty JSMessage, and null fields get empty values.
 */
public class NullSafeJSMessageDeserializer implements JsonDeserializer<JSMessage> {

    @Override
    public JSMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return json instanceof JsonNull || json == null ? new JSMessage() : new JSMessage(json.getAsJsonObject());
    }

}
