/*
 * Builds a teacher search screen whose results are paged through the inherited fetch, driven by
 * one SearchOption held in mSearchOption. initViews assembles that option from the launch
 * arguments, from a URL scheme or from JSON saved in preferences. It then adds the day and filter
 * option panels as child fragments and requests page 1. The text-input popup, the sort dialog and
 * the panels (through setSearchOption) change or replace the option, refresh the header and button
 * labels, and fetch again. onStop writes the option back to preferences, and onResume replays
 * favorite changes recorded in UserDataManager.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.Popup.TextInputPopupActivity;
import com.alnotra.alnotra.CustomView.CheckableTextView;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.DaySearchOptionFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.FilterSearchOptionFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherListTopFragment extends TeacherListFragment
                                    implements TeacherListTopAdapter.Callback,
                                                TeacherListFragment.Callback,
                                                FilterSearchOptionFragment.Callback,
                                                CustomFragment.AvatarCallback {

    /**
     * Marks the text-input popup's result so onActivityResult can tell it apart from other
     * results.
     */
    private static final int REQUEST_CODE_SEARCH_INPUT = 530;

    /**
     * A -1 id or a null value leaves its key out. initViews reads a missing int key as 0, so
     * createArguments(-1, null, 5, "Title") yields only country_id 5 and a header title.
     */
    public static Bundle createArguments(int textBookId, ArrayList<String> genreOptions, int countryId, String headerTitle) {
        Bundle args = new Bundle();
        if (textBookId != -1) {
            args.putInt("textbook_id", textBookId);
        }
        if (genreOptions != null) {
            args.putStringArrayList("genre_option", genreOptions);
        }
        if (countryId != -1) {
            args.putInt("country_id", countryId);
        }
        if (headerTitle != null) {
            args.putString("genre_title", headerTitle);
        }
        return args;
    }

    public static Bundle createSearchTextArguments(String searchText) {
        Bundle args = new Bundle();
        args.putString("search_text", searchText);
        return args;
    }

    public static Bundle createUrlSchemeArguments(String urlScheme) {
        Bundle args = new Bundle();
        args.putString("url_scheme", urlScheme);
        return args;
    }

    /**
     * The date is written as a string, and initViews parses it back with the pattern "yyyy-MM-dd
     * HH:mm", so the format written here has to agree with that pattern.
     */
    public static Bundle createsAlternativeTeacherSearchDialogFragment(Date teacherTime, int textBookId) {
        Bundle args = new Bundle();
        if (textBookId != -1) {
            args.putInt("textbook_id", textBookId);
        }
        if (teacherTime != null) {
            args.putString("date", AppDateUtils.getDateJsonString(teacherTime, AppDateUtils.FORMAT_ID_YMDHM));
        }
        return args;
    }

    private TextView mHeaderTitleView;
    private CheckableTextView mDayOptionButton;
    private CheckableTextView mFilterOptionButton;
    private CheckableTextView mSortOptionButton;
    private PreferencesManager mPreferencesManager;
    private DaySearchOptionFragment mDayOptionFragment;
    private FilterSearchOptionFragment mFilterOptionFragment;
    private SearchOption mSearchOption;
    private boolean mIsUsingSavedSearchOption;
    private String mHeaderTitle;
    private int mGenreIndex;

    /**
     * This only reaches the option panels if it is called before initViews, which hands
     * mTeacherFilter to them. A "show_avatar" genre option overrides it with 1.
     */
    public void setTeacherFilter(int filter) {
        mTeacherFilter = filter;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainerView = inflater.inflate(R.layout.fragment_teacher_list_search, container, false);

        mPreferencesManager = PreferencesManager.getInstance(getActivity());
        TextBookDataManager dataManager = TextBookDataManager.getInstance();

        String urlScheme = null;
        String searchText = null;
        Date teacherStartTime = null;
        // Zero means no country. The check further down skips changedSelectedCountry for it, and a
        // missing country_id key also reads as 0.
        int countryId = 0;

        TextBook textBook = null;
        // This may become null when the bundle has no genre_option list, which is why every later
        // use checks for null first.
        ArrayList<String> genreOptionList = new ArrayList<>();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so the lookup still runs with id 0 when
            // no textbook was given.
            textBook = dataManager.getTextBookFromId(bundle.getInt("textbook_id"));
            genreOptionList = bundle.getStringArrayList("genre_option");
            countryId = bundle.getInt("country_id");
            // A genre index of 1 forces state 1 here and again whenever setSearchOption installs a
            // new option.
            mGenreIndex = bundle.getInt("genre_index");
            mHeaderTitle = bundle.getString("genre_title");
            searchText = bundle.getString("search_text");
            urlScheme = bundle.getString("url_scheme");

            // The date is parsed only when the key is present, so teacherStartTime stays null
            // otherwise and the time window below is skipped.
            if (bundle.getString("date", null) != null) {
                teacherStartTime = AppDateUtils.getDateFromString(bundle.getString("date"), "yyyy-MM-dd HH:mm");
            }
        }

        mHeaderTitleView = mContainerView.findViewById(R.id.teacherList_actionBar_title);

        mNetworkHelper = new NetworkHelper(getActivity());
        mIsLoggedIn = NetworkHelper.isUserLoggedIn();

        // The popup opens pre-filled with the current search text. Starting it from the fragment
        // routes the result to this fragment's onActivityResult under REQUEST_CODE_SEARCH_INPUT.
        // mSearchOption is assigned later in this method, before any click can happen.
        mContainerView.findViewById(R.id.teacherList_button_search_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent launcherIntent = new Intent(getActivity(), TextInputPopupActivity.class);
                    launcherIntent.putExtra("input_type", InputType.TYPE_CLASS_TEXT);
                    launcherIntent.putExtra("ime_options", EditorInfo.IME_ACTION_SEARCH);
                    launcherIntent.putExtra("max_count", 100);
                    launcherIntent.putExtra("default_text", mSearchOption.getSearchText());
                    launcherIntent.putExtra("hint_text", getString(R.string.home_header_search));
                    launcherIntent.putExtra("done_button_title", R.string.reservation_button_search);
                    TeacherListTopFragment.this.startActivityForResult(launcherIntent, REQUEST_CODE_SEARCH_INPUT);
                    getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                }
            }
        });

        // Paging starts over whenever the view is built.
        mPage = 0;
        mIsUsingSavedSearchOption = true;

        // Setting the filter here, before the panels are created, makes them receive the avatar
        // filter value 1.
        if (genreOptionList != null && genreOptionList.contains("show_avatar")) {
            mTeacherFilter = 1;
        }

        if (genreOptionList != null && genreOptionList.contains("no_saved_search_option")) {
            mIsUsingSavedSearchOption = false;
        }

        // The default is a Normal search. A non-empty URL scheme replaces it; otherwise the saved
        // JSON does, when saved options are allowed. A JSON parse failure keeps this default.
        mSearchOption = new SearchOption(SearchOption.SearchType.Normal);

        if (urlScheme != null && !urlScheme.equals("")) {
            Uri uri = Uri.parse(urlScheme);
            mSearchOption = SearchOption.createSearchOptionFromUrlScheme(uri);

        } else if (mIsUsingSavedSearchOption && mPreferencesManager.getSearchOption() != null) {
            try {
                JSONObject optionSearchJsonObject = new JSONObject(mPreferencesManager.getSearchOption());
                mSearchOption = SearchOption.createSearchOptionFromJsonObject(optionSearchJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The textbook, search text, country, genre and start time are applied after loading, so
        // launch arguments override anything restored from the URL or from preferences.
        if (textBook != null) {
            mSearchOption.setTextbook(textBook);

            if (!textBook.isOnlyReservation() && getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                getCustomActivity().getNetworkHelper().updatePreselectionTextBook(textBook, null);
            }
        }

        // This runs unconditionally, so the argument's search text, null when absent, is passed
        // even if the restored option already carried one.
        mSearchOption.setSearchText(searchText);

        if (countryId != 0) {
            mSearchOption.changedSelectedCountry(countryId, true);
        }

        if (genreOptionList != null) {
            if (genreOptionList.contains("lesson_now") || mGenreIndex == 1) {
                mSearchOption.setState(1);
            }
            if (genreOptionList.contains("native_speaker_flg")) {
                mSearchOption.changedSelectedFeature("native_speaker_flg", true);
            }
        }

        // The window is 30 × 60 × 1000 = 1,800,000 ms long; a 10:00 start gives a 10:30 finish.
        if (teacherStartTime != null) {
            mSearchOption.setBeginAt(teacherStartTime);
            mSearchOption.setFinishAt(AppDateUtils.addDate(teacherStartTime, 30 * 60 * 1000));
        }

        // Both option panels share R.id.container; panels kept by the child manager are reused.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        mDayOptionFragment = (DaySearchOptionFragment) fm.findFragmentByTag("day_search_option");
        if (mDayOptionFragment == null) {
            mDayOptionFragment = new DaySearchOptionFragment();
            ft.add(R.id.container, mDayOptionFragment, "day_search_option");
        }
        mDayOptionFragment.setTeacherFilter(mTeacherFilter);

        mFilterOptionFragment = (FilterSearchOptionFragment) fm.findFragmentByTag("filter_search_option");
        if (mFilterOptionFragment == null) {
            mFilterOptionFragment = new FilterSearchOptionFragment();
            ft.add(R.id.container, mFilterOptionFragment, "filter_search_option");
        }
        mFilterOptionFragment.setTeacherFilter(mTeacherFilter);

        // The commit is asynchronous, so the panels are attached later, but setTeacherFilter has
        // already been applied to both instances.
        ft.commit();

        // initView reads mSearchOption through updateSearchOption and the header, so it must run
        // after the option is assembled. initAdapter must run before the list view gets mAdapter.
        initView();
        initAdapter();
        mSwipeRefresh.setProgressViewOffset(false, 0, (int) ScreenUtils.dipToPixel(getActivity(), 64));

        mListView.setAdapter(mAdapter);
        // Registering this as callback makes the first fetch use getSearchOption, which returns
        // mSearchOption.
        mCallback = this;

        mContainerView.findViewById(R.id.teacherList_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The back button sends the activity a synthetic back key-up, so it takes the
                    // same path as the hardware key.
                    getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            }
        });

        mContainerView.findViewById(R.id.teacherList_button_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launcherIntent = new Intent(getActivity(), MainActivity.class);
                // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and drops the
                // activities above it.
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launcherIntent);
            }
        });

        // Inside a MainActivityCallback host the home button is hidden. On the root fragment the
        // back button turns INVISIBLE, keeping its layout space.
        if (getActivity() instanceof CustomFragment.MainActivityCallback) {
            mContainerView.findViewById(R.id.teacherList_button_home).setVisibility(View.GONE);

            if (((CustomFragment.MainActivityCallback) getActivity()).isRootFragment(this)) {
                mContainerView.findViewById(R.id.teacherList_button_back).setVisibility(View.INVISIBLE);
            }
        }

        if (mCallback != null) {
            fetch(1, mCallback.getSearchOption(), true);
        }

        return mContainerView;
    }

    /**
     * The title is chosen by precedence: an explicit genre title, then the keyword, then the
     * textbook's category and title; otherwise the text is cleared.
     */
    private void updateHeaderTitle() {
        if (mHeaderTitle != null && !mHeaderTitle.equals("")) {
            mHeaderTitleView.setText(mHeaderTitle);

        } else if (mSearchOption != null && mSearchOption.getSearchText() != null && !mSearchOption.getSearchText().equals("")) {
            mHeaderTitleView.setText(getString(R.string.teacherSearch_header_keyword, mSearchOption.getSearchText()));

        } else if (mSearchOption != null && mSearchOption.getTextbook() != null) {
            mHeaderTitleView.setText(getString(R.string.textbook_title_course, mSearchOption.getTextbook().getCategoryName(), mSearchOption.getTextbook().getTitle()));

        } else {
            mHeaderTitleView.setText(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A new search happens only when the popup returns text different from the current text.
        // Null or identical text falls through to the superclass.
        if (requestCode == REQUEST_CODE_SEARCH_INPUT && resultCode == Activity.RESULT_OK) {
            String text = intent.getStringExtra("result_text");

            if (getActivity() != null && text != null && mSearchOption != null && !text.equals(mSearchOption.getSearchText())) {
                mSearchOption.setSearchText(text);
                updateHeaderTitle();
                fetch(1, mSearchOption, true);

            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The adapter is told it is paused, and onResume clears the flag.
        if (mAdapter instanceof TeacherListTopAdapter) {
            ((TeacherListTopAdapter) mAdapter).setIsPaused(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdapter instanceof TeacherListTopAdapter) {
            ((TeacherListTopAdapter) mAdapter).setIsPaused(false);
        }

        // Each teacher id liked or unliked elsewhere is passed to changeFavorite on return, so the
        // listed rows reflect those changes.
        for (Integer teacherId : UserDataManager.getInstance().getAddedLikeTeacherList()) {
            changeFavorite(teacherId, true);
        }

        for (Integer teacherId : UserDataManager.getInstance().getRemovedLikeTeacherList()) {
            changeFavorite(teacherId, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only Normal searches are saved, so a Reservation option never overwrites the stored one,
        // and nothing is saved when the "no_saved_search_option" genre option was given.
        if (mIsUsingSavedSearchOption && mSearchOption.getSearchType() == SearchOption.SearchType.Normal) {
            String searchOption = mSearchOption.buildSearchOption().toString();
            mPreferencesManager.setSearchOption(searchOption);
        }
    }

    /**
     * Intentionally left empty.
     */
    @Override
    public void updateFavoritesCategoryList() {

    }

    /**
     * The button references must be set before updateSearchOption writes their labels; the
     * superclass setup runs last.
     */
    @Override
    protected void initView() {
        updateHeaderTitle();

        mDayOptionButton = mContainerView.findViewById(R.id.teacherList_button_day);
        mDayOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDaySearchOption();
            }
        });

        mFilterOptionButton = mContainerView.findViewById(R.id.teacherList_button_filter);
        mFilterOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterSearchOption();
            }
        });

        mSortOptionButton = mContainerView.findViewById(R.id.teacherList_button_sort);
        mSortOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSortSearchOption();
            }
        });

        updateSearchOption();

        super.initView();
    }

    private void updateSearchOption() {
        if (getActivity() != null && isAdded()) {
            // A Reservation search shows its date and time range, with the end shown 5 minutes
            // (300,000 ms) before finishAt. A 10:00 to 10:30 window displays as ending at 10:25.
            if (mSearchOption.getSearchType() == SearchOption.SearchType.Reservation) {
                mDayOptionButton.setText(getString(R.string.teacherSearch_header_date_on,
                        AppDateUtils.getStringFromDate(mSearchOption.getBeginAt(), AppDateUtils.FORMAT_ID_MD),
                        AppDateUtils.getStringFromDate(mSearchOption.getBeginAt(), AppDateUtils.FORMAT_ID_HM),
                        AppDateUtils.getStringFromDate(AppDateUtils.addDate(mSearchOption.getFinishAt(), -5 * 60 * 1000), AppDateUtils.FORMAT_ID_HM)));
                mDayOptionButton.setChecked(true);

            } else {
                mDayOptionButton.setText(R.string.teacherSearch_header_date);
                mDayOptionButton.setChecked(false);
            }

            // The filter button shows how many filter values differ from the defaults and is
            // checked when that number is above zero.
            if (mSearchOption.getChangeDataCount() > 0) {
                mFilterOptionButton.setText(getString(R.string.teacherSearch_header_filter_on, mSearchOption.getChangeDataCount()));
                mFilterOptionButton.setChecked(true);

            } else {
                mFilterOptionButton.setText(R.string.teacherSearch_header_filter);
                mFilterOptionButton.setChecked(false);
            }

            final String[] sortArray = getResources().getStringArray(R.array.search_option_sort_list);
            // Sort values are 1-based while the label array is 0-based, so sort 1 shows
            // sortArray[0].
            mSortOptionButton.setText(sortArray[mSearchOption.getSort() - 1]);
        }
    }

    @Override
    protected void initAdapter() {
        // The adapter starts with an empty list and gets the list view and this fragment's child
        // manager, which it needs for its own rows.
        TeacherListTopAdapter adapter = new TeacherListTopAdapter(getActivity());
        adapter.setTeacherList(new ArrayList<Teacher>());
        adapter.setCallback(this);
        adapter.setAdapterViewList(mListView);
        adapter.setFragmentManager(getChildFragmentManager());
        mAdapter = adapter;
    }

    private void openSortSearchOption() {
        final String[] sortArray = getResources().getStringArray(R.array.search_option_sort_list);

        SelectDialogBuilder.createDialog(getCustomActivity(), null, sortArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog's index is 0-based, so picking the first entry stores sort 1,
                // matching the label lookup in updateSearchOption.
                mSearchOption.setSort(which + 1);
                updateSearchOption();
                fetch(1, mSearchOption, true);
            }
        }).show();
    }

    private void openFilterSearchOption() {
        if (mFilterOptionFragment != null) {
            mFilterOptionFragment.openSearchOption();
        }
    }

    private void openDaySearchOption() {
        if (mDayOptionFragment != null) {
            mDayOptionFragment.openSearchOption();
        }
    }

    /**
     * The incoming option replaces the current one outright, so the genre-index rule is applied
     * again before the fetch. The header title is not refreshed here.
     */
    @Override
    public void setSearchOption(SearchOption searchOption) {
        mSearchOption = searchOption;

        if (mGenreIndex == 1) {
            mSearchOption.setState(1);
        }

        fetch(1, mSearchOption, true);
        updateSearchOption();
    }

    @Override
    public SearchOption getSearchOption() {
        return mSearchOption;
    }

    @Override
    public void clearSearchOption() {
        // The option is reset and the labels refreshed, but no fetch is made.
        if (mSearchOption != null) {
            mSearchOption.clearAll();
            updateSearchOption();
        }
    }

    @Override
    public void clearSearchTeacherName() {
        if (mSearchOption != null) {
            mSearchOption.setSearchText(null);
            updateHeaderTitle();
        }
    }

    @Override
    public void selectTeacher(Teacher teacher, View clickedView) {
        if (teacher != null) {
            if (teacher.isAvatar()) {
                // An avatar counts as lecturing while preparing or in a lesson, and that flag goes
                // into the detail arguments.
                boolean isLecture = teacher.getState() == Teacher.State.PREPARING || teacher.getState() == Teacher.State.LESSON;

                AvatarDetailFragment fragment = new AvatarDetailFragment();
                // Passing this as block callback lets the detail screen report back through
                // onAvatarDisplayChanged.
                fragment.setAvatarBlockCallback(this);
                fragment.setArguments(AvatarDetailFragment.createArguments(teacher, false, mSearchOption != null ? mSearchOption.getTextbook() : null, isLecture));
                showFragment(fragment, clickedView, false);

            } else {
                TeacherDetailFragment fragment = new TeacherDetailFragment();
                fragment.setArguments(TeacherDetailFragment.createArguments(teacher, false, mSearchOption != null ? mSearchOption.getTextbook() : null));
                showFragment(fragment, clickedView, false);
            }
        }
    }

    @Override
    public boolean onPushBackKey() {
        // The back key closes the day panel first, then the filter panel. True means the key was
        // consumed; false leaves it to the caller.
        if (mDayOptionFragment != null && mDayOptionFragment.isOpen()) {
            mDayOptionFragment.closeSearchOption();
            return true;
        }

        if (mFilterOptionFragment != null && mFilterOptionFragment.isOpen()) {
            mFilterOptionFragment.closeSearchOption();
            return true;
        }

        return false;
    }

    @Override
    public void onScrollListStateChanged(int firstState, int secondState) {
        super.onScrollListStateChanged(firstState, secondState);

        // The adapter's error callback is set again on every scroll-state change before the states
        // are forwarded to it.
        if (mAdapter != null) {
            ((TeacherListTopAdapter) mAdapter).mCallbackError = this;
            ((TeacherListTopAdapter) mAdapter).onScrollStateChange(firstState, secondState);
        }
    }

    @Override
    public void onAvatarDisplayChanged(int displayId) {
        if (mAdapter != null) {
            ((TeacherListTopAdapter) mAdapter).removeTeacherById(displayId);
            // After the removal, a count of 1 is reported to the no-data view as 0; any other
            // count passes through unchanged.
            mNoDataView.updateDataCount(mAdapter.getCount() == 1 ? 0 : mAdapter.getCount());
        }
    }

    @Override
    public boolean isShowingSearchOptionView() {
        // The search option view is always reported as not showing.
        return false;
    }
}
