/*
 * Reads delivery organizations. newEntity supplies a DeliveryOrganization, and the parent reads id
 * and updated_at before title and kitchen_ids are checked. Any other name returns false, and the
 * entity type is left UNKNOWN.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.DeliveryOrganization;

public class DeliveryOrganizationParser extends EntityParser {

    public DeliveryOrganizationParser() {
        super(EntityType.UNKNOWN);
    }

    @Override
    protected Entity newEntity() {
        return new DeliveryOrganization();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        if (super.readField(item, fieldname, len, reader)) {
            return true;
        }
        DeliveryOrganization organization = (DeliveryOrganization) item;
        if (equals("title", fieldname, len)) {
            organization.title = reader.nextString();
        } else if (equals("kitchen_ids", fieldname, len)) {
            // kitchen_ids is a JSON array that readLongs turns into a long array.
            organization.kitchen_ids = readLongs(reader);
        } else {
            return false;
        }
        return true;
    }
}
