package ru.cymevo;

public class AppData {
    public static final String BASE_SCHEME = "https";
    public static final String BASE_DOMAIN = "service.example";

    public static final String PUSH_DOMAIN = "push.service.example";
    public static final String API_DOMAIN = "api.service.example";

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String API_URL = BASE_SCHEME + "://" + API_DOMAIN;
    /**
     * Push URL hardcodes http instead of using BASE_SCHEME, so changing the scheme leaves it
     * unaffected.
     */
    public static final String PUSH_URL = "http://"+PUSH_DOMAIN;

}
