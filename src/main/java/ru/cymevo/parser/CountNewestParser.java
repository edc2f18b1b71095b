/*
 * Turns one JSON object into a (name, count) pair, or into null when "name" is absent or null. It
 * consumes the whole object and skips fields it does not know.
 */
package ru.cymevo.parser;

import android.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class CountNewestParser extends JsonStreamParser {

    @Override
    protected Object read(final JsonReader reader) throws IOException {
        reader.beginObject();

        String name = null;
        int count = 0;

        while (reader.hasNext()) {
            final String fieldname = reader.nextName();
            // A JSON null is skipped here, so a null "count" leaves the count at 0 and a null
            // "name" leads to a null result.
            if (JsonToken.NULL == reader.peek()) {
                reader.skipValue();
                continue;
            }

            // Start field name analysis: first compute length of the field name
            final int len = fieldname.length();
            if (equals("name", fieldname, len)) {
                name = reader.nextString();
            } else if (equals("count", fieldname, len)) {
                count = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if(name != null) {
            // For example, {"name":"news","count":7,"extra":[1]} gives ("news", 7), and the array
            // is skipped.
            return new Pair<String, Integer>(name, count);
        }
        return null;
    }
}
