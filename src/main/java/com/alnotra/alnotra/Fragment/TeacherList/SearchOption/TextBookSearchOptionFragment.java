/*
 * Shows a slide-up panel of textbook search options and counts matching categories as the user
 * changes them. openSearchOption takes a filter from the host's getFilter through copyData,
 * initFilter mirrors it into category and level toggles, and each toggle change edits that filter,
 * rewrites the level heading and recounts results on the search button. The host is the parent
 * fragment or activity implementing Callback, or one given to setCallback; it supplies the badge
 * list and current filter and receives the result. Search and clear both hand the working filter
 * back through setFilter and then play the close animation.
 */
package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.alnotra.alnotra.CustomView.CheckableTextView;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Model.TextBookFilter;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

public class TextBookSearchOptionFragment extends CustomFragment {
    /**
     * Set by openSearchOption and cleared by closeSearchOption, each of which does nothing when
     * the flag already has the value it would set.
     */
    private boolean mIsOpen;
    /**
     * Working filter, null until the first openSearchOption with a host present; updateFilter does
     * nothing while it is null.
     */
    private TextBookFilter mFilter;
    private View mRootView;
    private TextView mSearchButton, mLevelSection;
    /**
     * Toggles in layout order: category positions 0, 1 and 2 map to Textbook, Course and Favorite,
     * and each level toggle's tag holds its 1-based level.
     */
    private ArrayList<CheckableTextView> mCategoryFilterList, mLevelFilterList;

    private Callback mCallback;

    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Replaced in onCreateView when the parent fragment or the activity implements Callback, so
     * set it after the view is created to keep it.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_option_textbook, container, false);
        getArguments();
        // The parent fragment is checked first, so it wins over the activity when both implement
        // Callback.
        if (getParentFragment() != null && getParentFragment() instanceof  Callback) {
            mCallback = (Callback) getParentFragment();
        }
        else if (getActivity() != null && getActivity() instanceof  Callback) {
            mCallback = (Callback) getActivity();
        }
        // Each new view starts closed, so the next openSearchOption takes the filter again.
        mIsOpen = false;
        initViews(view);

        return view;
    }

    protected void initViews(View view) {
        // With no activity, no views are bound and no listeners are set.
        if (getActivity() == null) {
            return;
        }

        mRootView = view.findViewById(R.id.searchOption_view_root);
        mSearchButton = view.findViewById(R.id.searchOption_button_search);
        mLevelSection = view.findViewById(R.id.searchOption_section_level);

        View closeButton = view.findViewById(R.id.searchOption_button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchOption();
            }
        });

        View clearAllButton = view.findViewById(R.id.searchOption_button_clear_all);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchOption();
            }
        });

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same object this fragment holds; it stays in mFilter until the next
                // open replaces it.
                if (mCallback != null) {
                    mCallback.setFilter(mFilter);
                }
                closeSearchOption();
            }
        });

        //category filter
        mCategoryFilterList = new ArrayList<>();
        ViewGroup categoryContainer = view.findViewById(R.id.searchOption_layout_category);
        //if not login, hide favourite selection
        if(!NetworkHelper.isUserLoggedIn()) {
            // Child 2 is the favorite toggle; it is hidden but still added to mCategoryFilterList
            // below, keeping the three entries that updateFilter checks for.
            categoryContainer.getChildAt(2).setVisibility(View.GONE);
        }
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            CheckableTextView checkableTextView = (CheckableTextView) categoryContainer.getChildAt(i);
            checkableTextView.setOnCheckedChangeListener(mCategoryListener);
            checkableTextView.setCanToggle(true);
            mCategoryFilterList.add(checkableTextView);
        }

        //level filter
        mLevelFilterList = new ArrayList<>();
        ViewGroup levelContainer = view.findViewById(R.id.searchOption_layout_level);
        for (int i = 0; i < levelContainer.getChildCount(); i++) {
            CheckableTextView checkableTextView = (CheckableTextView) levelContainer.getChildAt(i);
            checkableTextView.setCanToggle(true);
            checkableTextView.setOnCheckedChangeListener(mLevelListener);
            // The level number, 1 for the first child; mLevelListener reads it back and initFilter
            // matches it against getLevels().
            checkableTextView.setTag(Integer.valueOf(i + 1));
            mLevelFilterList.add(checkableTextView);
        }

        // Returning true consumes every touch on the panel, so it does not reach views underneath.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });
    }

    /**
     * Makes categories a single choice: checking one unchecks the rest, while unchecking leaves
     * none checked, which updateFilter reads as All.
     */
    CheckableTextView.OnCheckedChangeListener mCategoryListener = new CheckableTextView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CheckableTextView checkableTextView, boolean isChecked) {
            if (checkableTextView.isChecked()) {
                for (CheckableTextView textView : mCategoryFilterList) {
                    if (!textView.equals(checkableTextView)) {
                        textView.setChecked(false);
                    }
                }
            }
            updateFilter();
        }
    };

    CheckableTextView.OnCheckedChangeListener mLevelListener = new CheckableTextView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CheckableTextView checkableTextView, boolean isChecked) {
            // Tag was stored as an Integer in initViews and is unboxed here as the level number.
            int levelPosition = (int) checkableTextView.getTag();
            mFilter.changeSelectedLevel(levelPosition, isChecked);
            updateFilter();
        }
    };

    /**
     * The category type is rewritten only when exactly three category toggles exist; picking
     * Favorite also starts fetchFavoriteList.
     */
    private void updateFilter() {
        if (mFilter != null) {
            if (mCategoryFilterList != null && mCategoryFilterList.size() == 3) {
                if (mCategoryFilterList.get(0).isChecked()) {
                    mFilter.setType(TextBookFilter.CategoryFilterType.Textbook);
                }
                else if (mCategoryFilterList.get(1).isChecked()) {
                    mFilter.setType(TextBookFilter.CategoryFilterType.Course);
                }
                else if (mCategoryFilterList.get(2).isChecked()) {
                    mFilter.setType(TextBookFilter.CategoryFilterType.Favorite);
                    fetchFavoriteList();
                }
                else {
                    mFilter.setType(TextBookFilter.CategoryFilterType.All);
                }
            }

            // With levels 2, 3, 4 and selectLevelIsSerialNumber true, the first and last entries 2
            // and 4 fill the range string; with 1, 3 the heading lists "1, 3".
            if (mFilter.getLevels().size() > 0) {
                if (mFilter.selectLevelIsSerialNumber()) {
                    int firstLevel = mFilter.getLevels().get(0);
                    int endLevel = mFilter.getLevels().get(mFilter.getLevels().size() - 1);
                    String levelsString = getString(R.string.textbook_button_filter_level_serial, firstLevel, endLevel);
                    mLevelSection.setText(getString(R.string.searchOption_textbook_section_level_selected, levelsString));
                }
                else {
                    mLevelSection.setText(getString(R.string.searchOption_textbook_section_level_selected, TextUtils.join(", ", mFilter.getLevels())));
                }
            }
            else {
                mLevelSection.setText(getString(R.string.searchOption_textbook_section_level));
            }

            // The badge list is null when no host is set; a null result from the data manager
            // shows the error text and disables search.
            ArrayList<TextBookCategory> resultList = TextBookDataManager.getInstance().getCategoryListWithFilter((mCallback != null) ? mCallback.getBadgeList() : null, mFilter);
            if (resultList != null) {
                mSearchButton.setText(getString(R.string.searchOption_textbook_search_button, resultList.size()));
                mSearchButton.setEnabled(!resultList.isEmpty());
            }
            else {
                mSearchButton.setText(getString(R.string.common_error));
                mSearchButton.setEnabled(false);
            }
        }
    }


    private void initFilter() {
        // All categories are unchecked first, so a filter of type All ends with no toggle checked.
        for (CheckableTextView textView : mCategoryFilterList) {
            textView.setChecked(false);
        }
        if (mFilter.getType() == TextBookFilter.CategoryFilterType.Textbook) {
            mCategoryFilterList.get(0).setChecked(true);
        }
        else if (mFilter.getType() == TextBookFilter.CategoryFilterType.Course) {
            mCategoryFilterList.get(1).setChecked(true);
        }
        else if (mFilter.getType() == TextBookFilter.CategoryFilterType.Favorite) {
            mCategoryFilterList.get(2).setChecked(true);
        }

        // Toggle i stands for level i + 1, matching the tags set in initViews.
        for (int i = 0; i < mLevelFilterList.size(); i++) {
            DebugLog.d("level " + (i + 1) + ": " + mFilter.getLevels().contains(i + 1));
            mLevelFilterList.get(i).setChecked(mFilter.getLevels().contains(i + 1));
        }

        // The same count as updateFilter, so the button is current when the panel opens.
        ArrayList<TextBookCategory> resultList = TextBookDataManager.getInstance().getCategoryListWithFilter((mCallback != null) ? mCallback.getBadgeList() : null, mFilter);
        if (resultList != null) {
            mSearchButton.setText(getString(R.string.searchOption_textbook_search_button, resultList.size()));
            mSearchButton.setEnabled(!resultList.isEmpty());
        }
        else {
            mSearchButton.setText(getString(R.string.common_error));
            mSearchButton.setEnabled(false);
        }
    }

    public void openSearchOption() {
        if (!mIsOpen) {
            if (mCallback != null) {
                // Runs before initFilter, which reads mFilter to set the toggles.
                mFilter = mCallback.getFilter().copyData();
            }

            mIsOpen = true;
            mRootView.setVisibility(View.VISIBLE);
            Animation bottomUp = AnimationUtils.loadAnimation( getActivity(),R.anim.popup_open_enter);
            mRootView.startAnimation(bottomUp);
            initFilter();
        }
    }

    public void closeSearchOption() {
        if (mIsOpen) {
            mIsOpen = false;
            // Kept visible while the close animation plays; onAnimationEnd hides it.
            mRootView.setVisibility(View.VISIBLE);
            Animation topDown = AnimationUtils.loadAnimation( getActivity(),R.anim.popup_close_exit);
            topDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRootView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mRootView.startAnimation(topDown);
        }
    }

    public void clearSearchOption() {
        // Clearing reaches the host at once and closes the panel, while toggle changes reach it
        // only when search is pressed.
        mFilter.clearAll();
        if (mCallback != null) {
            mCallback.setFilter(mFilter);
        }
        closeSearchOption();
    }

    /**
     * Shows a progress dialog while the favorite list loads, then recounts against the new data;
     * on error the dialog closes and the button keeps its earlier count.
     */
    private void fetchFavoriteList() {
        // Without an activity nothing is fetched, and the count uses whatever favorite data is
        // already loaded.
        if (getCustomActivity() == null) {
            return;
        }

        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity());
        dialog.show();

        TextBookDataManager.getInstance().fetchFavoriteTextBookList(getCustomActivity().getNetworkHelper(), new TextBookDataManager.DataManagerCallback() {
            @Override
            public void finish() {
                ArrayList<TextBookCategory> resultList = TextBookDataManager.getInstance().getCategoryListWithFilter((mCallback != null) ? mCallback.getBadgeList() : null, mFilter);
                if (resultList != null) {
                    mSearchButton.setText(getString(R.string.searchOption_textbook_search_button, resultList.size()));
                    mSearchButton.setEnabled(!resultList.isEmpty());
                }
                else {
                    mSearchButton.setText(getString(R.string.common_error));
                    mSearchButton.setEnabled(false);
                }
                dialog.dismiss();
            }

            @Override
            public void error(String code, String message) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Host contract: the badge list feeds every result count, getFilter seeds each open, and
     * setFilter receives the filter on search or clear.
     */
    public interface Callback {
        ArrayList<Integer> getBadgeList();
        TextBookFilter getFilter();
        void setFilter(TextBookFilter filter);
    }
}
