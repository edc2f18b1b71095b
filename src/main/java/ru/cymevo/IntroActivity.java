/*
 * Shows a two-page first-run intro: page 0 asks about notifications, and page 1 offers social or
 * phone login with a privacy-policy link. Closing needs three flags to be true: intro finished,
 * data read and permissions checked. onFinish, onDataRead and onGetPermissionResult set them in
 * any order, and whichever finds the other two already set calls close(). If the user finishes
 * first, the pager is dropped and a loading splash with timers runs until the rest arrive. close()
 * records that the intro was shown, sends an install tracking event and returns RESULT_OK.
 */
package ru.cymevo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.paolorotolo.appintro.DefaultIndicatorController;
import com.github.paolorotolo.appintro.IndicatorController;

import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbOptionsHelper;
import ru.cymevo.fragment.BaseFragment;
import ru.cymevo.fragment.InternalBrowser;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.CustomLinkMovementMethod;
import ru.beldelix.IOnLinkClick;
import ru.beldelix.URLColorSpan;

/**
 * @brief Класс заставки приложения
 * @ingroup Activity
 * Заставка приложения
 */
public class IntroActivity extends StartActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, IFragmentInterface {

    /**
     * onNextButton treats reaching this index as the end of the intro, and the adapter reports it
     * as its page count.
     */
    static final int PAGE_COUNT = 2;

    /**
     * Set to null once the intro is finished, so later next-button clicks do nothing and
     * orientation changes take the splash path.
     */
    ViewPager pager;

    private IndicatorController mController;
    /**
     * These three flags gate close(): it runs only once all are true.
     */
    private boolean introFinished;
    private boolean dataRead;
    private boolean permissionsChecked;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content view is set, so it comes ahead of
        // super.onCreate and init().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // The result of checkPermissions seeds the flag, so when it returns true no permission
        // callback is awaited.
        permissionsChecked = checkPermissions();
        readData();
        init();
    }

    private void init(){
        setContentView(R.layout.intro);
        initController(PAGE_COUNT);
        initViewPager();
        initNextButton();
    }

    private void initNextButton(){
        View button = findViewById(R.id.intro_notifications_not_now_btn);
        button.setOnClickListener(this);
    }

    /**
     * If data and permissions are already settled this closes at once. Otherwise it switches to
     * the splash, clears pager and shows the loading text until onDataRead or
     * onGetPermissionResult completes the set.
     */
    void onFinish(){
        introFinished = true;
        if (dataRead && permissionsChecked){
            close();
        } else{
            initSplash();

            pager = null;
            TextView txt = (TextView) findViewById(R.id.data_loading_text);
            if (null != txt){
                txt.setText(R.string.data_loading);
            }
            startTimersAndAnimations();
        }
    }

    private void initViewPager(){
        pager = (ViewPager)findViewById(R.id.pager);
        // The activity is passed as click listener, so every button on both pages routes to
        // onClick.
        pager.setAdapter(new _PagerAdapter((_Application) getApplicationContext(), getSupportFragmentManager(), getLayoutInflater(), IntroActivity.this));
        pager.addOnPageChangeListener(this);
    }

    /**
     * While the pager exists, notifyDataSetChanged together with POSITION_NONE makes every page
     * re-inflate with the new orientation's resources. After the pager is cleared, the splash
     * handles orientation instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != pager){
            pager.getAdapter().notifyDataSetChanged();
        } else{
            showCityOnChangeOrientation(newConfig.orientation);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Builds the dot indicator inside R.id.indicator with count dots, using the white and grey dot
     * drawables.
     */
    private void initController(int count){
        mController = new DefaultIndicatorController();
        mController.newInstance(this, (LinearLayout) findViewById(R.id.indicator));
        mController.initialize(count, R.drawable.indicator_dot_white, R.drawable.indicator_dot_grey);
    }

    /**
     * Keeps the indicator dot in step with the visible page.
     */
    @Override
    public void onPageSelected(int position) {
        if (null != mController){
            mController.selectPosition(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Called from the base class once data is read, and closes only if the intro is finished and
     * permissions are settled.
     */
    @Override
    protected void onDataRead() {
        dataRead = true;
        if (introFinished && permissionsChecked){
            close();
        }
    }

    @Override
    protected void onGetPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onGetPermissionResult(requestCode, permissions, grantResults);
        // Permissions count as checked whatever the grant results are.
        permissionsChecked = true;
        if (introFinished && dataRead){
            close();
        }
    }

    private void close(){
        stopTimersAndAnimations();
        // Persists Config.intro_shown as true before finishing.
        Config.getSharedPreferences(IntroActivity.this).edit().putBoolean(Config.intro_shown, true).apply();
        TrackerEvent trackerEvent = new TrackerEvent(TrackerHelper.getTracker(getApplication()),"app","install");
        TrackerEventHelper.sendEventStatistics(trackerEvent);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Moves to the next page or ends the intro, and does nothing once pager is null. From page 0
     * (nextIndex 1) it records push as disabled unless already enabled, refreshes the login
     * buttons and advances. At nextIndex 2, equal to PAGE_COUNT, it calls onFinish.
     */
    private void onNextButton(View view){
        if (null == pager){
            return;
        }
        int nextIndex = pager.getCurrentItem() + 1;
        if (1 == nextIndex){
            if (!pushEnabled) {
                pushEnable(false);
            }
            refreshUserLoginPage((_Application) getApplicationContext(), ((_PagerAdapter)pager.getAdapter()).getUserLoginView(), this);
            pager.setCurrentItem(nextIndex);
        } else if (nextIndex == PAGE_COUNT){
            onFinish();
        } else{
            pager.setCurrentItem(nextIndex);
        }
    }

    /**
     * Login buttons map to type ids: vk 1, ok 2, fb 3, phone 4. The allow button enables push
     * before advancing, and not-now only advances.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.button_login_ok:
                onSocialLogin(2, view);
                break;
            case R.id.button_login_vk:
                onSocialLogin(1, view);
                break;
            case R.id.button_login_fb:
                onSocialLogin(3, view);
                break;
            case R.id.button_login_phone:
                onSocialLogin(4, view);
                break;
            case R.id.intro_notifications_allow_button:
                allowNotification(view);
                break;
            case R.id.intro_notifications_not_now_btn:
                onNextButton(view);
                break;
        }
    }

    /**
     * Forwards results to the authorization fragment found by its tag, so a login flow running
     * there receives them. Any exception it throws is swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fr = getSupportFragmentManager().findFragmentByTag(UserAuthorizationController.TAG);

        if (null != fr) {
            try {
                fr.onActivityResult(requestCode, resultCode, data);
            } catch (Throwable e) {
                //Ignored
            }
        }
    }

    /**
     * Stores the chosen type in GlobalContext before starting authorization inside
     * R.id.intro_frame. On error the exception goes to the tracker and then to the shared error
     * handling. On success the intro ends through onFinish.
     */
    private void onSocialLogin(int type, final View view){
        final _Application app = (_Application) getApplication();
        GlobalContext.setSocialNetAuthData(new SocialNetworkAuthData(type));
        UserAuthorizationHelper.doActionWithRestoreAuthorization(this, R.id.intro_frame, new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(SocialNetworkAuthData data, Throwable e) {
                if (null != e){
                    if (null == e){
                        e = new RuntimeException("Unexpected result in social network auth");
                    }
                    TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(app), e, false);

                    UserAuthorizationHelper.processAuthorizationError(e, null, IntroActivity.this);
                } else{
                    // phone authorization finishes immediately, others after a short delay
                    if (4 == data.socialNetworkId){
                        onFinish();
                    } else{
                        // The delayed call is posted through the clicked view's handler.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onFinish();
                            }
                        }, 600);
                    }
                }
            }
        });
    }

    /**
     * Shows login buttons according to options stored in the database. Phone defaults to off,
     * while Facebook and OK default to on. Facebook or OK is forced off when its app id string is
     * empty. VK always gets the listener, but its visibility stays as laid out. Each shown button
     * gets the listener, and each hidden one becomes GONE so it takes no space.
     */
    public static void refreshUserLoginPage(_Application application, View view, View.OnClickListener listener){
        int byPhone = DbOptionsHelper.getInt(application.getDbHelper().getWritableDatabase(), "authorization_by_phone", 0);
        int byFB = DbOptionsHelper.getInt(application.getDbHelper().getWritableDatabase(), "authorization_by_fb", 1);
        int byOK = DbOptionsHelper.getInt(application.getDbHelper().getWritableDatabase(), "authorization_by_ok", 1);

        if (true == TextUtils.isEmpty(application.getString(R.string.project_properties_social_net_fb_app_id))){
            byFB = 0;
        }
        if (true == TextUtils.isEmpty(application.getString(R.string.project_properties_social_net_ok_app_id))){
            byOK = 0;
        }


        view.findViewById(R.id.button_login_vk).setOnClickListener(listener);
        if (0 != byOK) {
            view.findViewById(R.id.button_login_ok).setOnClickListener(listener);
            view.findViewById(R.id.button_login_ok).setVisibility(View.VISIBLE);
        } else{
            view.findViewById(R.id.button_login_ok).setVisibility(View.GONE);
        }

        if (0 != byFB) {
            view.findViewById(R.id.button_login_fb).setOnClickListener(listener);
            view.findViewById(R.id.button_login_fb).setVisibility(View.VISIBLE);
        } else{
            view.findViewById(R.id.button_login_fb).setVisibility(View.GONE);
        }

        if (0 != byPhone) {
            view.findViewById(R.id.button_login_phone).setOnClickListener(listener);
            view.findViewById(R.id.button_login_phone).setVisibility(View.VISIBLE);
        } else{
            view.findViewById(R.id.button_login_phone).setVisibility(View.GONE);
        }
    }

    /**
     * Inflates page 0 (notifications) and every other position as the login page on demand. It
     * remembers the login view so the activity can refresh it. Returning POSITION_NONE from
     * getItemPosition makes notifyDataSetChanged rebuild all pages.
     */
    public static final class _PagerAdapter extends PagerAdapter{

        private final _Application application;
        private final View.OnClickListener listener;
        private LayoutInflater inflater;
        private View userLoginView;
        private final FragmentManager fragmentManager;

        public _PagerAdapter(_Application application, FragmentManager fragmentManager, LayoutInflater inflater, View.OnClickListener listener){
            this.application = application;
            this.inflater = inflater;
            this.listener = listener;
            this.fragmentManager = fragmentManager;
        }

        public void setInflater(LayoutInflater inflater){
            this.inflater = inflater;
        }

        public View getUserLoginView(){
            return userLoginView;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View layout;
            // The is_landscape resource decides whether the page icon is hidden, leaving room in
            // landscape.
            boolean isLandscape = inflater.getContext().getResources().getBoolean(R.bool.is_landscape);
            switch (position) {
                case 0: {
                    layout = inflater.inflate(R.layout.intro_notifications, null);
                    if (isLandscape){
                        layout.findViewById(R.id.intro_notification_icon).setVisibility(View.GONE);
                    }
                    layout.findViewById(R.id.intro_notifications_allow_button).setOnClickListener(listener);
                    break;
                }
                default:{
                    layout = inflater.inflate(R.layout.intro_social_login, null);
                    // Overwritten on each re-inflation, so it points at the newest login page.
                    userLoginView = layout;
                    if (isLandscape){
                        layout.findViewById(R.id.icon_login).setVisibility(View.GONE);
                    }
                    initPolicyLinkTextView(layout, fragmentManager);
                    refreshUserLoginPage(application, layout, listener);
                }
            }
            ((ViewPager) container).addView(layout, 0);
            // The view itself is the page key, which is what isViewFromObject compares against.
            return layout;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }



        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }


    }

    /**
     * These interface callbacks have no effect here, and onOpenFragment returns an empty title.
     */
    @Override
    public void onCloseFragment(BaseFragment baseFragment, CharSequence charSequence) {

    }

    @Override
    public CharSequence onOpenFragment(BaseFragment baseFragment, CharSequence charSequence) {
        return "";
    }

    /**
     * Turns the whole privacy text into one coloured link span. The custom movement method catches
     * the click and adds an InternalBrowser to R.id.container with a dark background and a
     * back-stack entry. It uses commitAllowingStateLoss, so the commit does not throw after state
     * is saved.
     */
    static void initPolicyLinkTextView(View layout, final FragmentManager fragmentManager){
        TextView offeraTextView = (TextView) layout.findViewById(R.id.social_network_auth_privacy_policy);
        offeraTextView.setClickable(true);
        offeraTextView.setLinksClickable(true);
        SpannableString spannableString = new SpannableString(offeraTextView.getText());
        URLColorSpan offeraUrlSpan = new URLColorSpan(AppUrls.PRIVATE_POLICY_URL, offeraTextView.getResources().getColor(R.color.auth_disclaimer), true);
        spannableString.setSpan(offeraUrlSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        offeraTextView.setMovementMethod(new CustomLinkMovementMethod(new IOnLinkClick() {
            @Override
            public void onLinkClick(URLSpan url, View view) {
                InternalBrowser internalBrowser = new InternalBrowser();
                internalBrowser.setInitBackgroundColor(0xFF333333);
                internalBrowser.setData(AppUrls.PRIVATE_POLICY_URL, ((TextView)view).getText());
                fragmentManager.beginTransaction().add(R.id.container, internalBrowser, "InternalBrowser").addToBackStack(null).commitAllowingStateLoss();
            }
        }));
        offeraTextView.setText(spannableString);
    }

    /**
     * Toggles between VISIBLE and GONE, so a hidden frame takes no layout space.
     */
    void showIntroView(boolean show){
        findViewById(R.id.intro_frame).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void showContainerView(boolean show){
        findViewById(R.id.container).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Pops an open fragment, such as the policy browser, first. The default back action runs only
     * when the back stack is empty.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0){
            fragmentManager.popBackStack();
        } else{
            super.onBackPressed();
        }
    }

    /**
     * Enables push, then advances exactly as the not-now button does.
     */
    private void allowNotification(View view){
        pushEnable(true);
        onNextButton(view);
    }
}
