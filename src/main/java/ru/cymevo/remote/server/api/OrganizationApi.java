/*
 * Submits a new organization as a multipart POST. postOrganizationRequest collects fixed fields
 * into a growable list, then the two helpers append indexed phone and category items. The list is
 * then converted to an array and sent with the request's images and the caller's app id and user
 * token.
 */
package ru.cymevo.remote.server.api;

import java.util.ArrayList;

import ru.cymevo.AppUrls;
import ru.cymevo.data.OrganizationRequest;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.beldelix.NameValueItem;

public class OrganizationApi {
	public static HttpClient.Result postOrganizationRequest(OrganizationRequest organizationRequest, String appId, String userToken) {
		ArrayList<NameValueItem> nvl = new ArrayList<NameValueItem>();

		// A null email is replaced by a fixed address, so the email field is always present.
		if (organizationRequest.email != null) {
			nvl.add(new NameValueItem("email", organizationRequest.email));
		} else {
			nvl.add(new NameValueItem("email", "nomail@mail.com"));
		}
        
		nvl.add(new NameValueItem("title", organizationRequest.name));
        
		nvl.add(new NameValueItem("lat", organizationRequest.latitude));
		nvl.add(new NameValueItem("lon", organizationRequest.longitude));
        
		nvl.add(new NameValueItem("platform_name", "Android"));
        
		nvl.add(new NameValueItem("address", organizationRequest.address));
        
		nvl.add(new NameValueItem("site", organizationRequest.site));
        
		addPhones(organizationRequest, nvl);
		
		addCategories(organizationRequest, nvl);
		
		NameValueItem[] nvPairs = nvl.toArray(new NameValueItem[nvl.size()]);
		
		FileRequestBody rb = new FileRequestBody("POST", nvPairs, organizationRequest.images, appId, userToken); 
		
		return HttpClient.execute(AppUrls.API_URL_V101 + "organizations", rb, new JsonObjectParser());
	}

	/**
	 * Appends one item per category with 1-based keys: two categories give categories[1] and
	 * categories[2]. The categories array must be non-null.
	 */
	static void addCategories(OrganizationRequest organizationRequest,
			ArrayList<NameValueItem> nvl) {
		for (int i = 0; i < organizationRequest.categories.length; i++) {
			nvl.add(new NameValueItem("categories[" + Integer.toString(i+1) + "]", Long.toString(organizationRequest.categories[i])));
		}
	}

	/**
	 * Appends phones with 0-based keys such as phones[0][phone], unlike the 1-based category keys.
	 * The phones array must be non-null.
	 */
	static void addPhones(OrganizationRequest organizationRequest,
			ArrayList<NameValueItem> nvl) {
		for (int i = 0; i < organizationRequest.phones.length; i++) {
			nvl.add(new NameValueItem("phones[" + Integer.toString(i) + "][phone]", organizationRequest.phones[i]));
		}
	}

}
