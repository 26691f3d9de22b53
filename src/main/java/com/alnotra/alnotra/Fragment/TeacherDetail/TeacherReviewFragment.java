/*
 * Shows a paged list of reviews for one teacher or counselor, with a sort order and, for a
 * logged-in user, a switch that limits the list to that user's own reviews. initViews rebuilds a
 * Teacher from the Bundle made by createArgument, wires the refresh gesture, the no-data view, the
 * sort picker and the switch to fetch, then loads page 1. fetch allows one request at a time,
 * files each reply on the Teacher under the filter that was active when it was sent, and points
 * ReviewAdapter at the matching list. The adapter adds a loading footer row while more pages
 * exist, and fetchNextPage asks for the page after mPage. Each row can toggle a good vote through
 * sendVote and switch between the original and a translated text, which is fetched once and then
 * kept on the review.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TeacherReview;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class TeacherReviewFragment extends CustomFragment {

    /**
     * Given the adapter's row count after each reply or ordinary error; tapping it reloads page 1.
     */
    private NoDataView mNoDataView;
    /**
     * Built from the arguments in initViews and kept for the fragment's life, so both review lists
     * and their has_next flags survive between requests.
     */
    private Teacher mTeacher;
    private ListView mListView;
    private SwipeRefreshLayout mLoadingView;
    private ReviewAdapter mAdapter;

    /**
     * This and mListTypeSwitch stay null when the user is not logged in, because the header
     * holding them is only inflated then.
     */
    private TextView mReviewListSort;
    private SwitchCompat mListTypeSwitch;
    /**
     * The live switch state; reply callbacks compare it with the value captured at request time.
     */
    private boolean mIsOnlyMine;

    /**
     * Last page that loaded successfully. It is only set in a success callback, so after a failed
     * page load fetchNextPage asks for the same page again.
     */
    private int mPage;
    /**
     * Index into review_sort_options, also sent to the server as the sort parameter; 0 selects the
     * first option.
     */
    private int mSortOrder = 0;
    private boolean mLoading = false;

    /**
     * The keys must match the ones read in initViews; a missing key reads back there as 0, or null
     * for the name.
     */
    public static Bundle createArgument(int teacherId, String teacherName, int reviewCount, int myReviewCount) {
        Bundle bundle = new Bundle();

        bundle.putInt("teacher_id", teacherId);
        bundle.putString("teacher_name", teacherName);
        bundle.putInt("comment_count", reviewCount);
        bundle.putInt("self_comment_count", myReviewCount);

        return bundle;
    }

    public static Bundle createArgument(Teacher teacher) {
        return TeacherReviewFragment.createArgument(teacher.getId(), teacher.getEnglishName(), teacher.getCommentCount(), teacher.getSelfCommentCount());
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_review, container, false);
        mListView = view.findViewById(R.id.listView);

        // Without arguments the Teacher keeps whatever values its constructor gives.
        Bundle args = this.getArguments();
        DebugLog.d("getArguments: " + args);
        mTeacher = new Teacher();

        if (args != null) {
            mTeacher.setId(args.getInt("teacher_id", 0));
            mTeacher.setEnglishName(args.getString("teacher_name"));
            mTeacher.setCommentCount(args.getInt("comment_count", 0));
            mTeacher.setSelfCommentCount(args.getInt("self_comment_count", 0));
        }

        mAdapter = new ReviewAdapter(getActivity());
        // An empty list, so the adapter has a list to read before the first reply arrives.
        mAdapter.setReviewList(new ArrayList<TeacherReview>());

        // Only a logged-in user gets the filter switch and sort picker; otherwise the blocks below
        // are skipped and the list shows all reviews in sort order 0.
        if (NetworkHelper.isUserLoggedIn()) {
            View headerView = inflater.inflate(R.layout.list_review_header, mListView, false);
            mListTypeSwitch = headerView.findViewById(R.id.teacherDetail_review_switch);
            mReviewListSort = headerView.findViewById(R.id.teacherDetail_review_sort);
            mListView.addHeaderView(headerView);
        }

        mIsOnlyMine = false;
        if (mListTypeSwitch != null) {
            // The count comes from the arguments and is not refreshed after later loads.
            mListTypeSwitch.setText(getString(R.string.teacher_detail_review_mine_switch, mTeacher.getSelfCommentCount()));
            mListTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mIsOnlyMine = isChecked;
                    // Restarts from page 1 so the new filter does not append to the other list's
                    // pages.
                    fetch(1, mSortOrder, true);
                }
            });
        }

        if (mReviewListSort != null) {
            mReviewListSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] items = getResources().getStringArray(R.array.review_sort_options);
                    // The chosen index comes back through mReviewSortClickListener.
                    SelectDialogBuilder.createDialog(
                            getCustomActivity(),
                            null,
                            items,
                            mReviewSortClickListener
                    ).show();
                }
            });
            String[] items = getResources().getStringArray(R.array.review_sort_options);
            // The label starts at mSortOrder, which is 0 on first inflation, so the array needs at
            // least one entry.
            mReviewListSort.setText(items[mSortOrder]);
        }

        // The header view was added above, before the adapter was set, which older ListView
        // versions require.
        mListView.setAdapter(mAdapter);
        mLoadingView = view.findViewById(R.id.swipeRefresh);
        mLoadingView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetch(1, mSortOrder, true);
            }
        });

        setScrollableView(mListView);

        mNoDataView = view.findViewById(R.id.noDataView);
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetch(1, mSortOrder, true);
            }
        });

        // First load: page 1 with the refresh spinner shown.
        fetch(1, mSortOrder, true);

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup customActionBarContainer) {
        super.initActionBar(customActionBarContainer);

        // The title needs the teacher name that initViews read from the arguments.
        if (customActionBarContainer != null) {
            mActionBarTitleView.setText(getString(R.string.activity_title_review, mTeacher.getEnglishName()));
        }
    }

    @Override
    public void fetchNextPage() {
        super.fetchNextPage();
        // Loads only when the last reply said has_next; for example, after page 3 it asks for page
        // 4. No spinner is shown because the footer row already shows loading.
        if (mAdapter.hasNext()) {
            fetch(mPage + 1, mSortOrder, false);
        }
    }

    private void fetch(int page, int sort, final boolean showSwipeRefresh) {
        // Only one request runs at a time. A call made while another is in flight is dropped, not
        // queued, so a refresh or sort change during loading is lost; a switch toggle is caught up
        // once a successful reply arrives. mLoading is
        // cleared in both finish and error, and every callback path must keep doing so or paging
        // stops for good.
        if ( mTeacher == null || mLoading || getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            return;
        }

        // Set before the request, and cleared in every callback below, so the guard above drops
        // overlapping calls.
        mLoading = true;
        if (showSwipeRefresh) {
            mLoadingView.setRefreshing(true);
        }

        // Captured because the switch can be toggled while the request runs; mIsOnlyMine at this
        // instant is what the request sends.
        final boolean onlyMine = mIsOnlyMine;
        // Counselors use a separate request that takes no teacher id; the reply is handled the
        // same way in both branches.
        if (mTeacher.isCounselor()) {
            getCustomActivity().getNetworkHelper().requestCounselorReview(page, sort, mIsOnlyMine, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject response) {
                    if (showSwipeRefresh) {
                        mLoadingView.setRefreshing(false);
                    }

                    // The reviews array of the reply is turned into TeacherReview models.
                    ArrayList<TeacherReview> list = TeacherReview.getTeacherReviews(response.optJSONArray("reviews"));
                    // The Teacher keeps separate lists and has_next flags for the user's own
                    // reviews and for all reviews. The flag as it was when the request was sent
                    // picks which pair is updated and handed to the adapter.
                    if (onlyMine) {
                        mTeacher.setMyReviewsHasNext(response.optBoolean("has_next"));
                        // Page 1 replaces the stored list (first load, refresh, sort change or
                        // switch toggle), and any later page is appended to it.
                        if (page == 1) {
                            mTeacher.setMyReviews(list);
                        } else {
                            mTeacher.addMyReviews(list);
                        }
                        mAdapter.setHasNext(mTeacher.myReviewsHasNext());
                        // The adapter gets the Teacher's list itself, so later appends show up
                        // after notifyDataSetChanged.
                        mAdapter.setReviewList(mTeacher.getMyReviews());
                    } else {
                        mTeacher.setReviewsHasNext(response.optBoolean("has_next"));
                        if (page == 1) {
                            mTeacher.setReviews(list);
                        } else {
                            mTeacher.addReviews(list);
                        }
                        mAdapter.setHasNext(mTeacher.reviewsHasNext());
                        mAdapter.setReviewList(mTeacher.getReviews());
                    }
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();

                    // mPage advances only here, after a successful reply.
                    mPage = page;
                    // Cleared before the catch-up fetch below; otherwise that call would hit the
                    // loading guard and be dropped.
                    mLoading = false;
                    mNoDataView.updateDataCount(mAdapter.getCount());
                    // The switch changed while this request was in flight, so page 1 is reloaded
                    // under the current filter.
                    if (onlyMine != mIsOnlyMine) {
                        fetch(1, mSortOrder, true);
                    }
                }

                @Override
                public void error(String code, String message) {
                    if (showSwipeRefresh) {
                        mLoadingView.setRefreshing(false);
                    }

                    // Cleared first, so the list can load again whichever error branch runs.
                    mLoading = false;
                    // For these two codes the teacher cannot be shown; pressing OK and cancelling
                    // the dialog both lead to the same backFragment call.
                    if ((code.equals("teacher_not_available") || code.equals("missing_teacher")) && getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.common_error).setMessage(R.string.dialog_blocked_by_teacher_message)
                                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mMainActivityCallback != null) {
                                            mMainActivityCallback.backFragment(2, true);
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (mMainActivityCallback != null) {
                                            mMainActivityCallback.backFragment(2, true);
                                        }
                                    }
                                })
                                .show();
                    } else {
                        // Any other error keeps the rows already loaded and only updates the
                        // no-data view.
                        DialogUtils.showNetworkErrorDialog(getActivity());
                        mNoDataView.updateDataCount(mAdapter.getCount());
                    }

                }
            });
        } else {
            // Same reply and error handling as the counselor branch, but the request names the
            // teacher by id. A change to one branch's callbacks needs the same change in the
            // other.
            getCustomActivity().getNetworkHelper().requestTeacherReview(mTeacher.getId(), page, sort, mIsOnlyMine, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject response) {
                    if (showSwipeRefresh) {
                        mLoadingView.setRefreshing(false);
                    }

                    ArrayList<TeacherReview> list = TeacherReview.getTeacherReviews(response.optJSONArray("reviews"));
                    if (onlyMine) {
                        mTeacher.setMyReviewsHasNext(response.optBoolean("has_next"));
                        if (page == 1) {
                            mTeacher.setMyReviews(list);
                        } else {
                            mTeacher.addMyReviews(list);
                        }
                        mAdapter.setHasNext(mTeacher.myReviewsHasNext());
                        mAdapter.setReviewList(mTeacher.getMyReviews());
                    } else {
                        mTeacher.setReviewsHasNext(response.optBoolean("has_next"));
                        if (page == 1) {
                            mTeacher.setReviews(list);
                        } else {
                            mTeacher.addReviews(list);
                        }
                        mAdapter.setHasNext(mTeacher.reviewsHasNext());
                        mAdapter.setReviewList(mTeacher.getReviews());
                    }
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();

                    mPage = page;
                    mLoading = false;
                    mNoDataView.updateDataCount(mAdapter.getCount());
                    if (onlyMine != mIsOnlyMine) {
                        fetch(1, mSortOrder, true);
                    }
                }

                @Override
                public void error(String code, String message) {
                    if (showSwipeRefresh) {
                        mLoadingView.setRefreshing(false);
                    }

                    mLoading = false;
                    if ((code.equals("teacher_not_available") || code.equals("missing_teacher")) && getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.common_error).setMessage(R.string.dialog_blocked_by_teacher_message)
                                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mMainActivityCallback != null) {
                                            mMainActivityCallback.backFragment(2, true);
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (mMainActivityCallback != null) {
                                            mMainActivityCallback.backFragment(2, true);
                                        }
                                    }
                                })
                                .show();
                    } else {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                        mNoDataView.updateDataCount(mAdapter.getCount());
                    }

                }
            });
        }
    }

    /**
     * which is the position tapped in the sort dialog. This listener is only reached through the
     * dialog opened from mReviewListSort, so that view is non-null here. A new sort reloads from
     * page 1.
     */
    private DialogInterface.OnClickListener mReviewSortClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String[] items = getResources().getStringArray(R.array.review_sort_options);
            mSortOrder = which;
            mReviewListSort.setText(items[which]);
            fetch(1, mSortOrder, true);
        }
    };

    /**
     * Rows are review rows (type 0) for each review in the list, plus one trailing footer row
     * (type 1) while mHasNext is true.
     */
    protected class ReviewAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;
        private ArrayList<TeacherReview> mReviewList;
        /**
         * Mirrors the has_next flag of whichever list is set; fetchNextPage reads it through
         * hasNext.
         */
        private boolean mHasNext;
        private Context mContext;

        public ReviewAdapter(Context context) {
            this.mContext = context;
            this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mHasNext = false;
        }

        public void setHasNext(boolean hasNext) {
            mHasNext = hasNext;
        }

        public boolean hasNext() {
            return mHasNext;
        }

        public void setReviewList(ArrayList<TeacherReview> reviewList) {
            // Keeps the reference it is given, so it shares the list with the Teacher.
            this.mReviewList = reviewList;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row reacts to taps as a whole; the vote and translate buttons inside a row still
            // get their own clicks.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getItemViewType returns.
            return 2;
        }

        @Override
        public int getCount() {
            // For example, 20 loaded reviews with has_next true give 21 rows, the last being the
            // footer.
            return (mReviewList != null ? mReviewList.size() : 0) + (mHasNext ? 1 : 0);
        }

        @Override
        public TeacherReview getItem(int position) {
            // Positions at or past the list size are the footer and have no review.
            if (position >= mReviewList.size()) {
                return null;
            }
            return mReviewList.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (position >= mReviewList.size()) {
                // -1 marks the footer position; getItemViewType relies on this.
                return -1;
            }
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemId(position) != -1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // The footer row is returned before any review lookup, since getItem gives null there.
            if (type == 1) {
                return getFooterView(convertView, parent);
            }

            ViewHolder holder;
            final TeacherReview review = getItem(position);
            // A new row inflates the layout and caches its child views in a ViewHolder; a recycled
            // row reuses that holder.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_review, parent, false);

                holder = new ViewHolder();
                holder.messageView = convertView.findViewById(R.id.reviewList_textView_message);
                holder.dateView = convertView.findViewById(R.id.reviewList_textView_date);
                holder.ratingBar = convertView.findViewById(R.id.reviewList_ratingBar);
                holder.translateButton = convertView.findViewById(R.id.reviewList_button_translate);
                holder.goodButton = convertView.findViewById(R.id.reviewList_button_good);
                holder.goodCount = convertView.findViewById(R.id.reviewList_good_count);

                // The vote controls are hidden only when a row is inflated while logged out.
                if (!NetworkHelper.isUserLoggedIn()) {
                    holder.goodButton.setVisibility(View.GONE);
                    holder.goodCount.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is rebound from the review, so a recycled row shows this review's state
            // and not the previous one's.
            holder.messageView.setText(review.isShowingTranslateMessage() ? review.getTranslateMessage() : review.getMessage());
            holder.dateView.setText(AppDateUtils.getStringFromDate(review.getDate(), AppDateUtils.FORMAT_ID_YMD));
            holder.ratingBar.setRating(review.getRate());

            holder.translateButton.setEnabled(true);
            // The tag records which review the row currently shows. The translate callbacks
            // compare against it so a late reply does not write into a row that has since been
            // recycled for another review.
            holder.translateButton.setTag(review);
            holder.translateButton.setText(review.isShowingTranslateMessage() ? R.string.common_show_original : R.string.common_translate);

            // A count of 0 shows as blank rather than "0".
            holder.goodCount.setText(review.getGoodCount() == 0 ? "" : String.valueOf(review.getGoodCount()));
            // thumb state: 0 = not voted, 2 = voted good
            holder.goodButton.setChecked(review.getThumbState() == 2);

            // A final copy of the holder, so the click listeners below can reach it.
            final ViewHolder holder1 = holder;
            holder.goodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count and state change locally right away, without waiting for the vote
                    // reply. For example, a count of 3 shows 4 after voting and 3 again after
                    // unvoting. A thumb state other than 0 or 2 matches neither branch and nothing
                    // happens.
                    if (review.getThumbState() == 0) {
                        sendVote(2, review.getReviewId());
                        review.setGoodCount(review.getGoodCount() + 1);
                        review.setThumbState(2);
                        holder1.goodCount.setText(String.valueOf(review.getGoodCount()));
                    } else if (review.getThumbState() == 2) {
                        sendVote(0, review.getReviewId());
                        // Unchecked by hand, because a RadioButton does not uncheck itself when
                        // clicked while already checked.
                        holder1.goodButton.setChecked(false);
                        review.setGoodCount(review.getGoodCount() - 1);
                        review.setThumbState(0);
                        holder1.goodCount.setText(review.getGoodCount() == 0 ? "" : String.valueOf(review.getGoodCount()));
                    }
                }
            });

            holder.translateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row shows the translation, shows the cached translation, or requests one,
                    // in that order of checks.
                    if (review.isShowingTranslateMessage()) {
                        holder1.messageView.setText(review.getMessage());
                        review.setIsShowingTranslateMessage(false);
                        holder1.translateButton.setText(R.string.common_translate);
                    } else {
                        // A translation already stored on the review is reused without a new
                        // request.
                        if (review.getTranslateMessage() != null) {
                            holder1.messageView.setText(review.getTranslateMessage());
                            review.setIsShowingTranslateMessage(true);
                            holder1.translateButton.setText(R.string.common_show_original);
                        } else if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                            holder1.translateButton.setText(R.string.common_translation_in_progress);
                            // Disabled while the request runs, so repeated taps cannot send
                            // duplicate requests.
                            holder1.translateButton.setEnabled(false);
                            getCustomActivity().getNetworkHelper().requestTranslate(review.getMessage(), "", "detail_page", review.getReviewId(), new NetworkHelper.NetworkCallback() {
                                @Override
                                public void finish(JSONObject response) {
                                    // The review is always updated, but the row's views are
                                    // touched only if the row still shows this review.
                                    boolean sameRow = holder1.translateButton.getTag() == review;
                                    if (sameRow) {
                                        holder1.translateButton.setEnabled(true);
                                    }
                                    // A reply without translated set is handled like a failure:
                                    // the original text stays and an error dialog is shown.
                                    if (response.optBoolean("translated")) {
                                        review.setTranslateMessage(response.optString("phrase"));
                                        review.setIsShowingTranslateMessage(true);
                                        if (sameRow) {
                                            holder1.messageView.setText(response.optString("phrase"));
                                            holder1.translateButton.setText(R.string.common_show_original);
                                        }
                                    } else {
                                        review.setIsShowingTranslateMessage(false);
                                        if (sameRow) {
                                            holder1.translateButton.setText(R.string.common_translate);
                                        }
                                        if (getActivity() != null) {
                                            DialogUtils.showNetworkErrorDialog(getActivity());
                                        }
                                    }
                                }

                                @Override
                                public void error(String code, String message) {
                                    // The review goes back to showing its original text, and the
                                    // button is reset only if the row still shows this review.
                                    review.setIsShowingTranslateMessage(false);
                                    if (holder1.translateButton.getTag() == review) {
                                        holder1.translateButton.setEnabled(true);
                                        holder1.translateButton.setText(R.string.common_translate);
                                    }
                                    if (getActivity() != null) {
                                        DialogUtils.showNetworkErrorDialog(getActivity());
                                    }
                                }
                            });
                        }
                    }
                }
            });

            return convertView;
        }

        public View getFooterView(View convertView, ViewGroup parent) {
            // Recycled footer views are reused as they are, since the footer has nothing to bind.
            if (convertView == null) {
                return mLayoutInflater.inflate(R.layout.list_loading, parent, false);
            }
            return convertView;
        }
    }

    /**
     * voteType is 2 to vote good or 0 to withdraw, as passed by the row's click handler. A
     * progress dialog stays up until the reply or error arrives.
     */
    private void sendVote(final int voteType, int id) {
        final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        getCustomActivity().getNetworkHelper().sendTeacherReviewVote(voteType, id, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                dialog.dismiss();
            }

            @Override
            public void error(String code, String message) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Caches a review row's child views so getView does not repeat findViewById on recycled rows.
     */
    private class ViewHolder {
        TextView messageView;
        TextView dateView;
        RatingBar ratingBar;
        TextView translateButton;
        RadioButton goodButton;
        TextView goodCount;
    }
}
