/*
 * Reads a news record into a NewsBase. Each field goes first to the parent's readField, and only
 * names it rejects are matched against title, body and date here.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.NewsBase;

public class NewsBaseParser extends EntityParser {

    public NewsBaseParser() {
        super(EntityType.NEWS);
    }

    @Override
    protected Entity newEntity() {
        return new NewsBase();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        if (super.readField(item, fieldname, len, reader)) {
            return true;
        }
        NewsBase news = (NewsBase) item;
        if (equals("title", fieldname, len)) {
            news.title = reader.nextString();
        } else if (equals("body", fieldname, len)) {
            news.body = reader.nextString();
        } else if (equals("date", fieldname, len)) {
            // date is read as a long, and nextLong also accepts a JSON string holding digits, so
            // "42" and 42 both give 42.
            news.date = reader.nextLong();
        } else {
            return false;
        }
        return true;
    }
}
