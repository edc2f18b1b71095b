/*
 * Reads a kitchen record. newEntity supplies an empty Kitchen, and readField fills its name after
 * the parent parser has had the first chance at each field.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Kitchen;

public class KitchenParser extends EntityParser {

    public KitchenParser() {
        super(EntityType.UNKNOWN);
    }

    @Override
    protected Entity newEntity() {
        return new Kitchen();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        if (super.readField(item, fieldname, len, reader)) {
            return true;
        }
        Kitchen kitchen = (Kitchen) item;
        if (equals("name", fieldname, len)) {
            kitchen.name = reader.nextString();
        } else {
            // Any other field name returns false, so readObject skips its value.
            return false;
        }
        return true;
    }
}
