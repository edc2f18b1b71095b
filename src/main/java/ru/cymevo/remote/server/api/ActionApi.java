/*
 * Posts a user-submitted action as a multipart request with its pictures and the caller's
 * credentials, and returns the parsed JSON object response. Each Action field becomes one named
 * form value.
 */
package ru.cymevo.remote.server.api;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.cymevo.data.Action;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.beldelix.NameValueItem;

public class ActionApi {

    public static HttpClient.Result postAction(Action action, String user_id, String user_token) {
        // Both dates go through new Date(long), so action.date and action.date_end must be epoch
        // milliseconds. They are formatted in the device's default time zone as, for example,
        // "2000-01-31 18:05:00". The email field is always the same fixed literal.
        NameValueItem request_data[] = new NameValueItem[]{
                new NameValueItem("email", "stub@stub.com"),
                new NameValueItem("title", action.title),
                new NameValueItem("address", action.address),
                new NameValueItem("info", action.info),
                new NameValueItem("date_since",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(action.date))),
                new NameValueItem("date_before", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(action.date_end))),
                new NameValueItem("phones", action.phones),
                new NameValueItem("site", action.site),
                new NameValueItem("lat", action.latitude),
                new NameValueItem("lon", action.longitude),
                new NameValueItem("platform_name", "Android")
        };

        // The pictures in action.pics travel as file parts of the same request, next to the named
        // values.
        FileRequestBody request = new FileRequestBody("POST", request_data, action.pics, user_id, user_token);

        String url = "https://api.city-app.example/api/v1_01/actions";
        // This call uses the overload with two timeout values, unlike the shorter calls used
        // elsewhere, because the body may carry image files.
        return HttpClient.execute(url, 10000, 30000, request, new JsonObjectParser());
    }
}
