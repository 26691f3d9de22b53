/*
 * Shows the lesson textbook in a web view and manages a floating button that asks to change the
 * textbook. onCreateView picks portrait or landscape from the screen size, and initViews inflates
 * the matching layout, wires the touch and loading callbacks, and loads the current textbook
 * through changeLessonData and processLink. processLink loads the requested URL, a chart URL or
 * the review URL, then resizes the web view container for chart or normal display. A one-second
 * polling Runnable runs between onResume and onPause; it re-shows the button after scrolling
 * stops, mirrors the text-to-speech indicator, and switches to the review textbook when little
 * lesson time is left. The touch listener and the runnable share mShowTime as the moment the
 * button may reappear.
 */
package com.alnotra.alnotra.Fragment.Lesson;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alnotra.alnotra.Activity.Lesson.LessonActivity;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Handler.LessonChatHandler;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.Date;

public class LessonTextBookFragment extends LessonBaseFragment implements AlnoTraWebView.AudioProgressBarShowCallback {
    private AlnoTraWebView mWebView;
    private String mTextBookUrl;
    private boolean mIsOldLayout;
    private LayoutInflater mInflater;
    private Button mTextChangeButton;
    private ProgressBar mProgressBar;
    private TextBook mTextBook;
    private LinearLayout mTextToSpeechIndicatorNew;
    private View mWebviewContainer;
    private View mLessonMenuBackground;
    /**
     * Holds the coordinates of the last ACTION_DOWN; only the Y value is compared during
     * ACTION_MOVE to detect a vertical scroll.
     */
    private float[] mTouchPoints = new float[2];
    private Handler mHandler = null;
    /**
     * Epoch milliseconds after which the polling runnable shows the change button again; zero
     * means no show is pending.
     */
    private long mShowTime = 0;
    /**
     * True once the review switch has been done or ruled out, so the polling runnable stops
     * checking; cleared on rotation so the check runs again for the new web view.
     */
    private boolean mIsShowedReviewTextbook = false;
    /**
     * Pending request: the next processLink loads the textbook's review URL instead of the URL it
     * was given, then clears this flag.
     */
    private boolean mIsShowReviewTextbook = false;
    private FrameLayout mParentView;
    /**
     * Orientation of the layout currently inflated; processLink applies the landscape-only sizing
     * from it.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    private static boolean isInLesson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null) {
            return null;
        }

        mHandler = new Handler();
        mInflater = inflater;
        Bundle args = getArguments();
        // Fragments created without arguments use the new layout.
        if (args != null) {
            mIsOldLayout = args.getBoolean("is_old_style", false);
        } else {
            mIsOldLayout = false;
        }
        mParentView = (FrameLayout) inflater.inflate(R.layout.fragment_lesson_brank, mParentView, true);
        // Orientation comes from comparing screen width and height, so a square screen counts as
        // landscape.
        initViews(ScreenUtils.getScreenWidth(getActivity()) >= ScreenUtils.getScreenHeight(getActivity()) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
        return mParentView;
    }

    /**
     * Inflates one of three layouts into mParentView and caches its views; onConfigurationChanged
     * calls it again after emptying the parent, so every view reference and listener is replaced.
     * The old-style layout ignores orientation.
     */
    private void initViews(int orientation) {
        mOrientation = orientation;
        View view = null;
        if (mIsOldLayout) {
            view = mInflater.inflate(R.layout.fragment_lesson_textbook_old_style, mParentView, true);
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                view = mInflater.inflate(R.layout.fragment_lesson_textbook, mParentView, true);
            } else {
                view = mInflater.inflate(R.layout.fragment_lesson_textbook_land, mParentView, true);
            }
        }
        mTextToSpeechIndicatorNew = view.findViewById(R.id.text_to_speech_current_newOne);
        mProgressBar = view.findViewById(R.id.progressBar);
        mTextChangeButton = view.findViewById(R.id.button_change_text);
        mTextChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks repeated taps until something makes the button clickable again: the end
                // of the show animation, onResume or processLink.
                mTextChangeButton.setClickable(false);
                mCallback.pushChangeTextButton();
            }
        });
        mWebviewContainer = view.findViewById(R.id.webview_container);
        mLessonMenuBackground = view.findViewById(R.id.lesson_menu_background);

        LessonDataManager.getInstance().getTeacher();

        TextBook textBook = LessonDataManager.getInstance().getTextBook();
        mWebView = view.findViewById(R.id.webView);
        if (textBook != null) {
            if (textBook.getChangeableRange() == 3) {
                mTextChangeButton.setEnabled(false);
            }
            // Loads only when a textbook exists, because changeLessonData reads the URL from
            // getTextBook without a null check.
            changeLessonData();
        }
        if (mWebView != null) {
            mWebView.setIsInLesson(true);
            mWebView.setShowProgressBarOnAudio(this);
        }
        // 스크롤 중에는 교재 변경 버튼을 숨기고, 터치가 끝나면 잠시 후 다시 표시
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (SingletonCommon.mPreventClick) {
                    return true;
                }
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // After a touch ends the button may reappear 900 ms later; the runnable
                        // checks once per second, so the real delay is about 0.9 to 1.9 seconds.
                        mShowTime = new Date().getTime() + 900;

                        if (mCallback != null) {
                            mCallback.setTextbookViewY(mWebView.getScrollY());
                        }

                        break;
                    case MotionEvent.ACTION_DOWN:
                        mTouchPoints[0] = motionEvent.getX();
                        mTouchPoints[1] = motionEvent.getY();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // More than 5 pixels of vertical movement counts as a scroll: the show
                        // time moves 100 seconds ahead so a tick cannot re-show the button
                        // mid-scroll, and the button hides unless it is already hiding.
                        if (Math.abs(mTouchPoints[1] - motionEvent.getY()) > 5) {
                            mShowTime = new Date().getTime() + 100000;
                            if (mTextChangeButton.isClickable()) {
                                hideTextbookChangeButton();
                            }
                        }

                        break;
                    default:
                        break;
                }

                // Returning false lets the web view still handle the touch and scroll; only
                // mPreventClick consumes events.
                return false;
            }
        });
        mWebView.setCallback(new AlnoTraWebView.Callback() {
            @Override
            public void updateProgress(int newProgress) {
                // The spinner stays until loading passes 70 percent, for example 70 keeps the
                // spinner and 71 shows the page; INVISIBLE keeps the web view's layout space while
                // it loads.
                mProgressBar.setVisibility((newProgress <= 70) ? View.VISIBLE : View.GONE);
                mWebView.setVisibility((newProgress <= 70) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void setTitle(String title) {

            }

            @Override
            public void close(boolean immediately) {

            }
        });
    }

    /**
     * Visibility guards showing while clickability guards hiding; the button becomes clickable
     * only when the show animation ends, so taps during it are ignored.
     */
    public void showTextbookChangeButton() {
        if (mTextChangeButton.getVisibility() == View.VISIBLE) {
            // 이미 보이고 있으면 통과
            return;
        }
        if (LessonDataManager.getInstance().isShowChart()) {
            // 차트 나오고 있을 때는 처리하지 않음
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_change_textbook_show);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextChangeButton.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mTextChangeButton.setVisibility(View.VISIBLE);
        mTextChangeButton.startAnimation(animation);
    }

    public void hideTextbookChangeButton() {
        if (mTextChangeButton.isClickable() == false) {
            // 이미 사라지고 있으면 통과
            return;
        }
        if (LessonDataManager.getInstance().isShowChart()) {
            // 차트 나오고 있을 때는 처리하지 않음
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_change_textbook_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextChangeButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Clearing clickable at the start both blocks taps and marks the button as hiding; it only
        // becomes GONE when the animation finishes.
        mTextChangeButton.startAnimation(animation);
        mTextChangeButton.setClickable(false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.setIsInLesson(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHandler != null) {
            // The runnable reposts itself, so removing its callbacks is what ends the polling loop
            // while paused.
            mHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHandler != null) {
            // Restarts polling with the first tick one second after resuming.
            mHandler.postDelayed(mRunnable, 1000);
        }
        LessonChatHandler.setToastMargin(0);
        // Re-enables the button if a press disabled it before the fragment left the screen.
        mTextChangeButton.setClickable(true);
        shouldSpeechButtonOn();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mParentView == null || getActivity() == null || getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) == null) {
            return;
        }
        // The views for the old orientation are removed and the new layout is inflated into the
        // same parent, which reloads the textbook through initViews.
        mParentView.removeAllViews();
        initViews(newConfig.orientation);
        mParentView.invalidate();
        mIsShowedReviewTextbook = false;
    }

    @Override
    public void setLessonData() {
        if (LessonDataManager.getInstance().getTextBook() == null) {
            return;
        }
        mTextBookUrl = LessonDataManager.getInstance().getTextBook().getUrlString();
        Log.d("alnotra", "mTextBookUrl : " + mTextBookUrl);
    }

    @Override
    public void changeLessonData() {
        mTextBookUrl = LessonDataManager.getInstance().getTextBook().getUrlString();
        if (mTextBookUrl == null) {
            return;
        }
        processLink(mTextBookUrl);
    }


    /**
     * isTextBook is not read; textbook and review URLs both go through processLink.
     */
    @Override
    public void changeLessonData(String url, boolean isTextBook) {
        processLink(url);
    }

    public void processLink(String url) {
        // Does nothing once the activity is finishing or destroyed.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        if (mWebView == null) {
            return;
        }

        // The new layouts are resized below, so both views must already have layout params before
        // the URL is handled.
        if (mIsOldLayout == false
                && (mWebviewContainer.getLayoutParams() == null
                || mWebView.getLayoutParams() == null)) {
            processLink(url);
            return;
        }

        LessonDataManager lessonDataManager = LessonDataManager.getInstance();

        // While a chart is shown, its URL replaces the requested one.
        if (lessonDataManager.isShowChart() && lessonDataManager.getChartUrl() != null) {
            url = lessonDataManager.getChartUrl();
        }

        if (url != null) {
            // A pending review with a chart showing loads nothing and stays pending. Otherwise a
            // pending review swaps in the review URL, marks the review done and clears the
            // request. Example: review pending, no chart, so the review URL is loaded and the
            // runnable stops checking.
            if (mIsShowReviewTextbook == false || lessonDataManager.isShowChart() == false) {
                if (mIsShowReviewTextbook) {
                    url = lessonDataManager.getTextBook().getReviewUrlString();
                    mIsShowedReviewTextbook = true;
                    mIsShowReviewTextbook = false;
                }
                mWebView.loadUrl(url);
            }
        }

        // The old layout is not resized; only the button's visibility follows the chart state.
        if (mIsOldLayout) {
            if (LessonDataManager.getInstance().isShowChart()) {
                mTextChangeButton.clearAnimation();
                mTextChangeButton.setVisibility(View.GONE);
            } else {
                mTextChangeButton.setVisibility(View.VISIBLE);
                mTextChangeButton.setClickable(true);
            }
        } else {
            ViewGroup.LayoutParams webviewLayoutParams = mWebView.getLayoutParams();
            ViewGroup.LayoutParams textbookViewContainerLayoutParams = mWebviewContainer.getLayoutParams();

            if (lessonDataManager.isShowChart()) {
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && mLessonMenuBackground != null) {
                    mLessonMenuBackground.setVisibility(View.GONE);
                    // Example: screen width 1080 gives 1080 / 2 = 540 with integer division, then
                    // 540 × 0.6 = 324 pixels.
                    textbookViewContainerLayoutParams.width = Math.round((ScreenUtils.getScreenWidth(getActivity())/2)*0.6f);
                }

                webviewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                textbookViewContainerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (textbookViewContainerLayoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textbookViewContainerLayoutParams;
                    layoutParams.gravity = Gravity.CENTER;
                } else if (textbookViewContainerLayoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textbookViewContainerLayoutParams;
                    layoutParams.gravity = Gravity.CENTER;
                    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        layoutParams.weight = 0;
                        // Half the container's current width is compared with the student video
                        // width, and the right margin takes the excess. Example: width 324 gives
                        // 162; a 200-pixel camera sets the margin to 38, while a 150-pixel camera
                        // leaves the margin unchanged.
                        int childViewPaddingPix = textbookViewContainerLayoutParams.width / 2;
                        if (getActivity() instanceof LessonActivity) {
                            int cameraWidth = ((LessonActivity) getActivity()).getStudentVideoWidth(true, false);
                            if (cameraWidth >= childViewPaddingPix) {
                                layoutParams.rightMargin = cameraWidth - childViewPaddingPix;
                            }
                        }
                    }
                }
                // Records that chart sizing is applied, so the restore branch below runs only once
                // after the chart ends.
                lessonDataManager.setIsChartShown(true);
            } else if (lessonDataManager.isChartShown()) {
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && mLessonMenuBackground != null) {
                    mLessonMenuBackground.setVisibility(View.VISIBLE);
                    // Width 0 with weight 1 below lets the container fill the remaining row space
                    // again in landscape.
                    textbookViewContainerLayoutParams.width = 0;
                }
                webviewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                textbookViewContainerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (textbookViewContainerLayoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textbookViewContainerLayoutParams;
                    layoutParams.gravity = Gravity.TOP;
                } else if (textbookViewContainerLayoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textbookViewContainerLayoutParams;
                    layoutParams.gravity = Gravity.TOP;
                    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        layoutParams.weight = 1;
                        layoutParams.rightMargin = 0;
                    }
                }
                lessonDataManager.setIsChartShown(false);
            }
            // In landscape the activity is told to place its video again for its current item
            // after each resize.
            if (getActivity() instanceof LessonActivity && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((LessonActivity) getActivity()).changeVideoGravity(((LessonActivity) getActivity()).getCurrentItem());
            }
            // Writing the modified params back is what applies the new sizes and gravity.
            mWebView.setLayoutParams(webviewLayoutParams);
            mWebviewContainer.setLayoutParams(textbookViewContainerLayoutParams);
            // The button stays hidden while a chart is shown and is otherwise shown ready for
            // taps, whatever its animation state was.
            if (LessonDataManager.getInstance().isShowChart()) {
                mTextChangeButton.clearAnimation();
                mTextChangeButton.setVisibility(View.GONE);
            } else {
                mTextChangeButton.setVisibility(View.VISIBLE);
                mTextChangeButton.setClickable(true);
            }
        }
    }

    @Override
    public void moveCursorChart(int x, int y, int width, int height) {
        if (LessonDataManager.getInstance().isShowChart() && mWebView != null) {
            // Builds a call such as window.mouse_cursor({x:10, y:20}, {width:300, height:200}); it
            // is sent only while a chart is shown.
            mWebView.evaluateJavascript("window.mouse_cursor({x:" + x + ", y:" + y + "}, {width:" + width + ", height:" + height + "});", null);
        }
    }

    @Override
    public void setScrollY(int y, String className) {
        // Only scroll requests addressed to this fragment's class name are applied.
        if (className.equals(LessonTextBookFragment.class.getName())) {
            mWebView.scrollTo(0, y);
        }
    }

    @Override
    public void show() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Polling loop: each tick reschedules itself one second later until onPause removes it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || isAdded() == false) {
                return;
            }

            // Example: a touch released at time T sets T+900; the first tick after that resets the
            // time to zero and shows the button.
            if (mShowTime != 0 && mShowTime < new Date().getTime()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mShowTime = 0;
                        showTextbookChangeButton();
                    }
                });
            }

            LessonDataManager lessonDataManager = LessonDataManager.getInstance();

            if (mWebView.getShowTextToSpeechIndicator()) {
                mTextToSpeechIndicatorNew.setVisibility(View.VISIBLE);
            } else {
                mTextToSpeechIndicatorNew.setVisibility(View.INVISIBLE);
            }

            // 남은 시간이 얼마 남지 않았을 때 한 번만
            if (mIsShowedReviewTextbook == false) {
                // Threshold is 300000 ms, five minutes, or two minutes when UserDataManager flags
                // the user.
                int averageMinute = 300000;
                if (UserDataManager.getInstance().isSapuriUser()) {
                    averageMinute = 1000 * 60 * 2;
                }
                // Example: 240000 ms left is at most 300000, so the review is requested and
                // loaded. If a chart is showing, processLink leaves the request pending and the
                // flag false, so later ticks try again.
                if (mWebView != null && lessonDataManager.getTextBook() != null && lessonDataManager.getTextBook().getReviewUrlString() != null && lessonDataManager.getTimeLeft() <= averageMinute) {
                    mIsShowReviewTextbook = true;
                    changeLessonData(lessonDataManager.getTextBook().getReviewUrlString(), true);
                } else if (lessonDataManager.getTextBook() != null && lessonDataManager.getTextBook().getReviewUrlString() != null && lessonDataManager.getTextBook().getReviewUrlString().equals("") == false) {
                } else {
                    mIsShowedReviewTextbook = true;
                }
            }

            mHandler.postDelayed(mRunnable, 1000);
        }
    };

    public boolean isShowReviewTextbook() {
        return mIsShowReviewTextbook;
    }

    /**
     * Lets callers request that the next processLink load the review URL.
     */
    public void setShowReviewTextbook(boolean showReviewTextbook) {
        this.mIsShowReviewTextbook = showReviewTextbook;
    }

    @Override
    public void setAiSpeechStateOn() {
        // Only stores a pending flag; shouldSpeechButtonOn turns it into the script call on
        // resume.
        TextBookDataManager.getInstance().setSpeechBtnOn(true);
    }

    public void shouldSpeechButtonOn() {
        TextBookDataManager textBookDataManager = TextBookDataManager.getInstance();

        // The flag is cleared before the call, so the script runs once per request and not on
        // every resume.
        if (textBookDataManager.isTextOldPageShow() && textBookDataManager.shouldSpeechBtnOn()) {
            textBookDataManager.setSpeechBtnOn(false);
            makeSpeechOn();
        }
    }

    @Override
    public void makeSpeechOn() {
        if (mWebView != null && getActivity() != null) {
            final String script = String.format("javascript:js_chivoxAction(\"button\")");
            // WebView methods must run on the UI thread, so the script is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(script, null);
                }
            });
        }
    }
}
