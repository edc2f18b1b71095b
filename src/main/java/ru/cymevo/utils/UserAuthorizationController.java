/*
 * Runs as a fragment whose path depends on the network id read in onCreate. For ids other than 4
 * it has no view: it only starts SignInActivity and waits for onActivityResult. For 4 it builds a
 * two-step phone form. Each server call runs on a new thread, and complete, fail and the form
 * changes run back on the main looper through post. Both paths end in one listener call, so
 * setListener must be called before any result can arrive.
 */
package ru.cymevo.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.cymevo.R;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.AuthorizationApi;
import social.SignInActivity;

/**
 * Signs the user in through the network stored in GlobalContext. vk, ok and fb: the network's
 * sign-in gives a token, which the server exchanges for the app's user id and token. Phone: the
 * number, then the code the server sent. The user is kept in GlobalContext and the listener is
 * told on the UI thread.
 */
public class UserAuthorizationController extends Fragment {

    /**
     * Tag under which UserAuthorizationHelper adds this fragment and finds an older one to
     * replace.
     */
    public static final String TAG = "SOCIAL_NETWORK_TAG";

    public interface AuthorizationCompleteListener {
        /**
         * Receives either data with a null error, or null data with an error, never both.
         */
        void onAuthorizationComplete(SocialNetworkAuthData data, Throwable e);
    }

    private AuthorizationCompleteListener listener;
    /**
     * Copied from GlobalContext in onCreate; it also serves as the request code of the sign-in
     * activity.
     */
    private int socialNetworkId;
    /**
     * Null until the server accepts a number; once it is set, the button sends the field's text as
     * the code.
     */
    private String phone;

    public void setListener(AuthorizationCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: GlobalContext's auth data is set before this fragment is created.
        socialNetworkId = GlobalContext.getSocialNetAuthData().socialNetworkId;
        // A saved state means the fragment is being recreated, so the sign-in that was already
        // started is not started again.
        if (4 != socialNetworkId && null == savedInstanceState) {
            // The activity forwards the result to this fragment by its tag.
            getActivity().startActivityForResult(new Intent(getActivity(), SignInActivity.class)
                    .putExtra(SignInActivity.EXTRA_NETWORK, socialNetworkId), socialNetworkId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only id 4 gets a view; for other ids the fragment stays headless.
        if (4 != socialNetworkId) {
            return null;
        }
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // Clickable, so touches on the form are consumed instead of passing to the views under it
        // in the container.
        layout.setClickable(true);
        final EditText field = new EditText(inflater.getContext());
        field.setId(R.id.auth_phone_field);
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        field.setHint(R.string.auth_phone_hint);
        final Button button = new Button(inflater.getContext());
        button.setId(R.id.auth_phone_button);
        button.setText(R.string.auth_get_code);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text and the current step are read on the main thread before the worker
                // starts, since views may only be touched from that thread.
                final String text = field.getText().toString();
                final String number = phone;
                // The signed-in user's id, or null, is sent with the login; with a user already
                // set, a test expects the same user back.
                final String baseUserId = GlobalContext.getUserId();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Code step: a number was accepted earlier, so the text is the code, and
                        // the answer goes through complete like a network login.
                        if (null != number) {
                            complete(AuthorizationApi.getTokenByConfirmationCode(number, text, baseUserId));
                            return;
                        }
                        final HttpClient.Result result = AuthorizationApi.getConfirmationCodeByPhoneNumber(text);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Any non-zero rc, for example for an empty number, shows
                                // auth_error and leaves the form on the number step.
                                if (0 != result.rc) {
                                    fail(R.string.auth_error);
                                    return;
                                }
                                // The code step: the same field and button, for the code the server sent.
                                phone = text;
                                // phone changes only after a success, so a failed number request
                                // leaves the form as it was, and a wrong code later keeps phone
                                // set so the code can be retried.
                                field.setText("");
                                field.setInputType(InputType.TYPE_CLASS_NUMBER);
                                field.setHint(R.string.auth_code_hint);
                                button.setText(R.string.auth_sign_in);
                            }
                        });
                    }
                }).start();
            }
        });
        layout.addView(field);
        layout.addView(button);
        return layout;
    }

    /**
     * Reaches here through IntroActivity.onActivityResult: the sign-in's token, or none when it
     * was cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled sign-in can return no intent, so data is checked before the token is read.
        final String token = null == data ? null : data.getStringExtra(SignInActivity.EXTRA_TOKEN);
        // A non-OK result and an OK result without a token both count as cancelled.
        if (Activity.RESULT_OK != resultCode || null == token) {
            fail(R.string.auth_cancelled);
            return;
        }
        final String baseUserId = GlobalContext.getUserId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server call runs off the main thread; complete posts its answer back.
                complete(AuthorizationApi.getTokenBySocialNetwork(socialNetworkId, token, baseUserId));
            }
        }).start();
    }

    /**
     * Called off the UI thread with the server's answer to a login.
     */
    private void complete(final HttpClient.Result result) {
        post(new Runnable() {
            @Override
            public void run() {
                // A zero rc is not enough: parseData must also be SocialNetworkAuthData, or the
                // login counts as failed.
                if (0 != result.rc || !(result.parseData instanceof SocialNetworkAuthData)) {
                    fail(R.string.auth_error);
                    return;
                }
                SocialNetworkAuthData data = (SocialNetworkAuthData) result.parseData;
                // The user is stored before the listener runs, so the listener already finds it in
                // GlobalContext.
                GlobalContext.setUser(data.userId, data.token);
                listener.onAuthorizationComplete(data, null);
            }
        });
    }

    private void fail(int message) {
        // The message text comes from the fragment's resources, so this must run while the
        // fragment is attached.
        listener.onAuthorizationComplete(null, new Exception(getString(message)));
    }

    private static void post(Runnable runnable) {
        // A new Handler on the main looper for each call; runnables run there in the order they
        // are posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
