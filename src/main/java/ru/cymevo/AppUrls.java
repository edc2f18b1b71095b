/*
 * Derives the versioned API path prefixes and the push base from AppData's URLs, and adds a
 * privacy-policy page address.
 */
package ru.cymevo;

public class AppUrls {

    public static final String API_URL_AUTH_V101 = AppData.API_URL + "/api/v1auth/";
    public static final String API_URL_V1 = AppData.API_URL + "/api/v1/";
    public static final String API_URL_V101 = AppData.API_URL + "/api/v1_01/";
    public static final String PUSH_URL = AppData.PUSH_URL;

    public static final String PRIVATE_POLICY_URL = "http://portal.example/index-privacy.html";
}
