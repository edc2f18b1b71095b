/*
 * Base request body. It holds the method, the form fields and optional user credentials.
 * addHeaders must run before writeBody: it sets the user headers and the method, turns output on
 * for any method other than GET and DELETE, and then sets the content type from getContentType.
 * writeBody URL-encodes the fields. Subclasses replace getContentType and writeBody and keep the
 * header logic.
 */
package ru.cymevo.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import ru.beldelix.NameValueItem;

/**
 * Form fields (application/x-www-form-urlencoded). Null items and null values are left out. The
 * user id and token go out as the same headers as ApplicationPostApi.LikeBody sends.
 */
public class NameValueRequestBody implements IRequestBody {

    /**
     * Protected so that subclasses can write their own bodies from them.
     */
    protected final String method;
    protected final NameValueItem[] items;
    private final String userId;
    private final String userToken;

    public NameValueRequestBody(String method, NameValueItem[] items) {
        // Without credentials, no user headers are sent.
        this(method, items, null, null);
    }

    public NameValueRequestBody(String method, String userId, String userToken) {
        // Without fields, the body is empty.
        this(method, null, userId, userToken);
    }

    public NameValueRequestBody(String method, NameValueItem[] items, String userId, String userToken) {
        this.method = method;
        this.items = items;
        this.userId = userId;
        this.userToken = userToken;
    }

    @Override
    public void addHeaders(HttpURLConnection urlConnection) throws IOException {
        // An empty user id is skipped, but a token is sent whenever it is non-null, even an empty
        // one.
        if (userId != null && userId.length() != 0) {
            urlConnection.setRequestProperty("X-Moygorod-User-Id", userId);
        }
        if (userToken != null) {
            urlConnection.setRequestProperty("X-Moygorod-User-Token", userToken);
        }
        // HttpURLConnection rejects unknown method names with a ProtocolException, which is an
        // IOException.
        urlConnection.setRequestMethod(method);
        // GET and DELETE carry no body: HttpURLConnection would turn a GET with output into a POST.
        boolean output = !"GET".equals(method) && !"DELETE".equals(method);
        urlConnection.setDoOutput(output);
        if (output) {
            // A content type is sent only when a body will be written.
            urlConnection.setRequestProperty("Content-Type", getContentType());
        }
    }

    protected String getContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public void writeBody(HttpURLConnection connection, OutputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (NameValueItem item : items) {
                if (item == null || item.value == null) {
                    continue;
                }
                // A '&' goes only between written pairs, so skipped items leave no stray
                // separator.
                if (builder.length() != 0) {
                    builder.append('&');
                }
                // URLEncoder turns spaces into '+': name q with value "a b&c" gives q=a+b%26c, and
                // two items give a=1&b=2.
                builder.append(URLEncoder.encode(item.name, "UTF-8")).append('=').append(URLEncoder.encode(item.value, "UTF-8"));
            }
        }
        // With no items written, zero bytes go out even though output is on.
        stream.write(builder.toString().getBytes("UTF-8"));
    }
}
