/*
 * Shows a two-level textbook picker: a list of textbook categories and, after a category is
 * tapped, an expandable list of that category's sections and textbooks that grows out of the
 * tapped row. Arguments built by the static createArguments helpers set a select type in onCreate.
 * That type picks the layout and header rows, and decides what tapping a textbook does: open a
 * confirm screen, start a lesson activity, or set the lesson's textbook. fetch loads categories,
 * lesson info and teacher badges through TextBookDataManager with bounded retries, then
 * setCategoryList filters them through the shared TextBookFilter. The search option child
 * fragment, the lesson radio buttons and the favorite stars all change that filter or the
 * favorites and then rebuild the lists.
 */
package com.alnotra.alnotra.Fragment.TextSelect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonTextConfirmActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.CustomView.CheckableTextView;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.DataManager.CallanTrainingDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestTopFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan.StageListFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.SpeakingTrainingTopFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.TextBookSearchOptionFragment;
import com.alnotra.alnotra.Model.Genre;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Model.TextBookFilter;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.repro.android.Repro;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Serves as the filter source for TextBookSearchOptionFragment through getFilter, setFilter and
 * getBadgeList; a setFilter call from the panel rebuilds the category list at once.
 */
public class TextBookSelectFragment extends CustomFragment implements TextBookSearchOptionFragment.Callback {
    // テキストの選択Type
    public @interface SelectType {
    }

    /**
     * Select types are read by onCreate to choose the layout and by onSelectTextBook to route a
     * tapped textbook. A value outside 0 to 7 takes the default layout branch, and its taps match
     * no case, so nothing happens.
     */
    public static final int TYPE_SHOW_ONLY = 0;  // テキスト情報のみ
    public static final int TYPE_SET_PRESELECT_TEXTBOOK = 1; // テキスト事前設定
    public static final int TYPE_CHANGE_RESERVATION = 2;      //テキスト変更
    public static final int TYPE_CREATE_RESERVATION = 3;     //予約

    /**
     * TYPE_SEARCH_TEACHER skips the category enabled check in onSelectCategory and
     * getCategoryView, and is the only type for which initOption reads the genre options.
     */
    public static final int TYPE_SEARCH_TEACHER = 4;     //先生を探し
    public static final int TYPE_SHOW_PRESELECT_TEXTBOOK = 5;     //先生を探し - テキスト事前選択
    public static final int TYPE_SELECT_TEXTBOOK_BEFORE_LESSON = 6;     //レッスン前テキスト設定
    public static final int TYPE_SELECT_TEXTBOOK_BETWEEN_LESSON = 7;     // レッスンテキスト設定

    /**
     * Static, so every instance shares it: whichever createArguments variant ran last decides
     * whether favorite stars show, even for a fragment built earlier. The Teacher variant always
     * resets it to false.
     */
    private static boolean mIsShowFavoriteStar = false;


    /**
     * Builds the bundle that onCreate reads back. A -1 or null argument leaves its key out, so
     * onCreate falls back to teacher 0, category -1, genre index -1 and changeable range 1. For
     * example, createArguments(-1, TYPE_SHOW_ONLY, null, -1, -1, null, -1, null) holds only
     * select_type.
     */
    public static Bundle createArguments(int teacherId, int selectType, ArrayList<Integer> badgeList, int changeableRange, int categoryId, String genreTitle, int genreIndex, ArrayList<String> option) {
        Bundle args = new Bundle();
        if (teacherId != -1) {
            args.putInt("teacher_id", teacherId);
        }
        args.putInt("select_type", selectType);
        if (badgeList != null) {
            args.putIntegerArrayList("badge_list", badgeList);
        }
        if (changeableRange != -1) {
            args.putInt("changeable_range", changeableRange);
        }
        if (categoryId != -1) {
            args.putInt("category_id", categoryId);
        }
        if (genreTitle != null) {
            args.putString("genre_title", genreTitle);
        }
        if (genreIndex != -1) {
            args.putInt("genre_index", genreIndex);
        }
        if (option != null) {
            args.putStringArrayList("genre_option", option);
        }
        return args;
    }

    /**
     * Only this variant stores the counselor flag and the reservation id. An avatar teacher adds
     * the show_avatar option, which makes onCreate turn the inside-course check back off. A null
     * teacher yields only select_type and, when given, the category.
     */
    public static Bundle createArguments(Teacher teacher, int selectType, int categoryId) {
        mIsShowFavoriteStar = false;
        Bundle args = new Bundle();
        if (teacher != null) {
            args.putInt("teacher_id", teacher.getId());
            args.putIntegerArrayList("badge_list", teacher.getBadgeIdList());
            args.putBoolean("is_counselor", teacher.isCounselor());
            args.putInt("reservation_id", teacher.getReservationId());
            if (teacher.isAvatar()) {
                ArrayList<String> option = new ArrayList<>();
                option.add("show_avatar");
                args.putStringArrayList("genre_option", option);
            }
        }
        args.putInt("select_type", selectType);
        if (categoryId != -1) {
            args.putInt("category_id", categoryId);
        }
        return args;
    }


    /**
     * Search preparation entry: the genre's textbook list goes into badge_list, so category
     * filtering and enabled checks use it in place of a teacher's badges. The genre title, id and
     * option flags go in too, and the static star flag is set.
     */
    public static Bundle createSearchPreparationArguments(Genre genre, boolean isShowFavoriteStar) {
        mIsShowFavoriteStar = isShowFavoriteStar;
        return createArguments(-1, TYPE_SEARCH_TEACHER, genre.getTextbookList(), -1, -1, genre.getTitle(), genre.getId(), genre.getOptionFlag());
    }

    /**
     * Minimal entry that stores only the select type, besides setting the static star flag.
     */
    public static Bundle createArguments(@SelectType int selectType, boolean isShowFavoriteStar) {
        mIsShowFavoriteStar = isShowFavoriteStar;
        return createArguments(-1, selectType, null, -1, -1, null, -1, null);
    }

    private ExpandableListView mTextBookSelectListView;
    private ListView mCategorySelectListView;

    /**
     * Starts empty, but onCreate replaces it with the genre_option argument, which is null when
     * that key is absent. Each use therefore checks for null.
     */
    private ArrayList<String> mOptionList;

    /**
     * True for both reservation types and for teacher search; passed to TextBookCategory.isEnabled
     * when deciding whether a category row can be opened.
     */
    private boolean mShowOnlyReservation;
    /**
     * Layout ids chosen per select type in onCreate. A category header id of 0 means the category
     * list has no header row, so CategorySelectAdapter indexes the list directly by position.
     */
    private int mLayoutId;
    private int mReservationId;
    private boolean mIsCounselor;
    private int mCategoryHeaderLayoutId;
    private int mHeaderLayoutId;

    /**
     * Bounds of the last tapped row within its list. When set, opening and closing a category
     * animate the textbook list out of and back into this rectangle instead of switching at once.
     */
    private Rect mSelectedViewRect;

    private TextBookSelectAdapter mTextBookSelectAdapter;
    private CategorySelectAdapter mCategorySelectAdapter;
    private Callback mCallback;

    private TextBookDataManager mTextBookDataManager;
    private TextBookFilter mFilter;
    private TextBookSearchOptionFragment mSearchOptionFragment;

    private ArrayList<Integer> mBadgeList;
    /**
     * 0 means no teacher. A non-zero id with an empty badge list makes fetchData load the
     * teacher's badges and makes selectCategory refuse to show any textbooks.
     */
    private int mTeacherId = 0;
    private int mSelectType = TYPE_SET_PRESELECT_TEXTBOOK;
    /**
     * True while the textbook list is in front. It gates back handling, which list the top button
     * scrolls, and whether hideNoDataView shows the textbook list.
     */
    private boolean mIsSelectedCategory;
    private View mBackgroundView;
    protected View mScrollToTopButton;

    private NoDataView mNoDataView;
    private NoDataView mNoDataViewForFavorite;
    /**
     * At 1, a category must pass isEnabled before onSelectCategory opens it; any other value lets
     * a disabled category open.
     */
    private int mChangeableRange = 1;
    /**
     * Set when a category row was requested while the activity was paused, so that onResume calls
     * fetch again.
     */
    private boolean mIsReload;

    /**
     * Only stored here and passed on to the confirm screens and the daily news web screen.
     */
    private int mTeacherFilter = 0;
    private int mGenreIndex;
    private String mGenreTitle;

    private NetworkHelper mNetworkHelper;

    /**
     * Category to open as soon as the views exist, or -1. initOption overwrites it with the last
     * viewed textbook's category, and onPushBackKey returns to the category list only while it is
     * -1.
     */
    private int mDefaultCategoryId;
    /**
     * Looked up only for the two in-lesson select types; null for all others.
     */
    private RadioGroup mCategoryButtons;

    /**
     * Stays 0, DISPLAY_TYPE_OLD, until setDisplayType is called, and only daily news categories
     * read it.
     */
    private @DisplayType
    int mDisplayType; // 教材選択後に遷移する先を、旧HTMLかwebか分ける用

    public void setTeacherFilter(int teacherFilter) {
        mTeacherFilter = teacherFilter;
    }

    /**
     * Reads the arguments once. The switch at the end sets the layout ids that initViews and both
     * adapters rely on, so it must finish before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        DebugLog.d("getArguments: " + args);

        mFilter = new TextBookFilter();
        // Reuses the activity's network helper when it has one, and otherwise creates one of its
        // own.
        mNetworkHelper = getCustomActivity().getNetworkHelper();
        if (mNetworkHelper == null) {
            mNetworkHelper = new NetworkHelper(getActivity());
        }


        // Reset before reading, so with no bundle the genre title stays null and the index -1.
        // With a bundle, the option list becomes whatever the bundle holds, possibly null.
        mGenreTitle = null;
        mGenreIndex = -1;
        mOptionList = new ArrayList<String>();
        if (args != null) {
            mGenreTitle = args.getString("genre_title", null);
            mGenreIndex = args.getInt("genre_index", -1);
            mOptionList = args.getStringArrayList("genre_option");
            mTeacherId = args.getInt("teacher_id", 0);
            mReservationId = args.getInt("reservation_id", 0);
            mBadgeList = args.getIntegerArrayList("badge_list");
            mDefaultCategoryId = args.getInt("category_id", -1);
            mSelectType = args.getInt("select_type", TYPE_SET_PRESELECT_TEXTBOOK);
            mChangeableRange = args.getInt("changeable_range", 1);
            mIsCounselor = args.getBoolean("is_counselor", false);
        }

        // The filter starts as All. Teacher search restricts it to textbooks inside a course, but
        // the avatar option is checked second and turns that off again.
        mFilter.setType(TextBookFilter.CategoryFilterType.All);
        if (mSelectType == TYPE_SEARCH_TEACHER) {
            mFilter.setCheckInsideCourse(true);
        }

        if (mOptionList != null && mOptionList.contains("show_avatar")) {
            mFilter.setCheckInsideCourse(false);
        }

        mTextBookDataManager = TextBookDataManager.getInstance();

        // Example: TYPE_CHANGE_RESERVATION uses the action bar layout, a category header row and
        // only reservable categories. TYPE_SEARCH_TEACHER swaps in the search preparation header
        // and detail layouts, and that swap also gives the open and close animations their 176 dp
        // scroll offset.
        switch (mSelectType) {
            case TYPE_SELECT_TEXTBOOK_BETWEEN_LESSON:
            case TYPE_SELECT_TEXTBOOK_BEFORE_LESSON:
                mLayoutId = R.layout.fragment_textbook_select_lesson;
                mShowOnlyReservation = false;
                mCategoryHeaderLayoutId = 0;
                mHeaderLayoutId = R.layout.list_textbook_section_header;
                break;
            case TYPE_CREATE_RESERVATION:
                mLayoutId = R.layout.fragment_textbook_select_has_actionbar;
                mShowOnlyReservation = true;
                mCategoryHeaderLayoutId = R.layout.list_textbook_category_header;
                mHeaderLayoutId = R.layout.list_textbook_section_header;
                break;
            case TYPE_SHOW_ONLY:
            case TYPE_SET_PRESELECT_TEXTBOOK:
            case TYPE_SHOW_PRESELECT_TEXTBOOK:
                mLayoutId = R.layout.fragment_textbook_select_has_actionbar;
                mShowOnlyReservation = false;
                mCategoryHeaderLayoutId = R.layout.list_textbook_category_header;
                mHeaderLayoutId = R.layout.list_textbook_section_header;
                break;
            case TYPE_CHANGE_RESERVATION:
                mLayoutId = R.layout.fragment_textbook_select_has_actionbar;
                mShowOnlyReservation = true;
                mCategoryHeaderLayoutId = R.layout.list_textbook_category_header;
                mHeaderLayoutId = R.layout.list_textbook_section_header;
                break;
            case TYPE_SEARCH_TEACHER:
                mShowOnlyReservation = true;
                mLayoutId = R.layout.fragment_search_preparation;
                mCategoryHeaderLayoutId = R.layout.list_textbook_header_search_preparation;
                mHeaderLayoutId = R.layout.list_textbook_header_search_preparation_detail;
                break;
            // mShowOnlyReservation keeps its default of false here.
            default:
                mLayoutId = R.layout.fragment_textbook_select;
                mCategoryHeaderLayoutId = 0;
                mHeaderLayoutId = R.layout.list_textbook_section_header;
                break;
        }
    }

    /**
     * Wires both lists to their adapters and the shared listeners, reuses or adds the search
     * option child, and then starts fetch. The category list stays empty until fetch completes and
     * setCategoryList runs.
     */
    @Override
    protected View initViews(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutId, container, false);

        mCategorySelectListView = view.findViewById(R.id.textSelect_listView_category);
        mTextBookSelectListView = view.findViewById(R.id.textSelect_listView_textbook);
        mBackgroundView = view.findViewById(R.id.textSelect_background);

        // レッスン前・レッスン中のテキスト選択ではカテゴリ種別の切替ボタンを使う
        if (mSelectType == TYPE_SELECT_TEXTBOOK_BETWEEN_LESSON || mSelectType == TYPE_SELECT_TEXTBOOK_BEFORE_LESSON) {
            mCategoryButtons = view.findViewById(R.id.radioGroup_textbook_category);

            // サプリユーザーの場合は先頭のボタンを外す
            if (UserDataManager.getInstance().isSapuriUser()) {
                if (mCategoryButtons != null) {
                    mCategoryButtons.removeViewAt(0);
                }
            }
            mCategoryButtons.setOnCheckedChangeListener(categoryButtonListener);
            // This first check fires categoryButtonListener before the adapters below exist. It
            // therefore only switches the filter type to Textbook: setCategoryList returns early,
            // and fetch fills the list later.
            mCategoryButtons.check(R.id.radioButton_textbook);
        }

        mCategorySelectAdapter = new CategorySelectAdapter(getActivity());
        mTextBookSelectAdapter = new TextBookSelectAdapter(getActivity());

        mCategorySelectListView.setAdapter(mCategorySelectAdapter);
        mTextBookSelectListView.setAdapter(mTextBookSelectAdapter);

        // Both lists share one click listener and one scroll listener; the scroll listener only
        // updates the scroll-to-top button.
        mCategorySelectListView.setOnItemClickListener(mSelectListener);
        mTextBookSelectListView.setOnItemClickListener(mSelectListener);

        mCategorySelectListView.setOnScrollListener(mScrollListener);
        mTextBookSelectListView.setOnScrollListener(mScrollListener);

        // ExpandableListViewのGroupタップ時にexpandとなるのを無効にする
        mTextBookSelectListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        mNoDataView = view.findViewById(R.id.noDataView);
        mNoDataViewForFavorite = view.findViewById(R.id.noDataViewForFavorite);
        // Tapping the no-data view retries the whole fetch. showNoDataView later replaces this
        // listener with one suited to the error.
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetch();
            }
        });

        // A preset category opens before fetch has run, using whatever the data manager already
        // holds. If the lookup returns null, nothing opens here.
        mIsSelectedCategory = false;
        if (mDefaultCategoryId != -1) {
            TextBookCategory category = TextBookDataManager.getInstance().getTextBookCategoryFromId(mDefaultCategoryId);
            if (category != null) {
                onSelectCategory(category);
            }
        }

        // Looks the child up by tag first, so a child restored by the fragment manager is reused
        // rather than added a second time.
        mSearchOptionFragment = (TextBookSearchOptionFragment) getChildFragmentManager().findFragmentByTag("textbook_search_option");
        if (mSearchOptionFragment == null) {
            mSearchOptionFragment = new TextBookSearchOptionFragment();
            Bundle optionArgs = new Bundle();
            optionArgs.putIntegerArrayList("badge_list", mBadgeList);
            mSearchOptionFragment.setArguments(optionArgs);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.container, mSearchOptionFragment, "textbook_search_option");
            transaction.commit();
        }

        fetch();

        // The button starts disabled, because onUpdateTopButton treats the enabled flag as its
        // shown state.
        mScrollToTopButton = view.findViewById(R.id.textbook_button_top);
        if (mScrollToTopButton != null) {
            mScrollToTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scrolls whichever list is in front, judged by isSelectedCategory.
                    if (isSelectedCategory()) {
                        mTextBookSelectListView.smoothScrollToPosition(0);
                    } else {
                        mCategorySelectListView.smoothScrollToPosition(0);
                    }
                }
            });
            mScrollToTopButton.setEnabled(false);
        }

        return view;
    }

    /**
     * Title order: a non-empty genre title; else the genre's title resource inside the search
     * preparation format, taken from the Sapuri table for Sapuri users; else the generic textbook
     * select title. Nothing is set without a container.
     */
    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);

        if (container != null && mGenreTitle != null && !mGenreTitle.equals("")) {
            mActionBarTitleView.setText(mGenreTitle);
        } else if (container != null && mGenreIndex != -1) {
            // サプリユーザーの場合はジャンルのタイトルを出し分ける
            if(UserDataManager.getInstance().isSapuriUser()){
                mActionBarTitleView.setText(getString(R.string.searchPreparation_actionbar_title, getString(Genre.SAPURI_GENRE_TITLE_RESOURCE[mGenreIndex])));
            } else {
                mActionBarTitleView.setText(getString(R.string.searchPreparation_actionbar_title, getString(Genre.GENRE_TITLE_RESOURCE[mGenreIndex])));
            }
        } else if (container != null) {
            mActionBarTitleView.setText(R.string.title_activity_textbook_select);
        }
    }

    /**
     * Opens a category's textbook list. Teacher search skips every check. Other types need no
     * category open yet, a non-null category, and either a changeable range other than 1 or a
     * category that passes isEnabled. When refused, it returns before the top button update.
     */
    private void onSelectCategory(TextBookCategory category) {
        if (mSelectType == TYPE_SEARCH_TEACHER || !mIsSelectedCategory && category != null && (mChangeableRange != 1 || category.isEnabled(mBadgeList, mShowOnlyReservation))) {
            mTextBookSelectAdapter.selectCategory(category);
            mTextBookSelectListView.setSelection(0);
            mIsSelectedCategory = true;
            mTextBookSelectListView.invalidateViews();
            mTextBookSelectListView.setVisibility(View.VISIBLE);
            // Genre flows show the category's own title while inside it; backToCategory puts the
            // genre title back.
            if (mGenreTitle != null) {
                mActionBarTitleView.setText(category.getTitle());
                mActionBarTitleView.setVisibility(View.VISIBLE);
            }

            // Grows the list from the tapped row to full size over 250 ms. Example: row top 300
            // and height 120, category list top 0 and height 1600. At value 0.5, topMargin is 150,
            // height is 120 + (1600 − 120) × 0.5 = 860, and the background is half faded in.
            if (mSelectedViewRect != null) {
                final int position;
                // The 176 dp offset applies only when the header layout differs from the plain
                // section header, that is for teacher search. The list then scrolls from that
                // offset down to 0 as value reaches 1.
                int offset = mHeaderLayoutId != R.layout.list_textbook_section_header ? (int) ScreenUtils.dipToPixel(getActivity(), 176) : 0;
                position = offset;
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.setDuration(250);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTextBookSelectListView.getLayoutParams();
                        params.topMargin = (int) (mSelectedViewRect.top * (1 - value));
                        params.height = (int) (mSelectedViewRect.height() + (mCategorySelectListView.getHeight() + mCategorySelectListView.getTop() - mSelectedViewRect.height()) * value);
                        mTextBookSelectListView.setLayoutParams(params);
                        mBackgroundView.setAlpha(value);
                        mTextBookSelectListView.scrollTo(0, (int) (position * (1 - value)));
                    }
                });
                animator.start();
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTextBookSelectListView.getLayoutParams();
                params.topMargin = 0;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mTextBookSelectListView.setLayoutParams(params);
            }
        } else {
            return;
        }
        onUpdateTopButton();
    }

    /**
     * Routes a tapped textbook by select type. Four cases open a TextBookConfirmFragment over the
     * tapped view. Before a lesson, LessonTextConfirmActivity starts for a result. Between
     * lessons, the lesson's textbook is set directly and the screen leaves.
     */
    private void onSelectTextBook(TextBook textBook, View over) {
        switch (mSelectType) {
            case TYPE_SET_PRESELECT_TEXTBOOK:
                TextBookConfirmFragment fragmentForConfirm = new TextBookConfirmFragment();
                fragmentForConfirm.setArguments(TextBookConfirmFragment.createArguments(textBook, mReservationId, mSelectType, mIsShowFavoriteStar));
                fragmentForConfirm.setCallback(mCallback);

                // When the confirm screen closes, the lists are rebuilt so that favorite changes
                // made there show here.
                fragmentForConfirm.setDismissCallBack(new DismissCallback() {
                    @Override
                    public void finish(TextBook selectedTextBook) {
                        updateSelectedTextBookList(selectedTextBook);
                    }
                });
                showFragment(fragmentForConfirm, over, false);

                break;
            // Change and set-preselect pass the reservation id; the create and show-preselect
            // cases use the overload without it.
            case TYPE_CHANGE_RESERVATION:
                TextBookConfirmFragment fragment = new TextBookConfirmFragment();
                fragment.setArguments(TextBookConfirmFragment.createArguments(textBook, mReservationId, mSelectType, mIsShowFavoriteStar));
                fragment.setCallback(mCallback);
                fragment.setTeacherFilter(mTeacherFilter);
                showFragment(fragment, over, false);
                break;
            case TYPE_CREATE_RESERVATION:
            case TYPE_SHOW_PRESELECT_TEXTBOOK:
                fragment = new TextBookConfirmFragment();
                fragment.setArguments(TextBookConfirmFragment.createArguments(textBook, mSelectType, mIsShowFavoriteStar));
                fragment.setCallback(mCallback);
                fragment.setTeacherFilter(mTeacherFilter);
                showFragment(fragment, over, false);
                break;
            case TYPE_SHOW_ONLY:
            case TYPE_SEARCH_TEACHER:
                TextBookConfirmFragment textBookConfirmFragment = new TextBookConfirmFragment();
                // Show-only and teacher search build confirm arguments from the badge list and
                // genre options rather than a reservation id, and give the confirm screen no
                // selection callback.
                textBookConfirmFragment.setArguments(TextBookConfirmFragment.createSearchPreparationConfirmArguments(textBook, mBadgeList, mOptionList, mIsShowFavoriteStar));
                textBookConfirmFragment.setTeacherFilter(mTeacherFilter);

                textBookConfirmFragment.setDismissCallBack(new DismissCallback() {
                    @Override
                    public void finish(TextBook selectedTextBook) {
                        updateSelectedTextBookList(selectedTextBook);
                    }
                });
                showFragment(textBookConfirmFragment, over, false);
                break;
            case TYPE_SELECT_TEXTBOOK_BEFORE_LESSON:
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), LessonTextConfirmActivity.class);
                    intent.putExtra("args", TextBookConfirmFragment.createArguments(textBook, mSelectType, mIsShowFavoriteStar));
                    // The result goes to the activity under IntentCode.CHANGE_TEXTBOOK, not to
                    // this fragment.
                    getActivity().startActivityForResult(intent, CustomActivity.IntentCode.CHANGE_TEXTBOOK);
                }
                break;
            case TYPE_SELECT_TEXTBOOK_BETWEEN_LESSON:
                // Between lessons, the choice is written straight into LessonDataManager. The
                // screen then closes, by popping one fragment inside MainActivity or by finishing
                // with RESULT_OK elsewhere, and only after that is the callback told.
                if (LessonDataManager.getInstance() != null) {
                    DebugLog.d("change textbook");
                    LessonDataManager.getInstance().setTextBook(textBook);
                }
                if (mMainActivityCallback != null) {
                    mMainActivityCallback.backFragment(1, true);
                } else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
                if (mCallback != null) {
                    mCallback.onSelectTextBook(textBook);
                }
                break;
        }
    }

    /**
     * Returns from the textbook list to the category list. It does nothing when no category is
     * open or when the fragment has no activity or is detached.
     */
    public void backToCategory() {
        if (!mIsSelectedCategory || getActivity() == null || isDetached()) {
            return;
        }

        // お気に入りフラグの変化も即時に反映されるようにする
        if (mIsShowFavoriteStar && (mSelectType == TYPE_SET_PRESELECT_TEXTBOOK || mSelectType == TYPE_SEARCH_TEACHER)) {
            // Favorites may have changed inside the category, so the full textbook list is fetched
            // again behind a progress dialog and the category list is rebuilt when it arrives. On
            // error only the dialog closes.
            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), mNetworkHelper);
            dialog.show();
            fetchAllTextBook(0, new FetchCallback() {
                @Override
                public void finish() {
                    dialog.dismiss();
                    setCategoryList();
                }

                @Override
                public void error(int type) {
                    dialog.dismiss();
                }
            });
        }

        // The list is made visible first so the closing animation can play. It is hidden when the
        // animation ends, or at once when no row was recorded.
        mTextBookSelectListView.setVisibility(View.VISIBLE);
        mIsSelectedCategory = false;
        if (mGenreTitle != null) {
            mActionBarTitleView.setText(getString(R.string.searchPreparation_actionbar_title, mGenreTitle));
            // When this fragment is the root of the main activity's stack there is nothing to go
            // back to, so the action bar back button is hidden.
            if (mMainActivityCallback != null && mMainActivityCallback.isRootFragment(this)) {
                mActionBarBackButton.setVisibility(View.INVISIBLE);
            }
        }
        mTextBookSelectListView.setSelection(0);

        // Reverse of the opening animation: value runs from 1 to 0, so the list shrinks back into
        // the tapped row's rectangle. Meanwhile the scroll moves from the current scrollY to the
        // header offset. Example: scrollY 0 and offset 176 dp end scrolled by 176 dp.
        if (mSelectedViewRect != null) {
            final int position = mTextBookSelectListView.getScrollY();
            final int position2;
            final int offset = mHeaderLayoutId != R.layout.list_textbook_section_header ? (int) ScreenUtils.dipToPixel(getActivity(), 176) : 0;
            position2 = offset;
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTextBookSelectListView.getLayoutParams();
                    params.topMargin = (int) (mSelectedViewRect.top * (1 - value));
                    params.height = (int) (mSelectedViewRect.height() + (mCategorySelectListView.getHeight() + mCategorySelectListView.getTop() - mSelectedViewRect.height()) * value);
                    mTextBookSelectListView.setLayoutParams(params);
                    mTextBookSelectListView.scrollTo(0, (int) (position + (position2 - position) * (1 - value)));
                    mBackgroundView.setAlpha(value);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mTextBookSelectListView.setVisibility(View.GONE);
                }
            });
            animator.start();
        } else {
            mTextBookSelectListView.setVisibility(View.GONE);
        }
        onUpdateTopButton();
    }

    // カテゴリ選択中かどうか
    public boolean isSelectedCategory() {
        return mIsSelectedCategory;
    }

    /**
     * Shared click handler for both lists. It records the tapped row's rectangle for the
     * animations, then looks the position up in the category adapter. Header and training rows
     * return null and are ignored.
     */
    private AdapterView.OnItemClickListener mSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.d("mSelectType: " + mSelectType);
            mSelectedViewRect = new Rect(0, view.getTop(), view.getWidth(), view.getTop() + view.getHeight());

            TextBookCategory textBookCategory = mCategorySelectAdapter.getItem(position);
            if (textBookCategory == null) {
                return;
            }

            // テキスト選択後のページが、旧HTMLかwebかで出し分け
            DebugLog.d("mDisplayType: " + mDisplayType);

            // Daily news categories follow mDisplayType: the old type opens like any other
            // category, while the new type opens the daily news web page instead of the textbook
            // list.
            if (textBookCategory.getEnglishTitle().contains("Daily news")) {
                switch (mDisplayType) {
                    case DISPLAY_TYPE_OLD:
                        onSelectCategory(textBookCategory);
                        break;
                    case DISPLAY_TYPE_NEW:
                        WebFragment webFragment = new WebFragment();
                        webFragment.setTextBookCallback(mCallback);
                        // テキストのお気に入りから遷移した場合、デイリーニュースへ遷移時のview_sourceをtextbook_favoritesにする
                        if (mFilter.getType() == TextBookFilter.CategoryFilterType.Favorite) {
                            webFragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/textbook/daily_news?view_source=textbook_favorites"));
                        } else {
                            webFragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/textbook/daily_news"));
                        }

                        // The web screen receives this fragment's own arguments plus the teacher
                        // filter through setTextBookArguments.
                        Bundle textBookArguments = new Bundle();
                        textBookArguments.putInt("teacher_id", mTeacherId);
                        textBookArguments.putInt("select_type", mSelectType);
                        textBookArguments.putIntegerArrayList("badge_list", mBadgeList);
                        textBookArguments.putInt("changeable_range", mChangeableRange);
                        textBookArguments.putInt("category_id", mDefaultCategoryId);
                        textBookArguments.putString("genre_title", mGenreTitle);
                        textBookArguments.putInt("genre_index", mGenreIndex);
                        textBookArguments.putStringArrayList("genre_option", mOptionList);
                        textBookArguments.putInt("teacher_filter", mTeacherFilter);
                        webFragment.setTextBookArguments(textBookArguments);
                        showFragment(webFragment, view, false);
                        break;
                }
            } else {
                onSelectCategory(textBookCategory);
            }
        }
    };

    // 画面表示タイプ 旧HTML か Web か
    public @interface DisplayType {
    }

    public static final int DISPLAY_TYPE_OLD = 0; // 旧HTML
    public static final int DISPLAY_TYPE_NEW = 1;

    /**
     * Only mSelectListener reads this value, and only for daily news categories.
     */
    public void setDisplayType(@DisplayType int displayType) {
        mDisplayType = displayType;
    }

    /**
     * Every scroll event rechecks the top button; onUpdateTopButton starts an animation only when
     * the shown state has to change.
     */
    protected AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            DebugLog.d(" button update: onScroll");
            onUpdateTopButton();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    /**
     * Shows the scroll-to-top button once the front list's first visible row is past 0, and hides
     * it on return to 0. The enabled flag stores the current state, so each fade plays once per
     * change. Example: reaching row 3 while disabled fades it in; returning to row 0 fades it out
     * and leaves it GONE.
     */
    private void onUpdateTopButton() {
        int firstVisibleItem;
        if (isSelectedCategory()) {
            firstVisibleItem = mTextBookSelectListView.getFirstVisiblePosition();
        } else {
            firstVisibleItem = mCategorySelectListView.getFirstVisiblePosition();
        }
        if (mScrollToTopButton != null && getActivity() != null && !isDetached()) {
            DebugLog.d(" button update: firstVisibleItem: " + firstVisibleItem + ", mScrollToTopButton.isEnabled: " + mScrollToTopButton.isEnabled());
            if (firstVisibleItem > 0 && !mScrollToTopButton.isEnabled()) {
                DebugLog.d("show button");
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
                mScrollToTopButton.setVisibility(View.VISIBLE);
                mScrollToTopButton.setEnabled(true);
                mScrollToTopButton.startAnimation(anim);
            } else if (firstVisibleItem <= 0 && mScrollToTopButton.isEnabled()) {
                DebugLog.d("hide button");
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mScrollToTopButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Stays visible during the exit fade and is hidden in onAnimationEnd.
                mScrollToTopButton.setVisibility(View.VISIBLE);
                mScrollToTopButton.setEnabled(false);
                mScrollToTopButton.startAnimation(anim);
            }
        }
    }

    /**
     * Expandable adapter for one category. Each group is a section whose row shows the section
     * title and its first three textbooks, and the remaining textbooks are the group's children.
     * The first group uses the header layout, which also holds the category header.
     */
    protected class TextBookSelectAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mLayoutInflater = null;
        private TextBookCategory mSelectedCategory = null;
        private Context mContext;

        public TextBookSelectAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Refuses a null category and, when a teacher is set, an empty badge list. Otherwise it
         * swaps the category and refreshes on the UI thread, so it can be called from network
         * callbacks.
         */
        public void selectCategory(TextBookCategory textBookCategory) {
            if (mTextBookSelectListView == null || textBookCategory == null || mTeacherId != 0 && (mBadgeList == null || mBadgeList.size() == 0)) {
                return;
            }
            mSelectedCategory = null;
            mSelectedCategory = textBookCategory;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                        mTextBookSelectListView.invalidateViews();
                    }
                });
            }
        }

        @Override
        public int getGroupCount() {
            if (mSelectedCategory == null || mSelectedCategory.getSectionizedTextBookList() == null) {
                return 0;
            }
            return mSelectedCategory.getSectionizedTextBookList().size();
        }

        /**
         * Example: a section with 5 textbooks shows 3 in its group row and has 2 children; a
         * section with 3 or fewer has none.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (mSelectedCategory == null || mSelectedCategory.getSectionTextBookList(groupPosition) == null || mSelectedCategory.getSectionTextBookList(groupPosition).size() < 3) {
                return 0;
            }
            return mSelectedCategory.getSectionTextBookList(groupPosition).size() - 3;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (mSelectedCategory == null) {
                return null;
            }
            return mSelectedCategory.getSectionTextBookList(groupPosition);
        }

        /**
         * Child positions are offset by 3 because the first three textbooks are drawn inside the
         * group row.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (mSelectedCategory == null) {
                return null;
            }
            return mSelectedCategory.getSectionTextBook(groupPosition, childPosition + 3);
        }

        /**
         * The group id is the section's textbook count, not a unique key; hasStableIds reports
         * false, and both combined ids below are always 0.
         */
        @Override
        public long getGroupId(int groupPosition) {
            if (mSelectedCategory == null || mSelectedCategory.getSectionTextBookList(groupPosition) == null) {
                return 0;
            }
            return mSelectedCategory.getSectionTextBookList(groupPosition).size();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            if (mSelectedCategory == null || mSelectedCategory.getSectionTextBook(groupPosition, childPosition + 3) == null) {
                return 0;
            }
            return mSelectedCategory.getSectionTextBook(groupPosition, childPosition + 3).getChapterId();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Builds a section row. The header part, on the first group only, is refreshed from the
         * selected category. Up to three textbook rows are rebuilt into the container on every
         * bind, and the expand button shows the hidden child count until the group is expanded.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
            final TextBookSectionViewHolder holder;
            if (convertView == null) {
                // Group type 0 is position 0 alone, which uses mHeaderLayoutId; a group type count
                // of 2 keeps recycled rows on the matching layout.
                View view = mLayoutInflater.inflate(getGroupType(groupPosition) == 0 ? mHeaderLayoutId : R.layout.list_textbook_section, parent, false);
                holder = new TextBookSectionViewHolder();
                holder.sectionNameView = view.findViewById(R.id.textbook_section_textView_title);
                holder.expandButton = view.findViewById(R.id.textbook_section_button_expand);
                holder.expandTextView = view.findViewById(R.id.textbook_section_textView_expand);
                holder.headerView = view.findViewById(R.id.textbook_section_layout_header);
                holder.container = view.findViewById(R.id.textbook_section_layout_container);
                view.setTag(holder);
                convertView = view;
            } else {
                holder = (TextBookSectionViewHolder) convertView.getTag();
            }
            if (holder.headerView != null) {
                getTextBookHeaderView(holder.headerView);
                holder.headerView.setVisibility(View.VISIBLE);
            }

            if (mSelectedCategory != null && mSelectedCategory.getSectionTitleList() != null) {
                holder.sectionNameView.setText(mSelectedCategory.getSectionTitleList().get(groupPosition));
            }

            if (mSelectedCategory != null) {
                // The container is emptied, and each textbook row is built with a null
                // convertView, so every bind inflates fresh rows.
                holder.container.removeAllViews();
                if (mSelectedCategory.getSectionTextBookList(groupPosition).size() > 0) {
                    View v = getTextBookView(mSelectedCategory.getSectionTextBook(groupPosition, 0), null, holder.container);
                    holder.container.addView(v);
                }
                if (mSelectedCategory.getSectionTextBookList(groupPosition).size() > 1) {
                    View v = getTextBookView(mSelectedCategory.getSectionTextBook(groupPosition, 1), null, holder.container);
                    holder.container.addView(v);
                }
                if (mSelectedCategory.getSectionTextBookList(groupPosition).size() > 2) {
                    View v = getTextBookView(mSelectedCategory.getSectionTextBook(groupPosition, 2), null, holder.container);
                    holder.container.addView(v);
                }
            }

            // Example: 5 textbooks while collapsed shows the show-all text with 2. The group
            // position goes in the button's tag for mOnExpandButtonClickListener.
            if (getChildrenCount(groupPosition) > 0 && !isExpanded) {
                holder.expandTextView.setText(getString(R.string.top_button_showAll_count, getChildrenCount(groupPosition)));
                holder.expandButton.setVisibility(View.VISIBLE);
                holder.expandButton.setTag(groupPosition);
                holder.expandButton.setOnClickListener(mOnExpandButtonClickListener);
            } else {
                holder.expandButton.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getTextBookView((TextBook) getChild(groupPosition, childPosition), convertView, parent);
        }

        /**
         * Binds one textbook row. The title is bold when the textbook was never opened and shows
         * the last opened date otherwise. The row turns gray and disabled when the textbook fails
         * isEnabled for this select type, or is a counseling textbook shown for a teacher who is
         * not a counselor.
         */
        private View getTextBookView(final TextBook textBook, View convertView, ViewGroup parent) {
            final TextBookViewHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof TextBookViewHolder)) {
                View view = mLayoutInflater.inflate(R.layout.list_textbook, parent, false);
                holder = new TextBookViewHolder();
                holder.textBookNameView = view.findViewById(android.R.id.text1);
                holder.textBookDateView = view.findViewById(android.R.id.text2);

                // お気に入りボタンはログイン中かつテキスト事前設定・先生検索の場合のみ表示
                if (NetworkHelper.isUserLoggedIn() && mIsShowFavoriteStar && (mSelectType == TYPE_SET_PRESELECT_TEXTBOOK || mSelectType == TYPE_SEARCH_TEACHER)) {
                    holder.favoriteImageView = view.findViewById(R.id.textbook_image_favorite);
                    holder.favoriteImageView.setVisibility(View.VISIBLE);
                }

                view.setTag(holder);
                convertView = view;
            } else {
                holder = (TextBookViewHolder) convertView.getTag();
            }

            // A null textbook, such as a child past the end of its section, leaves the row
            // unbound.
            if (textBook == null) {
                return convertView;
            }
            holder.textBookNameView.setText(textBook.getTitle());

            // Color and enabled state are reset first, since a reused row may have been disabled
            // for an earlier textbook.
            holder.textBookDateView.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
            convertView.setEnabled(true);

            if (holder.favoriteImageView != null) {
                holder.favoriteImageView.setSelected(textBook.isFavorite());
            }

            if (textBook.getLastOpenedDate() != null) {
                holder.textBookNameView.setTypeface(null, Typeface.NORMAL);
                holder.textBookNameView.setTextColor(getResources().getColor(R.color.common_black));
                holder.textBookDateView.setText(AppDateUtils.getStringFromDate(textBook.getLastOpenedDate(), AppDateUtils.FORMAT_ID_YMDHM));
                holder.textBookDateView.setVisibility(View.VISIBLE);
            } else {
                holder.textBookNameView.setTypeface(null, Typeface.BOLD);
                holder.textBookNameView.setTextColor(getResources().getColor(R.color.common_black));
                holder.textBookDateView.setText("");
                holder.textBookDateView.setVisibility(View.GONE);
            }

            // isEnabled takes the select type, the badges and the Callan status, so the same
            // textbook can be selectable in one flow and gray in another.
            if (!textBook.isEnabled(mSelectType, mBadgeList, mTextBookDataManager.getCallanStatus())) {
                convertView.setEnabled(false);
                holder.textBookNameView.setTextColor(getResources().getColor(R.color.common_gray));
            }

            // カウンセラーでない先生の場合、カウンセリングテキストは選択不可
            if (!mIsCounselor && textBook.isCounseling()) {
                convertView.setEnabled(false);
                holder.textBookNameView.setTextColor(getResources().getColor(R.color.common_gray));
            }

            // The tag switches from the holder to the textbook so mOnTextBookSelectListener can
            // read it. A row reused later therefore carries no TextBookViewHolder tag, and the
            // check above inflates a new one.
            convertView.setTag(textBook);
            convertView.setOnClickListener(mOnTextBookSelectListener);
            // A star tap flips the selected state first, then asks the data manager to add or
            // remove the favorite. Under the Favorite filter, a removal also drops the textbook
            // from every section of the open category. It then leaves the category if its list had
            // one textbook and the category is not in the favorite list, or rebuilds the lists
            // otherwise.
            if (holder.favoriteImageView != null) {
                TextBookViewHolder finalHolder = holder;
                holder.favoriteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalHolder.favoriteImageView.isSelected()) {
                            finalHolder.favoriteImageView.setSelected(false);
                            mTextBookDataManager.removeFavorites(getCustomActivity(), textBook);
                            if (mFilter.getType() == TextBookFilter.CategoryFilterType.Favorite) {
                                for (int i = 0; i < mSelectedCategory.getSectionizedTextBookList().size(); i++) {
                                    mTextBookSelectAdapter.mSelectedCategory.getSectionizedTextBookList().get(i).remove(textBook);
                                }
                                if (mSelectedCategory.getTextBookList().size() == 1 && !mTextBookDataManager.getFavoriteList().contains(mSelectedCategory)) {
                                    backToCategory();
                                    return;
                                }
                                updateSelectedTextBookList(textBook);
                            }
                        } else {
                            finalHolder.favoriteImageView.setSelected(true);
                            mTextBookDataManager.addFavorites(getCustomActivity(), textBook);
                        }
                    }
                });
            }
            return convertView;
        }

        /**
         * Reads the textbook from the row tag and checks isEnabled again before routing the tap.
         */
        private View.OnClickListener mOnTextBookSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextBook textBook = (TextBook) view.getTag();
                if (textBook != null && textBook.isEnabled(mSelectType, mBadgeList, mTextBookDataManager.getCallanStatus())) {
                    onSelectTextBook(textBook, view);
                }
            }
        };

        /**
         * Expands the group whose position the button carries and hides the button; getGroupView
         * keeps it hidden while isExpanded is true.
         */
        private View.OnClickListener mOnExpandButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int groupPosition = (int) view.getTag();
                mTextBookSelectListView.expandGroup(groupPosition, true);
                view.setVisibility(View.GONE);
            }
        };

        /**
         * Fills the category header inside the first section row. The holder and its level cells
         * are created once per header view and kept in its tag. The texts, buttons and icon are
         * bound again from mSelectedCategory on every call.
         */
        private void getTextBookHeaderView(View convertView) {
            if (convertView == null) {
                return;
            }
            TextBookHeaderViewHolder holder;
            if (!(convertView.getTag() instanceof TextBookHeaderViewHolder)) {
                holder = new TextBookHeaderViewHolder();
                holder.categoryImageView = convertView.findViewById(R.id.textbook_category_image);
                holder.categoryImageBackgroundView = convertView.findViewById(R.id.textBook_background);
                holder.categoryNameView = convertView.findViewById(R.id.textbook_category_name);
                holder.categoryDetailView = convertView.findViewById(R.id.textbook_category_detail);

                holder.categoryDescriptionButton = convertView.findViewById(R.id.textbook_category_button_description);
                holder.buttonTwo = convertView.findViewById(R.id.textbook_category_button_speaking_test);
                holder.buttonOne = convertView.findViewById(R.id.textbook_category_button_speaking_training);
                holder.categoryStoreButton = convertView.findViewById(R.id.textbook_category_button_store);

                holder.levelViews = new ArrayList<>();
                holder.levelLayout = convertView.findViewById(R.id.textBook_layout_level);
                mLayoutInflater.inflate(R.layout.view_textbook_level_header, holder.levelLayout, true);
                // Adds one level cell per level up to getMaxLevel. Backgrounds come from
                // LEVEL_BACKGROUND_RES_ID while it has entries; later cells keep the layout's
                // default.
                for (int i = 0; i < TextBookCategory.getMaxLevel(); i++) {
                    View view = mLayoutInflater.inflate(R.layout.view_textbook_level, holder.levelLayout, false);
                    holder.levelViews.add((TextView) view);
                    if (i < TextBookCategory.LEVEL_BACKGROUND_RES_ID.length) {
                        view.setBackgroundResource(TextBookCategory.LEVEL_BACKGROUND_RES_ID[i]);
                    }
                    holder.levelLayout.addView(view);
                }

                convertView.setTag(holder);
            } else {
                holder = (TextBookHeaderViewHolder) convertView.getTag();
            }

            if (holder.levelLayout != null) {
                holder.levelLayout.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
            }

            holder.categoryNameView.setText(mSelectedCategory.getTitle());
            holder.categoryDetailView.setText(mSelectedCategory.getDescription());

            // Example: with a maximum of 5 and category levels [2, 3], the cells read 1 to 5 and
            // only 2 and 3 are selected. The size check stops early if fewer cells exist.
            ArrayList<Integer> list = mSelectedCategory.getCategoryLevel();
            if (list != null) {
                for (int i = 1; i <= TextBookCategory.getMaxLevel(); i++) {
                    if (holder.levelViews.size() < i) {
                        break;
                    }
                    holder.levelViews.get(i - 1).setText(getString(R.string.common_number_int, i));
                    holder.levelViews.get(i - 1).setSelected(list.contains(i));
                }
            }


            // 課金が使えない場合は非表示
            if (mSelectedCategory.getAboutTitle() != null && NetworkHelper.canUsePurchase()) {
                holder.categoryDescriptionButton.setVisibility(View.VISIBLE);
                holder.categoryDescriptionButton.setText(mSelectedCategory.getAboutTitle());
                holder.categoryDescriptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSelectedCategory != null) {
                            showWebFragment(mSelectedCategory.getAboutUrl(), v);
                        }
                    }
                });
            } else {
                holder.categoryDescriptionButton.setVisibility(View.GONE);
                holder.categoryDescriptionButton.setOnClickListener(null);
            }

            // 未ログインまたは課金が使えない場合は非表示
            if (mSelectedCategory.getStoreUrl() != null && NetworkHelper.isUserLoggedIn() && NetworkHelper.canUsePurchase()) {
                holder.categoryStoreButton.setVisibility(View.VISIBLE);
                holder.categoryStoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSelectedCategory != null) {
                            showWebFragment(mSelectedCategory.getStoreUrl(), v);
                        }
                    }
                });
            } else {
                holder.categoryStoreButton.setVisibility(View.GONE);
                holder.categoryStoreButton.setOnClickListener(null);
            }

            // Buttons one and two appear only when their English title is non-empty. The visible
            // text comes from getButtonTitle in the user's language, and the buttons are enabled
            // only when logged in. A URL containing http opens as a web page; any other value goes
            // to showSpeakingTesContents with the category id.
            if (mSelectedCategory.getButtonOneTitleEN() != null && mSelectedCategory.getButtonOneTitleEN().isEmpty() == false) {
                holder.buttonOne.setVisibility(View.VISIBLE);
                holder.buttonOne.setText(getButtonTitle(mSelectedCategory, 0));
                holder.buttonOne.setEnabled(NetworkHelper.isUserLoggedIn());
                holder.buttonOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( mSelectedCategory.getButtonOneURL() != null && mSelectedCategory.getButtonOneURL().contains("http")){
                            showWebFragment(mSelectedCategory.getButtonOneURL(), v);
                        } else {
                            showSpeakingTesContents(mSelectedCategory.getId(),mSelectedCategory.getButtonOneURL());
                        }
                    }
                });
            } else {
                holder.buttonOne.setVisibility(View.GONE);
            }


            if (mSelectedCategory.getButtonTwoTitleEn() != null && mSelectedCategory.getButtonTwoTitleEn().isEmpty() == false) {
                holder.buttonTwo.setVisibility(View.VISIBLE);
                holder.buttonTwo.setText(getButtonTitle(mSelectedCategory, 1));
                holder.buttonTwo.setEnabled(NetworkHelper.isUserLoggedIn());
                holder.buttonTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( mSelectedCategory.getButtonTwoURL() != null && mSelectedCategory.getButtonTwoURL().contains("http")){
                            showWebFragment(mSelectedCategory.getButtonTwoURL(), v);
                        } else {
                            showSpeakingTesContents(mSelectedCategory.getId(),mSelectedCategory.getButtonTwoURL());
                        }
                    }
                });
            } else {
                holder.buttonTwo.setVisibility(View.GONE);
            }

            // The placeholder image and gray background show while loading and after a failure. On
            // success, the background takes the color of the loaded bitmap's pixel at (1, 1).
            if (getActivity() != null) {
                TextBookHeaderViewHolder finalHolder = holder;
                NetworkHelper.loadCacheableImage(getActivity(), mSelectedCategory.getIconImageUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        finalHolder.categoryImageView.setImageResource(R.drawable.img_no_image_textbook);
                        finalHolder.categoryImageBackgroundView.setBackgroundColor(getResources().getColor(R.color.background_gray));
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        finalHolder.categoryImageView.setImageResource(R.drawable.img_no_image_textbook);
                        finalHolder.categoryImageBackgroundView.setBackgroundColor(getResources().getColor(R.color.background_gray));
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        finalHolder.categoryImageView.setImageBitmap(bitmap);
                        finalHolder.categoryImageBackgroundView.setBackgroundColor(bitmap.getPixel(1, 1));
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        }

        /**
         * External sites leave the app through an ACTION_VIEW intent, with Google Play links
         * turned into market URLs, and only when AppUtils.hasIntent accepts the intent. Any other
         * URL opens in a WebFragment shown over the tapped view.
         */
        private void showWebFragment(String url, View v) {
            if (AlnoTraWebView.isExternalSite(url)) {
                Uri uri = Uri.parse(url);
                if (AlnoTraWebView.isGooglePlay(url)) {
                    uri = Uri.parse(AlnoTraWebView.getMarketUrl(url));
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (getContext() != null && AppUtils.hasIntent(getContext(), intent)) {
                    getContext().startActivity(intent);
                }
            } else {
                WebFragment webFragment = new WebFragment();
                Bundle args = WebFragment.createUrlArguments(url);
                webFragment.setArguments(args);
                showFragment(webFragment, v, false);
            }
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) {
            return groupPosition == 0 ? 0 : 1;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {

        }

        @Override
        public void onGroupExpanded(int groupPosition) {

        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }
    }

    /**
     * Picks a header button title for the user's language id: no equal to 0 means button one, any
     * other value button two. Unknown languages fall back to English, and with no user loaded the
     * Japanese title is used. Example: language zh_tw with no 1 returns button two's ZhTw title.
     */
    private String getButtonTitle(TextBookCategory category, int no) {
        if (UserDataManager.getInstance().getUser() != null) {
            switch (UserDataManager.getInstance().getUser().getLanguageId()) {
                case "ja":
                    if (no == 0) {
                        return category.getButtonOneTitleJa();
                    } else {
                        return category.getButtonTwoTitleJa();
                    }
                case "ko":
                    if (no == 0) {
                        return category.getButtonOneTitleKO();
                    } else {
                        return category.getButtonTwoTitleKo();
                    }
                case "th":
                    if (no == 0) {
                        return category.getButtonOneTitleTH();
                    } else {
                        return category.getButtonTwoTitleTh();
                    }
                case "zh_cn":
                    if (no == 0) {
                        return category.getButtonOneTitleZhCn();
                    } else {
                        return category.getButtonTwoTitleZhCn();
                    }
                case "zh_tw":
                    if (no == 0) {
                        return category.getButtonOneTitleZhTw();
                    } else {
                        return category.getButtonTwoTitleZhTw();
                    }
                default:
                    if (no == 0) {
                        return category.getButtonOneTitleEN();
                    } else {
                        return category.getButtonTwoTitleEn();
                    }
            }
        } else {
            if (no == 0) {
                return category.getButtonOneTitleJa();
            } else {
                return category.getButtonTwoTitleJa();
            }

        }
    }

    /**
     * Holders keep the looked-up child views of a row in its tag, so a rebind skips findViewById.
     */
    private static class TextBookSectionViewHolder {
        protected TextView sectionNameView;
        protected ViewGroup container;
        protected View expandButton;
        protected TextView expandTextView;
        protected ViewGroup headerView;
    }

    /**
     * favoriteImageView stays null unless the star was enabled when the row was inflated; null
     * means the bind does no star handling.
     */
    private static class TextBookViewHolder {
        protected TextView textBookNameView;
        protected TextView textBookDateView;
        protected ImageButton favoriteImageView;
    }

    /**
     * levelViews holds the level cells in level order, so index i − 1 is level i.
     */
    private static class TextBookHeaderViewHolder {
        protected TextView categoryNameView;
        protected ImageView categoryImageView;
        protected View categoryImageBackgroundView;
        protected TextView categoryDetailView;

        protected Button categoryDescriptionButton;
        protected Button buttonOne;
        protected Button buttonTwo;
        protected View categoryStoreButton;

        protected LinearLayout levelLayout;
        protected ArrayList<TextView> levelViews;
    }

    /**
     * Category list adapter whose positions can include a leading header row and a trailing Callan
     * training row. Example: 4 categories with a header and the training row shown give a count of
     * 6, with position 0 the header, 1 to 4 the categories and 5 the training row.
     */
    protected class CategorySelectAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater = null;
        private ArrayList<TextBookCategory> mTextBookCategoryList;

        public CategorySelectAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The first call keeps the given list object; later calls clear that object and copy the
         * new contents into it.
         */
        public void setCategoryList(ArrayList<TextBookCategory> list) {
            if (mTextBookCategoryList == null) {
                mTextBookCategoryList = list;
            } else {
                mTextBookCategoryList.clear();
                mTextBookCategoryList.addAll(list);
            }
            notifyDataSetChanged();
            mCategorySelectListView.invalidateViews();
        }

        @Override
        public int getCount() {
            // The training row counts only for the Callan genre and only while isHide is false.
            // This is evaluated on every call, so a status change adds or removes the row without
            // a new list.
            return (mTextBookCategoryList != null ? mTextBookCategoryList.size() : 0) + (mCategoryHeaderLayoutId == 0 ? 0 : 1) + (mGenreIndex != -1 && Genre.GENRE_TITLE_RESOURCE[mGenreIndex] == R.string.other_guide_callan && !CallanTrainingDataManager.getInstance().isHide() ? 1 : 0);
        }

        /**
         * Without a header, positions index the list directly. With a header, position 0 and the
         * training row return null, and other positions read index position − 1.
         */
        @Override
        public TextBookCategory getItem(int position) {
            if (mTextBookCategoryList == null) {
                return null;
            } else if (mCategoryHeaderLayoutId == 0) {
                return mTextBookCategoryList.get(position);
            } else if (position == getCount() - 1 && mGenreIndex != -1 && Genre.GENRE_TITLE_RESOURCE[mGenreIndex] == R.string.other_guide_callan && !CallanTrainingDataManager.getInstance().isHide()) {
                return null;
            } else if (position > 0 && getCount() > position) {
                return mTextBookCategoryList.get(position - 1);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 0 is the header row. getView looks for the training row before checking the type,
         * so that row reports type 1.
         */
        @Override
        public int getItemViewType(int position) {
            if (mCategoryHeaderLayoutId == 0) {
                return 1;
            }
            return position == 0 ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // The trailing row, present only while isHide() is false, is disabled when canTake()
            // is false. The header row is never clickable.
            if (position == getCount() - 1 && mGenreIndex != -1 && Genre.GENRE_TITLE_RESOURCE[mGenreIndex] == R.string.other_guide_callan && !CallanTrainingDataManager.getInstance().isHide() && !CallanTrainingDataManager.getInstance().canTake()) {
                return false;
            } else if (mCategoryHeaderLayoutId != 0 && position == 0) {
                return false;
            }
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == getCount() - 1 && mGenreIndex != -1 && Genre.GENRE_TITLE_RESOURCE[mGenreIndex] == R.string.other_guide_callan && !CallanTrainingDataManager.getInstance().isHide()) {
                return getCallanTrainingView(position, convertView, parent);
            } else if (getItemViewType(position) == 0) {
                return getHeaderView(position, convertView, parent);
            } else {
                return getCategoryView(position, convertView, parent);
            }
        }

        /**
         * Binds a category row with its icon, level cells and enabled state. While the activity is
         * paused it skips binding and returns a bare or reused row, and it sets mIsReload so that
         * onResume fetches again.
         */
        public View getCategoryView(int position, View convertView, ViewGroup parent) {
            if (getCustomActivity() == null) {
                return convertView;
            }

            if (getCustomActivity().isPaused()) {
                mIsReload = true;
                return convertView == null ? mLayoutInflater.inflate(R.layout.list_textbook_category, parent, false) : convertView;
            }
            mIsReload = false;

            final CategoryViewHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof CategoryViewHolder)) {
                View view = mLayoutInflater.inflate(R.layout.list_textbook_category, parent, false);
                holder = new CategoryViewHolder();
                holder.categoryImageBackgroundView = view.findViewById(R.id.textBook_background);
                holder.categoryImageView = view.findViewById(R.id.textbook_category_image);
                holder.categoryNameView = view.findViewById(R.id.textbook_category_name);
                holder.categoryDetailView = view.findViewById(R.id.textbook_category_detail);

                holder.levelViews = new ArrayList<>();
                holder.levelLayout = view.findViewById(R.id.textBook_layout_level);
                mLayoutInflater.inflate(R.layout.view_textbook_level_header, holder.levelLayout, true);
                for (int i = 0; i < TextBookCategory.getMaxLevel(); i++) {
                    View v = mLayoutInflater.inflate(R.layout.view_textbook_level, holder.levelLayout, false);
                    holder.levelViews.add((TextView) v);
                    if (i < TextBookCategory.LEVEL_BACKGROUND_RES_ID.length) {
                        v.setBackgroundResource(TextBookCategory.LEVEL_BACKGROUND_RES_ID[i]);
                    }
                    holder.levelLayout.addView(v);
                }

                view.setTag(holder);
                convertView = view;
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            // getItem returns null for positions it cannot map to a category; the row is then
            // returned unbound.
            TextBookCategory category = getItem(position);
            if (category == null) {
                return convertView;
            }

            if (holder.levelLayout != null) {
                holder.levelLayout.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
            }

            holder.categoryNameView.setText(category.getTitle());
            holder.categoryDetailView.setText(category.getDescription());

            ArrayList<Integer> list = category.getCategoryLevel();
            if (list != null) {
                for (int i = 1; i <= TextBookCategory.getMaxLevel(); i++) {
                    holder.levelViews.get(i - 1).setText(getString(R.string.common_number_int, i));
                    holder.levelViews.get(i - 1).setSelected(list.contains(i));
                }
            }

            if (getActivity() != null && isAdded()) {
                // Each callback checks again that the fragment has an activity and is added before
                // touching views, because the image loads asynchronously.
                NetworkHelper.loadCacheableImage(getActivity(), category.getIconImageUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        if (getActivity() != null && isAdded()) {
                            holder.categoryImageView.setImageResource(R.drawable.img_no_image_textbook);
                            holder.categoryImageBackgroundView.setBackgroundColor(getResources().getColor(R.color.background_gray));
                        }
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        if (getActivity() != null && isAdded()) {
                            holder.categoryImageView.setImageResource(R.drawable.img_no_image_textbook);
                            holder.categoryImageBackgroundView.setBackgroundColor(getResources().getColor(R.color.background_gray));
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (getActivity() != null && isAdded()) {
                            holder.categoryImageView.setImageBitmap(bitmap);
                            holder.categoryImageBackgroundView.setBackgroundColor(bitmap.getPixel(1, 1));
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
            // Disabled categories stay visible at half alpha; teacher search shows every category
            // as enabled.
            boolean isEnabled = mSelectType == TYPE_SEARCH_TEACHER || category.isEnabled(mBadgeList, mShowOnlyReservation);
            convertView.setEnabled(isEnabled);
            convertView.setAlpha(isEnabled ? 1 : 0.5f);
            return convertView;
        }

        /**
         * Header row with the filter button, which opens the search option panel, and the level
         * standard button, which opens the levels page. Listeners are attached only when the view
         * is inflated, while the filter button's text is rebuilt from mFilter on every bind.
         */
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            CategoryHeaderViewHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof CategoryHeaderViewHolder)) {
                View view = mLayoutInflater.inflate(mCategoryHeaderLayoutId, parent, false);
                holder = new CategoryHeaderViewHolder();

                holder.categoryFilterView = view.findViewById(R.id.textbook_button_filter);
                holder.categoryLevelStandardView = view.findViewById(R.id.textbook_button_level_standard);
                holder.categoryLevelStandardDescriptionView = view.findViewById(R.id.textbook_button_level_standard_description);

                view.setTag(holder);
                convertView = view;

                if (holder.categoryFilterView != null) {
                    holder.categoryFilterView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mSearchOptionFragment.openSearchOption();
                        }
                    });
                }
                if (holder.categoryLevelStandardView != null) {
                    holder.categoryLevelStandardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WebFragment webFragment = new WebFragment();
                            webFragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/textbook/levels"));
                            showFragment(webFragment, view, false);
                        }
                    });
                }
            } else {
                holder = (CategoryHeaderViewHolder) convertView.getTag();
            }

            // サプリユーザーの場合はサブタイトルを差し替え、レベル基準ボタンを非表示
            if (UserDataManager.getInstance().isSapuriUser()) {
                holder.categoryLevelStandardDescriptionView.setText(R.string.sapuri_textbook_select_subtitle);
                holder.categoryLevelStandardView.setVisibility(View.GONE);
            }

            if (holder.categoryFilterView != null) {
                holder.categoryFilterView.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);

                // Level text: when selectLevelIsSerialNumber is true, levels [2, 3, 4] become a
                // range from the first entry, 2, to the last, 4; otherwise levels such as [1, 3]
                // are joined with commas. A type label and level text together use the combined
                // format. With an active filter but neither, the button keeps its previous text.
                if (mFilter != null && mFilter.filterIsEnabled()) {
                    holder.categoryFilterView.setChecked(true);
                    String filterType = null;
                    if (mFilter.getType() == TextBookFilter.CategoryFilterType.Course) {
                        filterType = getString(R.string.searchOption_textbook_select_course);
                    }
                    if (mFilter.getType() == TextBookFilter.CategoryFilterType.Favorite) {
                        filterType = getString(R.string.searchOption_switch_favorite);
                    }
                    if (mFilter.getType() == TextBookFilter.CategoryFilterType.Textbook) {
                        filterType = getString(R.string.searchOption_textbook_select_category);
                    }

                    String level = null;
                    if (mFilter.getLevels() != null && !mFilter.getLevels().isEmpty()) {
                        if (mFilter.selectLevelIsSerialNumber()) {
                            int start = mFilter.getLevels().get(0);
                            int end = mFilter.getLevels().get(mFilter.getLevels().size() - 1);
                            level = getString(R.string.textbook_button_filter_level_serial, start, end);
                            level = getString(R.string.textbook_button_filter_level, level);
                        } else {
                            level = getString(R.string.textbook_button_filter_level, TextUtils.join(", ", mFilter.getLevels()));
                        }
                    }
                    if (filterType != null && level != null) {
                        holder.categoryFilterView.setText(getString(R.string.textbook_button_filter_on, filterType, level));
                    } else if (filterType != null) {
                        holder.categoryFilterView.setText(filterType);
                    } else if (level != null) {
                        holder.categoryFilterView.setText(level);
                    }
                } else {
                    holder.categoryFilterView.setChecked(false);
                    holder.categoryFilterView.setText(R.string.teacherSearch_header_filter);
                }
            }

            return convertView;
        }

        /**
         * Inflates the training entry row; its button opens StageListFragment.
         */
        public View getCallanTrainingView(int position, View convertView, ViewGroup parent) {
            if (convertView == null || !(convertView.getTag() instanceof CategoryHeaderViewHolder)) {
                View view = mLayoutInflater.inflate(R.layout.list_callan_header, parent, false);
                CallanTrainingViewHolder holder = new CallanTrainingViewHolder();
                holder.imageView = view.findViewById(R.id.textbook_category_image);
                holder.imageBackgroundView = view.findViewById(R.id.textBook_background);
                holder.callanTrainingView = view.findViewById(R.id.callan_training_button);
                holder.callanTrainingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showFragment(new StageListFragment(), true);
                    }
                });
                // The cast requires the layout's image to be a bitmap drawable; its pixel at (1,
                // 1) sets the row background color.
                Bitmap bitmap = ((BitmapDrawable) holder.imageView.getDrawable()).getBitmap();
                holder.imageBackgroundView.setBackgroundColor(bitmap.getPixel(1, 1));
                view.setTag(holder);
                convertView = view;
            }
            return convertView;
        }
    }

    private static class CategoryHeaderViewHolder {
        protected CheckableTextView categoryFilterView;
        protected TextView categoryLevelStandardView;
        protected TextView categoryLevelStandardDescriptionView;
    }

    private static class CategoryViewHolder {
        protected TextView categoryNameView;
        protected ImageView categoryImageView;
        protected View categoryImageBackgroundView;
        protected TextView categoryDetailView;

        protected LinearLayout levelLayout;
        protected ArrayList<TextView> levelViews;
    }

    /**
     * The callback goes to the confirm screens and web screens, and is called directly for
     * between-lesson selections.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onSelectTextBook(TextBook selectedTextBook);
    }

    // TextBookSearchOptionFragment.Callback
    @Override
    public TextBookFilter getFilter() {
        return mFilter;
    }

    /**
     * Called by the search option panel and by the lesson radio buttons; it replaces the filter
     * and rebuilds the category list at once.
     */
    @Override
    public void setFilter(TextBookFilter filter) {
        this.mFilter = filter;
        setCategoryList();
    }

    @Override
    public ArrayList<Integer> getBadgeList() {
        return mBadgeList;
    }

    /**
     * Back is handled in this order: leave an open category, but only one that was not preset;
     * close the search option panel; pop two fragments when creating a reservation inside
     * MainActivity; else the default handling.
     */
    @Override
    public boolean onPushBackKey() {
        if (mIsSelectedCategory && mDefaultCategoryId == -1) {
            backToCategory();
            return true;
        } else if (mSearchOptionFragment != null && mSearchOptionFragment.isOpen()) {
            mSearchOptionFragment.closeSearchOption();
            return true;
        } else if (mSelectType == TYPE_CREATE_RESERVATION && mMainActivityCallback != null) {
            mMainActivityCallback.backFragment(2, true);
            return true;
        }
        return super.onPushBackKey();
    }

    private static class CallanTrainingViewHolder {
        protected View imageBackgroundView;
        protected ImageView imageView;
        protected View callanTrainingView;
    }

    /**
     * Shows a progress dialog and starts loading. For the Callan genre it first fetches the
     * training status, which decides whether the adapter shows the training row.
     */
    public void fetch() {
        final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), mNetworkHelper);
        dialog.show();
        if (mGenreIndex != -1 && Genre.GENRE_TITLE_RESOURCE[mGenreIndex] == R.string.other_guide_callan) {
            fetchCallanTrainingStatus(dialog);
        } else {
            commonFetch(dialog);
        }
    }

    /**
     * On success the dialog closes and initOption decides what to show. On failure the dialog
     * closes and the no-data view offers a reload. If the fragment lost its activity or was
     * detached, both paths return without closing the dialog.
     */
    private void commonFetch(final Dialog dialog) {
        fetchData(0, new FetchCallback() {
            @Override
            public void finish() {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                dialog.dismiss();
                initOption();
            }

            @Override
            public void error(int type) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                dialog.dismiss();
                showNoDataView(ERROR_TYPE_NO_INFO_DATA);
            }
        });
    }

    // Callan トレーニングの状態を取得してから共通の取得処理を行う
    private void fetchCallanTrainingStatus(final Dialog dialog) {
        if (getCustomActivity() == null) {
            return;
        }
        // Both outcomes continue to commonFetch, so a failed status request still loads the
        // textbooks.
        CallanTrainingDataManager.getInstance().fetchStatus(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
            @Override
            public void finish() {
                commonFetch(dialog);
            }

            @Override
            public void error(String code, String message) {
                commonFetch(dialog);
            }
        });
    }

    /**
     * error receives one of the ERROR_TYPE_ constants below.
     */
    public interface FetchCallback {
        void finish();

        void error(int type);
    }

    /**
     * Limit on tryCount in fetchData and fetchAllTextBook. Each round trip adds one, so a chain
     * reports an error once tryCount reaches 11.
     */
    private static final int MAX_TRY_COUNT = 10;

    /**
     * Passed to showNoDataView to choose its texts and button action, and through
     * FetchCallback.error from the fetch chain.
     */
    public static final int ERROR_TYPE_NO_TEXTBOOK_DATA = 0;
    public static final int ERROR_TYPE_NO_INFO_DATA = 1;
    public static final int ERROR_TYPE_NO_BADGE_DATA = 2;
    public static final int ERROR_TYPE_NO_SEARCH_HIT_DATA = 3;
    public static final int ERROR_TYPE_NO_LOGIN = 4;
    public static final int ERROR_TYPE_NO_FAVORITE = 5;

    /**
     * Hides both lists and shows a no-data panel whose title, detail and button depend on the
     * error type. A search miss and empty favorites keep the category list visible and push the
     * panel down by the first row's height, or 240 dp when no row is laid out, so the header with
     * its filter button stays usable.
     */
    private void showNoDataView(int type) {
        Log.d("alnotra", "showNoDataView");
        if (mNoDataView == null) {
            return;
        }
        int margin = 0;
        if (mCategorySelectListView != null) {
            mCategorySelectListView.setVisibility(View.GONE);
        }
        if (mTextBookSelectListView != null) {
            mTextBookSelectListView.setVisibility(View.GONE);
        }
        mNoDataView.setTitle(R.string.no_data_error_text_book_title);
        mNoDataView.setButtonTitle(R.string.no_data_button_reload);
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetch();
            }
        });
        switch (type) {
            case ERROR_TYPE_NO_INFO_DATA:
                mNoDataView.setDetail(R.string.no_data_error_text_book_info_detail);
                break;
            case ERROR_TYPE_NO_BADGE_DATA:
                mNoDataView.setDetail(R.string.no_data_error_text_book_badge_detail);
                break;
            case ERROR_TYPE_NO_SEARCH_HIT_DATA:
                mNoDataView.setTitle(R.string.no_data_search_textbook_title);
                mNoDataView.setDetail(R.string.no_data_search_textbook_detail);
                mNoDataView.setButtonTitle(R.string.no_data_search_textbook_button);
                mNoDataView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the filter and rebuilding brings back the unfiltered category
                        // list.
                        mFilter.clearAll();
                        setCategoryList();
                    }
                });
                margin = mCategorySelectListView.getChildAt(0) != null ? mCategorySelectListView.getChildAt(0).getHeight() : (int) ScreenUtils.dipToPixel(getActivity(), 240);
                if (mCategorySelectListView != null) {
                    mCategorySelectListView.setVisibility(View.VISIBLE);
                }
                break;
            case ERROR_TYPE_NO_LOGIN:
                mNoDataView.setDetail(R.string.search_preparation_no_login);
                break;
            case ERROR_TYPE_NO_FAVORITE:
                mNoDataViewForFavorite.setTitle(R.string.no_data_search_textbook_title);
                mNoDataViewForFavorite.setDetail(R.string.textbook_no_data_favorite_message);
                mNoDataViewForFavorite.setButtonTitle(R.string.no_data_button_clear);
                mNoDataViewForFavorite.hideProgress();
                mNoDataViewForFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In lessons the radio group is cleared too. clearCheck fires
                        // categoryButtonListener with nothing checked, which sets the filter type
                        // to All before the filter is cleared.
                        if(mSelectType == TYPE_SELECT_TEXTBOOK_BEFORE_LESSON || mSelectType == TYPE_SELECT_TEXTBOOK_BETWEEN_LESSON){
                            mCategoryButtons.clearCheck();
                        }
                        mFilter.clearAll();
                        setCategoryList();

                    }
                });

                margin = mCategorySelectListView.getChildAt(0) != null ? mCategorySelectListView.getChildAt(0).getHeight() : (int) ScreenUtils.dipToPixel(getActivity(), 240);
                if (mCategorySelectListView != null) {
                    mCategorySelectListView.setVisibility(View.VISIBLE);
                }
                break;
            case ERROR_TYPE_NO_TEXTBOOK_DATA:
                mNoDataView.setDetail(R.string.no_data_error_text_book_detail);
                break;
            default:
                break;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mNoDataView.getLayoutParams();
        params.topMargin = margin;
        mNoDataView.setLayoutParams(params);
        // Empty favorites use the second panel and hide the first; the margin computed above went
        // only to the first panel.
        if (type == ERROR_TYPE_NO_FAVORITE) {
            if (mNoDataView != null) {
                mNoDataView.setVisibility(View.GONE);
            }
            if (mNoDataViewForFavorite != null) {
                mNoDataViewForFavorite.setVisibility(View.VISIBLE);
            }
        } else if (mNoDataView != null) {
            mNoDataView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the category list again, shows the textbook list only when a category is open, and
     * hides both no-data panels.
     */
    private void hideNoDataView() {
        if (mCategorySelectListView != null) {
            mCategorySelectListView.setVisibility(View.VISIBLE);
        }
        if (mTextBookSelectListView != null && mIsSelectedCategory) {
            mTextBookSelectListView.setVisibility(View.VISIBLE);
        }
        if (mNoDataView != null) {
            mNoDataView.setVisibility(View.GONE);
        }
        if (mNoDataViewForFavorite != null) {
            mNoDataViewForFavorite.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the data manager for categories that pass the badges and filter. On an empty result,
     * the Favorite filter shows the empty-favorites panel; otherwise no badges means no textbook
     * data and badges mean no search hit. Only with badges does the adapter get the empty list,
     * leaving just the header and training rows.
     */
    public void setCategoryList() {
        if (mCategorySelectAdapter == null || mCategorySelectListView == null) {
            return;
        }
        ArrayList<TextBookCategory> list = mTextBookDataManager.getCategoryListWithFilter(mBadgeList, mFilter);

        if (list.isEmpty()) {
            if (mBadgeList == null || mBadgeList.isEmpty()) {
                if(mFilter.getType() == TextBookFilter.CategoryFilterType.Favorite){
                    showNoDataView(ERROR_TYPE_NO_FAVORITE);
                } else {
                    showNoDataView(ERROR_TYPE_NO_TEXTBOOK_DATA);
                }
            } else {
                if(mFilter.getType() == TextBookFilter.CategoryFilterType.Favorite){
                    showNoDataView(ERROR_TYPE_NO_FAVORITE);
                } else {
                    showNoDataView(ERROR_TYPE_NO_SEARCH_HIT_DATA);
                }
                mCategorySelectAdapter.setCategoryList(list);
                mCategorySelectAdapter.notifyDataSetChanged();
                mCategorySelectListView.invalidateViews();
            }
            return;
        }

        hideNoDataView();
        mCategorySelectAdapter.setCategoryList(list);
        mCategorySelectAdapter.notifyDataSetChanged();
        mCategorySelectListView.invalidateViews();
    }

    /**
     * Runs after a successful fetch. Only teacher search reads the genre options:
     * last_viewed_textbook opens the category of the last viewed textbook, or asks to log in;
     * textbook_recommend opens a recommendation page whose callback narrows the badges. Every
     * other case just builds the category list.
     */
    private void initOption() {
        if (mSelectType != TYPE_SEARCH_TEACHER) {
            setCategoryList();
            return;
        }
        if (mOptionList != null && mOptionList.contains("last_viewed_textbook")) {
            if (!NetworkHelper.isUserLoggedIn()) {
                showNoDataView(ERROR_TYPE_NO_LOGIN);
            } else {
                if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
                    return;
                }
                final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity());
                dialog.show();
                mTextBookDataManager.fetchTextBookInfo(getCustomActivity().getNetworkHelper(), new TextBookDataManager.DataManagerCallback() {
                    @Override
                    public void finish() {
                        dialog.dismiss();
                        TextBook lastViewedTextBook = mTextBookDataManager.getLastViewedTextBook();
                        if (lastViewedTextBook != null) {
                            TextBookCategory category = TextBookDataManager.getInstance().getTextBookCategoryFromId(lastViewedTextBook.getCategoryId());
                            if (category != null) {
                                // Setting this makes onPushBackKey skip backToCategory while in
                                // this category.
                                mDefaultCategoryId = lastViewedTextBook.getCategoryId();
                                onSelectCategory(category);
                            } else {
                                showNoDataView(ERROR_TYPE_NO_TEXTBOOK_DATA);
                            }
                        } else {
                            showNoDataView(ERROR_TYPE_NO_TEXTBOOK_DATA);
                        }
                    }

                    @Override
                    public void error(String code, String message) {
                        dialog.dismiss();
                        showNoDataView(ERROR_TYPE_NO_INFO_DATA);
                        if (getCustomActivity() != null && !getCustomActivity().isPaused()) {
                            DialogUtils.showNetworkErrorDialog(getCustomActivity());
                        }
                    }
                });
            }
        } else if (mOptionList != null && mOptionList.contains("textbook_recommend") && getActivity() != null) {
            WebFragment webFragment = new WebFragment();
            webFragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/textbook/recommend_desc"));
            webFragment.setCallback(new WebFragment.Callback() {
                @Override
                public void onSelectTextBookCategory(int categoryId) {
                    // A non-zero id replaces the badges with that single id, so setCategoryList
                    // filters by it alone; 0 closes this screen instead.
                    if (categoryId != 0) {
                        DebugLog.d("categoryId = " + String.valueOf(categoryId));
                        mBadgeList = new ArrayList<>();
                        mBadgeList.add(categoryId);
                        setCategoryList();
                    } else if (mMainActivityCallback != null) {
                        mMainActivityCallback.backFragment(1, true);
                    } else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
                        getActivity().finish();
                    }
                }
            });
            showFragment(webFragment, null, false);
        } else {
            setCategoryList();
        }
    }

    /**
     * Loads one missing piece per call, then calls itself again with tryCount + 1. First the
     * textbook list when there are no categories and no courses, then the teacher's badges when a
     * teacher is set without them, then lesson info when logged in. Example: a cold start for a
     * teacher without badges runs fetchTextBookList, fetchData(1), requestTeacherDetail,
     * fetchData(2), fetchTextBookInfo.
     */
    private void fetchData(final int tryCount, final FetchCallback callback) {
        if (mTextBookDataManager.getCategoryList().isEmpty() && mTextBookDataManager.getCourseList().isEmpty()) {
            fetchAllTextBook(tryCount, callback);
        } else {
            if (mTeacherId != 0 && (mBadgeList == null || mBadgeList.size() == 0)) {
                if (tryCount > MAX_TRY_COUNT) {
                    callback.error(ERROR_TYPE_NO_BADGE_DATA);
                    return;
                }
                mNetworkHelper.requestTeacherDetail(mTeacherId, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject json) {
                        Teacher teacher = Teacher.createTeacherFromDetail(json);
                        if (teacher != null) {
                            mBadgeList = teacher.getBadgeIdList();
                            fetchData(tryCount + 1, callback);
                        } else {
                            callback.error(ERROR_TYPE_NO_BADGE_DATA);
                        }
                    }

                    @Override
                    public void error(String code, String message) {
                        callback.error(ERROR_TYPE_NO_BADGE_DATA);
                    }
                });
            } else if (NetworkHelper.isUserLoggedIn()) {
                if (tryCount > MAX_TRY_COUNT) {
                    callback.error(ERROR_TYPE_NO_INFO_DATA);
                    return;
                }
                mTextBookDataManager.fetchTextBookInfo(mNetworkHelper, new TextBookDataManager.DataManagerCallback() {
                    @Override
                    public void finish() {
                        callback.finish();
                    }

                    @Override
                    public void error(String code, String message) {
                        callback.error(ERROR_TYPE_NO_INFO_DATA);
                    }
                });
            } else {
                // new Handler() uses the calling thread's looper, so finish runs on that thread
                // after 500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.finish();
                    }
                }, 500);
            }
        }
    }

    /**
     * Fetches the textbook list and calls fetchData again. If the list is still empty, the two
     * keep alternating until tryCount passes MAX_TRY_COUNT, which reports
     * ERROR_TYPE_NO_TEXTBOOK_DATA.
     */
    private void fetchAllTextBook(final int tryCount, final FetchCallback callback) {
        if (tryCount > MAX_TRY_COUNT) {
            callback.error(ERROR_TYPE_NO_TEXTBOOK_DATA);
            return;
        }
        mTextBookDataManager.fetchTextBookList(mNetworkHelper, new TextBookDataManager.DataManagerCallback() {
            @Override
            public void finish() {
                fetchData(tryCount + 1, callback);
            }

            @Override
            public void error(String code, String message) {
                callback.error(ERROR_TYPE_NO_TEXTBOOK_DATA);
            }
        });
    }

    /**
     * Refreshes both lists on the UI thread after a textbook changed. It rebuilds the categories
     * and finds the textbook's category, in the favorite list under the Favorite filter. It leaves
     * the category when none is found, or under Favorite when favorites or that category are
     * empty. Otherwise it removes an unfavorited textbook from each section and reselects the
     * category.
     */
    private void updateSelectedTextBookList(TextBook textBook) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCategoryList();
                    TextBookCategory category;
                    if (mFilter.getType() == TextBookFilter.CategoryFilterType.Favorite) {
                        category = TextBookDataManager.getInstance().getTextBookCategoryInFavoriteList(textBook);
                    } else {
                        category = TextBookDataManager.getInstance().getTextBookCategoryFromId(textBook.getCategoryId());
                    }
                    if (category != null) {
                        if (mFilter.getType() == TextBookFilter.CategoryFilterType.Favorite) {
                            if (isSelectedCategory() && (mTextBookDataManager.getFavoriteList().size() == 0 ||
                                    category.getTextBookList() != null && category.getTextBookList().size() == 0)) {
                                backToCategory();
                                return;
                            }
                            for (int i = 0; i < mTextBookSelectAdapter.mSelectedCategory.getSectionizedTextBookList().size(); i++) {
                                if (!textBook.isFavorite()) {
                                    mTextBookSelectAdapter.mSelectedCategory.getSectionizedTextBookList().get(i).remove(mTextBookSelectAdapter.mSelectedCategory.getSectionizedTextBook(textBook));
                                }
                            }
                        }
                        mTextBookSelectAdapter.selectCategory(category);
                    } else {
                        backToCategory();
                    }
                }
            });
        }
    }

    /**
     * Records the screen with Repro and opens the monthly test top with argument 0.
     */
    private void showSpeakingTest() {
        Repro.track("【Screen】Monthly Entrance");
        CustomFragment fragment = new MonthlyTestTopFragment();
        fragment.setArguments(MonthlyTestTopFragment.createArguments(0));
        showFragment(fragment, true);
    }

    /**
     * Records the screen with Repro and opens speaking training with the ordinary training type.
     */
    private void showSpeakingTraining() {
        Repro.track("【Screen】Monthly Training Entrance");
        CustomFragment fragment = new SpeakingTrainingTopFragment();
        Bundle args = new Bundle();
        args.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY);
        fragment.setArguments(args);
        showFragment(fragment, true);
    }

    // スピーキングテスト系カテゴリの場合、URLに training を含むかでトレーニングかテストかを出し分ける
    private void showSpeakingTesContents(int id, String url) {
        // Only category ids 93, 100 and 106 react; any other id does nothing.
        if (id == 93 || id == 100 || id == 106) {
            if(url.contains("training")) {
                showSpeakingTraining();
            } else {
                showSpeakingTest();
            }
        }
    }

    /**
     * Fetches again only when getCategoryView skipped binding during a pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mIsReload) {
            fetch();
        }
    }

    // カテゴリ種別の切替
    private RadioGroup.OnCheckedChangeListener categoryButtonListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The id is read from group.getCheckedRadioButtonId rather than checkedId. With
            // nothing checked, as after clearCheck, the filter goes back to All.
            switch (group.getCheckedRadioButtonId()) {
                case R.id.radioButton_course: //コース
                    mFilter.setType(TextBookFilter.CategoryFilterType.Course);
                    break;
                case R.id.radioButton_textbook: //テキスト
                    mFilter.setType(TextBookFilter.CategoryFilterType.Textbook);
                    break;
                case R.id.radioButton_favorite: //お気に入り
                    mFilter.setType(TextBookFilter.CategoryFilterType.Favorite);
                    break;
                default:
                    mFilter.setType(TextBookFilter.CategoryFilterType.All);
                    break;
            }
            // テキスト一覧表示中の場合はカテゴリ一覧に戻す
            if (mTextBookSelectListView.getVisibility() == View.VISIBLE) {
                backToCategory();
            }
            // setFilter rebuilds the category list with the new filter type.
            setFilter(mFilter);
        }
    };
}
