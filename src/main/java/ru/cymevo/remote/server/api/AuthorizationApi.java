/*
 * Calls the server's auth endpoint to sign in with a social-network token or with a phone number
 * and a confirmation code, and to read or set the user's name. Every call passes its result
 * through processResult. processResult sends one analytics event named after the authorization
 * type when rc is 0 and returns the result unchanged, including null.
 */
package ru.cymevo.remote.server.api;

import ru.cymevo.network.HttpClient;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.SocialNetworkAuthParser;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.NameValueItem;

public class AuthorizationApi {

    public static HttpClient.Result getTokenBySocialNetwork(int social_network_id, String social_token, String base_user_id) {

        // String.valueOf turns a null social_token into the text "null". The third slot is null
        // when base_user_id is null or empty.
        NameValueItem request_data[] = new NameValueItem[]{
                new NameValueItem("social_network_id", String.valueOf(social_network_id)),
                new NameValueItem("social_token", String.valueOf(social_token)),
                true == isPresent(base_user_id) ? new NameValueItem("base_user_id", base_user_id) : null
        };
        NameValueRequestBody request = new NameValueRequestBody("POST", request_data);
        String url = "https://api.city-app.example/api/v1auth/auth";
        HttpClient.Result result = HttpClient.execute(url, 10000, 30000, request, new SocialNetworkAuthParser());
        return processResult(social_network_id, result);
    }

    // Authorization type 4 is the phone number
    public static HttpClient.Result getConfirmationCodeByPhoneNumber(String phone) {

        NameValueItem request_data[] = new NameValueItem[]{
                new NameValueItem("social_network_id", String.valueOf(4)),
                new NameValueItem("phone", String.valueOf(phone))
        };
        // Asking for a code uses a JsonObjectParser, not SocialNetworkAuthParser, because no token
        // is returned yet; the token comes from getTokenByConfirmationCode.
        NameValueRequestBody request = new NameValueRequestBody("POST", request_data);
        String url = "https://api.city-app.example/api/v1auth/auth";
        HttpClient.Result result = HttpClient.execute(url, 20000, request, new JsonObjectParser());
        return processResult(4, result);
    }

    public static HttpClient.Result getTokenByConfirmationCode(String phone, String code, String base_user_id) {

        NameValueItem request_data[] = new NameValueItem[]{
                new NameValueItem("social_network_id", String.valueOf(4)),
                new NameValueItem("phone", String.valueOf(phone)),
                new NameValueItem("code", String.valueOf(code)),
                true == isPresent(base_user_id) ? new NameValueItem("base_user_id", base_user_id) : null
        };
        NameValueRequestBody request = new NameValueRequestBody("POST", request_data);
        String url = "https://api.city-app.example/api/v1auth/auth";
        HttpClient.Result result = HttpClient.execute(url, 20000, request, new SocialNetworkAuthParser());
        return processResult(4, result);
    }

    public static HttpClient.Result putUserName(String user_id, String user_token, String first_name, String last_name) {

        NameValueItem request_data[] = new NameValueItem[]{
                new NameValueItem("social_network_id", String.valueOf(4)),
                new NameValueItem("user_id", String.valueOf(user_id)),
                new NameValueItem("token", String.valueOf(user_token)),
                new NameValueItem("first_name", String.valueOf(first_name)),
                new NameValueItem("last_name", String.valueOf(last_name))
        };
        // The id and token go both as form fields and to the request body.
        NameValueRequestBody request = new NameValueRequestBody("PUT", request_data, user_id, user_token);
        String url = "https://api.city-app.example/api/v1auth/auth";
        HttpClient.Result result = HttpClient.execute(url, 20000, request, new JsonObjectParser());
        return processResult(4, result);
    }

    public static HttpClient.Result getUserName(String user_id, String user_token) {

        NameValueRequestBody request = new NameValueRequestBody("GET", null, user_id, user_token);
        // The id and token are concatenated raw into the query string without URL encoding, and
        // they are also handed to the request body.
        String url = "https://api.city-app.example/api/v1auth/auth" + "?social_network_id=4" + "&user_id=" + user_id + "&token=" + user_token;
        HttpClient.Result result = HttpClient.execute(url, 20000, request, new JsonObjectParser());
        return processResult(4, result);
    }


    private static HttpClient.Result processResult(int aMyCityAuthorizationType, HttpClient.Result result) {
        if(result != null && result.rc == 0) {
            // The event is sent only for rc 0, with category "app" and action "auth", and a label
            // from the type, e.g. 4 gives "PHONE".
            TrackerEvent tracker_event = new TrackerEvent(TrackerHelper.getTracker(GlobalContext.getApplication()), "app", "auth", mycityAuthorizationType2mycityAuthorizationTypeString(aMyCityAuthorizationType));
            TrackerEventHelper.sendEventStatistics(tracker_event);
        }
        return result;
    }

    private static boolean isPresent(String string) {
        return string != null && !string.isEmpty();
    }

    private static String mycityAuthorizationType2mycityAuthorizationTypeString(int mycityAuthorizationType) {
        // An unmapped type leaves the label as the empty string.
        String mycityAuthorizationTypeString = "";
        switch (mycityAuthorizationType) {
            case 4:
                mycityAuthorizationTypeString = "PHONE";
                break;
            case 1:
                mycityAuthorizationTypeString = "VK";
                break;
            case 2:
                mycityAuthorizationTypeString = "OK";
                break;
            case 3:
                mycityAuthorizationTypeString = "FB";
                break;
        }
        return mycityAuthorizationTypeString;
    }
}
