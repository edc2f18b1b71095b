/*
 * Goes through text. Gson first parses the stream into a tree, toString writes that tree back out,
 * and org.json then parses it again as the chosen type. A mismatch, such as array text under
 * TYPE_OBJECT, raises a JSONException, which is rethrown as an IOException so HttpClient reports
 * RC_PARSE_FAILED.
 */
package ru.cymevo.parser;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads the answer into a JSONObject, or with TYPE_ARRAY into a JSONArray.
 */
public class JsonObjectParser extends JsonStreamParser {

    public static final int TYPE_OBJECT = 0;
    public static final int TYPE_ARRAY = 1;

    /**
     * Any value other than TYPE_ARRAY is read as an object.
     */
    private final int type;

    public JsonObjectParser() {
        this(TYPE_OBJECT);
    }

    public JsonObjectParser(int type) {
        this.type = type;
    }

    @Override
    protected Object read(JsonReader reader) throws IOException {
        String text = JsonParser.parseReader(reader).toString();
        try {
            return TYPE_ARRAY == type ? new JSONArray(text) : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
