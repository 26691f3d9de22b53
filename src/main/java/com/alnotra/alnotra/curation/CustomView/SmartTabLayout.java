/*
 * Draws a horizontally scrolling row of coloured tabs that mirrors a ViewPager adapter's page
 * titles and follows its paging. initWithViewPager must be given a pager that already has an
 * adapter. It listens for page changes, registers a data-set observer on the adapter and builds
 * the tabs, which are rebuilt whenever the adapter reports a change. During a swipe the listener
 * recolours the under bar and grows a second bar out from the next tab's centre. On selection it
 * scrolls the strip to centre the tab and animates the new tab up and the old one down, and
 * tapping a tab pages the pager to that tab's index.
 */
package com.alnotra.alnotra.curation.CustomView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;

public class SmartTabLayout extends FrameLayout {

    /**
     * Colours repeat every five tabs: tab i uses TAB_COLOR[i % 5], so tab 7 gets the third colour.
     */
    public static final int[] TAB_COLOR = {
            R.color.category_tab_01,
            R.color.category_tab_02,
            R.color.category_tab_03,
            R.color.category_tab_04,
            R.color.category_tab_05
    };

    private ViewPager mViewPager;
    private Context mContext;
    private LayoutInflater mInflater;

    private HorizontalScrollView mScrollView;
    private LinearLayout mContainer;
    private View mUnderBar;
    private View mNextUnderBar;
    /**
     * Tab views in adapter order; each holds its index as its tag, which the click listener reads.
     */
    private ArrayList<View> mTabs;
    private PagerAdapter mAdapter;
    /**
     * Index of the tab currently raised, so the next selection knows which tab to lower.
     */
    private int mPrevTabPosition = 0;
    private int mTabMargin = 0;

    private DataSetObserver mPagerAdapterObserver;

    private int mTabTopMargin = 0;

    public SmartTabLayout(@NonNull Context context) {
        this(context, null);
    }

    public SmartTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SmartTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.view_smart_tab, this, true);
        mScrollView = view.findViewById(R.id.scrollView_smartTab);
        mContainer = view.findViewById(R.id.container_smartTab);
        mUnderBar = view.findViewById(R.id.view_underBar_smartTab);
        mNextUnderBar = view.findViewById(R.id.view_underBar_smartTab_next);
        // A 2dp gap between tabs and an 8dp drop that pushes unselected tabs down from the top.
        mTabMargin = (int) ScreenUtils.dipToPixel(mContext, 2);
        mTabTopMargin = (int) ScreenUtils.dipToPixel(mContext, 8);

        mPrevTabPosition = 0;
        mUnderBar.setBackgroundResource(TAB_COLOR[0]);
        mNextUnderBar.setBackgroundResource(TAB_COLOR[0]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // A wrap_content height is replaced by a fixed 48dp before measuring; writing it back into
        // the layout params keeps later passes fixed as well.
        if (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height = (int) ScreenUtils.dipToPixel(mContext, 48);
            setLayoutParams(params);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void initWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(mListener);
        // Takes the adapter straight from the pager, which must already be set, because
        // setPagerAdapter registers on it without a null check.
        setPagerAdapter(viewPager.getAdapter());
        updateTabs();
    }

    private ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mUnderBar == null || mNextUnderBar == null || mTabs == null) {
                return;
            }

            // The next bar is only repositioned when a tab exists after position.
            if (mTabs.size() > position + 1) {
                View nextTab = mTabs.get(position + 1);
                int[] pos = new int[2];
                nextTab.getLocationOnScreen(pos);
                pos[0] += nextTab.getWidth() / 2;

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mNextUnderBar.getLayoutParams();
                // margin is the offset times the larger distance from the next tab's screen centre
                // to either edge of the under bar, so the next bar opens out from that centre and
                // covers the full width at offset 1. With a centre at 300, width 1000 and offset
                // 0.5: margin = max(150, 350) = 350, start = max(-50, 0) = 0, end = 1000 - 300 -
                // 350 = 350.
                int margin = (int) Math.max(pos[0] * positionOffset, (mUnderBar.getWidth() - pos[0]) * positionOffset);
                params.setMarginStart(Math.max(pos[0] - margin, 0));
                params.setMarginEnd(Math.max(mUnderBar.getWidth() - pos[0] - margin, 0));

                mNextUnderBar.setLayoutParams(params);
            }

            mUnderBar.setBackgroundResource(TAB_COLOR[position % TAB_COLOR.length]);

            // Tint the next under bar unless on the last tab or resting on the first tab
            if (position != mTabs.size()-1 && (position != 0 || positionOffsetPixels != 0)) {
                mNextUnderBar.setBackgroundResource(TAB_COLOR[(position + 1) % TAB_COLOR.length]);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Positions past the end of the tab list are ignored.
            if (mTabs.size() <= position) {
                return;
            }

            final View currentTab = mTabs.get(position);
            final View prevTab = mTabs.get(mPrevTabPosition);
            // Scrolls so that the tab's centre meets the layout's centre: a tab at x 400 and 200
            // wide, in a 600-wide layout, scrolls to 200.
            mScrollView.smoothScrollTo((int) (currentTab.getX() + currentTab.getWidth()/2 - getWidth()/2), 0);

            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    LinearLayout.LayoutParams currentTabParams = (LinearLayout.LayoutParams) currentTab.getLayoutParams();
                    LinearLayout.LayoutParams prevTabParams = (LinearLayout.LayoutParams) prevTab.getLayoutParams();
                    // Over 150 ms the new tab's top margin falls from 8dp to 0 while the previous
                    // tab's rises from 0 to 8dp, so the selected tab ends up sitting higher.
                    currentTabParams.topMargin = (int) (mTabTopMargin * (1f - value));
                    prevTabParams.topMargin = (int) (mTabTopMargin * value);
                    currentTab.setLayoutParams(currentTabParams);
                    prevTab.setLayoutParams(prevTabParams);
                }
            });
            animator.start();

            // Updated at once rather than when the animation ends, so a quick second selection
            // lowers this tab.
            mPrevTabPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer index set in updateTabs.
            int position = (int) v.getTag();
            if (mViewPager != null) {
                mViewPager.setCurrentItem(position, true);
            }
        }
    };

    private void setPagerAdapter(@Nullable PagerAdapter adapter) {
        // Detaches from the previous adapter so its changes stop rebuilding tabs; one observer
        // instance is reused for every adapter.
        if (mAdapter != null && mPagerAdapterObserver != null) {
            mAdapter.unregisterDataSetObserver(mPagerAdapterObserver);
        }

        mAdapter = adapter;

        if (mPagerAdapterObserver == null) {
            mPagerAdapterObserver = new PagerAdapterObserver();
        }
        adapter.registerDataSetObserver(mPagerAdapterObserver);
    }

    public class PagerAdapterObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            Log.d("TAG", "onChanged!!");
            // Any change to the adapter discards and recreates every tab.
            updateTabs();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            Log.d("TAG", "onInvalidated!!");
            // Invalidation only redraws this layout and keeps the existing tabs.
            invalidate();
        }
    }

    private void updateTabs() {
        // Does nothing until a pager with an adapter has been bound.
        if (mContainer == null || mViewPager == null || mAdapter == null || mInflater == null || mContext == null) {
            return;
        }

        mContainer.removeAllViews();
        mTabs = new ArrayList<>();
        // The raised tab is the pager's current item, which also becomes mPrevTabPosition for the
        // next selection animation.
        mPrevTabPosition = mViewPager.getCurrentItem();
        TextView title = null;
        LinearLayout.LayoutParams params = null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Log.d("TAG", "TAB " + i + ": " + mAdapter.getPageTitle(i));
            title = (TextView) mInflater.inflate(R.layout.tab_category, mContainer, false);
            title.setText(mAdapter.getPageTitle(i));
            // Background tints need API 21, so on older devices the inflated tab keeps its
            // untinted background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                title.setBackgroundTintList(mContext.getResources().getColorStateList(
                        TAB_COLOR[i % TAB_COLOR.length]
                ));
            }
            title.setTag(i);
            title.setOnClickListener(mClickListener);

            params = (LinearLayout.LayoutParams) title.getLayoutParams();
            // Only the current tab starts flush with the top; the rest start 8dp lower.
            if (i != mViewPager.getCurrentItem()) {
                params.topMargin = mTabTopMargin;
            }

            // The last tab gets no trailing gap.
            if (i != mAdapter.getCount()-1) {
                params.setMarginEnd(mTabMargin);
            }

            mContainer.addView(title);
            mTabs.add(title);
        }
    }
}
