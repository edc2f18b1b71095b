/*
 * Turns one JSON object into a name paired with an updated count and a deleted count, or into null
 * when the object has no usable name. The subclass supplies only read(). The reader must sit at
 * the start of an object. The whole object is consumed, including fields it does not know.
 */
package ru.cymevo.parser;

import android.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class CountEnhancedParser extends JsonStreamParser {

    private static final String DELETED = "deleted";
    private static final String UPDATED = "updated";

    @Override
    protected Object read(final JsonReader reader) throws IOException {
        // Both counters start at 0, so a missing or null "updated" or "deleted" field counts as
        // zero rather than failing.
        reader.beginObject();
        int updated = 0;
        int deleted = 0;

        String name = null;

        while (reader.hasNext()) {
            final String fieldname = reader.nextName();
            // A null value is skipped before any typed read, so nextString or nextInt never meets
            // a JSON null and the field keeps its default.
            if (JsonToken.NULL == reader.peek()) {
                reader.skipValue();
                continue;
            }

            // Start field name analysis: first compute length of the field name
            final int len = fieldname.length();
            // Names are matched with the inherited equals helper, which gets the precomputed
            // length; fields may arrive in any order.
            if (equals("name", fieldname, len)) {
                name = reader.nextString();
            } else if (equals(DELETED, fieldname, len)) {
                deleted = reader.nextInt();
            } else if (equals(UPDATED, fieldname, len)) {
                updated = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if(name != null) {
            // The inner pair is always (updated, deleted), whatever the field order, e.g.
            // {"deleted":2,"name":"a","updated":5} gives ("a", (5, 2)).
            return new Pair<String, Pair<Integer, Integer>>(name, new Pair<Integer, Integer>(updated, deleted));
        }
        return null;
    }
}
