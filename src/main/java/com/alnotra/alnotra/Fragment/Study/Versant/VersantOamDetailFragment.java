/*
 * Pages through the parts' overview pages with a ViewPager, starting at the part ordinal passed
 * under PART_ID (Part A by default). The page count comes from VersantDataManager's part list,
 * which the overview-and-measures screen fetches before opening this one. The prev and next
 * buttons move one page and then call updatePager. updatePager retitles the action bar and labels
 * each button with its neighbour's short title, or hides it at either end.
 */
package com.alnotra.alnotra.Fragment.Study.Versant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnotra.alnotra.DataManager.VersantDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.VersantTrainingPart;
import com.alnotra.alnotra.R;

public class VersantOamDetailFragment extends CustomFragment {

    /**
     * The same key is read from this fragment's arguments and written into each page's arguments;
     * its value is a part ordinal, used directly as a page index.
     */
    public static final String PART_ID = "part_id";

    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private TextView mNextButton;
    private TextView mPrevButton;
    private VersantDataManager mVersantDataManager;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mVersantDataManager = VersantDataManager.getInstance();

        int selectedPartId = VersantTrainingPart.Part.A.ordinal();
        if (getArguments() != null) {
            selectedPartId = getArguments().getInt(PART_ID, VersantTrainingPart.Part.A.ordinal());
        }

        View view = inflater.inflate(R.layout.fragment_versant_oam_detail, container, false);
        mViewPager = view.findViewById(R.id.viewPager);

        mAdapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // Set after the adapter so the index is checked against the real count; ViewPager clamps
        // an out-of-range item into 0 to count minus 1.
        mViewPager.setCurrentItem(selectedPartId);

        mNextButton = view.findViewById(R.id.versant_oam_button_next);
        mPrevButton = view.findViewById(R.id.versant_oam_button_prev);

        mNextButton.setOnClickListener(mNextButtonListener);
        mPrevButton.setOnClickListener(mPrevButtonListener);

        // Runs once here so the buttons and title match the starting page before any click.
        updatePager();

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);
        if (mActionBarTitleView == null) {
            return;
        }

        // The title arrays are indexed by page position, which relies on their order matching part
        // ordinals and page order.
        mActionBarTitleView.setText(VersantTrainingPart.PART_TITLE_RESOURCE[mViewPager.getCurrentItem()]);
    }

    private View.OnClickListener mNextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Next is hidden on the last page, so a click from a visible button never goes past
            // the end.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            updatePager();
        }
    };

    private View.OnClickListener mPrevButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            updatePager();
        }
    };

    /**
     * With 6 parts, page 0 hides prev and labels next with PART_TITLE_RESOURCE_SHORT[1]; page 5
     * hides next and labels prev with PART_TITLE_RESOURCE_SHORT[4]. A middle page such as 2 shows
     * both, labelled with [1] and [3].
     */
    private void updatePager() {
        if (mActionBarTitleView != null) {
            mActionBarTitleView.setText(VersantTrainingPart.PART_TITLE_RESOURCE[mViewPager.getCurrentItem()]);
        }

        if (mViewPager.getCurrentItem() == 0) {
            mPrevButton.setVisibility(View.GONE);
        } else {
            mPrevButton.setVisibility(View.VISIBLE);
            mPrevButton.setText(VersantTrainingPart.PART_TITLE_RESOURCE_SHORT[mViewPager.getCurrentItem() - 1]);
        }
        if (mViewPager.getCurrentItem() == mAdapter.getCount() - 1) {
            mNextButton.setVisibility(View.GONE);
        } else {
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setText(VersantTrainingPart.PART_TITLE_RESOURCE_SHORT[mViewPager.getCurrentItem() + 1]);
        }


    }

    /**
     * Builds each page on demand and tags it with its position under PART_ID.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public VersantOamPageFragment getItem(int position) {
            VersantOamPageFragment fragment = new VersantOamPageFragment();

            Bundle args = new Bundle();
            args.putInt(PART_ID, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Falls back to a single page while the manager has no list, so the pager still shows
            // one page instead of none.
            return mVersantDataManager.getPartDataList() != null ? mVersantDataManager.getPartDataList().size() : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

}
