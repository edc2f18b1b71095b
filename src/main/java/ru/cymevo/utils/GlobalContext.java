/*
 * Static holder for state read from anywhere in the app. The getters for the application, version,
 * login data and user return null until their setters run, while getRootData always returns the
 * same RootData object.
 */
package ru.cymevo.utils;

import android.app.Application;

import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.data.SocialNetworkAuthData;

/**
 * What the whole app shares: the application, its installed version, the start data, the login
 * under way and the signed-in user.
 */
public class GlobalContext {

    public static class RootData {
        /**
         * volatile, so a value written by a background thread is seen by threads that poll it,
         * such as the tests waiting for it to become non-null.
         */
        public volatile ApplicationVersion lastApkVersion;
    }

    private static Application application;
    private static ApplicationVersion applicationVersion;
    private static final RootData rootData = new RootData();
    private static SocialNetworkAuthData socialNetAuthData;
    /**
     * volatile, because the login controller writes them on the main thread while other threads
     * read them.
     */
    private static volatile String userId;
    private static volatile String userToken;

    public static void init(Application app, ApplicationVersion version) {
        application = app;
        applicationVersion = version;
    }

    public static Application getApplication() {
        return application;
    }

    public static ApplicationVersion getApplicationVersion() {
        return applicationVersion;
    }

    public static RootData getRootData() {
        return rootData;
    }

    public static SocialNetworkAuthData getSocialNetAuthData() {
        return socialNetAuthData;
    }

    public static void setSocialNetAuthData(SocialNetworkAuthData data) {
        socialNetAuthData = data;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getUserToken() {
        return userToken;
    }

    public static void setUser(String id, String token) {
        userId = id;
        userToken = token;
    }
}
