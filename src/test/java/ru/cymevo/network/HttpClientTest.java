/*
 * Checks the rc of HttpClient.Result for four outcomes. A parsed object answer gives 0, and an
 * answer the parser cannot read as the requested type gives RC_PARSE_FAILED. An unknown path gives
 * the HTTP status 404, and an unreachable port gives RC_CONNECTION_FAILED with null parse data.
 */
package ru.cymevo.network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import ru.cymevo.Fixtures;
import ru.cymevo.parser.JsonObjectParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void rcTellsFailedConnectionStatusAndUnparsedAnswer() throws Exception {
        Fixtures.server("{'versions':[{'id':1,'version_number':2,'version_name':'b'}]}");
        String version = "https://api.city-app.example/api/v1_01/applications/version";
        assertEquals(0, HttpClient.execute(version, 5000, true, new JsonObjectParser()).rc);

        // Same object answer, but the parser is told to expect an array.
        HttpClient.Result unparsed = HttpClient.execute(version, 5000, true, new JsonObjectParser(JsonObjectParser.TYPE_ARRAY));
        assertEquals(HttpClient.RC_PARSE_FAILED, unparsed.rc);
        assertEquals(404, HttpClient.execute(version + "/none", 5000, true, new JsonObjectParser()).rc);

        // Binding port 0 and closing at once leaves a port with nothing listening, so the connect
        // is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        HttpClient.Result failed = HttpClient.execute("http://127.0.0.1:" + closed.getLocalPort() + "/", 5000, true, new JsonObjectParser());
        assertEquals(HttpClient.RC_CONNECTION_FAILED, failed.rc);
        assertNull(failed.parseData);
    }
}
