package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Base of the parsers: HttpClient hands the response to parse, which reads one JSON value.
 */
public abstract class JsonStreamParser {

    public Object parse(InputStream stream) throws IOException {
        return read(new JsonReader(new InputStreamReader(stream, "UTF-8")));
    }

    protected abstract Object read(JsonReader reader) throws IOException;

    /**
     * Field name check: len is the length of fieldname, compared first as the cheaper test.
     */
    protected boolean equals(String name, String fieldname, int len) {
        return name.length() == len && name.equals(fieldname);
    }

    /**
     * Reads an object's fields into item through readField. Null values and fields readField
     * doesn't take are skipped.
     */
    protected Object readObject(final JsonReader reader, Object item) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            final String fieldname = reader.nextName();
            if (JsonToken.NULL == reader.peek() || !readField(item, fieldname, fieldname.length(), reader)) {
                reader.skipValue();
            }
        }
        reader.endObject();
        return item;
    }

    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        return false;
    }

    /**
     * Reads a JSON array of numbers as long[].
     */
    protected static long[] readLongs(JsonReader reader) throws IOException {
        ArrayList<Long> list = new ArrayList<Long>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(reader.nextLong());
        }
        reader.endArray();
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
