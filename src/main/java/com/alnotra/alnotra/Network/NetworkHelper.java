/*
 * Builds and sends the app's server traffic and loads its images. Server URLs come from
 * SERVER_BASE, which an optional system property can override. The logged-in API token sits in one
 * static field shared by every instance; the constructor loads it from PreferencesManager, and
 * setApiToken or userLogOut change it. The Volley request builders add version, device and
 * language fields to JSON bodies, and turn a response that carries an "error" key, or a transport
 * failure, into NetworkCallback.error. Most instance methods pass the shared queue to a
 * per-feature sub-helper. The image methods choose among several loaders and keep a local file
 * cache keyed by URL or video id.
 */
package com.alnotra.alnotra.Network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.SearchOptionDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.AppTimeZone;
import com.alnotra.alnotra.Model.CounselingSheet;
import com.alnotra.alnotra.Model.Gender;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Model.VersantTrainingPart;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelperSubs.AnnouncementNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.LearningVideoNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.LessonNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.MemoNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.PageNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.PaymentNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.ReservationNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.SmsAuthNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.SpeakingTestNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.TeacherNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.TextBookNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.TwilioNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.UsersNetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelperSubs.WordbookNetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.ImageUtils;
import com.alnotra.alnotra.Util.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {
    static final String URL_APP_INDEXING_APP = "android-app://com.alnotra.alnotra";
    public static final String URL_APP_INDEXING_WEB = "https://alnotra.net/";
    public static final String URL_API_TOKEN = "token=";
    public static final String TRANSLATE_SRC_LESSON = "lesson";
    public static final String TRANSLATE_SRC_MESSAGE = "message";
    public static final String TRANSLATE_SRC_TEACHER_DETAIL = "detail_page";

    //for socket
    public static String SOCKET_HOST = "socket.alnotra.net";
    /**
     * SOCKET_HOST, SOCKET_PORT_NUMBER and SOCKET_URL are not final. requestPortInfo reassigns them
     * from each port/info response, so code that reads them sees the values from the latest
     * successful call, or these defaults if none has finished yet.
     */
    public static int SOCKET_PORT_NUMBER = 3000;
    /**
     * Built once at class load from the two default values. Changing SOCKET_HOST or
     * SOCKET_PORT_NUMBER alone does not update this string; requestPortInfo rebuilds it after it
     * changes either one.
     */
    public static String SOCKET_URL = "https://" + SOCKET_HOST + ":" + SOCKET_PORT_NUMBER;
    public static final String SOCKET_CHIVOX_URL = "https://socket.alnotra.net:3001";

    /**
     * Sent as api_version in JSON bodies. createGetRequest always writes it, replacing any value
     * the caller set. createPostRequest(JSONObject) writes it only when the key is absent, and
     * only for URLs that contain SERVER_HOST.
     */
    public static final int API_VERSION = 29;

    //for device_type field
    public static final int DEVICE_CODE_ANDROID = 2;
    /**
     * getDeviceType picks between the Android and Kindle codes from BUILD_TYPE, and the code is
     * sent as device_type. addRequireDataToUrl always appends the Android code as deviceType,
     * whatever the build.
     */
    public static final int DEVICE_CODE_KINDLE = 3;

    //for port api
    public static ArrayList<String> ALLOW_EXTERNAL_SITE_LIST = new ArrayList<>();
    /**
     * Both lists start empty, and requestPortInfo replaces each one with a new list when the
     * response carries the matching array. If a response lacks an array, the list from the
     * previous response, or the empty start value, stays in place.
     */
    public static ArrayList<String> OUTSIDE_INTERNAL_SITE_LIST = new ArrayList<>();

    public static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    public static final String UNAME = "example_user";
    public static final int SERVER_TYPE_LOCAL = 0;
    public static final int SERVER_TYPE_STAGING = 1;
    public static final int SERVER_TYPE_PRODUCTION = 2;
    public static final int SERVER_TYPE = SERVER_TYPE_PRODUCTION;
    private static final int BUILD_TYPE_GOOGLE = 1;
    private static final int BUILD_TYPE_AMAZON = 2;
    /**
     * Fixed when the code is compiled. isGoogleDevice compares it with BUILD_TYPE_GOOGLE, so
     * canUsePurchase, canRegister and getDeviceType are constant for a build; with this value they
     * give true, true and DEVICE_CODE_ANDROID (2).
     */
    private static final int BUILD_TYPE = BUILD_TYPE_GOOGLE;

    //for timeout
    public static final int TIMEOUT_MILLISECONDS = 30000;
    public static final int S3_TIMEOUT_MILLISECONDS = 5000;

    //for server
    /**
     * The system property alnotra.server (a base URL such as http://127.0.0.1:8080), read once,
     * points the app at another server: the API, the web pages, the lesson sockets and the
     * outside services that server stands in for are then all built from it.
     */
    private static final String SERVER_SETTING = System.getProperty("alnotra.server");
    /**
     * Every URL constant below appends a path that starts with "/", so the base should carry no
     * trailing slash; a base ending in "/" would put a double slash in each of those paths. All
     * the constants are computed once, at class load, from this value.
     */
    public static final String SERVER_BASE = SERVER_SETTING != null ? SERVER_SETTING : "https://alnotra.net";
    /**
     * Holds only the host part, without scheme or port. isServerHostUrl compares hosts against it
     * exactly. addLanguageToUrl and createPostRequest only check whether the URL text contains it
     * anywhere.
     */
    public static final String SERVER_HOST = Uri.parse(SERVER_BASE).getHost();
    /**
     * The base for every JSON API path in this file, such as "users/login" or "port/info". It ends
     * in "/", so those paths are appended without a leading slash.
     */
    public static final String SERVER_API = SERVER_BASE + "/api/";

    /**
     * The base URL of an outside service, or the set server that stands in for it.
     */
    public static String outsideBase(String realBase) {
        // Because SERVER_SETTING is read once into a static final, this choice is fixed for the
        // life of the process. Every caller in this file passes a base with no trailing slash and
        // appends a path that starts with "/".
        return SERVER_SETTING != null ? SERVER_BASE : realBase;
    }

    /**
     * Static, so every NetworkHelper instance and every static helper shares one token. null means
     * logged out: isUserLoggedIn tests only this field. The first constructor that finds a stored
     * token fills it, setApiToken replaces it, and userLogOut clears it.
     */
    private static String sApiToken = null;
    /**
     * The queue that every instance method passes to the sub-helpers or adds its own requests to.
     * It comes from AlnoTraApplication in the constructor.
     */
    private RequestQueue mQueue;
    /**
     * Used only to reach PreferencesManager when the token is stored or cleared.
     */
    private Context mContext;

    public static final String PAGE_LAUNCH = "launch";
    public static final String PAGE_SEARCH = "search";
    public static final String PAGE_TEACHER_DETAIL = "teacher_detail";
    public static final String PAGE_FAVORITE = "favorite";
    public static final String PAGE_HOME_LIVE = "home_live";
    public static final String PAGE_HOME_RANKING = "home_ranking";
    public static final String PAGE_HOME_RECOMMENDED_JAPANESE = "home_japanese_speaker";
    public static final String PAGE_HOME_RECOMMENDED_NATIVE = "home_native_speaker";
    public static final String PAGE_HOME_NATIVE_NOW = "home_native_now";

    /**
     * Passed as the corner radius by the short loadCacheableImage overloads. It is far larger than
     * any image side, so RoundedBitmapDisplayer rounds the whole edge instead of only the corners.
     */
    public static final int CIRCLE_IMAGE = 10000;
    /**
     * These three codes are ordered on purpose. On failure loadYoutubeThumbNailImage retries with
     * size - 1, so FULL (2) steps down to LARGE (1), then to MIDDLE (0), where the fallback stops.
     */
    public static final int YOUTUBE_THUMBNAIL_MAX_SIZE_MIDDLE = 0;
    public static final int YOUTUBE_THUMBNAIL_MAX_SIZE_LARGE = 1;
    public static final int YOUTUBE_THUMBNAIL_MAX_SIZE_FULL = 2;

    /**
     * Like the other URL constants, this is fixed at class load from SERVER_BASE. Callers that
     * hand it to a web view are expected to decorate it with addRequireDataToUrl.
     */
    public static final String URL_LP = SERVER_BASE + "/mobapp/home";
    public static final String URL_CAMPAIGN_COIN = SERVER_BASE + "/mobapp/campaign/coin";
    public static final String URL_TEXTBOOK_RECOMMEND = SERVER_BASE + "/mobapp/textbook/recommend_desc";
    public static final String URL_READ_CONTENT = SERVER_BASE + "/mobapp/e-station";
    public static final String URL_ANNOUNCEMENTS = SERVER_BASE + "/mobapp/announcements";
    public static final String URL_FORGOT_PASSWORD = SERVER_BASE + "/mobapp/forgot";
    public static final String URL_FEATURE = SERVER_BASE + "/mobapp/usage/feature";
    public static final String URL_SAPURI_VIDEO = SERVER_BASE + "/user/video/study_supplement.mp4";
    public static final String URL_SAPURI_APP = "https://go.onelink.me/9WXH/168c3d3f";
    public static final String URL_SAPURI_EVERYDAY_VIDEO = SERVER_BASE + "/user/video/studysapuri_flow_everyday.mp4";

    //for other
    public static final String URL_SCHOOL = SERVER_BASE + "/school";
    public static final String URL_BLOG = SERVER_BASE + "/blog";
    public static final String URL_BLOG_RSS = SERVER_BASE + "/blog/rss";
    public static final String URL_CERTIFICATE = SERVER_BASE + "/mobapp/certificate";
    public static final String URL_WEB_INQUIRY = SERVER_BASE + "/mobapp/menu_inquiry";
    /**
     * A local asset URL. It never contains SERVER_HOST, so the token and language helpers leave it
     * unchanged.
     */
    public static final String URL_LICENSE = "file:///android_asset/license.html";

    //for corporate
    public static final String URL_CORPORATE = SERVER_BASE + "/corporate";
    public static final String URL_VERSANT = SERVER_BASE + "/mobapp/speaking_test/versant";
    public static final String URL_VERSANT_TIN = SERVER_BASE + "/mobapp/versant_tin";
    public static final String URL_GLOBAL_COMPANY = SERVER_BASE + "/corporate/project/globalcompany";
    public static final String URL_CALLAN = SERVER_BASE + "/mobapp/callan/index";

    //for web contact us
    private static final String URL_CONTACT_US = SERVER_BASE + "/mobapp/cs";
    /**
     * URL_CONTACT_US is private, so callers reach the contact page through getCsUrl, which adds
     * the token and device details. This history URL and URL_CHANGE_NAME are built from the same
     * base without those extras.
     */
    public static final String URL_CONTACT_HISTORY = URL_CONTACT_US + "/history";
    public static final String URL_FAQ = SERVER_BASE + "/mobapp/faq";
    public static final String CS_MEMBER_INFORMATION_PARAM = "c=14";
    public static final String URL_CHANGE_NAME = URL_CONTACT_US + "?" + CS_MEMBER_INFORMATION_PARAM;
    public static final String URL_MESSAGE_BOARD = SERVER_BASE + "/mobapp/message-board";

    //for guide web
    public static final String URL_COUNSELING = SERVER_BASE + "/mobapp/counseling";
    public static final String URL_GUIDE = SERVER_BASE + "/mobapp/guide";
    public static final String URL_RESERVATION_GUIDE = SERVER_BASE + "/mobapp/reserveguide";
    public static final String URL_RESERVATION_GUIDE_START_LESSON = SERVER_BASE + "/mobapp/usage/lesson_reservation";
    public static final String URL_GUIDE_PARAM = "viewed_about";
    public static final String URL_ORIENTATION = SERVER_BASE + "/mobapp/orientation";

    //for cancel
    public static final String URL_RECESS = SERVER_BASE + "/mobapp/deactivation";
    /**
     * A bare path with no SERVER_BASE, unlike most neighbouring entries. The same holds for the
     * card and register paths that do not start with SERVER_BASE. They carry only the path text.
     */
    public static final String URL_CLOSE = "/mobapp/close";

    //for demand
    public static final String URL_DEMAND = SERVER_BASE + "/mobapp/request_lesson";
    public static final String URL_DEMAND_LESSON_START = SERVER_BASE + "/mobapp/request_lesson_inner";

    //for terms and privacy
    public static final String URL_TERMS_OF_SERVICE = SERVER_BASE + "/mobapp/tos";
    public static final String URL_PRIVACY_POLICY = SERVER_BASE + "/mobapp/privacy";

    //for monthly test
    public static final String URL_MONTHLY_TEST = SERVER_BASE + "/mobapp/speaking_test/monthly";

    public static final String URL_TEXT_LEVEL_STANDARD = SERVER_BASE + "/mobapp/textbook/levels";
    public static final String URL_LESSON_GUIDE = SERVER_BASE + "/mobapp/lessonguide";

    public static final String URL_INVITE_FRIENDS = SERVER_BASE + "/mobapp/invite_friends";

    //for login
    public static final String URL_SNS_FACEBOOK = SERVER_BASE + "/mobapp/login-using-facebook";
    public static final String URL_SNS_GOOGLE = SERVER_BASE + "/mobapp/login-using-google";
    public static final String URL_SNS_LINE = SERVER_BASE + "/mobapp/login-using-line";
    /**
     * A host name only, with no scheme or path.
     */
    public static final String URL_SNS_GOOGLE_LINK = "accounts.google.com";

    //for register(web)
    public static final String URL_CARD_BASE = "/mobapp/payment/";
    /**
     * Built from the relative URL_CARD_BASE, so it is a path only, not a full URL.
     */
    public static final String URL_CARD_FINISH = URL_CARD_BASE + "credit_register_confirm";
    public static final String URL_REGISTER_BASE = "/mobapp/register";
    public static final String URL_REGISTER_INPUT_EMAIL_PASS = "/mobapp/inputEmailPass";
    public static final String URL_REGISTER_FINISH = URL_REGISTER_BASE + "/notice_to_user";
    public static final String URL_REGISTER_INPUT_EMAIL = URL_REGISTER_BASE + "/user_info";
    public static final String URL_REGISTER_QUESTION = SERVER_BASE + "/mobapp/register/questionnaire";

    //for register(native app)
    public static final String URL_REGISTER_TEMPORARY = SERVER_BASE + "/mobapp/register/temporary";
    public static final String URL_CARD_REGISTER = SERVER_BASE + "/mobapp/payment/credit_register";
    public static final String URL_CARD_RETRY = SERVER_BASE + "/mobapp/payment/credit_retry";
    public static final String URL_CARD_RE_REGISTER = SERVER_BASE + "/mobapp/payment/credit_charge";
    public static final String URL_CARD_CHANGE = SERVER_BASE + "/mobapp/payment/credit_change";


    //for corporate
    public static final String URL_CORPORATE_CARD_REGISTER = SERVER_BASE + "/mobapp/corporate_register_card";

    //for coin
    public static final String URL_COIN_PURCHASE = SERVER_BASE + "/mobapp/coin";
    public static final String URL_COIN_HISTORY = SERVER_BASE + "/mobapp/point";
    public static final String URL_COIN_BOX = SERVER_BASE + "/mobapp/coin/box";
    public static final String URL_COIN_EXPIRATION = SERVER_BASE + "/mobapp/points/expiration_list";
    public static final String URL_CAMPAIGN_COIN_REFILL = SERVER_BASE + "/mobapp/campaign/coin_refill_popup";
    public static final String URL_CAMPAIGN_COIN_REFILL_COMPLETE = SERVER_BASE + "/mobapp/campaign/coin_refill_complete_popup";
    public static final String URL_CAMPAIGN_COIN_REFILL_TRIAL = SERVER_BASE + "/mobapp/campaign/trial_week";
    public static final String URL_CAMPAIGN_POST_LESSON_DATA = SERVER_BASE + "/mobapp/campaign/twitter";
    public static final String URL_CAMPAIGN_CHANGE_PLAN = SERVER_BASE + "/mobapp/campaign/change_plan";
    public static final String URL_CAMPAIGN_INVITE_FRIENDS = SERVER_BASE + "/mobapp/invite_friends";
    public static final String URL_REPORT_TEACHER = SERVER_BASE + "/mobapp/report_teacher";
    public static final String URL_REQUIRE_CHANGE_PLAN = SERVER_BASE + "/mobapp/notice/coupon_code_plan_change";
    /**
     * An outside time service. It is not passed through outsideBase, so it stays the same when a
     * server is set. Its URL does not contain SERVER_HOST, so createPostRequest adds no app fields
     * to requests sent to it.
     */
    private static final String URL_API_TIME = "https://ntp-a1.nict.go.jp/cgi-bin/json";

    //for ebook
    public static final String URL_EBOOK_MAIN_PAGE = SERVER_BASE + "/mobapp/store_ebook";
    public static final String URL_EBOOK_CONFIRM = SERVER_BASE + "/mobapp/store_ebook/confirm";
    public static final String URL_EBOOK_COMPLETE = SERVER_BASE + "/mobapp/store_ebook/complete";
    /**
     * Ends in a query name with no value; addParameterToUrl will append any further parameters
     * after it.
     */
    public static final String URL_TRANSACTION_COMPLETE = SERVER_BASE + "/mobapp/store_ebook?transaction_complete";

    //for family plan
    public static final String URL_FAMILY_PLAN = SERVER_BASE + "/mobapp/family";
    public static final String URL_FAMILY_PLAN_REGISTER = SERVER_BASE + "/mobapp/plan/family";

    //for guides
    public static final String URL_MENU_GUIDE = SERVER_BASE + "/mobapp/menu-guide";

    //for sapuri
    public static final String URL_COUNSELOR_GUIDE = SERVER_BASE + "/mobapp/counseling_guide";
    public static final String URL_RESERVATION_RULES = SERVER_BASE + "/mobapp/usage/reservation_rules";
    public static final String URL_CONTACT_US_SAPURI = SERVER_BASE + "/mobapp/stusap-faq/cs";
    public static final String URL_FAQ_SAPURI = SERVER_BASE + "/mobapp/stusap-faq";

    public static final String URL_LISTEN_CONTENT = SERVER_BASE + "/mobapp/e-station/listening-top";

    //for daily news
    public static final String URL_WEB_DAILY_NEWS = SERVER_BASE + "/mobapp/textbook/daily_news";
    public static final String URL_WEB_DAILY_NEWS_FAVORITE = URL_WEB_DAILY_NEWS + "?view_source=textbook_favorites";
    //chatbot
    public static final String URL_WEB_CHATBOT = SERVER_BASE + "/mobapp/chatbot_screen";

    //For nc course badge
    public static final String URL_ABOUT_COURSE_BADGE = SERVER_BASE + "/mobapp/usage/course_badge";
    //for about menu
    public static final String URL_ABOUT_SERVICE = SERVER_BASE + "/mobapp/usage/service";
    /**
     * This string, like URL_ABOUT_SERVICE, URL_COUNSELING, URL_RESERVATION_GUIDE, URL_CALLAN and
     * URL_GUIDE, is also the PreferencesManager key that addUserMenuBadges checks. Editing the
     * text of any of them changes the key, so the saved viewed state for that page would read as
     * not viewed.
     */
    public static final String URL_ABOUT_PLAN = SERVER_BASE + "/mobapp/usage/price?android=1";
    public static final String URL_ABOUT_PLAN_COMPANY = SERVER_BASE + "/mobapp/usage/price?android=1company";

    /**
     * Can be built many times, since the token and the queue live outside the instance. Build one
     * before the first network call so that a stored token is in sApiToken before any request
     * reads it.
     */
    public NetworkHelper(Context context) {
        mContext = context;
        // On a new instance mQueue is always null, so this always takes the queue from
        // AlnoTraApplication.
        if (mQueue == null) {
            mQueue = AlnoTraApplication.getRequestQueue();
        }
        PreferencesManager preferencesManager = PreferencesManager.getInstance(mContext);
        // Loads the stored token only while the static field is still null. Later instances do not
        // reread preferences, so a token changed in preferences by other code is not picked up
        // here; setApiToken updates both the field and the store.
        if (sApiToken == null && preferencesManager.hasApiToken()) {
            sApiToken = preferencesManager.getApiToken();
            Log.d("alnotra", "api token loaded");
        }
    }

    /**
     * The result depends only on the static token. A token that is set but empty still counts as
     * logged in.
     */
    public static boolean isUserLoggedIn() {
        return sApiToken != null;
    }

    public static boolean isGoogleDevice() {
        return BUILD_TYPE == BUILD_TYPE_GOOGLE;
    }

    public static boolean canUsePurchase() {
        return isGoogleDevice();
    }

    public static boolean canRegister() {
        return isGoogleDevice();
    }

    public static int getDeviceType() {
        return isGoogleDevice() ? DEVICE_CODE_ANDROID : DEVICE_CODE_KINDLE;
    }

    /**
     * Unsubscribes the push token first, while sApiToken still holds the logged-in value. It
     * passes a null callback, so the outcome of that request is not reported to anyone.
     */
    public void userLogOut() {
        unsubscribeDevice(FirebaseInstanceId.getInstance().getToken(), null);

        PreferencesManager preferencesManager = PreferencesManager.getInstance(mContext);
        // Stores an empty string rather than null. The in-memory field is then set to null two
        // lines below, which is what isUserLoggedIn tests.
        preferencesManager.setApiToken("");
        preferencesManager.setShowedScreen("disseminate_coin_dialog", false);
        sApiToken = null;
    }

    /**
     * Updates both the shared static and the persisted copy, so new instances and later app starts
     * see the same token. Used by requestSignIn and socialLogin after a successful non-temporary
     * login.
     */
    public void setApiToken(String token) {
        sApiToken = token;
        PreferencesManager.getInstance(mContext).setApiToken(sApiToken);
    }

    public static String getApiToken() {
        return sApiToken;
    }

    /**
     * True when no token is needed, because the user is logged out, or when the URL text already
     * contains "token=". For example, with a user logged in, a URL holding "?token=abc" gives true
     * and the bare contact URL gives false.
     */
    public static boolean urlHasApiToken(String url) {
        return !NetworkHelper.isUserLoggedIn() ||
                url.contains(NetworkHelper.URL_API_TOKEN);
    }

    /**
     * Appends six viewed_about_* flags, each 1 if PreferencesManager records that page's URL as
     * shown and 0 otherwise. For example, a user who has opened only the service page gets
     * viewed_about_nc=1 and the other five set to 0. A null url comes back as null with nothing
     * added.
     */
    public static String addUserMenuBadges(String url, Context context) {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);

        if (url != null) {
            boolean viewedAboutService = preferencesManager.isShowedScreen(URL_ABOUT_SERVICE);
            boolean viewedAboutFee   = preferencesManager.isShowedScreen(URL_ABOUT_PLAN);
            boolean viewedAboutCounseling = preferencesManager.isShowedScreen(URL_COUNSELING);
            boolean viewedAboutReservation = preferencesManager.isShowedScreen(URL_RESERVATION_GUIDE);
            boolean viewedAboutCallan = preferencesManager.isShowedScreen(URL_CALLAN);
            boolean viewedAboutFeature = preferencesManager.isShowedScreen(URL_GUIDE);

            url = TextUtils.addParameterToUrl(url, "viewed_about_nc=" + (viewedAboutService ? 1 : 0));
            url = TextUtils.addParameterToUrl(url, "viewed_about_fee=" + (viewedAboutFee ? 1 : 0));
            url = TextUtils.addParameterToUrl(url, "viewed_about_counseling=" + (viewedAboutCounseling ? 1 : 0));
            url = TextUtils.addParameterToUrl(url, "viewed_about_reservation=" + (viewedAboutReservation ? 1 : 0));
            url = TextUtils.addParameterToUrl(url, "viewed_about_callan=" + (viewedAboutCallan ? 1 : 0));
            url = TextUtils.addParameterToUrl(url, "viewed_about_feature=" + (viewedAboutFeature ? 1 : 0));
        }
        return url;
    }

    /**
     * A logged-in user gets the token and no language. A logged-out user gets la and currency
     * instead. Both get deviceType and appVersion unless the URL already holds them. A null url is
     * returned unchanged.
     */
    public static String addRequireDataToUrl(String url) {
        if (url != null) {
            if (isUserLoggedIn()) {
                url = addApiTokenToUrl(url);
            } else {
                url = addLanguageToUrl(url);
            }
            // These presence checks are plain substring tests, so a URL that holds "deviceType="
            // anywhere, even in another parameter's value, counts as already having it.
            if (!url.contains("deviceType=")) {
                url = TextUtils.addParameterToUrl(url, "deviceType=" + DEVICE_CODE_ANDROID);
            }
            if (!url.contains("appVersion=")) {
                url = TextUtils.addParameterToUrl(url, "appVersion=" + AlnoTraApplication.getVersion());
            }
        }
        return url;
    }

    /**
     * The token is added only when isServerHostUrl accepts the URL and the URL does not already
     * contain "token=". A URL for any other host is returned exactly as given, so the token is not
     * sent there. Callers check isUserLoggedIn first, as addRequireDataToUrl and getCsUrl do.
     */
    public static String addApiTokenToUrl(String url) {
        if (isServerHostUrl(url) && !url.contains(URL_API_TOKEN)) {
            url = TextUtils.addParameterToUrl(url, URL_API_TOKEN + getApiToken());
        }
        return url;
    }

    /**
     * Accepts only the server host itself or one of its subdomains, compared case-insensitively. A
     * host that merely starts with the name, such as alnotra.net.other, or ends with it without
     * a dot, such as xnativecamp.net, fails the check, so no token is added.
     */
    private static boolean isServerHostUrl(String url) {
        Uri uri = Uri.parse(url);
        String authority = uri.getEncodedAuthority();
        String host = uri.getHost();
        if (authority == null || host == null || authority.indexOf('\\') >= 0) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals(SERVER_HOST) || host.endsWith("." + SERVER_HOST);
    }

    /**
     * Each parameter is added only when the URL text contains SERVER_HOST and lacks that parameter
     * after "?" or "&". For example, "…/mobapp/faq?la=en" keeps its la and gains only currency.
     */
    public static String addLanguageToUrl(String url) {
        if (url.contains(SERVER_HOST) && !url.contains("&la=") && !url.contains("?la=")) {
            url = TextUtils.addParameterToUrl(url, "la=" + AlnoTraApplication.getLanguage());
        }

        if (url.contains(SERVER_HOST) && !url.contains("&currency=") && !url.contains("?currency=")) {
            url = TextUtils.addParameterToUrl(url, "currency=" + AlnoTraApplication.getCurrency());
        }

        return url;
    }

    /**
     * Builds the support page URL for the current device. The token is added first when the user
     * is logged in, then five device parameters. The SIM and network queries need the activity's
     * system services, which is why an Activity is passed instead of using mContext.
     */
    public static String getCsUrl(Activity activity) {
        String url = URL_CONTACT_US;
        if (!NetworkHelper.urlHasApiToken(URL_CONTACT_US)) {
            url = NetworkHelper.addApiTokenToUrl(URL_CONTACT_US);
        }
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String sim;
        // An absent or unknown SIM state shows a localized placeholder, so the carrier field
        // always has text.
        if (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT ||
                manager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
            sim = activity.getString(R.string.other_contact_template_no_sim);
        } else {
            sim = manager.getSimOperatorName();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null when no network is active; the other placeholder
        // string covers that case.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String network;
        if (networkInfo != null) {
            network = networkInfo.getTypeName();
        } else {
            network = activity.getString(R.string.other_contact_template_no_network);
        }
        // Yields, for example, "carrier=<operator> (WIFI)" or "carrier=<no SIM text> (<no network
        // text>)". These are joined with model, OS release, the locale's country and the app
        // version.
        return TextUtils.addParamsToUrl(url, new String[]{
                "model=" + Build.MODEL + " (" + Build.BRAND + ")",
                "os=" + Build.VERSION.RELEASE,
                "country=" + Locale.getDefault().getCountry(),
                "carrier=" + sim + " (" + network + ")",
                "appVersion=" + AlnoTraApplication.getVersion()
        });
    }

    /**
     * Builds a GET whose JSON body is filled with app fields, for any host. The caller's
     * postObject is edited in place and must not be null. A JSONException while filling is only
     * logged, and the request is still built.
     */
    public static JsonObjectRequest createGetRequest(String url, JSONObject postObject, final NetworkCallback callback) {

        try {
            // Set unconditionally, so any api_version the caller put in the body is replaced.
            postObject.putOpt("api_version", API_VERSION);

            if (postObject.isNull("device_type")) {
                postObject.putOpt("device_type", getDeviceType());
            }
            // A body with no users_api_token counts as anonymous, so it gets user_language: the
            // app's language when set, otherwise the device locale's language code.
            if (postObject.isNull("users_api_token")) {
                if (AlnoTraApplication.getLanguage() != null) {
                    postObject.putOpt("user_language", AlnoTraApplication.getLanguage());
                } else {
                    postObject.putOpt("user_language", Locale.getDefault().getLanguage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, postObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("alnotra", "response =" + response.toString());
                // The response is logged first, so it is logged even when nobody is listening.
                if (callback == null) return;
                // isNull is true when "error" is missing or JSON null. Only then is the whole
                // response passed to finish; any other error value counts as a failure.
                if (response.isNull("error")) {
                    callback.finish(response);
                } else {
                    // For example, {"error":{"message":"x"}} becomes error("nothing_id", "x"). An
                    // "error" value that is not an object makes optJSONObject return null and
                    // throws here.
                    callback.error(response.optJSONObject("error").optString("id", "nothing_id"), response.optJSONObject("error").optString("message"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback == null) return;
                Log.d("alnotra", "error =" + error.getMessage());
                // Every transport failure, such as a timeout, no connection or an HTTP error
                // status, reaches the callback with the fixed id "volley_error" and Volley's
                // message, which may be null.
                callback.error("volley_error", error.getMessage());
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // getCustomHeader always returns null in this file, so Volley's default headers
                // are always used. Returning a map there would replace the default headers
                // entirely.
                HashMap<String, String> hashMap = getCustomHeader();
                return hashMap == null ? super.getHeaders() : hashMap;
            }
        };
        // No response caching. The retry policy is a 30000 ms timeout with Volley's default retry
        // count and backoff multiplier; the same settings are used by both POST builders.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MILLISECONDS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Builds a JSON POST. The caller's postObject is edited in place, and only when the URL text
     * contains SERVER_HOST, so outside endpoints such as the time service get the body exactly as
     * given. Errors are mapped as in createGetRequest, with one extra case for unparseable bodies.
     */
    public static JsonObjectRequest createPostRequest(String url, JSONObject postObject, final NetworkCallback callback) {

        if (url.contains(NetworkHelper.SERVER_HOST)) {
            try {
                // Unlike createGetRequest, every field here is written only when absent, so a
                // caller may set its own api_version, app_version or device_type.
                if (postObject.isNull("api_version")) {
                    postObject.putOpt("api_version", API_VERSION);
                }
                if (postObject.isNull("app_version")) {
                    postObject.putOpt("app_version", AlnoTraApplication.getVersion());
                }
                if (postObject.isNull("device_type")) {
                    postObject.putOpt("device_type", getDeviceType());
                }
                // A body with users_api_token counts as logged in and gets no user_language or
                // currency. putOpt skips a null value, so a null app language or currency adds
                // nothing.
                if (postObject.isNull("users_api_token")) {
                    postObject.putOpt("user_language", AlnoTraApplication.getLanguage());
                    if (AlnoTraApplication.getCurrency() != null) {
                        postObject.putOpt("currency", AlnoTraApplication.getCurrency());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d("alnotra", "url : " + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, postObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("alnotra", "response =" + response.toString());
                if (callback == null) return;
                if (response.isNull("error")) {
                    callback.finish(response);
                } else {
                    callback.error(response.optJSONObject("error").optString("id", "nothing_id"), response.optJSONObject("error").optString("message"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback == null) return;
                // Volley reports a body it could not parse as JSON, such as an empty reply, with a
                // JSONException cause. That case is passed to finish as an empty object instead of
                // an error, so callers must allow for missing keys.
                if (error.getCause() instanceof JSONException) {
                    Log.d("alnotra", "JSONException");
                    callback.finish(new JSONObject());
                } else {
                    Log.d("alnotra", "error = " + error.getMessage());
                    callback.error("volley_error", error.getMessage());
                }
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> hashMap = getCustomHeader();
                return hashMap == null ? super.getHeaders() : hashMap;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MILLISECONDS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Unlike the JSONObject overload, this one sends the array exactly as given, with no app
     * fields and no host check, and it does not look for an "error" key in the reply.
     */
    public static JsonArrayRequest createPostRequest(String url, JSONArray postObject, final NetworkCallback callback) {

        Log.d("alnotra", "url : " + url + ", postObject: " + postObject.toString());
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, postObject, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("alnotra", "response =" + response.toString());
                if (callback == null) return;
                JSONObject object = new JSONObject();
                try {
                    // Volley hands over a JSONArray, but NetworkCallback takes a JSONObject, so
                    // the array is wrapped under the "result" key. For example, a reply [1,2]
                    // reaches finish as {"result":[1,2]}.
                    object.putOpt("result", response);
                    callback.finish(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.error("JSON_exception", "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback == null) return;
                // As in the object POST, a body that cannot be parsed becomes an empty object
                // passed to finish. That object has no "result" key.
                if (error.getCause() instanceof JSONException) {
                    Log.d("alnotra", "JSONException");
                    callback.finish(new JSONObject());
                } else {
                    Log.d("alnotra", "error = " + error.getMessage());
                    callback.error("volley_error", error.getMessage());
                }
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> hashMap = getCustomHeader();
                return hashMap == null ? super.getHeaders() : hashMap;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MILLISECONDS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Returning null makes every JSON request builder fall back to Volley's default headers.
     */
    private static HashMap<String, String> getCustomHeader() {
        return null;
    }

    /**
     * A plain GET with no app fields and no token. The raw body text is wrapped as {"response":
     * text}. The callback must not be null, because neither listener checks it.
     */
    public static StringRequest createGetRequest(String url, final NetworkCallback callback) {
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject responseObject = null;
                try {
                    responseObject = new JSONObject().put("response", response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If building the wrapper threw, responseObject is still null here, so finish can
                // receive null.
                callback.finish(responseObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Volley's message is used for both the id and the message, and it may be null, so
                // callers cannot match on a fixed id here.
                callback.error(volleyError.getMessage(), volleyError.getMessage());
            }
        });
        // A fixed 5000 ms timeout. retry throws at once, so every failure goes straight to the
        // error listener with no second attempt.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            // Errors are not retried; they reach the error listener above
            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        return request;
    }

    /**
     * The filter accepts every request, so this cancels everything in the queue this helper holds,
     * including requests started by other instances that share that queue.
     */
    public void cancelAll() {
        if (mQueue != null) {
            mQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * Matches the two users_status values that mark a temporary account. A null status gives
     * false. The login handlers use this check to decide whether to store the returned token.
     */
    public static boolean isTemporaryRegisteredUser(String status) {
        return status != null &&
                (status.equals("temporary_user") || status.equals("incorrect_password_temporary_user"));
    }

    /*
    Time APIs
     */
    public void requestNowTime(final NetworkCallback callback) {
        // The empty body goes to an outside URL without SERVER_HOST, so createPostRequest sends it
        // unchanged.
        JSONObject postObject = new JSONObject();
        JsonObjectRequest request = createPostRequest(URL_API_TIME, postObject, callback);
        mQueue.add(request);
    }

    public void requestAppVersion(NetworkCallback callback) {
        JSONObject postObject = new JSONObject();
        try {
            // Set here explicitly; createPostRequest then keeps it because the key is no longer
            // absent.
            postObject.putOpt("device_type", getDeviceType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = createPostRequest(NetworkHelper.SERVER_API + "version/show", postObject, callback);
        mQueue.add(request);
    }

    /*
    Announcement APIs
     */
    public void requestBanner(final NetworkCallback callback) {
        // This and the other one-line wrappers below pass this instance's queue and the caller's
        // callback unchanged to a sub-helper; the request body and URL are built there.
        AnnouncementNetworkHelper.requestBanner(mQueue, callback);
    }

    public void requestImportantInfo(NetworkCallback callback) {
        AnnouncementNetworkHelper.requestImportantInfo(mQueue, callback);
    }

    public void updateReadImportantInfo(int importantInfoId, NetworkCallback callback) {
        AnnouncementNetworkHelper.updateReadImportantInfo(mQueue, importantInfoId, callback);
    }

    public void requestInfoCount(NetworkCallback callback) {
        AnnouncementNetworkHelper.requestInfoCount(mQueue, callback);
    }

    /*
    Google Play Store APIs
     */
    public void sendReviewInGooglePlayStore(NetworkCallback callback) {
        JSONObject postObject = new JSONObject();
        try {
            // Adding users_api_token makes createPostRequest treat the body as logged in, so no
            // user_language or currency is added. The same holds for the other token-bearing
            // bodies in this file.
            postObject.putOpt("users_api_token", getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = createPostRequest(NetworkHelper.SERVER_API + "coins/review", postObject, callback);
        mQueue.add(request);
    }

    public void isUserReviewedGoogleInPlayStore(NetworkCallback callback) {
        JSONObject postObject = new JSONObject();
        try {
            postObject.putOpt("users_api_token", getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = createPostRequest(NetworkHelper.SERVER_API + "coins/reviewed", postObject, callback);
        mQueue.add(request);
    }

    /*
    Lesson APIs
     */
    public void requestStartLesson(int teacherId, int textBookId, final NetworkCallback callback) {
        LessonNetworkHelper.requestStartLesson(mQueue, teacherId, textBookId, callback);
    }

    public void requestStartAvatarLesson(int artId, final NetworkCallback callback) {
        LessonNetworkHelper.requestStartAvatarLesson(mQueue, artId, callback);
    }

    public void getNowTime(NetworkCallback callback) {
        LessonNetworkHelper.getNowTime(mQueue, callback);
    }

    public void getEndTime(String startRequestId, final NetworkCallback callback) {
        LessonNetworkHelper.getEndTime(mQueue, startRequestId, callback);
    }

    public void sendLessonReview(String startRequestId, int speed, int trouble, String teacherReview, int textBookId, String textBookReview, NetworkCallback callback) {
        LessonNetworkHelper.sendLessonReview(mQueue, startRequestId, speed, trouble, teacherReview, textBookId, textBookReview, callback);
    }

    public void sendTeacherReviewVote(int reviewId, int vote, NetworkCallback callback) {
        TeacherNetworkHelper.sendTeacherReviewVote(mQueue, reviewId, vote, callback);
    }

    public void sendLessonTrouble(String lessonId, String message, Activity activity, NetworkCallback callback) {
        LessonNetworkHelper.sendLessonTrouble(mQueue, lessonId, message, activity, callback);
    }

    public void updateLessonTextBook(final String lessonId, final TextBook textBook, final NetworkCallback callback) {
        LessonNetworkHelper.updateLessonTextBook(mQueue, lessonId, textBook, callback);
    }

    public void requestMessages(final int messageId, final NetworkCallback callback) {
        LessonNetworkHelper.requestMessages(mQueue, messageId, callback);
    }

    public void deleteLessonMessage(final int messageId, final NetworkCallback callback) {
        LessonNetworkHelper.deleteLessonMessage(mQueue, messageId, callback);
    }

    public void updateMessageIsRead(final String lessonId, NetworkCallback callback) {
        // The three read-state wrappers share one sub-helper call and differ only in the
        // arguments: one lesson id with false, a null lesson with true for all messages, and a
        // null lesson with false for the unread count.
        LessonNetworkHelper.updateMessageIsRead(mQueue, lessonId, false, callback);
    }

    public void updateAllMessagesIsRead(NetworkCallback callback) {
        LessonNetworkHelper.updateMessageIsRead(mQueue, null, true, callback);
    }

    public void requestUnreadMessageCount(NetworkCallback callback) {
        LessonNetworkHelper.updateMessageIsRead(mQueue, null, false, callback);
    }

    /*
    Lesson History APIs
     */
    public void requestLessonHistory(Date startDate, Date endDate, int type, NetworkCallback callback) {
        // The short overload lets the sub-helper choose paging, sort and filter; the long one
        // passes them through.
        LessonNetworkHelper.requestLessonHistory(mQueue, startDate, endDate, type, callback);
    }

    public void requestLessonHistory(Date startDate, Date endDate, int type, int page, boolean sort, boolean filter, NetworkCallback callback) {
        LessonNetworkHelper.requestLessonHistory(mQueue, startDate, endDate, type, page, sort, filter, callback);
    }

    public void requestLessonHistoryCount(NetworkCallback callback) {
        LessonNetworkHelper.requestLessonHistoryCount(mQueue, callback);
    }

    public void requestChatLogList(int lessonId, final NetworkCallback callback) {
        LessonNetworkHelper.requestChatLogList(mQueue, lessonId, callback);
    }

    public void requestChatLog(int lessonId, String requestId, int textBookId, final NetworkCallback callback) {
        LessonNetworkHelper.requestChatLog(mQueue, lessonId, requestId, textBookId, callback);
    }

    public void requestUsefulPhrases(NetworkCallback callback) {
        LessonNetworkHelper.requestUsefulPhrases(mQueue, callback);
    }

    public void createLessonMemo(int chatId, String memoTitle, String memoText, NetworkCallback callback) {
        LessonNetworkHelper.createLessonMemo(mQueue, chatId, memoTitle, memoText, callback);
    }

    public void forceLessonEnd(NetworkCallback callback) {
        LessonNetworkHelper.forceLessonEnd(mQueue, callback);
    }

    public void forceLessonEndDueToTeacher(String requestId, NetworkCallback callback) {
        LessonNetworkHelper.forceLessonEndDueToTeacher(mQueue, requestId, callback);
    }

    /*
    Translate APIs
     */
    public void requestTranslate(String message, String fromLang, String intoLang, NetworkCallback callback) {
        LessonNetworkHelper.requestTranslate(mQueue, message, fromLang, intoLang, callback);
    }

    public void requestTranslate(String message, String fromLang, String intoLang, int chatId, NetworkCallback callback) {
        LessonNetworkHelper.requestTranslate(mQueue, message, fromLang, intoLang, chatId, callback);
    }

    /*
    Counseling APIs
    */
    public void requestStartCounseling(int isAvatar, final NetworkCallback callback) {
        LessonNetworkHelper.requestStartCounseling(mQueue, isAvatar, callback);
    }

    public void requestLessonTime(int isAvatar, final NetworkCallback callback) {
        LessonNetworkHelper.requestLessonTime(mQueue, isAvatar, callback);
    }

    /*
    Lesson Request APIs
     */
    public void fetchLessonRequest(String requestId, final NetworkCallback callback) {
        LessonNetworkHelper.fetchLessonRequest(mQueue, requestId, callback);
    }

    public void requestCancelReservationList(NetworkCallback callback) {
        // Same pattern as the review calls: a body with only the token, posted to a fixed API
        // path, with the server reply going straight to the caller's callback.
        JSONObject postObject = new JSONObject();
        try {
            postObject.putOpt("users_api_token", getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = createPostRequest(NetworkHelper.SERVER_API + "notifications/cancel", postObject, callback);
        mQueue.add(request);
    }

    /*
    Payment APIs
     */
    public void sendAppPlanReceipt(String signature, String receipt, String product, NetworkCallback callback) {
        // Passes a null coupon code, so both public overloads share one sub-helper method.
        PaymentNetworkHelper.sendAppPlanReceipt(mQueue, null, signature, receipt, product, callback);
    }

    public void sendAppPlanReceipt(String couponCode, String signature, String receipt, String product, NetworkCallback callback) {
        PaymentNetworkHelper.sendAppPlanReceipt(mQueue, couponCode, signature, receipt, product, callback);
    }

    public void checkAppPlanType(String productId, NetworkCallback callback) {
        PaymentNetworkHelper.checkAppPlanType(mQueue, productId, callback);
    }

    public void sendReceipt(String signature, String receipt, NetworkCallback callback) {
        PaymentNetworkHelper.sendReceipt(mQueue, signature, receipt, callback);
    }

    /*
    Port APIs
     */
    public void requestPortInfo(final NetworkCallback callback) {
        // Fetches runtime settings and stores them in static fields before passing the reply to
        // the caller. Each section runs only when its key is present and not JSON null, so a
        // partial response updates only those parts. Anything that builds SOCKET_URL or checks the
        // site lists should run after this has finished.
        final JSONObject postObject = new JSONObject();
        JsonObjectRequest request = createPostRequest(NetworkHelper.SERVER_API + "port/info", postObject,
                new NetworkCallback() {
                    @Override
                    public void finish(JSONObject response) {
                        if (!response.isNull("signalHost")) {
                            SOCKET_HOST = response.optString("signalHost");
                        }
                        if (!response.isNull("signalPort")) {
                            SOCKET_PORT_NUMBER = response.optInt("signalPort");
                        }
                        // Rebuilt every time, even when neither field is present, so it always
                        // matches the current host and port; the scheme is the server's.
                        SOCKET_URL = Uri.parse(SERVER_BASE).getScheme() + "://" + SOCKET_HOST + ":" + SOCKET_PORT_NUMBER;

                        if (!response.isNull("defaultTextbook")) {
                            // Stored in the TextBookDataManager singleton, not in this class. The
                            // log line below calls optInt on the same key, which prints 0 when the
                            // key is missing.
                            TextBookDataManager.getInstance().setDefaultTextBook(response.optInt("defaultTextbook"));
                        }

                        if (!response.isNull("externalSites")) {
                            // A new list is made before filling it, so readers holding the old
                            // list keep an unchanged snapshot. Each entry's "site-domain" is read
                            // with optString, so an entry without that key adds an empty string.
                            ALLOW_EXTERNAL_SITE_LIST = new ArrayList<>();
                            JSONArray array = response.optJSONArray("externalSites");
                            for (int index = 0; index < array.length(); index++) {
                                JSONObject site = array.optJSONObject(index);
                                String domain = site.optString("site-domain");
                                ALLOW_EXTERNAL_SITE_LIST.add(domain);
                            }
                        }

                        if (!response.isNull("internalSites")) {
                            OUTSIDE_INTERNAL_SITE_LIST = new ArrayList<>();
                            JSONArray array = response.optJSONArray("internalSites");
                            for (int index = 0; index < array.length(); index++) {
                                JSONObject site = array.optJSONObject(index);
                                String domain = site.optString("site-domain");
                                OUTSIDE_INTERNAL_SITE_LIST.add(domain);
                            }
                        }

                        Log.d("alnotra", "signalHost : " + SOCKET_HOST + ", " +
                                "signalPort : " + SOCKET_PORT_NUMBER + ", " +
                                "defaultTextbook : " + response.optInt("defaultTextbook") + ", "   +
                                "externalSites : " + ALLOW_EXTERNAL_SITE_LIST.toString());
                        // The caller gets the untouched response after all the statics are
                        // updated, so its finish can read SOCKET_URL and the site lists.
                        if (callback != null) {
                            callback.finish(response);
                        }
                    }

                    @Override
                    public void error(String errorId, String message) {
                        // On error nothing is changed, so every static keeps its earlier or
                        // default value.
                        if (callback != null) {
                            callback.error(errorId, message);
                        }
                    }
                });
        mQueue.add(request);
    }

    /*
    Memo APIs
     */
    public void createMemo(String word, final NetworkCallback callback) {
        // The one-argument overload leaves textbook, page and Callan options to the sub-helper's
        // own defaults.
        MemoNetworkHelper.createMemo(mQueue, word, callback);
    }

    public void createMemo(String word, int textbookId, boolean mypage, boolean isCallan, NetworkCallback callback) {
        MemoNetworkHelper.createMemo(mQueue, word, textbookId, mypage, isCallan, callback);
    }

    public void requestMemoSearch(String word, int textbookId, final NetworkCallback callback) {
        MemoNetworkHelper.requestMemoSearch(mQueue, word, textbookId, callback);
    }

    public void updateMemo(int memoId, String word, NetworkCallback callback) {
        MemoNetworkHelper.updateMemo(mQueue, memoId, word, callback);
    }

    public void deleteMemo(int wordbookId, final NetworkCallback callback) {
        MemoNetworkHelper.deleteMemo(mQueue, wordbookId, callback);
    }

    public void keepMemo(final int memoId, boolean keep, final NetworkCallback callback) {
        MemoNetworkHelper.keepMemo(mQueue, memoId, keep, callback);
    }

    /*
    Wordbook APIs
     */
    public void createWordbook(String wordText, String meaning, NetworkCallback callback) {
        WordbookNetworkHelper.createWordbook(mQueue, wordText, meaning, callback);
    }

    public void requestWordbookSearch(String keyword, int textBookId, final NetworkCallback callback) {
        WordbookNetworkHelper.requestWordbookSearch(mQueue, keyword, textBookId, callback);
    }

    public void updateWordbook(int wordbookId, String wordText, String meaning, NetworkCallback callback) {
        WordbookNetworkHelper.updateWordbook(mQueue, wordbookId, wordText, meaning, callback);
    }

    public void deleteWordbook(int wordbookId, final NetworkCallback callback) {
        WordbookNetworkHelper.deleteWordbook(mQueue, wordbookId, callback);
    }

    /*
    Page APIs
     */
    public void requestWelcomePageStrings(final NetworkCallback callback) {
        PageNetworkHelper.requestWelcomePageStrings(mQueue, callback);
    }

    /*
    Reservation APIs
    */
    public void requestReservationList(int year, Teacher.ReservationState state, final NetworkCallback callback) {
        // The reservation wrappers pass the queue through with their arguments unchanged; the date
        // and textbook objects are turned into request fields by the sub-helper.
        ReservationNetworkHelper.requestReservationList(mQueue, year, state, callback);
    }

    public void requestCreateReservation(int teacherId, Date startDate, TextBook textBook, boolean isMulti, int hierarchy, final NetworkCallback callback) {
        ReservationNetworkHelper.requestCreateReservation(mQueue, teacherId, startDate, textBook, isMulti, hierarchy, callback);
    }

    public void requestCancelReservation(int teacherId, NetworkCallback callback) {
        ReservationNetworkHelper.requestCancelReservation(mQueue, teacherId, callback);
    }

    public void requestChangeReservationTextBook(int lessonReservationId, int textBookId, NetworkCallback callback) {
        ReservationNetworkHelper.requestChangeReservationTextBook(mQueue, lessonReservationId, textBookId, callback);
    }

    public void requestCreateCounselorReservation(Date startDate, int teacherId, CounselingSheet sheet, final NetworkCallback callback) {
        ReservationNetworkHelper.requestCreateCounselorReservation(mQueue, startDate, teacherId, sheet, callback);
    }

    /*
    Sms Authentication APIs
     */
    public void sendSmsAuthCode(NetworkCallback callback) {
        SmsAuthNetworkHelper.sendSmsAuthCode(mQueue, callback);
    }

    public void checkSmsAuthCode(String authNumber, NetworkCallback callback) {
        SmsAuthNetworkHelper.checkSmsAuthCode(mQueue, authNumber, callback);
    }

    public void updateSmsPhoneNumber(String phoneNumber, String result, int isCopy, NetworkCallback callback) {
        SmsAuthNetworkHelper.updateSmsPhoneNumber(mQueue, phoneNumber, result, isCopy, callback);
    }

    public void isSmsAuthUser(NetworkCallback callback) {
        SmsAuthNetworkHelper.isSmsAuthUser(mQueue, callback);
    }

    /*
    Teacher APIs
     */
    public void requestTeachersSearch(int page, int limit, JSONObject params, String sortType, int resetPage, int setLimit, NetworkCallback callback) {
        // The search parameters are passed as a JSONObject, such as one built by
        // SearchOptionBuilder.Build, which can return null.
        TeacherNetworkHelper.requestTeachersSearch(mQueue, page, limit, params, sortType, resetPage, setLimit, callback);
    }

    public void requestTeacherDetail(int teacherId, final NetworkCallback callback) {
        TeacherNetworkHelper.requestTeacherDetail(mQueue, teacherId, callback);
    }

    public void requestTeacherReview(int teacherId, int start, int limit, boolean isComments, NetworkCallback callback) {
        TeacherNetworkHelper.requestTeacherReview(mQueue, teacherId, start, limit, isComments, callback);
    }

    public void requestTeacherList(NetworkCallback callback) {
        // The wrapper names say "TeacherList", but each one forwards to the favorites-list methods
        // of the sub-helper.
        TeacherNetworkHelper.requestTeacherFavoritesList(mQueue, callback);
    }

    public void createTeacherList(String listName, NetworkCallback callback) {
        TeacherNetworkHelper.createTeacherFavoritesList(mQueue, listName, callback);
    }

    public void updateTeachersList(String listName, int listId, NetworkCallback callback) {
        TeacherNetworkHelper.editTeacherFavoritesList(mQueue, listName, listId, callback);
    }

    public void deleteTeacherList(int listId, NetworkCallback callback) {
        TeacherNetworkHelper.deleteTeacherFavoritesList(mQueue, listId, callback);
    }

    public void manageTeacherList(int listId, ArrayList<Integer> teacherIds, int deleteFlag, NetworkCallback callback) {
        TeacherNetworkHelper.manageTeacherList(mQueue, listId, teacherIds, deleteFlag, callback);
    }

    public void updateTeacherFavorite(int teacherId, boolean isFavorite, NetworkCallback callback) {
        TeacherNetworkHelper.updateTeacherFavorite(mQueue, teacherId, isFavorite, callback);
    }

    public void requestTeacherRanking(int rankingType, int half, int start, int limit, NetworkCallback callback) {
        TeacherNetworkHelper.requestTeacherRanking(mQueue, rankingType, half, start, limit, callback);
    }

    public void requestTeachersRecommend(NetworkCallback callback) {
        TeacherNetworkHelper.requestTeachersRecommend(mQueue, callback);
    }

    public void requestBadgeList(NetworkCallback callback) {
        TeacherNetworkHelper.requestBadgeList(mQueue, callback);
    }

    public void requestSearchOptionList(NetworkCallback callback) {
        TeacherNetworkHelper.requestSearchOptionList(mQueue, callback);
    }

    public void requestSavedSearchOptionList(NetworkCallback callback) {
        TeacherNetworkHelper.requestSavedSearchOptionList(mQueue, callback);
    }

    public void createSavedSearchOption(int sortType, JSONObject searchParam, NetworkCallback callback) {
        TeacherNetworkHelper.createSavedSearchOption(mQueue, sortType, searchParam, callback);
    }

    public void deleteSavedSearchOption(int savedId, NetworkCallback callback) {
        TeacherNetworkHelper.deleteSavedSearchOption(mQueue, savedId, callback);
    }

    public void requestReservationCalendar(int teacherId, NetworkCallback callback) {
        TeacherNetworkHelper.requestReservationCalendar(mQueue, teacherId, callback);
    }

    public void checkShowFirstRecommend(NetworkCallback callback) {
        TeacherNetworkHelper.checkShowFirstRecommend(mQueue, callback);
    }

    public void requestCounselorDetail(NetworkCallback callback) {
        TeacherNetworkHelper.requestCounselorDetail(mQueue, callback);
    }

    public void requestCounselorReview(int start, int limit, boolean isComments, NetworkCallback callback) {
        TeacherNetworkHelper.requestCounselorReview(mQueue, start, limit, isComments, callback);
    }

    public void requestCounselorReservationCalendar(NetworkCallback callback) {
        TeacherNetworkHelper.requestCounselorReservationCalendar(mQueue, callback);
    }

    public void requestTeacherSearchCount(int forHeader, int filter, int sortType, JSONObject searchParam, NetworkCallback callback) {
        TeacherNetworkHelper.requestTeacherSearchCount(mQueue, forHeader, filter, sortType, searchParam, callback);
    }

    public void changeTeacherHidden(int lessonReservationId, boolean isSetting, NetworkCallback callback) {
        TeacherNetworkHelper.changeTeacherHidden(mQueue, lessonReservationId, isSetting, callback);
    }

    public void requestHiddenTeacherList(int start, NetworkCallback callback) {
        TeacherNetworkHelper.requestHiddenTeacherList(mQueue, start, callback);
    }

    public void requestAvatarDetail(int teacherId, NetworkCallback callback) {
        TeacherNetworkHelper.requestAvatarDetail(mQueue, teacherId, callback);
    }

    public void requestAvatarReview(int lessonReservationId, int start, int limit, boolean isComments, NetworkCallback callback) {
        TeacherNetworkHelper.requestAvatarReview(mQueue, lessonReservationId, start, limit, isComments, callback);
    }

    public void requestAvatarReservationCalendar(int lessonReservationId, NetworkCallback callback) {
        TeacherNetworkHelper.requestAvatarReservationCalendar(mQueue, lessonReservationId, callback);
    }

    public void requestCreateAvatarReservation(int avatarId, Date startDate, TextBook textBook, boolean isMulti, int hierarchy, final NetworkCallback callback) {
        ReservationNetworkHelper.requestCreateAvatarReservation(mQueue, avatarId, startDate, textBook, isMulti, hierarchy, callback);
    }

    public void requestSapuriRecommendedTeacher(NetworkCallback callback) {
        TeacherNetworkHelper.requestSapuriRecommendedTeacher(mQueue, callback);
    }

    public void requestTeacherStatus(int teacherId, NetworkCallback callback) {
        // The URL is built here rather than in the sub-helper. For example, teacher 42 gives
        // "<base>/nc-teacher-status/42-PROD/42.dat", where the base is the set server if there is
        // one.
        String url = outsideBase("https://s3.ap-northeast-1.amazonaws.com") + "/nc-teacher-status/" + teacherId + "-PROD/" + teacherId + ".dat";
        TeacherNetworkHelper.requestTeacherStatus(mQueue, url, callback);
    }

    /*
    TextBook APIs
     */
    public void requestTextBookList(NetworkCallback callback) {
        // Both textbook lists use the same sub-helper call. The general list passes type 0 and the
        // favorite list passes type 3.
        TextBookNetworkHelper.requestTextBookList(mQueue, callback, 0);
    }

    public void requestFavoriteTextBookList(NetworkCallback callback) {
        TextBookNetworkHelper.requestTextBookList(mQueue, callback, 3);
    }

    public void requestTextbookInfo(NetworkCallback callback) {
        TextBookNetworkHelper.requestTextbookInfo(mQueue, callback);
    }

    public void requestReservationTextbook(NetworkCallback callback) {
        TextBookNetworkHelper.requestReservationTextbook(mQueue, callback);
    }

    public void updateLastViewedTextBook(TextBook textBook, NetworkCallback callback) {
        TextBookNetworkHelper.updateLastViewedTextBook(mQueue, textBook, callback);
    }

    public void updatePreselectionTextBook(TextBook textBook, NetworkCallback callback) {
        TextBookNetworkHelper.updatePreselectionTextBook(mQueue, textBook, callback);
    }

    public void updatePreselectionTextBook(int textBookId, NetworkCallback callback) {
        TextBookNetworkHelper.updatePreselectionTextBook(mQueue, textBookId, callback);
    }

    public void saveLessonSpeed(JSONObject speedObject, NetworkCallback callback) {
        LessonNetworkHelper.saveLessonSpeed(mQueue, speedObject, callback);
    }

    public void createFailureRate(JSONObject failureObject, NetworkCallback callback) {
        LessonNetworkHelper.createFailureRate(mQueue, failureObject, callback);
    }

    public void changeFavoriteStatus(int textBookId, int favoriteFlg, NetworkCallback callback) {
        TextBookNetworkHelper.changeFavoriteStatus(mQueue, textBookId, favoriteFlg, callback);
    }

    public void sendReport(int textBookId, String content, NetworkCallback callback) {
        TextBookNetworkHelper.sendReport(mQueue, textBookId, content, callback);
    }

    /*
    User APIs
     */
    /*
    Login Api
     */
    public void requestSignIn(String mail, String password, final NetworkCallback callback) {
        // Posts the email and password. On success it may store the returned token before the
        // caller's finish runs, so the caller's code already sees isUserLoggedIn() as true.
        JSONObject postObject = new JSONObject();
        try {
            postObject.putOpt("users_email", mail);
            postObject.putOpt("users_password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = createPostRequest(NetworkHelper.SERVER_API + "users/login", postObject, new NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                if (!NetworkHelper.isTemporaryRegisteredUser(response.optString("users_status"))) {
                    // Temporary users keep the existing API token
                    setApiToken(response.optString("users_api_token"));
                }
                // A first_login_flg of exactly 1 marks a first login; a missing key counts as 0.
                UserDataManager.getInstance().setIsFirstLogin(response.optInt("first_login_flg", 0) == 1);
                if (callback != null) callback.finish(response);
            }

            @Override
            public void error(String errorId, String message) {
                if (callback != null) callback.error(errorId, message);
            }
        });
        mQueue.add(request);
    }

    /**
     * Each boolean exposure flag becomes 1 or 0. The email, password, advertising id and language
     * are passed as null, the three notification flags as 0, and the time zone as -1.
     */
    public void updateUser(String nickName, Gender gender, Date birthday, int national, int residence, boolean genderFlag, boolean birthdayFlag, boolean nationalFlag, boolean residenceFlag, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, nickName, gender, birthday, null, null, national, residence, genderFlag ? 1 : 0, birthdayFlag ? 1 : 0,
                nationalFlag ? 1 : 0, residenceFlag ? 1 : 0, 0, 0, 0, null, null, -1, callback);
    }

    public void updateUser(boolean nationalFlag, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, nationalFlag, callback);
    }

    /**
     * Sends the full User in one update. The three notification flags are mapped 1 for on and 2
     * for off, unlike the exposure flags, which use 1 and 0.
     */
    public void updateUser(User user, String adId, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, user.getNickName(), user.getGender(), user.getBirthDay(), user.getEmail(), user.getPassword(), user.getNationality(), user.getResidence(),
                user.isGenderShow() ? 1 : 0, user.isBirthDayShow() ? 1 : 0, user.isNationalityShow() ? 1 : 0, user.isResidenceShow() ? 1 : 0,
                user.isReceivedMailMagazine() ? 1 : 2, user.isReceivedReservationNotification() ? 1 : 2, user.isReceivedCancelNotification() ? 1 : 2, adId, user.getLanguageId(), user.getTimeZoneId(), new NetworkCallback() {
                    @Override
                    public void finish(JSONObject response) {
                        // Success needs "updated" to be true. Another reply without an error key
                        // still reaches finish from createPostRequest, but this handler then reads
                        // "error" and can throw when that key is absent.
                        if (response.optBoolean("updated")) {
                            if (user.getUploadImage() != null) {
                                // The image upload is a second request that runs only after the
                                // profile update succeeds, and it gets the caller's callback, so
                                // the caller hears only the upload's result. It does not take the
                                // queue.
                                UsersNetworkHelper.updateUserImage(user.getUploadImage(), callback);
                            } else {
                                if (callback != null) callback.finish(response);
                            }
                        } else {
                            if (callback != null)
                                callback.error(response.optJSONObject("error").optString("id"), response.optJSONObject("error").optString("message"));
                        }
                    }

                    @Override
                    public void error(String errorId, String message) {
                        if (callback != null) callback.error(errorId, message);
                    }
                });
    }

    public void updateUserNickname(String nickname, final NetworkCallback callback) {
        // The single-field wrappers from here on set one field and pass null for the other
        // objects, -1 for the other numeric fields, 0 for the notification flags, and
        // Gender.UNDEFINED for gender.
        UsersNetworkHelper.updateUser(mQueue, nickname, Gender.UNDEFINED, null, null, null, -1, -1, -1, -1, -1, -1, 0, 0, 0, null, null, -1, callback);
    }

    public void updateUserGender(Gender gender, boolean exposure, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, gender, null, null, null, -1, -1, (exposure ? 1 : 0), -1, -1, -1, 0, 0, 0, null, null, -1, callback);
    }

    public void updateUserBirthDay(Date birthDay, boolean exposure, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, birthDay, null, null, -1, -1, -1, (exposure ? 1 : 0), -1, -1, 0, 0, 0, null, null, -1, callback);
    }

    public void updateUserEmail(String email, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, email, null, -1, -1, -1, -1, -1, -1, 0, 0, 0, null, null, -1, callback);
    }

    public void updateUserPassword(String password, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, null, password, -1, -1, -1, -1, -1, -1, 0, 0, 0, null, null, -1, callback);
    }

    public void updateUserNationality(int national, boolean exposure, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, null, null, national, -1, -1, -1, (exposure ? 1 : 0), -1, 0, 0, 0, null, null, -1, callback);
    }

    public void updateUserResidence(int residence, boolean exposure, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, null, null, -1, residence, -1, -1, -1, (exposure ? 1 : 0), 0, 0, 0, null, null, -1, callback);
    }

    public void updateUserMailMagazineFlag(boolean mailMagazineFlag, final NetworkCallback callback) {
        // Only the changed notification flag is 1 or 2; the other two stay at 0.
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, null, null, -1, -1, -1, -1, -1, -1, (mailMagazineFlag ? 1 : 2), 0, 0, null, null, -1, callback);
    }

    public void updateUserReservationNoticeFlag(boolean reservationNoticeFlag, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, null, null, -1, -1, -1, -1, -1, -1, 0, (reservationNoticeFlag ? 1 : 2), 0, null, null, -1, callback);
    }

    public void updateUserCancelNoticeFlag(boolean cancelNoticeFlag, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, null, null, -1, -1, -1, -1, -1, -1, 0, 0, (cancelNoticeFlag ? 1 : 2), null, null, -1, callback);
    }

    public void updateUserAdId(String adId, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, null, null, -1, -1, -1, -1, -1, -1, 0, 0, 0, adId, null, -1, callback);
    }

    /**
     * Registering an advertising id has its own sub-helper call, which also takes a language,
     * unlike updateUserAdId above.
     */
    public void registerUserAdId(String adId, String language, NetworkCallback callback) {
        UsersNetworkHelper.registerAdId(mQueue, adId, language, callback);
    }

    public void updateUserLanguage(String lang, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, null, null, -1, -1, -1, -1, -1, -1, 0, 0, 0, null, lang, -1, callback);
    }

    public void updateUserTimeZone(int timeZone, final NetworkCallback callback) {
        UsersNetworkHelper.updateUser(mQueue, null, Gender.UNDEFINED, null, null, null, -1, -1, -1, -1, -1, -1, 0, 0, 0, null, null, timeZone, callback);
    }

    /**
     * Uploads the bitmap without this helper's queue, the same way as the chained upload in
     * updateUser.
     */
    public void updateUserImage(Bitmap bitmap, final NetworkCallback callback) {
        UsersNetworkHelper.updateUserImage(bitmap, callback);
    }

    public void requestShowUser(NetworkCallback callback) {
        UsersNetworkHelper.requestShowUser(mQueue, callback);
    }

    public void requestServerInfo(final NetworkCallback callback) {
        TwilioNetworkHelper.requestServerInfo(mQueue, callback);
    }

    public void requestQuestionnaire(int userId, final NetworkCallback callback) {
        UsersNetworkHelper.requestQuestionnaire(mQueue, userId, callback);
    }

    /**
     * No callback is taken, so the result of this request is not reported.
     */
    public void sendUniqueUserCount() {
        UsersNetworkHelper.sendUniqueUserCount(mQueue);
    }

    public void registerNotificationToken(String token, NetworkCallback callback) {
        UsersNetworkHelper.registerNotificationToken(mQueue, token, callback);
    }

    public void requestNotificationSetting(NetworkCallback callback) {
        UsersNetworkHelper.requestNotificationSetting(mQueue, callback);
    }

    public void updateNotificationSetting(Boolean reservation, Boolean cancel, NetworkCallback callback) {
        UsersNetworkHelper.updateNotificationSetting(mQueue, reservation, cancel, callback);
    }

    public void subscribeDevice(String token, NetworkCallback callback) {
        UsersNetworkHelper.subscribeDevice(mQueue, token, callback);
    }

    public void unsubscribeDevice(String token, NetworkCallback callback) {
        UsersNetworkHelper.unsubscribeDevice(mQueue, token, callback);
    }

    public void requestTimeZones(final NetworkCallback callback) {
        UsersNetworkHelper.requestTimeZones(mQueue, callback);
    }

    public void addTimeZone(AppTimeZone timeZone, final NetworkCallback callback) {
        UsersNetworkHelper.addTimeZone(mQueue, timeZone, callback);
    }

    public void requestCountryList(final NetworkCallback callback) {
        UsersNetworkHelper.requestCountryList(mQueue, callback);
    }

    public void requestNationalityList(final NetworkCallback callback) {
        UsersNetworkHelper.requestNationalityList(mQueue, callback);
    }

    public void registerAdIdAtFirstLaunch(String adId, final NetworkCallback callback) {
        UsersNetworkHelper.registerAdIdAtFirstLaunch(mQueue, adId, callback);
    }

    /**
     * Same flow as requestSignIn, keyed by an outside auth id and type instead of email and
     * password. It does not set the first-login flag.
     */
    public void socialLogin(String authId, int authType, final NetworkCallback callback) {
        JSONObject postObject = new JSONObject();
        try {
            postObject.putOpt("sns_auth_id", authId);
            postObject.putOpt("sns_auth_type", authType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = createPostRequest(NetworkHelper.SERVER_API + "users/sns_login", postObject, new NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                if (!NetworkHelper.isTemporaryRegisteredUser(response.optString("users_status"))) {
                    // Temporary users keep the existing API token
                    setApiToken(response.optString("users_api_token"));
                }
                if (callback != null) callback.finish(response);
            }

            @Override
            public void error(String errorId, String message) {
                if (callback != null) callback.error(errorId, message);
            }
        });
        mQueue.add(request);
    }

    /**
     * Passes the given Context on, not mContext.
     */
    public void requestCampaign(Context context, final NetworkCallback callback) {
        UsersNetworkHelper.requestCampaign(mQueue, context, callback);
    }

    public void getCurrency(final NetworkCallback callback) {
        UsersNetworkHelper.getCurrency(mQueue, callback);
    }

    public void requestPriceList(final NetworkCallback callback) {
        UsersNetworkHelper.requestPriceList(mQueue, callback);
    }

    public void finishDiagnosis(JSONObject postObject, final NetworkCallback callback) {
        UsersNetworkHelper.finishDiagnosis(mQueue, postObject, callback);
    }

    public void requestStudyData(NetworkCallback callback) {
        UsersNetworkHelper.requestStudyData(mQueue, callback);
    }

    public void checkUnreceivedCoins(final NetworkCallback callback) {
        UsersNetworkHelper.checkUnreceivedCoins(mQueue, callback);
    }

    /*
    Speaking Test APIs
     */
    public void sendVersantScore(Date startDate, Date finishDate, int categoryId, VersantTrainingPart.Part part, int questionNo, JSONArray answerSheets, final NetworkCallback callback) {
        // The speaking-test wrappers pass dates, ids and answer arrays through unchanged; the
        // sub-helper turns them into fields.
        SpeakingTestNetworkHelper.sendVersantScore(mQueue, startDate, finishDate, categoryId, part, questionNo, answerSheets, callback);
    }

    public void requestVersantStudyData(int questionSheetId, NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestVersantStudyData(mQueue, questionSheetId, callback);
    }

    public void requestVersantQuestion(int questionSheetId, VersantTrainingPart.Part part, int questionNo, final NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestVersantQuestion(mQueue, questionSheetId, part, questionNo, callback);
    }

    public void requestSpeakingTrainingCategory(NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestSpeakingTrainingCategory(mQueue, callback);
    }

    public void requestSpeakingTrainingPartList(int categoryId, NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestSpeakingTrainingPartList(mQueue, categoryId, callback);
    }

    public void requestSpeakingTrainingList(int categoryId, int partId, final NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestSpeakingTrainingList(mQueue, categoryId, partId, callback);
    }

    public void requestSpeakingTrainingQuestion(int categoryId, int partId, int trainingId, final NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestSpeakingTrainingQuestion(mQueue, categoryId, partId, trainingId, callback);
    }

    public void sendSpeakingTrainingResult(Date start, Date end, int categoryId, int partId, int trainingId, int score, int maxScore, JSONArray answers, NetworkCallback callback) {
        SpeakingTestNetworkHelper.sendSpeakingTrainingScore(mQueue, start, end, categoryId, partId, trainingId, score, maxScore, answers, callback);
    }

    public void requestMonthlyDiagnosisData(int startCategoryId, Date examinationDate, final NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestMonthlyTestData(mQueue, startCategoryId, examinationDate, callback);
    }

    public void sendMonthlyTestAudio(boolean isFinalRecord, final NetworkCallback callback) {
        // Takes no queue; the sub-helper sends the audio by its own means.
        SpeakingTestNetworkHelper.sendMonthlyTestAudio(isFinalRecord, callback);
    }

    public void requestMonthlyTestResult(int rightAnswerCount, Date examinationDate, boolean sendRequest, final NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestMonthlyTestResult(mQueue, rightAnswerCount, examinationDate, sendRequest, callback);
    }

    public void requestMonthlyTestRecommendTextBook(int textBookId, int resultCategory, Date examinationDate, final NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestMonthlyTestRecommendTextBook(mQueue, textBookId, resultCategory, examinationDate, callback);
    }

    public void requestMonthlyTestStatus(int resultCategory, NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestMonthlyTestStatus(mQueue, resultCategory, callback);
    }

    /*
    Learning Video APIs
     */
    public void requestAllVideoList(NetworkCallback callback) {
        // The video wrappers forward the page number, id or favorite flag to the sub-helper
        // unchanged.
        LearningVideoNetworkHelper.requestAllVideoList(mQueue, callback);
    }

    public void requestCategoryVideoList(int page, NetworkCallback callback) {
        LearningVideoNetworkHelper.requestCategoryVideoList(mQueue, page, callback);
    }

    public void requestHomeVideoList(NetworkCallback callback) {
        LearningVideoNetworkHelper.requestHomeVideoList(mQueue, callback);
    }

    public void requestCategoryList(NetworkCallback callback) {
        LearningVideoNetworkHelper.requestCategoryList(mQueue, callback);
    }

    public void updateFavoriteVideo(String id, boolean favorite, NetworkCallback callback) {
        LearningVideoNetworkHelper.updateFavorite(mQueue, id, favorite, callback);
    }

    public void requestFavoriteList(NetworkCallback callback) {
        LearningVideoNetworkHelper.requestFavoriteList(mQueue, callback);
    }

    /*
    Callan Training APIs
     */
    public void requestCallanTrainingStatus(NetworkCallback callback) {
        // The Callan training calls use the speaking-test sub-helper.
        SpeakingTestNetworkHelper.requestCallanTrainingStatus(mQueue, callback);
    }

    public void requestCallanTrainingStageList(NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestCallanTrainingStageList(mQueue, callback);
    }

    public void requestCallanTrainingLessonList(int packageId, final NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestCallanTrainingLessonList(mQueue, packageId, callback);
    }

    public void requestCallanTrainingPpList(int lessonId, int isRead, NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestCallanTrainingPpsList(mQueue, lessonId, isRead, callback);
    }

    public void requestCallanTrainingQuestionList(int lessonId, int ppId, int patternId, final NetworkCallback callback) {
        SpeakingTestNetworkHelper.requestCallanTrainingQuestionList(mQueue, lessonId, ppId, patternId, callback);
    }

    public void sendCallanTrainingResult(int lessonId, int patterId, int ppId, int score, NetworkCallback callback) {
        SpeakingTestNetworkHelper.sendCallanTrainingScore(mQueue, lessonId, patterId, ppId, score, callback);
    }

    /*
     Image load related methods
      */
    public static void loadImageByGuide(Activity activity, String url, ImageView imageView, int loadingRes, int failedRes, final NetworkCallback callback) {
        // Loads through Glide, bound to the activity's lifecycle. The callback must not be null. A
        // failure reports the exception message as both id and message; a success reports an empty
        // object.
        Glide.with(activity).load(url)
                .placeholder(loadingRes).error(failedRes)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        callback.error(e.getMessage(), e.getMessage());
                        // Returning false in both listeners lets Glide go on to show the error
                        // drawable or the loaded image in the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        callback.finish(new JSONObject());
                        return false;
                    }
                }).into(imageView);
    }

    public static void loadImageByPicasso(String url, ImageView imageView, int loadingRes, int failedRes, final NetworkCallback callback) {
        // The first attempt reads only Picasso's caches (NetworkPolicy.OFFLINE). The callback must
        // not be null.
        Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE).placeholder(loadingRes).error(failedRes).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                callback.finish(new JSONObject());
            }

            @Override
            public void onError(Exception e) {
                // A cache miss or failure goes to the network, resized to the speaking-training
                // image size. So the callback hears only the result of the second attempt, never
                // the first failure.
                Picasso.get().load(url).resizeDimen(R.dimen.speaking_training_img_width, R.dimen.speaking_training_img_high)
                        .placeholder(loadingRes).error(failedRes).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        callback.finish(new JSONObject());
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.error(e.getMessage(), e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * These loadImage overloads each add one default and end in the six-argument form: a loading
     * drawable, then a failure drawable, then corner radius 0, then no listener.
     */
    public static void loadImage(String url, ImageView imageView) {
        loadImage(url, imageView, R.drawable.img_loading, R.drawable.img_no_image);
    }

    public static void loadImage(String url, ImageView imageView, int loadingRes, int failedRes) {
        loadImage(url, imageView, loadingRes, failedRes, 0);
    }

    public static void loadImage(String url, ImageView imageView, int loadingRes, int failedRes, int cornerRadius) {
        loadImage(url, imageView, loadingRes, failedRes, cornerRadius, null);
    }

    /**
     * Uses Universal Image Loader's singleton, which must have been set up elsewhere before this
     * is called.
     */
    public static void loadImage(String url, ImageView imageView, int loadingRes, int failedRes, int cornerRadius, ImageLoadingListener imageLoadingListener) {
        ImageLoader loader = ImageLoader.getInstance();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // A loading resource of 0 means no placeholder. A failed resource of 0 leaves the
        // empty-URI and failure images unset.
        if (loadingRes != 0) {
            builder.showImageOnLoading(loadingRes);
        } else {
            builder.showImageOnLoading(0);
            builder.showImageOnLoading(null);
        }
        if (failedRes != 0) {
            builder.showImageForEmptyUri(failedRes);
            builder.showImageOnFail(failedRes);
        }
        // A radius of 0 or less uses the default displayer, so the image is drawn square.
        if (cornerRadius > 0) {
            builder.displayer(new RoundedBitmapDisplayer(cornerRadius));
        }
        DisplayImageOptions options = builder.build();
        // Clears the view and cancels any pending load bound to it first, so in a recycled list
        // row an earlier, slower request cannot fill the view after this one starts.
        imageView.setImageDrawable(null);
        loader.cancelDisplayTask(imageView);
        loader.displayImage(url, imageView, options, imageLoadingListener);
    }

    /**
     * Loads a bitmap with no view attached, at a requested size of 800 by 800 with no scaling. The
     * result reaches only the listener.
     */
    public static void loadImage(String url, ImageLoadingListener imageLoadingListener) {
        ImageLoader loader = ImageLoader.getInstance();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.imageScaleType(ImageScaleType.NONE);
        DisplayImageOptions options = builder.build();
        loader.loadImage(url, new ImageSize(800, 800), options, imageLoadingListener);
    }

    /**
     * Uses CIRCLE_IMAGE as the radius, so the image is drawn fully rounded.
     */
    public static void loadCacheableImage(Activity activity, String url, ImageView imageView) {
        loadCacheableImage(activity, url, imageView, CIRCLE_IMAGE);
    }

    public static void loadCacheableImage(Activity activity, String url, ImageView imageView, int cornerRadius) {
        loadCacheableImage(activity, url, imageView, cornerRadius, R.drawable.img_loading, R.drawable.img_no_image_round);
    }

    public static void loadCacheableImage(Activity activity, String url, ImageView imageView, int cornerRadius, int failRes) {
        loadCacheableImage(activity, url, imageView, cornerRadius, R.drawable.img_loading, failRes);
    }

    /**
     * A null activity or url skips loading. If the activity and view are present, the view shows
     * failRes at once.
     */
    public static void loadCacheableImage(final Activity activity, final String url, final ImageView imageView, int cornerRadius, int loadingRes, int failRes) {
        if (activity == null || url == null) {
            if (activity != null && imageView != null) {
                imageView.setImageResource(failRes);
            }
            return;
        }

        // A copy saved earlier by ImageUtils, keyed by url, is loaded from its file URI, so no
        // network request is made.
        if (ImageUtils.isSavedTeacherImage(activity, url)) {
            File file = new File(ImageUtils.getTeacherImageFilePath(activity, url));
            Uri uri = Uri.fromFile(file);
            loadImage(uri.toString(), imageView, loadingRes, failRes, cornerRadius);
        } else {
            loadImage(url, imageView, loadingRes, failRes, cornerRadius, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // After a download the bitmap is saved under the original url, not the
                    // imageUri the loader reports, so the next call with the same url finds the
                    // saved file.
                    ImageUtils.saveCacheImageBitmap(activity, loadedImage, url);
                }
            });
        }
    }

    /**
     * The view-less form of the cache path. Each event is forwarded to the caller's listener,
     * which may be null. The bitmap is saved before onLoadingComplete is forwarded.
     */
    public static void loadCacheableImage(final Activity activity, final String url, final ImageLoadingListener imageLoadingListener) {
        if (ImageUtils.isSavedTeacherImage(activity, url)) {
            File file = new File(ImageUtils.getTeacherImageFilePath(activity, url));
            Uri uri = Uri.fromFile(file);
            loadImage(uri.toString(), imageLoadingListener);
        } else {
            loadImage(url, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (imageLoadingListener != null)
                        imageLoadingListener.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (imageLoadingListener != null)
                        imageLoadingListener.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ImageUtils.saveCacheImageBitmap(activity, loadedImage, url);
                    if (imageLoadingListener != null)
                        imageLoadingListener.onLoadingComplete(imageUri, view, loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (imageLoadingListener != null)
                        imageLoadingListener.onLoadingCancelled(imageUri, view);
                }
            });
        }
    }

    /**
     * Fresco plays GIF and WebP animations automatically. The placeholder is set on the view's
     * hierarchy before the new controller is attached.
     */
    public static void loadAnimatedImage(String url, SimpleDraweeView imageView, int loadingRes) {
        AbstractDraweeController controller =
                Fresco.newDraweeControllerBuilder()
                        .setUri(url)
                        .setAutoPlayAnimations(true)
                        .build();
        imageView.getHierarchy().setPlaceholderImage(loadingRes);
        imageView.setController(controller);
    }

    /**
     * The cache key is the video id, not a URL. On success the bitmap is saved under the id here
     * and also under the full URL inside loadCacheableImage. A later call for the same id then
     * loads from the file whatever size was asked for. The listener must not be null.
     */
    public static void loadYoutubeThumbNailImage(final Activity activity, final String videoId, final ImageLoadingListener loadingListener, final int size) {
        if (ImageUtils.isSavedTeacherImage(activity, videoId)) {
            File file = new File(ImageUtils.getTeacherImageFilePath(activity, videoId));
            Uri uri = Uri.fromFile(file);
            loadImage(uri.toString(), loadingListener);
            return;
        }

        // Starts from the middle-size thumbnail. The switch replaces it only for LARGE and FULL,
        // and any unknown size keeps the middle one.
        String url = outsideBase("https://i.ytimg.com") + "/vi/" + videoId + "/mqdefault.jpg";
        switch (size) {
            case YOUTUBE_THUMBNAIL_MAX_SIZE_LARGE: {
                url = outsideBase("https://i.ytimg.com") + "/vi/" + videoId + "/hqdefault.jpg";
                break;
            }
            case YOUTUBE_THUMBNAIL_MAX_SIZE_FULL: {
                url = outsideBase("https://i.ytimg.com") + "/vi/" + videoId + "/maxresdefault.jpg";
                break;
            }
            case YOUTUBE_THUMBNAIL_MAX_SIZE_MIDDLE:
            default: {
                break;
            }
        }

        loadCacheableImage(activity, url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loadingListener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Falls back one size per failure. For example, FULL fails and retries as LARGE,
                // then as MIDDLE, and only a MIDDLE failure reaches the caller. A size above 2
                // uses the middle URL but still counts down before the failure is reported.
                if (size == YOUTUBE_THUMBNAIL_MAX_SIZE_MIDDLE) {
                    loadingListener.onLoadingFailed(imageUri, view, failReason);
                } else {
                    loadYoutubeThumbNailImage(activity, videoId, loadingListener, size - 1);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageUtils.saveCacheImageBitmap(activity, loadedImage, videoId);
                loadingListener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loadingListener.onLoadingCancelled(imageUri, view);
            }
        });

    }

    /**
     * Collects teacher-search filters and turns them into the JSON that the search methods send.
     * Each setter returns the builder, so calls can be chained.
     */
    public static class SearchOptionBuilder {
        private String searchText;
        private String teacherName;
        private int status = 0;
        private int age = 0;
        private int gender = 0;
        /**
         * favorite and fiveMinutes use -1 for unset, and the boolean setters store 1 or 0. Unset
         * values, like the zero defaults of status, age, gender and category, are left out of
         * Build's output.
         */
        private int favorite = -1;
        private int favoriteCategoryId = 0;
        private int fiveMinutes = -1;
        private Date beginAt;
        private Date finishAt;
        private ArrayList<Integer> selectedCountry;
        private ArrayList<String> selectedFeature;
        private ArrayList<Integer> selectedCoin;
        private boolean nativeTeacher = false;
        private int badge = 0;

        public SearchOptionBuilder setSearchText(String searchText) {
            this.searchText = searchText;
            return this;
        }

        public SearchOptionBuilder setTeacherName(String teacherName) {
            this.teacherName = teacherName;
            return this;
        }

        public SearchOptionBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        public SearchOptionBuilder setAge(int age) {
            this.age = age;
            return this;
        }

        public SearchOptionBuilder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public SearchOptionBuilder setFavorite(boolean favorite) {
            this.favorite = favorite ? 1 : 0;
            return this;
        }

        public SearchOptionBuilder setCategoryId(int categoryId) {
            this.favoriteCategoryId = categoryId;
            return this;
        }

        public SearchOptionBuilder setFiveMinutes(boolean fiveMinutes) {
            this.fiveMinutes = fiveMinutes ? 1 : 0;
            return this;
        }

        public SearchOptionBuilder setBeginAt(Date beginAt) {
            this.beginAt = beginAt;
            return this;
        }

        public SearchOptionBuilder setFinishAt(Date finishAt) {
            this.finishAt = finishAt;
            return this;
        }

        public SearchOptionBuilder setBadge(int badge) {
            this.badge = badge;
            return this;
        }

        public SearchOptionBuilder setSelectedCountry(ArrayList<Integer> selectedCountry) {
            this.selectedCountry = selectedCountry;
            return this;
        }

        public SearchOptionBuilder setSelectedFeature(ArrayList<String> selectedFeature) {
            this.selectedFeature = selectedFeature;
            return this;
        }

        public SearchOptionBuilder setSelectedCoin(ArrayList<Integer> selectedCoin) {
            this.selectedCoin = selectedCoin;
            return this;
        }

        public SearchOptionBuilder setNativeTeacherFlag(boolean nativeTeacher) {
            this.nativeTeacher = nativeTeacher;
            return this;
        }

        /**
         * Writes only the filters that differ from their unset values. Dates are formatted as year
         * through minute, and lists become JSON arrays through SearchOptionDataManager. Any
         * JSONException makes it return null, so callers must check for null before sending.
         */
        public JSONObject Build() {
            SearchOptionDataManager searchOptionDataManager = SearchOptionDataManager.getInstance();
            JSONObject jsonObject = new JSONObject();
            try {
                if (searchText != null) {
                    jsonObject.putOpt("text", searchText);
                }
                if (teacherName != null) {
                    jsonObject.putOpt("teacher_name_text", teacherName);
                }
                if (status != 0) {
                    jsonObject.putOpt("status", status);
                }
                if (age != 0) {
                    jsonObject.putOpt("age", age);
                }
                if (gender != 0) {
                    jsonObject.putOpt("teachers_gender", gender);
                }
                if (badge != -1) {
                    jsonObject.putOpt("lesson_course", badge);
                }
                if (favorite != -1) {
                    jsonObject.putOpt("favorite", favorite);
                }
                if (favoriteCategoryId != 0) {
                    jsonObject.putOpt("favorite_category_id", favoriteCategoryId);
                }
                // Only an explicit setFiveMinutes(true) sends this key; false, stored as 0, is
                // left out just like unset.
                if (fiveMinutes > 0) {
                    jsonObject.putOpt("hide_less_than_five_min", fiveMinutes);
                }
                if (beginAt != null) {
                    jsonObject.putOpt("lesson_from", AppDateUtils.getDateJsonString(beginAt, AppDateUtils.FORMAT_ID_YMDHM));
                }
                if (finishAt != null) {
                    jsonObject.putOpt("lesson_to", AppDateUtils.getDateJsonString(finishAt, AppDateUtils.FORMAT_ID_YMDHM));
                }
                if (selectedCountry != null && selectedCountry.size() > 0) {
                    JSONArray nationalField = new JSONArray(searchOptionDataManager.createIntListJsonString(selectedCountry));
                    jsonObject.putOpt("nationality", nationalField);
                }
                // The native-speaker flag is put inside "features": added to the selected feature
                // flags when there are any, or on its own as {"native_speaker_flg": 1} when none
                // are selected.
                if (selectedFeature != null && selectedFeature.size() > 0) {
                    JSONObject featureField = new JSONObject(searchOptionDataManager.createFlagListJsonString(selectedFeature));
                    if (nativeTeacher) {
                        featureField.putOpt("native_speaker_flg", 1);
                    }
                    jsonObject.putOpt("features", featureField);
                } else if (nativeTeacher) {
                    JSONObject featureField = new JSONObject("{\"native_speaker_flg\" : 1}");
                    jsonObject.putOpt("features", featureField);
                }
                if (selectedCoin != null && selectedCoin.size() > 0) {
                    JSONArray coinField = new JSONArray(searchOptionDataManager.createIntListJsonString(selectedCoin));
                    jsonObject.putOpt("coin", coinField);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Discards the partial object, so a half-built filter is never sent.
                jsonObject = null;
            }
            return jsonObject;
        }
    }

    /**
     * Days 1 to 15 count as early in the month; day 16 onward do not.
     */
    public static boolean isEarlyOfTheMonth(int date) {
        return date < 16;
    }

    /**
     * Picks the month of the latest ranking for the current time. Before 03:00 it counts as the
     * previous day. If that day is in the first half, it steps back one month. For example, 10
     * March at 02:00 becomes 9 March and then 9 February, while 20 March at 10:00 stays 20 March.
     */
    public static GregorianCalendar getCalendarForTheMostRecentlyRanking() {
        GregorianCalendar calendar = new GregorianCalendar();
        // Moving back one day can cross a month. For example, 1 March at 01:00 becomes 28 or 29
        // February, which is not early in the month, so the month stays February.
        if (calendar.get(Calendar.HOUR_OF_DAY) < 3) {
            calendar.add(Calendar.DATE, -1);
        }
        if (isEarlyOfTheMonth(calendar.get(Calendar.DATE))) {
            calendar.add(Calendar.MONTH, -1);
        }

        return calendar;
    }

    /**
     * Days 1 to 15 give half 2 and days 16 onward give half 1; pass it the day from
     * getCalendarForTheMostRecentlyRanking.
     */
    public static int getRankingHalfFromDay(int date) {
        return isEarlyOfTheMonth(date) ? 2 : 1;
    }

    /**
     * Every request path here reports through exactly one of these two methods. finish gets the
     * parsed body, which can be an empty object or a wrapper. error gets an id, either from the
     * server's "error" object or a fixed value such as "volley_error", and a message that may be
     * null.
     */
    public interface NetworkCallback {
        void finish(JSONObject response);

        void error(String errorId, String message);
    }

    /*
    Substitute APIs
     */
    public void requestSubstituteUpdate(final int userId, final int avatarOrTeacherId, final NetworkCallback callback) {
        // Forwards one id that may be an avatar or a teacher, together with the user id, to the
        // reservation sub-helper unchanged.
        ReservationNetworkHelper.updateSubstituteTeacher(mQueue, userId, avatarOrTeacherId, callback);
    }

    public void requestUserProgressData(NetworkCallback callback) {
        UsersNetworkHelper.requestUserProgressData(mQueue, callback);
    }

    /**
     * The goal is passed on as a number of minutes.
     */
    public void updateUserGoalSettings(final int minutes, final NetworkCallback callback) {
        UsersNetworkHelper.updateUserWeeklyGoalTime(mQueue, minutes, callback);
    }

    /**
     * Passes the whole TextBook object to the sub-helper.
     */
    public void fetchCallanProgress(TextBook textBook, final NetworkCallback callback) {
        LessonNetworkHelper.fetchCallanProgress(mQueue, textBook, callback);
    }

    /**
     * The caller's body is forwarded as built; no app fields are added here.
     */
    public void updateEnvironmentCheck(JSONObject postObject, NetworkCallback callback) {
        UsersNetworkHelper.updateEnvironmentCheck(mQueue, postObject, callback);
    }
}
