package ru.cymevo.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sets the method and headers of a request and writes its body.
 */
public interface IRequestBody {

    void addHeaders(HttpURLConnection urlConnection) throws IOException;

    void writeBody(HttpURLConnection connection, OutputStream stream) throws IOException;
}
