/*
 * Shows a teacher ranking for one ranking type and one half-month period, fetched from the
 * network. initViews seeds the shared SearchOption with the most recent ranking period and sets up
 * the views and adapter. The type spinner and the period dialog then change that same option and
 * call fetch again. fetch tags each request with a key built from type, year, month and half, and
 * drops replies whose key is no longer current. onResume replays favourite changes recorded in
 * UserDataManager onto the displayed cells.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.RankingDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class TeacherListRankingFragment extends TeacherListFragment
        implements TeacherListFragment.Callback, TeacherListTopAdapter.Callback, RankingDialogFragment.Callback {

    private Spinner mRankingSpinner;
    private TextView mRankingLogButton;
    private SearchOption mSearchOption;
    /**
     * Key of the one request whose reply may still update the list. The network callbacks compare
     * against it, so a reply for a selection that has since been replaced is ignored.
     */
    private String mLoadingKey;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainerView = inflater.inflate(R.layout.fragment_teacher_list_ranking, container, false);

        mNetworkHelper = new NetworkHelper(getActivity());
        mIsLoggedIn = NetworkHelper.isUserLoggedIn();

        // 検索オプションを作成
        mSearchOption = new SearchOption(SearchOption.SearchType.Ranking);
        // Calendar.MONTH is zero-based, so one is added to store months as 1 to 12; a calendar set
        // in March gives MONTH 2, stored as 3. The half is derived from the day of the month by
        // NetworkHelper.
        GregorianCalendar calendar = NetworkHelper.getCalendarForTheMostRecentlyRanking();
        mSearchOption.setRankingHalf(NetworkHelper.getRankingHalfFromDay(calendar.get(Calendar.DAY_OF_MONTH)));
        mSearchOption.setRankingYear(calendar.get(Calendar.YEAR));
        mSearchOption.setRankingMonth(calendar.get(Calendar.MONTH) + 1);
        // Type 1 matches the spinner's first entry, because the spinner maps position p to type p
        // + 1.
        mSearchOption.setRankingType(1);

        mPage = 0;
        initView();
        initAdapter();
        mListView.setAdapter(mAdapter);

        // 講師０人の場合の表示位置を変更
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mNoDataView.getLayoutParams();
        // The margin is given in dp and converted to pixels so the empty-list view sits at the
        // same visual offset on any screen density.
        params.topMargin = (int)ScreenUtils.dipToPixel(getActivity(), 128);

        // Moves the swipe-refresh indicator's resting position 64dp down.
        mSwipeRefresh.setProgressViewOffset(false, 0, (int)ScreenUtils.dipToPixel(getActivity(), 64));

        TextView titleTextView = mContainerView.findViewById(R.id.teacherList_actionBar_title);
        titleTextView.setText(getString(R.string.title_activity_ranking));

        mContainerView.findViewById(R.id.teacherList_button_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() != null) {
                            // Sends a synthetic back key-up to the activity instead of finishing
                            // it, so the activity's own back handling decides what happens.
                            getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        }
                    }
                });
        mContainerView.findViewById(R.id.teacherList_button_home)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });

        // Inside a host implementing MainActivityCallback the home button is hidden. Back is made
        // INVISIBLE rather than GONE when this is the root fragment, so the layout keeps its
        // space.
        if (getActivity() instanceof CustomFragment.MainActivityCallback)
        {
            mContainerView.findViewById(R.id.teacherList_button_home).setVisibility(View.GONE);
            if (((CustomFragment.MainActivityCallback)getActivity()).isRootFragment(this))
            {
                mContainerView.findViewById(R.id.teacherList_button_back).setVisibility(View.INVISIBLE);
            }
        }

        // mCallback is set to this in onResume, so when the view is first created it may still be
        // null and no fetch starts here.
        if (mCallback != null)
        {
            fetch(1, mCallback.getSearchOption(), true);
        }

        return mContainerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reassigned on every resume so that getSearchOption and fetch calls routed through the
        // callback reach this fragment.
        mCallback = this;

        // データを更新
        for (Integer id: UserDataManager.getInstance().getAddedLikeTeacherList())
        {
            changeFavorite(id, true);
        }
        for (Integer id: UserDataManager.getInstance().getRemovedLikeTeacherList())
        {
            changeFavorite(id, false);
        }
        changeTeacherVisibleCells();
    }

    @Override
    protected void initView() {
        super.initView();

        // super.initView runs first. When the fragment is detached, the rest is skipped because
        // the adapter and resources need a context.
        if (getActivity() == null) {
            return;
        }

        // 日付選択を表示するボタンを設定
        mRankingLogButton = mContainerView.findViewById(R.id.ranking_button_date);
        mRankingLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushRankingLogButton();
            }
        });

        mRankingSpinner = mContainerView.findViewById(R.id.ranking_spinner_type);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_simple_navy, getResources().getStringArray(R.array.ranking_option_type));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRankingSpinner.setAdapter(adapter);
        mRankingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions start at 0 and ranking types start at 1; position 0 selects
                // type 1.
                changeRankingType(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        updateRankingText();
    }

    @Override
    protected void initAdapter()
    {
        // Starts with an empty list, which the first successful fetch fills. Teacher taps come
        // back through this fragment as callback.
        TeacherListRankingAdapter adapter = new TeacherListRankingAdapter(getActivity());
        adapter.setTeacherList(new ArrayList<Teacher>());
        adapter.setFragmentManager(getChildFragmentManager());
        adapter.setCallback(this);
        adapter.setAdapterViewList(mListView);
        mAdapter = adapter;
    }

    @Override
    public void fetch(final int requestType, final SearchOption searchOption, final boolean showSwipeRefresh) {
        // Called before the views exist; nothing is requested, and only the refresh indicator is
        // cleared.
        if (mAdapter == null || mListView == null) {
            if (showSwipeRefresh) {
                updateRefresh(false);
            }
            return;
        }

        // A fetch for the same selection started while another is in flight is dropped, not
        // queued. Only the refresh indicator is cleared. A different selection replaces it.
        final String requestKey = searchOption.getRankingType() + "/" + searchOption.getRankingYear()
                + "/" + searchOption.getRankingMonth() + "/" + searchOption.getRankingHalf();
        if (mIsLoading && requestKey.equals(mLoadingKey))
        {
            if (showSwipeRefresh) {
                updateRefresh(false);
            }
            return;
        }
        // The key is recorded before the request goes out so that both callbacks can tell whether
        // they still belong to the current selection.
        mIsLoading = true;
        mLoadingKey = requestKey;

        if (showSwipeRefresh) {
            updateRefresh(true);
        }

        // NetworkHelperを使って講師一覧を取得.
        mNetworkHelper.requestTeacherRanking(
                searchOption.getRankingType(),
                searchOption.getRankingYear(),
                searchOption.getRankingMonth(),
                searchOption.getRankingHalf(),
                new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject jsonObject) {
                        // A stale reply leaves mIsLoading untouched, because the newer request
                        // still owns it.
                        if (!requestKey.equals(mLoadingKey)) {
                            return;
                        }
                        ArrayList<Teacher> teacherList = Teacher.createTeacherList(jsonObject, Teacher.DataType.Ranking);
                        setFetchData(teacherList, false, 1);

                        // ロード状態を更新
                        mIsLoading = false;
                        mIsNextLoading = false;

                        if (showSwipeRefresh) {
                            updateRefresh(false);
                        }
                    }

                    @Override
                    public void error(String code, String message) {
                        // Stale errors are ignored too, so no dialog appears for a selection the
                        // user has already left.
                        if (!requestKey.equals(mLoadingKey)) {
                            return;
                        }
                        mIsLoading = false;
                        mIsNextLoading = false;

                        if (showSwipeRefresh) {
                            updateRefresh(false);
                        }
                        // The dialog is shown after the flags are reset, so a retry with the same
                        // selection is not dropped as a duplicate.
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
        );
    }

    @Override
    public SearchOption getSearchOption()
    {
        return mSearchOption;
    }

    @Override
    public boolean isShowingSearchOptionView() {
        // The ranking screen never reports a search option view as shown.
        return false;
    }

    @Override
    public void selectTeacher(Teacher teacher, View teacherImageView) {
        TeacherDetailFragment teacherDetailFragment = new TeacherDetailFragment();
        // Passes the option's textbook, or null when there is no option.
        Bundle bundle = TeacherDetailFragment.createArguments(teacher, false,
                mSearchOption != null ? mSearchOption.getTextbook() : null);
        teacherDetailFragment.setArguments(bundle);
        showFragment(teacherDetailFragment, teacherImageView, false);
    }

    @Override
    public void updateFavoritesCategoryList() {

    }

    public void pushRankingLogButton() {
        RankingDialogFragment fragment = new RankingDialogFragment();
        Bundle bundle = new Bundle();
        // The dialog opens on the current period under the keys year, month and half; the chosen
        // period comes back through selectedPicker.
        bundle.putInt("year", mSearchOption.getRankingYear());
        bundle.putInt("month", mSearchOption.getRankingMonth());
        bundle.putInt("half", mSearchOption.getRankingHalf());
        fragment.setArguments(bundle);
        fragment.show(getChildFragmentManager(), "test");//ダイアログの表示
    }

    public void changeRankingType(int type) {
        // 取得対象のrankingを変更して再取得
        mSearchOption.setRankingType(type);
        // Changing the type changes the request key, so any reply still pending for the previous
        // type becomes stale and is discarded.
        fetch(1, mSearchOption, true);
    }

    @Override
    public void selectedPicker(int year, int month, int half) {
        // The shared option is updated before fetch reads it; the current list is redrawn now and
        // replaced when the new reply arrives.
        mSearchOption.setRankingYear(year);
        mSearchOption.setRankingMonth(month);
        mSearchOption.setRankingHalf(half);

        // 新しく再描画
        mAdapter.notifyDataSetChanged();
        mListView.invalidateViews();

        // The button label is refreshed before the fetch, so it shows the new period even if the
        // request fails.
        updateRankingText();
        fetch(1, mSearchOption, true);
    }

    @Override
    public void clearSearchOption()
    {
    }

    @Override
    public void clearSearchTeacherName()
    {
    }

    private void updateRankingText() {
        if (mRankingLogButton == null || mSearchOption == null) return;

        // The label is built by parsing year and month with the pattern "yyyy/M", formatting them
        // with the resource pattern, then replacing the "***" placeholder with the half's name.
        // Half 1 selects array index 0 and half 2 selects index 1.
        String[] halfStrings = getResources().getStringArray(R.array.ranking_option_half);
        Date date = AppDateUtils.getDateFromString(mSearchOption.getRankingYear() + "/" + mSearchOption.getRankingMonth(), "yyyy/M");
        String title = AppDateUtils.getStringFromDateWithFormat(date, getString(R.string.ranking_option_backlog_date));
        title = title.replace("***", halfStrings[mSearchOption.getRankingHalf() - 1]);

        mRankingLogButton.setText(title);
    }

    @Override
    public void onScrollListStateChanged(int firstVisibleItem, int visibleItemCount)
    {
        // The adapter is cast to TeacherListTopAdapter. On each scroll change its error callback
        // is set to this fragment before the visible range is forwarded.
        super.onScrollListStateChanged(firstVisibleItem, visibleItemCount);
        if (mAdapter != null)
        {
            ((TeacherListTopAdapter) mAdapter).mCallbackError = this;
            ((TeacherListTopAdapter) mAdapter).onScrollStateChange(firstVisibleItem, visibleItemCount);
        }
    }
}
