/*
 * Returns the next value as a boxed int; a non-integer such as 1.5 makes nextInt throw.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Reads one number.
 */
public class IntegerParser extends JsonStreamParser {

    @Override
    protected Object read(final JsonReader reader) throws IOException {
        return reader.nextInt();
    }
}
