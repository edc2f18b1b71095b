/*
 * Posts news items, reads promoted, tagged and tag-list news pages, and manages the user's news
 * tag subscriptions through HttpClient. The read methods replace a null result with a new Result
 * whose rc is -3. They then swap failed or missing data for an empty list, so callers always get a
 * non-null Result with a non-null parseData. The subscription calls pass the user id and token
 * through the request body.
 */
package ru.cymevo.remote.server.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.cymevo.AppUrls;
import ru.cymevo.data.NewsRequest;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.GenericArrayParser;
import ru.cymevo.parser.IntegerParser;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.NewsBaseParser;
import ru.cymevo.parser.TagsParser;
import ru.beldelix.NameValueItem;

public class NewsApi {
	public static HttpClient.Result postNews(NewsRequest newsRequest, String appId, String userToken) {
		// Nine slots, all filled below. The date is formatted from epoch milliseconds in the
		// device's default time zone.
		NameValueItem[] nvPairs = new NameValueItem[9];
        nvPairs[0] = new NameValueItem("title", newsRequest.title);
        nvPairs[1] = new NameValueItem("origin_title", newsRequest.origin_title);
		nvPairs[2] = new NameValueItem("origin_link", newsRequest.origin_link);
		nvPairs[3] = new NameValueItem("body", newsRequest.body);
		nvPairs[4] = new NameValueItem("platform_name", "Android");
		
		nvPairs[5] = new NameValueItem("lat", newsRequest.latitude);
		nvPairs[6] = new NameValueItem("lon", newsRequest.longitude);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        nvPairs[7] = new NameValueItem("date", sdf.format(new Date(newsRequest.date)));
		nvPairs[8] = new NameValueItem("email", newsRequest.email);

		FileRequestBody rb = new FileRequestBody("POST", nvPairs, newsRequest.pictures, appId, userToken); 

		return HttpClient.execute(AppUrls.API_URL_V101 + "news", rb, new JsonObjectParser());
	}

	/**
	 * Convenience overload that asks for page 1 and leaves out deleted items.
	 */
	public static HttpClient.Result getNews(int promotedDays, int generalDays, Integer maxPromoted, Integer maxGeneral, int timeout) {
		return getNews(promotedDays, generalDays, maxPromoted, maxGeneral, 1, false, timeout);
	}

	public static HttpClient.Result getNews(int promotedDays, int generalDays, Integer maxPromoted, Integer maxGeneral, int page, boolean showDeleted, int timeout) {
		// showDeleted true sends not_deleted=0, otherwise 1. A null maxPromoted or maxGeneral is
		// sent as 0.
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "news/promoted?sort=-date" + 
				(true == showDeleted ? "&not_deleted=0" : "&not_deleted=1" )+
				"&promoted_days=" + String.valueOf(promotedDays) + 
				"&general_days=" + String.valueOf(generalDays) + 
				"&max_promoted=" + (maxPromoted != null ? String.valueOf(maxPromoted) : "0") + 
				"&max_general=" + (maxGeneral != null ? String.valueOf(maxGeneral) : "0" ) + 
				"&page=" + page,
				timeout, true, new GenericArrayParser(new NewsBaseParser()));

		if(result == null) {
			result = new HttpClient.Result();
			result.rc = -3;
		}
		// Data for a reported page below the requested one is discarded. For example, a request
		// for page 2 answered with page 1 gives an empty list.
		if (result.rc != 0 || result.parseData == null || (result.currentPageParsed && result.currentPage < page)) {
			result.parseData = new ArrayList<>();
		}
		return result;
	}
	
	/**
	 * Pages by count and offset directly instead of by page number, so no page check is applied.
	 */
	public static HttpClient.Result getNewsByTag(long tagId, int count, int offset, int timeout) {
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "news/by-tag?" + 
				"not_deleted=1" +
				"&tag_id=" + String.valueOf(tagId) + 
				"&count=" + String.valueOf(count) + 
				"&offset=" + String.valueOf(offset),
				timeout, true, new GenericArrayParser(new NewsBaseParser()));

		if(result == null) {
			result = new HttpClient.Result();
			result.rc = -3;
		}
		if (result.rc != 0 || result.parseData == null) {
			result.parseData = new ArrayList<>();
		}
		return result;
	}

	public static HttpClient.Result getNewsTags(long lastUpdate, int count, int offset) {
		// Turns offset and count into a 1-based page, so offset 40 with count 20 gives page 3.
		// count must be non-zero, and an offset that is not a multiple of count rounds down to the
		// page that contains it.
		int page = offset/count + 1;
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "recommendation-system/tags?" + 
				"entity_name=news" + 
				"&sort=updated_at" + 
				"&updated_at=gt:" + lastUpdate + 
				"&per-page=" + count +
				"&page=" + page,				
				20000, true, new GenericArrayParser(new TagsParser(1)));

		if(result == null) {
			result = new HttpClient.Result();
			result.rc = -3;
		}
		if (result.rc != 0 || result.parseData == null || (result.currentPageParsed && result.currentPage < page)) {
			result.parseData = new ArrayList<>();
		}
		return result;
	}
	
	/**
	 * A GET whose body object carries the user id and token. The parsed list holds integer tag
	 * ids.
	 */
	public static HttpClient.Result getSubscribedNewsTags(String userId, String userToken) {
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "recommendation-system/user-tags?" + 
				"entity_name=news" ,				
				20000, true, new NameValueRequestBody("GET",null, userId, userToken), new GenericArrayParser(new IntegerParser()));

		if(result == null) {
			result = new HttpClient.Result();
			result.rc = -3;
		}
		if (result.rc != 0 || result.parseData == null) {
			result.parseData = new ArrayList<Integer>();
		}
		return result;
	}

	public static HttpClient.Result subscribeOnNewsTags(long[] tagIds, String userId, String userToken) {
		// When tagIds is null, only the two fixed items are sent, which posts a preference with no
		// tags.
		NameValueItem[] nvPairs = new NameValueItem[2+((tagIds != null) ? tagIds.length : 0)];
        nvPairs[0] = new NameValueItem("type", String.valueOf(3));
        nvPairs[1] = new NameValueItem("entity_name", "news");
		// Tag items follow the two fixed items
		for (int i = 0; i < ((tagIds != null) ? tagIds.length : 0); i++) {
	        nvPairs[i + 2] = new NameValueItem("tag_ids[" + String.valueOf(i) + "]", String.valueOf(tagIds[i]));
		}

		return HttpClient.execute(AppUrls.API_URL_V101 + "recommendation-system/preferences", 
				new NameValueRequestBody("POST",nvPairs, userId, userToken), new JsonObjectParser());
	}
}
