/*
 * Holds the scheme, host names and application id. The API and push base URLs are built from them
 * by string concatenation when the class loads.
 */
package ru.cymevo;

public class AppData {
    public static final String BASE_SCHEME = "https";
    public static final String BASE_DOMAIN = "service.example";

    public static final String PUSH_DOMAIN = "push.service.example";
    public static final String API_DOMAIN = "api.service.example";

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String API_URL = BASE_SCHEME + "://" + API_DOMAIN;
    public static final String PUSH_URL = BASE_SCHEME + "://" + PUSH_DOMAIN;

}
