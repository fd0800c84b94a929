/*
 * Holds the Gson adapters for the app's JSON files. DateDeserializer tries an epoch-millisecond
 * number first, then three DateFormat forms in order, then DateUtils.parseDate, and throws
 * JsonParseException only when all of them fail.
 */
package com.cylara.mobiaudit.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Gson adapters for the app's own JSON files.
 */
public class JsonAdapters {
    /**
     * Reads the dates that a plain Gson wrote (its default US form, e.g. "Mar 24, 2017 11:05:00 AM",
     * whose spaces differ between platforms and Java versions), the device locale's form, a number of
     * milliseconds, or the server's forms (DateUtils.parseDate).
     */
    public static class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                // A number is taken as milliseconds since 1970-01-01 UTC.
                return new Date(primitive.getAsLong());
            }
            // Newer Java versions put a narrow no-break space before AM/PM, and some put a
            // no-break space elsewhere; turning both into plain spaces lets text written on one
            // platform be read on another.
            String text = primitive.getAsString().replace('\u202f', ' ').replace('\u00a0', ' ');
            // The runtime's US default form first, then the older "Mar 24, 2017 11:05:00 AM" form,
            // then the device locale's default form; a fresh set is built on each call.
            DateFormat[] formats = {
                    DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US),
                    new java.text.SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US),
                    DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT)};
            for (DateFormat format : formats) {
                try {
                    // DateFormat.parse(String) throws ParseException when the start of the text
                    // does not match, which moves on to the next form.
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next form
                }
            }
            // The server's forms come last, e.g. "2017-03-24 11:05:00", read in the device's zone.
            Date date = DateUtils.parseDate(text);
            if (date == null) {
                throw new JsonParseException("Unreadable date: " + text);
            }
            return date;
        }
    }
}
