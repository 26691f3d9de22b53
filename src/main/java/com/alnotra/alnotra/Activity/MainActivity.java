/*
 * Runs the app's main screen. A five-page, non-swiping view pager holds the tab fragments,
 * switched by a mobile or tablet bottom bar. Detail screens stack in a separate container and are
 * tracked in mDetailFragments, which must stay in step with the fragment back stack. onResume
 * routes a pending deep-link URI to a tab, a fragment or another activity. When no link is
 * pending, it starts a chain of startup dialogs. The chain runs announcements, permissions,
 * monthly test, first recommendation, failed payment, coin refill, walkthrough and campaigns, each
 * step calling the next. Most steps first check mDialogState so the chain stops once the activity
 * has been paused.
 */
package com.alnotra.alnotra.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.alnotra.alnotra.Activity.Login.LoginActivity;
import com.alnotra.alnotra.Activity.Login.RegisterLoadingActivity;
import com.alnotra.alnotra.Activity.Login.RegisterWebViewActivity;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.Activity.Popup.SmsAuthInputPhoneActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.CustomView.NoSwipeViewPager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Dialog.FailedPaymentDialogFragment;
import com.alnotra.alnotra.Dialog.ImportantAnnouncementDialogFragment;
import com.alnotra.alnotra.Dialog.MonthlyTestDialogFragment;
import com.alnotra.alnotra.Dialog.PermissionDialogActivity;
import com.alnotra.alnotra.Dialog.SapuriCoinDialogFragment;
import com.alnotra.alnotra.Dialog.SapuriRecommendedTeacherDialogFragment;
import com.alnotra.alnotra.Dialog.VideoDialogActivity;
import com.alnotra.alnotra.Dialog.WalkthroughDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Menu.OtherMenuFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestResultFragment;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestTopFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.SpeakingTrainingTopFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.CounselorDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.DaySearchOptionFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.FilterSearchOptionFragment;
import com.alnotra.alnotra.Fragment.TeacherList.TeacherListTopFragment;
import com.alnotra.alnotra.Fragment.Top.FavoriteFragment;
import com.alnotra.alnotra.Fragment.Top.HomeFragment;
import com.alnotra.alnotra.Fragment.Top.InboxFragment;
import com.alnotra.alnotra.Fragment.Top.MenuFragment;
import com.alnotra.alnotra.Fragment.Top.StudyFragment;
import com.alnotra.alnotra.Fragment.Top.TopFragment;
import com.alnotra.alnotra.Model.CampaignPopupData;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AdIdUtils;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.AppPermissionUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.alnotra.alnotra.curation.DataManager.SpecificStudyVideoCallback;
import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;
import com.alnotra.alnotra.curation.Main.StudyVideoFragment;
import com.alnotra.alnotra.curation.Model.YouTubePlayList;
import com.alnotra.alnotra.curation.Video.PlayListFragment;
import com.alnotra.alnotra.curation.Video.VideoPlayerFragment;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import io.repro.android.Repro;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragments, dialogs and the search option panels reach the activity through the implemented
 * callbacks. Through them they push and pop detail screens, set tab badges and resume the startup
 * dialog chain after a dialog closes.
 */
public class MainActivity extends CustomActivity implements CustomActivity.TabBadgeCallback, CustomFragment.MainActivityCallback, ImportantAnnouncementDialogFragment.Callback, FilterSearchOptionFragment.CloseCallback, WalkthroughDialogFragment.Callback, MonthlyTestDialogFragment.Callback, CustomFragment.CurationCallback {
    /**
     * These indices are at once pager positions in SectionsPagerAdapter.getItem, item order in
     * initTab and badge slots in updateBadges. Changing one value means changing all three places
     * together.
     */
    public static final int TAB_INDEX_HOME = 0;
    public static final int TAB_INDEX_FAVORITE = 1;
    public static final int TAB_INDEX_STUDY = 2;
    public static final int TAB_INDEX_INBOX = 3;
    public static final int TAB_INDEX_MENU = 4;
    /**
     * These values travel as the "target_page" extra or query parameter. A value of 1 (TARGET_CS)
     * makes onCreate open the menu tab, makes the adapter tell MenuFragment to navigate to page 1,
     * and makes showLoginActivity open LoginActivity instead of WelcomeActivity.
     */
    public static final int TARGET_HOME = 0;
    public static final int TARGET_CS = 1;
    public static final String INTENT_REGISTER_PUSH_TOKEN = "register_push_token";
    public static final String INTENT_CORPORATE_INVITE = "corporate_invite_query";
    /**
     * States of the startup dialog chain. NOT_FIRST_SHOW and NOT_SHOW let the next trigger start
     * it, and SHOWING blocks a second start. onPause sets HIDDEN_ACTIVITY. Any chain step that
     * sees HIDDEN_ACTIVITY turns it into FINISH and stops, and the next onResume then turns FINISH
     * into NOT_SHOW instead of restarting. Selecting the home tab while the state is NOT_SHOW
     * restarts the announcement dialogs.
     */
    private static final int DIALOG_STATE_NOT_FIRST_SHOW = 0;
    private static final int DIALOG_STATE_SHOWING = 1;
    private static final int DIALOG_STATE_NOT_SHOW = 2;
    private static final int DIALOG_STATE_FINISH = 3;
    private static final int DIALOG_STATE_HIDDEN_ACTIVITY = 4;
    /**
     * Static so it can be set before this activity exists; it is read only by the "/login"
     * deep-link branch, which then selects the menu tab before opening the login screen.
     */
    private static boolean sIsFromMenu = false;
    /**
     * Static pending selection consumed by onWindowFocusChanged: a positive value is a teacher id,
     * a negative value means the counselor, and 0 means nothing pending. The select methods also
     * reset it to 0.
     */
    private static int sSelectedTeacherId = 0;
    private GoogleApiClient mClient;
    private AHBottomNavigation mMobileBottomNavigation;
    private BottomBar mTabletBottomNavigation;
    private TextView mLoginRegisterButton;
    private View mDetailContainer;
    private View mMobileShadow;
    private View mTabletShadow;
    private DaySearchOptionFragment mDayOptionFragment;
    private FilterSearchOptionFragment mFilterOptionFragment;
    private int mPrevIndex = 0;
    private boolean mBottomNavigationIsAnimating;
    private boolean mBottomNavigationIsShow;
    public int mActionButtonMargin;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private NoSwipeViewPager mViewPager;
    /**
     * Stack of detail fragments, top at the end. Every entry was added by showFragment with one
     * back-stack entry, so one popBackStack must always go with removing one element here. After
     * recreation, recoveryFragments refills it from the FragmentManager.
     */
    private ArrayList<CustomFragment> mDetailFragments = new ArrayList<>();
    /**
     * Toast from the first back press; a second short back press while it is still shown finishes
     * the app.
     */
    private Toast mToast;
    /**
     * Deep-link URI taken from the launch intent in onCreate; onResume handles it once and then
     * sets it to null so later resumes do not repeat the navigation.
     */
    private Uri mData;
    private FrameLayout mMainFlameLayout;
    private Dialog mLoadingDialog;
    private WalkthroughDialogFragment mWalkthroughDialogFragment;
    private boolean mShowWalkThroughModal;
    private boolean mWalkthroughShowing = false;
    /**
     * Set on pause so that the first reloadTabFragment call after returning is skipped, which
     * clears the flag again; later calls reload normally.
     */
    private boolean mIsStopReload = false;
    /**
     * When false, the next showImportantDialogs call only sets it back to true and shows nothing.
     */
    private boolean isAllowDialogShow = true;
    ArrayList<CampaignPopupData> mCampaignDataList;
    /**
     * Preference key under which the next campaign display date is stored. It starts as the
     * signed-out key and is switched to the signed-in key whenever fetchCampaign or
     * showCampaignDialog runs with a logged-in user.
     */
    private String mCampaignDialogName = "livecampaignnotsignedin";
    private int mTargetPage = TARGET_HOME;
    private boolean mIsNotificationCancellationChecked = false;

    /**
     * Once true, showImportantDialog never opens another announcement dialog in this activity
     * instance, even when mImportantIndex is reset to 0.
     */
    private boolean mImportantDialogCompleted = false;
    /**
     * Position in mAnnounces of the announcement to show next; it is advanced on close, and kept
     * when the current entry is removed by setDontAskAgain.
     */
    private int mImportantIndex = 0;
    /**
     * Announcements from the server, cached after the first successful request; null means not
     * fetched yet, so showNews asks the server.
     */
    private ArrayList<JSONObject> mAnnounces;
    private int mDialogState;

    /**
     * Builds an intent that reopens this activity on a teacher's detail screen. onCreate reads
     * back exactly these three extras: "intentCode" to recognise the request, "is_counselor" to
     * choose the counselor screen, and "args" as the fragment arguments.
     */
    public static Intent createTeacherDetailIntent(Activity activity, Teacher teacher) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("args", TeacherDetailFragment.createArguments(teacher));
        intent.putExtra("is_counselor", teacher.isCounselor());
        intent.putExtra("intentCode", IntentCode.TEACHER_DETAIL);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mShowFailedTimeZoneDialog = true;

        // The App Indexing client is connected in onStart and disconnected in onStop, around the
        // start and end calls that use getAction.
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        mBottomNavigationIsShow = true;
        mBottomNavigationIsAnimating = false;
        // Starting in NOT_FIRST_SHOW means the first onResume without a deep link begins the
        // dialog chain, since only SHOWING and FINISH prevent that.
        mDialogState = DIALOG_STATE_NOT_FIRST_SHOW;

        if (mNetworkHelper != null) {
            mNetworkHelper.cancelAll();
        }

        // initTab finds the pager and navigation views, so it must run before the target page
        // branch and showFragment below, which use them.
        initTab();
        Intent intent = getIntent();
        mData = intent.getData();

        if (intent.getBooleanExtra(INTENT_REGISTER_PUSH_TOKEN, false)) {
            sendPushNotificationToken(0);
        }
        // mTargetPage is stored before the menu page is selected, because
        // SectionsPagerAdapter.getItem reads it when it creates MenuFragment and tells it to
        // navigate to page 1. onChangeTab also runs the usual tab-switch side effects.
        if (intent.getIntExtra("target_page", TARGET_HOME) == 1) {
            mTargetPage = intent.getIntExtra("target_page", TARGET_HOME);
            mViewPager.setCurrentItem(TAB_INDEX_MENU, false);
            setCurrentTabIndex(TAB_INDEX_MENU);
            onChangeTab(TAB_INDEX_MENU);
        }
        // A counselor flag opens the counselor screen and ignores "args". Otherwise the teacher
        // detail opens only when an "args" bundle is present, and both cases clear the detail
        // stack first.
        if (intent.getIntExtra("intentCode", -1) == IntentCode.TEACHER_DETAIL) {
            if (intent.getBooleanExtra("is_counselor", false)) {
                selectCounselor(false);
            } else {
                if (intent.getBundleExtra("args") != null) {
                    Bundle args = intent.getBundleExtra("args");
                    TeacherDetailFragment fragment = new TeacherDetailFragment();
                    fragment.setArguments(args);
                    showFragment(fragment, true);
                }
            }
        }

        // After three seconds one analytics event is sent. The first-launch event is chosen only
        // for a logged-out user on the first launch, with the activity not paused; otherwise the
        // campaign popup event is sent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!NetworkHelper.isUserLoggedIn() && !isPaused() && PreferencesManager.getInstance(MainActivity.this).getLaunchCount() == 1) {
                    Repro.track("【画面】初回LIVE（" + AlnoTraApplication.getLanguage() + "）");
                } else {
                    Repro.track("【画面】キャンペーンポップアップ");
                }
            }
        }, 3000);

        // Restored fragments must be picked up before the option panels are created below.
        // Otherwise new instances would be added to the same container next to the restored ones.
        recoveryFragments();

        // Only missing option panels are added, both into the same container in one transaction.
        // They must be assigned here, because SectionsPagerAdapter.getItem calls setCallback on
        // both when it creates the favorite tab.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mDayOptionFragment == null) {
            DaySearchOptionFragment dayOptionFragment = new DaySearchOptionFragment();
            transaction.add(R.id.filterSearchOptionContainer, dayOptionFragment);
            mDayOptionFragment = dayOptionFragment;
        }
        if (mFilterOptionFragment == null) {
            FilterSearchOptionFragment filterOptionFragment = new FilterSearchOptionFragment();
            transaction.add(R.id.filterSearchOptionContainer, filterOptionFragment);
            mFilterOptionFragment = filterOptionFragment;
        }
        transaction.commit();

        Repro.enableInAppMessagesOnForegroundTransition(this);
    }

    /**
     * Walks the fragments the FragmentManager restored after recreation. The first of each search
     * option type is reattached to its field, and tab fragments are left to the pager. Every other
     * CustomFragment is appended to mDetailFragments in the manager's list order, which becomes
     * the new stack order, with its transition animation turned back on.
     */
    private void recoveryFragments() {
        FragmentManager manager = this.getSupportFragmentManager();
        DebugLog.d("onCreate: manager.getBackStackEntryCount = " + manager.getBackStackEntryCount());
        List<Fragment> fragmentList = manager.getFragments();
        Iterator<Fragment> iteratorFragment = fragmentList.iterator();
        while (iteratorFragment.hasNext()) {
            Fragment fragment = iteratorFragment.next();
            DebugLog.d("onCreate: fragment class = " + fragment.getClass().getSimpleName());
            if (mDayOptionFragment == null && fragment instanceof DaySearchOptionFragment) {
                mDayOptionFragment = (DaySearchOptionFragment) fragment;
            } else if (mFilterOptionFragment == null && fragment instanceof FilterSearchOptionFragment) {
                mFilterOptionFragment = (FilterSearchOptionFragment) fragment;
            } else if (fragment instanceof TopFragment) {
                // タブの画面はページャーが管理する
            } else if (fragment instanceof CustomFragment) {
                CustomFragment customFragment = (CustomFragment) fragment;
                mDetailFragments.add(customFragment);
                customFragment.setEnabledTransitionAnimation(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Copies the new orientation into the resources' configuration, because hideNavigation and
        // initTab read the orientation from there and not from the argument.
        getResources().getConfiguration().orientation = newConfig.orientation;

        initLayout(newConfig);
    }

    /**
     * Chooses between the two layouts. Fullscreen video hides both bars and returns without
     * touching sizes. A landscape tablet shows the tablet bar, fixes the pager at 360dp and starts
     * the detail container 416dp in, so details sit beside the list. Otherwise the pager spans the
     * screen width and details overlap it at margin 0. For example, at density 2 the pager becomes
     * 720px wide and the detail margin 832px.
     */
    private void initLayout(Configuration config) {
        if (mIsSetVideoFullscreen) {
            hideNavigation(true);
            return;
        }
        if (ScreenUtils.isTablet(this) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugLog.d("onConfigurationChanged: tablet layout!");
            mMobileBottomNavigation.setVisibility(View.GONE);
            mTabletBottomNavigation.setVisibility(View.VISIBLE);
            mMobileShadow.setVisibility(View.GONE);
            mTabletShadow.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mDetailContainer.getLayoutParams();
            params.setMarginStart((int) ScreenUtils.dipToPixel(this, 416));
            mDetailContainer.setLayoutParams(params);
            params = (FrameLayout.LayoutParams) mViewPager.getLayoutParams();
            params.width = (int) ScreenUtils.dipToPixel(this, 360);
            mViewPager.setLayoutParams(params);
        } else {
            DebugLog.d("onConfigurationChanged: mobile layout!");
            mMobileBottomNavigation.setVisibility(View.VISIBLE);
            mTabletBottomNavigation.setVisibility(View.GONE);
            mMobileShadow.setVisibility(View.VISIBLE);
            mTabletShadow.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mDetailContainer.getLayoutParams();
            params.setMarginStart(0);
            mDetailContainer.setLayoutParams(params);
            params = (FrameLayout.LayoutParams) mViewPager.getLayoutParams();
            params.width = ScreenUtils.getScreenWidth(this);
            mViewPager.setLayoutParams(params);

        }
    }

    /**
     * HIDDEN_ACTIVITY makes the next chain step stop instead of showing a dialog over a hidden
     * screen. mIsStopReload makes the first reloadTabFragment after returning a no-op.
     */
    @Override
    public void onPause() {
        super.onPause();
        DebugLog.d("onPause");
        mDialogState = DIALOG_STATE_HIDDEN_ACTIVITY;
        mIsStopReload = true;
        mIsNotificationCancellationChecked = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the view action pointing at the server root; onStart and onStop both call it, so the
     * start and end of the indexing session describe an equal action.
     */
    public Action getAction() {
        Thing indexable = new Thing.Builder().setName(getString(R.string.app_indexing_name)).setDescription(getString(R.string.app_indexing_description)).setUrl(Uri.parse(NetworkHelper.SERVER_BASE + "/")).build();

        return new Action.Builder(Action.TYPE_VIEW).setObject(indexable).setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final UserDataManager userDataManager = UserDataManager.getInstance();
        // The user is fetched again when logged in and either not yet loaded or on the special
        // complimentary account type. If the fetched plan has expired, the premium plan screen
        // opens and three tabs are disabled. The enable calls below run right away, before this
        // callback, so on every resume the tabs are first enabled and only disabled again once
        // such a fetch completes.
        if (NetworkHelper.isUserLoggedIn() && (!userDataManager.isFetchedUser() || userDataManager.getUser().getAccountType() == User.AccountType.SPECIAL_COMPLIMENTARY)) {
            final Dialog dialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
            dialog.show();
            userDataManager.requestFetchUser(mNetworkHelper, new UserDataManager.Callback() {
                @Override
                public void finish(boolean success) {
                    dialog.dismiss();
                    if (!success) {
                        dialog.dismiss();
                        return;
                    }
                    if (userDataManager.isFetchedUser() && userDataManager.getUser().isExpiredComplimentaryPlan()) {
                        showPremiumPlanInvitingDialog();
                        mMobileBottomNavigation.disableItemAtPosition(TAB_INDEX_FAVORITE);
                        mMobileBottomNavigation.disableItemAtPosition(TAB_INDEX_STUDY);
                        mMobileBottomNavigation.disableItemAtPosition(TAB_INDEX_INBOX);
                        return;
                    }
                }

            });
        }

        mMobileBottomNavigation.enableItemAtPosition(TAB_INDEX_FAVORITE);
        mMobileBottomNavigation.enableItemAtPosition(TAB_INDEX_STUDY);
        mMobileBottomNavigation.enableItemAtPosition(TAB_INDEX_INBOX);
        // The button text switches to plain login when registering is not possible, and the button
        // is visible only while logged out.
        if (!NetworkHelper.canRegister()) {
            mLoginRegisterButton.setText(R.string.login_button_login);
        }
        mLoginRegisterButton.setVisibility(NetworkHelper.isUserLoggedIn() ? View.GONE : View.VISIBLE);
        // The pager page is treated as the truth. If the bar's selection differs, for example
        // showing 0 while the pager was restored to 3, the bar is moved to 3 and that tab
        // fragment's onShow runs.
        int selectedTabIndex = getCurrentTabIndex();
        if (selectedTabIndex == TAB_INDEX_HOME) {
            Repro.track("【画面】LIVE");
        }
        DebugLog.d("getCurrentTabIndex: " + getCurrentTabIndex() + ", getCurrentItem: " + mViewPager.getCurrentItem() + ", prevIndex: " + mPrevIndex);
        if (selectedTabIndex != mViewPager.getCurrentItem()) {
            setCurrentTabIndex(mViewPager.getCurrentItem());
            selectedTabIndex = mViewPager.getCurrentItem();
        }
        if (mSectionsPagerAdapter != null && mViewPager != null && mSectionsPagerAdapter.findFragmentByPosition(mViewPager, selectedTabIndex) != null) {
            mSectionsPagerAdapter.findFragmentByPosition(mViewPager, selectedTabIndex).onShow();
        }

        // Deep-link routing by URI path, with exact matches except "/waiting/detail" and
        // "/avatar_detail", which only need to be contained. When a link is present, the startup
        // dialog chain is not started on this resume, and mData is cleared afterwards so the link
        // is handled once.
        if (mData != null && mData.getPath() != null) {
            DebugLog.d("view: " + mData.getPath() + ", param(url): " + mData.getQueryParameter("url"));
            if (mData.getPath().equals("/login")) {
                if (!NetworkHelper.isUserLoggedIn()) {
                    if (sIsFromMenu) {
                        setCurrentTabIndex(TAB_INDEX_MENU);
                    }

                    // A "target_page" query overrides the stored target: a missing parameter gives
                    // TARGET_HOME and a non-numeric one keeps mTargetPage. For example,
                    // target_page=1 opens LoginActivity with "from_main", while 0 opens
                    // WelcomeActivity.
                    int targetPage = mTargetPage;
                    try {
                        targetPage = mData.getQueryParameter("target_page") != null ? Integer.parseInt(mData.getQueryParameter("target_page")) : TARGET_HOME;
                    } catch (NumberFormatException e) {
                        DebugLog.e("Exception : " + e.getMessage());
                        e.printStackTrace();
                    }
                    showLoginActivity(targetPage, targetPage == TARGET_CS);
                }
            } else if (mData.getPath().equals("/web")) {
                WebPopupActivity.startActivity(this, mData.getQueryParameter("url"));
            } else if (mData.getPath().equals("/search")) {
                TextBookDataManager textBookDataManager = TextBookDataManager.getInstance();
                if (textBookDataManager.hasTextBookData()) {
                    showTeacherList(mData.toString());
                } else {
                    fetchBookData(textBookDataManager, mData.toString());
                }

            } else if (mData.getPath().equals("/teacher")) {
                // A non-numeric teacher_id is ignored, and a missing one does nothing; a valid id
                // opens the teacher detail and clears the stack.
                String teacherId = mData.getQueryParameter("teacher_id");
                if (teacherId != null) {
                    try {
                        selectTeacher(Integer.parseInt(teacherId), false);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if (mData.getPath().equals("/favorite")) {
                // Tab links move the pager and the bar, then run onChangeTab for badges,
                // analytics, and clearing the detail stack on phones.
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_FAVORITE, false);
                    setCurrentTabIndex(TAB_INDEX_FAVORITE);
                    onChangeTab(TAB_INDEX_FAVORITE);
                }
            } else if (mData.getPath().equals("/learning")) {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_STUDY, false);
                    setCurrentTabIndex(TAB_INDEX_STUDY);
                    onChangeTab(TAB_INDEX_STUDY);
                }
            } else if (mData.getPath().equals("/inbox")) {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_INBOX, false);
                    setCurrentTabIndex(TAB_INDEX_INBOX);
                    onChangeTab(TAB_INDEX_INBOX);
                }
            } else if (mData.getPath().equals("/menu")) {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_MENU, false);
                    setCurrentTabIndex(TAB_INDEX_MENU);
                    onChangeTab(TAB_INDEX_MENU);
                }
            } else if (mData.getPath().equals("/register")) {
                if (!NetworkHelper.isUserLoggedIn()) {
                    String query = mData.getQuery();
                    // The check matches "corp_id" anywhere in the raw query string. In that case
                    // the progress dialog that startRegister will show is created first; without
                    // it the welcome screen opens.
                    if (query != null && query.contains("corp_id")) {
                        mLoadingDialog = DialogUtils.createProgressDialog(this, 0);
                        startRegister();
                    } else {
                        showLoginActivity();
                    }
                }
            } else if (mData.getPath().equals("/speaking-test-monthly")) {
                //スピーキングテストの申し込みディープリンク
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_STUDY, false);
                }
                if (NetworkHelper.isUserLoggedIn()) {
                    MonthlyTestTopFragment fragment = new MonthlyTestTopFragment();
                    // The argument 0 selects the ordinary variant; the business links below pass 1
                    // to the same factories.
                    fragment.setArguments(MonthlyTestTopFragment.createArguments(0));
                    showFragment(fragment, null, true, false);
                } else {
                    showLoginActivity();
                }
            } else if (mData.getPath().equals("/test-result")) {
                //スピーキングテストの結果ディープリンク
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_STUDY, false);
                }
                if (NetworkHelper.isUserLoggedIn()) {
                    MonthlyTestResultFragment fragment = new MonthlyTestResultFragment();
                    fragment.setArguments(MonthlyTestResultFragment.createArguments(false, 0));
                    showFragment(fragment, null, true, false);
                } else {
                    showLoginActivity();
                }
            } else if (mData.getPath().equals("/speaking-test-monthly-business")) {
                //スピーキングテストの申し込みディープリンク(法人用)
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_STUDY, false);
                }
                if (NetworkHelper.isUserLoggedIn()) {
                    MonthlyTestTopFragment fragment = new MonthlyTestTopFragment();
                    fragment.setArguments(MonthlyTestTopFragment.createArguments(1));
                    showFragment(fragment, null, true, false);
                } else {
                    showLoginActivity();
                }
            } else if (mData.getPath().equals("/test-result-business")) {
                //スピーキングテストの結果ディープリンク(法人用)
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_STUDY, false);
                }
                if (NetworkHelper.isUserLoggedIn()) {
                    MonthlyTestResultFragment fragment = new MonthlyTestResultFragment();
                    fragment.setArguments(MonthlyTestResultFragment.createArguments(false, 1));
                    showFragment(fragment, null, true, false);
                } else {
                    showLoginActivity();
                }
            } else if (mData.getPath().equals("/speaking_training/daily/training")) {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_STUDY, false);
                    setCurrentTabIndex(TAB_INDEX_STUDY);
                    onChangeTab(TAB_INDEX_STUDY);
                }
                if (NetworkHelper.isUserLoggedIn()) {
                    SpeakingTrainingTopFragment fragment = new SpeakingTrainingTopFragment();
                    Bundle bundle = new Bundle();
                    // This link opens the ordinary training type; unlike the monthly test links,
                    // it also updates the bar and runs onChangeTab.
                    bundle.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY);
                    fragment.setArguments(bundle);
                    showFragment(fragment, null, true, false);
                } else {
                    showLoginActivity();
                }
            } else if (mData.getPath().equals("/sns")) {
                snsHandling(mData);
            } else if (mData.getPath().equals("/curation/video/top")) {
                final Dialog dialog = DialogUtils.createProgressDialog(this);
                dialog.show();
                // Top videos are fetched behind a progress dialog. On success the work is posted
                // to the UI thread, the list is sorted by the first declared sort type, and the
                // video fragment opens without clearing the stack. On error only the dialog is
                // dismissed.
                YouTubeDataManager.getInstance().fetchTopVideo(this, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject jsonData) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                YouTubeDataManager.getInstance().sort(YouTubeDataManager.SortType.values()[0]);
                                Repro.track("[画面]キュレーション");
                                showFragment(new StudyVideoFragment(), false);
                            }
                        });
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        dialog.dismiss();
                    }
                });
            } else if (mData.getPath().equals("/curation/video/category")) {
                final Dialog dialog = DialogUtils.createProgressDialog(this);
                final String categoryId = mData.getQueryParameter("category-id");
                // Without a category-id nothing is fetched and the unused progress dialog is never
                // shown; otherwise the playlist screen opens at position 0 once the category is
                // loaded.
                if (categoryId != null) {
                    dialog.show();
                    YouTubeDataManager.getInstance().fetchSpecificVideo(this, categoryId, null, new SpecificStudyVideoCallback() {
                        @Override
                        public void finish(YouTubePlayList youTubePlayList) {
                            dialog.dismiss();
                            PlayListFragment fragment = new PlayListFragment();
                            fragment.setArguments(PlayListFragment.createArguments(categoryId, 0));
                            showFragment(fragment, null, true);
                        }

                        @Override
                        public void error() {
                            dialog.dismiss();
                        }
                    });
                }
            } else if (mData.getPath().equals("/curation/video/id")) {
                final Dialog dialog = DialogUtils.createProgressDialog(this);
                final String categoryId = mData.getQueryParameter("category-id");
                final String videoId = mData.getQueryParameter("video-id");
                if (categoryId != null && videoId != null) {
                    dialog.show();
                    YouTubeDataManager.getInstance().fetchSpecificVideo(this, categoryId, videoId, new SpecificStudyVideoCallback() {
                        @Override
                        public void finish(YouTubePlayList youTubePlayList) {
                            dialog.dismiss();
                            VideoPlayerFragment fragment = new VideoPlayerFragment();
                            // The selected video index from the fetched playlist is passed
                            // 1-based, so an index of 2 is passed as 3.
                            fragment.setArguments(VideoPlayerFragment.createArguments(videoId, youTubePlayList.getSelectedVideoPos() + 1));
                            fragment.setPlayList(youTubePlayList);
                            showFragment(fragment, false);
                        }

                        @Override
                        public void error() {
                            dialog.dismiss();
                        }
                    });
                }
            } else if (mData.getPath().contains("/waiting/detail")) {
                // The teacher id is the last path segment; for example, "/waiting/detail/42"
                // requests teacher 42 and opens the detail from the server response. Request
                // errors and non-numeric ids are ignored.
                String lastPath = mData.getLastPathSegment();
                if (lastPath != null) {
                    try {
                        int teacherID = Integer.parseInt(lastPath);
                        mNetworkHelper.requestTeacherDetail(teacherID, new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(JSONObject jsonData) {
                                Teacher teacher = Teacher.createTeacherFromDetail(jsonData);
                                TeacherDetailFragment fragment = new TeacherDetailFragment();
                                fragment.setArguments(TeacherDetailFragment.createArguments(teacher));
                                showFragment(fragment, true);
                            }

                            @Override
                            public void error(String errorCode, String errorMessage) {

                            }
                        });
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if (mData.getPath().contains("/avatar_detail")) {
                String lastPath = mData.getLastPathSegment();

                // The link needs exactly two path segments and avatar_flg=1. For example,
                // "/avatar_detail/15?avatar_flg=1" opens avatar 15. A third segment, or any other
                // avatar_flg value, leaves it ignored.
                boolean isAvatar = (mData.getQueryParameter("avatar_flg") != null && mData.getQueryParameter("avatar_flg").equals("1"));
                if (lastPath != null && mData.getPathSegments().size() == 2 && isAvatar) {
                    try {
                        int teacherId = Integer.parseInt(lastPath);
                        AvatarDetailFragment fragment = new AvatarDetailFragment();
                        fragment.setArguments(AvatarDetailFragment.createArguments(teacherId, false, null));
                        showFragment(fragment, true);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        DebugLog.d("Failed casting string to integer.");
                    }

                }
            } else if (mData.getPath().equals("/friends")) {
                // Only links whose host equals the server host open the invite-friends page.
                if (!mData.getHost().equals(NetworkHelper.SERVER_HOST) && !mData.getHost().equals(NetworkHelper.SERVER_HOST)) {
                    // 他のホストからのリンクは無視する
                } else {
                    WebFragment fragment = new WebFragment();
                    fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/invite_friends"));
                    showFragment(fragment, true);
                }
            }
            mData = null;
        } else {
            // With no link, a visible top detail fragment routes through showImportantDialogs,
            // which goes straight to the failed-payment step. Otherwise the chain starts at
            // showNews unless it is already running, and a finished chain is only reset to
            // NOT_SHOW.
            if (getCurrentFragment() != null && getCurrentFragment().isVisible()) {
                showImportantDialogs();
            } else {
                if (mDialogState != DIALOG_STATE_SHOWING && mDialogState != DIALOG_STATE_FINISH) {
                    mDialogState = DIALOG_STATE_SHOWING;
                    showNews();
                } else if (mDialogState == DIALOG_STATE_FINISH) {
                    mDialogState = DIALOG_STATE_NOT_SHOW;
                }
            }
        }
        if (NetworkHelper.isUserLoggedIn()) {
            final PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
            AlnoTraApplication application = (AlnoTraApplication) getApplication();

            // The push token is sent again when no launch version has been recorded or the app is
            // older than the version given to isOlderThan.
            if (preferencesManager.getLastLaunchedVersion().equals("") || application.isOlderThan("1.2.7")) {
                sendPushNotificationToken(0);
            }
            // On the first recorded launch the advertising id is sent. A failed upload deletes the
            // stored launch version, so a later resume treats it as a first launch again and
            // retries. This works only because updateLastLaunchedVersion below runs right away,
            // before the callback.
            if (preferencesManager.getLastLaunchedVersion().equals("")) {
                AdIdUtils.getAdId(this, new AdIdUtils.Callback() {
                    @Override
                    public void finish(boolean success, final String adid) {
                        if (success) {
                            UserDataManager.getInstance().updateAdId(mNetworkHelper, adid, new UserDataManager.Callback() {
                                @Override
                                public void finish(boolean success) {
                                    Log.d("LessonApp", "send adid = " + adid + " : " + (success ? "succeed" : "failed"));
                                    if (!success) {
                                        preferencesManager.deleteLastLaunchedVersion();
                                    }
                                }
                            });
                        }
                    }
                });
            }
            preferencesManager.updateLastLaunchedVersion();
            // Stored connection-speed records are keyed by user id. The current user's non-empty
            // list is serialized with Gson into a JSON array under "connection_speed". It is
            // removed from preferences when the server answers created=true or returns the listed
            // error code, and any other failure keeps it for a later resume. userID 0 means no
            // user is loaded, so nothing is sent.
            final HashMap<Integer, ArrayList<HashMap<String, Object>>> usersConSpeed = preferencesManager.getUserConnectionSpeedAll();
            int userID = 0;
            if (userDataManager.getUser() != null) {
                userID = userDataManager.getUser().getUserId();
            }
            if (usersConSpeed != null && userID != 0 && usersConSpeed.get(userID) != null && !usersConSpeed.get(userID).isEmpty()) {
                try {
                    Gson gson = new Gson();
                    String userArrayList = gson.toJson(usersConSpeed.get(userID));
                    final int userId = userID;

                    JSONObject content = new JSONObject();
                    content.putOpt("connection_speed", new JSONArray(userArrayList));
                    mNetworkHelper.createFailureRate(content, new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject jsonData) {
                            boolean isSuccess = jsonData.optBoolean("created", false);
                            if (isSuccess) {
                                usersConSpeed.remove(userId);
                                preferencesManager.setUserConnectionSpeed(usersConSpeed);
                            }
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            if (errorCode.equals("create_or_update_lesson_connection_speed_detail_failed")) {
                                usersConSpeed.remove(userId);
                                preferencesManager.setUserConnectionSpeed(usersConSpeed);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Tablet badges are restyled before the badge refresh, and the user id is attached to
        // crash reports.
        if (NetworkHelper.isUserLoggedIn()) {
            if (mTabletBottomNavigation != null) {
                for (int i = 0; i < mTabletBottomNavigation.getTabCount(); i++) {
                    changeBadgeLayout(mTabletBottomNavigation.getTabAtPosition(i));
                }
            }
            updateBadges();

            if (userDataManager != null && userDataManager.getUser() != null) {
                FirebaseCrashlytics.getInstance().setUserId("" + userDataManager.getUser().getUserId());
            }
        }
        // A reservation search stored on the application opens a list of alternative teachers for
        // its date and textbook, posted 100ms later so it runs after this resume finishes.
        AlnoTraApplication.ReservationData reservationData = ((AlnoTraApplication) getApplication()).getCanceledSearchData();
        if (reservationData != null) {
            final Date date = reservationData.getDate();
            final int textBookId = reservationData.getTextBookId();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAlternativeTeacher(date, textBookId);
                }
            }, 100);
        }
    }

    /**
     * The caller must ensure a detail fragment exists, since getCurrentFragment() is used without
     * a null check. A hidden top fragment is treated like an empty stack and may start the chain
     * at showNews. A visible one jumps straight to the failed-payment step.
     */
    private void showImportantDialogs() {
        if (!isAllowDialogShow) {
            isAllowDialogShow = true;
            return;
        }
        if (!getCurrentFragment().isVisible()) {
            if (mDialogState != DIALOG_STATE_SHOWING && mDialogState != DIALOG_STATE_FINISH) {
                mDialogState = DIALOG_STATE_SHOWING;
                showNews();
            } else if (mDialogState == DIALOG_STATE_FINISH) {
                mDialogState = DIALOG_STATE_NOT_SHOW;
            }
        } else {
            checkFailedPayment();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A pending selection opens its detail screen only in tablet layout, but it is cleared in
        // either layout, so phones simply drop it.
        if (sSelectedTeacherId > 0) {
            if (ScreenUtils.isTabletLayout(this)) {
                selectTeacher(sSelectedTeacherId, false);
            }
            sSelectedTeacherId = 0;
        } else if (sSelectedTeacherId < 0) {
            if (ScreenUtils.isTabletLayout(this)) {
                selectCounselor(false);
            }
            sSelectedTeacherId = 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mClient.connect();
        AppIndex.AppIndexApi.start(mClient, getAction());
    }

    @Override
    public void onStop() {
        AppIndex.AppIndexApi.end(mClient, getAction());
        mClient.disconnect();
        super.onStop();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only back presses released within 400ms of going down are handled here. Longer holds go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getEventTime() - event.getDownTime() < 400) {
            // Back handling tries each level in turn. First it closes an open filter panel, then
            // an open day panel. Next the top detail fragment may handle the key itself or is
            // popped with animation. After that the current tab fragment may handle it. Finally
            // comes the press-twice-to-exit toast.
            if (mFilterOptionFragment != null && mFilterOptionFragment.isOpen()) {
                mFilterOptionFragment.closeSearchOption();
                return true;
            } else if (mDayOptionFragment != null && mDayOptionFragment.isOpen()) {
                mDayOptionFragment.closeSearchOption();
                return true;
            } else {
                if (getCurrentFragment() != null) {
                    DebugLog.d("getCurrentFragment: " + getCurrentFragment().getClass().getSimpleName());
                    if (getCurrentFragment().onPushBackKey()) {
                        return true;
                    }
                    backFragment(1, true);
                    return true;
                }
                if (mSectionsPagerAdapter != null && mViewPager != null && mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem()) != null) {
                    if (mViewPager.getCurrentItem() == TAB_INDEX_HOME) {
                        DebugLog.d("get HOME fragment onKeyUp");
                    }
                    if (mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem()).onPushBackButton()) {
                        return true;
                    }
                }
                if (mToast != null && mToast.getView().isShown()) {
                    LaunchActivity.finishApp();
                    finish();
                } else {
                    mToast = Toast.makeText(this, R.string.dialog_finish_toast, Toast.LENGTH_SHORT);
                    mToast.show();
                }
                return true;
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Moves the pager with animation and selects the tab on whichever bars exist; it does not call
     * onChangeTab itself.
     */
    public void selectTab(int position) {
        mViewPager.setCurrentItem(position);
        if (mMobileBottomNavigation != null) {
            mMobileBottomNavigation.setCurrentItem(position);
        }
        if (mTabletBottomNavigation != null) {
            mTabletBottomNavigation.selectTabAtPosition(position, true);
        }
    }

    public CustomFragment getCurrentFragment() {
        if (mDetailFragments != null && mDetailFragments.size() > 0) {
            return mDetailFragments.get(mDetailFragments.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Pops every detail fragment above the given one, calling popBackStack once per popped
     * fragment, and then shortens the list. For example, with [A, B, C, D] and B, there are two
     * pops and the list becomes [A, B]. A fragment not in the list changes nothing.
     */
    public void showPrevFragment(CustomFragment fragment) {
        if (mDetailFragments != null && mDetailFragments.contains(fragment)) {
            FragmentManager manager = getSupportFragmentManager();
            int endIndex = 0;
            for (int i = mDetailFragments.size() - 1; i >= 0; i--) {
                if (mDetailFragments.get(i) == fragment) {
                    endIndex = i;
                    break;
                }
                manager.popBackStack();
            }
            ArrayList<CustomFragment> fragments = new ArrayList<>();
            for (int i = 0; i <= endIndex; i++) {
                fragments.add(mDetailFragments.get(i));
            }
            mDetailFragments = fragments;
        }
    }

    @Override
    public void reloadFragment() {
        // The top detail fragment reloads itself. With no detail screens the current tab reloads,
        // which may be skipped once after a pause.
        if (mDetailFragments.size() > 0) {
            CustomFragment fragment = mDetailFragments.get(mDetailFragments.size() - 1);
            if (fragment != null) {
                fragment.reload();
            }
        } else {
            reloadTabFragment();
        }
    }

    /**
     * Each tab class decides its own badge and reports it back through setTabBadge with the given
     * index. The study and inbox tabs also receive the network helper to query the server.
     */
    private void updateBadges() {
        HomeFragment.updateBadge(this, TAB_INDEX_HOME);
        FavoriteFragment.updateBadge(this, TAB_INDEX_FAVORITE);
        StudyFragment.updateBadge(this, mNetworkHelper, TAB_INDEX_STUDY);
        InboxFragment.updateBadge(this, mNetworkHelper, TAB_INDEX_INBOX);
        MenuFragment.updateBadge(this, TAB_INDEX_MENU);
    }

    /**
     * Cancels the activity's own requests and then those of each tab fragment the pager has
     * already created; pages not yet created are skipped.
     */
    private void cancelAll() {
        mNetworkHelper.cancelAll();
        if (mViewPager != null && mSectionsPagerAdapter != null) {
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                if (mSectionsPagerAdapter.findFragmentByPosition(mViewPager, i) != null) {
                    if (i == TAB_INDEX_HOME) {
                        DebugLog.d("get HOME fragment cancelAll");
                    }
                    mSectionsPagerAdapter.findFragmentByPosition(mViewPager, i).cancelAll();
                }
            }
        }
    }

    public static void setSelectedTeacherId(int id) {
        sSelectedTeacherId = id;
    }

    public static void setIsFromMenu(boolean isFromMenu) {
        sIsFromMenu = isFromMenu;
    }

    /**
     * A null teacher is ignored. Avatars open the avatar detail and force the lesson while the
     * teacher is preparing or in a lesson. Counselors open the counselor screen, and all others
     * open the teacher detail. Every branch clears the detail stack first, and the avatar branch
     * skips the version check.
     */
    public void selectTeacher(Teacher teacher) {
        if (teacher != null) {
            if (teacher.isAvatar()) {
                sSelectedTeacherId = 0;
                boolean forceLesson = teacher.getState() == Teacher.State.PREPARING || teacher.getState() == Teacher.State.LESSON;
                AvatarDetailFragment avatarFragment = new AvatarDetailFragment();
                avatarFragment.setArguments(AvatarDetailFragment.createArguments(teacher, false, null, forceLesson));
                showFragment(avatarFragment, true);
            } else if (teacher.isCounselor()) {
                selectCounselor(false);
            } else {
                sSelectedTeacherId = 0;
                TeacherDetailFragment fragment = new TeacherDetailFragment();
                fragment.setArguments(TeacherDetailFragment.createArguments(teacher, false, null));

                showFragment(fragment, true);
                checkNewVersion(false);
            }
        }
    }

    /**
     * Opens the teacher detail by id alone, clearing the stack; the detail fragment loads the rest
     * through its arguments.
     */
    public void selectTeacher(int teacherId, boolean forceLesson) {
        sSelectedTeacherId = 0;
        TeacherDetailFragment fragment = new TeacherDetailFragment();
        fragment.setArguments(TeacherDetailFragment.createArguments(teacherId, null, forceLesson, -1));
        showFragment(fragment, true);
        checkNewVersion(false);
    }

    /**
     * Every counselor entry point comes through here, so the pending static selection is cleared
     * and the version is checked each time.
     */
    public void selectCounselor(boolean forceLesson) {
        sSelectedTeacherId = 0;
        CounselorDetailFragment counselorFragment = new CounselorDetailFragment();
        counselorFragment.setArguments(CounselorDetailFragment.createArguments(forceLesson));
        showFragment(counselorFragment, true);
        checkNewVersion(false);
    }

    /**
     * Opens the premium registration page for request code 332, which onActivityResult handles: OK
     * fetches the user again, and cancel moves to the menu tab. Logged-out users continue with
     * showNews instead. Nothing opens while the user is not loaded or the menu tab is current.
     */
    private void showPremiumPlanInvitingDialog() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        if (!NetworkHelper.isUserLoggedIn()) {
            showNews();
            return;
        }
        User user = UserDataManager.getInstance().getUser();
        if (user != null && mViewPager.getCurrentItem() != TAB_INDEX_MENU) {
            Intent intent = new Intent(this, RegisterWebViewActivity.class);
            intent.putExtra("intent_url", user.getPremiumPlanRegistrationUrl());
            intent.putExtra("intent_expired_complimentary", true);
            startActivityForResult(intent, 332);
            mDialogState = DIALOG_STATE_SHOWING;
        }
    }

    /**
     * First step of the startup dialog chain. Announcements are requested once per activity and
     * then reused from the cache with the index reset to 0. A response arriving while paused is
     * dropped and ends the chain. A missing "announces" array, a request error or a logged-out
     * user moves on to checkPermission.
     */
    private void showNews() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        DebugLog.d("dialog:showNews");
        if (NetworkHelper.isUserLoggedIn()) {
            if (mAnnounces == null) {
                mNetworkHelper.requestImportantInfo(new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject jsonData) {
                        if (!isPaused()) {
                            JSONArray data = jsonData.optJSONArray("announces");
                            if (data != null) {
                                mAnnounces = new ArrayList<>();
                                for (int i = 0; i < data.length(); i++) {
                                    mAnnounces.add(data.optJSONObject(i));
                                }
                                mImportantIndex = 0;
                                showImportantDialog();
                            } else {
                                checkPermission();
                            }
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        checkPermission();
                    }
                });
            } else {
                mImportantIndex = 0;
                showImportantDialog();
            }
        } else {
            checkPermission();
        }
    }

    /**
     * Shows the announcement at mImportantIndex as a dialog fragment carrying its JSON. When the
     * list is missing or used up, the step is marked completed and the chain moves to
     * checkPermission. If another dialog fragment is showing or the step is completed, nothing
     * happens, and the chain waits for closedImportantAnnouncement.
     */
    private void showImportantDialog() {
        DebugLog.d("dialog:showimportantdialog");
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        if (mAnnounces == null || mImportantIndex >= mAnnounces.size()) {
            mImportantDialogCompleted = true;
            checkPermission();
        } else {
            if (!isShowingDialogFragment() && !mImportantDialogCompleted) {
                JSONObject announce = mAnnounces.get(mImportantIndex);
                ImportantAnnouncementDialogFragment importantAnnouncementDialogFragment = new ImportantAnnouncementDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("json_data", announce.toString());
                importantAnnouncementDialogFragment.setArguments(bundle);
                if (!isPaused()) {
                    showDialogFragment(importantAnnouncementDialogFragment);
                }
            }
        }
    }

    @Override
    public void closedImportantAnnouncement() {
        // With three announcements this shows indices 0, 1 and 2; after the third close the index
        // is 3, no longer below the size, so the chain moves on to checkPermission.
        mImportantIndex++;
        showImportantDialog();
    }

    @Override
    public void setDontAskAgain(int announceId) {
        // The current entry is removed rather than the index advanced, so the same index now
        // points at the next one. For example, [a, b, c] at index 0 becomes [b, c], and b shows
        // next. The server update result is ignored.
        if (mAnnounces != null && mImportantIndex < mAnnounces.size()) {
            mAnnounces.remove(mImportantIndex);
        }
        mNetworkHelper.updateReadImportantInfo(announceId, new NetworkHelper.NetworkCallback() {
            @Override
            public void error(String errorCode, String errorMessage) {

            }

            @Override
            public void finish(JSONObject jsonData) {

            }
        });
        showImportantDialog();
    }

    // カメラ・マイク等の権限がなければ許可ダイアログを表示し、あれば次のダイアログへ進む
    private void checkPermission() {
        // When permissions are missing, PermissionDialogActivity's result for CHECK_PERMISSION
        // resumes the chain at the monthly test step.
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        DebugLog.d("dialog:checkPermission");

        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (!AppPermissionUtils.hasPermissions(this, permissions) ||
                !AppPermissionUtils.canWriteSettings(this)) {
            Intent intent = new Intent(this, PermissionDialogActivity.class);
            startActivityForResult(intent, IntentCode.CHECK_PERMISSION);
            overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
        } else {
            // Logged-in users of the Sapuri type go to the video branch. Others get the monthly
            // test step while, in parallel, the SMS status is checked. If the server reports no
            // SMS auth but the local SMS flag is set, the flag is cleared and the phone input
            // screen opens once. Logged-out users go straight to the campaign step.
            if (NetworkHelper.isUserLoggedIn()) {
                if (UserDataManager.getInstance().isSapuriUser()) {
                    showSapuriVideo();
                } else {
                    showMonthlyTestDialog();
                    mNetworkHelper.isSmsAuthUser(new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject jsonData) {
                            boolean isSmsAuthUser = jsonData.optBoolean("isSmsAuthUser");
                            if (isSmsAuthUser) {
                                Repro.setStringUserProfile("SMS認証状況", "認証済");
                            } else {
                                PreferencesManager preferencesManager = PreferencesManager.getInstance(MainActivity.this);
                                if (preferencesManager.isSmsAuth()) {
                                    preferencesManager.setUserSMSAuth(false);
                                    Intent intent = new Intent(MainActivity.this, SmsAuthInputPhoneActivity.class);
                                    startActivity(intent);
                                }
                                Repro.setStringUserProfile("SMS認証状況", "未完了");
                            }
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {

                        }
                    });
                }
            } else {
                fetchCampaign();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each request code resumes the flow that started the child activity. After permissions,
        // the chain continues at the monthly test. A campaign popup returning extras opens its
        // campaign_url, while no extras shows the next queued campaign. Coin refill fetches the
        // user again and then continues to campaigns whatever the outcome. Speaking training
        // results pop one or two detail screens without animation.
        if (requestCode == IntentCode.CHECK_PERMISSION) {
            mDialogState = DIALOG_STATE_NOT_SHOW;
            showMonthlyTestDialog();
        } else if (requestCode == IntentCode.CAMPAIGN_POPUP) {
            if (getCurrentFragment() == null || !getCurrentFragment().isVisible()) {
                mDialogState = DIALOG_STATE_NOT_SHOW;
            }
            boolean isHaveIntent = (intent != null && intent.getExtras() != null);
            if (isHaveIntent) {
                String url = intent.getStringExtra("campaign_url");
                WebFragment fragment = new WebFragment();
                fragment.setArguments(WebFragment.createUrlArguments(url));
                showFragment(fragment, true);
            } else {
                showCampaignDialog();
            }
        } else if (requestCode == IntentCode.COIN_REFILL_POPUP) {
            UserDataManager.getInstance().requestFetchUser(getNetworkHelper(), new UserDataManager.Callback() {
                @Override
                public void finish(boolean success) {
                    fetchCampaign();
                }
            });
        } else if (requestCode == 430 && resultCode == RESULT_OK) {
            UserDataManager.getInstance().requestFetchUser(getNetworkHelper(), null);
        } else if (requestCode == 332) {
            if (resultCode == RESULT_OK) {
                UserDataManager.getInstance().requestFetchUser(getNetworkHelper(), null);
            } else if (resultCode == RESULT_CANCELED) {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(TAB_INDEX_MENU, false);
                    setCurrentTabIndex(TAB_INDEX_MENU);
                    onChangeTab(TAB_INDEX_MENU);
                    mDialogState = DIALOG_STATE_NOT_SHOW;
                }
            }
        } else if (requestCode == IntentCode.SPEAKING_TRAINING && resultCode == RESULT_OK) {
            backFragment(1, false);
        } else if (requestCode == IntentCode.SPEAKING_TRAINING_GUIDE && resultCode == RESULT_OK) {
            backFragment(2, false);
        } else if (requestCode == IntentCode.VIDEO_POPUP_SAPURI && UserDataManager.getInstance().isSapuriUser()) {
            mDialogState = DIALOG_STATE_NOT_SHOW;
            showSapuriCoinDialog(true);
            UserDataManager.getInstance().setIsFirstLogin(false);
        } else {
            // Unmatched results are forwarded only when the top detail fragment is an
            // OtherMenuFragment; otherwise they are dropped.
            if (getCurrentFragment() != null && getCurrentFragment() instanceof OtherMenuFragment) {
                getCurrentFragment().onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    private void showFirstRecommendDialog() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        DebugLog.d("dialog:showFirstRecommendDialog");

        final PreferencesManager preferencesManager = PreferencesManager.getInstance(this);

        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // The step is skipped to the failed-payment check when logged out, when camera or
        // microphone permission or settings write access is missing, or when the stored next date
        // has not passed yet.
        if (!NetworkHelper.isUserLoggedIn() || !AppPermissionUtils.hasPermissions(this, permissions) ||
                !AppPermissionUtils.canWriteSettings(this) || AppDateUtils.getPastDays(preferencesManager.getNextDialogShowDate("first_recommend"), AppDateUtils.getCurrentTimeFromDevice()) <= 0) {
            checkFailedPayment();
            return;
        }

        mNetworkHelper.checkShowFirstRecommend(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonData) {
                if (jsonData.optInt("recommend", 0) == 1 && !isDestroyed()) {
                    // The next date is set to tomorrow before the dialog appears, so the
                    // recommendation shows at most once a day even if the user leaves without
                    // answering.
                    preferencesManager.setNextDialogShowDate("first_recommend", AppDateUtils.getTomorrowDate());

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    final int teacherId = jsonData.optInt("id", 1);
                    final int recommendType = jsonData.optInt("recommend_teacher_type", 1);
                    final boolean forceLesson = recommendType == 2;

                    int positiveButtonId = R.string.dialog_first_recommend_ok;
                    // Type 2 uses teacher wording and opens that teacher with the lesson forced.
                    // Types 1 and 3 use reservation wording and open the counselor without
                    // forcing. Any other type keeps the default OK label and gets no title,
                    // message or "later" button.
                    switch (recommendType) {
                        case 2:
                            builder.setTitle(R.string.dialog_first_recommend_title)
                                    .setMessage(R.string.dialog_first_recommend_message_teacher)
                                    .setNegativeButton(R.string.dialog_first_recommend_later, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            checkFailedPayment();
                                        }
                                    });
                            break;
                        case 1:
                        case 3:
                            builder.setTitle(R.string.dialog_first_recommend_title_reservation)
                                    .setMessage(R.string.dialog_first_recommend_message_counselor_reservation)
                                    .setNegativeButton(R.string.dialog_first_recommend_later_reservation, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            checkFailedPayment();
                                        }
                                    });
                            positiveButtonId = R.string.dialog_first_recommend_ok_reservation;
                            break;
                    }

                    // The dialog cannot be cancelled. OK ends the chain with NOT_SHOW and opens
                    // the detail screen, while "later" continues to the failed-payment step.
                    builder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // OK button pressed
                                    mDialogState = DIALOG_STATE_NOT_SHOW;
                                    if (recommendType == 2) {
                                        selectTeacher(teacherId, forceLesson);
                                    } else {
                                        selectCounselor(forceLesson);
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    checkFailedPayment();
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                checkFailedPayment();
            }
        });
    }

    protected void checkFailedPayment() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        DebugLog.d("dialog:checkFailedPayment");

        // Without purchase support or a login, the chain moves on to the campaign step.
        if (!NetworkHelper.canUsePurchase() || !NetworkHelper.isUserLoggedIn()) {
            fetchCampaign();
            return;
        }
        PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
        UserDataManager userDataManager = UserDataManager.getInstance();
        // The failed-payment dialog appears only for a loaded user whose payment failed, when the
        // account type is not one that reports company card settlement failure, the daily date has
        // passed and no other dialog fragment is up. Tomorrow's date is stored right after showing
        // it, and dismissing it continues to the coin refill step.
        if (userDataManager.isFetchedUser() && !userDataManager.getUser().getAccountType().isCompanyCardFailedSettlement() && userDataManager.getUser().isFailedPayment() && AppDateUtils.getPastDays(preferencesManager.getNextDialogShowDate("failed_payment"), AppDateUtils.getCurrentTimeFromDevice()) > 0 && !isShowingDialogFragment()) {
            FailedPaymentDialogFragment failedPaymentDialogFragment = new FailedPaymentDialogFragment();
            failedPaymentDialogFragment.setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showCoinRefillDialog();
                }
            });
            showDialogFragment(failedPaymentDialogFragment);
            preferencesManager.setNextDialogShowDate("failed_payment", AppDateUtils.getTomorrowDate());
        } else {
            showCoinRefillDialog();
        }
    }

    /**
     * This step has no HIDDEN_ACTIVITY check of its own. An unloaded user is fetched first and the
     * step is retried once the fetch succeeds. A failed fetch, a showing dialog fragment, a
     * logged-out user, a user who cannot refill or any tab other than home moves on to campaigns.
     */
    private void showCoinRefillDialog() {
        DebugLog.d("dialog:showCoinRefillDialog");

        if (isShowingDialogFragment() || !NetworkHelper.isUserLoggedIn()) {
            fetchCampaign();
            return;
        }

        final UserDataManager userDataManager = UserDataManager.getInstance();

        if (!userDataManager.isFetchedUser()) {
            userDataManager.requestFetchUser(mNetworkHelper, new UserDataManager.Callback() {
                @Override
                public void finish(boolean success) {
                    if (success) {
                        showCoinRefillDialog();
                    } else {
                        fetchCampaign();
                    }
                }
            });
            return;
        }
        final User user = userDataManager.getUser();
        if (!user.canCoinRefill() || getCurrentTabIndex() != TAB_INDEX_HOME) {
            fetchCampaign();
            return;
        }

        PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
        Date nowDate = AppDateUtils.getCurrentTimeFromDevice();
        // The date is kept per user id and moved 24 hours past now on showing. For example, a
        // popup shown at 10:00 is next eligible just after 10:00 the following day. The popup's
        // result returns through COIN_REFILL_POPUP.
        Date nextDate = preferencesManager.getNextDialogShowDate("coin_refill_" + user.getUserId());
        if (nowDate.getTime() > nextDate.getTime()) {
            Intent intent = new Intent(this, CampaignDialogActivity.class);
            // 次回表示は24時間後
            Date coinRefillShowDate = AppDateUtils.addDate(nowDate, 86400000L);
            preferencesManager.setNextDialogShowDate("coin_refill_" + user.getUserId(), coinRefillShowDate);
            intent.putExtra("web_url", NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin_refill_popup");
            startActivityForResult(intent, IntentCode.COIN_REFILL_POPUP);
            overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
            return;
        }
        fetchCampaign();
    }

    private void fetchCampaign() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        final PreferencesManager preferencesManager = PreferencesManager.getInstance(this);

        // When this preference is true and a logged-in user has no SMS flag set, the walkthrough
        // branch runs instead of the campaign request.
        mShowWalkThroughModal = preferencesManager.isShowedWalkThrough();

        final UserDataManager user = UserDataManager.getInstance();

        DebugLog.d("dialog:fetchCampaign");

        if (NetworkHelper.isUserLoggedIn()) {
            mCampaignDialogName = "livecampaignsignedin";
        }
        Date nextDate = PreferencesManager.getInstance(this).getNextDialogShowDate(mCampaignDialogName);
        Date nowDate = AppDateUtils.getCurrentTimeFromDevice();
        DebugLog.d("dialog:nowDate: " + AppDateUtils.getStringFromDate(nowDate, AppDateUtils.FORMAT_ID_YMDHMS, false) + ", nextDate: " + AppDateUtils.getStringFromDate(nextDate, AppDateUtils.FORMAT_ID_YMDHMS, false));

        if (mShowWalkThroughModal & NetworkHelper.isUserLoggedIn() && !preferencesManager.isSmsAuth()) {
            if (user == null) {
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After one second, the walkthrough is shown only for trial or special
                    // complimentary accounts with bit 0x80 of User.getItemShowFlag() set and
                    // purchases allowed. Otherwise the trial walkthrough preference is cleared and
                    // fetchCampaign runs again.
                    User.AccountType accountType = user.getUser().getAccountType();
                    if ((accountType.isTrial() || accountType == User.AccountType.SPECIAL_COMPLIMENTARY) && (User.getItemShowFlag() & 0x80) != 0 && NetworkHelper.canUsePurchase()) {
                        showWalkThroughDialog();
                    } else {
                        preferencesManager.setShowTrialWalkThroughDialog(false);
                        fetchCampaign();
                    }

                }
            }, 1000);
        } else if (nowDate.getTime() > nextDate.getTime()) {
            mNetworkHelper.requestCampaign(this, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject jsonData) {
                    JSONArray data = jsonData.optJSONArray("campaigns");
                    if (data != null) {
                        mCampaignDataList = CampaignPopupData.createCampaignList(data);
                        if (!mWalkthroughShowing) {
                            showCampaignDialog();
                        }
                    } else {
                        checkCancelReservation();
                        mDialogState = DIALOG_STATE_NOT_SHOW;
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    checkCancelReservation();
                    mDialogState = DIALOG_STATE_NOT_SHOW;
                }
            });
        } else {
            checkCancelReservation();
        }
    }

    /**
     * Asks the top detail fragment, or else the current tab fragment, to check for canceled
     * reservations; only one of them is asked.
     */
    private void checkCancelReservation() {
        if (getCurrentFragment() != null) {
            getCurrentFragment().checkCancelReservation();
        } else if (mViewPager != null && mSectionsPagerAdapter != null && mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem()) != null) {
            TopFragment topFragment = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem());
            if (topFragment != null) {
                topFragment.checkCancelReservation();
            }
        }
    }

    /**
     * Takes the head of the campaign queue. Entries whose display timing is not 2 are dropped by
     * recursing to the next one. An empty queue runs the tab's cancel-reservation check and marks
     * the chain FINISH.
     */
    private void showCampaignDialog() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        DebugLog.d("dialog:showCampaignDialog size= " + (mCampaignDataList != null ? mCampaignDataList.size() : "null"));
        DebugLog.d("dialog:mDialogState = " + mDialogState);
        if (mCampaignDataList == null || mCampaignDataList.isEmpty()) {
            if (mViewPager != null && mSectionsPagerAdapter != null && mSectionsPagerAdapter.findFragmentByPosition(mViewPager, getCurrentTabIndex()) != null) {
                TopFragment topFragment = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, getCurrentTabIndex());
                if (topFragment != null) {
                    topFragment.checkCancelReservation();
                    mDialogState = DIALOG_STATE_FINISH;
                }
            }
            return;
        }
        CampaignPopupData data = mCampaignDataList.get(0);
        mCampaignDataList.remove(0);
        if (data.getDisplayTiming() == 2) {
            Date nowDate = AppDateUtils.getCurrentTimeFromDevice();
            // The next campaign date becomes midnight of tomorrow, taken from now plus 24 hours.
            // It is stored before the URL checks, so skipped campaigns still wait until then.
            Date nextDate = AppDateUtils.addDate(nowDate, 86400000L);
            nextDate = AppDateUtils.getDateMidnight(nextDate, false);
            if (NetworkHelper.isUserLoggedIn()) {
                mCampaignDialogName = "livecampaignsignedin";
            }
            PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
            preferencesManager.setNextDialogShowDate(mCampaignDialogName, nextDate);
            DebugLog.d("dialog:showNext = " + AppDateUtils.getStringFromDate(nextDate, AppDateUtils.FORMAT_ID_YMDHMS));
            if (data == null || data.getWebViewUrl() == null) {
                return;
            }
            String regex = "";
            if (!data.getWebViewUrl().equals("")) {
                Uri uri = Uri.parse(data.getWebViewUrl());
                // Shown popups are recorded under host plus path as "url&isLoggedIn=1" or "=0". A
                // logged-in user skips URLs recorded with 1. A logged-out user skips any recorded
                // URL, because the part before "&" equals the key. For example, "h/p&isLoggedIn=0"
                // hides h/p while logged out but shows it once after login, then records =1. A
                // skipped or empty URL ends the chain without showing the rest of the queue.
                String url = uri.getHost().concat(uri.getPath());
                String prevRegex = preferencesManager.getPopUpUrl(url);
                if (!prevRegex.equals("")) {
                    String trimmingRegex = prevRegex.substring(0, prevRegex.lastIndexOf("&"));
                    boolean prevIsLogin = prevRegex.substring(prevRegex.lastIndexOf("=") + 1).equals("1");
                    if (NetworkHelper.isUserLoggedIn()) {
                        if (prevIsLogin) {
                            return;
                        }
                    } else {
                        regex = trimmingRegex;
                    }
                    if (regex.equals(url)) {
                        return;
                    }
                }
                preferencesManager.commitPopupDialog(url, url + "&isLoggedIn=" + (NetworkHelper.isUserLoggedIn() ? 1 : 0));
                Intent intent = new Intent(this, CampaignDialogActivity.class);
                intent.putExtra("web_url", data.getWebViewUrl());
                startActivityForResult(intent, IntentCode.CAMPAIGN_POPUP);
                overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
            }
        } else {
            showCampaignDialog();
        }
    }

    /**
     * The flag stops an in-flight campaign request from opening its dialog on top. onCloseButton
     * or onWalkthroughButton clears it and resumes the campaign step.
     */
    private void showWalkThroughDialog() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        mWalkthroughShowing = true;
        PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
        preferencesManager.setShowTrialWalkThroughDialog(false);
        WalkthroughDialogFragment walkthroughDialogFragment = new WalkthroughDialogFragment();
        walkthroughDialogFragment.setCallback(this);
        showDialogFragment(walkthroughDialogFragment);
    }

    private void showMonthlyTestDialog() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        //　ログイン済みかつ[MonthlyTestDialogFragment]を表示する設定で、他のダイアログが表示されていない場合
        if (NetworkHelper.isUserLoggedIn() && !isPaused() && PreferencesManager.getInstance(this).isShowMonthlyTestDialog() && getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            // The dialog's callbacks continue the flow: onProceedButton opens the test,
            // onMonthlyTestDialogCloseButton moves to the first recommendation, and onLinkButton
            // opens the monthly test page.
            MonthlyTestDialogFragment fragment = new MonthlyTestDialogFragment();
            fragment.setCallback(this);
            showDialogFragment(fragment);
        } else {
            showFirstRecommendDialog();
        }
    }

    /**
     * Start of the Sapuri branch. Nothing happens while any dialog fragment is up. A first login
     * opens the video activity, whose result leads to the coin dialog in first-login mode, and
     * later logins go straight to the coin dialog.
     */
    private void showSapuriVideo() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        if (isShowingDialogFragment()) {
            return;
        }
        if (UserDataManager.getInstance().isFirstLogin()) {
            startActivityForResult(new Intent(this, VideoDialogActivity.class), IntentCode.VIDEO_POPUP_SAPURI);
        } else {
            showSapuriCoinDialog(false);
        }
    }

    /**
     * The coin dialog appears only when the user flag asks for it, and not if one is already
     * showing. Closing it updates the user on the server, clears the local flag and, for a first
     * login, continues to the recommended-teacher dialog. Without the flag, a first login goes
     * straight there.
     */
    private void showSapuriCoinDialog(final boolean isFirstLogin) {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        if (isShowingDialogFragment() && mDialog instanceof SapuriCoinDialogFragment) {
            return;
        }
        if (UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().isShowSapuriCoinDialog()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_first_login", isFirstLogin);
            SapuriCoinDialogFragment dialogFragment = new SapuriCoinDialogFragment();
            dialogFragment.setCancelable(false);
            dialogFragment.setArguments(bundle);
            dialogFragment.setDialogDismiss(new SapuriCoinDialogFragment.DialogDismiss() {
                @Override
                public void onDialogClose() {
                    mNetworkHelper.updateUser(true, null);
                    if (UserDataManager.getInstance().getUser() != null) {
                        UserDataManager.getInstance().getUser().setIsShowSapuriCoinDialog(false);
                    }
                    if (isFirstLogin) {
                        showSapuriRecommendedDialog();
                    }
                }
            });
            showDialogFragment(dialogFragment);
        } else if (isFirstLogin) {
            showSapuriRecommendedDialog();
        }
    }

    /**
     * Last step of the Sapuri branch: a non-cancellable recommended-teacher dialog, skipped when
     * the user is not loaded or one is already showing.
     */
    private void showSapuriRecommendedDialog() {
        if (mDialogState == DIALOG_STATE_HIDDEN_ACTIVITY) {
            mDialogState = DIALOG_STATE_FINISH;
            return;
        }
        if (isShowingDialogFragment() && mDialog instanceof SapuriRecommendedTeacherDialogFragment) {
            return;
        }
        if (UserDataManager.getInstance().getUser() == null) {
            return;
        }
        SapuriRecommendedTeacherDialogFragment dialogFragment = new SapuriRecommendedTeacherDialogFragment();
        dialogFragment.setCancelable(false);
        showDialogFragment(dialogFragment);
    }

    /**
     * Connects the pager to its adapter, finds the views that initLayout and the tab methods use,
     * and fills both navigation bars with listeners that route through onChangeTab or
     * reloadTabFragment.
     */
    private void initTab() {
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.main_viewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mMobileBottomNavigation = findViewById(R.id.main_bottomNavigation_mobile);
        mTabletBottomNavigation = findViewById(R.id.main_bottomNavigation_tablet);
        mLoginRegisterButton = findViewById(R.id.main_button_login_register);
        mDetailContainer = findViewById(R.id.main_container_detail);
        mMobileShadow = findViewById(R.id.main_shadow_mobile);
        mTabletShadow = findViewById(R.id.main_shadow_tablet);

        mMainFlameLayout = findViewById(R.id.main_flame_layout);

        mLoginRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginActivity();
            }
        });
        if (mMobileBottomNavigation != null) {
            // Items are added in TAB_INDEX order, so each item's position is the matching pager
            // page.
            AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.main_tab_title_home, R.drawable.ic_tab_home, R.color.colorPrimary);
            AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.main_tab_title_favorite, R.drawable.ic_tab_favorite, R.color.colorPrimary);
            AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.main_tab_title_study, R.drawable.ic_tab_study, R.color.colorPrimary);
            AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.main_tab_title_inbox, R.drawable.ic_tab_inbox, R.color.colorPrimary);
            AHBottomNavigationItem item5 = new AHBottomNavigationItem(R.string.main_tab_title_menu, R.drawable.ic_tab_menu, R.color.colorPrimary);
            mMobileBottomNavigation.addItem(item1);
            mMobileBottomNavigation.addItem(item2);
            mMobileBottomNavigation.addItem(item3);
            mMobileBottomNavigation.addItem(item4);
            mMobileBottomNavigation.addItem(item5);
            mMobileBottomNavigation.setDefaultBackgroundColor(getColorResource(android.R.color.white));
            mMobileBottomNavigation.setAccentColor(getColorResource(R.color.tab_item_active));
            mMobileBottomNavigation.setInactiveColor(getColorResource(R.color.tab_item_inactive));
            mMobileBottomNavigation.setNotificationBackgroundColorResource(R.color.common_red);
            mMobileBottomNavigation.setNotificationTextColorResource(android.R.color.white);
            mMobileBottomNavigation.setTitleState(AHBottomNavigation.TitleState.SHOW_WHEN_ACTIVE);
            mMobileBottomNavigation.setTitleTextSizeInSp(12, 11);
            mMobileBottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                @Override
                public boolean onTabSelected(int position, boolean wasSelected) {
                    // Selecting a new tab runs onChangeTab, marks whether the favorite tab is
                    // showing and scrolls the tab to the top. Reselecting the current tab runs
                    // onChangeTab when detail screens are stacked, which clears them on phones, or
                    // else reloads the tab.
                    if (!wasSelected) {
                        onChangeTab(position);
                        if (position == TAB_INDEX_HOME) {
                            DebugLog.d("get HOME fragment setOnTabSelectedListener");
                        }
                        if (position == TAB_INDEX_FAVORITE) {
                            FavoriteFragment.isShowNow = true;
                        } else {
                            FavoriteFragment.isShowNow = false;
                        }
                        if (mViewPager != null && mSectionsPagerAdapter != null && mSectionsPagerAdapter.findFragmentByPosition(mViewPager, position) != null) {
                            mSectionsPagerAdapter.findFragmentByPosition(mViewPager, position).moveToTop(false);
                        }
                    } else {
                        if (mDetailFragments != null && mDetailFragments.size() > 0) {
                            onChangeTab(position);
                        } else {
                            reloadTabFragment();
                        }
                    }
                    return true;
                }
            });
        }
        if (mTabletBottomNavigation != null) {
            mTabletBottomNavigation.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelected(@IdRes int tabId) {
                    if (mTabletBottomNavigation != null) {
                        int nowPosition = mTabletBottomNavigation.findPositionForTabWithId(tabId);
                        // mPrevIndex tracks the last tab handled by onChangeTab, and a selection
                        // equal to it is ignored; reselecting reloads the tab instead.
                        if (mPrevIndex != nowPosition) {
                            onChangeTab(nowPosition);
                            if (mViewPager != null && mSectionsPagerAdapter != null && mSectionsPagerAdapter.findFragmentByPosition(mViewPager, nowPosition) != null) {
                                mSectionsPagerAdapter.findFragmentByPosition(mViewPager, nowPosition).moveToTop(false);
                            }
                        }
                    }
                }
            });
            mTabletBottomNavigation.setOnTabReselectListener(new OnTabReselectListener() {
                @Override
                public void onTabReSelected(@IdRes int tabId) {
                    reloadTabFragment();
                }
            });
        }

        // The first layout uses the current configuration; onConfigurationChanged repeats this
        // later with each new configuration.
        final Configuration config = getResources().getConfiguration();
        initLayout(config);
    }

    private void reloadTabFragment() {
        reloadTabFragment(true);
    }

    /**
     * The first call after a pause only clears mIsStopReload and returns. Otherwise the current
     * tab reloads its data, optionally scrolls to the top, and badges refresh.
     */
    private void reloadTabFragment(boolean isScroll) {
        if (mIsStopReload) {
            mIsStopReload = false;
            return;
        }
        if (mViewPager.getCurrentItem() == TAB_INDEX_HOME) {
            DebugLog.d("get HOME fragment reloadTabFragment");
        }
        if (mViewPager != null && mSectionsPagerAdapter != null && mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem()) != null) {
            TopFragment topFragment = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem());
            topFragment.reloadData();
            if (isScroll) {
                topFragment.moveToTop(true);
            }
        }
        updateBadges();
    }

    /**
     * Switches to a tab. It refreshes badges and checks the version. On phones it drops all detail
     * screens without animation, then closes the keyboard and search on the previous tab. It
     * records analytics per tab, shows the page and calls its onShow and tab animation, closes
     * both option panels and finally remembers the position.
     */
    private void onChangeTab(int position) {
        Log.d("LessonApp", "onChangeTab :" + position);
        updateBadges();
        checkNewVersion(false);

        if (!isTabletLayout()) {
            backFragment(mDetailFragments.size(), false);
        }

        if (mViewPager != null && mSectionsPagerAdapter != null && mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mPrevIndex) != null) {
            TopFragment topFragment = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mPrevIndex);
            topFragment.closeKeyboard();
            topFragment.closeSearchOption();
        }
        switch (position) {
            case TAB_INDEX_HOME:
                Repro.track("【画面】LIVE");
                UserDataManager userDataManager = UserDataManager.getInstance();
                // 無料体験期間が終了している場合は本プラン登録案内を表示する
                if (NetworkHelper.isUserLoggedIn() && userDataManager.isFetchedUser() && userDataManager.getUser().isExpiredComplimentaryPlan()) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(position, false);
                    }
                    showPremiumPlanInvitingDialog();
                    return;
                }
                // Coming back to home after the chain ended restarts the announcements from the
                // first entry; completed announcements stay suppressed by
                // mImportantDialogCompleted.
                if (mDialogState == DIALOG_STATE_NOT_SHOW) {
                    mDialogState = DIALOG_STATE_SHOWING;
                    mImportantIndex = 0;
                    showImportantDialog();
                }
                break;
            case TAB_INDEX_FAVORITE:
                Repro.track("【画面】お気に入り");
                break;
            case TAB_INDEX_STUDY:
                Repro.track("【画面】学習");
                break;
            case TAB_INDEX_INBOX:
                Repro.track("【画面】受信トレイ");
                break;
            default:
                break;
        }

        if (mViewPager != null) {
            mViewPager.setCurrentItem(position, false);
        }

        if (mViewPager != null && mSectionsPagerAdapter != null) {
            if (mSectionsPagerAdapter.findFragmentByPosition(mViewPager, position) != null) {
                TopFragment topFragment = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, position);
                topFragment.onShow();
                topFragment.startChangeTabAnimation();
            }
        }
        if (mFilterOptionFragment != null) {
            mFilterOptionFragment.closeSearchOption(false);
        }
        if (mDayOptionFragment != null) {
            mDayOptionFragment.closeSearchOption();
        }

        mPrevIndex = position;
    }

    /**
     * Opens the alternative-teacher list for the given date and textbook on top of the current
     * detail screens, without clearing them.
     */
    protected void showAlternativeTeacher(Date date, int textBookId) {
        TeacherListTopFragment fragment = new TeacherListTopFragment();
        fragment.setArguments(TeacherListTopFragment.createsAlternativeTeacherSearchDialogFragment(date, textBookId));
        showFragment(fragment, false);
    }

    private void showLoginActivity() {
        showLoginActivity(TARGET_HOME, false);
    }

    /**
     * Opens WelcomeActivity by default. When isFromMain is true it opens LoginActivity with
     * "from_main" and records a tap event instead. Either way, the target page is passed along.
     */
    private void showLoginActivity(int targetPage, boolean isFromMain) {
        Intent intent = new Intent(this, WelcomeActivity.class);
        if (isFromMain) {
            Repro.track("【タップ】サインインして始める");
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("from_main", true);
        }
        intent.putExtra("target_page", targetPage);
        startActivity(intent);
        overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
    }

    /**
     * The mobile bar is read whenever it exists, even while hidden in tablet layout; the tablet
     * bar is used only without it, and 0 is returned when neither exists.
     */
    private int getCurrentTabIndex() {
        if (mMobileBottomNavigation != null) {
            return mMobileBottomNavigation.getCurrentItem();
        } else if (mTabletBottomNavigation != null) {
            return mTabletBottomNavigation.getCurrentTabPosition();
        } else {
            return 0;
        }
    }

    /**
     * Updates only the bar selection; callers move the pager themselves, usually before calling
     * this.
     */
    private void setCurrentTabIndex(int index) {
        DebugLog.d("setCurrentTabIndex : " + index);
        if (mMobileBottomNavigation != null) {
            mMobileBottomNavigation.setCurrentItem(index);
        }
        if (mTabletBottomNavigation != null) {
            mTabletBottomNavigation.selectTabAtPosition(index);
        }
    }

    /**
     * Creates the tab fragments once, and FragmentPagerAdapter keeps them attached. They are found
     * again by the tag that class gives each page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) { // タブごとの画面を作成する
            TopFragment fragment;
            switch (position) {
                case TAB_INDEX_HOME:
                    fragment = new HomeFragment();
                    break;
                case TAB_INDEX_FAVORITE:
                    FavoriteFragment favoriteFragment = new FavoriteFragment();
                    // The favorite tab receives the filter and day panel callbacks, so both panel
                    // fields must be set before this page is created, as onCreate does.
                    mFilterOptionFragment.setCallback(favoriteFragment);
                    mDayOptionFragment.setCallback(favoriteFragment);
                    fragment = favoriteFragment;
                    break;
                case TAB_INDEX_STUDY:
                    fragment = new StudyFragment();
                    break;
                case TAB_INDEX_INBOX:
                    fragment = new InboxFragment();
                    break;
                case TAB_INDEX_MENU:
                    MenuFragment menuFragment = new MenuFragment();
                    // A target of 1 makes the new menu fragment navigate to page 1 straight away;
                    // a menu page that already exists is not affected.
                    if (mTargetPage == 1) {
                        menuFragment.setNavigateToPage(true, 1);
                    }
                    fragment = menuFragment;
                    break;
                default:
                    fragment = new MenuFragment();
                    break;
            }
            Log.d("LessonApp", "create fragment: " + position + " Fragment Class: " + fragment.getClass().getName());
            return fragment;
        }

        /**
         * Returns null when the page has not been created yet, so callers must check before using
         * the result.
         */
        public TopFragment findFragmentByPosition(ViewPager container, int position) {
            String name = makeFragmentName(this, container.getId(), position);
            if (getSupportFragmentManager().findFragmentByTag(name) == null) {
                return null;
            }
            return (TopFragment) getSupportFragmentManager().findFragmentByTag(name);
        }

        /**
         * Uses the tag pattern FragmentPagerAdapter gives its pages, with getItemId left at its
         * default of the position. For example, position 3 in a pager with view id V gives
         * "android:switcher:V:3".
         */
        private String makeFragmentName(SectionsPagerAdapter adapter, int viewId, int position) {
            return "android:switcher:" + viewId + ":" + adapter.getItemId(position);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Returns 0 while the mobile bar is hidden, as in tablet landscape or fullscreen video.
     */
    public int getBottomNavigationHeight() {
        if (mMobileBottomNavigation != null && mMobileBottomNavigation.getVisibility() == View.VISIBLE) {
            return mMobileBottomNavigation.getHeight();
        } else return 0;
    }

    /**
     * Hiding affects both bars and shadows. Showing picks the bar by device and orientation as
     * initLayout does, but leaves the pager and detail sizes as they are.
     */
    private void hideNavigation(boolean isHide) {
        if (mMobileBottomNavigation == null || mTabletBottomNavigation == null) {
            return;
        }
        if (isHide) {
            mMobileBottomNavigation.setVisibility(View.GONE);
            mTabletBottomNavigation.setVisibility(View.GONE);
            mMobileShadow.setVisibility(View.GONE);
            mTabletShadow.setVisibility(View.GONE);
        } else {
            if (ScreenUtils.isTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mMobileBottomNavigation.setVisibility(View.GONE);
                mTabletBottomNavigation.setVisibility(View.VISIBLE);
                mMobileShadow.setVisibility(View.GONE);
                mTabletShadow.setVisibility(View.VISIBLE);
            } else {
                mMobileBottomNavigation.setVisibility(View.VISIBLE);
                mTabletBottomNavigation.setVisibility(View.GONE);
                mMobileShadow.setVisibility(View.VISIBLE);
                mTabletShadow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setTabBadge(int index, boolean isShow) {
        if (mMobileBottomNavigation != null) {
            // The mobile bar shows the "new" text as its notification, and null removes it.
            mMobileBottomNavigation.setNotification(isShow ? getString(R.string.badge_new) : null, index);
        }
        if (mTabletBottomNavigation != null) {
            BottomBarTab tab = mTabletBottomNavigation.getTabAtPosition(index);
            if (isShow) {
                // The tablet bar shows a count of 1, which changeBadgeLayout then restyles.
                tab.setBadgeCount(1);
                changeBadgeLayout(tab);
            } else {
                tab.removeBadge();
            }
        }
    }

    /**
     * Reads the BottomBarTab's private "badge" field by reflection and restyles it as a 16dp
     * square with "N" at 9dp. A missing field, null view or blocked access is ignored, leaving the
     * library's default badge.
     */
    private void changeBadgeLayout(BottomBarTab tab) {
        try {
            Field badge = tab.getClass().getDeclaredField("badge");
            badge.setAccessible(true);
            TextView badgeInternal = (TextView) badge.get(tab);
            if (badgeInternal != null) {
                badgeInternal.setText("N");
                badgeInternal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                ViewGroup.LayoutParams params = badgeInternal.getLayoutParams();
                params.width = (int) ScreenUtils.dipToPixel(this, 16);
                params.height = (int) ScreenUtils.dipToPixel(this, 16);
                badgeInternal.setLayoutParams(params);
            }
        } catch (NoSuchFieldException | NullPointerException | IllegalAccessException ignored) {
        }
    }

    @Override
    public void showFragment(CustomFragment fragment, boolean clearBackStack) {
        // The shorter overloads fill in defaults in turn: no start view, animation on, and the
        // detail container as target.
        showFragment(fragment, null, clearBackStack);
    }

    @Override
    public void showFragment(CustomFragment fragment, View view, boolean clearBackStack) {
        showFragment(fragment, view, clearBackStack, true);
    }

    @Override
    public void showFragment(CustomFragment fragment, View startView, boolean clearBackStack, boolean animating) {
        showFragment(fragment, startView, clearBackStack, animating, R.id.main_container_detail);
    }

    /**
     * Pushes a detail screen. Nothing happens while paused or while the current top is still
     * animating, which prevents double pushes during a transition. Clearing pops every back-stack
     * entry and empties the list. The old top gets onPause, and the new fragment is added with
     * exactly one back-stack entry to match the list append.
     */
    @Override
    public void showFragment(CustomFragment fragment, View startView, boolean clearBackStack, boolean animating, int id) {
        if (isPaused()) {
            return;
        }
        if (mDetailFragments == null && !isPaused()) {
            mDetailFragments = new ArrayList<>();
        }
        // On the first push while logged out, the login button is made visible just to fade it
        // out, and it is set to GONE when the fade ends.
        if (mDetailFragments.size() == 0 && !NetworkHelper.isUserLoggedIn()) {
            mLoginRegisterButton.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mLoginRegisterButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mLoginRegisterButton.startAnimation(animation);
        }

        if (mDetailFragments.size() > 0 && mDetailFragments.get(mDetailFragments.size() - 1).isAnimating()) {
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        fragment.setEnabledTransitionAnimation(animating);

        // Shared-element style entry from the tapped view is used only on phones; tablet layouts
        // add without custom animations.
        if (startView != null && !isTabletLayout()) {
            transaction.setCustomAnimations(R.anim.no_change, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.no_change);
            fragment.setTransitionItemImageView(this, startView);
        }

        if (mDetailFragments.size() > 0 && clearBackStack) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mDetailFragments.clear();
        }

        if (mDetailFragments.size() > 0) {
            mDetailFragments.get(mDetailFragments.size() - 1).onPause();
        }

        transaction.add(id, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        mDetailFragments.add(fragment);
        DebugLog.d("mDetailFragments : " + mDetailFragments.size());
        mIsNotificationCancellationChecked = false;
    }

    @Override
    public void showFragmentWithTab(CustomFragment fragment, boolean clearBackStack) {
        // Selects the study tab on the bars only; the pager page is not moved.
        int index = getCurrentTabIndex();
        if (index != TAB_INDEX_STUDY) {
            setCurrentTabIndex(TAB_INDEX_STUDY);
        }
        showFragment(fragment, null, clearBackStack);
    }

    /**
     * Pops up to backCount detail screens; a count above the stack size is clamped, so 5 with two
     * entries pops two. With animation, every screen to be removed is hidden and the top plays its
     * dismiss animation before the removal runs. Otherwise the removal runs at once.
     */
    @Override
    public void backFragment(final int backCount, boolean withDismissAnimation) {
        int backCount_ = backCount;
        if (backCount > mDetailFragments.size()) {
            backCount_ = mDetailFragments.size();
        }
        final int finalBackCount = backCount_;

        final Runnable remove = new Runnable() {
            @Override
            public void run() {
                // A removal that runs while paused does nothing, so both the back stack and the
                // list stay as they are.
                if (isPaused()) {
                    return;
                }
                FragmentManager manager = getSupportFragmentManager();
                for (int i = 0; i < finalBackCount; i++) {
                    if (mDetailFragments.size() != 0) {
                        manager.popBackStack();
                        mDetailFragments.remove(mDetailFragments.size() - 1);
                    }
                }

                if (getCurrentFragment() != null) {
                    DebugLog.d("mRightFragment : " + getCurrentFragment().getClass().getName());
                }
                DebugLog.d("mRightFragments : " + mDetailFragments.size());

                if (mDetailFragments.size() == 0 && !NetworkHelper.isUserLoggedIn()) {
                    mLoginRegisterButton.setVisibility(View.VISIBLE);
                    Animation a = AnimationUtils.loadAnimation(MainActivity.this, R.anim.alpha_enter);
                    mLoginRegisterButton.startAnimation(a);
                }
                // The new top gets onResume. If a single pop emptied the stack, the current tab
                // reloads without scrolling; emptying it with several pops does not reload.
                if (mDetailFragments.size() > 0) {
                    mIsNotificationCancellationChecked = false;
                    mDetailFragments.get(mDetailFragments.size() - 1).onResume();
                } else if (finalBackCount == 1) {
                    reloadTabFragment(false);
                }
            }
        };

        if (mDetailFragments != null && finalBackCount > 0 && withDismissAnimation) {
            if (finalBackCount > 1) {
                for (int i = 1; i <= finalBackCount; i++) {
                    mDetailFragments.get(mDetailFragments.size() - i).hideFragment();
                    DebugLog.d("hideFragment : " + (mDetailFragments.size() - i));
                }
                mDetailFragments.get(mDetailFragments.size() - 1).clearTransitionImage();
            }
            mDetailFragments.get(mDetailFragments.size() - 1).startDismissAnimation(remove);
        } else {
            remove.run();
        }
    }

    @Override
    public boolean isTabletLayout() {
        return ScreenUtils.isTabletLayout(this);
    }

    @Override
    public boolean isRootFragment(CustomFragment fragment) {
        // Only in tablet layout can a fragment be the root, meaning the bottom of the detail
        // stack.
        return isTabletLayout() && mDetailFragments != null && !mDetailFragments.isEmpty() && mDetailFragments.get(0) == fragment;
    }

    @Override
    public boolean checkTopFragment() {
        // When an avatar detail is on top it is resumed and true is returned; any other top, or an
        // empty stack, returns false.
        if (mDetailFragments == null || mDetailFragments.size() <= 0) {
            return false;
        }
        CustomFragment fragment = mDetailFragments.get(mDetailFragments.size() - 1);
        if (fragment instanceof AvatarDetailFragment) {
            fragment.onResume();
            return true;
        }
        return false;
    }

    public void openFilterSearchOption() {
        if (mFilterOptionFragment != null) {
            mFilterOptionFragment.openSearchOption();
        }
    }

    public void openDaySearchOption() {
        if (mDayOptionFragment != null) {
            mDayOptionFragment.openSearchOption();
        }
    }

    @Override
    public void closeSearchOption() {

    }

    @Override
    public void onCloseButton() {
        // Closing the walkthrough resumes the startup chain at the campaign step.
        mWalkthroughShowing = false;
        fetchCampaign();
    }

    @Override
    public void onWalkthroughButton() {
        // Opens the guide page and marks it as seen; backing out of the guide resumes the campaign
        // step.
        mWalkthroughShowing = false;
        PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
        preferencesManager.setShowTrialWalkThroughDialog(false);
        preferencesManager.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/guide");
        WebFragment fragment = new WebFragment();
        fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/guide"));
        fragment.setGuideCallback(new WebFragment.GuideCallback() {
            @Override
            public void onBackButton() {
                fetchCampaign();
            }
        });
        showFragment(fragment, false);
    }

    @Override
    public void onProceedButton() {
        // Turns the monthly test dialog off for good and opens the test top, clearing the stack;
        // the startup chain does not continue from here.
        PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
        preferencesManager.setIsShowMonthlyTestDialog(false);
        showFragment(new MonthlyTestTopFragment(), true);
    }

    @Override
    public void onMonthlyTestDialogCloseButton() {
        // Turns the monthly test dialog off and moves the chain on to the first recommendation.
        PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
        preferencesManager.setIsShowMonthlyTestDialog(false);
        showFirstRecommendDialog();
    }

    @Override
    public void onLinkButton() {
        WebFragment webFragment = new WebFragment();
        webFragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/speaking_test/monthly"));
        showFragment(webFragment, true);
        // Backing out of the monthly test page re-runs showMonthlyTestDialog, which shows the
        // dialog again only while the preference still allows it, otherwise moving on.
        webFragment.setGuideCallback(new WebFragment.GuideCallback() {
            @Override
            public void onBackButton() {
                showMonthlyTestDialog();
            }
        });
    }

    @Override
    public void setFullScreenVideo(boolean isFullscreen) {
        // The flag is read by initLayout, so the landscape rotation forced here hides both bars
        // instead of re-laying out. Leaving fullscreen forces portrait and clears the system UI
        // flags.
        mIsSetVideoFullscreen = isFullscreen;
        if (isFullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * The flag is cleared on pause and on every push or resumed top fragment; fragments read and
     * set it through these accessors.
     */
    public boolean getIsNotificationCancellationChecked() {
        return mIsNotificationCancellationChecked;
    }

    public void setIsNotificationCancellationChecked(boolean isChecked) {
        mIsNotificationCancellationChecked = isChecked;
    }

    @Override
    public void onDialogClose(DialogFragment dialogFragment) {
        super.onDialogClose(dialogFragment);
        // For Sapuri users, closing any dialog fragment re-enters showSapuriVideo; its guards for
        // first login, the coin flag and an open dialog decide what, if anything, appears next.
        if (UserDataManager.getInstance().isSapuriUser()) {
            showSapuriVideo();
        }
    }

    /**
     * Called from the "/register" branch while mData is still set and after mLoadingDialog was
     * created. With a known currency, registration starts at once with the query. Otherwise the
     * currency is fetched first; a null currency or an error shows the network error dialog.
     */
    private void startRegister() {

        if (AlnoTraApplication.getCurrency() != null) {
            Intent intent = new Intent(this, RegisterLoadingActivity.class);
            intent.putExtra(INTENT_CORPORATE_INVITE, mData.getQuery());
            startActivityForResult(intent, IntentCode.LOGIN_OR_REGISTER);

        } else {
            // The query is copied before the request because onResume sets mData to null right
            // after this method returns, long before the response arrives.
            final String query = mData.getQuery();
            mLoadingDialog.show();
            mNetworkHelper.getCurrency(new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject jsonData) {
                    mLoadingDialog.dismiss();
                    if (!jsonData.isNull("currency")) {
                        String currency = jsonData.optString("currency");
                        AlnoTraApplication.setCurrency(currency);
                        User.setItemShowFlag(currency);
                        Intent intent = new Intent(MainActivity.this, RegisterLoadingActivity.class);
                        intent.putExtra(INTENT_CORPORATE_INVITE, query);
                        startActivityForResult(intent, IntentCode.LOGIN_OR_REGISTER);
                    } else {
                        DialogUtils.showNetworkErrorDialog(MainActivity.this);
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    mLoadingDialog.dismiss();
                    DialogUtils.showNetworkErrorDialog(MainActivity.this);
                }
            });
        }

    }

    /**
     * Loads the textbook list behind a progress dialog and then opens the teacher list for the
     * link; on error only the dialog is dismissed.
     */
    private void fetchBookData(TextBookDataManager textBookDataManager, final String url) {
        final Dialog dialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
        dialog.show();
        textBookDataManager.fetchTextBookList(mNetworkHelper, new TextBookDataManager.DataManagerCallback() {
            @Override
            public void finish() {
                dialog.dismiss();
                showTeacherList(url);
            }

            @Override
            public void error(String errorMessage, String errorCode) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Opens the teacher list built from the deep-link URL, clearing the detail stack first.
     */
    private void showTeacherList(String url) {
        TeacherListTopFragment teacherListFragment = new TeacherListTopFragment();
        teacherListFragment.setArguments(TeacherListTopFragment.createUrlSchemeArguments(url));
        showFragment(teacherListFragment, true);
    }

}
