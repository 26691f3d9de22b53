/*
 * Shows two tabbed pages in a ViewPager: page 0 is a TeacherListFavoriteFragment and page 1 is a
 * BlockListFragment. The pager adapter stores each page instance in a field, so reloadData,
 * moveToTop and the search-option calls can pass through to whichever pages exist; until then each
 * call does nothing. Selecting the first tab starts the favorite list's timer, and selecting any
 * other tab stops it. On each resume a no-login overlay is shown or hidden by login state, and its
 * text follows the current page. An isPause flag set in onPause and cleared in onResume blocks
 * reloads while the fragment is paused.
 */
package com.alnotra.alnotra.Fragment.Top;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.FilterSearchOptionFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Fragment.TeacherList.TeacherListFavoriteFragment;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

/**
 * お気に入りと非表示タブ
 */
public class FavoriteFragment extends TopFragment implements FilterSearchOptionFragment.Callback {
    private PagerAdapter mAdapter;
    private ViewPager mViewPager;

    private View mNoLoginView;
    private TextView mNoLoginTextView;
    private TabLayout mTabLayout;

    private TeacherListFavoriteFragment mFavoriteFragment;
    private BlockListFragment mBlockListFragment;

    public static boolean isShowNow;

    /**
     * True from onPause until the next onResume; while it is set, reloadData returns at once, so
     * an onShow during that time fetches nothing.
     */
    private boolean isPause;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_favorite, container, false);

        mViewPager = view.findViewById(R.id.viewPager);
        // The child fragment manager owns the page fragments, so they are kept with this fragment
        // rather than with the activity.
        mAdapter = new FavoritePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mNoLoginView = view.findViewById(R.id.favorite_noLogin);
        mNoLoginTextView = view.findViewById(R.id.favorite_textView_noLogin);

        mTabLayout = view.findViewById(R.id.tabLayout);
        mTabLayout.setupWithViewPager(mViewPager);

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The timer runs only while the favorite tab is selected; switching to the hidden
                // tab stops it, and switching back starts it again.
                if(tab.getPosition() == 0){
                    startUpdateTeacherStatus();
                }else{
                    stopUpdateTeacherStatus();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 gets the favorite message and any other page gets the hidden-list
                // message, so one overlay serves both pages.
                mNoLoginTextView.setText((position == 0) ? R.string.favorite_no_login : R.string.hidden_no_login);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so a login or logout made on another screen shows here on
        // return.
        mNoLoginView.setVisibility(NetworkHelper.isUserLoggedIn() ? View.GONE : View.VISIBLE);

        isPause = false;
    }

    @Override
    public void onPause() {
        isPause = true;

        super.onPause();
    }

    @Override
    public void reloadData() {
		if(isPause)
			return;
		
		// Each page is fetched only if the adapter has created it, the host activity is not paused
		// and the page is attached; any page that fails a check is skipped and the other one is
		// still tried.
		if (mBlockListFragment != null && parentActivityIsRunning() && mBlockListFragment.isAdded()) {
            mBlockListFragment.fetch(1, true);
        }
        if (mFavoriteFragment != null && parentActivityIsRunning() && mFavoriteFragment.isAdded()) {
            mFavoriteFragment.fetch();
        }
    }

    @Override
	public void onShow() {
		super.onShow();
        reloadData();
	}

    @Override
    public void moveToTop(boolean smooth) {
        if (mViewPager == null) {
            return;
        }
        // Only the visible page is scrolled; positions 0 and 1 match the order used by the
        // adapter.
        if (mViewPager.getCurrentItem() == 0 && mFavoriteFragment != null) {
            mFavoriteFragment.moveToTop(smooth);
        } else if (mViewPager.getCurrentItem() == 1 && mBlockListFragment != null) {
            mBlockListFragment.moveToTop(smooth);
        }
    }

    /**
     * The activity must implement CustomActivity.TabBadgeCallback, or the cast throws
     * ClassCastException; the badge at tabPosition is always cleared (false) here.
     */
    public static void updateBadge(final Activity activity, final int tabPosition) {
        ((CustomActivity.TabBadgeCallback)activity).setTabBadge(tabPosition, false);
    }

    private boolean parentActivityIsRunning() {
        // A null CustomActivity counts as running; only an activity that is present and paused
        // returns false.
        return getCustomActivity() == null || !getCustomActivity().isPaused();
    }

    @Override
    public void setSearchOption(SearchOption searchOption) {
        if(mFavoriteFragment != null){
            mFavoriteFragment.setSearchOption(searchOption);
        }
    }

    @Override
    public SearchOption getSearchOption() {
        // Returns null if the favorite page has not been created yet.
        SearchOption searchOption = null;

        if(mFavoriteFragment != null){
            searchOption = mFavoriteFragment.getSearchOption();
        }

        return searchOption;
    }

    public void startUpdateTeacherStatus() {
        if(mFavoriteFragment != null){
            mFavoriteFragment.startTimer();
        }
    }

    public void stopUpdateTeacherStatus() {
        if(mFavoriteFragment != null){
            mFavoriteFragment.stopTimer();
        }
    }

    /**
     * The page fields are assigned in instantiateItem, which also hands back pages the child
     * manager restored without calling getItem.
     */
    public class FavoritePagerAdapter extends FragmentPagerAdapter {
        public FavoritePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            CustomFragment fragment;

            if (position == 0) {
                mFavoriteFragment = new TeacherListFavoriteFragment();
                fragment = mFavoriteFragment;
            } else {
                mBlockListFragment = new BlockListFragment();
                fragment = mBlockListFragment;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either a page the manager already holds or a new one from
            // getItem, so the casts below bind the fields in both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mFavoriteFragment = (TeacherListFavoriteFragment) fragment;
            } else {
                mBlockListFragment = (BlockListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString((position == 0) ? R.string.favorite_header_tab_favorite : R.string.favorite_header_tab_hidden);
        }

        @Override
        public int getCount() {
            // Exactly two pages, so every position other than 0 is treated as the block list in
            // getItem, instantiateItem and getPageTitle.
            return 2;
        }

        public Fragment findFragmentByPosition(ViewPager viewPager, int position) {
            // Goes through instantiateItem, so looking up a page also refreshes the matching
            // field.
            return (Fragment) instantiateItem(viewPager, position);
        }
    }
}
