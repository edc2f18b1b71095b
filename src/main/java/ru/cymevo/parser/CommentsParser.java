/*
 * Reads comments. newEntity supplies a Comment, and readField first offers each field to
 * EntityParser for id and updated_at. After that it fills the comment's own fields, and false
 * leaves an unknown name unread.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Comment;

public class CommentsParser extends EntityParser {

    public CommentsParser() {
        // The entity type stays UNKNOWN, the same as Entity's default.
        super(EntityType.UNKNOWN);
    }

    @Override
    protected Entity newEntity() {
        return new Comment();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        // Fields the parent handles are done; Comment's own names are checked only after that.
        if (super.readField(item, fieldname, len, reader)) {
            return true;
        }
        Comment comment = (Comment) item;
        if (equals("post_id", fieldname, len)) {
            comment.post_id = reader.nextLong();
        } else if (equals("parent_id", fieldname, len)) {
            comment.parent_id = reader.nextLong();
        } else if (equals("text", fieldname, len)) {
            comment.text = reader.nextString();
        } else if (equals("is_anonymous", fieldname, len)) {
            // The flag arrives as a number: 0 is false, and 1 or any other value is true.
            comment.is_anonymous = 0 != reader.nextInt();
        } else if (equals("author", fieldname, len)) {
            comment.author = reader.nextString();
        } else {
            return false;
        }
        return true;
    }
}
