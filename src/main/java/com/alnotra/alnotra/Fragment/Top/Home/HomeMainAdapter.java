/*
 * Feeds the home screen's vertical list, where each row comes from mCategoryList and is either a
 * genre grid (view type 0) or a category row holding a horizontal nested RecyclerView. On its
 * first bind, a category row builds a child adapter for its list layout type (teacher, content or
 * video). That adapter and its RecyclerView are stored in the sparse arrays under the row
 * position. The row then asks HomeDataManager for its list, and the callbacks fill the child
 * adapter only while the row's tag still equals its list type. User actions leave through
 * HomeCallback, and reloadTeachersSectionList re-fetches the teacher rows and reports the end
 * through SwipeRefreshInterface.
 */
package com.alnotra.alnotra.Fragment.Top.Home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chuross.library.ExpandableLayout;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.DataManager.GenreDataManager;
import com.alnotra.alnotra.DataManager.HomeDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.Genre;
import com.alnotra.alnotra.Model.HomeCategoryData;
import com.alnotra.alnotra.Model.HomeContentsData;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class HomeMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read by updateTeacherVisibleCells. While true, the lamp refresh of visible teacher cells is
     * skipped and only the error callback is stored.
     */
    public boolean isScrolling;
    private CustomActivity mActivity;
    private List<HomeCategoryData> mCategoryList;
    private HomeCallback mCallback;
    /**
     * Child adapters keyed by the outer row position, filled in setAdapter.
     * notifyTeacherItemChanged, reloadTeachersSectionList and updateTeacherVisibleCells look rows
     * up here.
     */
    private SparseArray<RecyclerView.Adapter> mAdapters;
    /**
     * The nested RecyclerView of each row, keyed by the same position as mAdapters, so
     * updateTeacherVisibleCells can pair an adapter with its view.
     */
    private SparseArray<RecyclerView> mRecyclerList;
    private HomeDataManager mHomeDataManager;
    /**
     * Keeps reloadTeachersSectionList from starting a second reload. It is set while requests are
     * issued and cleared when the last teacher row delivers or any row reports an error.
     */
    private boolean isFetching;
    /**
     * Told when a teacher reload finishes or fails, so the owner can stop its swipe-refresh
     * indicator.
     */
    private SwipeRefreshInterface refreshCallback;

    public void setCallback(HomeCallback callback) {
        mCallback = callback;
    }

    /**
     * GenreViewHolder reaches HomeCallback through this getter, because the holder is static and
     * only keeps a reference to the adapter.
     */
    public HomeCallback getCallback() {
        return this.mCallback;
    }

    /**
     * The list reference is stored, not copied, so getItemCount and every bind read whatever the
     * caller's list holds at that moment.
     */
    public HomeMainAdapter(CustomActivity activity, ArrayList<HomeCategoryData> categoryList) {
        mActivity = activity;
        mCategoryList = categoryList;
        mHomeDataManager = HomeDataManager.getInstance();
        mAdapters = new SparseArray<>();
        mRecyclerList = new SparseArray<>();
    }

    /**
     * Shared by every genre button. The tag is the genre's index in GenreDataManager's full list,
     * as set in GenreViewHolder, so selectGenre receives that index even when earlier genres were
     * hidden.
     */
    private View.OnClickListener genreButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int genreIndex = (int) v.getTag();
            if (mCallback != null) mCallback.selectGenre(genreIndex, v);
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Layout type 0 is the genre grid. Every other value (1 teacher, 2 content, 3 video) uses
        // the category layout and gets its child adapter later, in setAdapter.
        if (viewType == 0) {
            View genreView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_home_genre, parent, false);
            GenreViewHolder holder = new GenreViewHolder(genreView, genreButtonListener,
                    this.mActivity);
            return holder;
        } else {
            View categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_home_category, parent, false);
            CategoryViewHolder holder = new CategoryViewHolder(categoryView);
            // The button's tag is the row's list type, written in CategoryViewHolder.setData, so
            // pushShowAll receives the list type and not a position.
            holder.showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null) {
                        int tag = (int) view.getTag();
                        mCallback.pushShowAll(tag);
                    }
                }
            });

            holder.showListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ログ", "showListButton");
                    // The button is disabled for 3000 ms to absorb repeated taps. The no-argument
                    // Handler binds to the calling thread's looper, which is the main thread
                    // inside a click.
                    v.setEnabled(false);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 3000);

                    if (mCallback != null) {
                        // This tag is also set to the row's list type during binding.
                        int tag = (int) v.getTag();
                        mCallback.pushShowList(tag);
                    }
                }
            });

            return holder;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The row's list layout type doubles as the view type. With no list, the superclass
        // default of 0 selects the genre layout.
        if (mCategoryList != null) {
            return mCategoryList.get(position).getListLayoutType();
        } else {
            return super.getItemViewType(position);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryViewHolder) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            categoryViewHolder.setData(this, position, mActivity);
        } else if (holder instanceof GenreViewHolder) {
            GenreViewHolder genreViewHolder = (GenreViewHolder) holder;
            genreViewHolder.setData(this, position);
        }
    }


    /**
     * Builds the row's child adapter from its list layout type: 2 is content, 1 is teacher and 3
     * is video. The teacher adapter's flag is true only for list type 2. Only the teacher branch
     * sets a layout manager here, but CategoryViewHolder.setData replaces it with a horizontal one
     * on every bind. The RecyclerView is recorded for every type, while an adapter is recorded
     * only for types 1 to 3.
     */
    private void setAdapter(RecyclerView recyclerView, HomeCategoryData data, int position) {

        if (data.getListLayoutType() == 2) {
            HomeContentAdapter adapter = new HomeContentAdapter(mActivity);
            adapter.setCallback(mCallback);
            recyclerView.setAdapter(adapter);
            mAdapters.put(position, adapter);
        } else if (data.getListLayoutType() == 1) {
            HomeTeacherAdapter adapter = new HomeTeacherAdapter(mActivity, data.getListType() == 2);
            adapter.setCallback(mCallback);
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setAdapter(adapter);
            mAdapters.put(position, adapter);
        } else if (data.getListLayoutType() == 3) {
            HomeVideoAdapter adapter = new HomeVideoAdapter(mActivity);
            adapter.setCallback(mCallback);
            recyclerView.setAdapter(adapter);
            mAdapters.put(position, adapter);
        }
        mRecyclerList.put(position, recyclerView);
    }


    @Override
    public int getItemCount() {
        return mCategoryList.size();
    }

    /**
     * Scans HomeDataManager's cached teacher list for this row's list type and refreshes every
     * index whose id matches. For example, teacherId 42 at index 3 calls notifyItemChanged(3) on
     * the row's child adapter. This relies on the child adapter holding teachers in the same order
     * as the cached list. The loop does not stop at the first match, so duplicate ids each get
     * refreshed.
     */
    public void notifyTeacherItemChanged(int position, int teacherId) {
        HomeCategoryData categoryData = mCategoryList.get(position);
        ArrayList<Teacher> teachers = mHomeDataManager.getFetchedTeacherList(categoryData.getListType());
        if (teachers != null) {
            for (int i = 0; i < teachers.size(); i++) {
                if (teachers.get(i).getId() == teacherId) {
                    if (mAdapters != null && mAdapters.get(position) != null)
                        mAdapters.get(position).notifyItemChanged(i);
                }
            }
        }
    }


    public void updateInformation(boolean changeData) {
        mHomeDataManager.changeInformation(changeData);
    }


    /**
     * Builds the genre buttons once, in the constructor, so rebinding never rebuilds them. If
     * GenreDataManager has not fetched its data yet, genreButtons stays null, no buttons are added
     * and the layout listener never collapses the grid.
     */
    static class GenreViewHolder extends RecyclerView.ViewHolder {

        ExpandableLayout expandableLayout;
        View showAllButton;
        TextView showAllTextView;
        View parentView;
        ArrayList<View> genreButtons;
        CustomActivity customActivity;

        HomeMainAdapter homeMainAdapter;


        /**
         * Field initializers, including showAllButtonListener, run after super(itemView) and
         * before the rest of this body, so the listener is already set when it is attached below.
         */
        GenreViewHolder(@NonNull View itemView, View.OnClickListener onClickListener, CustomActivity activity) {
            super(itemView);
            customActivity = activity;
            parentView = itemView;
            expandableLayout = parentView.findViewById(R.id.home_layout_expandable);
            showAllButton = parentView.findViewById(R.id.home_button_showAll);
            showAllTextView = parentView.findViewById(R.id.home_textView_showAll);
            LinearLayout containerLayout = parentView.findViewById(R.id.home_genre_layout_container);


            String langCode = AlnoTraApplication.getLanguage();
            GenreDataManager genreDataManager = GenreDataManager.getInstance();
            if (genreDataManager.isFetchedData()) {
                ArrayList<Genre> genreList = genreDataManager.getGenreList();
                genreButtons = new ArrayList<>();

                View lineLayout = null;

                for (int i = 0; i < genreList.size(); i++) {

                    // A skipped genre takes no grid slot, but i keeps counting positions in the
                    // full list, and that count is what becomes the button tag.
                    if (genreList.get(i).getId() == 14) {
                        // ジャンル14は表示しない
                        continue;
                    } else if (!langCode.equals("ja") && (genreList.get(i).getId() == 16 || genreList.get(i).getId() == 19)) {
                        // ジャンル16と19は日本語のみ表示する
                        continue;
                    } else if (!langCode.equals("ja") && genreList.get(i).getId() == 0) {
                        continue;
                    }


                    View button;
                    TextView genreTitle;
                    ImageView buttonImageView, optionImageView;

                    // Each inflated cell_genre line holds a left and a right button. For kept
                    // genres A, B and C: A starts line L1 on the left and L1 is added to the
                    // container, B fills L1's right slot and clears lineLayout, and C starts L2.
                    // With an odd count, the last line's right button is not set up here.
                    if (lineLayout == null) {


                        lineLayout = LayoutInflater.from(parentView.getContext()).inflate(R.layout.cell_genre, containerLayout, false);
                        button = lineLayout.findViewById(R.id.home_button_genre_left);
                        genreTitle = button.findViewById(R.id.genreLeft_textView_title);
                        buttonImageView = button.findViewById(R.id.genreLeft_imageView_main);
                        optionImageView = button.findViewById(R.id.genreLeft_imageView_option);
                        // The option badge can appear only on a left button. It shows when the
                        // user is not a Sapuri user, the genre is at index 0 of the full list and
                        // the language is "ja".
                        optionImageView.setVisibility(!UserDataManager.getInstance().isSapuriUser() && i == 0 && langCode.equals("ja") ? View.VISIBLE : View.GONE);

                    } else {

                        button = lineLayout.findViewById(R.id.home_button_genre_right);
                        genreTitle = button.findViewById(R.id.genreRight_textView_title);
                        buttonImageView = button.findViewById(R.id.genreRight_imageView_main);
                        lineLayout = null;
                    }

                    Genre genre = genreList.get(i);
                    button.setTag(i);
                    button.setOnClickListener(onClickListener);
                    // A non-zero title resource takes priority over the plain title string.
                    if (genre.getTitleResource() != 0) {
                        genreTitle.setText(genre.getTitleResource());
                    } else genreTitle.setText(genre.getTitle());


                    // 背景画像を設定
                    if (genre.getImageUrl() != null && !genre.getImageUrl().isEmpty()  && genre.getImageUrl().contains("https")) {
                        // The remote image is used only when the URL is non-empty and contains
                        // "https". Otherwise the bundled image resource is shown. A failed load
                        // falls back to logo_empty. The local copy of the ImageView exists because
                        // the anonymous listener can only capture effectively final variables.
                        CustomActivity customActivity = this.customActivity;
                        if (customActivity != null) {
                            ImageView finalButtonImageView = buttonImageView;
                            NetworkHelper.loadCacheableImage(customActivity, genre.getImageUrl(),
                                    new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            finalButtonImageView.setImageBitmap(loadedImage);
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                            finalButtonImageView.setImageResource(R.drawable.logo_empty);
                                        }
                                    });

                        }
                    } else buttonImageView.setImageResource(genre.getImageResource());

                    button.setVisibility(View.VISIBLE);
                    genreButtons.add(button);
                    // lineLayout is non-null only right after a left slot was filled, so each line
                    // is added exactly once, when it is started.
                    if (lineLayout != null) containerLayout.addView(lineLayout);

                }
            }
            showAllButton.setOnClickListener(showAllButtonListener);

            // The collapsed height needs the measured button height, which is known only after
            // layout. The first layout pass that finds buttons sets the collapse height to the
            // first button's height times 2 rows for Sapuri users or 4 otherwise, for example 120
            // px × 4 = 480. It then collapses the grid and removes the listener, so this runs
            // once.
            ViewTreeObserver observer = expandableLayout.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (genreButtons != null && !genreButtons.isEmpty()) {
                        View genre = genreButtons.get(0);
                        int genreViewHeight = genre.getHeight();
                        DebugLog.d("genre button height: " + genreViewHeight);
                        int displayRowCount = UserDataManager.getInstance().isSapuriUser() ? 2 : 4;
                        expandableLayout.setCollapseHeight(genreViewHeight * displayRowCount);

                        expandableLayout.collapse();
                        ViewTreeObserver observerCurrent = expandableLayout.getViewTreeObserver();
                        observerCurrent.removeOnGlobalLayoutListener(this);
                    }
                }

            });

            // Sapuri users get no show-all toggle, so their grid stays at the 2-row collapsed
            // height.
            showAllButton.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);

        }

        /**
         * Toggles the grid. When collapsing, it first tells HomeCallback the collapse height and
         * scales the animation with the list height: duration = 300 × (step / viewHeight + 1). For
         * example, a 480 px step with a 1600 px list gives 390 ms, truncated to int. The button
         * text and selected state flip with the state.
         */
        View.OnClickListener showAllButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expandableLayout.isExpanded()) {
                    // homeMainAdapter is null until setData has run, and then the collapse happens
                    // without notifying HomeCallback or changing the duration.
                    if (homeMainAdapter != null && homeMainAdapter.getCallback() != null) {
                        homeMainAdapter.getCallback().collapse(expandableLayout.getCollapseHight());
                        int viewHeight = homeMainAdapter.getCallback().getRecyclerViewHeight();
                        int step = expandableLayout.getCollapseHight();
                        int duration = (int) ((300f * ((((float) step / viewHeight) + 1f))));
                        expandableLayout.setDuration(duration);
                    }
                    expandableLayout.collapse(true);
                    showAllTextView.setSelected(false);
                    showAllTextView.setText(R.string.top_button_showAll);
                } else {
                    expandableLayout.expand(true);
                    showAllTextView.setSelected(true);
                    showAllTextView.setText(R.string.common_close);
                }
            }
        };

        /**
         * Binding only links the holder to the adapter, so the show-all listener can reach
         * HomeCallback. The grid content comes from the constructor.
         */
        public void setData(HomeMainAdapter adapter, int position) {
            homeMainAdapter = adapter;
        }
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        View parentView, indicator, bottomView;
        TextView titleTextView, descriptionTextView, showAllButton, showListButton;
        RecyclerView recyclerView;
        NoDataView noDataView;


        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            parentView = itemView;
            titleTextView = parentView.findViewById(R.id.home_textView_title);
            descriptionTextView = parentView.findViewById(R.id.home_textView_description);
            showAllButton = parentView.findViewById(R.id.home_button_showAll);
            indicator = parentView.findViewById(R.id.home_indicator_loading);
            noDataView = parentView.findViewById(R.id.home_noData);
            recyclerView = parentView.findViewById(R.id.home_recyclerView_sub);
            bottomView = parentView.findViewById(R.id.home_view_bottom);
            showListButton = parentView.findViewById(R.id.home_button_showList);
        }

        /**
         * Reads the parent's private fields directly, which a nested class may do. The data
         * callbacks below can arrive after this holder was recycled for another row, so each one
         * compares the tag set here with its captured list type before touching the views.
         */
        public void setData(HomeMainAdapter parentAdapter, int position, Activity activity) {

            HomeCategoryData data = parentAdapter.mCategoryList.get(position);
            if (data == null) return;

            // The child adapter is made only when the holder's RecyclerView has none. A recycled
            // holder keeps its first adapter, and the sparse arrays get an entry only for the
            // position at which that adapter was built.
            if (recyclerView.getAdapter() == null) {
                parentAdapter.setAdapter(recyclerView, data, position);
            }

            // The list type is stored as the view tag; every callback below compares against it.
            parentView.setTag(data.getListType());
            titleTextView.setText(data.getTitleResId());

            // -1 means no description resource. The code then falls back to the description
            // string, and hides the view when that is null as well.
            if (data.getDescriptionResId() != -1) {
                descriptionTextView.setText(data.getDescriptionResId());
                descriptionTextView.setVisibility(View.VISIBLE);
            } else {
                if (data.getDescription() != null) {
                    descriptionTextView.setText(data.getDescription());
                    descriptionTextView.setVisibility(View.VISIBLE);
                } else descriptionTextView.setVisibility(View.GONE);
            }

            showAllButton.setVisibility(data.isShowAllButton() ? View.VISIBLE : View.GONE);
            showAllButton.setTag(data.getListType());

            showListButton.setVisibility(data.isShowListButton()?View.VISIBLE:View.GONE);
            showListButton.setTag(data.getListType());


            // A new horizontal layout manager is set on every bind, for every layout type.
            recyclerView.setLayoutManager(new LinearLayoutManager(parentAdapter.mActivity, LinearLayoutManager.HORIZONTAL, false));

            // The callback objects capture this bind's data, and the views are shared with any
            // later bind of the same holder, which is why each callback checks the tag.
            parentAdapter.mHomeDataManager.getContentList(data.getListType(), false, parentAdapter.mActivity.getNetworkHelper(), new HomeDataManager.HomeDataManagerCallback() {
                @Override
                public void firstLoading() {
                    DebugLog.d("onBindViewHolder: firstLoading " + parentView.getTag());
                    // Clears the stale list of the current child adapter type and shows the
                    // loading indicator. Video rows hide the list button until videos arrive.
                    if ((int) parentView.getTag() == data.getListType()) {
                        if (data.getListLayoutType() == 2) {
                            ((HomeContentAdapter) recyclerView.getAdapter()).setContentList(new ArrayList<>());
                        } else if (data.getListLayoutType() == 1) {
                            ((HomeTeacherAdapter) recyclerView.getAdapter()).setTeacherList(new ArrayList<>());
                        } else if (data.getListLayoutType() == 3) {
                            showListButton.setVisibility(View.GONE);
                        }

                        indicator.setVisibility(View.VISIBLE);
                        noDataView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void getTeacherList(ArrayList<Teacher> teacherList) {
                    DebugLog.d("onBindView getTeacherList " + parentView.getTag());

                    // The adapter is cast before the tag check, so this assumes the holder's
                    // RecyclerView holds a teacher adapter.
                    HomeTeacherAdapter adapter = (HomeTeacherAdapter) recyclerView.getAdapter();
                    if ((int) parentView.getTag() == data.getListType()) {


                        adapter.setTeacherList(teacherList);
                        adapter.setRecycler(recyclerView);
                        noDataView.updateDataCount(teacherList.size());
                        indicator.setVisibility(View.GONE);
                    }
                }

                @Override
                public void getContentList(ArrayList<HomeContentsData> homeContentsDataList) {
                    DebugLog.d("onBindView getContentList " + parentView.getTag());

                    HomeContentAdapter adapter = (HomeContentAdapter) recyclerView.getAdapter();
                    if ((int) parentView.getTag() == data.getListType()) {
                        adapter.setContentList(homeContentsDataList);
                        // The callback is assigned again here, on top of the one set in
                        // setAdapter.
                        adapter.setCallback(parentAdapter.mCallback);

                        noDataView.updateDataCount(homeContentsDataList.size());
                        indicator.setVisibility(View.GONE);
                    }
                }

                @Override
                public void getVideoList(ArrayList<String> videos) {
                    showListButton.setText(R.string.curation_home_vid_list);
                    HomeVideoAdapter adapter = (HomeVideoAdapter) recyclerView.getAdapter();
                    // Among these callbacks, only the video one (and the error branch for list
                    // type 10) moves its view updates onto the UI thread with runOnUiThread. The
                    // others touch views on whatever thread calls them.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((int) parentView.getTag() == data.getListType()) {
                                boolean hasCategory = YouTubeDataManager.getInstance().hasCategory();
                                // The list button shows only when YouTubeDataManager reports a
                                // category.
                                showListButton.setVisibility(hasCategory?View.VISIBLE:View.GONE);
                                adapter.setVideos(videos);
                                // An empty video list shows the no-data view with its title hidden
                                // and a video-specific detail. A non-empty list passes its count
                                // to NoDataView.
                                if (videos.size() == 0) {
                                    noDataView.setVisibility(View.VISIBLE);
                                    noDataView.hideTitle();
                                    noDataView.setDetail(R.string.no_video_curation);
                                } else
                                    noDataView.updateDataCount(videos.size());
                                indicator.setVisibility(View.GONE);
                            }
                        }
                    } );
                }

                @Override
                public void getSearchCount(int searchCount) {
                    DebugLog.d("getSearchCount: " + searchCount);
                    // Results for a list type other than the holder's current one are dropped.
                    if ((int) parentView.getTag() != data.getListType()) return;
                    showAllButton.setEnabled(true);

                    // A count of 0 shows the plain label. Any other count is formatted into the
                    // label, for example 25 becomes top_button_showAll_count with 25.
                    if (searchCount == 0) {
                        showAllButton.setText(R.string.top_button_showAll);
                    } else {
                        showAllButton.setText(parentAdapter.mActivity.getString(R.string.top_button_showAll_count, searchCount));
                    }
                }

                @Override
                public void error(String errorMsg, String detailErrorMsg) {
                    DebugLog.d("onBindView error " + parentView.getTag());
                    if ((int) parentView.getTag() == data.getListType()) {
                        // Any error disables show-all and resets its label. List type 10 then gets
                        // a no-data setup on the UI thread with the list button visible, and every
                        // other type passes -1 to NoDataView.
                        showAllButton.setEnabled(false);
                        showAllButton.setText(R.string.top_button_showAll);

                        if (data.getListType() == 10 && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showListButton.setText(R.string.curation_home_vid_list);
                                    showListButton.setVisibility(View.VISIBLE);
                                    noDataView.setTitle(R.string.no_data_teacher_list_title);
                                    noDataView.setDetail(null);
                                    noDataView.setNoLoginDescription(null);
                                    noDataView.updateDataCount(0);
                                    indicator.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            noDataView.updateDataCount(-1);
                            indicator.setVisibility(View.GONE);
                        }
                    }

                }
            });

            // -1 means the row has no custom no-data detail, so NoDataView keeps what it already
            // shows.
            if (data.getNoDataDescription() != -1) noDataView.setDetail(data.getNoDataDescription());
            // The bottom spacer shows only on the last row; every other row hides it.
            bottomView.setVisibility(position == parentAdapter.mCategoryList.size() - 1 ? View.VISIBLE : View.GONE);
        }
    }

    public void setSwipeInterface(SwipeRefreshInterface callback) {
        refreshCallback = callback;
    }

    /**
     * Returns at once when a reload is already running or when the list, activity or network
     * helper is missing. Otherwise it clears the cached teacher data and requests every row from
     * the offset onward, 1 for Sapuri users and 2 otherwise. Those rows are treated as teacher
     * rows: their stored adapter, when present, is cast to HomeTeacherAdapter.
     */
    public void reloadTeachersSectionList() {
        if (isFetching || mCategoryList == null || mActivity == null || mActivity.getNetworkHelper() == null) {
            return;
        }

        if (mHomeDataManager == null) mHomeDataManager = HomeDataManager.getInstance();
        mHomeDataManager.clearTeachersData();
        try {
            int offset = UserDataManager.getInstance().isSapuriUser() ? 1 : 2;

            for (int i = offset; i < mCategoryList.size(); i++) {
                isFetching = true;
                // A per-iteration copy of i, because the anonymous callback can only capture
                // effectively final variables.
                int position = i;

                mHomeDataManager.getContentList(mCategoryList.get(i).getListType(), false,
                        mActivity.getNetworkHelper(), new HomeDataManager.HomeDataManagerCallback() {
                            @Override
                            public void firstLoading() {
                                if (mAdapters.get(position) != null) {
                                    ((HomeTeacherAdapter) mAdapters.get(position)).setTeacherList(new ArrayList<>());
                                }
                            }

                            @Override
                            public void getTeacherList(ArrayList<Teacher> teacherList) {
                                if (mAdapters.get(position) != null) {
                                    ((HomeTeacherAdapter) mAdapters.get(position)).setTeacherList(teacherList);
                                }
                                // The refresh ends when the last teacher row delivers (the
                                // Japanese teachers, which HomeFragment leaves out for a language
                                // other than Japanese, or else the native speakers), or row 1 when
                                // isSapuriUser() is true. Any error ends it as well, so finish()
                                // can come before the other rows arrive.
                                int lastTeacherType = UserDataManager.getInstance().isJapaneseLang() ? HomeCategoryData.LIST_TYPE_JAPANESE : HomeCategoryData.LIST_TYPE_NATIVE;
                                if (refreshCallback != null && ((UserDataManager.getInstance().isSapuriUser() && position == 1) || mCategoryList.get(position).getListType() == lastTeacherType)) {
                                    isFetching = false;
                                    refreshCallback.finish();
                                }
                            }

                            // Content, video and search-count results are ignored during this
                            // reload.
                            @Override
                            public void getContentList(ArrayList<HomeContentsData> homeContentsDataList) {
                            }

                            @Override
                            public void getVideoList(ArrayList<String> videos) {
                            }

                            @Override
                            public void getSearchCount(int searchCount) {
                            }

                            @Override
                            public void error(String errorMsg, String detailErrorMsg) {
                                // Any row's error ends the whole reload, so finish() can come
                                // before the other rows arrive.
                                isFetching = false;
                                if (refreshCallback != null) {
                                    refreshCallback.finish();
                                }
                            }
                        });
            }

        } catch (Exception e) {
            // Exceptions thrown while the requests are started are printed and not rethrown, so
            // the caller is not told and finish() is not called for them.
            e.printStackTrace();
        }

    }

    /**
     * Acts only when both a stored adapter and a RecyclerView exist for the position and the
     * adapter is a HomeTeacherAdapter; other positions are ignored. The error callback is always
     * stored, and the lamp status of visible cells is refreshed only while isScrolling is false.
     */
    public void updateTeacherVisibleCells(int position, HomeTeacherAdapter.RequestCallbackError error) {
        if (mAdapters != null
                && mAdapters.get(position) != null
                && mRecyclerList != null
                && mRecyclerList.get(position) != null) {
            if (mAdapters.get(position) instanceof HomeTeacherAdapter) {
                HomeTeacherAdapter adapter = ((HomeTeacherAdapter) mAdapters.get(position));
                adapter.mRequestCallbackError = error;
                if (!isScrolling) {
                    ((HomeTeacherAdapter) mAdapters.get(position)).changeLampStatus(mRecyclerList.get(position));
                }
            }
        }
    }

    /**
     * Implemented by the screen that owns this adapter. This adapter calls pushShowAll and
     * pushShowList with a list type, selectGenre with an index into the full genre list, and
     * collapse and getRecyclerViewHeight during the genre toggle. The callback is also handed to
     * each child adapter.
     */
    public interface HomeCallback {
        void pushShowAll(int listType);

        void pushShowList(int listType);

        void selectTeacher(Teacher teacher, View view);

        void changeFavorite(int teacherId, boolean isFavorite);

        void selectBlog(String url, String title, View view);

        void selectSpeakingTest(String url, View view);

        void selectGenre(int genreIndex, View view);

        void selectWebContent(String url, View view);

        void selectVideo(String id, String tag, int time);

        void openSapuriApp();

        void collapse(int cellHeight);

        int getRecyclerViewHeight();
    }

    /**
     * The owner receives finish() when a teacher reload completes or when any row reports an
     * error.
     */
    public interface SwipeRefreshInterface {
        void finish();
    }

}
