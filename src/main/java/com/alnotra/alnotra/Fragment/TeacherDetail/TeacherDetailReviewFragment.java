/*
 * Shows a teacher's or counselor's reviews in a paged ListView that has a header row and an
 * optional loading footer. The host activity passes a Teacher to showTeacherDetail, which binds
 * the adapter to the review lists the Teacher already holds. More pages come from the network
 * through getNextReviews, which runs on fetchNextPage, pull-to-refresh or a sort change. Each
 * response is written back into the Teacher before the adapter is pointed at it again. The
 * header's switch toggles between all reviews and the user's own, its sort label picks the order
 * sent to the server, and each row can send a like vote or ask for a translation.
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TeacherReview;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 강사 리뷰 화면
 */
public class TeacherDetailReviewFragment extends TeacherDetailSubFragment
{
    private ListView mListView;
    private NoDataView mNoDataView;

    /**
     * Declared again here, so it hides the superclass's mTeacher: the superclass's
     * showTeacherDetail writes its own field, while every read in this class uses this one.
     */
    private Teacher mTeacher;

    private ReviewAdapter mAdapter;

    /**
     * Last page number loaded with success; fetchNextPage asks for the page after it. It is reset
     * to 1 whenever a new Teacher is shown and set only when a response arrives, so a failed
     * request leaves it unchanged.
     */
    private int mPage;

    // 내 코멘트만 보기 check 여부
    private boolean mIsOnlyMine;

    private TextView mReviewListSort;

    private SwitchCompat mListTypeSwitch;
    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Index into R.array.review_sort_options chosen in the sort dialog; it is sent with every
     * review request and reported through getReviewSortOrder.
     */
    private int mSortOrder = 0;

    public TeacherDetailReviewFragment()
    {
    }

    /**
     * Set while a review request is in flight so that getNextReviews drops overlapping calls; it
     * is cleared in both finish and error, and by showTeacherDetail.
     */
    private boolean mLoading = false;

    @Override
    protected View initViews(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        return super.initViews(layoutInflater, viewGroup, savedInstanceState);
    }

    /**
     * Does nothing until a loaded page has reported has_next, and getNextReviews still ignores the
     * call while another request is running.
     */
    @Override
    public void fetchNextPage()
    {
        super.fetchNextPage();
        if(mAdapter != null && mAdapter.hasNext())
        {
            getNextReviews(mPage + 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View rootView = layoutInflater.inflate(R.layout.fragment_detail_review, viewGroup, false);

        mListView = rootView.findViewById(R.id.listView);

        if(getActivity() != null)
        {
            // The adapter starts with an empty list, so getCount is 0 + 0 + 1 = 1 (the header row
            // alone) until a Teacher is bound.
            mAdapter = new ReviewAdapter(getActivity());
            mAdapter.setReviewList(new ArrayList<TeacherReview>());

            if(NetworkHelper.isUserLoggedIn() == true)
            {
                View header = layoutInflater.inflate(R.layout.list_review_header, mListView, false);
                mListTypeSwitch = header.findViewById(R.id.teacherDetail_review_switch);
            }
            mIsOnlyMine = false;

            mListView.setAdapter(mAdapter);
            mLoadingView = rootView.findViewById(R.id.loadingView);

            setScrollableView(mListView);
        }

        // 리뷰가 없을 때 보여줄 화면 설정
        mNoDataView = rootView.findViewById(R.id.noDataView);
        // Tapping the empty-state view asks the host activity, when it implements Callback, to
        // fetch the teacher again.
        mNoDataView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(getActivity() instanceof Callback)
                {
                    ((Callback) getActivity()).requestFetch();
                }
            }
        });

        mSwipeRefresh = rootView.findViewById(R.id.swipeRefresh);

        // Pull-to-refresh reloads page 1, which replaces the current list rather than appending to
        // it; the spinner is stopped in either network callback.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                getNextReviews(1);
            }
        });

        // A Teacher that arrived before the views existed was only stored; bind it now that the
        // list is ready.
        if(mTeacher != null)
        {
            showTeacherDetail(mTeacher);
        }

        mListView.setEnabled(false);

        View actionBarContainer = rootView.findViewById(R.id.actionBar_container);
        if(actionBarContainer != null)
        {
            actionBarContainer.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Binds the given Teacher's loaded reviews without a network request. When this is called
     * before onCreateView, only the Teacher is kept, and onCreateView binds it later. Resetting
     * mPage to 1 treats the Teacher's lists as starting at the first page, and clearing mLoading
     * lets the next fetch go out.
     */
    @Override
    public void showTeacherDetail(Teacher teacher)
    {
        super.showTeacherDetail(teacher);

        if(mListView == null)
        {
            mTeacher = teacher;

            return;
        }

        mTeacher = teacher;

        showReviewList();

        mPage = 1;
        mLoading = false;
    }

    @Override
    public int getReviewSortOrder()
    {
        return mSortOrder;
    }

    /**
     * Points the adapter at whichever list the switch selects, together with that list's has_next
     * flag. The count passed to the empty-state view leaves out the header row: with 3 reviews and
     * no next page, getCount is 4 and 3 is passed.
     */
    private void showReviewList()
    {
        if(mTeacher == null)
        {
            return;
        }

        if(mIsOnlyMine)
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
        mNoDataView.updateDataCount(mAdapter.getCount() - 1);
    }

    /**
     * Requests one page of reviews for the current sort order and filter. Page 1 replaces the
     * Teacher's stored list and any other page is appended to it. Counselors use a separate
     * request that takes no teacher id. Nothing is sent without a Teacher, while another request
     * is running, or when the activity or its NetworkHelper is missing.
     */
    private void getNextReviews(final int page)
    {
        if(mTeacher == null)
        {
            return;
        }

        if(mLoading == true)
        {
            return;
        }

        if(getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null)
        {
            return;
        }

        mLoading = true;
        // Captures the filter at request time, so the response is stored in the list it was
        // requested for even if the switch is flipped before it arrives.
        final boolean onlyMine = mIsOnlyMine;

        if(mTeacher.isCounselor() == true)
        {
            getCustomActivity().getNetworkHelper().requestCounselorReview(page, mSortOrder, mIsOnlyMine, new NetworkHelper.NetworkCallback()
            {
                @Override
                public void finish(JSONObject response)
                {
                    // optJSONArray gives null when the response has no reviews array, and
                    // optBoolean below gives false for a missing has_next.
                    ArrayList<TeacherReview> reviewList = TeacherReview.getTeacherReviews(response.optJSONArray("reviews"));

                    if(onlyMine)
                    {
                        mTeacher.setMyReviewsHasNext(response.optBoolean("has_next"));

                        // Page 1 starts the list over, as after a refresh or a sort change; later
                        // pages extend it.
                        if(page == 1)
                        {
                            mTeacher.setMyReviews(reviewList);
                        }
                        else
                        {
                            mTeacher.addMyReviews(reviewList);
                        }

                        mAdapter.setHasNext(mTeacher.myReviewsHasNext());
                        mAdapter.setReviewList(mTeacher.getMyReviews());
                    }
                    else
                    {
                        mTeacher.setReviewsHasNext(response.optBoolean("has_next"));

                        if(page == 1)
                        {
                            mTeacher.setReviews(reviewList);
                        }
                        else
                        {
                            mTeacher.addReviews(reviewList);
                        }

                        mAdapter.setHasNext(mTeacher.reviewsHasNext());
                        mAdapter.setReviewList(mTeacher.getReviews());
                    }

                    // If the user flipped the switch while this request ran, the adapter was just
                    // pointed at the other list, so it is bound again to the list now selected.
                    if(onlyMine != mIsOnlyMine)
                    {
                        showReviewList();
                    }

                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();

                    // Only a successful response advances the page counter.
                    mPage = page;
                    mLoading = false;

                    mNoDataView.updateDataCount(mAdapter.getCount());
                    mSwipeRefresh.setRefreshing(false);
                }

                // Leaves mPage and the stored lists as they were, so the next fetch requests the
                // same page again.
                @Override
                public void error(String message, String code)
                {
                    mLoading = false;
                    DialogUtils.showNetworkErrorDialog(getActivity());

                    mNoDataView.updateDataCount(mAdapter.getCount());

                    mSwipeRefresh.setRefreshing(false);
                }
            });
        }
        else
        {
            // Handles the response the same way as the counselor branch, but the request is keyed
            // by this teacher's id.
            getCustomActivity().getNetworkHelper().requestTeacherReview(mTeacher.getId(), page, mSortOrder, mIsOnlyMine, new NetworkHelper.NetworkCallback()
            {
                @Override
                public void finish(JSONObject response)
                {
                    ArrayList<TeacherReview> reviewList = TeacherReview.getTeacherReviews(response.optJSONArray("reviews"));

                    if(onlyMine)
                    {
                        mTeacher.setMyReviewsHasNext(response.optBoolean("has_next"));

                        if(page == 1)
                        {
                            mTeacher.setMyReviews(reviewList);
                        }
                        else
                        {
                            mTeacher.addMyReviews(reviewList);
                        }

                        mAdapter.setHasNext(mTeacher.myReviewsHasNext());
                        mAdapter.setReviewList(mTeacher.getMyReviews());
                    }
                    else
                    {
                        mTeacher.setReviewsHasNext(response.optBoolean("has_next"));

                        if(page == 1)
                        {
                            mTeacher.setReviews(reviewList);
                        }
                        else
                        {
                            mTeacher.addReviews(reviewList);
                        }

                        mAdapter.setHasNext(mTeacher.reviewsHasNext());
                        mAdapter.setReviewList(mTeacher.getReviews());
                    }

                    if(onlyMine != mIsOnlyMine)
                    {
                        showReviewList();
                    }

                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();

                    mPage = page;
                    mLoading = false;

                    mNoDataView.updateDataCount(mAdapter.getCount());
                    mSwipeRefresh.setRefreshing(false);
                }

                @Override
                public void error(String message, String code)
                {
                    mLoading = false;
                    DialogUtils.showNetworkErrorDialog(getActivity());

                    mNoDataView.updateDataCount(mAdapter.getCount());

                    mSwipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Position 0 is the header (filter switch and sort label), positions 1 to n are the n reviews,
     * and position n+1 is a loading row that exists only while mHasNext is true. For example, 2
     * reviews with a next page give a count of 4: the header, two reviews and the footer.
     */
    protected class ReviewAdapter extends BaseAdapter
    {
        private LayoutInflater mLayoutInflater = null;

        /**
         * Mirrors the bound list's has_next flag; it decides whether the footer row exists and
         * whether fetchNextPage asks for more.
         */
        private boolean mHasNext;
        /**
         * Set from the Teacher's getter; getCount treats null as an empty list.
         */
        private ArrayList<TeacherReview> mReviewList;

        public ReviewAdapter(Context context)
        {
            this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mHasNext = false;
        }

        public void setHasNext(boolean hasNext)
        {
            this.mHasNext = hasNext;
        }

        public boolean hasNext()
        {
            return mHasNext;
        }

        public void setReviewList(ArrayList<TeacherReview> reviewList)
        {
            mReviewList = reviewList;
        }

        @Override
        public int getCount()
        {
            int count = mReviewList != null ? mReviewList.size() : 0;

            // Adds one for the header row and one more for the loading footer when another page
            // exists.
            return count + (mHasNext ? 1 : 0) + 1;
        }

        @Override
        public TeacherReview getItem(int position)
        {
            if(position > mReviewList.size() || position == 0)
            {
                return null;
            }

            return mReviewList.get(position - 1);
        }

        /**
         * Also serves as the row classifier: -1 for the header, -2 for the footer, and otherwise
         * the review's index in mReviewList.
         */
        @Override
        public long getItemId(int position)
        {
            if(position == 0)
            {
                return -1;
            }

            if(position > mReviewList.size())
            {
                return -2;
            }

            return position - 1;
        }

        /**
         * Review rows come out as 0, including the first review, whose id is 0; the header and
         * footer keep their negative ids, which getView checks for.
         */
        @Override
        public int getItemViewType(int position)
        {
            if(getItemId(position) > 0)
            {
                return 0;
            }

            return (int) getItemId(position);
        }

        @Override
        public int getViewTypeCount()
        {
            return 3;
        }

        /**
         * Header and footer rows are handed to their own methods. Review rows keep a ViewHolder in
         * the view's tag, so recycled rows skip the findViewById lookups.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {
            if(getItemViewType(position) == -1)
            {
                return getHeaderView(convertView, parent);
            }
            else if(getItemViewType(position) == -2)
            {
                return getFooterView(convertView, parent);
            }

            final TeacherReview review = getItem(position);

            final ViewHolder holder;

            if(convertView == null)
            {
                convertView = mLayoutInflater.inflate(R.layout.list_review, parent, false);

                holder = new ViewHolder();

                holder.messageView = convertView.findViewById(R.id.reviewList_textView_message);
                holder.dateView = convertView.findViewById(R.id.reviewList_textView_date);
                holder.ratingBar = convertView.findViewById(R.id.reviewList_ratingBar);
                holder.translateButton = convertView.findViewById(R.id.reviewList_button_translate);
                holder.goodButton = convertView.findViewById(R.id.reviewList_button_good);
                holder.goodCount = convertView.findViewById(R.id.reviewList_good_count);

                // 로그인이 아닌 경우 좋아요 버튼과 좋아요 갯수 가림
                if(NetworkHelper.isUserLoggedIn() == false)
                {
                    holder.goodButton.setVisibility(View.GONE);
                    holder.goodCount.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is bound again from the review on each call, because a recycled view
            // still shows the previous review's text and state.
            holder.messageView.setText(review.isShowingTranslateMessage() == true ? review.getTranslateMessage() : review.getMessage());
            holder.dateView.setText(AppDateUtils.getStringFromDate(review.getDate(), AppDateUtils.FORMAT_ID_YMD));
            holder.ratingBar.setRating(review.getRate());

            // Re-enables the button in case this view was recycled from a row that was left
            // disabled during a translation.
            holder.translateButton.setEnabled(true);
            holder.translateButton.setText(review.isShowingTranslateMessage() == true ? R.string.common_show_original : R.string.common_translate);
            // A like count of zero shows as blank text rather than 0.
            holder.goodCount.setText(review.getGoodCount() == 0 ? "" : String.valueOf(review.getGoodCount()));

            // 좋아요 상태: 2 = 내가 좋아요 누름, 0 = 선택 안 함
            holder.goodButton.setChecked(review.getThumbState() == 2);

            // The listener captures this call's review and holder, and it is replaced each time
            // the row is bound, so a recycled view acts on its new review.
            holder.goodButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(review.getThumbState() == 0)
                    {
                        // 선택
                        sendVote(2, review.getReviewId());

                        // The count and state change locally at once, without waiting for the
                        // result of the vote request.
                        review.setGoodCount(review.getGoodCount() + 1);
                        review.setThumbState(2);

                        holder.goodCount.setText(String.valueOf(review.getGoodCount()));
                    }
                    else if(review.getThumbState() == 2)
                    {

                        sendVote(0, review.getReviewId());

                        // Unchecked explicitly, because tapping a checked RadioButton does not
                        // uncheck it.
                        holder.goodButton.setChecked(false);

                        review.setGoodCount(review.getGoodCount() - 1);
                        review.setThumbState(0);

                        holder.goodCount.setText(review.getGoodCount() == 0 ? "" : String.valueOf(review.getGoodCount()));
                    }
                }
            });

            // Toggles between the original and the translated text. A translation already stored
            // on the review is reused; otherwise one request is made, and the button stays
            // disabled until it answers.
            holder.translateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(review.isShowingTranslateMessage() == false)
                    {
                        if(review.getTranslateMessage() != null)
                        {
                            // 번역된 내용이 있어서 원문은 가림
                            holder.messageView.setText(review.getTranslateMessage());
                            review.setIsShowingTranslateMessage(true);
                            holder.translateButton.setText(R.string.common_show_original);
                        }
                        else
                        {
                            // 번역을 안한 상태이므로 번역 요청
                            if(getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null)
                            {
                                holder.translateButton.setText(R.string.common_translation_in_progress);
                                holder.translateButton.setEnabled(false);

                                getCustomActivity().getNetworkHelper().requestTranslate(review.getMessage(), "", "detail_page", review.getReviewId(), new NetworkHelper.NetworkCallback()
                                {
                                    @Override
                                    public void finish(JSONObject response)
                                    {
                                        holder.translateButton.setEnabled(true);

                                        if(response.optBoolean("translated") == true)
                                        {
                                            review.setTranslateMessage(response.optString("phrase"));
                                            review.setIsShowingTranslateMessage(true);
                                            // notifyDataSetChanged binds the rows again, so
                                            // getView shows the stored phrase and the
                                            // show-original label from the review's flags.
                                            ReviewAdapter.this.notifyDataSetChanged();
                                        }
                                        else
                                        {
                                            // 번역이 안됨
                                            review.setIsShowingTranslateMessage(false);
                                            // Binding the rows again resets the button label to
                                            // translate, replacing the in-progress text.
                                            ReviewAdapter.this.notifyDataSetChanged();

                                            if(getActivity() != null)
                                            {
                                                DialogUtils.showNetworkErrorDialog(getActivity());
                                            }
                                        }
                                    }

                                    @Override
                                    public void error(String message, String code)
                                    {
                                        // Same reset as an untranslated response: the row goes
                                        // back to the original text and the translate label.
                                        review.setIsShowingTranslateMessage(false);
                                        ReviewAdapter.this.notifyDataSetChanged();

                                        if(getActivity() != null)
                                        {
                                            DialogUtils.showNetworkErrorDialog(getActivity());
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // 번역된 내용을 가리고 원문을 보여줌
                        holder.messageView.setText(review.getMessage());
                        review.setIsShowingTranslateMessage(false);
                        holder.translateButton.setText(R.string.common_translate);
                    }
                }
            });

            return convertView;
        }

        /**
         * Loading row at the end of the list; its layout holds no per-row data, so a recycled view
         * is returned as it is.
         */
        public View getFooterView(View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = mLayoutInflater.inflate(R.layout.list_loading, parent, false);
            }

            return convertView;
        }

        /**
         * Ignores calls where the value did not change, so the setChecked(mIsOnlyMine) in
         * getHeaderView does not redraw the list on every bind. Switching shows only what the
         * Teacher already holds for that filter; no request is sent here.
         */
        private SwitchCompat.OnCheckedChangeListener mOnCheckedChangeListener = new SwitchCompat.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(mIsOnlyMine != isChecked)
                {
                    mIsOnlyMine = isChecked;
                    showReviewList();
                }
            }
        };

        /**
         * which is the chosen index in review_sort_options. The list follows the new order only
         * after page 1 reloads; if a request is already running, getNextReviews drops this one
         * while the label still changes.
         */
        private DialogInterface.OnClickListener mReviewSortClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String[] items = getResources().getStringArray(R.array.review_sort_options);

                mSortOrder = which;
                getNextReviews(1);
                mReviewListSort.setText(items[which]);
            }
        };

        /**
         * A view is reused only when its tag is a SwitchCompat, which marks it as a header; any
         * other view is replaced by a newly inflated header. Each new inflation points
         * mReviewListSort at that header's sort label.
         */
        public View getHeaderView(View convertView, ViewGroup parent)
        {
            SwitchCompat listTypeSwitch;

            if(convertView == null || convertView.getTag() instanceof SwitchCompat == false)
            {
                convertView = mLayoutInflater.inflate(R.layout.list_review_header, parent, false);
                listTypeSwitch = convertView.findViewById(R.id.teacherDetail_review_switch);
                mReviewListSort = convertView.findViewById(R.id.teacherDetail_review_sort);

                // The sort dialog is set up only for logged-in users; for everyone else the label
                // is hidden below.
                if(mReviewListSort != null && NetworkHelper.isUserLoggedIn() == true)
                {
                    final String[] items = getResources().getStringArray(R.array.review_sort_options);
                    mReviewListSort.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            SelectDialogBuilder.createDialog(getCustomActivity(), null, items, mReviewSortClickListener).show();
                        }
                    });
                    mReviewListSort.setText(items[mSortOrder]);
                }

                if(NetworkHelper.isUserLoggedIn() == false)
                {
                    listTypeSwitch.setVisibility(View.GONE);
                    mReviewListSort.setVisibility(View.GONE);
                }

                listTypeSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

                // The switch itself becomes the tag, which marks the view as a header and saves a
                // lookup on reuse.
                convertView.setTag(listTypeSwitch);
            }
            else
            {
                listTypeSwitch = (SwitchCompat)convertView.getTag();
            }

            // Set again on every bind, so the switch follows mIsOnlyMine and the Teacher's
            // own-comment count, or shows 0 when there is no Teacher.
            listTypeSwitch.setChecked(mIsOnlyMine);
            listTypeSwitch.setText(getString(R.string.teacher_detail_review_mine_switch
                    , mTeacher != null ? mTeacher.getSelfCommentCount() : 0));

            return convertView;
        }
    }

    /**
     * Caches a review row's subviews and is stored as the row view's tag.
     */
    private class ViewHolder
    {
        TextView messageView;
        TextView dateView;
        RatingBar ratingBar;
        TextView translateButton;
        TextView goodCount;
        RadioButton goodButton;
    }

    /**
     * Sends a like vote (2) or clears it (0) for one review while a progress dialog is shown. The
     * dialog is dismissed on success and on error alike, and the response is not used otherwise.
     */
    private void sendVote(final int voteType, int reviewId)
    {
        final Dialog progressDialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());

        progressDialog.show();

        getCustomActivity().getNetworkHelper().sendTeacherReviewVote(voteType, reviewId, new NetworkHelper.NetworkCallback()
        {
            @Override
            public void finish(JSONObject response)
            {
                progressDialog.dismiss();
            }

            @Override
            public void error(String message, String code)
            {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Moves the list content up by height pixels while keeping the same first visible row: a first
     * child at top -10 with a height of 30 is placed at -40.
     */
    @Override
    public void addScroll(int height)
    {
        if(mListView != null && mListView.getChildAt(0) != null)
        {
            int i = mListView.getFirstVisiblePosition();
            int top = mListView.getChildAt(0).getTop();
            mListView.setSelectionFromTop(i, top - height);
        }
    }

    /**
     * Returns the first visible child's top offset, which is 0 or negative as that child scrolls
     * out, not a total scroll distance; returns 0 when no rows are laid out.
     */
    @Override
    public int getScrollPosition()
    {
        if(mListView != null && mListView.getChildAt(0) != null)
        {
            return mListView.getChildAt(0).getTop();
        }

        return 0;
    }

    @Override
    public void scrollToTop()
    {
        if(mListView != null)
        {
            // Position 0 is the header row.
            mListView.smoothScrollToPosition(0);
        }
    }
}
