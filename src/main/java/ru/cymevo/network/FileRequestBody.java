/*
 * Builds a multipart request body. The method, the user headers and the output rules come from
 * NameValueRequestBody; only the content type changes here, so that it carries the boundary.
 * writeBody writes each field part and then each file part, each opened by a delimiter, streams
 * the file bytes in 8 KB chunks and ends with the closing delimiter.
 */
package ru.cymevo.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import ru.beldelix.NameValueItem;

/**
 * A multipart form: the fields, then the files as pictures[0], pictures[1]... Null items, null
 * values and null files are left out.
 */
public class FileRequestBody extends NameValueRequestBody {

    /**
     * The same constant goes into the Content-Type header and into every delimiter, so the server
     * splits the parts where they were written.
     */
    private static final String BOUNDARY = "----CymevoFormBoundary7MA4YWxkTrZu0gW";

    private final File[] files;

    public FileRequestBody(String method, NameValueItem[] items, File[] files, String userId, String userToken) {
        super(method, items, userId, userToken);
        this.files = files;
    }

    /**
     * A null file gives a one-element array whose null is skipped, leaving no file part.
     */
    public FileRequestBody(String method, NameValueItem[] items, File file, String userId, String userToken) {
        this(method, items, new File[]{file}, userId, userToken);
    }

    @Override
    protected String getContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public void writeBody(HttpURLConnection connection, OutputStream stream) throws IOException {
        if (items != null) {
            for (NameValueItem item : items) {
                if (item != null && item.value != null) {
                    // Field values are written as raw UTF-8, not URL-encoded as in the parent
                    // class.
                    writePart(stream, "name=\"" + item.name + "\"\r\n\r\n" + item.value);
                }
            }
        }
        if (files != null) {
            // index counts only files that were written: {a, null, b} becomes pictures[0] and
            // pictures[1], with no gap.
            int index = 0;
            for (File file : files) {
                if (file == null) {
                    continue;
                }
                writePart(stream, "name=\"pictures[" + index++ + "]\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n");
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of file, which ends the copy. A file that fails to
                    // open throws out of writeBody.
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        stream.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
        }
        // A trailing "--" marks the last part. It is written even when no part was.
        stream.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
    }

    private static void writePart(OutputStream stream, String head) throws IOException {
        // The leading CRLF ends the previous part's content. Example: a field q with value 5
        // becomes CRLF, the delimiter, CRLF, the Content-Disposition header with name="q", a blank
        // line, then 5.
        stream.write(("\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + head).getBytes("UTF-8"));
    }
}
