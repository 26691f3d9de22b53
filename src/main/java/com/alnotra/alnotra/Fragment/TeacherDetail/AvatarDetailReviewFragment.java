/*
 * Shows a teacher's reviews in a list with a header switch that limits it to the user's own
 * reviews, and loads further pages from the network. Review lists and their has-next flags are
 * cached on the Teacher object. onShowTeacherDetail fills the adapter from that cache, while
 * fetchMoreData requests a page, merges it into the cache and points the adapter at the merged
 * list. Pull-to-refresh, paging and the header switch all go through fetchMoreData, which is
 * guarded by isLoading and by a snapshot of the filter. The adapter binds header, review and
 * loading rows, and sends thumb-up votes and translation requests for each review.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.app.Dialog;
import android.content.Context;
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TeacherReview;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class AvatarDetailReviewFragment extends AvatarDetailBaseFragment
{

    private ListView mListView;
    private CharacterReviewAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * When true, the list, the has-next flag and each request use the teacher's own-review cache
     * instead of all reviews; in this file only the header switch changes it.
     */
    public boolean mIsOnlyMine = false;

    private NoDataView mNoDataView;
    /**
     * Progress dialog shown by the header switch; the next reply or error for the current filter
     * dismisses it.
     */
    private Dialog dialog;

    /**
     * Teacher whose reviews are shown; it also holds the cached review lists and has-next flags
     * that requests fill and the adapter reads.
     */
    private Teacher mTeacher;
    /**
     * Set while a review request is in flight, so refresh and paging never start a second
     * overlapping request; the switch always starts a new one.
     */
    private boolean isLoading = false;
    /**
     * Last page merged successfully; fetchNextPage asks for mPage + 1. It is set only when a reply
     * arrives, so after a failed request the same next page is asked for again.
     */
    private int mPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_detail_review, container, false);


        mListView = rootView.findViewById(R.id.listView);
        mSwipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        mNoDataView = rootView.findViewById(R.id.noDataView);

        if (getActivity() != null)
        {
            mAdapter = new CharacterReviewAdapter(getActivity());
            // An empty list lets getCount and getItem work before any teacher data arrives; the
            // list then shows only the header row.
            mAdapter.setReviewList(new ArrayList<TeacherReview>());
            mListView.setAdapter(mAdapter);
            setScrollableView(mListView);
        }

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Refresh reloads page 1, which clears and replaces the cached list for the
                // current filter. The callback does nothing because the header's label is rebound
                // from the teacher when the adapter is notified.
                fetchMoreData(1, new ViewHolder.CommentCountCallback()
                {
                    @Override
                    public void getCount(int count)
                    {

                    }
                });
            }
        });

        View actionBar = rootView.findViewById(R.id.actionBar_container);
        if (actionBar != null)
        {
            actionBar.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void fetchNextPage()
    {
        super.fetchNextPage();

        if (mAdapter != null)
        {
            // The adapter's has-next flag mirrors the cached flag for the current filter, so no
            // request is made once the server has reported the last page; fetchMoreData also drops
            // the call while another request is running.
            if (mAdapter.hasNext())
            {
                fetchMoreData(mPage + 1, null);
            }
        }
    }

    @Override
    protected void onShowTeacherDetail(Teacher teacher)
    {
        super.onShowTeacherDetail(teacher);

        mTeacher = teacher;

        // Before the view exists, only the teacher is stored for later fetches.
        if (mListView == null)
        {
            return;
        }
        // Showing a teacher restarts paging at page 1 and clears isLoading, so the next refresh or
        // page request is not blocked by an earlier request.
        updateReviewList();
        mPage = 1;
        isLoading = false;
    }

    private void updateReviewList()
    {
        if (mTeacher != null && mAdapter != null)
        {
            if (mIsOnlyMine)
            {
                mAdapter.setHasNext(mTeacher.myReviewsHasNext());
                mAdapter.setReviewList(mTeacher.getMyReviews());
            }
            else
            {
                mAdapter.setHasNext(mTeacher.reviewsHasNext());
                mAdapter.setReviewList(mTeacher.getReviews());
            }

            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
            // getCount includes the header row, so one is subtracted: with 2 reviews and no next
            // page getCount is 3 and 2 is passed. With has-next set, the loading row is still
            // counted.
            mNoDataView.updateDataCount(mAdapter.getCount()-1);
        }
    }

    private void fetchMoreData(final int page, final ViewHolder.CommentCountCallback commentCountCallback)
    {
        // When no teacher is set, a request is already running or no network helper is reachable,
        // the call returns without touching the callback or the refresh indicator.
        if (mTeacher == null || isLoading || getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null)
        {
            return;
        }

        isLoading = true;
        // Snapshot of the filter this request was made for; both callbacks compare it with the
        // current filter.
        final boolean onlyMine = mIsOnlyMine;

        getCustomActivity().getNetworkHelper().requestAvatarReview(mTeacher.getId(), page, 0, mIsOnlyMine, new NetworkHelper.NetworkCallback()
        {
            @Override
            public void finish(JSONObject response)
            {
                // A reply for a filter that is no longer selected is dropped.
                if (onlyMine != mIsOnlyMine) return;

                if (dialog != null) dialog.dismiss();

                ArrayList<TeacherReview> reviewList = TeacherReview.getTeacherReviews(response.optJSONArray("reviews"));

                if (mIsOnlyMine)
                {
                    mTeacher.setMyReviewsHasNext(response.optBoolean("has_next"));

                    // Page 1 replaces the cached list and later pages append to it, so a refresh
                    // after reading three pages leaves only page 1's reviews.
                    if (page == 1)
                    {
                        mTeacher.getMyReviews().clear();
                    }

                    mTeacher.addMyReviews(reviewList);

                    mAdapter.setHasNext(mTeacher.myReviewsHasNext());
                    mAdapter.setReviewList(mTeacher.getMyReviews());
                }
                else
                {
                    mTeacher.setReviewsHasNext(response.optBoolean("has_next"));

                    if (page == 1)
                    {
                        mTeacher.getReviews().clear();
                    }

                    mTeacher.addReviews(reviewList);

                    mAdapter.setHasNext(mTeacher.reviewsHasNext());
                    mAdapter.setReviewList(mTeacher.getReviews());
                }

                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
                mPage = page;
                isLoading = false;
                // Fewer than 2 rows means only the header is present, which is reported as zero;
                // otherwise the full row count, including the header and loading rows, is passed.
                mNoDataView.updateDataCount(mAdapter.getCount() < 2 ? 0 : mAdapter.getCount());
                mSwipeRefresh.setRefreshing(false);

                // Hands over the teacher's own-comment count; the header switch uses it for its
                // label.
                if (commentCountCallback != null) commentCountCallback.getCount(mTeacher.getSelfCommentCount());
            }

            @Override
            public void error(String errorCode, String errorMessage)
            {
                // An error for a filter that was switched away from returns here, leaving the
                // current request's dialog and loading flag alone.
                if (onlyMine != mIsOnlyMine) return;

                if (dialog != null) dialog.dismiss();

                // Clearing isLoading lets the user retry by refreshing or scrolling, and mPage
                // keeps the last successful page.
                isLoading = false;
                mSwipeRefresh.setRefreshing(false);
                mNoDataView.updateDataCount(mAdapter.getCount());
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });

    }

    /**
     * Sends one vote while a progress dialog is shown. The caller has already changed the local
     * count and state, and both outcomes only close the dialog, so the local change stays whatever
     * the server replies.
     */
    private void sendVote(int thumbState, int reviewId) {
        final Dialog progressDialog = DialogUtils.createProgressDialog(getActivity(),
                getCustomActivity().getNetworkHelper());
        progressDialog.show();

        getCustomActivity().getNetworkHelper().sendTeacherReviewVote(thumbState, reviewId, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                progressDialog.dismiss();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Holds the views of one review row. It is stored in the row's tag so that a recycled row
     * skips the findViewById lookups. It also declares the callback type that receives the user's
     * own comment count after a fetch.
     */
    private static class ViewHolder
    {
        TextView messageView;
        TextView dateView;
        RatingBar ratingBar;
        TextView translateButton;
        TextView goodCount;
        RadioButton goodButton;
        RadioButton badButton;
        TextView badCount;


        public interface CommentCountCallback
        {
            void getCount(int count);
        }
    }

    /**
     * Lays out the header at position 0, then one row per review, then a loading row when more
     * pages exist.
     */
    protected class CharacterReviewAdapter extends BaseAdapter
    {

        private LayoutInflater mLayoutInflater;
        private ArrayList<TeacherReview> mReviewList;
        private boolean mHasNext;

        public CharacterReviewAdapter(Context context)
        {
            mLayoutInflater = null;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mHasNext = false;
        }

        public void setHasNext(boolean hasNext)
        {
            mHasNext = hasNext;
        }

        public boolean hasNext()
        {
            return mHasNext;
        }

        public void setReviewList(ArrayList<TeacherReview> list)
        {
            mReviewList = list;
        }

        @Override
        public int getCount()
        {
            // Example: 3 reviews with has-next set give 5 rows: header at 0, reviews at 1 to 3,
            // loading row at 4.
            return (mReviewList != null ? mReviewList.size() : 0) + (mHasNext ? 1:0) + 1;  // 加一个 Loading 之外，再加上 Header
        }

        @Override
        public Object getItem(int position)
        {
            // Positions 1 to size map to review index position - 1; the header and the loading row
            // return null.
            if (position <= mReviewList.size() && position != 0)
            {
                return mReviewList.get(position - 1); // Header
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            if (position == 0)
            {
                return -1;
            }
            else if (position > mReviewList.size())
            {
                return -2;
            }
            else
            {
                return position - 1;
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every review row maps to type 0, including position 1 whose id is 0; the header and
            // loading rows use their negative ids as types.
            return getItemId(position) > 0 ? 0 : (int)getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (getItemId(position) == -1)
            {
                return getHeaderView(convertView, parent);
            }

            if (getItemId(position) == -2)
            {
                return getFooterView(convertView, parent);
            }


            ViewHolder holder = null;
            // getItemId has already ruled out the header and loading rows, so this reads a review
            // from the list.
            final TeacherReview review = (TeacherReview)getItem(position);

            if (convertView == null)
            {
                convertView = mLayoutInflater.inflate(R.layout.list_review, parent, false);

                holder = new ViewHolder();

                holder.messageView = convertView.findViewById(R.id.reviewList_textView_message);
                holder.dateView = convertView.findViewById(R.id.reviewList_textView_date);
                holder.ratingBar = convertView.findViewById(R.id.reviewList_ratingBar);
                holder.translateButton = convertView.findViewById(R.id.reviewList_button_translate);

                holder.goodButton = convertView.findViewById(R.id.reviewList_button_good);
                holder.goodCount = convertView.findViewById(R.id.reviewList_good_count);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            // Final copy so that the click listeners below can update this row's views.
            final ViewHolder finalHolder = holder;

            // Voting is hidden for signed-out users.
            if (!NetworkHelper.isUserLoggedIn()){
                finalHolder.goodButton.setVisibility(View.GONE);
                finalHolder.goodCount.setVisibility(View.GONE);
            }
            finalHolder.messageView.setText(review.isShowingTranslateMessage() ? review.getTranslateMessage():review.getMessage());
            finalHolder.ratingBar.setRating (review.getRate());
            finalHolder.dateView.setText(AppDateUtils.getStringFromDate(review.getDate(), AppDateUtils.FORMAT_ID_YMDHM));
            finalHolder.translateButton.setEnabled(true);
            finalHolder.translateButton.setText(review.isShowingTranslateMessage() ? R.string.common_show_original : R.string.common_translate);

            // A zero count is shown as blank rather than 0.
            finalHolder.goodCount.setText(review.getGoodCount() == 0 ? "" : String.valueOf(review.getGoodCount()));
            // thumb state: 0 = none, 2 = up
            finalHolder.goodButton.setChecked(review.getThumbState() == 2);


            // Toggles between no vote and thumb up, updating the review and the row before the
            // server replies; any other thumb state is ignored. Example: count 4 with state 0
            // becomes 5 with state 2 and sends vote 2.
            finalHolder.goodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (review.getThumbState() == 0) {
                        sendVote(2, review.getReviewId());
                        review.setGoodCount(review.getGoodCount()+1);
                        review.setThumbState(2);
                        finalHolder.goodCount.setText(String.valueOf(review.getGoodCount()));
                    } else if (review.getThumbState() == 2) {
                        sendVote(0, review.getReviewId());
                        // Clicking a checked RadioButton does not uncheck it, so the check is
                        // cleared by hand.
                        finalHolder.goodButton.setChecked(false);
                        review.setGoodCount(review.getGoodCount()-1);
                        review.setThumbState(0);
                        finalHolder.goodCount.setText(review.getGoodCount() == 0 ? "" : String.valueOf(review.getGoodCount()));
                    }
                }
            });


            // Switches between the original and the translated text. A cached translation is shown
            // at once. Otherwise a request is sent with the button disabled and showing an
            // in-progress label, and the reply is applied through notifyDataSetChanged, which
            // rebinds the row from the review's flags.
            finalHolder.translateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!review.isShowingTranslateMessage())
                    {
                        if (review.getTranslateMessage() != null)
                        {
                            finalHolder.messageView.setText(review.getTranslateMessage());
                            finalHolder.translateButton.setText(R.string.common_show_original);
                            review.setIsShowingTranslateMessage(true);
                        }
                        else
                        {
                            // Without a network helper the click does nothing and the button keeps
                            // its label.
                            if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null)
                            {
                                return;
                            }

                            finalHolder.translateButton.setText(R.string.common_translation_in_progress);
                            finalHolder.translateButton.setEnabled(false);

                            getCustomActivity().getNetworkHelper().requestTranslate(review.getMessage(), "", "detail_page", new NetworkHelper.NetworkCallback()
                            {
                                @Override
                                public void finish(final JSONObject response)
                                {
                                    finalHolder.translateButton.setEnabled(true);

                                    // A reply without a translation resets the flag and shows the
                                    // error dialog; the rebind then restores the translate label
                                    // and re-enables the button.
                                    if (response.optBoolean("translated"))
                                    {
                                        review.setTranslateMessage(response.optString("phrase"));
                                        review.setIsShowingTranslateMessage(true);
                                        CharacterReviewAdapter.this.notifyDataSetChanged();
                                    }
                                    else
                                    {
                                        review.setIsShowingTranslateMessage(false);
                                        CharacterReviewAdapter.this.notifyDataSetChanged();

                                        if (getActivity() != null)
                                        {
                                            DialogUtils.showNetworkErrorDialog(getActivity());
                                        }
                                    }
                                }

                                @Override
                                public void error(String errorCode, String errorMessage)
                                {
                                    review.setIsShowingTranslateMessage(false);
                                    CharacterReviewAdapter.this.notifyDataSetChanged();

                                    if (getActivity() != null)
                                    {
                                        DialogUtils.showNetworkErrorDialog(getActivity());
                                    }
                                }
                            });
                        }
                    }
                    else
                    {
                        finalHolder.messageView.setText(review.getMessage());
                        review.setIsShowingTranslateMessage(false);
                        finalHolder.translateButton.setText(R.string.common_translate);
                    }
                }
            });

            return convertView;
        }

        public View getHeaderView(View convertView, ViewGroup parent)
        {
            SwitchCompat mSwitchCompat;
            // A recycled view is reused only if its tag is a SwitchCompat, which marks it as a
            // header; review rows carry a ViewHolder tag instead.
            if (convertView == null || !(convertView.getTag() instanceof SwitchCompat))
            {
                convertView = mLayoutInflater.inflate(R.layout.list_review_header, parent, false);
                convertView.findViewById(R.id.teacherDetail_review_sort).setVisibility(View.GONE);
                mSwitchCompat = convertView.findViewById(R.id.teacherDetail_review_switch);
                mSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        // Calling setChecked while rebinding does not start a fetch, because this
                        // check passes only when the value differs from the current filter.
                        if (mIsOnlyMine != isChecked)
                        {
                            mIsOnlyMine = isChecked;
                            // Cleared so that the new filter's page-1 request starts even if a
                            // request for the old filter is still running; the older reply is
                            // later dropped by the filter check.
                            isLoading = false;

                            dialog = DialogUtils.createProgressDialog(AvatarDetailReviewFragment.this.getActivity(), getCustomActivity().getNetworkHelper());
                            dialog.show();
                            fetchMoreData(1, new ViewHolder.CommentCountCallback()
                            {
                                @Override
                                public void getCount(int count)
                                {
                                    mSwitchCompat.setText(getString(R.string.teacher_detail_review_mine_switch, count));
                                }
                            });
                        }
                    }
                });
                convertView.setTag(mSwitchCompat);
            }
            else
            {
                mSwitchCompat = (SwitchCompat) convertView.getTag();
            }

            mSwitchCompat.setVisibility(NetworkHelper.isUserLoggedIn()? View.VISIBLE:View.GONE);
            mSwitchCompat.setChecked(mIsOnlyMine);
            // The label shows the teacher's own-comment count, or zero before a teacher is set.
            mSwitchCompat.setText(getString(R.string.teacher_detail_review_mine_switch, mTeacher != null ? mTeacher.getSelfCommentCount() : 0));

            return convertView;
        }

        public View getFooterView(View convertView, ViewGroup parent)
        {
            // The loading row has no data to bind.
            if (convertView == null)
            {
                convertView = mLayoutInflater.inflate(R.layout.list_loading, parent, false);
            }
            return convertView;
        }
    }
}
