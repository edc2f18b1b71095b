package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;

/**
 * Reads a record's id and updated_at into an Entity of the given type. The record parsers extend
 * it and read their own fields after these.
 */
public class EntityParser extends JsonStreamParser {

    private final int entityType;

    public EntityParser(int entityType) {
        this.entityType = entityType;
    }

    @Override
    protected Object read(final JsonReader reader) throws IOException {
        Entity entity = newEntity();
        entity.entityType = entityType;
        return readObject(reader, entity);
    }

    protected Entity newEntity() {
        return new Entity();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        Entity entity = (Entity) item;
        if (equals("id", fieldname, len)) {
            entity.id = reader.nextLong();
        } else if (equals("updated_at", fieldname, len)) {
            entity.updated_at = reader.nextLong();
        } else {
            return false;
        }
        return true;
    }
}
