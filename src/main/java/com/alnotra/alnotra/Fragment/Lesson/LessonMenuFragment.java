/*
 * Shows the in-lesson menu overlay: help, translate, memo, word book, report and change-textbook
 * buttons, plus a seek bar for the music stream volume. The menu layout is inflated into a blank
 * frame in a portrait or landscape variant. It is rebuilt on configuration changes, and a hidden
 * menu stays hidden. A button click forwards an Intent or a request to the host activity through
 * LessonFragmentCallback and then fades the menu out. onResume fades the menu back in and
 * re-enables the report button. On creation the fragment also unmutes the microphone and sets the
 * remote stream's first audio track from the local audio setting.
 */
package com.alnotra.alnotra.Fragment.Lesson;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Activity.Lesson.LessonMenu.LessonMenuMemoActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonMenu.LessonMenuTranslateActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonMenu.LessonMenuWebActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonMenu.LessonMenuWordBookActivity;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.Handler.LessonVideoHandler;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.ScreenUtils;

public class LessonMenuFragment extends LessonBaseFragment {
    /**
     * Blank frame that holds the current menu layout; it is emptied and refilled when the
     * orientation changes.
     */
    private FrameLayout mParentView;
    /**
     * Kept from onCreateView so initViews can inflate the menu again on a configuration change.
     */
    private LayoutInflater mInflater;
    /**
     * Root of the visible menu; its visibility is the menu's shown or hidden state.
     */
    private View mMenuParentView;
    private AudioManager mAudioManager;
    private AppCompatSeekBar mTextBookAudioSeekBar;
    private TextView mReportTextView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (inflater == null) return null;

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mInflater = inflater;
        mParentView = (FrameLayout) inflater.inflate(R.layout.fragment_lesson_brank, mParentView, true);
        // A width at least equal to the height counts as landscape, so a square screen such as
        // 1080 by 1080 gets the landscape layout.
        initViews(ScreenUtils.getScreenWidth(getActivity()) >= ScreenUtils.getScreenHeight(getActivity()) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);

        // リモートストリームの音声を自分の音声設定に合わせ、マイクのミュートを解除する
        if (SingletonCommon._msRemote != null) {
            SingletonCommon._msRemote.setEnableAudioTrack(0, LessonVideoHandler.ownAudio);
        }
        mAudioManager.setMicrophoneMute(false);
        return mParentView;
    }

    private void initViews(int orientation) {
        View rootView;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // With attachToRoot true the returned view is the frame itself, so the lookups below
            // search the whole frame.
            rootView = mInflater.inflate(R.layout.fragment_lesson_menu, mParentView, true);

        } else {
            rootView = mInflater.inflate(R.layout.fragment_lesson_menu_land, mParentView, true);
        }
        mMenuParentView = rootView.findViewById(R.id.lesson_menu_layout_parent);
        mTextBookAudioSeekBar = rootView.findViewById(R.id.lesson_menu_seekBar_textbook_audio);
        rootView.findViewById(R.id.lesson_menu_button_help).setOnClickListener(mOnClickListener);
        rootView.findViewById(R.id.lesson_menu_button_translate).setOnClickListener(mOnClickListener);
        rootView.findViewById(R.id.lesson_menu_button_memo).setOnClickListener(mOnClickListener);
        rootView.findViewById(R.id.lesson_menu_button_wordbook).setOnClickListener(mOnClickListener);
        mReportTextView = rootView.findViewById(R.id.lesson_menu_button_report);
        mReportTextView.setOnClickListener(mOnClickListener);

        TextView changeTextbookButton = rootView.findViewById(R.id.lesson_menu_button_change_textbook);
        changeTextbookButton.setOnClickListener(mOnClickListener);

        // 教材の変更可能範囲が3の場合は変更ボタンを無効にする
        LessonDataManager lessonDataManager = LessonDataManager.getInstance();
        lessonDataManager.getTeacher();
        TextBook textBook = lessonDataManager.getTextBook();

        // A missing textbook leaves the button enabled.
        if (textBook != null && textBook.getChangeableRange() == 3) {
            changeTextbookButton.setEnabled(false);
            changeTextbookButton.setTextColor(getResources().getColor(R.color.common_gray));
        }

        mTextBookAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume. Progress set from code, as in
                // onChangedMediaVolume, does not feed back into setVolume.
                if (fromUser) {
                    SingletonCommon.setVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The bar's range is the music stream's own volume steps, so each progress value maps one
        // to one to a stream volume index.
        if (mTextBookAudioSeekBar != null && mAudioManager != null) {
            mTextBookAudioSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            mTextBookAudioSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Each branch hands its Intent or request to the host activity only when the host
            // implements LessonFragmentCallback; otherwise the click does nothing except hide the
            // menu.
            switch (view.getId()) {

                case R.id.lesson_menu_button_help:
                    // The help page URL is the server base plus a fixed path.
                    showWebView(NetworkHelper.SERVER_BASE + "/mobapp/lessonguide", getString(R.string.lesson_menu_help));
                    break;

                case R.id.lesson_menu_button_translate:
                    Intent translateIntent = new Intent(getActivity(), LessonMenuTranslateActivity.class);
                    if (getActivity() instanceof LessonFragmentCallback) {
                        ((LessonFragmentCallback) getActivity()).showLessonMenu(translateIntent);
                    }
                    break;

                case R.id.lesson_menu_button_memo:
                    Intent memoIntent = new Intent(getActivity(), LessonMenuMemoActivity.class);
                    if (getActivity() instanceof LessonFragmentCallback) {
                        ((LessonFragmentCallback) getActivity()).showLessonMenu(memoIntent);
                    }
                    break;

                case R.id.lesson_menu_button_wordbook:
                    Intent wordbookIntent = new Intent(getActivity(), LessonMenuWordBookActivity.class);
                    if (getActivity() instanceof LessonFragmentCallback) {
                        ((LessonFragmentCallback) getActivity()).showLessonMenu(wordbookIntent);
                    }
                    break;

                case R.id.lesson_menu_button_report:
                    // Disabled so repeated taps cannot open the report more than once; onResume
                    // enables it again.
                    view.setEnabled(false);
                    Intent reportIntent = new Intent(getActivity(), LessonMenuWebActivity.class);
                    if (getActivity() instanceof LessonFragmentCallback) {
                        ((LessonFragmentCallback) getActivity()).showReport(reportIntent);
                    }
                    break;

                case R.id.lesson_menu_button_change_textbook:
                    if (getActivity() instanceof LessonFragmentCallback) {
                        ((LessonFragmentCallback) getActivity()).pushChangeTextButton();
                    }
                    break;
            }

            // メニューを隠す


            Animation mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
            // Runs after every button. The view stays visible while the fade plays and is set GONE
            // only once it ends.
            mAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMenuParentView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mMenuParentView.startAnimation(mAnimation);

        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Restores a menu hidden by a click, for example when returning from the screen that the
        // click opened.
        if (mMenuParentView != null && mMenuParentView.getVisibility() == View.GONE) {
            Animation mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
            mMenuParentView.setVisibility(View.VISIBLE);
            mMenuParentView.startAnimation(mAnimation);
        }

        // クリック時にdisableにしたReportボタンをenableに戻す
        if (mReportTextView != null && !mReportTextView.isEnabled()) {
            mReportTextView.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Overridden as a no-op, so lesson data changes do not affect the menu.
     */
    @Override
    public void changeLessonData() {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        SingletonCommon.isLessonVideoVisible = false;
    }

    /**
     * Writes nothing into the bundle, so none of the menu's state can be restored from it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void setLessonData() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Skips the rebuild when the frame has not been created yet or the fragment has no
        // activity.
        if (mParentView == null || getActivity() == null || getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) == null) {
            return;
        }

        // Read before removeAllViews because initViews replaces mMenuParentView with a freshly
        // inflated view in its layout's default state.
        int visibility = mMenuParentView.getVisibility();

        mParentView.removeAllViews();
        initViews(newConfig.orientation);
        mParentView.invalidate();

        // Reapplies the hidden state, so a menu faded out before rotation stays hidden afterwards.
        if (visibility == View.GONE) {
            mMenuParentView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the bar in step with volume changes made outside it. The progress value is a stream
     * volume index in the range set in initViews.
     */
    public void onChangedMediaVolume(int progress) {
        if (mTextBookAudioSeekBar != null) {
            mTextBookAudioSeekBar.setProgress(progress);
        }
    }

    /**
     * Opens the web screen through the host's showLessonMenu, passing the title and URL as extras
     * under intent_title and intent_url.
     */
    private void showWebView(String url, String title) {
        Intent webView = new Intent(getActivity(), LessonMenuWebActivity.class);
        webView.putExtra("intent_title", title);
        webView.putExtra("intent_url", url);
        if (getActivity() instanceof LessonFragmentCallback) {
            ((LessonFragmentCallback) getActivity()).showLessonMenu(webView);
        }

    }
}
