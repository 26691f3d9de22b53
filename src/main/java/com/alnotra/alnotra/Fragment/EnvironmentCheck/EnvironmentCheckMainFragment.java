/*
 * Runs a six-page environment check in a ViewPager linked to a tab indicator. The adapter builds
 * one check page per position: OS, version, internet, camera, microphone and sound. It gives each
 * page the teacher-details flag read from the arguments and a reference back to this fragment.
 * Pages move forward by calling goNext through DirectionInterface, which advances the pager one
 * page from wherever it currently is. The flag has to be set before the adapter creates a page,
 * because each page copies it only once, at creation.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.R;

public class EnvironmentCheckMainFragment extends CustomFragment implements EnvironmentCheckBaseFragment.DirectionInterface {
    /**
     * Written only by goNext, as the target index of the most recent forward move.
     */
    private int mPage;

    private ViewPager mViewPager;
    private SectionsPagerAdapter mAdapter;
    private TabLayout mIndicatorView;

    /**
     * Stays false unless the arguments set it; every page the adapter creates receives a copy.
     */
    private boolean mIsAccessedByTeacherDetails = false;

    /**
     * Builds the arguments bundle for this fragment. The key must match the one read in
     * getCustomArguments, or the flag silently stays false.
     */
    public static Bundle createArguments(boolean isAccessedByTeacherDetails) {
        Bundle options = new Bundle();
        options.putBoolean("is_env_check_shown_from_teacher_details", isAccessedByTeacherDetails);
        return options;
    }

    @Override
    protected View initViews(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_environment_check_main, container, false);
        mViewPager = view.findViewById(R.id.viewPager);
        mIndicatorView = view.findViewById(R.id.profile_setting_indicator);
        mAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // setup events
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        // setup views
        mIndicatorView.setupWithViewPager(mViewPager);

        getCustomArguments();
        return view;
    }

    private void getCustomArguments() {
        Bundle arguments = getArguments();
        // Without arguments the flag keeps its default of false.
        if (arguments == null) {
            return;
        }
        mIsAccessedByTeacherDetails = arguments.getBoolean("is_env_check_shown_from_teacher_details");
    }

    /**
     * ページスクロール 処理
     */
    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void goNext() {
        // mPage follows the page currently shown, so swiping is taken into account.
        mPage = mViewPager.getCurrentItem() + 1;
        // On the last page (index 5) this requests index 6. ViewPager clamps any index past the
        // end to getCount() - 1, so the pager stays on page 5.
        mViewPager.setCurrentItem(mPage, true);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no page fragment exists yet for a position.
         * Any position outside 0 to 5 falls back to the OS check page.
         */
        @Override
        public CustomFragment getItem(final int position) {
            EnvironmentCheckBaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = new EnvCheckOsFragment();
                    break;
                case 1:
                    fragment = new EnvCheckVersionFragment();
                    break;
                case 2:
                    fragment = new EnvCheckInternetFragment();
                    break;
                case 3:
                    fragment = new EnvCheckCameraFragment();
                    break;
                case 4:
                    fragment = new EnvCheckMicFragment();
                    break;
                case 5:
                    fragment = new EnvCheckSoundFragment();
                    break;
                default:
                    fragment = new EnvCheckOsFragment();
                    break;
            }
            // Each new page gets the flag value current at the moment of creation; pages that
            // already exist do not see later changes.
            fragment.setIsAccessedFromTeacherDetails(mIsAccessedByTeacherDetails);
            fragment.setDirectionInterface(EnvironmentCheckMainFragment.this);
            return fragment;
        }

        /**
         * 指定位置にあるページフラグメントを取得。
         */
        public CustomFragment findFragmentByPosition(final ViewPager container, final int position) {
            // instantiateItem returns the page already attached for that position if there is one,
            // and otherwise creates it through getItem.
            return (CustomFragment) instantiateItem(container, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles leave the linked tabs without text labels.
            return "";
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem, which cover positions 0 through 5.
            return 6;
        }
    }

}
