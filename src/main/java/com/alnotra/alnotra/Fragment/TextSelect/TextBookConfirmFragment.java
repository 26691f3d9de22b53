/*
 * Shows one textbook page in a web view and lets the user confirm it, with behaviour chosen by an
 * integer select type read from the fragment arguments. The static createArguments overloads build
 * those arguments, and initViews reads them, picks a layout, resolves the TextBook from
 * TextBookDataManager (or builds one from title and URL), wires the buttons and calls
 * showTextBook. The prev and next buttons animate, then swap mTextBook and call showTextBook
 * again, which reloads the page and re-evaluates button and caution state. decideTextbook branches
 * on the select type: it opens a teacher search, saves a preselection on the server, changes a
 * reservation's textbook, or hands the book back to the caller. For type 4, onResume also fetches
 * a teacher hit count to label the decide button. Web view scroll callbacks show or hide the
 * speaking buttons.
 */
package com.alnotra.alnotra.Fragment.TextSelect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.TextBookReportDialogFragment;
import com.alnotra.alnotra.Dialog.TextBookThanksReportDialogFragment;
import com.alnotra.alnotra.Dialog.TextbookBottomDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestTopFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.SpeakingTrainingTopFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Fragment.TeacherList.TeacherListTopFragment;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Registers itself for three callback kinds: web view load progress, web view scroll reaching or
 * leaving the bottom, and a textbook picked in a nested TextBookSelectFragment.
 */
public class TextBookConfirmFragment extends CustomFragment
        implements AlnoTraWebView.Callback
        , AlnoTraWebView.ScrollCallback
        , TextBookSelectFragment.Callback {

    private View mRootView;
    private CustomActivity mActivity;
    private ProgressBar mProgressBar;
    private AlnoTraWebView mWebView;
    private View mBottomView;
    private View mNextTextbookView;
    private TextView mCautionView;
    private TextView mDecideButton;
    private View mPrevButton;
    private View mNextButton;
    private Button mTextChangeButton;

    private View mSpeakingTrainingButton;
    private Button mSpeakingTrainingButtonText;

    private View mSpeakingTestButton;
    private Button mSpeakingTestButtonText;
    private View mSpeakingTestButtonBackground;

    private TextBookDataManager mTextBookDataManager;
    private User mUser;
    private TextBookSelectFragment.Callback mCallback;
    private TextBook mTextBook;

    /**
     * Null or empty means no badge filtering; when it has entries, showTextBook enables prev or
     * next only if the neighbouring book's badge id is in this list.
     */
    private ArrayList<Integer> mBadgeList = null;
    private boolean mIsShowMenu;
    private DismissCallback mDismissCallback;
    /**
     * When true, a successful type 1 decision pops three fragments instead of two.
     */
    private boolean mIsFromWebView = false;
    private int touchedOldPointY;

    /**
     * Read from "reservation_id", which falls back to 0 when createArguments was given -1;
     * changeToCallan sends it to the server.
     */
    private int mReservationId;
    /**
     * Read from "select_type" with a default of 1, so a -1 passed to createArguments behaves as
     * type 1; the code uses values 0 to 5.
     */
    private int mSelectType;
    /**
     * Read from "genre_index", a key no createArguments overload writes, so it stays 0 unless a
     * caller adds it to the bundle; the value 1 sets search state 1 and is copied to the teacher
     * list.
     */
    private int mGenreIndex;
    /**
     * Never null after initViews; onResume looks for option strings such as "lesson_now" in it,
     * and decideTextbook passes it on to the teacher list.
     */
    private ArrayList<String> mOptionList;
    /**
     * Sent with the teacher count request and to the teacher list; onResume forces it to 1 when
     * the options contain "show_avatar", overriding any value given to setTeacherFilter.
     */
    private int teacherFilter = 0;

    /**
     * Rebuilt on every type 4 resume, so options are reapplied from mOptionList each time rather
     * than carried over.
     */
    private SearchOption searchOption;
    /**
     * A -1 id, reservation or select type and a null string or list leave the key out, so the
     * reader falls back to its own default: 0 for the id and reservation, 1 for the select type.
     * For example, selectType -1 ends up as type 1. The menu flag is always written.
     */
    public static Bundle createArguments(
            int textBookId
            , String textBookTitle
            , String textBookUrl
            , int reservationId
            , int selectType
            , ArrayList<Integer> badgeList
            , ArrayList<String> optionList
            , boolean isMenu
    ) {
        Bundle bundle = new Bundle();
        if (textBookId != -1) {
            bundle.putInt("textbook_id", textBookId);
        }
        if (textBookTitle != null) {
            bundle.putString("textbook_title", textBookTitle);
        }
        if (textBookUrl != null) {
            bundle.putString("textbook_url", textBookUrl);
        }
        if (reservationId != -1) {
            bundle.putInt("reservation_id", reservationId);
        }
        if (selectType != -1) {
            bundle.putInt("select_type", selectType);
        }
        if (badgeList != null) {
            bundle.putIntegerArrayList("badge_list", badgeList);
        }
        if (optionList != null) {
            bundle.putStringArrayList("genre_option", optionList);
        }
        bundle.putBoolean("is_show_menu", isMenu);

        return bundle;
    }

    /**
     * Builds search-preparation arguments as select type 4 with no reservation; the integer
     * options list is stored as the badge list that gates prev and next.
     */
    public static Bundle createSearchPreparationConfirmArguments(
            TextBook textBook, ArrayList<Integer> options, ArrayList<String> optionList, boolean iconVisivle) {
        return createArguments(
                textBook.getConnectId()
                , textBook.getTitle()
                , textBook.getUrlString()
                , -1, 4, options, optionList, iconVisivle
        );
    }

    /**
     * Uses the book's connect id, title and URL with no reservation, badges or option strings.
     */
    public static Bundle createArguments(TextBook textBook, int selectType, boolean isMenu) {
        return createArguments(
                textBook.getConnectId()
                , textBook.getTitle()
                , textBook.getUrlString()
                , -1, selectType, null, null, isMenu
        );
    }

    /**
     * Same as the three-argument overload but keeps a reservation id, which the Callan change
     * request needs.
     */
    public static Bundle createArguments(TextBook textBook, int reservationId, int selectType, boolean isMenu) {
        return createArguments(
          textBook.getConnectId()
          , textBook.getTitle()
          , textBook.getUrlString()
          , reservationId, selectType, null, null, isMenu
        );
    }

    /**
     * Stores the options as the badge list and always turns the menu off.
     */
    public static Bundle createArguments(TextBook textBook, ArrayList<Integer> options, int selectType) {
        return createArguments(
                textBook.getConnectId()
                , textBook.getTitle()
                , textBook.getUrlString()
                , -1
                , selectType
                , options
                , null
                , false);
    }

    /**
     * Only has effect if called before onResume runs the type 4 count request or before
     * decideTextbook builds the teacher list.
     */
    public void setTeacherFilter(int teacherFilter) {
        this.teacherFilter = teacherFilter;
    }

    /**
     * If title or URL is missing, only the bare layout comes back: no views are bound, no
     * listeners are set and mTextBook stays null.
     */
    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String textBookTitle = null;
        int textBookId = 0;
        String textBookUrl = null;

        if (bundle != null) {
            textBookId = bundle.getInt("textbook_id", 0);
            textBookTitle = bundle.getString("textbook_title");
            textBookUrl = bundle.getString("textbook_url");
            mGenreIndex = bundle.getInt("genre_index", 0);
            mReservationId = bundle.getInt("reservation_id", 0);
            mSelectType = bundle.getInt("select_type", 1);
            mBadgeList = bundle.getIntegerArrayList("badge_list");
            mOptionList = bundle.getStringArrayList("genre_option");
            mIsShowMenu = bundle.getBoolean("is_show_menu");
        }

        if(mOptionList == null) {
            mOptionList = new ArrayList<>();
        }

        int layoutId;
        // Example: type 4 with the menu on inflates the preselect layout, type 4 without it
        // inflates the search-preparation layout, and types 0, 2, 3 and 5 always get the plain
        // confirm layout.
        if (mSelectType == 1) {
            layoutId = mIsShowMenu
                    ? R.layout.fragment_search_preparation_confirm_preselect
                    : R.layout.fragment_textbook_confirm;
        } else if (mSelectType == 4) {
            layoutId = mIsShowMenu
                    ? R.layout.fragment_search_preparation_confirm_preselect
                    : R.layout.fragment_search_preparation_confirm;
        } else {
            layoutId = R.layout.fragment_textbook_confirm;
        }

        View view = inflater.inflate(layoutId, container, false);
        mActivity = getCustomActivity();
        mTextBookDataManager = TextBookDataManager.getInstance();
        // Cleared so that a book from an earlier view creation is never reused when the arguments
        // are incomplete.
        mTextBook = null;

        if (textBookTitle == null || textBookUrl == null) {
            return view;
        }

        // An id of 0 means none was passed; the lookup can also miss, and then the book is built
        // from title and URL alone, which has no neighbours or badge data from the manager.
        if (textBookId != 0) {
            mTextBook = mTextBookDataManager.getTextBookFromId(textBookId);
        }
        if (mTextBook == null) {
            mTextBook = new TextBook(textBookTitle, textBookUrl);
        }

        mRootView = view.findViewById(R.id.rootView);
        mProgressBar = view.findViewById(R.id.progressBar);
        mWebView = view.findViewById(R.id.webView);
        mBottomView = view.findViewById(R.id.textbook_layout_bottom);
        mNextTextbookView = view.findViewById(R.id.textbook_view_next);
        mCautionView = view.findViewById(R.id.textbook_textView_caution);
        mDecideButton = view.findViewById(R.id.button_decide);
        mPrevButton = view.findViewById(R.id.textbook_button_prev);
        mNextButton = view.findViewById(R.id.textbook_button_next);

        mSpeakingTrainingButton = view.findViewById(R.id.speaking_training_button);
        mSpeakingTrainingButtonText = view.findViewById(R.id.speaking_training_button_text);
        mSpeakingTestButton = view.findViewById(R.id.monthly_button_start);
        mSpeakingTestButtonText = view.findViewById(R.id.monthly_button_start_text);
        mSpeakingTestButtonBackground = view.findViewById(R.id.speaking_test_button_background);
        mTextChangeButton = view.findViewById(R.id.button_change_text);
        // Stops if the back key handling consumed the tap. Type 5 opens a selector with this
        // fragment as its callback, so the pick comes back through onSelectTextBook; every other
        // type pops one fragment.
        mTextChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPushBackKey()) {
                    return;
                }
                if (mMainActivityCallback == null) {
                    return;
                }
                if (mSelectType == 5) {
                    TextBookSelectFragment f = new TextBookSelectFragment();
                    f.setDisplayType(0);
                    f.setArguments(TextBookSelectFragment.createArguments(1, false));
                    f.setCallback(TextBookConfirmFragment.this);
                    showFragment(f, false);
                } else {
                    mMainActivityCallback.backFragment(1, true);
                }
            }
        });

        ((AlnoTraWebView)mWebView).setEnabledBack(false);
        ((AlnoTraWebView)mWebView).setScrollCallback(this);
        ((AlnoTraWebView)mWebView).setOnTouchListener(scrollChangeListener);

        // If the user is cached, mUser is set before showTextBook runs and its type 3 trial check
        // applies at once; otherwise showTextBook runs with mUser null and the async callback
        // repeats that check after the fetch.
        UserDataManager userDataManager = UserDataManager.getInstance();
        if (userDataManager.isFetchedUser()) {
            mUser = userDataManager.getUser();
        } else {
            userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
                @Override
                public void finish(boolean authResult) {
                    if (authResult) {
                        mUser = userDataManager.getUser();
                        if (mSelectType == 3 && mUser.getAccountType().isTrial()) {
                            if (!mTextBook.isReservableByTrial()) {
                                mCautionView.setVisibility(View.VISIBLE);
                                mCautionView.setText(R.string.textbook_caution_only_paid);
                                mDecideButton.setEnabled(false);
                            }
                        }
                    }
                }
            });
        }

        // Types 0 and 5 keep the layout's text because their bottom bar is hidden; type 4 shows a
        // loading label until the count request in onResume replaces it.
        switch (mSelectType) {
            case 3:
                mDecideButton.setText(R.string.reservation_decide);
                break;
            case 1:
                mDecideButton.setText(R.string.textbook_button_decide);
                mDecideButton.setEnabled(NetworkHelper.isUserLoggedIn());
                break;
            case 2:
                mDecideButton.setText(R.string.common_done);
                break;
            case 4:
                mDecideButton.setText(R.string.common_loading);
                break;
        }

        // Must run after the decide button is set up, because for an only-reservation book in type
        // 1 it disables the button that the logged-in check just enabled; the reverse order would
        // leave it enabled.
        showTextBook();
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextBookDataManager dataManager = TextBookDataManager.getInstance();
                // The neighbour is looked up by its connect id in the shared data manager, and the
                // result becomes the book shown after the slide animation.
                TextBook prevTextBook = dataManager.getTextBookFromId(mTextBook.getPrevConnectId());
                transitionTo(prevTextBook, false);
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextBookDataManager dataManager = TextBookDataManager.getInstance();
                TextBook nextTextBook = dataManager.getTextBookFromId(mTextBook.getNextConnectId());
                transitionTo(nextTextBook, true);
            }
        });
        mSpeakingTrainingButton.setOnClickListener(speakingTrainingListener);
        mSpeakingTestButton.setOnClickListener(speakingTestListener);
        mDecideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decideTextbook();
            }
        });

        return view;
    }

    /**
     * In menu mode the back button first hands the current book to the dismiss callback and then
     * pops one fragment; it stops early if the back key handling consumed the tap or there is no
     * main activity callback.
     */
    @Override
    protected void initActionBar(ViewGroup actionBarContainer) {
        super.initActionBar(actionBarContainer);
        if(mIsShowMenu) {
            mActionBarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPushBackKey()) {
                        return;
                    }
                    if (mMainActivityCallback == null) {
                        return;
                    }
                    if (mDismissCallback != null) {
                        mDismissCallback.finish(mTextBook);
                    }
                    mMainActivityCallback.backFragment(1, true);
                }
            });
        }

        if (actionBarContainer != null) {
            // The change button appears only for type 5 and opens the same selector as the in-page
            // change button.
            View changeButton = actionBarContainer.findViewById(R.id.textbook_confirm_button_change);
            if (changeButton != null && mSelectType == 5) {
                changeButton.setVisibility(View.VISIBLE);
                changeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextBookSelectFragment f = new TextBookSelectFragment();
                        f.setDisplayType(0);
                        f.setArguments(TextBookSelectFragment.createArguments(1, false));
                        f.setCallback(TextBookConfirmFragment.this);
                        showFragment(f, false);
                    }
                });
            }
            View menuButton = mActionBarContainer.findViewById(R.id.actionBar_image_menu);
            if (menuButton != null && mIsShowMenu) {
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenuDialog();
                    }
                });
            }
            // Sets the title from the book resolved in initViews.
            mActionBarTitleView.setText(mTextBook.getTitle());
        }

    }

    /**
     * The web view callback is set again on each resume. For type 4 the decide button is disabled
     * while the teacher count is fetched and re-enabled on both success and error.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mWebView != null) {
            mWebView.setCallback(this);
        }

        if (mSelectType == 4) {
            searchOption = new SearchOption(SearchOption.SearchType.Normal);

            if(mOptionList != null) {
                // "lesson_now" in the options or genre index 1 sets search state 1; the other two
                // option strings set a native-speaker feature and the avatar filter.
                if(mOptionList.contains("lesson_now") || mGenreIndex == 1) {
                    searchOption.setState(1);
                }
                if(mOptionList.contains("native_speaker_flg")) {
                    searchOption.changedSelectedFeature("native_speaker_flg", true);
                }
                if(mOptionList.contains("show_avatar")) {
                    teacherFilter = 1;
                }
            }

            searchOption.setTextbook(mTextBook);

            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                mDecideButton.setEnabled(false);
                getCustomActivity().getNetworkHelper().requestTeacherSearchCount(1, searchOption.getSort(), teacherFilter, searchOption.buildSearchOption(), new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject resultJson) {
                        // The response can arrive after the fragment is detached, so nothing is
                        // touched when it no longer has an activity or is not added.
                        if (getActivity() == null || !isAdded()) return;

                        mDecideButton.setEnabled(true);
                        // Example: a response with search_hit_count 12 formats the search label
                        // with 12; a null or missing key shows the error label instead.
                        if (!resultJson.isNull("search_hit_count")) {
                            int hitCount = resultJson.optInt("search_hit_count", 0);
                            mDecideButton.setText(getString(R.string.searchPreparation_button_search, hitCount));
                        } else {
                            mDecideButton.setText(R.string.searchPreparation_button_search_error);
                        }
                    }

                    @Override
                    public void error(String errorCode, String message) {
                        if (getActivity() == null || !isAdded()) return;

                        mDecideButton.setEnabled(true);
                        mDecideButton.setText(R.string.searchPreparation_button_search_error);
                    }
                });
            } else {
                // Without an activity or network helper no request is made and the button is left
                // disabled from earlier, showing the error label.
                mDecideButton.setText(R.string.searchPreparation_button_search_error);
            }
        }
    }

    /**
     * Runs the update on the UI thread. The web view stays hidden until progress reaches 60, so 45
     * keeps it GONE and 60 shows it.
     */
    @Override
    public void updateProgress(final int progress) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(progress);
                mWebView.setVisibility(progress < 60 ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void close(boolean animated) {
    }

    @Override
    public void setTitle(String title) {
    }

    /**
     * Read by reachBottom and departBottom to decide whether the speaking buttons apply.
     */
    public TextBook getTextBook() {
        return mTextBook;
    }

    /**
     * Does nothing when there is no book. With a non-empty badge list, a neighbour counts only if
     * it is found and its badge is listed: with badges [3, 5], a next book with badge 5 enables
     * next, and one with badge 7 disables it. Without badges, a valid connect id is enough.
     */
    private void showTextBook() {
        if (mTextBook == null) {
            return;
        }

        if(mBadgeList != null && !mBadgeList.isEmpty()) {
            if (isValidConnectId(mTextBook.getPrevConnectId())) {
                TextBook prevTextBook = mTextBookDataManager.getTextBookFromId(mTextBook.getPrevConnectId());
                mPrevButton.setEnabled(prevTextBook == null ? false : mBadgeList.contains(prevTextBook.getBadgeId()));
                if(prevTextBook != null) {
                    DebugLog.d("mBadgeList: " + mBadgeList + ", prevTextBook: " + prevTextBook.getBadgeId());
                }
            } else {
                mPrevButton.setEnabled(false);
            }

            if (isValidConnectId(mTextBook.getNextConnectId())) {
                TextBook nextTextBook = mTextBookDataManager.getTextBookFromId(mTextBook.getNextConnectId());
                mNextButton.setEnabled(nextTextBook == null ? false : mBadgeList.contains(nextTextBook.getBadgeId()));
                if(nextTextBook != null) {
                    DebugLog.d("mBadgeList: " + mBadgeList + ", nextTextBook: " + nextTextBook.getBadgeId());
                }
            } else {
                mNextButton.setEnabled(false);
            }

        } else {
            mPrevButton.setEnabled(isValidConnectId(mTextBook.getPrevConnectId()));
            mNextButton.setEnabled(isValidConnectId(mTextBook.getNextConnectId()));
        }

        mWebView.loadUrl(mTextBook.getUrlString());
        // Clears the navigation history so the previous textbook's page is not kept as a back
        // entry behind the new one.
        mWebView.clearHistory();
        if (mActionBarTitleView != null) {
            mActionBarTitleView.setText(mTextBook.getTitle());
        }

        // Types 0 and 5 only browse, so the caution and the whole bottom bar with the decide
        // button are hidden.
        if (mSelectType == 0 ||
                mSelectType == 5) {
            mCautionView.setVisibility(View.GONE);
            mBottomView.setVisibility(View.GONE);
            return;
        }

        // Type 1 blocks books flagged as only for reservation. This method never re-enables the
        // decide button; it only disables it.
        if (mSelectType == 1) {
            if (mTextBook.isOnlyReservation()) {
                mCautionView.setVisibility(View.VISIBLE);
                mCautionView.setText(R.string.textbook_caution_only_reservation);
                mDecideButton.setEnabled(false);
            } else {
                mCautionView.setVisibility(View.GONE);
            }
            return;
        }

        // Type 3 blocks books a trial account cannot reserve, but only once mUser is known.
        if (mSelectType == 3) {
            if (mUser != null && mUser.getAccountType().isTrial()) {
                if (!mTextBook.isReservableByTrial()) {
                    mCautionView.setVisibility(View.VISIBLE);
                    mCautionView.setText(R.string.textbook_caution_only_paid);
                    mDecideButton.setEnabled(false);
                    return;
                }
            }
        }

        mCautionView.setVisibility(View.GONE);
    }

    /**
     * Acts on mTextBook as it is when tapped, which after prev or next is the book currently
     * shown.
     */
    private void decideTextbook() {
        if (mActivity == null) {
            return;
        }


        // Type 4 opens the teacher list filtered by this textbook and the option strings, carrying
        // over the genre index and teacher filter.
        if(mSelectType == 4) {
            TeacherListTopFragment teacherListFragment = new TeacherListTopFragment();
            Bundle bundle = TeacherListTopFragment.createArguments(
                    mTextBook.getConnectId(),
                    mOptionList,
                    -1,
                    null
            );
            bundle.putInt("genre_index", mGenreIndex);
            teacherListFragment.setArguments(bundle);
            teacherListFragment.setTeacherFilter(this.teacherFilter);
            showFragment(teacherListFragment, false);

        } else if (mSelectType == 1) {
            // Type 1 shows a progress dialog while saving the preselection. A "result" of true
            // notifies the callback, then pops two fragments, or three when opened from a web
            // view; with no main activity callback and a host other than MainActivity, the host
            // activity is finished instead.
            final Dialog progressDialog = DialogUtils.createProgressDialog(mActivity, mActivity.getNetworkHelper());
            progressDialog.show();
            mActivity.getNetworkHelper().updatePreselectionTextBook(mTextBook, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject resultJson) {
                    progressDialog.dismiss();
                    if (resultJson.optBoolean("result")) {
                        if (mCallback != null) {
                            mCallback.onSelectTextBook(mTextBook);
                        }
                        if (mMainActivityCallback != null) {
                            int popCount = mIsFromWebView ? 3 : 2;
                            mMainActivityCallback.backFragment(popCount, true);
                        } else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
                            getActivity().finish();
                        }
                    } else {
                        progressDialog.dismiss();
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }

                @Override
                public void error(String errorCode, String message) {
                    progressDialog.dismiss();
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            });
        } else if (mSelectType == 2 && mTextBook.isCallan()) {
            changeToCallan();
        } else {
            if (mMainActivityCallback != null) {
                // Type 3 stores the book in the shared reservation data manager before popping, so
                // the reservation screen can read it.
                if (mSelectType == 3) {
                    ReservationDataManager.getInstance().setTextBook(mTextBook);
                }
                mMainActivityCallback.backFragment(2, true);
                if (mCallback != null) {
                    mCallback.onSelectTextBook(mTextBook);
                }
            } else {
                // Without a main activity callback the textbook id is returned to the host
                // activity as an OK result and the activity finishes.
                Intent intent = new Intent();
                intent.putExtra("textbook_id", mTextBook.getConnectId());
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }
        }
    }

    /**
     * Loads a blank page and disables prev and next while the slide runs, so no second tap can
     * start another transition mid-animation. The outgoing and incoming animation pair is mirrored
     * by direction.
     */
    private void transitionTo(final TextBook toBook, boolean isNext) {
        mWebView.loadUrl("about:blank");
        mWebView.clearHistory();

        mNextButton.setEnabled(false);
        mPrevButton.setEnabled(false);

        Animation textBookAnimation;
        Animation webViewAnimation;
        if (isNext) {
            textBookAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_next_show);
            webViewAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_prev_hide);
        } else {
            textBookAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_prev_show);
            webViewAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_next_hide);
        }
        // Only the incoming animation's end is observed; at that point the book is swapped and
        // showTextBook reloads the page and recomputes prev and next from the new book's
        // neighbours.
        textBookAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextBook = toBook;
                showTextBook();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mWebView.startAnimation(webViewAnimation);
        mNextTextbookView.startAnimation(textBookAnimation);
    }

    /**
     * The background and both speaking buttons are shown and hidden together.
     */
    private void showSpeakingTestButtons() {
        mSpeakingTestButtonBackground.setVisibility(View.VISIBLE);
        mSpeakingTrainingButton.setVisibility(View.VISIBLE);
        mSpeakingTestButton.setVisibility(View.VISIBLE);
    }

    private void hideSpeakingTestButtons() {
        mSpeakingTestButtonBackground.setVisibility(View.GONE);
        mSpeakingTrainingButton.setVisibility(View.GONE);
        mSpeakingTestButton.setVisibility(View.GONE);
    }

    /**
     * Records a screen-tracking event, then opens the speaking training top fragment with the
     * ordinary training type.
     */
    private View.OnClickListener speakingTrainingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // log
            Repro.track("\u3010Screen\u3011Monthly Training Entrance");
            CustomFragment trainingEntranceFragment = new SpeakingTrainingTopFragment();
            Bundle trainingEntranceBundle = new Bundle();
            trainingEntranceBundle.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY);
            trainingEntranceFragment.setArguments(trainingEntranceBundle);
            showFragment(trainingEntranceFragment, true);
        }
    };

    /**
     * Records a screen-tracking event, then opens the monthly test top fragment with argument 0.
     */
    private View.OnClickListener speakingTestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Repro.track("\u3010Screen\u3011Monthly Entrance");

            CustomFragment monthlyTestTopFragment = new MonthlyTestTopFragment();
            monthlyTestTopFragment.setArguments(MonthlyTestTopFragment.createArguments(0));
            showFragment(monthlyTestTopFragment, true);
        }
    };

    /**
     * Shows the speaking buttons at the page bottom only for logged-in users and books in one of
     * three category ids; departBottom applies the same test, so the buttons are hidden again on
     * leaving the bottom.
     */
    @Override
    public void reachBottom() {
        if (NetworkHelper.isUserLoggedIn()) {
            if (getTextBook() != null && (getTextBook().getCategoryId() == 106
                    || getTextBook().getCategoryId() == 100
                    || getTextBook().getCategoryId() == 93)) {
                showSpeakingTestButtons();
            }
        }
    }

    @Override
    public void departBottom() {
        if (NetworkHelper.isUserLoggedIn()) {
            if (getTextBook() != null && (getTextBook().getCategoryId() == 106
                    || getTextBook().getCategoryId() == 100
                    || getTextBook().getCategoryId() == 93)) {
                hideSpeakingTestButtons();
            }
        }
    }

    /**
     * Passes the current favourite state to the menu; each action dismisses the menu before
     * toggling the favourite or opening the report dialog.
     */
    private void showMenuDialog() {
        final TextbookBottomDialogFragment dialogFragment = new TextbookBottomDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFavorite", mTextBook.isFavorite());
        dialogFragment.setArguments(bundle);
        dialogFragment.setOnFavoriteClickOnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                saveFavorite();
            }
        });
        dialogFragment.setOnReportClickOnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                showReportDialog();
            }
        });
        dialogFragment.show(getFragmentManager(), "textbook_menu");
    }

    /**
     * Called by the selector opened in type 5: it replaces and redraws the book, then forwards the
     * pick to this fragment's own callback so the caller also learns of it.
     */
    @Override
    public void onSelectTextBook(TextBook book) {
        mTextBook = book;
        showTextBook();

        if (mCallback != null) {
            mCallback.onSelectTextBook(book);
        }
    }

    public void setCallback(TextBookSelectFragment.Callback callback) {
        mCallback = callback;
    }

    public void setDismissCallBack(DismissCallback callback) {
        mDismissCallback = callback;
    }

    /**
     * Destroys the web view and clears the field so the null checks in onResume skip it, and stops
     * any audio that is still playing.
     */
    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        SingletonCommon.stopAudioPlay();
        super.onDestroy();
    }

    /**
     * Read only when a type 1 decision succeeds, so it must be set before the user taps decide.
     */
    public void setIsFromWebView(boolean isFromWebView) {
        mIsFromWebView = isFromWebView;
    }

    /**
     * Sends the category name and title to the report form. On submit it uses the activity's
     * network helper or creates one, dismisses both dialogs when the call ends, and shows the
     * thanks dialog only on success.
     */
    private void showReportDialog() {
        final TextBookReportDialogFragment reportDialogFragment = new TextBookReportDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("text_name", mTextBook.getCategoryName());
        bundle.putString("chapter_name", mTextBook.getTitle());
        reportDialogFragment.setArguments(bundle);
        reportDialogFragment.setOnClickReportListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomActivity activity = getCustomActivity();
                final Dialog progressDialog = DialogUtils.createProgressDialog(activity);
                progressDialog.show();

                NetworkHelper networkHelper = activity.getNetworkHelper();
                if (networkHelper == null) {
                    networkHelper = new NetworkHelper(getActivity());
                }
                mTextBookDataManager.sendReport(networkHelper, mTextBook.getConnectId(), reportDialogFragment.getReportText(), new TextBookDataManager.DataManagerCallback() {
                    @Override
                    public void finish() {
                        progressDialog.dismiss();
                        reportDialogFragment.dismiss();
                        showThanksReportDialog();
                    }

                    @Override
                    public void error(String errorCode, String message) {
                        progressDialog.dismiss();
                        reportDialogFragment.dismiss();
                    }
                });
            }
        });
        reportDialogFragment.show(getFragmentManager(), "textbook_report");
    }

    private void showThanksReportDialog() {
        TextBookThanksReportDialogFragment fragment = new TextBookThanksReportDialogFragment();
        fragment.show(getFragmentManager(), "textbook_thanks_report");
    }

    /**
     * The decide button doubles as an in-flight guard: a tap while it is disabled does nothing,
     * and it is disabled until the reservation change request returns. A "change" of true pops two
     * fragments and notifies the callback; false or an error just re-enables the button.
     */
    private void changeToCallan() {
        if (!mDecideButton.isEnabled()) {
            return;
        }

        mDecideButton.setEnabled(false);
        NetworkHelper networkHelper = new NetworkHelper(getActivity());
        networkHelper.requestChangeReservationTextBook(mReservationId, mTextBook.getConnectId(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject resultJson) {
                boolean success = resultJson.optBoolean("change");
                if (success) {
                    if (mMainActivityCallback != null) {
                        mMainActivityCallback.backFragment(2, true);
                        if (mCallback != null) {
                            mCallback.onSelectTextBook(mTextBook);
                            mDecideButton.setEnabled(true);
                        }
                    }
                } else {
                    mDecideButton.setEnabled(true);
                }
            }

            @Override
            public void error(String errorCode, String message) {
                mDecideButton.setEnabled(true);
            }
        });
    }

    /**
     * Toggles the favourite based on the flag at tap time.
     */
    private void saveFavorite() {
        if (mTextBook.isFavorite()) {
            mTextBookDataManager.removeFavorites(getCustomActivity(), mTextBook);
        } else {
            mTextBookDataManager.addFavorites(getCustomActivity(), mTextBook);
        }
    }

    /**
     * Returns false so the web view still receives and scrolls with every touch. Cases match by
     * action, not by order, so ACTION_MOVE reaches its own case even though default is written
     * first.
     */
    private View.OnTouchListener scrollChangeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                // Records the scroll position when the finger goes down; no other branch reads it.
                case MotionEvent.ACTION_DOWN:
                    touchedOldPointY = v.getScrollY();
                    break;
                // Any action other than down and move, such as lifting the finger, shows the
                // change-text button again.
                default:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTextChangeButton.setVisibility(View.VISIBLE);
                        }
                    });
                 break;
                case MotionEvent.ACTION_MOVE:
                    // Hides the change-text button while dragging only when the speaking buttons
                    // are hidden, so at the page bottom it stays visible next to them.
                    if(mSpeakingTestButtonBackground.getVisibility() == View.GONE){
                          getActivity().runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  mTextChangeButton.setVisibility(View.GONE);
                              }
                          });
                    }
                    break;
            }
            return false;
        }
    };

    // -1 and -2 mark a missing neighbouring textbook
    private boolean isValidConnectId(int id) {
        // Every other value, including 0, counts as a real neighbour id.
        if (id == -1 || id == -2) {
            return false;
        }
        return true;
    }
}
