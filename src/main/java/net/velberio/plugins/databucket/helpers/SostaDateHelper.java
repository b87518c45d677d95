/*
 * Converts joda DateTime values to and from JSON strings for Gson. serialize always writes the
 * instant as ISO 8601 text in UTC. deserialize parses ISO 8601 text and keeps the offset written
 * in it. toISO8601 formats the value for serialize and can also print in any other zone.
 */
package net.velberio.plugins.databucket.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Dates of the parking service: ISO 8601 text in JSON, joda DateTime in the model.
 */
public class SostaDateHelper implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    public static String toISO8601(DateTime date, DateTimeZone zone) {
        // withZone keeps the instant and changes only the printed offset, so 09:00Z printed for
        // +01:00 gives 10:00:00.000+01:00.
        return ISODateTimeFormat.dateTime().print(date.withZone(zone));
    }

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        // Always prints in UTC, so written values end in Z whatever zone the DateTime carried.
        return new JsonPrimitive(toISO8601(src, DateTimeZone.UTC));
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        String text = json.getAsString();
        // An empty string becomes a null field instead of a parse error.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // withOffsetParsed keeps the offset found in the text as the DateTime's zone instead
            // of converting to the default zone; the instant is the same either way.
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
        } catch (IllegalArgumentException e) {
            // Wrapped so that Gson reports a malformed date as a JSON parse failure.
            throw new JsonParseException(e);
        }
    }
}
