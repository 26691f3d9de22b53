/*
 * Shows the user's past lessons one month at a time, with a month picker in the list header. A
 * month-count request fills the month list; then the first page of lessons for the selected month
 * is fetched, and more pages load as the user scrolls. The lesson list and the month list share
 * one loading flag, mIsLoading, so that only one request runs at a time. The buttons on each row
 * open detail screens for the teacher, textbook, message and chat log. The rating button either
 * starts a review screen, and its result is written back into the row, or shows the saved review
 * comment.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonReviewActivity;
import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.CounselorDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookConfirmFragment;
import com.alnotra.alnotra.Model.LessonHistory;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selected row and the selected month are kept as indexes into the adapter and into
 * mMonthDataList. mPage holds the last page that loaded successfully.
 */
public class LessonHistoryListFragment extends CustomFragment {
  private NoDataView mNoDataView;
  private ArrayList<LessonHistoryMonth> mMonthDataList;
  private ArrayList<String> mMonthTitleList;
  private int mPage;
  private HistoryAdapter mAdapter;
  private ListView mListView;
  private boolean mIsLoading = false;
  private SwipeRefreshLayout mSwipeRefresh;
  private Spinner mMonthSpinner;
  private int mPrevMonthListSize;
  /**
   * Stays at -1 unless a rating tap is waiting for a review result. onActivityResult only applies
   * a result while this is not -1.
   */
  private int mSelectedPosition = -1;
  private int mSelectedMonthPosition;

  @Override
  protected void init() {
    super.init();
    // Resetting both month lists to empty here means the header code can read them before any
    // month data has arrived. Passing null skips the profile update.
    mShowFailedTimeZoneDialog = true;
    mPage = 1;
    mPrevMonthListSize = 0;
    if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
      UserDataManager.getInstance().requestFetchTimeZone(getCustomActivity().getNetworkHelper(), null);
    }
    createLessonHistoryCountList(null);
    fetchMonthData(true);
  }

  @Override
  protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.initViews(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(R.layout.fragment_simple_list, container, false);
    mListView = rootView.findViewById(R.id.listView);
    mSwipeRefresh = rootView.findViewById(R.id.swipeRefresh);
    mListView.setDivider(null);
    mAdapter = new HistoryAdapter(getCustomActivity());
    mListView.setAdapter(mAdapter);
    mNoDataView = rootView.findViewById(R.id.noDataView);
    mNoDataView.setButtonTitle(null);
    mNoDataView.setTitle(R.string.no_data_history_title);
    mNoDataView.setDetail(R.string.no_data_history_detail);
    mNoDataView.setIcon(getActivity(), R.drawable.ic_no_data_history);
    mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
    mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        fetchMonthData(true);
      }
    });
    setScrollableView(mListView);
    return rootView;
  }

  @Override
  protected void initActionBar(ViewGroup header) {
    super.initActionBar(header);
    if (mActionBarTitleView != null) {
      mActionBarTitleView.setText(R.string.study_row_lesson_history);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("alnotra", "onActivityResult : " + requestCode + ", " + resultCode);
    // The review result is copied into the existing LessonHistory in place, with no new request.
    // The position saved by onClickRating picks the row, and it is cleared afterwards so that a
    // later result cannot overwrite the same row.
    if (requestCode == CustomActivity.IntentCode.REVIEW_LESSON && resultCode == Activity.RESULT_OK && mSelectedPosition != -1) {
      int rating = data.getIntExtra("review_star_num", 0);
      String comment = data.getStringExtra("review_comment");
      LessonHistory.ReviewType reviewType = LessonHistory.ReviewType.fromId(data.getIntExtra("review_type", 0));
      Log.d("alnotra", "pos = " + mSelectedPosition + ", rating = " + rating);
      mAdapter.getItem(mSelectedPosition).setReview(rating);
      mAdapter.getItem(mSelectedPosition).setReviewDetail(comment);
      mAdapter.getItem(mSelectedPosition).setReviewType(reviewType);
      mSelectedPosition = -1;
      mAdapter.notifyDataSetChanged();
      mListView.invalidateViews();
    }
  }

  /**
   * Reloads only page 1 of the current month. It does not refresh the month counts;
   * pull-to-refresh does that through fetchMonthData.
   */
  @Override
  public void reload() {
    fetchListData(1);
  }

  @Override
  public void fetchNextPage() {
    super.fetchNextPage();
    // hasNext comes from the "has_next" flag of the last response. mPage only advances in the
    // success callback, so a failed page is requested again on the next scroll.
    if (mAdapter != null && mAdapter.hasNext()) {
      fetchListData(mPage + 1);
    }
  }

  private void fetchListData(final int page) {
    // Returns without queuing anything while another request is loading. The stale-month check in
    // the callback makes up for a month change that is dropped here.
    if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null || mIsLoading) {
      return;
    }
    // Needs a valid selected month. With an empty month list, nothing is requested.
    if (mMonthDataList == null || mMonthDataList.isEmpty() || mSelectedMonthPosition < 0 || mSelectedMonthPosition > mMonthDataList.size() - 1) {
      return;
    }
    mIsLoading = true;
    if(page == 1) { mSwipeRefresh.setRefreshing(true); }
    LessonHistoryMonth month = mMonthDataList.get(mSelectedMonthPosition);
    // Captures the month that this request is for, so that the callback can tell whether the user
    // picked another month while the request was running.
    final int monthPosition = mSelectedMonthPosition;

    Date fromDate = AppDateUtils.getDateFromString(String.format(Locale.US, "%1$d-%2$2d-01 00:00:00", month.getLessonYear(), month.getLessonMonth()));
    // Builds the first moment of the following month; December rolls over to month 1 of the next
    // year. For year Y and month 12, this gives year Y+1 and month 1. Subtracting 1000 ms then
    // gives 23:59:59 on the last day of month 12 of year Y.
    String toDateStr = String.format(Locale.US, "%1$d-%2$2d-01 00:00:00", month.getLessonYear() + (month.getLessonMonth() == 12 ? 1 : 0), month.getLessonMonth() == 12 ? 1 : month.getLessonMonth() + 1);
    // one second before the start of the next month
    Date toDate = AppDateUtils.addDate(AppDateUtils.getDateFromString(toDateStr), -1000);

    // Both bounds go through AppDateUtils.getJstDateFromTimeZone before they are sent.
    Date jstFromDate = AppDateUtils.getJstDateFromTimeZone(fromDate);
    Date jstToDate = AppDateUtils.getJstDateFromTimeZone(toDate);

    getCustomActivity().getNetworkHelper().requestLessonHistory(jstFromDate, jstToDate, page, new NetworkHelper.NetworkCallback() {
      @Override
      public void finish(JSONObject returnJson) {
        // The selection changed during the request, so this response belongs to another month. It
        // is dropped, and page 1 of the now-selected month is requested instead. The flag is
        // cleared first, because otherwise fetchListData would return early.
        if (monthPosition != mSelectedMonthPosition) {
          mIsLoading = false;
          fetchListData(1);
          return;
        }
        ArrayList<LessonHistory> list = LessonHistory.createLessonHistoryList(returnJson);
        if (page == 1) {
          // Page 1 replaces the adapter's list; later pages are appended. When the month at index
          // 0 has lessons, its first lesson date is stored as a ReproCustom date profile value.
          mAdapter.setLessonHistoryList(list);
          if (mSelectedMonthPosition == 0 && list.size() > 0) {
            ReproCustom.setDateUserProfile("最終受講日",list.get(0).getLessonDate());
          }
        } else {
          mAdapter.addLessonHistoryList(LessonHistory.createLessonHistoryList(returnJson));
        }
        // A missing "has_next" reads as false, which removes the loading footer row.
        mAdapter.setHasNext(returnJson.optBoolean("has_next"));
        mAdapter.notifyDataSetChanged();
        mListView.invalidateViews();
        mPage = page;
        mIsLoading = false;
        if (mSwipeRefresh.isRefreshing()) {
          mSwipeRefresh.setRefreshing(false);
        }
      }

      @Override
      public void error(String errorMessage, String json) {
        mIsLoading = false;
        if (mSwipeRefresh.isRefreshing()) {
          mSwipeRefresh.setRefreshing(false);
        }
        DialogUtils.showNetworkErrorDialog(getCustomActivity());
      }
    });
  }

  /**
   * Fetches the per-month lesson counts. When reloadList is true and at least one month exists, it
   * goes on to load page 1 of the selected month. The refresh spinner stays on until that second
   * request ends.
   */
  private void fetchMonthData(final boolean reloadList) {
    if (getCustomActivity() == null || mIsLoading) {
      return;
    }
    mIsLoading = true;
    mSwipeRefresh.setRefreshing(true);
    getCustomActivity().getNetworkHelper().requestLessonHistoryCount(new NetworkHelper.NetworkCallback() {
      @Override
      public void finish(JSONObject jsonObject) {
        // The flag is cleared before fetchListData is called; otherwise that call would see a load
        // in progress and do nothing.
        mIsLoading = false;
        // A missing "lessonCount" array gives null, and null leaves both month lists empty, which
        // shows the no-data view.
        createLessonHistoryCountList(jsonObject.optJSONArray("lessonCount"));
        mAdapter.notifyDataSetChanged();
        mListView.invalidateViews();
        if (mMonthDataList != null && mMonthDataList.size() != 0) {
          mNoDataView.updateDataCount(1);
          if (reloadList) {
            fetchListData(1);
          } else if (mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.setRefreshing(false);
          }
        } else {
          if (mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.setRefreshing(false);
          }
          mNoDataView.updateDataCount(0);
        }
      }

      @Override
      public void error(String errorMessage, String json) {
        mIsLoading = false;
        if (mSwipeRefresh.isRefreshing()) {
          mSwipeRefresh.setRefreshing(false);
        }
        DialogUtils.showNetworkErrorDialog(getCustomActivity());
      }
    });
  }

  /**
   * Rebuilds both month lists from scratch, so mMonthTitleList and mMonthDataList always have the
   * same length and order. The spinner and the selected index depend on this. Null entries in the
   * array are skipped. The sum of all monthly counts is stored as an integer profile value.
   */
  private void createLessonHistoryCountList(JSONArray lessonCountJson) {
    mMonthTitleList = new ArrayList<>();
    mMonthDataList = new ArrayList<>();
    if (lessonCountJson == null) {
      return;
    }
    int total_lesson_count=0;
    for (int i = 0; i < lessonCountJson.length(); i++) {
      if (!lessonCountJson.isNull(i)) {
        LessonHistoryMonth month = new LessonHistoryMonth(lessonCountJson.optJSONObject(i));
        total_lesson_count += month.getLessonCount();
        mMonthDataList.add(month);
        mMonthTitleList.add(month.getTitle());
      }
    }
    ReproCustom.setIntUserProfile("累計レッスン数", total_lesson_count);
  }

  /**
   * Every onClick handler takes an adapter position, not an index into the list: position 0 is the
   * header, so the lesson at list index i is at position i + 1.
   */
  private void onClickMessage(int pos, View view) {
    LessonHistory history = mAdapter.getItem(pos);
    MessageDetailFragment messageDetailFragment = new MessageDetailFragment();
    Bundle bundle = MessageDetailFragment.createArguments(history);
    messageDetailFragment.setArguments(bundle);
    showFragment(messageDetailFragment, view, false);
  }

  private void onClickTextBook(int pos, View view) {
    LessonHistory history = mAdapter.getItem(pos);
    TextBookConfirmFragment textBookConfirmFragment = new TextBookConfirmFragment();
    Bundle bundle = TextBookConfirmFragment.createArguments(-1, history.getTextBookName(), history.getTextBookUrl(), -1, 0, null, null, false);
    textBookConfirmFragment.setArguments(bundle);
    showFragment(textBookConfirmFragment, view, false);
  }

  private void onClickTeacher(int pos, View view) {
    LessonHistory history = mAdapter.getItem(pos);
    // The teacher kind selects the detail screen. An avatar opens its detail by avatar id, and a
    // counselor opens the counselor screen with no arguments. Any other teacher opens the teacher
    // detail screen built from the LessonHistory teacher.
    if (history.getTeacher().isAvatar()) {
      AvatarDetailFragment avatarDetailFragment = new AvatarDetailFragment();
      Bundle bundle = AvatarDetailFragment.createArguments(history.getTeacher().getAvatarId(), false, null);
      avatarDetailFragment.setArguments(bundle);
      showFragment(avatarDetailFragment, view, false);
    } else if (history.getTeacher().isCounselor()) {
      CounselorDetailFragment counselorDetailFragment = new CounselorDetailFragment();
      showFragment(counselorDetailFragment, view, false);
    } else {
      TeacherDetailFragment teacherDetailFragment = new TeacherDetailFragment();
      Bundle bundle = new Bundle();
      bundle = TeacherDetailFragment.createArguments(history.getTeacher());
      teacherDetailFragment.setArguments(bundle);
      showFragment(teacherDetailFragment, view, false);
    }
  }

  private void onClickChatLog(int pos, View view) {
    if (mAdapter == null) {
      return;
    }
    LessonHistory history = mAdapter.getItem(pos);
    if (history == null) {
      return;
    }
    ChatLogFragment chatLogFragment = new ChatLogFragment();
    Bundle bundle = ChatLogFragment.createArguments(history.getTeacher(), history.getChatHash());
    chatLogFragment.setArguments(bundle);
    showFragment(chatLogFragment, view, false);
  }

  /**
   * The position is saved before the review screen opens, so that onActivityResult can find the
   * row. An unreviewed lesson starts LessonReviewActivity. A reviewed lesson with a comment shows
   * that comment in a dialog. An empty comment, or the literal text "null", is treated as having
   * no comment, and nothing happens.
   */
  private void onClickRating(int pos) {
    LessonHistory history = mAdapter.getItem(pos);
    mSelectedPosition = pos;
    if (history.getReviewType() == LessonHistory.ReviewType.NoReview) {
      LessonReviewActivity.startLessonReviewActivity(this, history.getChatHash(), history.getTeacher().getId(), history.getTeacher().getName(), history.getTeacher().getIconImageUrl(), history.getTextBookName(), history.getTextBookIconImageUrl(), true, false);
    } else if (history.getReviewDetail() != null && !history.getReviewDetail().isEmpty() && !history.getReviewDetail().equals("null")) {
        new AlertDialog.Builder(getCustomActivity()).setMessage(history.getReviewDetail()).show();
    }
  }

  /**
   * Adapter position layout: position 0 is the month header, positions 1..n are the n lessons, and
   * position n + 1 is a loading row that exists only while hasNext is true. With 3 lessons and
   * hasNext true, getCount returns 5. Positions 1 to 3 map to list indexes 0 to 2, and position 4
   * is the loading row.
   */
  private class HistoryAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater = null;
    private ArrayList<LessonHistory> mLessonHistoryList = null;
    private boolean mHasNext;

    public HistoryAdapter(Context context) {
      this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.mHasNext = false;
      if (mLessonHistoryList == null) {
        this.mLessonHistoryList = new ArrayList<>();
      }
    }

    /**
     * Takes the caller's list without copying it, so later adds go into that same list.
     */
    public void setLessonHistoryList(ArrayList<LessonHistory> list) {
      this.mLessonHistoryList = list;
    }

    public void addLessonHistoryList(ArrayList<LessonHistory> list) {
      if (this.mLessonHistoryList != null) {
        this.mLessonHistoryList.addAll(list);
      } else {
        this.mLessonHistoryList = list;
      }
    }

    public void setHasNext(boolean hasNext) {
      this.mHasNext = hasNext;
    }

    public boolean hasNext() {
      return this.mHasNext;
    }

    /**
     * No row is clickable as a whole; taps only reach the buttons and text views that get
     * listeners in getView.
     */
    @Override
    public boolean isEnabled(int position) {
      return false;
    }

    @Override
    public int getCount() {
      if (this.mLessonHistoryList == null) {
        return 0;
      }
      // header row + items + loading row when more pages exist
      return this.mLessonHistoryList.size() + (mHasNext ? 1 : 0) + 1;
    }

    /**
     * Returns null for the footer position. Lesson positions are shifted down by one because of
     * the header row.
     */
    @Override
    public LessonHistory getItem(int pos) {
      if (pos > mLessonHistoryList.size()) {
        return null;
      }
      return this.mLessonHistoryList.get(pos - 1);
    }

    /**
     * Ids double as row-kind markers: -2 for the header, -1 for the footer, and the list index for
     * a lesson. getItemViewType maps these to types 1, 2 and 0.
     */
    @Override
    public long getItemId(int pos) {
      if (pos == 0) {
        return -2;
      }
      if (pos > mLessonHistoryList.size()) {
        return -1;
      }
      return (pos - 1);
    }

    @Override
    public int getViewTypeCount() {
      return 3;
    }

    @Override
    public int getItemViewType(int position) {
      if (getItemId(position) == -2) {
        return 1;
      }
      if (getItemId(position) == -1) {
        return 2;
      }
      return 0;
    }

    public View getFooterView(View view, ViewGroup parent) {
      if (view == null) {
        view = mLayoutInflater.inflate(R.layout.list_loading, parent, false);
      }
      return view;
    }

    /**
     * Builds the month header. The spinner adapter is rebuilt whenever the month list size differs
     * from mPrevMonthListSize. The stored selection is reapplied when the spinner shows a
     * different one and the index exists in the list. The summary line shows the selected month's
     * lesson count and total time.
     */
    private View getHeaderView(View view, ViewGroup parent) {
      if (view == null) {
        view = mLayoutInflater.inflate(R.layout.list_lesson_hitory_header, parent, false);
      }
      // mMonthSpinner is reassigned on every header bind, so the field always holds the spinner
      // from the most recent header view.
      mMonthSpinner = view.findViewById(R.id.lessonHistory_spinner_date);
      if (getCustomActivity() != null && mMonthDataList != null && mPrevMonthListSize != mMonthDataList.size()) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getCustomActivity(), R.layout.view_spinner_simple_navy, mMonthTitleList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMonthSpinner.setAdapter(adapter);
      }
      // The size check keeps setSelection from pointing past the end of a shorter month list.
      if (mMonthSpinner.getSelectedItemPosition() != mSelectedMonthPosition && (mMonthDataList.size() > mSelectedMonthPosition)) {
        mMonthSpinner.setSelection(mSelectedMonthPosition);
      }
      mMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // The spinner also reports the current selection when it is bound, and this check turns
          // that report into a no-op. A real change clears the rows at once and then loads page 1
          // of the new month.
          if (mSelectedMonthPosition != position) {
            mSelectedMonthPosition = position;
            mAdapter.setLessonHistoryList(new ArrayList<LessonHistory>());
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
            fetchListData(1);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
      if (mMonthDataList.size() > 0) {
        LessonHistoryMonth month = mMonthDataList.get(mSelectedMonthPosition);
        // The total time is in milliseconds and is split into whole hours and the remaining
        // minutes. For example, 5,400,000 ms gives 1 hour and 30 minutes.
        int hours = (int) (month.getLessonTime() / (1000 * 60 * 60));
        int minutes = (int) ((month.getLessonTime() / (1000 * 60)) % 60);
        TextView countTextView = view.findViewById(R.id.lessonHistory_text_count);
        countTextView.setText(getString(R.string.lesson_history_lesson_count, month.getLessonCount(), hours, minutes));
      } else {
        TextView countTextView = view.findViewById(R.id.lessonHistory_text_count);
        countTextView.setText(null);
      }

      return view;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent){
      final ViewHolder holder;
      // Returns the recycled view unchanged once the fragment has no activity, because the
      // resources and images used below need one.
      if (getActivity() == null) {
        return view;
      }
      if (this.getItemViewType(pos) == 1) {
        return getHeaderView(view, parent);
      }
      if (this.getItemViewType(pos) == 2) {
        return getFooterView(view, parent);
      }
      // The ViewHolder is created only when a new row is inflated; recycled rows reuse the holder
      // stored in their tag. The header and footer return earlier, so only lesson rows reach here.
      final LessonHistory history = getItem(pos);
      if (view == null) {
        view = mLayoutInflater.inflate(R.layout.list_lesson_history, parent, false);
        holder = new ViewHolder();
        holder.lessonDateView = view.findViewById(R.id.history_text_date);
        holder.lessonTypeView = view.findViewById(R.id.history_text_type);
        holder.lessonIdView = view.findViewById(R.id.history_text_id);
        holder.teacherButton = view.findViewById(R.id.history_button_teacher);
        holder.teacherNameView = view.findViewById(R.id.history_text_teacherName);
        holder.teacherImageView = view.findViewById(R.id.history_image_teacherIcon);
        holder.textBookButton = view.findViewById(R.id.history_button_textbook);
        holder.textBookNameView = view.findViewById(R.id.history_text_textBookTitle);
        holder.textBookImageView = view.findViewById(R.id.history_image_textbook);
        holder.messageView = view.findViewById(R.id.history_text_message);
        holder.chatLogView = view.findViewById(R.id.history_text_chatLog);
        holder.lessonRatingBar = view.findViewById(R.id.history_rating_star);
        holder.lessonRatingDisabledBar = view.findViewById(R.id.history_rating_star_disabled);
        holder.ratingButton = view.findViewById(R.id.history_button_rating);
        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }

      if (history != null && !isDetached()) {
        holder.lessonDateView.setText(AppDateUtils.getStringFromDate(history.getLessonDate(), AppDateUtils.FORMAT_ID_YMDEHM));
        String[] arr = getResources().getStringArray(R.array.lesson_history_type);
        // The lesson type is used directly as an index into the string array. TYPE_NORMAL selects
        // the "now" icon, and TYPE_RESERVATION selects the orange background; every other type
        // gets the reservation icon and the blue background.
        holder.lessonTypeView.setText(arr[history.getType()]);
        Drawable d = ActivityCompat.getDrawable(getCustomActivity(), history.getType() == LessonHistory.TYPE_NORMAL ? R.drawable.ic_text_lesson_now : R.drawable.ic_text_lesson_reservation);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        holder.lessonTypeView.setCompoundDrawables(d, null, null, null);
        holder.lessonTypeView.setBackgroundResource(history.getType() == LessonHistory.TYPE_RESERVATION ? R.drawable.button_common_orange : R.drawable.button_common_blue);
        String id = history.getLessonNumber();
        if (id != null) {
          holder.lessonIdView.setVisibility(View.VISIBLE);
          holder.lessonIdView.setText(getResources().getString(R.string.item_lesson_id, history.getLessonNumber()));
        } else {
          holder.lessonIdView.setVisibility(View.GONE);
        }
        if (history.getTeacher() != null) {
          holder.teacherNameView.setText(history.getTeacher().getName());
          NetworkHelper.loadCacheableImage(getCustomActivity(), history.getTeacher().getIconImageUrl(), holder.teacherImageView);
          if (history.getTeacher().isCounselor()) { ReproCustom.setStringUserProfile("カウンセリング受講の有無", "有り"); }
        }
        holder.textBookNameView.setText(history.getTextBookCategoryName() + "\n" + history.getTextBookName());
        holder.lessonRatingBar.setRating(history.getReview());
        // For a review period that has ended, or a lesson marked with trouble, the normal rating
        // bar is made INVISIBLE, so its space is kept, and the disabled bar is shown in its place.
        // Otherwise the disabled bar is GONE.
        boolean shouldBeDisabled = history.getReviewType() == LessonHistory.ReviewType.PeriodEnd || history.getReviewType() == LessonHistory.ReviewType.HasTrouble;
        holder.lessonRatingBar.setVisibility(shouldBeDisabled ? View.INVISIBLE : View.VISIBLE);
        holder.lessonRatingDisabledBar.setVisibility(shouldBeDisabled ? View.VISIBLE : View.GONE);
        if (history.getTeacher() != null && history.getTeacher().isCounselor()) {
          ReproCustom.setStringUserProfile("カウンセリング受講の有無", "有り");
        }
        // These enabled states are posted to each view's queue, so they are applied after getView
        // returns, not during the bind.
        holder.messageView.post(new Runnable() {
          @Override
          public void run() {
            holder.messageView.setEnabled(history.hasMessage());
          }
        });
        holder.chatLogView.post(new Runnable() {
          @Override
          public void run() {
            holder.chatLogView.setEnabled(history.hasChatLog());
          }
        });
        holder.ratingButton.setEnabled(history.isReviewButtonEnabled());
        // Listeners are set again on every bind, so each one captures this call's position. A
        // recycled view therefore never keeps a handler for a row it no longer shows.
        holder.messageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onClickMessage(pos, v);
          }
        });
        holder.textBookButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onClickTextBook(pos, v);
          }
        });
        holder.teacherButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onClickTeacher(pos, v);
          }
        });
        holder.chatLogView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onClickChatLog(pos, v);
          }
        });
        holder.ratingButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onClickRating(pos);
          }
        });
        // The teacher button is enabled only when the lesson is neither blocked nor has its
        // teacher disabled.
        holder.teacherButton.setEnabled(!history.isBlocked() && !history.isDisableTeacher());
        holder.textBookButton.setEnabled(!history.isDisableTextbook());
        NetworkHelper.loadCacheableImage(getCustomActivity(), history.getTextBookIconImageUrl(), holder.textBookImageView, (int)(ScreenUtils.dipToPixel(getActivity(), 4)), R.drawable.img_no_image_textbook);
      }

      return view;
    }

  }

  private static class ViewHolder {
    TextView lessonDateView;
    TextView lessonTypeView;
    TextView lessonIdView;
    View teacherButton;
    TextView teacherNameView;
    ImageView teacherImageView;
    View textBookButton;
    TextView textBookNameView;
    ImageView textBookImageView;
    TextView messageView;
    TextView chatLogView;
    RatingBar lessonRatingBar;
    View lessonRatingDisabledBar;
    View ratingButton;
  }

  /**
   * Holds one month of counts, parsed from a "time" value in yyyy/MM form together with "count"
   * and "total_lesson_time". The constructor returns early when the fragment is not attached,
   * because getString needs a context. Such a month has a null date and title and a count of 0.
   */
  private class LessonHistoryMonth {
    private Date mLessonDate;
    private int mLessonCount;
    private long mLessonTime;
    private String mTitle;

    private LessonHistoryMonth(JSONObject json) {
      if (getActivity() == null || !isAdded()) {
        return;
      }
      String yearMonth = json.optString("time");
      mLessonDate = AppDateUtils.getDateFromString(yearMonth, "yyyy/MM");
      mLessonCount = json.optInt("count", 0);
      mLessonTime = json.optLong("total_lesson_time", 0);
      if (mLessonDate != null) {
        // The title comes from a resource date pattern, with its "***" marker replaced by the
        // formatted lesson count.
        mTitle = AppDateUtils.getStringFromDateWithFormat(mLessonDate, getString(R.string.lesson_history_month_title)).replace("***", getString(R.string.common_number_int, mLessonCount));
      }
    }

    private Date getLessonDate() { return mLessonDate; }

    /**
     * The year and month are read back as numbers by formatting the stored date; a month with no
     * date gives 0 for both.
     */
    private int getLessonYear() { return mLessonDate != null ? Integer.parseInt(AppDateUtils.getStringFromDateWithFormat(mLessonDate, "yyyy")) : 0; }

    private int getLessonMonth() { return mLessonDate != null ? Integer.parseInt(AppDateUtils.getStringFromDateWithFormat(mLessonDate, "MM")) : 0; }

    private int getLessonCount() {
      return mLessonCount;
    }

    private long getLessonTime() {
      return mLessonTime;
    }

    private String getTitle() {
      return mTitle;
    }
  }
}
