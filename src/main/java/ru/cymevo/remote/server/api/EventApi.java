/*
 * Sends a new event as a multipart POST to the events endpoint: it copies fields of an
 * EventRequest into name/value items and attaches its pictures and the caller's app id and user
 * token.
 */
package ru.cymevo.remote.server.api;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.cymevo.AppUrls;
import ru.cymevo.data.EventRequest;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.beldelix.NameValueItem;

public class EventApi {
	public static HttpClient.Result postEventRequest(EventRequest eventRequest, String appId, String userToken) {
		// The array size must match the eleven slots filled below.
		NameValueItem[] nvPairs = new NameValueItem[11];
		nvPairs[0] = new NameValueItem("email", "stub@stub.com");
        nvPairs[1] = new NameValueItem("title", eventRequest.title);
        nvPairs[2] = new NameValueItem("address", eventRequest.address);
		nvPairs[3] = new NameValueItem("info", eventRequest.info);
        // Dates are held in epoch milliseconds and sent as "yyyy-MM-dd HH:mm:ss" in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        nvPairs[4] = new NameValueItem("schedule[0][date_from]", sdf.format(new Date(eventRequest.date)));
        // When the end equals the start, date_to is sent as null, so a single-moment event carries
        // only date_from.
        nvPairs[5] = new NameValueItem("schedule[0][date_to]", eventRequest.date_end == eventRequest.date ? null:sdf.format(new Date(eventRequest.date_end)));
		nvPairs[6] = new NameValueItem("phones", eventRequest.phones);
		nvPairs[7] = new NameValueItem("site", eventRequest.site);
		nvPairs[8] = new NameValueItem("lat", eventRequest.latitude);
		nvPairs[9] = new NameValueItem("lon", eventRequest.longitude);
		nvPairs[10] = new NameValueItem("platform_name", "Android");
		
		FileRequestBody rb = new FileRequestBody("POST", nvPairs, eventRequest.pics, appId, userToken); 
		
		return HttpClient.execute(AppUrls.API_URL_V101 + "events", rb, new JsonObjectParser());
	}
}
