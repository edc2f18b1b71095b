/*
 * Reads a user post into a Post, after the parent's readField has had its turn. text, status and
 * author are read as strings, is_anonymous as a number and tags as an array of ids.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Post;

public class PostsParser extends EntityParser {

    public PostsParser() {
        super(EntityType.UNKNOWN);
    }

    @Override
    protected Entity newEntity() {
        return new Post();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        if (super.readField(item, fieldname, len, reader)) {
            return true;
        }
        Post post = (Post) item;
        if (equals("text", fieldname, len)) {
            post.text = reader.nextString();
        } else if (equals("is_anonymous", fieldname, len)) {
            // is_anonymous arrives as a number, not a JSON boolean: 0 gives false, and any other
            // value, such as 1 or 2, gives true.
            post.is_anonymous = 0 != reader.nextInt();
        } else if (equals("tags", fieldname, len)) {
            // readLongs turns [3, 5] into {3, 5}, and [] into an empty array.
            post.tags = readLongs(reader);
        } else if (equals("status", fieldname, len)) {
            post.status = reader.nextString();
        } else if (equals("author", fieldname, len)) {
            post.author = reader.nextString();
        } else {
            return false;
        }
        return true;
    }
}
