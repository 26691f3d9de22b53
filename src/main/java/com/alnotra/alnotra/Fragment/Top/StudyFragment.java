/*
 * Builds the study screen: one ScrollView split into sections marked by anchor views, plus a
 * TabLayout whose tabs scroll to those sections and whose selection follows the scroll position
 * back. A tap records its target in mPushTabPosition so the scroll events of the animated scroll
 * leave the selection alone, and setTabPosition selects tabs with the tab listener detached so a
 * scroll-driven change never starts a new scroll. Each resume enables buttons by login state,
 * resets badges, then starts independent network requests whose callbacks update views only while
 * the fragment is still attached. Button taps share one click listener that opens a child
 * fragment, a dialog or a browser intent, or sends a logged-out user to WelcomeActivity. A static
 * helper sets the study tab badge on the host activity from viewed-page preferences and unread
 * messages.
 */
package com.alnotra.alnotra.Fragment.Top;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.DataManager.CallanTrainingDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.GuideDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Study.ChatLogListFragment;
import com.alnotra.alnotra.Fragment.Study.CounselingFragment;
import com.alnotra.alnotra.Fragment.Study.LessonHistoryListFragment;
import com.alnotra.alnotra.Fragment.Study.LessonProgressFragment;
import com.alnotra.alnotra.Fragment.Study.MemoListFragment;
import com.alnotra.alnotra.Fragment.Study.MessageListFragment;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestTopFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan.StageListFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.SpeakingTrainingTopFragment;
import com.alnotra.alnotra.Fragment.Study.WordbookListFragment;
import com.alnotra.alnotra.Fragment.TeacherList.ReservationListFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookConfirmFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Interface.ReadAndListenInterface;
import com.alnotra.alnotra.Model.Message;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import io.repro.android.Repro;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextBookSelectFragment.Callback so the textbook picker and confirm screen opened from
 * here can report a choice through onSelectTextBook, and ReadAndListenInterface so
 * GuideDialogFragment can hand control back through proceedToWeb.
 */
public class StudyFragment extends TopFragment implements TextBookSelectFragment.Callback, ReadAndListenInterface {

    private NetworkHelper mNetworkHelper;
    private TabLayout mTabLayout;
    /**
     * Target of the last tapped tab, or -1 when no tap-driven scroll is pending; both scroll
     * handlers skip tab changes while it is set and reset it to -1 once the section they compute
     * equals the selected tab.
     */
    private int mPushTabPosition = -1;
    /**
     * Reacts to user taps; programmatic selection through setTabPosition detaches it first. The
     * tab index maps to an anchor differently per user type: users for whom isSapuriUser is true
     * have no speaking test tab, so their tab 0 is lesson data, while other users' tab 0 is the
     * speaking test and every later section sits one index higher.
     */
    private TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            DebugLog.d("onTabSelected: " + tab.getPosition());
            int position = tab.getPosition();
            // Selects the same tab again with this listener detached; the real work is remembering
            // the target and scrolling below.
            setTabPosition(position);
            // Stored before scrolling so the scroll events fired during the smooth scroll do not
            // pull the selection back to the sections passed on the way.
            mPushTabPosition = position;
            if (UserDataManager.getInstance().isSapuriUser()) {
                switch (position) {
                    case 0:
                        // The anchor's Y, its position inside its parent, is passed straight to
                        // smoothScrollTo as the target offset, e.g. an anchor at y=1200 scrolls
                        // the view to 1200.
                        mScrollView.smoothScrollTo(0, (int) mLessonDataAnchor.getY());
                        break;
                    case 1:
                        mScrollView.smoothScrollTo(0, (int) mTextbookAnchor.getY());
                        break;
                    case 2:
                        mScrollView.smoothScrollTo(0, (int) mSelfStudyAnchor.getY());
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        mScrollView.smoothScrollTo(0, (int) mSpeakingTestAnchor.getY());
                        break;
                    case 1:
                        mScrollView.smoothScrollTo(0, (int) mLessonDataAnchor.getY());
                        break;
                    case 2:
                        mScrollView.smoothScrollTo(0, (int) mTextbookAnchor.getY());
                        break;
                    case 3:
                        mScrollView.smoothScrollTo(0, (int) mSelfStudyAnchor.getY());
                        break;
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    private ScrollView mScrollView;
    /**
     * Forwards every scroll change to onScroll; assigned at the end of initViews, before the root
     * view is returned and attached, so the attach listener registers a non-null listener.
     */
    private ViewTreeObserver.OnScrollChangedListener mScrollForwardListener;
    /**
     * Picks the tab from only the textbook and self-study anchors, leaving everything above the
     * textbook section to onScroll. Starting at 0, a scroll at or past the self-study anchor gives
     * 2, and a scroll between the two anchors gives 1, or 2 once the self-study anchor is within
     * 180 pixels. Example: textbook at 1000, self-study at 1500, scrollY 1350: 1500 - 1350 = 150,
     * which is at most 180, so 2, which becomes 3 for users with the speaking test tab.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            // Returns when the view is gone or the fragment is no longer attached to an activity,
            // since observer callbacks can still arrive while the fragment is leaving.
            if (mScrollView == null) { return; }
            if (getActivity() == null || !isAdded()) { return; }
            int tabPosition = 0;

            if (mScrollView.getScrollY() >= mSelfStudyAnchor.getY()) {
                tabPosition = 2;
            } else if (mScrollView.getScrollY() >= mTextbookAnchor.getY()) {
                // treat the position as the self study section once it is close enough
                if ((mSelfStudyAnchor.getY() - mScrollView.getScrollY()) <= 180) {
                    tabPosition = 2;
                } else {
                    tabPosition = 1;
                }
            }

            // Other users have the speaking test tab first, so the same sections sit one index
            // higher. Above the textbook section, onScroll alone picks between their first tabs.
            if (!UserDataManager.getInstance().isSapuriUser()) {
                if (tabPosition == 0) { return; }
                tabPosition++;
            }

            // while a tapped tab is still scrolling, scroll events do not change the selected tab
            if (mTabLayout.getSelectedTabPosition() != tabPosition) {
                if (mPushTabPosition == -1) {
                    setTabPosition(tabPosition);
                }
            } else {
                // The computed section has reached the selected tab, so a pending tap has finished
                // and normal scroll-following resumes.
                mPushTabPosition = -1;
            }
        }
    };
    /**
     * Anchor views mark where each section starts inside the scroll content; their Y values drive
     * both the tab-to-scroll and the scroll-to-tab mapping. The two containers wrap the speaking
     * test and training blocks that are hidden for isSapuriUser users.
     */
    private View mSpeakingTrainingAnchor, mLessonDataAnchor, mSelfStudyAnchor, mTextbookAnchor, mSpeakingTestAnchor, mSpeakingTestContainer, mSpeakingTrainingContainer;
    private TextView mUnreadBadgeView, mNextTextbookTitleView;
    /**
     * Dots for the read, listen and lesson-request buttons; each stays visible on resume until
     * PreferencesManager records the matching page as shown.
     */
    private View mReadBadgeView, mListenBadgeView, mLessonRequestBadgeView;
    /**
     * Badges for the two monthly test kinds; the type 0 status drives mMonthlyBadgeView and the
     * type 1 status mMonthlyBusinessBadgeView in fetchMonthlyTestStatus.
     */
    private View mMonthlyBadgeView, mMonthlyBusinessBadgeView;
    /**
     * Spacer below the last section, sized once after layout so the self-study section can scroll
     * up toward its anchor.
     */
    private View mUnderSpaceView;
    private View mStudyTextbookShowButton;
    private View mNextLessonTextBookButton;
    private View mBuyTextBookButton;
    private View mReservationListButton, mLessonProgressButton, mLessonHistoryButton, mLessonRequestButton, mVersantButton;
    private View mSpeakingTrainingForBusinessButton, mSpeakingTrainingForKidsButton;
    private View mMonthlyTestButton, mMonthlyTestBusinessButton;
    private View mSpeakingTrainingButton, mCallanTrainingButton;
    private View mCounselingButton;
    private View mCounselingTitleView;
    private View mMessageButton, mChatLogButton;
    private View mMemoButton, mWordListButton;
    private View mReadButton, mListenButton;
    /**
     * Containers around the read and listen buttons; hidden for isSapuriUser users and, on resume,
     * shown only when the app language is "ja".
     */
    private FrameLayout mReadContentContainer, mListenContentContainer;

    /**
     * Can stay null when initViews runs without an activity; the resume and click code checks it
     * before use.
     */
    private PreferencesManager mPreferencesManager;

    /**
     * Inflates the layout, binds views, builds the tab strip for the user type and wires the
     * scroll and layout listeners. The order in which tabs are added fixes the index mapping that
     * both scroll handlers and the tab listener rely on.
     */
    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        if (getActivity() != null) {
            mPreferencesManager = PreferencesManager.getInstance(getActivity());
        }

        rootView = inflater.inflate(R.layout.fragment_top_study, container, false);

        // One helper per view creation, used by the fetch methods of this fragment; the training
        // status fetch uses the activity's helper instead.
        mNetworkHelper = new NetworkHelper(getActivity());

        mTabLayout = rootView.findViewById(R.id.tabLayout);
        mLessonDataAnchor = rootView.findViewById(R.id.study_anchor_lessonData);
        mSpeakingTestAnchor = rootView.findViewById(R.id.study_anchor_speakingTest);
        mTextbookAnchor = rootView.findViewById(R.id.study_anchor_textbook);
        mSelfStudyAnchor = rootView.findViewById(R.id.study_anchor_selfStudy);
        mSpeakingTrainingAnchor = rootView.findViewById(R.id.study_anchor_speakingTest_training);
        mSpeakingTestContainer = rootView.findViewById(R.id.speaking_test_container);
        mSpeakingTrainingContainer = rootView.findViewById(R.id.speaking_training_container);
        mUnreadBadgeView = rootView.findViewById(R.id.study_badge_unread);
        mReadBadgeView = rootView.findViewById(R.id.study_badge_read);
        mListenBadgeView = rootView.findViewById(R.id.study_badge_listen);
        mLessonRequestBadgeView = rootView.findViewById(R.id.study_badge_demand);
        mMonthlyBadgeView = rootView.findViewById(R.id.study_badge_monthly_test);
        mMonthlyBusinessBadgeView = rootView.findViewById(R.id.study_badge_monthly_test_business);
        mScrollView = rootView.findViewById(R.id.study_scrollView);
        // Both scroll listeners live on the window's observer only while the view is attached;
        // by onDestroyView the view is already detached and that observer is out of reach.
        mScrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
                v.getViewTreeObserver().addOnScrollChangedListener(mScrollForwardListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
                v.getViewTreeObserver().removeOnScrollChangedListener(mScrollForwardListener);
            }
        });

        mUnderSpaceView = rootView.findViewById(R.id.study_view_under);
        mNextLessonTextBookButton = rootView.findViewById(R.id.study_button_textbook_next);
        mNextTextbookTitleView = rootView.findViewById(R.id.study_textView_textbook_next);
        mBuyTextBookButton = rootView.findViewById(R.id.study_button_textbook_buy);
        mLessonRequestButton = rootView.findViewById(R.id.study_button_demand);
        mVersantButton = rootView.findViewById(R.id.study_button_versant_test);
        mMonthlyTestButton = rootView.findViewById(R.id.study_button_monthly_test);
        mMonthlyTestBusinessButton = rootView.findViewById(R.id.study_button_monthly_test_business);
        mCounselingButton = rootView.findViewById(R.id.study_button_counseling);
        mCounselingTitleView = rootView.findViewById(R.id.study_anchor_Counseling);
        mCallanTrainingButton = rootView.findViewById(R.id.study_button_callan_training);
        mSpeakingTrainingButton = rootView.findViewById(R.id.study_button_speaking_training_training);
        mSpeakingTrainingForBusinessButton = rootView.findViewById(R.id.study_button_speaking_training_business);
        mSpeakingTrainingForKidsButton = rootView.findViewById(R.id.study_button_speaking_training_kids);
        mReservationListButton = rootView.findViewById(R.id.study_button_reservation_list);
        mLessonProgressButton = rootView.findViewById(R.id.study_button_lesson_progress);
        mLessonHistoryButton = rootView.findViewById(R.id.study_button_lesson_history);
        mMessageButton = rootView.findViewById(R.id.study_button_teacher_message);
        mChatLogButton = rootView.findViewById(R.id.study_button_chat_log);
        mLessonRequestButton = rootView.findViewById(R.id.study_button_demand);
        mStudyTextbookShowButton = rootView.findViewById(R.id.study_button_textbook_show);
        mMemoButton = rootView.findViewById(R.id.study_button_memo);
        mWordListButton = rootView.findViewById(R.id.study_button_word_list);
        mReadButton = rootView.findViewById(R.id.study_button_read);
        mListenButton = rootView.findViewById(R.id.study_button_listen);
        mReadContentContainer = rootView.findViewById(R.id.study_button_read_container);
        mListenContentContainer = rootView.findViewById(R.id.study_button_listen_container);

        // All buttons share mListener, which dispatches on the view id.
        mReservationListButton.setOnClickListener(mListener);
        mLessonProgressButton.setOnClickListener(mListener);
        mLessonHistoryButton.setOnClickListener(mListener);
        mMessageButton.setOnClickListener(mListener);
        mChatLogButton.setOnClickListener(mListener);
        mLessonRequestButton.setOnClickListener(mListener);
        mMemoButton.setOnClickListener(mListener);
        mWordListButton.setOnClickListener(mListener);
        mReadButton.setOnClickListener(mListener);
        mListenButton.setOnClickListener(mListener);
        mStudyTextbookShowButton.setOnClickListener(mListener);
        mNextLessonTextBookButton.setOnClickListener(mListener);
        mBuyTextBookButton.setOnClickListener(mListener);
        mLessonRequestButton.setOnClickListener(mListener);
        mVersantButton.setOnClickListener(mListener);
        mMonthlyTestButton.setOnClickListener(mListener);
        mMonthlyTestBusinessButton.setOnClickListener(mListener);
        mSpeakingTrainingButton.setOnClickListener(mListener);
        mCounselingButton.setOnClickListener(mListener);
        mCallanTrainingButton.setOnClickListener(mListener);
        mSpeakingTrainingForBusinessButton.setOnClickListener(mListener);
        mSpeakingTrainingForKidsButton.setOnClickListener(mListener);

        // The speaking test tab is added first only when isSapuriUser is false, giving those users
        // four tabs and shifting every later section up by one compared with the three-tab layout.
        if (!UserDataManager.getInstance().isSapuriUser()) {
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.study_section_test)));
        }
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.study_section_lessonData_short)));
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.study_section_textbook)));
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.study_section_selfStudy_short)));
        // Registered after the tabs are added, so the selection TabLayout gives the first added
        // tab does not reach the scroll code.
        mTabLayout.addOnTabSelectedListener(mTabSelectedListener);

        // Both purchase-related buttons are hidden when NetworkHelper.canUsePurchase is false.
        if (!NetworkHelper.canUsePurchase()) {
            mVersantButton.setVisibility(View.GONE);
            mBuyTextBookButton.setVisibility(View.GONE);
        }

        // For isSapuriUser users, the speaking sections, lesson progress, textbook purchase, read
        // and listen, and training buttons are removed; onResume later re-applies the read and
        // listen visibility and the training status fetch re-applies the training button's.
        if (UserDataManager.getInstance().isSapuriUser()) {
            mSpeakingTestContainer.setVisibility(View.GONE);
            mSpeakingTrainingContainer.setVisibility(View.GONE);
            mLessonProgressButton.setVisibility(View.GONE);
            mBuyTextBookButton.setVisibility(View.GONE);
            mReadContentContainer.setVisibility(View.GONE);
            mListenContentContainer.setVisibility(View.GONE);
            mCallanTrainingButton.setVisibility(View.GONE);
        }

        ViewTreeObserver viewTreeObserver = mScrollView.getViewTreeObserver();
        // Sizes the spacer once, after the first layout pass, because view heights are zero before
        // layout. The height is the scroll view height minus the self-study anchor height minus
        // 240 dp, padding the bottom so the scroll can move far enough for the self-study anchor
        // to approach the top. Example: a 1800 px scroll view, a 300 px anchor and 240 dp
        // converted to 720 px give 780 px.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (mUnderSpaceView != null && mScrollView != null && mSelfStudyAnchor != null && getActivity() != null) {
                    DebugLog.d("mUnderSpaceView height: " + (mScrollView.getHeight() - mSelfStudyAnchor.getHeight() - (int) ScreenUtils.dipToPixel(getActivity(), 240)));
                    ViewGroup.LayoutParams params = mUnderSpaceView.getLayoutParams();
                    params.height = mScrollView.getHeight() - mSelfStudyAnchor.getHeight() - (int) ScreenUtils.dipToPixel(getActivity(), 240);
                    mUnderSpaceView.setLayoutParams(params);
                }

                // Removed after the first call, so later layouts such as badge visibility changes
                // keep the spacer at its first computed height.
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Delegates to onScroll, which maps all anchors to tabs and also calls super.onScroll so
        // the parent TopFragment sees every scroll change.
        mScrollForwardListener = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                onScroll();
            }
        };

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Message list JSON handed to MessageListFragment.createArguments when the message button is
     * tapped; reset to null on every resume.
     */
    private String mMessageListJsonString;

    /**
     * Refreshes the whole screen for the current login state: enables the login-only buttons,
     * resets badges and the next-textbook row, then starts the fetches that bring them back.
     * Everything reruns on each return to the fragment, so views changed by an earlier fetch start
     * from hidden again.
     */
    @Override
    public void onResume() {
        super.onResume();

        mMessageListJsonString = null;

        // Each login-only button follows NetworkHelper.isUserLoggedIn; changeEnabled comes from
        // the parent class.
        changeEnabled(mReservationListButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mLessonProgressButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mLessonHistoryButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mMessageButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mChatLogButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mLessonRequestButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mBuyTextBookButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mReadButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mListenButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mMemoButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mWordListButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mLessonRequestButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mVersantButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mMonthlyTestButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mMonthlyTestBusinessButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mSpeakingTrainingButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mSpeakingTrainingForBusinessButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mCallanTrainingButton, NetworkHelper.isUserLoggedIn());

        if (NetworkHelper.isUserLoggedIn()) {

            // Badges start hidden and reappear only if the matching fetch below reports something
            // new, so a badge from a previous visit does not linger.
            mMonthlyBadgeView.setVisibility(View.GONE);
            mMonthlyBusinessBadgeView.setVisibility(View.GONE);
            mUnreadBadgeView.setVisibility(View.GONE);
            // The next-textbook button stays disabled until fetchTextBookInfo finishes with a
            // preselected textbook.
            changeEnabled(mNextLessonTextBookButton, false);
            mNextTextbookTitleView.setVisibility(View.GONE);

            if (mPreferencesManager != null) {
                // Each dot shows until its page has been recorded as shown; the click handlers and
                // proceedToWeb record those pages.
                mReadBadgeView.setVisibility(mPreferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/e-station") ? View.GONE : View.VISIBLE);
                mListenBadgeView.setVisibility(mPreferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/e-station/listening-top") ? View.GONE : View.VISIBLE);
                mLessonRequestBadgeView.setVisibility(mPreferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/request_lesson") ? View.GONE : View.VISIBLE);
            }

            // These requests run independently and can finish in any order; each callback touches
            // only its own views.
            fetch();
            fetchStudyData();
            fetchMonthlyTestStatus();
            fetchSpeakingTrainingStatus();
            final TextBookDataManager manager = TextBookDataManager.getInstance();
            // On finish, enables the next-textbook button and shows the title only when the
            // manager holds a preselected textbook; an error leaves both disabled and hidden.
            manager.fetchTextBookInfo(mNetworkHelper, new TextBookDataManager.DataManagerCallback() {
                @Override
                public void finish() {
                    if (manager.getPreSelectedTextBook() != null) {
                        changeEnabled(mNextLessonTextBookButton, true);
                        mNextTextbookTitleView.setVisibility(View.VISIBLE);
                        mNextTextbookTitleView.setText(manager.getPreSelectedTextBook().getTitle());
                    }
                }

                @Override
                public void error(String message, String detail) {

                }
            });

            UserDataManager.getInstance();
            fetchCallanTrainingStatus();
        } else {
            // Logged out: every badge is hidden and the next-textbook button disabled, and no
            // request is made.
            changeEnabled(mNextLessonTextBookButton, false);
            mUnreadBadgeView.setVisibility(View.GONE);
            mReadBadgeView.setVisibility(View.GONE);
            mListenBadgeView.setVisibility(View.GONE);
            mLessonRequestBadgeView.setVisibility(View.GONE);
            mNextTextbookTitleView.setVisibility(View.GONE);
            mMonthlyBadgeView.setVisibility(View.GONE);
            mMonthlyBusinessBadgeView.setVisibility(View.GONE);
        }
        // Read and listen containers depend on the app language rather than login: visible only
        // for "ja" with isSapuriUser false.
        String language = AlnoTraApplication.getLanguage();
        mReadContentContainer.setVisibility((language.equals("ja") && !UserDataManager.getInstance().isSapuriUser()) ? View.VISIBLE : View.GONE);
        mListenContentContainer.setVisibility((language.equals("ja") && !UserDataManager.getInstance().isSapuriUser()) ? View.VISIBLE : View.GONE);

        // Counseling visibility prefers the loaded user's currency and language, requiring exactly
        // "JPY" and "ja"; without a user it falls back to the application's currency and language,
        // where the currency only has to contain "JPY". Any other case hides both the button and
        // its title.
        UserDataManager udm = UserDataManager.getInstance();
        if (udm != null && udm.getUser() != null) {
            boolean show = udm.getUser().getCurrencyId().equals("JPY") && udm.getUser().getLanguageId().equals("ja") && !udm.isSapuriUser();
            mCounselingButton.setVisibility(show ? View.VISIBLE : View.GONE);
            mCounselingTitleView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else if (AlnoTraApplication.getCurrency() != null && language != null) {
            boolean show = AlnoTraApplication.getCurrency().contains("JPY") && language.equals("ja") && !udm.isSapuriUser();
            mCounselingButton.setVisibility(show ? View.VISIBLE : View.GONE);
            mCounselingTitleView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            mCounselingButton.setVisibility(View.GONE);
            mCounselingTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the user study data request with no callback, so nothing on this screen waits for its
     * result.
     */
    private void fetchStudyData() {
        UserDataManager.getInstance().requestUserStudyData(mNetworkHelper, null);
    }

    /**
     * Requests monthly test status for type 0 and, only after that returns, type 1, so the final
     * check can combine all four flags. Returns early when the helper or badge views are not ready
     * or the fragment is detached.
     */
    private void fetchMonthlyTestStatus() {
        if (mNetworkHelper == null || mMonthlyBadgeView == null || mMonthlyBusinessBadgeView == null || isDetached()) { return; }

        mNetworkHelper.requestMonthlyTestStatus(0, new NetworkHelper.NetworkCallback() {

            @Override
            public void finish(JSONObject resultObject) {
                // The response can arrive after the fragment has left its activity, so views are
                // touched only while it is still attached.
                if (isDetached() || getActivity() == null) { return; }
                // Missing keys count as false, so a response without them hides the badge.
                final boolean hasNewResult = resultObject.optBoolean("has_new_result", false);
                final boolean hasNewTest = resultObject.optBoolean("has_new_test", false);
                mMonthlyBadgeView.setVisibility(hasNewResult || hasNewTest ? View.VISIBLE : View.GONE);
                // The last acquired level goes to UserDataManager.setDiagnosisLevel, defaulting to
                // 0 when the key is absent.
                int level = resultObject.optInt("last_level_acquired", 0);
                UserDataManager.getInstance().setDiagnosisLevel(level);

                // Nested so type 1 is requested only after type 0 succeeds; an error on type 0
                // leaves the business badge as onResume set it.
                mNetworkHelper.requestMonthlyTestStatus(1, new NetworkHelper.NetworkCallback() {

                    @Override
                    public void finish(JSONObject businessResultObject) {
                        if (isDetached() || getActivity() == null) { return; }
                        boolean hasNewBusinessResult = businessResultObject.optBoolean("has_new_result", false);
                        boolean hasNewBusinessTest = businessResultObject.optBoolean("has_new_test", false);
                        mMonthlyBusinessBadgeView.setVisibility(hasNewBusinessResult || hasNewBusinessTest ? View.VISIBLE : View.GONE);
                        // Sets study tab badge 2 on the host activity only when any of the four
                        // flags is true; this path never clears it. Example: has_new_test true for
                        // type 0 and nothing new for type 1 still sets the badge.
                        if (getActivity() instanceof CustomActivity.TabBadgeCallback) {
                            if (hasNewResult || hasNewTest || hasNewBusinessResult || hasNewBusinessTest) {
                                ((CustomActivity.TabBadgeCallback) getActivity()).setTabBadge(2, true);
                            }
                        }
                    }

                    @Override
                    public void error(String errorStringId, String errorMessage) {
                    }
                });
            }

            @Override
            public void error(String errorStringId, String errorMessage) {

            }
        });
    }

    /**
     * Shows or hides the ordinary and business speaking training buttons from the first two
     * entries of "training_list".
     */
    private void fetchSpeakingTrainingStatus() {
        if (mNetworkHelper == null || isDetached()) { return; }

        mNetworkHelper.requestSpeakingTrainingCategory(new NetworkHelper.NetworkCallback() {

            @Override
            public void finish(JSONObject resultObject) {
                if (isDetached() || getActivity() == null) { return; }
                JSONArray trainingArray = resultObject.optJSONArray("training_list");
                int categoryStatus1 = 0, categoryStatus2 = 0;
                String categoryTitle1 = null, categoryTitle2 = null;

                // A list with fewer than two entries makes getJSONObject throw JSONException,
                // which is caught; fields read before the throw keep their values and the rest
                // stay at 0 and null. Example: with one entry, categoryTitle2 stays null, so the
                // business button is left unchanged.
                try {
                    categoryStatus1 = trainingArray.getJSONObject(0).optInt("training_status");
                    categoryTitle1 = trainingArray.getJSONObject(0).optString("training_title");
                    categoryStatus2 = trainingArray.getJSONObject(1).optInt("training_status");
                    categoryTitle2 = trainingArray.getJSONObject(1).optString("training_title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each button changes only when its entry's title matches the expected string; a
                // status of 1 shows it and any other status hides it.
                if ("Speaking Training Daily English Conversation".equals(categoryTitle1)) {
                    mSpeakingTrainingButton.setVisibility(categoryStatus1 == 1 ? View.VISIBLE : View.GONE);
                }
                if ("Speaking Training Daily English Conversation".equals(categoryTitle2)) {
                    mSpeakingTrainingForBusinessButton.setVisibility(categoryStatus2 == 1 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void error(String errorStringId, String errorMessage) {

            }
        });
    }

    /**
     * Needs a CustomActivity for its NetworkHelper; without one the training button keeps its
     * current state.
     */
    private void fetchCallanTrainingStatus() {
        if (getCustomActivity() == null) { return; }

        CallanTrainingDataManager.getInstance().fetchStatus(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {

            @Override
            public void finish() {
                if (getActivity() == null) { return; }
                // The result is posted with runOnUiThread before touching the button, as the data
                // manager may call back off the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Visible only when isSapuriUser is false and the data manager does not
                        // mark it hidden; enabled only when canTake is true, so the button can be
                        // shown yet disabled.
                        mCallanTrainingButton.setVisibility(!UserDataManager.getInstance().isSapuriUser() && !CallanTrainingDataManager.getInstance().isHide() ? View.VISIBLE : View.GONE);
                        mCallanTrainingButton.setEnabled(CallanTrainingDataManager.getInstance().canTake());
                    }
                });
            }

            @Override
            public void error(String errorStringId, String errorMessage) {
                if (getActivity() == null) { return; }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed status request hides the button.
                        mCallanTrainingButton.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void cancelAll() {

    }

    /**
     * Reruns four of the resume fetches; textbook info and training status are not refreshed here,
     * and button enabled states are not recomputed.
     */
    @Override
    public void reloadData() {
        fetch();
        fetchStudyData();
        fetchMonthlyTestStatus();
        fetchSpeakingTrainingStatus();
    }

    @Override
    public void moveToTop(boolean animate) {
        // Scrolls the study page back to the top, animated or at once.
        if (mScrollView != null) {
            if (animate) {
                mScrollView.smoothScrollTo(0, 0);
            } else {
                mScrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Maps the scroll position to a tab using every anchor, checked from the lowest section upward
     * so the first threshold passed wins. For isSapuriUser users: at or past self-study 2, at or
     * past textbook 1, otherwise 0. For others: 3, 2 and 1 for self-study, textbook and lesson
     * data, otherwise 0. Example: lesson data at 800, textbook at 1600 and scrollY 900 give 1 for
     * a four-tab user.
     */
    @Override
    public void onScroll(){
        // The parent TopFragment is notified first, even when the early returns below skip tab
        // syncing.
        super.onScroll();
        if (mScrollView == null) { return; }
        if (getActivity() == null) { return; }
        int tabPosition = 0;

        if (UserDataManager.getInstance().isSapuriUser()) {

            if (mScrollView.getScrollY() >= mSelfStudyAnchor.getY()) {
                tabPosition = 2;
            } else if (mScrollView.getScrollY() >= mTextbookAnchor.getY()) {
                tabPosition = 1;
            } else if (mScrollView.getScrollY() > mLessonDataAnchor.getY()) {
                tabPosition = 0;
            }

        } else {

            if (mScrollView.getScrollY() >= mSelfStudyAnchor.getY()) {
                tabPosition = 3;
            } else if (mScrollView.getScrollY() >= mTextbookAnchor.getY()) {
                tabPosition = 2;
            } else if (mScrollView.getScrollY() >= mLessonDataAnchor.getY()) {
                tabPosition = 1;
            } else if (mScrollView.getScrollY() > mSpeakingTestAnchor.getY()) {
                tabPosition = 0;
            }
        }

        // while a tapped tab is still scrolling, scroll events do not change the selected tab
        if (mTabLayout.getSelectedTabPosition() != tabPosition) {
            if (mPushTabPosition == -1) {
                setTabPosition(tabPosition);
            }
        } else {
            mPushTabPosition = -1;
        }
    }

    /**
     * One listener for all buttons: the switch either picks a fragment to open or handles the tap
     * itself and returns. After the switch, a logged-out user is sent to WelcomeActivity whenever
     * shouldLogin is still true, even if no fragment was chosen; otherwise a chosen fragment is
     * shown through showFragment.
     */
    View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() == null && view.getVisibility() != View.VISIBLE) { return; }
            CustomFragment fragment = null;
            // Only the textbook list tap sets this to false, so browsing textbooks works while
            // logged out.
            boolean shouldLogin = true;

            switch (view.getId()) {
                case R.id.study_button_reservation_list:
                    fragment = new ReservationListFragment();
                    break;
                case R.id.study_button_textbook_buy:
                    // A complimentary user on a build that allows purchase gets a change-plan
                    // dialog instead of the store.
                    if (NetworkHelper.canUsePurchase() && UserDataManager.getInstance().isComplimentaryUser()) {
                        DialogUtils.showChangePlanDialog(getActivity(), StudyFragment.this, R.string.dialog_require_change_plan_message_purchase);
                        return;
                    } else {
                        fragment = new WebFragment();
                        // The store URL carries the API token added by
                        // NetworkHelper.addApiTokenToUrl; the lesson request and listening pages
                        // below are opened with the plain URL.
                        fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.addApiTokenToUrl(NetworkHelper.SERVER_BASE + "/mobapp/store")));
                    }
                    break;
                case R.id.study_button_lesson_progress:
                    fragment = new LessonProgressFragment();
                    break;
                case R.id.study_button_lesson_history:
                    fragment = new LessonHistoryListFragment();
                    break;
                case R.id.study_button_teacher_message:
                    Repro.track("【タップ】メッセージ");
                    fragment = new MessageListFragment();
                    fragment.setArguments(MessageListFragment.createArguments(mMessageListJsonString));
                    break;
                case R.id.study_button_chat_log:
                    Repro.track("【タップ】チャットログ");
                    fragment = new ChatLogListFragment();
                    break;
                case R.id.study_button_demand:
                    fragment = new WebFragment();
                    fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/request_lesson"));
                    if (mPreferencesManager != null) {
                        // Recording the page hides the request dot on the next resume and moves
                        // updateBadge past its lesson-request check.
                        mPreferencesManager.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/request_lesson");
                    }
                    break;
                // Counseling opens and returns before the login check, so it is shown whatever the
                // login state.
                case R.id.study_button_counseling:
                    fragment = new CounselingFragment();
                    showFragment(fragment, view, true);
                    return;
                case R.id.study_button_callan_training:
                    fragment = new StageListFragment();
                    break;
                case R.id.study_button_speaking_training_training:
                    Repro.track("【Screen】Monthly Training Entrance");
                    // All three speaking training entries open SpeakingTrainingTopFragment and
                    // differ only in the "training_type" argument.
                    fragment = new SpeakingTrainingTopFragment();
                    Bundle trainingArguments = new Bundle();
                    trainingArguments.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY);
                    fragment.setArguments(trainingArguments);
                    break;
                case R.id.study_button_speaking_training_business:
                    Repro.track("【Screen】Speaking Training For Business Entrance");
                    fragment = new SpeakingTrainingTopFragment();
                    Bundle businessArguments = new Bundle();
                    businessArguments.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_BUSINESS);
                    fragment.setArguments(businessArguments);
                    break;
                case R.id.study_button_speaking_training_kids:
                    Repro.track("【Screen】Speaking Training For Kids Entrance");
                    fragment = new SpeakingTrainingTopFragment();
                    Bundle kidsArguments = new Bundle();
                    kidsArguments.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_KIDS);
                    fragment.setArguments(kidsArguments);
                    break;
                case R.id.study_button_versant_test:
                    fragment = new WebFragment();
                    fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/speaking_test/versant"));
                    break;
                case R.id.study_button_monthly_test:
                    Repro.track("【Screen】Monthly Entrance");
                    fragment = new MonthlyTestTopFragment();
                    // The argument 0 matches the type 0 status request in fetchMonthlyTestStatus,
                    // and 1 below matches the business request.
                    fragment.setArguments(MonthlyTestTopFragment.createArguments(0));
                    break;
                case R.id.study_button_monthly_test_business:
                    Repro.track("【Screen】Monthly Entrance");
                    fragment = new MonthlyTestTopFragment();
                    fragment.setArguments(MonthlyTestTopFragment.createArguments(1));
                    break;
                case R.id.study_button_textbook_show:
                    // Textbook list with display type 1; createArguments receives 1 and true when
                    // logged in, 0 and false otherwise, and this fragment becomes its callback so
                    // onSelectTextBook runs on a choice.
                    fragment = new TextBookSelectFragment();
                    TextBookSelectFragment textBookSelectFragment = (TextBookSelectFragment) fragment;
                    textBookSelectFragment.setCallback(StudyFragment.this);
                    textBookSelectFragment.setDisplayType(1);
                    fragment.setArguments(TextBookSelectFragment.createArguments(NetworkHelper.isUserLoggedIn() ? 1 : 0, NetworkHelper.isUserLoggedIn()));
                    shouldLogin = false;
                    break;
                case R.id.study_button_textbook_next:
                    // Opens the confirm screen only for a logged-in user with a preselected
                    // textbook; otherwise no fragment is chosen and the tap does nothing.
                    if (NetworkHelper.isUserLoggedIn()) {
                        TextBook textBook = TextBookDataManager.getInstance().getPreSelectedTextBook();
                        if (textBook != null) {
                            fragment = new TextBookConfirmFragment();
                            ((TextBookConfirmFragment) fragment).setCallback(StudyFragment.this);
                            fragment.setArguments(TextBookConfirmFragment.createArguments(textBook, 5, false));
                        }
                    }
                    break;
                case R.id.study_button_memo:
                    fragment = new MemoListFragment();
                    break;
                case R.id.study_button_word_list:
                    fragment = new WordbookListFragment();
                    break;
                case R.id.study_button_read:
                    // If the reading guide was shown and its do-not-show-again box ticked, the
                    // page is marked shown and opened in an external app through ACTION_VIEW, but
                    // only when AppUtils.hasIntent finds a handler; otherwise the guide dialog
                    // appears and proceedToWeb continues later. The case always returns, so it
                    // skips the login redirect.
                    if (mPreferencesManager != null) {
                        if (mPreferencesManager.isShowedScreen(GuideDialogFragment.READING_DIALOG) & mPreferencesManager.isTickDoNotShowAgain(GuideDialogFragment.READING_DIALOG)) {
                            mPreferencesManager.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/e-station");
                            Uri eStationUri = Uri.parse(NetworkHelper.addApiTokenToUrl(NetworkHelper.SERVER_BASE + "/mobapp/e-station"));
                            Intent estationIntent = new Intent(Intent.ACTION_VIEW, eStationUri);
                            if (getActivity() != null && AppUtils.hasIntent(getActivity(), estationIntent)) {
                                startActivity(estationIntent);
                            }
                        } else {
                            GuideDialogFragment guideDialogFragment = GuideDialogFragment.newInstance(true);
                            guideDialogFragment.setCallback(StudyFragment.this);
                            guideDialogFragment.show(getChildFragmentManager(), GuideDialogFragment.READING_DIALOG);
                            return;
                        }
                    }
                    return;
                case R.id.study_button_listen:
                    // Listening uses the same guide check but opens the page in-app with
                    // WebFragment and hides its dot at once. When the guide dialog is shown
                    // instead, no fragment is chosen and only the login check below can still act.
                    if (mPreferencesManager != null) {
                        if (mPreferencesManager.isShowedScreen(GuideDialogFragment.LISTENING_DIALOG) & mPreferencesManager.isTickDoNotShowAgain(GuideDialogFragment.LISTENING_DIALOG)) {
                            mPreferencesManager.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/e-station/listening-top");
                            mListenBadgeView.setVisibility(View.GONE);
                            fragment = new WebFragment();
                            fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/e-station/listening-top"));
                        } else {
                            GuideDialogFragment guideDialogFragment = GuideDialogFragment.newInstance(false);
                            guideDialogFragment.setCallback(StudyFragment.this);
                            guideDialogFragment.show(getChildFragmentManager(), GuideDialogFragment.LISTENING_DIALOG);
                        }
                    }
                    break;

                default:
                    break;
            }

            if (shouldLogin && !NetworkHelper.isUserLoggedIn() && getActivity() != null) {
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            } else if (fragment != null) {
                showFragment(fragment, view, true);
            }
        }
    };

    /**
     * Sets the study tab badge on an activity from outside this fragment, checked in order: logged
     * out clears it; a lesson request page never shown sets it; neither reading nor listening page
     * shown sets it; otherwise it requests messages and sets the badge to whether any returned
     * message is unread.
     */
    public static void updateBadge(Activity activity, NetworkHelper networkHelper, int tabPosition) {
        if (!NetworkHelper.isUserLoggedIn()) {
            if (activity instanceof CustomActivity.TabBadgeCallback) {
                ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabPosition, false);
            }
            return;
        } else if (activity != null && !PreferencesManager.getInstance(activity).isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/request_lesson")) {
            ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabPosition, true);
        } else if (activity != null && NetworkHelper.isUserLoggedIn() && !PreferencesManager.getInstance(activity).isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/e-station") && !PreferencesManager.getInstance(activity).isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/e-station/listening-top")) {
            ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabPosition, true);
        }
        else {
            // Requests messages with 1 as first argument; the badge becomes true if at least one
            // message in the result is unread and false otherwise, including an empty list.
            networkHelper.requestMessages(1, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject resultObject) {
                    boolean hasNewMessage = false;

                    for (Message message : Message.createMessageList(resultObject)) {
                        if (!message.isRead()) {
                            hasNewMessage = true;
                        }
                    }

                    if (activity instanceof CustomActivity.TabBadgeCallback) {
                        ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabPosition, hasNewMessage);
                    }
                }

                @Override
                public void error(String errorStringId, String errorMessage) {

                }
            });
        }

    }

    /**
     * Unread message count: a positive count shows the number through common_number_int, while
     * zero or a missing key hides the badge.
     */
    private void fetch() {
        mNetworkHelper.requestUnreadMessageCount(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject resultObject) {
                int count = resultObject.optInt("unread_message_count", 0);

                // The count is read first, but views are touched only while the fragment is added.
                if (!isAdded()) { return; }

                if (count > 0){
                    mUnreadBadgeView.setVisibility(View.VISIBLE);
                    mUnreadBadgeView.setText(getString(R.string.common_number_int, count));
                } else {
                    mUnreadBadgeView.setVisibility(View.GONE);
                }
            }

            @Override
            public void error(String errorStringId, String errorMessage) {

            }
        });
    }

    /**
     * Selects a tab without firing mTabSelectedListener, so a scroll-driven selection never starts
     * another smooth scroll or sets mPushTabPosition. An index outside the tab count gives null
     * and is ignored, e.g. 3 in the three-tab isSapuriUser layout.
     */
    private void setTabPosition(int position) {
        TabLayout.Tab tab = mTabLayout.getTabAt(position);
        if (tab != null) {
            mTabLayout.removeOnTabSelectedListener(mTabSelectedListener);
            tab.select();
            mTabLayout.addOnTabSelectedListener(mTabSelectedListener);
        }
    }

    /**
     * Runs when a textbook is chosen: hides and disables the next-textbook row, then fetches the
     * textbook info again and, on finish, re-enables it with the manager's preselected title if
     * there is one.
     */
    @Override
    public void onSelectTextBook(TextBook textBook) {
        changeEnabled(mNextLessonTextBookButton, false);
        mNextTextbookTitleView.setVisibility(View.GONE);
        final TextBookDataManager manager = TextBookDataManager.getInstance();
        manager.fetchTextBookInfo(mNetworkHelper, new TextBookDataManager.DataManagerCallback() {
            @Override
            public void finish() {
                if (manager.getPreSelectedTextBook() != null) {
                    changeEnabled(mNextLessonTextBookButton, true);
                    mNextTextbookTitleView.setVisibility(View.VISIBLE);
                    mNextTextbookTitleView.setText(manager.getPreSelectedTextBook().getTitle());
                }
            }

            @Override
            public void error(String errorStringId, String errorMessage) {

            }
        });
    }

    /**
     * Continuation after the guide dialog: isE_station true records the reading page and opens it
     * in an external app, as the read button does; false records the listening page, hides its dot
     * and opens it in a WebFragment.
     */
    @Override
    public void proceedToWeb(int nextAction, boolean isE_station) {
        if (isE_station) {
            mPreferencesManager.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/e-station");
            Uri eStationUri = Uri.parse(NetworkHelper.addApiTokenToUrl(NetworkHelper.SERVER_BASE + "/mobapp/e-station"));
            Intent estationIntent = new Intent(Intent.ACTION_VIEW, eStationUri);
            if (getActivity() != null && AppUtils.hasIntent(getActivity(), estationIntent)) {
                startActivity(estationIntent);
            }
        } else {
            mPreferencesManager.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/e-station/listening-top");
            mListenBadgeView.setVisibility(View.GONE);
            WebFragment fragment = new WebFragment();
            fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/e-station/listening-top"));
            showFragment(fragment, true);
        }
    }

}
