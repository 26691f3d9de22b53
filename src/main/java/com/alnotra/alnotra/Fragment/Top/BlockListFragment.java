/*
 * Shows a paged list of teachers with a hidden flag, lets the user switch each teacher between
 * hidden and shown, and opens a teacher when a row is tapped. fetch asks NetworkHelper for one
 * page and turns the "teachers" array into BlockedTeacher objects. Page 1 replaces the adapter's
 * list, later pages are appended, and "has_next" adds a loading footer row; fetchNextPage asks for
 * mPage + 1 unless a request is already running. A toggle goes from a confirm dialog through
 * changeHidden, and the server's reply sets the new flag. After each load a one-shot layout
 * listener measures the rows to set the bottom padding, while the scroll-to-top button fades in
 * and out and its bottom margin is animated as the bottom navigation shows or hides.
 */
package com.alnotra.alnotra.Fragment.Top;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockListFragment extends CustomFragment {
    /**
     * Number of the last page that loaded; 0 before any load, so a fetchNextPage call at that
     * point would ask for page 1.
     */
    private int mPage = 0;
    /**
     * Set true when a request is sent and false in both callbacks; fetchNextPage checks it so only
     * one page request runs at a time.
     */
    private boolean mIsLoading = false;
    /**
     * Recomputed by changeEnabledHideBottomNavigation after each load: true when the rows are at
     * least as tall as the list.
     */
    private boolean mEnabledHideBottomNavigation = true;

    /**
     * Kept from onCreateView because the adapter inflates rows and the footer with it.
     */
    LayoutInflater mInflater;
    private BlockListAdapter mAdapter;
    private ListView mListView;
    private NoDataView mNoDataView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Its enabled state doubles as the "shown" flag for showTopButton and hideTopButton.
     */
    protected View mScrollToTopButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_block_list, container, false);
        mInflater = inflater;
        mListView = view.findViewById(R.id.listView);
        mSwipeRefresh = view.findViewById(R.id.swipeRefresh);
        mScrollToTopButton = view.findViewById(R.id.blockList_button_scrollToTop);
        mNoDataView = view.findViewById(R.id.noDataView);
        mAdapter = new BlockListAdapter();
        mListView.setAdapter(mAdapter);
        //可以滚动的View设置为ListView
        setScrollableView(mListView);
        //设置回到顶部按钮显示的条件
        mShowTopButtonItemCount = 3;
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for the loading footer position, so tapping the footer does
                // nothing.
                BlockedTeacher bt = mAdapter.getItem(position);
                if (bt == null)
                    return;
                Teacher teacher = new Teacher(bt.getId(),
                        bt.getTeacherName(),
                        bt.getTeacherEnglishName(),
                        bt.isAvatar());
                SingletonCommon.getInstance();
                // The chosen id goes into the static teachersID field before the activity is told,
                // so it is stored even when the host is not a MainActivity.
                SingletonCommon.teachersID = teacher.getId();
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectTeacher(teacher);
                }
            }
        });

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always reloads page 1, which replaces the whole list rather than
                // appending.
                fetch(1, true);
            }
        });

        mScrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListView.smoothScrollToPosition(0);
            }
        });
        // 初始状态下设置按钮为未激活状态
        mScrollToTopButton.setEnabled(false);

        // When no user is logged in nothing is requested, and the list stays empty because
        // getCount returns 0 for a null list.
        if (NetworkHelper.isUserLoggedIn())
            fetch(1, true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static class ViewHolder {
        TextView teacherNameView;
        TextView teacherEnglishNameView;
        ImageView teacherImageView;
        TextView changeBlockButton;
        View changeBlockButtonParent;
    }

    private View.OnClickListener mChangeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position, rewritten on every bind in getTeacherView, so after
            // recycling it still matches the row on screen.
            int position = (int) v.getTag();
            final BlockedTeacher teacher = mAdapter.getItem(position);
            if (getCustomActivity() != null && teacher != null) {
                new AlertDialog.Builder(getCustomActivity())
                        .setTitle(R.string.common_check)
                        .setMessage(teacher.isBlocked() ? R.string.dialog_hidden_remove_check : R.string.dialog_hidden_add_check)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BlockListFragment.this.changeHidden(teacher);
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, null)
                        .show();
            }
        }
    };


    /**
     * Loads one page; showSwipeRefresh decides whether the pull spinner is turned on now and off
     * in the callback, so background page loads from fetchNextPage run without it.
     */
    public void fetch(int page, final boolean showSwipeRefresh) {
        if (NetworkHelper.isUserLoggedIn()) {
            // Returns before touching the spinner or mIsLoading when there is no activity or
            // helper, so no request is left marked as running.
            if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null)
                return;

            if (showSwipeRefresh)
                mSwipeRefresh.setRefreshing(true);

            mIsLoading = true;
            getCustomActivity().getNetworkHelper().requestHiddenTeacherList(page, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject response) {
                    // Cleared before the attach check, so a reply that arrives after the view is
                    // gone still lets later loads start.
                    mIsLoading = false;
                    if (getActivity() == null || !BlockListFragment.this.isAdded())
                        return;

                    if (showSwipeRefresh)
                        mSwipeRefresh.setRefreshing(false);

                    // If the reply has no "teachers" array the current rows are kept, but has_next
                    // and mPage are still updated below.
                    JSONArray array = response.optJSONArray("teachers");
                    if (array != null) {
                        ArrayList<BlockedTeacher> teacherList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            teacherList.add(new BlockedTeacher(array.optJSONObject(i)));
                        }
                        // Page 1 replaces the list. Any other page appends to it, which relies on
                        // an earlier page 1 load having set the list.
                        if (page == 1)
                            mAdapter.setTeacherList(teacherList);
                        else
                            mAdapter.addTeacherList(teacherList);
                    }

                    // For example, 20 teachers with has_next 1 give getCount 21, and position 20
                    // becomes the loading footer; any other value removes the footer, and
                    // fetchNextPage then stops.
                    mAdapter.setHasNext(response.optInt("has_next", 0) == 1);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                    // Recorded only on success, so after an error the next fetchNextPage asks for
                    // the same page again.
                    mPage = page;

                    if (mNoDataView != null)
                        mNoDataView.updateDataCount(mAdapter.getCount());

                    // Measuring has to wait until the new rows are laid out, so the check runs on
                    // the next global layout and the listener then removes itself.
                    mListView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
                }

                @Override
                public void error(String VolleyErrorName, String errorMessage) {
                    mIsLoading = false;
                    if (getActivity() == null || !BlockListFragment.this.isAdded())
                        return;

                    if (showSwipeRefresh)
                        mSwipeRefresh.setRefreshing(false);
                    // On failure the list, mPage and the footer stay as they were.
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            });
        }
    }

    /**
     * Sends the toggle for one teacher behind a progress dialog and redraws the row from the
     * server's answer.
     */
    private void changeHidden(final BlockedTeacher teacher) {
        if (teacher == null || getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null)
            return;

        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();

        // Asks for the opposite of the teacher's current flag.
        getCustomActivity().getNetworkHelper().changeTeacherHidden(teacher.getId(), !teacher.isBlocked(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                dialog.dismiss();
                // The new state comes from the reply's hidden_flg, not from what was asked; a
                // reply without that field leaves the teacher shown.
                teacher.setBlocked(response.optInt("hidden_flg", 0) == 1);
                // The row is redrawn even if the fragment is detached; only the result dialog
                // below needs an activity.
                if (mAdapter != null && mListView != null) {
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                }
                if (getActivity() == null)
                    return;
                new AlertDialog.Builder(getCustomActivity())
                        .setTitle(R.string.common_check)
                        .setMessage(teacher.isBlocked() ? R.string.dialog_hidden_add : R.string.dialog_hidden_remove)
                        .setPositiveButton(R.string.common_ok, null)
                        .show();
            }

            @Override
            public void error(String VolleyErrorName, String errorMessage) {
                dialog.dismiss();
                if (getActivity() != null)
                    DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    @Override
    public void fetchNextPage() {
        // Skipped while a request runs or when the last reply had no next page, so repeated scroll
        // events do not send duplicate page requests.
        if (mAdapter != null && mAdapter.hasNext() && !mIsLoading) {
            fetch(mPage + 1, false);
        }
    }

    @Override
    public void showTopButton() {
        // Works only when the button is disabled, so repeated calls while it is visible do not
        // restart the fade-in.
        if (mScrollToTopButton != null && !mScrollToTopButton.isEnabled()) {
            DebugLog.d("show button");
            //显示回到顶部按钮的时候执行动画
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);

            mScrollToTopButton.setVisibility(View.VISIBLE);
            mScrollToTopButton.setEnabled(true);
            mScrollToTopButton.startAnimation(animation);
        }
    }

    @Override
    public void hideTopButton() {
        // Works only when the button is enabled, which pairs each hide with one earlier show.
        if (mScrollToTopButton != null && mScrollToTopButton.isEnabled()) {
            DebugLog.d("hide button");
            //隐藏回到顶部按钮的时候执行动画
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The button leaves the layout only after the fade-out ends; until then it
                    // stays visible so the animation can be seen.
                    mScrollToTopButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mScrollToTopButton.setVisibility(View.VISIBLE);
            // Disabled at once rather than at the end of the fade, so taps during the fade-out do
            // nothing and a later showTopButton call is accepted.
            mScrollToTopButton.setEnabled(false);
            mScrollToTopButton.startAnimation(animation);
        }
    }

    /**
     * Rows are the loaded teachers plus one optional loading footer; view type 0 is a teacher row
     * and type 1 is the footer.
     */
    public class BlockListAdapter extends BaseAdapter {
        protected ArrayList<BlockedTeacher> mTeacherList;
        protected boolean mHasNext = false;

        public void setTeacherList(ArrayList<BlockedTeacher> teacherList) {
            mTeacherList = teacherList;
        }

        public void addTeacherList(ArrayList<BlockedTeacher> teacherList) {
            mTeacherList.addAll(teacherList);
        }

        public void setHasNext(boolean hasNext) {
            mHasNext = hasNext;
        }

        public boolean hasNext() {
            return mHasNext;
        }

        @Override
        public int getCount() {
            // A null list counts as empty even when mHasNext is set, so no lone footer is shown
            // before the first load.
            return mTeacherList == null ? 0 : mTeacherList.size() + (mHasNext ? 1 : 0);
        }

        @Override
        public BlockedTeacher getItem(int position) {
            // Positions past the teacher list, which is the footer position, give null.
            return mTeacherList != null && position < mTeacherList.size() ? mTeacherList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The footer position gets the id -1, which getItemViewType uses to tell it apart from
            // teacher rows.
            return position < mTeacherList.size() ? getItem(position).getId() : -1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int id = (int) getItemId(position);
            // A position whose id is -1 is drawn as the footer; every other id is drawn as a
            // teacher row.
            return id != -1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemViewType(position) == 1 ? getFooterView(convertView, parent) : getTeacherView(position, convertView, parent, getItem(position));
        }

        protected View getTeacherView(int position, View convertView, ViewGroup parent, BlockedTeacher teacher) {

            // A recycled view is reused only if it carries a ViewHolder tag, and the footer view
            // does not, so in that case a teacher row is inflated anew.
            ViewHolder holder = convertView != null && convertView.getTag() instanceof ViewHolder ? (ViewHolder) (convertView).getTag() : null;

            // Viewが既に存在していても利用不可の場合は再作成
            if (holder == null) {
                convertView = mInflater.inflate(R.layout.list_teacher_block, parent, false);
                holder = new ViewHolder();
                holder.teacherNameView = convertView.findViewById(R.id.blockList_textView_teacherName);
                holder.teacherEnglishNameView = convertView.findViewById(R.id.blockList_textView_teacherName_english);
                holder.teacherImageView = convertView.findViewById(R.id.blockList_imageView_icon);
                holder.changeBlockButton = convertView.findViewById(R.id.blockList_button_change);
                holder.changeBlockButtonParent = convertView.findViewById(R.id.blockList_button_change_parent);

                convertView.setTag(holder);
            }

            holder.teacherEnglishNameView.setText(teacher.getTeacherEnglishName());
            holder.teacherNameView.setText(teacher.getTeacherName());
            NetworkHelper.loadCacheableImage(getActivity(), teacher.getIconImage(), holder.teacherImageView, 10 * 1000, 0, R.drawable.img_no_image_round);
            holder.changeBlockButtonParent.setSelected(teacher.isBlocked());
            holder.changeBlockButton.setText(teacher.isBlocked() ? R.string.hidden_list_status_hide : R.string.hidden_list_status_show);
            // The listener is shared by all rows; the position tag set next tells it which teacher
            // was tapped.
            holder.changeBlockButtonParent.setOnClickListener(mChangeButtonListener);
            holder.changeBlockButtonParent.setTag(position);
            return convertView;
        }

        public View getFooterView(View convertView, ViewGroup parent) {
            // ListView hands back only views of the same type here, so a non-null convertView is
            // already a footer and is returned as it is.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_loading, parent, false);
            }
            return convertView;
        }
    }

    private class BlockedTeacher {
        int mId;
        String mTeacherName;
        String mTeacherEnglishName;
        String mIconImage;
        boolean mIsBlocked;
        boolean mAvatarFlag;

        public int getId() {
            return mId;
        }

        public String getTeacherName() {
            return mTeacherName;
        }

        public String getTeacherEnglishName() {
            return mTeacherEnglishName;
        }

        public String getIconImage() {
            return mIconImage;
        }

        public boolean isBlocked() {
            return mIsBlocked;
        }

        public void setBlocked(boolean blocked) {
            mIsBlocked = blocked;
        }

        public boolean isAvatar() {
            return mAvatarFlag;
        }

        public BlockedTeacher(JSONObject response) {
            // Fields missing from the JSON fall back to optInt's 0 and optString's empty string.
            mId = response.optInt("id");
            mTeacherName = response.optString("name");
            mTeacherEnglishName = response.optString("name_eng");
            mIconImage = response.optString("image_main");
            // Only the value 1 counts as true for both flags; a missing field or any other number
            // gives false.
            mIsBlocked = response.optInt("hidden_flg", 0) == 1;
            mAvatarFlag = response.optInt("avatar_flg", 0) == 1;

        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed on the first call, so the measuring runs once per completed load and not on
            // every later layout pass.
            mListView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            changeEnabledHideBottomNavigation();
        }
    };

    /**
     * Sums the natural height of every row, including the footer, to see whether the content fills
     * the list. Each row is inflated anew, so the cost grows with the item count.
     */
    public void changeEnabledHideBottomNavigation() {
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View view = mAdapter.getView(i, null, mListView);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += view.getMeasuredHeight();
            DebugLog.d("list size: " + totalHeight);
        }
        DebugLog.d("list bottom margin: " + (mListView.getHeight() - totalHeight));
        // Hiding is enabled only when the content height reaches the list height. For example, a
        // 1000 px list holding three 200 px rows leaves 400 px, so hiding is disabled and 56 dp of
        // bottom padding is added.
        mEnabledHideBottomNavigation = (mListView.getHeight() - totalHeight) <= 0;
        // The 56 dp padding matches BOTTON_NAVI_HEIGHT_DP used for the button margin below.
        if (getActivity() != null)
            mListView.setPadding(0, 0, 0, mEnabledHideBottomNavigation ? 0 : (int) ScreenUtils.dipToPixel(getActivity(), 56));
    }

    public void onShowBottomNavigation() {
        // Raises the button from the bottom margin alone to the margin plus the navigation height
        // over 300 ms.
        final int BOTTON_MARGIN_DP = 16;
        final int BOTTON_NAVI_HEIGHT_DP = 56;
        final int margin = (int) ScreenUtils.dipToPixel(getActivity(), BOTTON_MARGIN_DP);
        final int BottomNavigationHeight = (int) ScreenUtils.dipToPixel(getActivity(), BOTTON_NAVI_HEIGHT_DP);

        // アニメーションを作成する
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0.0f);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                // The cast needs the button's parent to hand out FrameLayout.LayoutParams.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScrollToTopButton.getLayoutParams();
                // At a density of 2, margin is 32 px and the navigation height is 112 px, so the
                // margin grows from 32 px at value 1 to 144 px at value 0.
                params.bottomMargin = (int) (BottomNavigationHeight * (1 - value)) + margin;
                mScrollToTopButton.setLayoutParams(params);
            }
        });
        // アニメーションを始める
        animator.start();
    }

    public void onHideBottomNavigation() {
        // Mirror of onShowBottomNavigation: the animated value runs from 0 to 1, so the button's
        // margin falls back to the plain margin.
        final int BOTTON_MARGIN_DP = 16;
        final int BOTTON_NAVI_HEIGHT_DP = 56;
        final int margin = (int) ScreenUtils.dipToPixel(getActivity(), BOTTON_MARGIN_DP);
        final int BottomNavigationHeight = (int) ScreenUtils.dipToPixel(getActivity(), BOTTON_NAVI_HEIGHT_DP);

        // アニメーションを作成する
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScrollToTopButton.getLayoutParams();
                // With the same density of 2, the margin goes from 144 px at value 0 down to 32 px
                // at value 1.
                params.bottomMargin = (int) (BottomNavigationHeight * (1 - value)) + margin;
                mScrollToTopButton.setLayoutParams(params);
            }
        });
        // アニメーションを始める
        animator.start();
    }

    public void moveToTop(boolean smooth) {
        if (mListView != null) {
            // smooth animates the scroll; otherwise setSelection jumps to the first row at once.
            if (smooth)
                mListView.smoothScrollToPosition(0);
            else
                mListView.setSelection(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so that a load finishing after the view is gone skips the updateDataCount call
        // in fetch.
        mNoDataView = null;
    }
}
