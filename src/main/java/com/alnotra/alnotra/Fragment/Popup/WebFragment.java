/*
 * A screen that shows a custom web view loading either a URL or an HTML string from its arguments,
 * and turns the page's callbacks into native screens: teacher or avatar detail, textbook list and
 * confirmation, an environment check dialog, and login or registration activities. initViews reads
 * the arguments, switches the window to pan mode (onDetach restores it), wires the web view
 * callbacks and starts loading. initActionBar picks the action bar button from flags that
 * initViews stores, so it depends on the arguments having been read first. Results from the file
 * picker and the login flow return through onActivityResult, which feeds the web view's pending
 * upload callback or reloads the invite page. The textbook setters must be called before the page
 * triggers getTextBook or moveToTextBookList, because those read mSelectType and mBundle.
 */
package com.alnotra.alnotra.Fragment.Popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Login.LoginActivity;
import com.alnotra.alnotra.Activity.Login.RegisterWebViewActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.CustomView.DetectableKeyboardEventLayout;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Dialog.EnvCheckDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookConfirmFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DialogUtils;

import org.json.JSONObject;

public class WebFragment extends CustomFragment implements AlnoTraWebView.Callback, AlnoTraWebView.SubCallback, AlnoTraWebView.StartActivityCallback, AlnoTraWebView.EnvCheckCallback, AlnoTraWebView.TeacherDetailCallback, AlnoTraWebView.TextBookCallback, AlnoTraWebView.ShowDialogCallback {
    private Dialog dialog = null;

    // コールバック
    public interface Callback{
        /**
         * Called from onDetach with the last category chosen via showTextBook, or 0 if none was
         * chosen.
         */
        void onSelectTextBookCategory(int categoryId);
    }
    private Callback mCallback = null;

    /**
     * Notified from onPushBackKey when the web view does not consume the back press itself.
     */
    public interface GuideCallback{
        void onBackButton();
    }
    private GuideCallback mGuideCallback = null;

    /**
     * Written by showTextBook and reported through mCallback in onDetach.
     */
    private int mSelectedCategoryId = 0;

    private AlnoTraWebView mWebView;
    private ProgressBar mProgressBar;
    private DetectableKeyboardEventLayout mDetectableKeyboardLayout;
    /**
     * These three flags come from the arguments and decide which action bar button initActionBar
     * shows; any missing key reads as false.
     */
    private boolean mNeedsReloadButton;
    private boolean mIsPopup;
    private int mGenreIndex;

    /**
     * Set only by URL arguments; HTML arguments leave it null and load mHtmlString instead.
     */
    private String mRootUrl;
    private String mHtmlString;
    private String mShowInBrowserUrl;

    /**
     * -1 means no mode was captured, so onDetach leaves the window unchanged.
     */
    private int prevSoftInputMode = -1;

    /**
     * Passed to the TextBookSelectFragment opened from showTextBook, while mSetTextBookCallback
     * goes to the confirmation screen opened from getTextBook.
     */
    private TextBookSelectFragment.Callback mSelectTextBookCallback = null;

    TextBookSelectFragment.Callback mSetTextBookCallback = null;
    /**
     * 1 marks a selection flow in getTextBook; it stays 0 when setTextBookArguments is never
     * called.
     */
    private int mSelectType;

    //For textbooks
    private Bundle mBundle;
    /**
     * Created in initViews only while an activity is attached, and used by showTeacherDetail.
     */
    private NetworkHelper mNetworkHelper;

    /**
     * Set by getTextBook and read once in onResume to refresh the Daily News page after returning
     * from a textbook.
     */
    private boolean mWasInTextbookDetail = false;

    @Override
    public void showTeacherDetail(Uri uri) {
        // The last path segment is parsed as the teacher id, so ".../42" gives 42; a non-numeric
        // segment throws NumberFormatException.
        String id = uri.getLastPathSegment();
        if (id != null) {
            int teacherId = Integer.parseInt(id);
            mNetworkHelper.requestTeacherDetail(teacherId, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject result) {
                    // The detail JSON is turned into a Teacher, which fills the detail screen's
                    // arguments before it is pushed.
                    Teacher teacher = Teacher.createTeacherFromDetail(result);
                    TeacherDetailFragment fragment = new TeacherDetailFragment();
                    Bundle arguments = TeacherDetailFragment.createArguments(teacher);
                    fragment.setArguments(arguments);
                    showFragment(fragment, false);
                }

                @Override
                public void error(String error, String message) {
                    // Every request failure shows the same network error dialog, whatever the
                    // error or message.
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            });
        }
    }

    @Override
    public void showDialog() {
        // Prompts for login only on the invite friends page when no user is logged in; the dialog
        // callback is registered in initViews only for that exact URL.
        if (mRootUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/invite_friends") && !NetworkHelper.isUserLoggedIn() && getCustomActivity() != null) {
            new AlertDialog.Builder(getCustomActivity())
                    .setMessage(R.string.login_modal_text)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(getCustomActivity(), LoginActivity.class);
                            // Using CAMPAIGN_INVITE_FRIENDS lets onActivityResult reload the
                            // invite page once login returns.
                            startActivityForResult(intent, CustomActivity.IntentCode.CAMPAIGN_INVITE_FRIENDS);
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).show();
        }
    }

    public static Bundle createUrlArguments(String url, boolean isPopup) {
        // Same as the three-argument form with no reload button.
        return createUrlArguments(url, isPopup,false);
    }

    public static Bundle createUrlArguments(String url, boolean isPopup, boolean needReloadBtn) {
        Bundle arguments = new Bundle();
        arguments.putString("web_url", url);
        arguments.putBoolean("is_popup", isPopup);
        arguments.putBoolean("needs_reload_button",needReloadBtn);
        return arguments;
    }

    public static Bundle createUrlArguments(String url){
        // Same as createUrlArguments(url, false, false): not a popup and no reload button.
        return createUrlArguments(url,false,false);
    }

    /**
     * HTML arguments set no popup or reload flags, so both read false, and a non-empty
     * showInBrowserUrl turns on the open-in-browser button.
     */
    public static Bundle createHtmlArguments(String html, String showInBrowserUrl) {
        Bundle arguments = new Bundle();
        arguments.putString("web_html", html);
        arguments.putString("show_in_browser", showInBrowserUrl);
        return arguments;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web_common, container, false);

        if (getActivity() != null) {
            // Saves the current soft input mode before switching to pan, so onDetach can restore
            // it when the fragment leaves.
            prevSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Keeps any existing helper when the view is recreated.
            if (mNetworkHelper == null) {
                mNetworkHelper = new NetworkHelper(getActivity());
            }
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // None of the factory methods write genre_index, so it reads 0 unless the caller adds
            // it; getTextBook forwards it.
            mGenreIndex = arguments.getInt("genre_index");
            mRootUrl = arguments.getString("web_url");
            mHtmlString = arguments.getString("web_html");
            mShowInBrowserUrl = arguments.getString("show_in_browser");
            mNeedsReloadButton = arguments.getBoolean("needs_reload_button", false);
            mIsPopup = arguments.getBoolean("is_popup", false);
        }

        mWebView = v.findViewById(R.id.webView);
        mProgressBar = v.findViewById(R.id.progressBar);
        mDetectableKeyboardLayout = v.findViewById(R.id.detectable_keyboard_layout);

        mWebView.setSubCallback(this);
        mWebView.setStartActivityCallback(this);
        mWebView.setTextBookCallback(this);
        mWebView.setEnabledBack(false);
        // Cache is disabled so each load fetches the page fresh from the server.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.setEnvCheckCallback(this);
        mWebView.setTeacherDetailCallback(this);

        // A URL takes priority; the HTML string loads only when no URL is given.
        if (mRootUrl != null) {
            if (mRootUrl.equals(NetworkHelper.SERVER_BASE + "/mobapp/invite_friends")) {
                mWebView.setDialogCallback(this);
            }
            if (mRootUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/textbook/daily_news")) {
                mWebView.setCustomTitle("Daily News");
            }
            if (mRootUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/login-using-google")) {
                // The Google login page is flagged on the web view and given the user agent string
                // "Android".
                mWebView.setIsGoogleSns(true);
                mWebView.getSettings().setUserAgentString("Android");
            }
            mWebView.loadUrl(mRootUrl);
        } else if (mHtmlString != null) {
            // With a null base URL the HTML has no origin to resolve relative links against.
            mWebView.loadDataWithBaseURL(null, mHtmlString, "text/html", "UTF8", null);
        }

        /**
         * Listen to onscreen keyboard being shown and hidden
         */
        mDetectableKeyboardLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
            }

            @Override
            public void onKeyboardHidden() {
            }

            @Override
            public void onLayoutHeightChanged(int height) {
                // Only adjusts the margin when the web view sits in a FrameLayout and the fragment
                // is attached.
                if (mWebView.getLayoutParams() instanceof FrameLayout.LayoutParams && getActivity() != null) {
                    // Negative heights are clamped, so the bottom margin is never below 0.
                    if (height < 0) {
                        height = 0;
                    }
                    //If the keyboard is showing update the webview bottom margin
                    if (getActivity() instanceof MainActivity && height > 0) {
                        //Compensate for the size of the nav bar on MainActivity.
                        height -= ((MainActivity)getActivity()).getBottomNavigationHeight();
                    }

                    FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
                    frameLayoutParams.bottomMargin = height;
                    // Reassigning the params makes the web view lay out again with the new margin.
                    mWebView.setLayoutParams(frameLayoutParams);
                }
            }
        });

        return v;
    }

    @Override
    protected void initActionBar(ViewGroup actionBarContainer) {
        super.initActionBar(actionBarContainer);

        ImageView subBtn = actionBarContainer.findViewById(R.id.actionBar_button_sub);

        // Only one role is given to the sub button, in this order: reload, open in browser, popup
        // close, else hidden.
        if (mNeedsReloadButton) {
            // リロードボタン用
            subBtn.setImageResource(R.drawable.ic_button_reload);
            subBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView != null) {
                        mWebView.reload();
                    }
                }
            });
        } else if (mShowInBrowserUrl != null && !mShowInBrowserUrl.equals("")) {
            // ブラウザで開くボタン用
            subBtn.setImageResource(R.drawable.ic_button_open_in_browser);
            subBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mShowInBrowserUrl));
                    // The browser is opened only while attached and when AppUtils.hasIntent
                    // accepts the intent.
                    if (getActivity() != null && AppUtils.hasIntent(getActivity(), intent)) {
                        startActivity(intent);
                    }
                }
            });
        } else if (mIsPopup) {
            // A popup hides the back button; its close button finishes the host activity with the
            // popup animation, and does nothing inside MainActivity.
            mActionBarBackButton.setVisibility(View.GONE);
            subBtn.setImageResource(R.drawable.ic_button_close_black);
            subBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.popup_close_enter, R.anim.popup_close_exit);
                    }
                }
            });
        } else {
            subBtn.setVisibility(View.GONE);
        }

        // The title shows the loading text until the page reports its title through setTitle.
        mActionBarTitleView.setText(R.string.dialog_loading);
    }

    @Override
    public boolean onPushBackKey() {
        // The web view history is walked only inside MainActivity and only when there is a page to
        // go back to; otherwise the default back handling runs.
        if (getActivity() instanceof MainActivity && mWebView != null && mWebView.getUrl() != null && mWebView.canGoBack()) {
            // redirect to storebook when user click back
            String currentUrl = mWebView.getUrl();
            // After a store purchase (complete, transaction_complete or confirm page) the history
            // is cleared and the store root loaded, so going back cannot return to those pages.
            if (currentUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/store_ebook/complete") ||
                    currentUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/store_ebook?transaction_complete") ||
                    currentUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/store_ebook/confirm")) {
                mWebView.clearHistory();
                mWebView.loadUrl(NetworkHelper.SERVER_BASE + "/mobapp/store_ebook");
            } else {
                mWebView.goBack();
            }
            return true;
        }
        // The guide callback is notified before the default back handling, not instead of it.
        if(mGuideCallback != null){
            mGuideCallback.onBackButton();
        }
        return super.onPushBackKey();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            // The callback is set again on every resume, not only once in initViews.
            mWebView.setCallback(this);
            // The flag is cleared before reloading so the Daily News page refreshes only once per
            // visit to a textbook.
            if (mWasInTextbookDetail && mWebView.getUrl() != null && mWebView.getUrl().contains(NetworkHelper.SERVER_BASE + "/mobapp/textbook/daily_news")) {
                mWasInTextbookDetail = false;
                mWebView.reload();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(mCallback != null){
            // Reports even when no category was chosen, in which case the id is 0.
            mCallback.onSelectTextBookCategory(mSelectedCategoryId);
        }

        // Puts back the soft input mode captured in initViews.
        if (prevSoftInputMode != -1 && getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(prevSoftInputMode);
        }
    }

    @Override
    public void setTitle(final String title) {
        if (getActivity() != null) {
            // Posted to the UI thread so callers on any thread can set the title; the view null
            // check covers a view that no longer exists.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActionBarTitleView != null) {
                        mActionBarTitleView.setText(title);
                    }
                }
            });
        }
    }

    @Override
    public void updateProgress(final int progress) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void close(boolean withAnimation) {
        // Inside MainActivity one fragment is popped through the callback; another host activity
        // is finished; in MainActivity without a callback nothing happens.
        if (mMainActivityCallback != null) {
            mMainActivityCallback.backFragment(1, withAnimation);
        } else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
            getActivity().finish();
        }
    }

    @Override
    public void startActivity(Intent intent, int requestCode) {
        // Goes through the fragment's startActivityForResult so the result comes back to this
        // fragment's onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 101 hands a picked file to the web view's pending upload callback: an array
        // of Uri on Lollipop and later, a single Uri before.
        if (requestCode == 101) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;

                // Check that the response is a good one
                if (mWebView.getFilePathCallback() == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                // A cancelled result or a missing data string sends null, which the web view takes
                // as no file chosen.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mWebView.getFilePathCallback().onReceiveValue(results);
                // The callback is cleared after use so the next picker request starts without a
                // stale one.
                mWebView.setFilePathCallback(null);
            } else {
                // Check that the response is a good one
                if (mWebView.getUploadMessage() == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                // Anything but RESULT_OK with a non-null intent sends null.
                Uri result = (resultCode == Activity.RESULT_OK) ? (intent != null ? intent.getData() : null) : null;
                mWebView.getUploadMessage().onReceiveValue(result);
                mWebView.setUploadMessage(null);
            }
        } else if (requestCode == CustomActivity.IntentCode.CAMPAIGN_INVITE_FRIENDS) {
            // On return from login, a logged-in user gets the invite page loaded fresh from
            // mRootUrl; otherwise the current page is reloaded.
            if (mWebView != null && mRootUrl != null && mRootUrl.equals(NetworkHelper.SERVER_BASE + "/mobapp/invite_friends")) {
                if (NetworkHelper.isUserLoggedIn()) {
                    mWebView.loadUrl(mRootUrl);
                } else {
                    mWebView.reload();
                }
            }
        }

        // Reached for every code other than 101 and for 101 after a file has been delivered.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void showTeacher(int teacherId, boolean isFirstInteraction, boolean isAvatar) {
        // On first interaction this fragment is popped first, so the detail screen replaces it
        // instead of stacking on top of it.
        if (mMainActivityCallback != null && isFirstInteraction) {
            mMainActivityCallback.backFragment(1, false);
        }
        // Avatars and teachers open different detail fragments, each built from the id alone.
        if (isAvatar) {
            AvatarDetailFragment fragment = new AvatarDetailFragment();
            Bundle arguments = AvatarDetailFragment.createArguments(teacherId,false,null);
            fragment.setArguments(arguments);
            showFragment(fragment, false);
        } else {
            TeacherDetailFragment fragment = new TeacherDetailFragment();
            Bundle arguments = TeacherDetailFragment.createArguments(teacherId,null,false,-1);
            fragment.setArguments(arguments);
            showFragment(fragment,false);
        }

    }

    @Override
    public void showRegisterView(String url) {
        // Registration runs in its own web view activity, with the URL in the intent_url extra and
        // the result under LOGIN_OR_REGISTER.
        Intent intent = new Intent(getActivity(),RegisterWebViewActivity.class);
        intent.putExtra("intent_url",url);
        startActivityForResult(intent,CustomActivity.IntentCode.LOGIN_OR_REGISTER);
    }

    /**
     * Load the textbook category list when a textbook category is selected from the webview responsible for displaying
     * the available categories
     * @param categoryId selected textbook category
     */
    @Override
    public void showTextBook(int categoryId) {
        // Stored so onDetach can report the choice through mCallback.
        mSelectedCategoryId = categoryId;
        if(mMainActivityCallback != null){
            mMainActivityCallback.backFragment(1, false);
        }

        TextBookSelectFragment fragment = new TextBookSelectFragment();
        fragment.setDisplayType(0);
        // The chosen categoryId is passed to the list through its arguments; the list gets
        // mSelectTextBookCallback only when one was set.
        fragment.setArguments(TextBookSelectFragment.createArguments(-1, 1, null, -1, categoryId, null, -1, null));
        if (mSelectTextBookCallback != null) {
            fragment.setCallback(mSelectTextBookCallback);
        }

        showFragment(fragment, false);
    }

    public void setCallback(Callback callback){
        mCallback = callback;
    }

    public void setGuideCallback(GuideCallback guideCallback){
        mGuideCallback = guideCallback;
    }

    public void setTextbookSelectCallback(TextBookSelectFragment.Callback callback) {
        mSelectTextBookCallback = callback;
    }

    public void setTextBookArguments(Bundle b) {
        mBundle = b;

        if (b != null) {
            // select_type defaults to 1 when the bundle lacks it; a null bundle leaves mSelectType
            // unchanged.
            mSelectType = b.getInt("select_type", 1);
        }
    }

    public void setTextBookCallback(TextBookSelectFragment.Callback callback) {
        mSetTextBookCallback = callback;
    }

    @Override
    public void showEnvCheck() {
        EnvCheckDialogFragment dialog = new EnvCheckDialogFragment();

        if(mMainActivityCallback != null){
            dialog.setMainActivityCallback(mMainActivityCallback);
        }

        dialog.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void getTextBook(String bookId, boolean isFav) {
        // A non-numeric book id throws NumberFormatException.
        int id = Integer.parseInt(bookId);

        TextBook book = TextBookDataManager.getInstance().getTextBookFromId(id);

        // Books unknown to TextBookDataManager open nothing, and mWasInTextbookDetail stays
        // unchanged.
        if (book == null) {
            return;
        }

        // The page's favorite state is set on the book before it goes into the confirmation
        // arguments.
        book.setFavorite(isFav);
        boolean isFromSelect = mSelectType == 1;

        TextBookConfirmFragment fragment = new TextBookConfirmFragment();
        // Only a selection flow (mSelectType 1) gets the set callback and the web view flag; other
        // flows pass null.
        TextBookSelectFragment.Callback callback = isFromSelect ? mSetTextBookCallback : null;
        fragment.setCallback(callback);
        fragment.setIsFromWebView(isFromSelect);

        Bundle args = TextBookConfirmFragment.createArguments(book, mSelectType, NetworkHelper.isUserLoggedIn());
        // Forwards the genre index read from this fragment's own arguments.
        args.putInt("genre_index",mGenreIndex);
        fragment.setArguments(args);

        showFragment(fragment, false);

        // Makes onResume reload the Daily News page when the user comes back.
        mWasInTextbookDetail = true;
    }

    @Override
    public void moveToTextBookList() {
        TextBookSelectFragment fragment = new TextBookSelectFragment();
        fragment.setDisplayType(1);

        // Without a bundle from setTextBookArguments no list is shown.
        if(mBundle != null) {
            fragment.setArguments(mBundle);

            // A missing teacher_filter key reads as 0.
            int teacherId = mBundle.getInt("teacher_filter");

            fragment.setTeacherFilter(teacherId);

            showFragment(fragment, false);
        }
    }
}
