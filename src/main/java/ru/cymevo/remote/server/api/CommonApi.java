/*
 * Builds query-string requests against the versioned API root for entity change counts and for
 * deleted entities, runs them through HttpClient with a chosen parser, and turns the parsed output
 * into plain collections. The two count methods share one URL-building scheme: each input pair
 * becomes an indexed name and updated_at parameter. A response is used only when it is non-null,
 * has rc 0 and has non-null parseData. Otherwise the caller gets an empty map or list rather than
 * null.
 */
package ru.cymevo.remote.server.api;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.cymevo.AppUrls;
import ru.cymevo.data.Entity;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.CountEnhancedParser;
import ru.cymevo.parser.CountNewestParser;
import ru.cymevo.parser.EntityParser;
import ru.cymevo.parser.GenericArrayParser;

public class CommonApi {
	/**
	 * Takes (entity name, last known updated_at) pairs and returns a map from entity name to the
	 * parsed count pair. The timeout is narrowed from long to int before it is passed on.
	 */
	public static Map<String, Pair<String, Integer>> getCountNewest(Pair<String, Long>[] entityNames, long timeout) {
		Map<String, Pair<String, Integer>> result = new HashMap<String, Pair<String, Integer>>();
		
		// An empty input array returns an empty map without any network request.
		if (entityNames.length == 0) {
			return result;
		}
		
		StringBuilder uri = new StringBuilder(100);
		uri.append(AppUrls.API_URL_V101);
		uri.append("entities/count-newest");
		
		// The first parameter is prefixed with '?' and every later one with '&'. For example,
		// [("news",100),("events",200)] yields
		// "?entities[0][name]=news&entities[0][updated_at]=100&entities[1][name]=events&entities[1][updated_at]=200".
		// Names are appended as given, without encoding.
		char pref = '?';
		for (int i = 0; i < entityNames.length; i++) {
			uri.append(pref);
			uri.append("entities[");
			uri.append(i);
			uri.append("][name]=");
			uri.append(entityNames[i].first);
			uri.append('&');
			uri.append("entities[");
			uri.append(i);
			uri.append("][updated_at]=");
			uri.append(entityNames[i].second);
			pref = '&';
		}
		
		HttpClient.Result res = HttpClient.execute(uri.toString(), (int)timeout, true, new GenericArrayParser(new CountNewestParser()));
		if (res != null && res.rc == 0 && res.parseData != null) {
			// Items are keyed by their first element, so if two items share a name, the later one
			// replaces the earlier one.
			for (Pair<String, Integer> item : (ArrayList<Pair<String, Integer>>)res.parseData) {
				result.put(item.first, item);
			}
		}
		return result;
	}
	
	/**
	 * Same request shape as getCountNewest, but it targets the count-enhanced endpoint, and each
	 * parsed value carries a pair of integers instead of one.
	 */
	public static Map<String, Pair<String, Pair<Integer, Integer>>> getCountEnhanced(Pair<String, Long>[] entityNames, long timeout) {
		Map<String, Pair<String, Pair<Integer, Integer>>> result = new HashMap<String, Pair<String, Pair<Integer, Integer>>>();
		
		if (entityNames.length == 0) {
			return result;
		}
		
		StringBuilder uri = new StringBuilder(100);
		uri.append(AppUrls.API_URL_V101);
		uri.append("entities/count-enhanced");
		
		char pref = '?';
		for (int i = 0; i < entityNames.length; i++) {
			uri.append(pref);
			uri.append("entities[");
			uri.append(i);
			uri.append("][name]=");
			uri.append(entityNames[i].first);
			uri.append('&');
			uri.append("entities[");
			uri.append(i);
			uri.append("][updated_at]=");
			uri.append(entityNames[i].second);
			pref = '&';
		}
		
		HttpClient.Result res = HttpClient.execute(uri.toString(), (int)timeout, true, new GenericArrayParser(new CountEnhancedParser()));
		if (res != null && res.rc == 0 && res.parseData != null) {
			for (Pair<String, Pair<Integer, Integer>> item : (ArrayList<Pair<String, Pair<Integer, Integer>>>)res.parseData) {
				result.put(item.first, item);
			}
		}
		return result;
	}
	
	/**
	 * Fetches one page of deleted entities of the given type, changed after updatedAt and sorted
	 * by updated_at. entityType indexes entityMethods, so valid values run from 0 to 10. Some
	 * indices map to the same path segment: 4 and 9, and 7 and 10.
	 */
	public static ArrayList<Entity> getDeletedEntities( int entityType, int page, int perPage, long updatedAt, long timeout) {
		String[] entityMethods = {"organizations", "events", "actions", "news", "organization_ratings",
				"buttons", "categories", "organization_bg_colors", "options", "organization_ratings",
				"organization_bg_colors"
		};
		
		// A type index of 11 or more throws instead of building a URL.
		if (entityMethods.length <= entityType) {
			throw new RuntimeException("Unknown entity type");
		}
		
		StringBuilder uri = new StringBuilder(100);
        uri.append(AppUrls.API_URL_V101);
        uri.append(entityMethods[entityType]);
        uri.append("/deleted");
        uri.append("?updated_at=gt:");
        uri.append(updatedAt);
        uri.append("&per-page=");
        uri.append(perPage);
        uri.append("&page=");
        uri.append(page);
        uri.append("&sort=updated_at");
        
        HttpClient.Result res = HttpClient.execute(uri.toString(), (int)timeout, true, new GenericArrayParser(new EntityParser(entityType)));
        ArrayList<Entity> result = null;
        // A failed call, missing data, or a response that reports a page below the one requested
        // (for example, page 3 reported when page 4 was asked for) all yield an empty list instead
        // of null.
        if (res == null || res.rc != 0 || res.parseData == null || (res.currentPageParsed && res.currentPage < page)) {
        	result = new ArrayList<Entity>();
        } else {
        	result = (ArrayList<Entity>)res.parseData;
        }
        return result;
	}
}
