/*
 * Reads the login answer into one SocialNetworkAuthData. It goes straight through readObject
 * rather than an entity parser, so every field it keeps is matched in this class.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.SocialNetworkAuthData;

/**
 * Reads the server's answer to a login: {"user_id": ..., "token": ..., "social_network_id": ...}.
 */
public class SocialNetworkAuthParser extends JsonStreamParser {

    @Override
    protected Object read(final JsonReader reader) throws IOException {
        return readObject(reader, new SocialNetworkAuthData(0));
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        SocialNetworkAuthData data = (SocialNetworkAuthData) item;
        if (equals("user_id", fieldname, len)) {
            // nextString returns a JSON number in its string form, so a user_id of 1 is stored as
            // "1".
            data.userId = reader.nextString();
        } else if (equals("token", fieldname, len)) {
            data.token = reader.nextString();
        } else if (equals("social_network_id", fieldname, len)) {
            // social_network_id must be an integer; a fractional number makes nextInt throw.
            data.socialNetworkId = reader.nextInt();
        } else {
            return false;
        }
        return true;
    }
}
