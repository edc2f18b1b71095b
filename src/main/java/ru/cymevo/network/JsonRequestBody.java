/*
 * A request body whose content is a JSON text. It passes no form fields to the parent and reuses
 * the parent's addHeaders, so the user headers and the no-body rule for GET and DELETE still
 * apply. Only the content type and the body bytes change.
 */
package ru.cymevo.network;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A JSON text as the body, with the user headers of NameValueRequestBody.
 */
public class JsonRequestBody extends NameValueRequestBody {

    private final JSONObject json;

    public JsonRequestBody(String method, JSONObject json, String userId, String userToken) {
        super(method, null, userId, userToken);
        this.json = json;
    }

    @Override
    protected String getContentType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    public void writeBody(HttpURLConnection connection, OutputStream stream) throws IOException {
        // The object's compact JSON string, encoded as UTF-8.
        stream.write(json.toString().getBytes("UTF-8"));
    }
}
