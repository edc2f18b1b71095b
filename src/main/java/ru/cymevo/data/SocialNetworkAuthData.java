package ru.cymevo.data;

/**
 * The network a login goes through (vk 1, ok 2, fb 3, phone 4) and, once the server answered,
 * the app's user id and token.
 */
public class SocialNetworkAuthData {
    public int socialNetworkId;
    public String userId;
    public String token;

    public SocialNetworkAuthData(int type) {
        socialNetworkId = type;
    }
}
