/*
 * Turns a JSON number of epoch milliseconds into a Joda DateTime in the default time zone, for any
 * Gson instance this deserializer is registered with.
 */
package com.pelvalin.taxi.client.api.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeDeserializer implements JsonDeserializer<DateTime> {

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Reads the instant as epoch milliseconds, the form DateTimeSerializer writes.
        return new DateTime(json.getAsLong());
    }
}
