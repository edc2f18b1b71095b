/*
 * Starts from a blank version (0, null) and lets readObject hand each field name to readField.
 * Only the two known names fill fields, so a missing field keeps its blank value.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.ApplicationVersion;

/**
 * Reads {"version_number": ..., "version_name": ...}.
 */
public class ApplicationVersionParser extends JsonStreamParser {

    @Override
    protected Object read(final JsonReader reader) throws IOException {
        return readObject(reader, new ApplicationVersion(0, null));
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        ApplicationVersion version = (ApplicationVersion) item;
        if (equals("version_number", fieldname, len)) {
            version.version_number = reader.nextInt();
        } else if (equals("version_name", fieldname, len)) {
            version.version_name = reader.nextString();
        } else {
            // false tells the caller that this field was not read here.
            return false;
        }
        return true;
    }
}
