/*
 * Robolectric tests that drive IntroActivity through its pages and logins. They cover the
 * notification page's buttons and stored push choice, the page dots, and the login buttons read
 * from the options table. They also cover the privacy policy text and link, closing with RESULT_OK
 * once data is read and location is answered, and signing in through a network or by phone against
 * the API server started by Fixtures.server. Background work posts to the main looper, so tests
 * idle it after each click and use Fixtures.waitFor, which polls up to 500 times, 10 ms apart.
 */
package ru.cymevo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.AuthorizationApi;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import social.SignInActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private ActivityController<IntroActivity> controller;
    private IntroActivity activity;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    private void start() {
        // setup runs create, start and resume and makes the activity visible; idling then runs
        // what those steps posted.
        controller = Robolectric.buildActivity(IntroActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int dot(int index) {
        ImageView dot = (ImageView) ((LinearLayout) view(R.id.indicator)).getChildAt(index);
        // The resource the dot's drawable was made from: white marks the current page, grey the
        // others.
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        // Idling after the click runs the work the click posted before any assert.
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a row into the options table of the app's database; as
     * loginButtonsFollowTheOptionsTable shows, the change takes effect once the not-now button
     * moves to the login page.
     */
    private void setOption(String name, int value) {
        ((_Application) activity.getApplication()).getDbHelper().getWritableDatabase().execSQL("INSERT INTO options (name, value) VALUES (?, ?)", new Object[]{name, value});
    }

    private boolean pushStored() {
        // Defaults to true, so a missing key reads as push on.
        return Config.getSharedPreferences(activity).getBoolean(Config.push_enable, true);
    }

    @Test
    public void opensOnFirstPageWithDotsAndHidesIconsInLandscape() {
        start();
        assertEquals(0, ((ViewPager) view(R.id.pager)).getCurrentItem());
        // Two pages give two dots, the first one white.
        assertEquals(2, ((LinearLayout) view(R.id.indicator)).getChildCount());
        assertEquals(R.drawable.indicator_dot_white, dot(0));
        assertEquals(R.drawable.indicator_dot_grey, dot(1));
        assertEquals(View.VISIBLE, view(R.id.intro_notification_icon).getVisibility());

        // Landscape must hide the notification and login icons.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.intro_notification_icon).getVisibility());
        assertEquals(View.GONE, view(R.id.icon_login).getVisibility());
    }

    @Test
    public void notNowStoresPushOffAndShowsLoginPage() {
        start();
        click(R.id.intro_notifications_not_now_btn);
        // Not now stores push off and moves to page 1, swapping the dot colours.
        assertFalse(pushStored());
        assertEquals(1, ((ViewPager) view(R.id.pager)).getCurrentItem());
        assertEquals(R.drawable.indicator_dot_grey, dot(0));
        assertEquals(R.drawable.indicator_dot_white, dot(1));
    }

    @Test
    public void allowStoresPushOnAndAdvances() {
        start();
        click(R.id.intro_notifications_allow_button);
        assertTrue(pushStored());
        assertEquals(1, ((ViewPager) view(R.id.pager)).getCurrentItem());
    }

    @Test
    public void loginButtonsFollowTheOptionsTable() {
        start();
        assertEquals(View.VISIBLE, view(R.id.button_login_vk).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_login_ok).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_login_fb).getVisibility());
        // By default the phone button is hidden and the three network buttons are shown.
        assertEquals(View.GONE, view(R.id.button_login_phone).getVisibility());

        // Phone on and ok off must show once the login page opens, even though the activity has
        // already started.
        setOption("authorization_by_phone", 1);
        setOption("authorization_by_ok", 0);
        click(R.id.intro_notifications_not_now_btn);
        assertEquals(View.GONE, view(R.id.button_login_ok).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_login_fb).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_login_phone).getVisibility());
    }

    /** The policy text has the height it measures and is drawn in full, once scrolled into view. */
    private void assertPolicyShown() {
        // Idling a second lets pending layout and delayed work finish before the text is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        // Draws the whole window into a bitmap of its size, so the text is actually drawn.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        TextView policy = (TextView) view(R.id.social_network_auth_privacy_policy);
        int height = policy.getHeight();
        // Measured again at its own width with unlimited height, the text must need exactly its
        // laid-out height, so no line is cut off.
        policy.measure(View.MeasureSpec.makeMeasureSpec(policy.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(policy.getMeasuredHeight(), height);
        // Scrolls the text into view at once; its visible part must then be its full height.
        policy.requestRectangleOnScreen(new Rect(0, 0, policy.getWidth(), height), true);
        Rect shown = new Rect();
        assertTrue(policy.getGlobalVisibleRect(shown));
        assertEquals(height, shown.height());
    }

    @Test
    public void policyLinkOpensInternalBrowserAndBackClosesIt() {
        start();
        setOption("authorization_by_phone", 1);
        click(R.id.intro_notifications_not_now_btn);
        assertPolicyShown();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // The same must hold after turning to landscape.
        assertPolicyShown();
        TextView policy = (TextView) view(R.id.social_network_auth_privacy_policy);
        // An up event at (1, 1) goes through the text's movement method, which is how a tap on the
        // link is delivered; the test expects the link to lie there.
        policy.getMovementMethod().onTouchEvent(policy, (Spannable) policy.getText(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment browser = activity.getSupportFragmentManager().findFragmentByTag("InternalBrowser");
        // The link opens a browser fragment tagged "InternalBrowser" that loads the policy URL.
        assertEquals(AppUrls.PRIVATE_POLICY_URL, shadowOf((WebView) browser.getView()).getLastLoadedUrl());

        // The first back press only closes the browser; the second one finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("InternalBrowser"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private Callable<Boolean> dataRead() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Fixtures.reset clears lastApkVersion, so this waits for a fresh data read by the
                // activity.
                return null != GlobalContext.getRootData().lastApkVersion;
            }
        };
    }

    private void startReady() throws Exception {
        // Granting location first lets the activity close without waiting for a permission answer,
        // which showsLoadingSplashUntilPermissionIsAnswered contrasts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        Fixtures.waitFor(dataRead());
    }

    private java.util.List<Map<String, String>> hits() {
        // The app's single tracker from TrackerHelper, which keeps the hits sent to it.
        return TrackerHelper.getTracker(activity.getApplication()).hits;
    }

    private Map<String, String> lastHit() {
        return hits().get(hits().size() - 1);
    }

    private Callable<Boolean> finishing() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    @Test
    public void closesWithResultOkOnceFinishedReadAndAnswered() throws Exception {
        startReady();
        click(R.id.intro_notifications_not_now_btn);
        // Two presses of not now take the intro past both pages; with data read and location
        // granted, it finishes at once with RESULT_OK.
        click(R.id.intro_notifications_not_now_btn);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(Config.getSharedPreferences(activity).getBoolean(Config.intro_shown, false));
        // The last hit is the install event: category app, action install.
        assertEquals("app/install", lastHit().get("category") + "/" + lastHit().get("action"));
    }

    @Test
    public void showsLoadingSplashUntilPermissionIsAnswered() throws Exception {
        start();
        Fixtures.waitFor(dataRead());
        click(R.id.intro_notifications_not_now_btn);
        click(R.id.intro_notifications_not_now_btn);
        // Without location granted, the intro holds on the loading splash instead of finishing.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.data_loading), ((TextView) view(R.id.data_loading_text)).getText().toString());
        assertNotNull(view(R.id.splash_loading).getAnimation());

        // Answering request 1 with result 0, granted, lets it finish and stops the splash
        // animation.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(view(R.id.splash_loading).getAnimation());
    }

    /** Signs in with the account through the network's sign-in that the button starts. */
    private void signIn(int button, String account) {
        click(button);
        // The intent the login button started for a result, which carries the network id to
        // SignInActivity.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        SignInActivity network = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        ((TextView) network.findViewById(android.R.id.input)).setText(account);
        network.findViewById(android.R.id.button1).performClick();
        // The sign-in's result goes back to the intro activity, which passes it on to the
        // controller's onActivityResult.
        shadowOf(activity).receiveResult(signIn, shadowOf(network).getResultCode(), shadowOf(network).getResultIntent());
    }

    @Test
    public void signsInThroughNetworkAndClosesAfterDelay() throws Exception {
        // Starts the server on empty records.
        Fixtures.server("{}");
        startReady();
        click(R.id.intro_notifications_not_now_btn);
        signIn(R.id.button_login_vk, "anna");
        // The user id is set on the main thread by complete once the server answers.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return null != GlobalContext.getUserId();
            }
        });
        // Signed in but not yet closed: the intro waits before finishing, and within 600 ms of
        // looper time it does finish.
        assertFalse(activity.isFinishing());
        assertEquals("VK", lastHit().get("label"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.isFinishing());

        // The same network account is the same user; put and get of its name round-trip.
        HttpClient.Result again = AuthorizationApi.getTokenBySocialNetwork(1, "VK-anna", null);
        // A repeat login from the test thread with network 1 and token "VK-anna" must return the
        // user id already stored.
        assertEquals(GlobalContext.getUserId(), ((ru.cymevo.data.SocialNetworkAuthData) again.parseData).userId);
        assertEquals(0, AuthorizationApi.putUserName(GlobalContext.getUserId(), GlobalContext.getUserToken(), "Анна", "Петрова").rc);
        JSONObject name = (JSONObject) AuthorizationApi.getUserName(GlobalContext.getUserId(), GlobalContext.getUserToken()).parseData;
        assertEquals("Анна Петрова", name.getString("first_name") + " " + name.getString("last_name"));
        // A wrong token is refused with rc 401.
        assertEquals(401, AuthorizationApi.getUserName(GlobalContext.getUserId(), "wrong").rc);
    }

    @Test
    public void secondNetworkJoinsTheSignedInUser() throws Exception {
        Fixtures.server("{'users':[{'id':1,'token':'t1'}]}");
        // A user is signed in before the intro starts, so the login sends that id as the base
        // user.
        GlobalContext.setUser("1", "t1");
        start();
        // The user id is already set, so the wait is on a new tracker hit instead.
        final int before = hits().size();
        signIn(R.id.button_login_fb, "anna");
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hits().size() > before;
            }
        });
        assertEquals("FB", lastHit().get("label"));
        // Joining keeps the existing user id and token.
        assertEquals("1", GlobalContext.getUserId());
        assertEquals("t1", GlobalContext.getUserToken());
    }

    @Test
    public void cancelledSignInIsReportedAndIntroStays() throws Exception {
        startReady();
        click(R.id.button_login_fb);
        // A canceled result with no intent, which the controller treats as cancelled.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The auth_cancelled message is shown in a dialog, and the intro stays open.
        assertEquals(activity.getString(R.string.auth_cancelled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    private String typeAndSend(String text) {
        ((TextView) view(R.id.auth_phone_field)).setText(text);
        click(R.id.auth_phone_button);
        return text;
    }

    /** The login error dialog shows, then is cleared for the next one. */
    private void assertErrorShown() throws Exception {
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled because the error arrives from a background thread through the main
                // looper.
                return null != ShadowAlertDialog.getLatestAlertDialog();
            }
        });
        assertEquals(activity.getString(R.string.auth_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Reset so that the next wait does not find this dialog.
        ShadowAlertDialog.reset();
    }

    @Test
    public void signsInByPhoneWithServerCodeAndRefusesEmptyNumberAndWrongCode() throws Exception {
        Fixtures.server("{}");
        startReady();
        setOption("authorization_by_phone", 1);
        click(R.id.intro_notifications_not_now_btn);
        click(R.id.button_login_phone);
        // An empty number gets a non-zero rc, which shows the error.
        typeAndSend("");
        assertErrorShown();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured while the number is sent, since the code is read back from the
        // printed line.
        System.setOut(new PrintStream(printed, true));
        try {
            typeAndSend("+79990001122");
            Fixtures.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The button reading auth_sign_in marks the switch to the code step.
                    return ((TextView) view(R.id.auth_phone_button)).getText().equals(activity.getString(R.string.auth_sign_in));
                }
            });
        } finally {
            // Restored in finally, so a failed wait does not leave output captured.
            System.setOut(console);
        }
        typeAndSend("wrong");
        assertErrorShown();
        // The wrong code is also reported as a non-fatal exception hit.
        assertEquals("false", lastHit().get("fatal"));
        assertFalse(activity.isFinishing());

        // The code is the digits printed after the number and a colon.
        Matcher code = Pattern.compile("\\+79990001122: (\\d+)").matcher(printed.toString());
        assertTrue(code.find());
        typeAndSend(code.group(1));
        Fixtures.waitFor(finishing());
        // The phone login's event is the next-to-last hit, labelled PHONE.
        assertEquals("PHONE", hits().get(hits().size() - 2).get("label"));
    }
}
