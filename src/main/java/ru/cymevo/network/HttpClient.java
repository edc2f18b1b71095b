/*
 * Every overload passes its arguments to the seven-argument execute with useCaches set to false.
 * The shorter forms also leave readPagination false, and the shortest uses 20000 ms timeouts. That
 * method opens the connection, sets the timeouts, and lets the body set the method and headers. It
 * writes the body only if the body turned output on, then checks the status, reads the pagination
 * headers when asked, and parses the stream. The connection is disconnected in the finally block
 * on every path, early returns included.
 */
package ru.cymevo.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.cymevo.parser.JsonStreamParser;

/**
 * Makes one request and parses its answer. Always returns a Result: rc is 0 only for a
 * successful response that parsed; otherwise the HTTP status, or a negative code when the
 * connection or the parsing failed.
 */
public class HttpClient {

    /**
     * Negative, so these codes never collide with HTTP status codes.
     */
    public static final int RC_CONNECTION_FAILED = -1;
    public static final int RC_PARSE_FAILED = -2;

    /**
     * currentPage and totalCount stay 0 when their headers are absent. currentPageParsed tells an
     * absent header apart from a real page 0. parseData stays null unless parsing succeeded.
     */
    public static class Result {
        public int rc;
        public Object parseData;
        public int currentPage;
        public boolean currentPageParsed;
        public int totalCount;
    }

    public static Result execute(String url, int timeout, boolean readPagination, JsonStreamParser parser) {
        // A null body leaves HttpURLConnection's default GET.
        return execute(url, timeout, timeout, false, readPagination, null, parser);
    }

    public static Result execute(String url, int timeout, boolean readPagination, IRequestBody body, JsonStreamParser parser) {
        return execute(url, timeout, timeout, false, readPagination, body, parser);
    }

    public static Result execute(String url, int connectTimeout, int readTimeout, IRequestBody body, JsonStreamParser parser) {
        return execute(url, connectTimeout, readTimeout, false, false, body, parser);
    }

    public static Result execute(String url, int timeout, IRequestBody body, JsonStreamParser parser) {
        return execute(url, timeout, timeout, false, false, body, parser);
    }

    public static Result execute(String url, IRequestBody body, JsonStreamParser parser) {
        // 20000 ms is 20 seconds for connecting and again for reading.
        return execute(url, 20000, 20000, false, false, body, parser);
    }

    /**
     * A null body is a plain GET. With readPagination the X-Pagination-Current-Page and
     * X-Pagination-Total-Count headers fill currentPage and totalCount.
     */
    public static Result execute(String url, int connectTimeout, int readTimeout, boolean useCaches, boolean readPagination, IRequestBody body, JsonStreamParser parser) {
        Result result = new Result();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(useCaches);
            if (body != null) {
                body.addHeaders(connection);
                // getDoOutput shows what addHeaders chose; for NameValueRequestBody a GET or
                // DELETE writes nothing here.
                if (connection.getDoOutput()) {
                    OutputStream stream = connection.getOutputStream();
                    body.writeBody(connection, stream);
                    // Closing the stream finishes the body before the status is read.
                    stream.close();
                }
            }
            int code = connection.getResponseCode();
            // Anything outside 2xx returns early. A 404, for example, gives rc 404 and parseData
            // null, and the body is never parsed.
            if (code < 200 || code >= 300) {
                result.rc = code;
                return result;
            }
            if (readPagination) {
                String page = connection.getHeaderField("X-Pagination-Current-Page");
                if (page != null) {
                    // trim drops any spaces around the header value, so " 3 " gives page 3.
                    result.currentPage = Integer.parseInt(page.trim());
                    result.currentPageParsed = true;
                }
                String total = connection.getHeaderField("X-Pagination-Total-Count");
                if (total != null) {
                    result.totalCount = Integer.parseInt(total.trim());
                }
            }
            InputStream in = connection.getInputStream();
            try {
                result.parseData = parser.parse(in);
                // rc becomes 0 only after parse has returned.
                result.rc = 0;
            } catch (IOException | RuntimeException e) {
                result.rc = RC_PARSE_FAILED;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An IOException from opening the URL, connecting, writing the body or reading the
            // status gives RC_CONNECTION_FAILED.
            result.rc = RC_CONNECTION_FAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
