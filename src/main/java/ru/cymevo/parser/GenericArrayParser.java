package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a JSON array into an ArrayList of what the item parser returns. Nulls the item parser
 * returns are dropped.
 */
public class GenericArrayParser extends JsonStreamParser {

    private final JsonStreamParser itemParser;

    public GenericArrayParser(JsonStreamParser itemParser) {
        this.itemParser = itemParser;
    }

    @Override
    protected Object read(JsonReader reader) throws IOException {
        ArrayList<Object> result = new ArrayList<Object>();
        reader.beginArray();
        while (reader.hasNext()) {
            Object item = itemParser.read(reader);
            if (item != null) {
                result.add(item);
            }
        }
        reader.endArray();
        return result;
    }
}
