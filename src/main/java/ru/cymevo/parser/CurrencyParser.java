/*
 * Reads currencies. newEntity supplies a Currency, and the parent reads id and updated_at first.
 * Only name is read here, and any other field returns false. The entity type is UNKNOWN.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Currency;

public class CurrencyParser extends EntityParser {

    public CurrencyParser() {
        super(EntityType.UNKNOWN);
    }

    @Override
    protected Entity newEntity() {
        return new Currency();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        if (super.readField(item, fieldname, len, reader)) {
            return true;
        }
        Currency currency = (Currency) item;
        if (equals("name", fieldname, len)) {
            currency.name = reader.nextString();
        } else {
            return false;
        }
        return true;
    }
}
