/*
 * Reads tags into Tag objects, each stamped in newEntity with the type this parser was built with,
 * so one class serves both tag lists. Beyond the parent's fields, only name is read here.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Tag;

public class TagsParser extends EntityParser {

    /**
     * Fixed for each parser instance and copied into every tag that instance creates.
     */
    private final int type;

    /**
     * type tells the tag lists apart: 0 user post tags, 1 news tags.
     */
    public TagsParser(int type) {
        super(EntityType.UNKNOWN);
        this.type = type;
    }

    @Override
    protected Entity newEntity() {
        Tag tag = new Tag();
        tag.type = type;
        return tag;
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        if (super.readField(item, fieldname, len, reader)) {
            return true;
        }
        Tag tag = (Tag) item;
        if (equals("name", fieldname, len)) {
            tag.name = reader.nextString();
        } else {
            return false;
        }
        return true;
    }
}
