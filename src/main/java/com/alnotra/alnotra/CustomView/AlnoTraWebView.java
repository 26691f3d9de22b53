/*
 * Extends the platform WebView into the app's in-app browser. It turns on JavaScript, storage and
 * zoom, builds a custom user agent, and adds required data to each URL it loads. A private
 * WebViewClient routes navigation: it intercepts the custom alnotra scheme, special server paths
 * and external links, and hands the resulting actions to host-supplied callback interfaces, each
 * of which may be null and is checked before most uses. Page start, page finish and link override
 * share mUrl and mLastUrl, so the last finished page can decide how a later scheme link is
 * handled. The Google sign-in flag is static and read during construction, so it only affects
 * views created after it is set.
 */
package com.alnotra.alnotra.CustomView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.AiSpeechData;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DebugLog;

import io.repro.android.Repro;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every constructor ends up in initWebView, so the clients and settings are in place before any
 * URL can be loaded.
 */
public class AlnoTraWebView extends WebView {
    /**
     * Both file-chooser paths pass this same request code to StartActivityCallback with their
     * image-picker intent.
     */
    public final static int INPUT_FILE_REQUEST_CODE = 101;

    private Callback mCallback;
    private SubCallback mSubCallback;
    private StartFinishCallback mStartFinishCallback;
    private StartActivityCallback mStartActivityCallback;
    private AudioProgressBarShowCallback mAudioProgressBarShowCallback;
    private EnvCheckCallback mEnvCheckCallback;
    private TextBookCallback mTextBookCallback;
    private TeacherDetailCallback mTeacherDetailCallback;
    private ShowDialogCallback showDialogCallback;
    /**
     * URL of the last page that finished loading, assigned at the very end of onPageFinished; it
     * stays null until the first page completes, and canHandleDailyNewsSchemes treats null as
     * having no page to return to.
     */
    private String mLastUrl;
    /**
     * Most recent URL seen by onPageStarted or shouldOverrideUrlLoading; onProgressChanged uses it
     * to refresh the title while a page is still loading.
     */
    private String mUrl;

    /**
     * Fixed title that overrides the page's own title in setCallbackTitle; this class only sets
     * it, never clears it.
     */
    private String mTitle;
    /**
     * When false, onKeyUp leaves the back key to the default handling instead of walking the
     * WebView history.
     */
    private boolean mEnabledBack = true;
    /**
     * Set by a speech_text_record link: true when its btnType parameter is anything other than the
     * string true.
     */
    private boolean mShowIndicator = false;
    /**
     * Passed to Callback.close from onPageStarted, whereas openUrlInBrowserApp always closes
     * without animation.
     */
    private boolean msIsShowDismissAnimation = true;
    /**
     * Cached user, refreshed only while a guide link is handled for a logged-in user, and read
     * there to choose the company price page.
     */
    private User mUser;

    /**
     * Pending upload callbacks for the legacy and the current file chooser; a new chooser request
     * first answers the old one with null, and the getters and setters expose them outside this
     * class.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    private ScrollCallback mScrollCallback;


    /**
     * Static, so every instance sees the same values: the lesson flag makes alnotra links show the
     * audio progress bar, and the Google flag switches the user agent and keeps Google account
     * pages inside the view.
     */
    private static boolean sIsInLesson;
    private static boolean mIsGoogleSns;

    /**
     * Instance setter for a static field, so calling it on any view changes the flag for all
     * views.
     */
    public void setIsInLesson(boolean isInLesson) {
        sIsInLesson = isInLesson;
    }

    public static boolean isInLesson() {
        return sIsInLesson;
    }

    public static boolean isGoogleSns() {
        return mIsGoogleSns;
    }

    public void setIsGoogleSns(boolean isGoogleSns) {
        this.mIsGoogleSns = isGoogleSns;
    }

    public void setCustomTitle(String title) {
        mTitle = title;
    }

    public AlnoTraWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    public AlnoTraWebView(Context context, AttributeSet attrs,
                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWebView();
    }

    public AlnoTraWebView(Context context, AttributeSet attrs,
                             int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        initWebView();
    }

    /**
     * Fired by onPageFinished when the invite page finishes loading while no user is logged in.
     */
    public interface ShowDialogCallback {
        void showDialog();
    }

    /**
     * Main host hook: updateProgress gets 0 at page start, WebChromeClient values while loading
     * and 100 at finish; setTitle gets the resolved title; close asks the host to dismiss this
     * view.
     */
    public interface Callback {
        void updateProgress(int progress);
        void setTitle(String title);
        void close(boolean isShowDismissAnimation);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Opens native screens from close URLs, teacher links and avatar links; showRegisterView is
     * always followed by a close in onPageStarted.
     */
    public interface SubCallback {
        void showTeacher(int teacherId, boolean withCallback, boolean isFavorite);
        void showTextBook(int categoryId);
        void showRegisterView(String url);
    }

    public void setSubCallback(SubCallback callback) {
        mSubCallback = callback;
    }

    /**
     * Forwarded after this class's own start work, so the host receives the URL after any
     * rewriting; external pages return earlier and are never forwarded.
     */
    public interface StartFinishCallback {
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onPageFinished(WebView view, String url);
    }

    public void setStartFinishCallback(StartFinishCallback callback) {
        mStartFinishCallback = callback;
    }

    /**
     * Lets the host launch the image picker with a request code, since a View cannot start an
     * activity for a result on its own.
     */
    public interface StartActivityCallback {
        void startActivity(Intent intent,int requestCode);
    }

    public void setStartActivityCallback(StartActivityCallback callback) {
        mStartActivityCallback = callback;
    }

    /**
     * Shown for every alnotra link tapped during a lesson, before handleNCUrlSchemes decides
     * whether it consumes the link.
     */
    public interface AudioProgressBarShowCallback {
        void show();
    }

    public void setShowProgressBarOnAudio(AudioProgressBarShowCallback callback) {
        mAudioProgressBarShowCallback = callback;
    }

    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        this.mUploadMessage = uploadMessage;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.mFilePathCallback = filePathCallback;
    }

    /**
     * Invoked from a guide link whose query contains environment_check.
     */
    public interface EnvCheckCallback {
        void showEnvCheck();
    }

    public void setEnvCheckCallback(EnvCheckCallback callback) {
        this.mEnvCheckCallback = callback;
    }

    /**
     * getTextBook receives the connect_id of a chapter link; moveToTextBookList is called for the
     * series link when the last finished page was a daily news page.
     */
    public interface TextBookCallback {
        void getTextBook(String connectId, boolean isFavorite);
        void moveToTextBookList();
    }

    public void setTextBookCallback(TextBookCallback callback) {
        this.mTextBookCallback = callback;
    }

    /**
     * Receives the full parsed URI of any link containing /waiting/detail.
     */
    public interface TeacherDetailCallback {
        void showTeacherDetail(Uri urlScheme);
    }

    public void setTeacherDetailCallback(TeacherDetailCallback callback) {
        this.mTeacherDetailCallback = callback;
    }

    /**
     * Called on every scroll change, so reachBottom or departBottom may repeat many times in a
     * row.
     */
    public interface ScrollCallback {
        void reachBottom();

        void departBottom();
    }

    public void setScrollCallback(ScrollCallback callback) {
        mScrollCallback = callback;
    }

    public void setDialogCallback(ShowDialogCallback callback) {
        this.showDialogCallback = callback;
    }

    /**
     * Reports the flag set by the latest speech_text_record link; false until one arrives.
     */
    public boolean getShowTextToSpeechIndicator() {
        return mShowIndicator;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return mUploadMessage;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return mFilePathCallback;
    }

    public AlnoTraWebView(Context context) {
        this(context, null);
    }

    /**
     * Delegates to the three-argument constructor, so this path also runs initWebView.
     */
    public AlnoTraWebView(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.AppTheme);
    }

    /**
     * The same client instance passed to setWebViewClient is registered with Repro's web view
     * tracking, so both refer to one client.
     */
    private void initWebView() {
        ProgressWebViewClient customWebViewClient = new ProgressWebViewClient();
        setWebViewClient(customWebViewClient);
        Repro.startWebViewTracking(this, customWebViewClient);
        setWebChromeClient(new ProgressWebChromeClient());

        WebSettings settings = getSettings();

        // JavaScript must stay on for the script injected in onPageFinished and the Android
        // interface. With multiple windows off, links that ask for a new window load in this view.
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);

        // set user agent
        String defaultUserAgent = "MY_CUSTOM_USER_AGENT ";

        // Purchase availability picks one of two store markers, so the agent reads as the custom
        // prefix, then the marker, then the system default agent.
        if (NetworkHelper.canUsePurchase()) { defaultUserAgent += "NC_GOOGLE_APP "; }
        else { defaultUserAgent += "NC_AMAZON_APP ";}

        // Add an object which hooks into the webpage
        this.addJavascriptInterface(new AndroidJSInterface(), "Android");

        // During Google sign-in the agent becomes the bare string Android, dropping both the
        // prefix and the system agent; otherwise the prefix is put in front of the system agent.
        if (isGoogleSns()) {
            settings.setUserAgentString("Android");
        } else {
            settings.setUserAgentString(defaultUserAgent + settings.getUserAgentString());
        }

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Focus is requested so the view receives key events, which onKeyUp relies on for back
        // navigation.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    class AndroidJSInterface {
        @JavascriptInterface
        public void onClicked() {
            // Logs and tracks one fixed analytics event each time the page calls this method.
            DebugLog.d("LESSONAPP - REPRO TRACK - 【タップ】友達紹介リンクコピー");
            Repro.track("【タップ】友達紹介リンクコピー");
        }
    }

    public void setEnabledBack(boolean enabledBack) {
        mEnabledBack = enabledBack;
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        // Same enrichment as loadUrl, but without the javascript: exclusion; a null URL is passed
        // on unchanged.
        if (null != url) {
            url = NetworkHelper.addRequireDataToUrl(url);
        }
        super.postUrl(url, postData);
    }

    @Override
    public void loadUrl(String url) {
        // URLs that contain javascript: anywhere are left unchanged, so injected scripts such as
        // the one in onPageFinished are not altered by added query data.
        if (null != url && !url.contains("javascript:")) {
            url = NetworkHelper.addRequireDataToUrl(url);
        }

        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Same rule as the single-argument loadUrl; the extra headers are passed through
        // untouched.
        if (null != url && !url.contains("javascript:")) {
            url = NetworkHelper.addRequireDataToUrl(url);
        }

        super.loadUrl(url, additionalHttpHeaders);
    }

    private boolean canHandleDailyNewsSchemes(String urlString) {
        Uri url = Uri.parse(urlString);
        DebugLog.d("DAILY_NEWS_URL_SCHEME " + urlString);

        // Without a textbook callback nothing is handled here, and shouldOverrideUrlLoading goes
        // on to its other checks.
        if (null != urlString && null != url && null != mTextBookCallback) {
            if (null != url.getScheme()
                    && url.getScheme().equals("alnotra")
                    && null != url.getPath()
                    && url.getPath().contains("texbook_chapter")
                    && null != url.getQueryParameter("connect_id")) {
                String connectId = url.getQueryParameter("connect_id");
                boolean isFavorite = false;

                // A missing textbook_fav, or any value other than exactly 1, means not favorite.
                if (null != url.getQueryParameter("textbook_fav")
                        && url.getQueryParameter("textbook_fav").equals("1")) {
                    isFavorite = true;
                }
                mTextBookCallback.getTextBook(connectId, isFavorite);
                return true;
            } else if (null != mLastUrl
                    && null != urlString && !urlString.isEmpty()
                    && urlString.equals("alnotra://view/texbook?type=series")) {

                // The previous page decides the action, so the series link behaves differently
                // depending on where the user came from.
                Uri lastUrl = Uri.parse(mLastUrl);

                if (null != lastUrl.getScheme()
                        && lastUrl.getHost().equals(NetworkHelper.SERVER_HOST)
                        && null != lastUrl.getPath()
                        && (lastUrl.getPath().contains("/mobapp/textbook/daily_news_sub")
                        || lastUrl.getPath().contains("/mobapp/textbook/daily_news"))) {
                    mTextBookCallback.moveToTextBookList();
                }
                return true;
            } else if (null == mLastUrl && urlString.equals("alnotra://view/texbook?type=series")) {
                // No previous page to return to, so stop loading
                stopLoading();
            }
        }

        return false;
    }

    /**
     * Dispatches alnotra links by host. Audio links are consumed unless their url parameter parses
     * to an empty Uri; guide and speech_text_record links are always consumed. Any other host is
     * consumed only for a /teacher path that opens the native teacher screen. Returning false lets
     * shouldOverrideUrlLoading continue with its later checks.
     */
    private boolean handleNCUrlSchemes(Uri url) {
        if (null != url.getHost() && url.getHost().equals("audio")) {
            Uri voiceUrl = Uri.parse(url.getQueryParameter("url"));
            if (null != voiceUrl && voiceUrl.equals(Uri.EMPTY)) {
                return false;
            }
            // Builds a JSON object whose src entry holds the parsed audio Uri; a JSONException is
            // only printed, and processing continues with whatever was stored.
            JSONObject audio = new JSONObject();
            String path = voiceUrl.getEncodedQuery() == null ? "" : voiceUrl.getEncodedQuery();
            try {
                audio.putOpt("src", voiceUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SingletonCommon.setContext(this.getContext());
            SingletonCommon.processAudioData(audio, 111);
            return true;
        } else if (null != url.getHost()
                && url.getHost().equals("guide")
                && null != url.getQuery()) {
            // Each keyword found in the query records a server page to show. The keywords are
            // tested independently with contains, so a query matching several calls
            // setShowedScreen once per match, in the order written; for example, a query of fee
            // records the price page.
            PreferencesManager sp = PreferencesManager.getInstance(this.getContext());

            String query = url.getQuery();
            System.out.println("This is the uri query: " + query);

            // The user is refreshed only when logged in; otherwise the earlier cached value, which
            // may be null, decides the fee page.
            if (NetworkHelper.isUserLoggedIn()) {
                mUser = UserDataManager.getInstance().getUser();
            }

            if (query.contains("nc")) {
                sp.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/usage/service");
            }

            if (query.contains("fee")) {
                // Company-plan users get the price page variant with the company suffix, and
                // everyone else gets the plain one.
                if (null != mUser && mUser.getAccountType().isCompanyPlan()) {
                    sp.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1company");
                } else {
                    sp.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1");
                }
            }

            if (query.contains("counseling")) {
                sp.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/counseling");
            }

            if (query.contains("reservation")) {
                sp.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/reserveguide");
            }

            if (query.contains("feature")) {
                sp.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/guide");
            }

            if (query.contains("callan")) {
                sp.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/callan/index");
            }

            // The environment check opens a native screen instead of recording a page, and only
            // when a callback is set; the guide link is consumed either way.
            if (query.contains("environment_check") && null != mEnvCheckCallback) {
                // Environment check of the device
                mEnvCheckCallback.showEnvCheck();
            }
            return true;
        } else if (url.getHost().equals("speech_text_record")) {
            // chivoxAi=1 first stores an AiSpeechData built from refText in TextBookDataManager
            // and then requests AI speech; any other value requests plain text-to-speech. The
            // btnType test result is passed as both boolean arguments.
            String chivoxAi = url.getQueryParameter("chivoxAi");
            boolean isChivoxAi = chivoxAi.equals("1");
            String btnType = url.getQueryParameter("btnType");
            boolean boolBtnType = btnType.equals("true");
            if (isChivoxAi) {
                String refText = url.getQueryParameter("refText");
                AiSpeechData aiSpeechData = new AiSpeechData(refText);
                TextBookDataManager.getInstance().setAiSpeechData(aiSpeechData);
                SingletonCommon.requestAiSpeech(boolBtnType, boolBtnType, aiSpeechData);
            } else {
                SingletonCommon.requestTextToSpeech(boolBtnType, boolBtnType);
            }

            mShowIndicator = !boolBtnType;
            return true;

        } else {
            // Teacher links stop the current load first. app_refresh defaults to 1, so the native
            // screen opens only when app_refresh is present and not 1. For example,
            // teacher_id=42&app_refresh=0 calls showTeacher(42, false, false); otherwise false is
            // returned after loading was already stopped.
            if (null != url.getPath() && url.getPath().equals("/teacher")) {
                stopLoading();
                String teacherId = url.getQueryParameter("teacher_id");
                String stringAppRefresh = "1";
                if (null != url.getQueryParameter("app_refresh")) {
                    stringAppRefresh = url.getQueryParameter("app_refresh");
                }
                boolean appRefresh = Integer.parseInt(stringAppRefresh) == 1;

                if (null != teacherId && !appRefresh && null != mSubCallback) {
                    try {
                        mSubCallback.showTeacher(Integer.parseInt(teacherId), false, false);
                        return true;
                    } catch (NumberFormatException e) {
                        DebugLog.d("Failed casting string to integer.");
                    }
                }
            }
        }

        return false;
    }

    /**
     * Decides whether a URL should open outside the app. Local files, about:blank, the server's
     * listening and blog pages, and the series link stay inside first. The remaining URLs are
     * judged by their host: server URLs are external only when they contain an entry of
     * OUTSIDE_INTERNAL_SITE_LIST, and any other URL is external unless it matches
     * ALLOW_EXTERNAL_SITE_LIST.
     */
    public static boolean isExternalSite(final String url) {
        // whitelist
        if (url.startsWith("file:///") || url.contains("about:blank")) {
            return false;
        }

        Uri myUri = Uri.parse(url);
        if (url.contains(NetworkHelper.SERVER_HOST)
                && myUri.getPath() != null
                && myUri.getPath().contains("/mobapp/e-station/listening")) {
            return false;
        }

        if (url.contains(NetworkHelper.SERVER_BASE + "/blog")) {
            return false;
        }

        if (url.equals("alnotra://view/texbook?type=series")) {
            return false;
        }

        String host = Uri.parse(url).getHost();
        // A URL with a host is reduced to that host; without a host, it is cut before its query.
        // For example, foo:bar?x=1 gives foo:bar.
        String checkUrl = null != host ? host : url.contains("?") ? url.substring(0, url.indexOf("?")) : url;

        DebugLog.d("checkUrl : " + checkUrl);

        if (checkUrl.contains(NetworkHelper.SERVER_HOST)) {
            // inside site
            for (String out_link : NetworkHelper.OUTSIDE_INTERNAL_SITE_LIST) {
                // The Google account exemption is checked before each list entry, so during Google
                // sign-in a matching server URL stays inside.
                if (isGoogleSns() && url.contains("accounts.google.com")) {
                    return false;
                }

                if (url.contains(out_link)) {
                    return true;
                }
            }
        } else {
            // outside site
            for (String white_site : NetworkHelper.ALLOW_EXTERNAL_SITE_LIST) {
                // Matching uses contains on the reduced host, so an allowed entry also matches any
                // host that includes it as a substring; with an empty allow list, every such URL
                // is external.
                if (checkUrl.contains(white_site)) {
                    return false;
                }

                if (isGoogleSns() && url.contains("accounts.google.com")) {
                    return false;
                }
            }

            return true;
        }

        // Server URLs that match no outside entry stay inside the view.
        return false;
    }

    /**
     * Central navigation hook. Page start rewrites and intercepts close, register and external
     * URLs; page finish injects the invite script and records mLastUrl; shouldOverrideUrlLoading
     * dispatches links before the WebView loads them.
     */
    private class ProgressWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DebugLog.d("started URL : " + url);
            // Daily news pages pin the title, and since mTitle is not reset here, later pages keep
            // showing that title.
            if (url.contains(NetworkHelper.SERVER_BASE + "/mobapp/textbook/daily_news")) {
                setCustomTitle("Daily News");
            }
            mUrl = url;

            if (null != mCallback && hasTitle()) {
                setCallbackTitle(url);
            }

            // Teacher detail pages become a close URL. For .../sp/detail/42?x=1, the digits
            // between sp/detail/ and the query give /mobapp/close?teacher_id=42, which the next
            // block turns into showTeacher. Only the local variable changes; the page itself keeps
            // loading.
            if (null != mCallback && null != mSubCallback && url.contains("sp/detail/")) {
                url = "/mobapp/close?teacher_id=" + Integer.parseInt(url.substring(url.indexOf("sp/detail/") + 10, url.indexOf("?") != -1 ? url.indexOf("?") : url.length()));
                DebugLog.d("change URL : " + url);
            }

            // A close URL opens a native teacher or textbook screen when it carries teacher_id or
            // category_id and a SubCallback is set; otherwise it only closes. The id runs to the
            // next & or to the end, so ?category_id=7&a=b gives 7.
            if(null != mCallback && url.contains("/mobapp/close")) {
                if (null != mSubCallback && url.contains("teacher_id=")) {
                    //show teacher
                    int strIndexStart = url.indexOf("teacher_id=") + "teacher_id=".length();
                    int strIndexEnd = url.indexOf("&", strIndexStart);

                    int teacherId;
                    if (strIndexEnd != -1) {
                        teacherId = Integer.parseInt(url.substring(strIndexStart, strIndexEnd));
                    } else {
                        teacherId = Integer.parseInt(url.substring(strIndexStart));
                    }

                    mSubCallback.showTeacher(teacherId, true, false);
                } else if (null != mSubCallback && url.contains("category_id=")) {
                    //show textBook
                    int strIndexStart = url.indexOf("category_id=") + "category_id=".length();
                    int strIndexEnd = url.indexOf("&", strIndexStart);

                    int categoryId;
                    if (strIndexEnd != -1) {
                        categoryId = Integer.parseInt(url.substring(strIndexStart, strIndexEnd));
                    } else {
                        categoryId = Integer.parseInt(url.substring(strIndexStart));
                    }

                    mSubCallback.showTextBook(categoryId);
                } else {
                    mCallback.close(msIsShowDismissAnimation);
                }
            }

            // Home, register and payment pages go to the host's register view and this view is
            // closed, but processing still continues below.
            if(null != mCallback && null != mSubCallback && (url.contains(NetworkHelper.SERVER_BASE + "/mobapp/home") || url.contains("/mobapp/register") || url.contains("/mobapp/payment/"))) {
                mSubCallback.showRegisterView(url);
                mCallback.close(msIsShowDismissAnimation);
            }

            // Pages that reach onPageStarted but count as external are handed to the browser,
            // which also stops this load; the tracking, progress and start callbacks below are
            // skipped.
            if (isExternalSite(url)) {
                openUrlInBrowserApp(url);
                return;
            }

            // An empty user_id is filled in once the user has been fetched. For example,
            // a?user_id=&b=1 reloads as a?user_id=15&b=1 for user 15; a trailing user_id= with no
            // following & is not matched.
            if (url.contains("user_id=&") && UserDataManager.getInstance().isFetchedUser()) {
                stopLoading();
                url = url.replace("user_id=&", "user_id=" + UserDataManager.getInstance().getUser().getUserId() + "&");
                loadUrl(url);
                DebugLog.d("add id URL : " + url);
            }

            // The checks are exclusive, so at most one analytics event fires per page start.
            if (url.contains(NetworkHelper.SERVER_BASE + "/mobapp/store/complete")) {
                Repro.track("【完了】教材購入");
            } else if (url.contains(NetworkHelper.SERVER_BASE + "/mobapp/trial_campaign")) {
                Repro.track("【画面】5000コイン退会");
            } else if (url.contains(NetworkHelper.SERVER_BASE + "/mobapp/pre_confirm")) {
                Repro.track("【画面】前日メール退会");
            } else if (url.contains(NetworkHelper.SERVER_BASE + "/mobapp/deactivationdone")) {
                Repro.track("【完了】退会");
            } else if (url.contains(NetworkHelper.SERVER_BASE + "/mobapp/invite_friends")) {
                Repro.track("【画面】友達紹介案内");
            }

            // Progress is reset to 0 on each start; onProgressChanged and onPageFinished carry it
            // up to 100.
            if (null != mCallback) {
                mCallback.updateProgress(0);
            }

            if (null != mStartFinishCallback) {
                mStartFinishCallback.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The script runs on every finished page; where the button is missing, it fails inside
            // the page and nothing changes here.
            super.onPageFinished(view, url);
            // Hook the invite link copy button into the JS interface
            view.loadUrl("javascript:(function f() { var btns = document.getElementById('btn_copy_invite_id');btns.setAttribute('onclick', 'Android.onClicked()');} )()");

            if (null != mCallback && hasTitle()) {
                setCallbackTitle(url);
            }

            DebugLog.d("finished URL : " + url);

            if (null != mCallback) {
                mCallback.updateProgress(100);
            }

            if (null != mStartFinishCallback) {
                mStartFinishCallback.onPageFinished(view, url);
            }

            // On the invite page, a logged-out user gets the host's dialog. For a logged-in user
            // the history is cleared, so back cannot return to earlier pages.
            if ((url.contains(NetworkHelper.SERVER_BASE + "/mobapp/invite_friends")) && !NetworkHelper.isUserLoggedIn()
                    && null != showDialogCallback) {
                showDialogCallback.showDialog();
            } else if ((url.contains(NetworkHelper.SERVER_BASE + "/mobapp/invite_friends")) && NetworkHelper.isUserLoggedIn()) {
                clearHistory();
            }
            // Recorded last, so canHandleDailyNewsSchemes compares new links against the page that
            // fully loaded before them.
            mLastUrl = url;
        }

        /**
         * Checks run in a fixed order, and the first one that consumes the link returns true so
         * the WebView does not load it. The order is daily news schemes, other alnotra schemes,
         * mailto/intent/market, waiting detail, avatar detail, external sites, then server URLs
         * lacking an api token, which are reloaded with one.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String mUrl) {
            DebugLog.d("shouldOverrideUrlLoading");
            Uri url = Uri.parse(mUrl);
            // The parameter shadows the field, so the field is updated through the outer instance.
            AlnoTraWebView.this.mUrl = mUrl;

            // Handle Daily News Scheme
            if (canHandleDailyNewsSchemes(mUrl)) {
                return true;
            }

            // Handle Scheme
            if (null != url.getScheme() && url.getScheme().equals("alnotra")) {
                if (AlnoTraWebView.isInLesson() && null != mAudioProgressBarShowCallback) {
                    mAudioProgressBarShowCallback.show();
                }
                if (handleNCUrlSchemes(url)) {
                    return true;
                }
            }

            // Handle other scheme like( mailto: market: intent: )
            if (isHandleOtherUrlScheme(mUrl)) {
                return true;
            }

            // Every link containing /waiting/detail is consumed, even when no callback is set, so
            // such pages never load in this view.
            if (mUrl.contains("/waiting/detail")) {
                if (null != mTeacherDetailCallback) {
                    mTeacherDetailCallback.showTeacherDetail(url);
                }
                return true;
            } else {
                // Avatar links open natively only on the server host, with exactly two path
                // segments and avatar_flg=1. For example, /avatar_detail/42?avatar_flg=1 calls
                // showTeacher(42, false, true); a non-numeric id returns false and the page loads.
                if (null != url.getHost() && url.getHost().equals(NetworkHelper.SERVER_HOST) && null != url.getPath() && url.getPath().contains("/avatar_detail")) {
                    String strLastpathSegment = url.getLastPathSegment();
                    boolean strAvatarFlag = null != url.getQueryParameter("avatar_flg") && url.getQueryParameter("avatar_flg").equals("1");
                    if (null != strLastpathSegment && url.getPathSegments().size() == 2 && strAvatarFlag) {
                        try {
                            int teacherId = Integer.parseInt(strLastpathSegment);
                            mSubCallback.showTeacher(teacherId, false, true);
                            return true;
                        } catch (NumberFormatException e) {
                            DebugLog.d("Failed casting string to integer.");
                            return false;
                        }
                    }
                }
            }

            // Open url in browser app
            if (isExternalSite(mUrl)) {
                // Server URLs leaving the app get an api token added first when they lack one.
                if (mUrl.contains(NetworkHelper.SERVER_HOST) && !NetworkHelper.urlHasApiToken(mUrl)) {
                    // add api_token
                    mUrl = NetworkHelper.addApiTokenToUrl(mUrl);
                }
                openUrlInBrowserApp(mUrl);
                return true;
            }

            //load
            if (mUrl.contains(NetworkHelper.SERVER_HOST) && !NetworkHelper.urlHasApiToken(mUrl)) {
                // loadUrl also appends the required data, and the reloaded URL now has a token, so
                // it passes this check on the next round.
                String url_ = NetworkHelper.addApiTokenToUrl(mUrl);
                loadUrl(url_);
                return true;
            }

            return false;
        }
    }

    /**
     * mailto links become a send intent; intent and market links are parsed as intents, limited to
     * browsable targets, with component and selector cleared. When no app resolves the intent, the
     * URL goes to openUrlInBrowserApp, and the link counts as handled either way. Other schemes, a
     * parse failure or a launch failure return false.
     */
    public boolean isHandleOtherUrlScheme(String mUrl) {
        try {
            Intent intent;
            if (mUrl.startsWith("mailto:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mUrl));
            } else if (mUrl.startsWith("intent:") || mUrl.startsWith("market:")) {
                intent = Intent.parseUri(mUrl, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                return false;
            }

            if (null != getContext()
                    && null != intent
                    && AppUtils.hasIntent(getContext(), intent)) {
                getContext().startActivity(intent);
                return true;
            } else {
                openUrlInBrowserApp(mUrl);
                return true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uses the same host-or-prefix reduction as isExternalSite and looks for play.google.com
     * anywhere in the result.
     */
    public static boolean isGooglePlay(String url) {
        String host = Uri.parse(url).getHost();
        String checkUrl = null != host ? host : url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
        return checkUrl.contains("play.google.com");
    }

    public static String getMarketUrl(String url) {
        return url.contains("apps")
                ? "market://" + url.substring(url.indexOf("apps/") + 5)
                : "market://" + url.substring(url.indexOf("store/") + 6);
    }

    /**
     * Stops the current load and launches a VIEW intent when some app resolves it, with Play links
     * turned into market URLs. If the view has no history to go back to, it closes without
     * animation, whether or not an app was launched.
     */
    private void openUrlInBrowserApp(String mUrl) {
        Uri url = Uri.parse(mUrl);

        if (isGooglePlay(mUrl)) {
            url = Uri.parse(getMarketUrl(mUrl));
        }

        DebugLog.d("pop link : " + url.toString());
        stopLoading();

        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        if (null != getContext()
                && AppUtils.hasIntent(getContext(), intent)) {
            getContext().startActivity(intent);
        }

        if (!canGoBack() && null != mCallback) {
            mCallback.close(false);
        }
    }

    /**
     * Reports progress and title, routes page file inputs to the host's image picker, and logs
     * console output.
     */
    private class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            DebugLog.d("progress : " + newProgress);
            if (null != mCallback) {
                mCallback.updateProgress(newProgress);

                // The title refresh uses mUrl, the last started or overridden URL, rather than the
                // view's current URL.
                if (hasTitle()) {
                    setCallbackTitle(mUrl);
                }
            }
        }

        /**
         * The shorter overloads pass empty accept type and capture values, which the
         * three-argument version does not read.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, "");
        }

        /**
         * A pending callback is answered with null first so the earlier request ends. The picker
         * always asks for images whatever acceptType says, and without a StartActivityCallback the
         * new callback is stored but no picker opens.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            if (null != mUploadMessage) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            if(null != mStartActivityCallback) {
                mStartActivityCallback.startActivity(intent, INPUT_FILE_REQUEST_CODE);
            }
        }

        /**
         * Same flow for the current API; returning true tells the WebView the chooser is handled,
         * so filePathCallback must later receive a value or null.
         */
        @Override
        public boolean onShowFileChooser(final WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            if (null != mFilePathCallback) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            if(null != mStartActivityCallback) {
                mStartActivityCallback.startActivity(intent, INPUT_FILE_REQUEST_CODE);
            }
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console messages go to the debug log together with their line and source.
            DebugLog.d("Javascript", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            return super.onConsoleMessage(cm);
        }
    }

    private boolean hasTitle() {
        // A title counts only when it is non-empty and does not start with http, so a URL shown in
        // place of a title is ignored.
        return null != getTitle() && !getTitle().startsWith("http") && !getTitle().equals("");
    }

    /**
     * Listening pages on the server get a fixed title; otherwise mTitle, once set, replaces every
     * page's own title.
     */
    private void setCallbackTitle(String url) {
        if (null == mCallback) {
            return;
        }
        if (null == url) {
            return;
        }
        Uri myUri = Uri.parse(url);
        if (url.contains(NetworkHelper.SERVER_HOST)
                && myUri.getPath() != null
                && myUri.getPath().contains("/mobapp/e-station/listening")) {
            // In the listening content page, set a fixed string title
            mCallback.setTitle("聞くコンテンツ");
        } else {
            String title = null != mTitle ? mTitle : getTitle();
            mCallback.setTitle(title);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only a short back press, released less than 400 ms after going down and while back is
        // enabled, walks the history; a longer press or an empty history falls through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getEventTime() - event.getDownTime() < 400 && mEnabledBack) {
            if (canGoBack()) {
                goBack();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if(null != mScrollCallback) {
            // The bottom counts as reached when range is no more than offset plus visible extent
            // plus bottom padding; for example, range 2000, offset 1200 and extent 800 counts as
            // reached.
            if (computeVerticalScrollRange() <= computeVerticalScrollOffset() + computeVerticalScrollExtent() + getBottomPaddingOffset()) {
                mScrollCallback.reachBottom();
            } else {
                mScrollCallback.departBottom();
            }
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }
}
