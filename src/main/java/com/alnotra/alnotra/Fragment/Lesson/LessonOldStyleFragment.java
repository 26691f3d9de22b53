/*
 * Shows a lesson screen with a video area above a two-page pager, textbook at position 0 and chat
 * at position 1, plus a switch that animates the video area between full height and hidden. The
 * full height depends on the orientation: in portrait it is a height read from LessonDataManager,
 * in landscape the shorter screen side, and each has a fixed dp margin taken off. Lesson events
 * arriving from LessonActivity or the base-fragment methods are passed on to whichever pager pages
 * already exist, looked up by the tag FragmentPagerAdapter gives them. mOrientation is written by
 * initVideoViewHeight and read by changeExpand and the tab listener, so the height math follows
 * the last orientation applied.
 */
package com.alnotra.alnotra.Fragment.Lesson;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alnotra.alnotra.Activity.Lesson.LessonActivity;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Handler.LessonChatHandler;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.ScreenUtils;

public class LessonOldStyleFragment extends LessonBaseFragment implements LessonActivity.LessonOldStyleCallback {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private CheckBox mVideoHeightSwitch;
    private LessonViewsPagerAdapter mPagerAdapter;
    private FrameLayout mVideoLayout;
    private LessonDataManager mLessonDataManager;
    private AudioManager mAudioManager;
    private Handler mHandler;
    /**
     * Orientation last applied by initVideoViewHeight; changeExpand rebuilds the full video height
     * from it.
     */
    private int mOrientation;
    /**
     * Set the first time the chat page is selected, so scrollToTop runs once per fragment
     * instance.
     */
    private boolean mFirstChatOpen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_old_style, container, false);
        mLessonDataManager = LessonDataManager.getInstance();
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Clears any microphone mute each time the lesson view is created.
        mAudioManager.setMicrophoneMute(false);

        initViews(view);

        return view;
    }

    /*
        Init views
     */
    private void initViews(View view) {
        mVideoLayout = view.findViewById(R.id.lesson_layout_video_old_style);
        mVideoLayout.setOnClickListener(mVideoClickListener);

        // Orientation is judged from the screen size here rather than the configuration: width
        // smaller than height means portrait, so a square screen counts as landscape.
        int orientation = ScreenUtils.getScreenWidth(getActivity()) < ScreenUtils.getScreenHeight(getActivity()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        initVideoViewHeight(orientation);

        mVideoHeightSwitch = view.findViewById(R.id.lesson_switch_video_height);
        mVideoHeightSwitch.setOnCheckedChangeListener(mVideoSwitchListener);

        mTabLayout = view.findViewById(R.id.tabLayout);
        mViewPager = view.findViewById(R.id.viewPager);
        // With this behaviour only the visible page is moved to the resumed state; the other
        // created page stays started.
        mPagerAdapter = new LessonViewsPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        ((LessonActivity) getContext()).setLessonOldChatCallback(this);
        mTabLayout.addOnTabSelectedListener(mTabLayoutListener);

        // Listening slide changes
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // change isLessonChatFragment value
                mSingletonCommon.isLessonChatFragment = isChatScreen();

                // scroll chat view to top at first chat opening
                if (!mFirstChatOpen && isChatScreen()) {
                    // Set before the lookup so later chat selections skip the scroll.
                    mFirstChatOpen = true;
                    ((LessonChatFragment)mPagerAdapter.findFragmentByPosition(mViewPager, 1)).scrollToTop();
                }

                // Tells TextBookDataManager whether the textbook page is now the one showing.
                TextBookDataManager.getInstance().setTextOldPageShow(position == LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
            }
        });
    }

    /*
        Init VideoView layout height
     */
    private void initVideoViewHeight(int orientation) {
        // onConfigurationChanged can arrive before or after the view exists, so nothing is stored
        // or resized without the layout.
        if(mVideoLayout == null) return;

        mOrientation = orientation;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mVideoLayout.getLayoutParams();
        // Sets the full height even if the area is currently hidden; visibility is left unchanged.
        params.height = getVideoViewHeight(orientation);
        mVideoLayout.setLayoutParams(params);
    }

    /*
        Get VideoView height
     */
    private int getVideoViewHeight(int orientation) {
        int height;
        float subtract;

        // Worked example: with a stored height of 600 px and 48 dp converting to 96 px, portrait
        // gives 600 - 96 = 504 px. On a 1080 x 1920 screen in landscape, min gives 1080, and if
        // 120 dp converts to 315 px the result is 765 px.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            DebugLog.d("getVideoViewHeight: port");
            height = mLessonDataManager.getOldStyleVideoHeight();
            subtract = ScreenUtils.dipToPixel(getActivity(), 48);
        } else {
            DebugLog.d("getVideoViewHeight: land");
            height = Math.min(ScreenUtils.getScreenWidth(getActivity()), ScreenUtils.getScreenHeight(getActivity()));
            subtract = ScreenUtils.dipToPixel(getActivity(), 120);
        }

        // The dp value is truncated to int only after conversion, so at most one pixel is lost.
        return height - (int) subtract;
    }

    public boolean isVideoHeightSwitchChecked() {
        // False before the views are created, not only when the switch is off.
        return mVideoHeightSwitch != null && mVideoHeightSwitch.isChecked();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the chat toast margin to 0 whenever this screen resumes.
        LessonChatHandler.setToastMargin(0);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mHandler != null) {
            // Drops any pending posts so none run while paused, then releases the handler.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the full height for the new orientation; a hidden (GONE) area stays hidden.
        initVideoViewHeight(newConfig.orientation);
    }

    /*
        onVideoHeightSwitchClick
     */
    private CompoundButton.OnCheckedChangeListener mVideoSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked means hide the video, unchecked means show it again.
            changeExpand(isChecked);
        }
    };

    public void changeExpand(final boolean expand) {
        DebugLog.d("changeExpand");
        // The bottom menu is hidden at the start of either direction; it comes back only at the
        // end of a show animation.
        if(mCallback != null) mCallback.setBottomMenuVisibility(false, false);

        // A call from the switch's own listener already matches, so setChecked is not repeated
        // then; direct callers get the switch synced.
        if(mVideoHeightSwitch.isChecked() != expand) {
            mVideoHeightSwitch.setChecked(expand);
        }

        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mVideoLayout.getLayoutParams();

        // The animation always runs between 0 and the full computed height, not from the view's
        // current height.
        final int height = getVideoViewHeight(mOrientation);

        ValueAnimator animator;
        // Hiding runs the scale from 1 to 0, showing runs it from 0 to 1.
        if (expand) {
            animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        } else {
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        }

        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                // Example: full height 504 px at scale 0.5 gives 252 px.
                params.height = (int)(height * scale);
                mVideoLayout.setLayoutParams(params);
                // Hiding turns the switch from 0 to 180 degrees; showing turns it from 180 to 360,
                // which looks the same as 0, so the icon keeps turning the same way.
                mVideoHeightSwitch.setRotation(expand ? 180f * (1 - scale) : 180f * (1 + scale));
                DebugLog.d("params.height: " + params.height);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(!expand && mCallback != null) mCallback.setBottomMenuVisibility(true, true);
                // At zero height the area is set GONE so it takes no layout space; after showing
                // it is left VISIBLE.
                mVideoLayout.setVisibility(expand ? View.GONE : View.VISIBLE);
            }
        });
        // Made visible before growing so the animation can be seen from height 0.
        if (!expand) mVideoLayout.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * Fixed two-page adapter; every page gets the old-style flag and its lesson data when it is
     * built.
     */
    public class LessonViewsPagerAdapter extends FragmentPagerAdapter {
        public static final int PAGER_POSITION_TEXTBOOK = 0;
        public static final int PAGER_POSITION_CHAT     = 1;

        public LessonViewsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            LessonBaseFragment fragment;
            switch (position) {
                case PAGER_POSITION_TEXTBOOK:
                    fragment = new LessonTextBookFragment();
                    break;
                case PAGER_POSITION_CHAT:
                    fragment = new LessonChatFragment();
                    break;
                default:
                    // Not reached while getCount returns 2.
                    fragment = new LessonBaseFragment();
                    break;
            }
            DebugLog.d("create fragment: " + position + " Fragment Class: " + fragment.getClass().getName());

            Bundle args = new Bundle();
            args.putBoolean("is_old_style", true);
            fragment.setArguments(args);

            // set lesson data for all fragments
            fragment.setLessonData();
            return fragment;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from a string array indexed by page position, so it needs at least two
            // entries.
            return getResources().getStringArray(R.array.lesson_tab_title_old_style)[position];
        }

        @Override
        public int getCount() {
            return 2;
        }

        // get TabFragment from Adapter
        public LessonBaseFragment findFragmentByPosition(ViewPager viewPager, int position) {
            // Rebuilds the tag FragmentPagerAdapter gives its pages, from the pager view id and
            // the item id; null means that page has not been created or is gone.
            String mFragmentTag = makeFragmentName(this, viewPager.getId(), position);
            if (getChildFragmentManager().findFragmentByTag(mFragmentTag) == null) {
                return null;
            } else {
                return (LessonBaseFragment) getChildFragmentManager().findFragmentByTag(mFragmentTag);
            }
        }

        private String makeFragmentName(LessonViewsPagerAdapter adapter, int viewId, int position) {
            // getItemId is not overridden here, so the item id is the position.
            return "android:switcher:" + viewId + ":" + adapter.getItemId(position);
        }
    }

    // get if current screen is ChatScreen
    public boolean isChatScreen() {
        // False before the views exist, so callers see "not chat" early on.
        return mViewPager != null && mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_CHAT;
    }

    // TabLayout tab select listener
    private TabLayout.OnTabSelectedListener mTabLayoutListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            DebugLog.d("orientation: " + mOrientation + ", mVideoHeightSwitch.isChecked: " + mVideoHeightSwitch.isChecked());

            tab.select();
            // In landscape, picking a tab hides the video if it is still showing, leaving the page
            // the most space.
            if(mOrientation == Configuration.ORIENTATION_LANDSCAPE && !mVideoHeightSwitch.isChecked()) {
                mVideoHeightSwitch.setChecked(true);
                changeExpand(true);
            }

            TextBookDataManager dataManager = TextBookDataManager.getInstance();
            // A pending speech request is used up only on the textbook tab: the flag is cleared
            // first, then the textbook page turns speech on.
            if (tab.getPosition() == LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK
                    && dataManager.shouldSpeechBtnOn()) {
                dataManager.setSpeechBtnOn(false);
                mPagerAdapter.findFragmentByPosition(mViewPager, 0).makeSpeechOn();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            DebugLog.d("orientation: " + mOrientation + ", mVideoHeightSwitch.isChecked: " + mVideoHeightSwitch.isChecked());
            // Relies only on the switch state, so reselecting the current tab while the video
            // shows still hides it.
            if(mOrientation == Configuration.ORIENTATION_LANDSCAPE && !mVideoHeightSwitch.isChecked()) {
                // 펼쳐저 있을 때도 현재 탭 재 선택시 flag 를 true 로 보냄
                changeExpand(true);
            }
        }
    };

    /*
        onVideoClick
     */
    private View.OnClickListener mVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the video toggles the bottom menu.
            if(mCallback != null) mCallback.reverseBottomMenuVisibility();
        }
    };

    /**
     * This container holds no lesson data itself; each page gets its own in getItem.
     */
    @Override
    public void setLessonData() {
    }

    @Override
    public void changeLessonData() {
        // Moves to the textbook page first, then forwards the change to every page already
        // created.
        if(mPagerAdapter != null && mViewPager != null) {
            int origin = mViewPager.getCurrentItem();
            if(origin != LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK) {
                mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
            }
            for(int i = 0; i < mPagerAdapter.getCount(); i++) {
                LessonBaseFragment item = mPagerAdapter.findFragmentByPosition(mViewPager, i);
                if(item != null) {
                    item.changeLessonData();
                }
            }
        }
    }

    @Override
    public void changeLessonData(String bookPath, boolean bookColorSame) {
        // No change is forwarded when the book colour is unchanged.
        if(bookColorSame) return;
        if(mPagerAdapter != null && mViewPager != null) {
            for(int i = 0; i < mPagerAdapter.getCount(); i++) {
                LessonBaseFragment item = mPagerAdapter.findFragmentByPosition(mViewPager, i);
                if(item != null) item.changeLessonData(bookPath, bookColorSame);
            }
        }
    }

    /*
        Change view to LessonTextBook
     */
    public void changeViewToTextbook() {
        if(mPagerAdapter != null && mViewPager != null) {
            int pos = mViewPager.getCurrentItem();
            if(pos != LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK) {
                mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
            }
        }
    }

    @Override
    public void moveCursorChart(int drilIdx, int cloudIdx, int quizIdx, int notemode) {
        // Same pattern as changeLessonData: show the textbook page, then forward to each created
        // page.
        if(mPagerAdapter != null && mViewPager != null) {
            int origin = mViewPager.getCurrentItem();
            if(origin != LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK) {
                mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
            }
            for(int i = 0; i < mPagerAdapter.getCount(); i++) {
                LessonBaseFragment item = mPagerAdapter.findFragmentByPosition(mViewPager, i);
                if(item != null) item.moveCursorChart(drilIdx, cloudIdx, quizIdx, notemode);
            }
        }
    }

    @Override
    public void reloadChatData(boolean forceScroll) {
        DebugLog.d("reloadChatData: LessonOldStyleFragment");
        // Forwarded to every created page; pages not yet built load their data when created.
        if(mPagerAdapter != null && mViewPager != null) {
            for(int i = 0; i < mPagerAdapter.getCount(); i++) {
                LessonBaseFragment item = mPagerAdapter.findFragmentByPosition(mViewPager, i);
                if(item != null) item.reloadChatData(forceScroll);
            }
        }
    }

    /**
     * Keyboard display needs no handling in this layout.
     */
    @Override
    public void setShowKeyboard(boolean enabled) {
    }

    @Override
    public void setScrollY(int cmdTab, String freetalkComment) {
        // Only the adapter is checked here; the pager is used for the tag lookup.
        if(mPagerAdapter != null) {
            for(int i = 0; i < mPagerAdapter.getCount(); i++) {
                LessonBaseFragment item = mPagerAdapter.findFragmentByPosition(mViewPager, i);
                if(item != null) item.setScrollY(cmdTab, freetalkComment);
            }
        }
    }

    @Override
    public void setKeyboardHeight(int keyboardHeight) {
        super.setKeyboardHeight(keyboardHeight);

        // A nonzero height means the video is showing, so a keyboard height change hides it to
        // make room.
        if(mVideoLayout.getHeight() != 0) changeExpand(true);

        // The chat page pads its list by the keyboard height, but only once it exists.
        if (mPagerAdapter.findFragmentByPosition(mViewPager, 1) != null)
            ((LessonChatFragment) mPagerAdapter.findFragmentByPosition(mViewPager, 1)).updateListViewPaddingForOldStyle(keyboardHeight);
    }

    @Override
    public void switchToChatTab() {
        // 500ms 정도 지연후에 chat tab 이동
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the pager's message queue after 500 ms and slides to the chat page with
                // animation.
                mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_CHAT, true);
            }
        }, 500);
    }

    @Override
    public void setAiSpeechStateOn() {
        // Position 0 is the textbook page; the call is skipped if it has not been created.
        if (mViewPager != null && mPagerAdapter.findFragmentByPosition(mViewPager, 0) != null) // textBook
            mPagerAdapter.findFragmentByPosition(mViewPager, 0).setAiSpeechStateOn();
    }
}
