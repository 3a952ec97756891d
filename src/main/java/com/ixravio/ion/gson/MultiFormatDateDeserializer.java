/*
 * Gson deserializer that turns a JSON string into a Date by trying each DATE_FORMATS pattern in
 * order and returning the first that parses the whole string; if none does, it throws
 * JsonParseException naming the value and every supported format.
 */
package com.ixravio.ion.gson;

import com.ixravio.ion.log.Logger;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class MultiFormatDateDeserializer implements JsonDeserializer<Date> {
    public static final String TAG = "MultiFormatDateDeserializer";

    /**
     * Order matters: the full timestamp pattern is tried first, and a date-only value fails it and
     * falls through to yyyy-MM-dd.
     */
    public static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", // Format WITH time and WITH zone
            "yyyy-MM-dd" // Format without time and WITHOUT zone
    };

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        for (String format : DATE_FORMATS) {
            Date result = null;
            try {
                String value = json.getAsString();
                ParsePosition position = new ParsePosition(0);
                // A new formatter is built for each attempt, always with Locale.US; parse with a
                // ParsePosition returns null on failure instead of throwing.
                Date parsed = new SimpleDateFormat(format, Locale.US).parse(value, position);
                // Also rejects partial matches: a timestamp read with yyyy-MM-dd stops after the
                // day at index 10, short of the length, and becomes a ParseException so the next
                // pattern is tried.
                if (parsed == null || position.getIndex() != value.length()) {
                    throw new ParseException("Unparseable date: \"" + value + "\"",
                            parsed == null ? position.getErrorIndex() : position.getIndex());
                }
                result = parsed;
            }
            catch (ParseException e) {
                Logger.i(TAG, "Parse exception on date", e);
            }
            if (result != null) {
                return result;
            }
        }

        throw new JsonParseException(new StringBuilder("Date unable to be parsed: \"")
                .append(json.getAsString()).append("\". Supported formats: ")
                .append(Arrays.toString(DATE_FORMATS)).toString());
    }
}
