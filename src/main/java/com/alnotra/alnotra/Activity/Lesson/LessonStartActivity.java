/*
 * Shows the pre-lesson screen and starts the lesson from it. onCreate finishes at once unless
 * LessonDataManager reports a lesson in progress with a textbook set. Otherwise it shows that
 * textbook, loads the lesson-request web page for it, and keeps a progress dialog up while
 * useful-phrase data and then the textbook list are fetched one after the other. The voice and
 * video buttons save the camera choice, send the requested length from the seek bar, call
 * initVideo on mSingletonCommon and open LessonActivity. Changing the textbook goes through
 * LessonTextSelectActivity, and the chosen id comes back through onActivityResult.
 */
package com.alnotra.alnotra.Activity.Lesson;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnotra.alnotra.Constants;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.CustomView.TickMarkSeekBar;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.LessonTutorialDialogFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.TextUtils;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.List;

public class LessonStartActivity extends LessonBaseActivity {

    PreferencesManager mPreferencesManager;
    private Teacher mTeacher;

    private Button mVoiceLessonButton;
    private Button mVideoLessonButton;
    private AlnoTraWebView mWebView;
    private TextView mTextbookTitleView;
    private ImageView mTextbookImageView;
    private View mTextbookChangeButton;

    private TickMarkSeekBar mLessonTimeSeekBar;
    private LinearLayout mLessonTimeContainer;
    private View mLessonRequestContainer;

    /**
     * Minute choices indexed by the seek bar's progress. setTimeLabels makes one label per entry
     * in this order, and startLesson multiplies the chosen entry by 60 to send seconds, so
     * progress 2 sends 15 * 60 = 900.
     */
    private int[] mTimeValues = {5, 10, 15, 20, 25};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Repro.track("【画面】AreyouReady");

        // レッスン中かつテキストが設定されているかチェック
        LessonDataManager lessonDataManager = LessonDataManager.getInstance();
        // Both checks run before setContentView, so a screen that finishes here never inflates its
        // layout. Later lines such as textBook.getCategoryType() depend on the textbook being
        // non-null.
        if (!lessonDataManager.isDuringLesson() ||  lessonDataManager.getTextBook() == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_lesson_start);

        if (null != getSupportActionBar()) {
            getSupportActionBar().setTitle(R.string.title_activity_lesson_start);
        }

        mTeacher = lessonDataManager.getTeacher();
        mPreferencesManager = PreferencesManager.getInstance(this);

        // ビデオレッスンか？
        mVoiceLessonButton = findViewById(R.id.lesson_start_button_voice_lesson);
        mVideoLessonButton = findViewById(R.id.lesson_start_button_video_lesson);

        mWebView = findViewById(R.id.webView);
        mTextbookTitleView = findViewById(R.id.lesson_start_textView_selectedTextBook);
        mTextbookImageView = findViewById(R.id.lesson_start_imageView_textbook);
        mTextbookChangeButton = findViewById(R.id.lesson_start_button_change_text);

        mLessonTimeSeekBar = findViewById(R.id.lesson_start_time_request);
        mLessonTimeContainer = findViewById(R.id.lesson_start_time_request_container);
        mLessonRequestContainer = findViewById(R.id.lesson_request_container);

        // サプリユーザーはリクエストを無くす
        if (UserDataManager.getInstance().isSapuriUser()) {
            // Only the request area is hidden here; setTimeLabels checks the same user flag again
            // and hides the time container as well.
            mLessonRequestContainer.setVisibility(View.GONE);
        }

        // Must come after the findViewById calls above, because setTimeLabels returns early when
        // the seek bar or its container is null.
        setTimeLabels();

        // The shared mSingletonCommon is given this activity as both context and activity;
        // LessonTextConfirmActivity and LessonTextSelectActivity do the same in their own
        // onCreate.
        mSingletonCommon.setContext(this);
        mSingletonCommon.setActivity(this);

        mVoiceLessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLesson(false);
            }
        });
        mVideoLessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLesson(true);
            }
        });

        mTextbookChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeText();
            }
        });

        // テキスト情報設定
        TextBook textBook = lessonDataManager.getTextBook();
        showTextbookData(textBook);

        // レッスンリクエスト画面表示
        String url = NetworkHelper.SERVER_BASE + "/mobapp/request_lesson_inner";
        // The page gets the current textbook's category type and connect id as query parameters. A
        // later change in onActivityResult updates the header views but does not load this URL
        // again.
        url = TextUtils.addParameterToUrl(url, "textbook_category_type=" + textBook.getCategoryType());
        url = TextUtils.addParameterToUrl(url, "textbook_connect_id=" + textBook.getConnectId());
        mWebView.loadUrl(url);

        final Dialog dialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
        // Errors are ignored: both callbacks go on to fetch the textbook list, so the dialog
        // created above is dismissed whichever way this fetch ends.
        lessonDataManager.fetchUsefulPhraseData(mNetworkHelper, new LessonDataManager.LessonDataManagerCallback() {
            @Override
            public void finish() {
                getAllTextBook(dialog);
            }

            @Override
            public void error(String title, String message) {
                getAllTextBook(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Builds the title from the category name and the title. For the image it tries, in order, the
     * textbook's own icon URL when it is non-empty, then the category icon found by category id,
     * then the no-image drawable. The same drawable is also passed to loadCacheableImage.
     */
    private void showTextbookData(TextBook textBook) {
        if (null == textBook) {
            return;
        }

        // テキスト情報設定
        String titleText = getString(R.string.lesson_start_textbook_detail
                , textBook.getCategoryName()
                , textBook.getTitle()
        );
        mTextbookTitleView.setText(titleText);

        // 画像設定
        if (null != textBook.getIconImageUrl() && !textBook.getIconImageUrl().equals("")) {
            NetworkHelper.loadCacheableImage(this,
                    textBook.getIconImageUrl(),
                    mTextbookImageView,
                    10000,
                    R.drawable.img_no_image_textbook);
        }
        else {
            TextBookCategory category = TextBookDataManager.getInstance().getTextBookCategoryFromId(textBook.getCategoryId());
            if (null != category) {
                NetworkHelper.loadCacheableImage(this,
                        category.getIconImageUrl(),
                        mTextbookImageView,
                        10000,
                        R.drawable.img_no_image_textbook);
            }
            else {
                mTextbookImageView.setImageResource(R.drawable.img_no_image_textbook);
            }
        }

        // 変更範囲が3、またはカウンセラーの場合は変更ボタンを無効化
        if (textBook.getChangeableRange() == 3
                || (null != mTeacher && mTeacher.isCounselor())
                ) {
            mTextbookChangeButton.setEnabled(false);
        }
    }

    private void showTutorialDialog() {
        // The tutorial opens only while the preference key "lesson_tutorial_all" is not yet marked
        // as shown.
        if (!mPreferencesManager.isShowedScreen("lesson_tutorial_all")) {
            LessonTutorialDialogFragment dialogFragment = new LessonTutorialDialogFragment();

            showDialogFragment(dialogFragment);
        }
    }

    /**
     * The no-argument entry point inherited from LessonBaseActivity starts a voice lesson.
     */
    @Override
    public void startLesson() {
        startLesson(false);
    }

    public void startLesson(boolean isVideo) {
        // Both start buttons are disabled first, so further taps on either one do nothing while
        // LessonActivity is being opened.
        mVoiceLessonButton.setEnabled(false);
        mVideoLessonButton.setEnabled(false);

        // カメラ設定を保存
        mPreferencesManager.setCameraEnabled(isVideo);

        // モデル
        TextBookDataManager textBookDataManager = TextBookDataManager.getInstance();
        LessonDataManager lessonDataManager = LessonDataManager.getInstance();
        if (null != lessonDataManager) {
            // 最後に利用したテキストを更新
            TextBook textBook = textBookDataManager.getTextBookFromId(lessonDataManager.getTextBook().getConnectId());
            if (null != textBook) {
                textBookDataManager.updateLastViewedTextBook(mNetworkHelper, textBook, null);
            }
        }

        // 選択された(リクエストの)時間送信
        if (null != mLessonTimeSeekBar
                && mTimeValues.length > mLessonTimeSeekBar.getProgress()
        )
        {
            int lessonTime = mTimeValues[mLessonTimeSeekBar.getProgress()] * 60;
            mNetworkHelper.requestLessonTime(lessonTime, null);
        }

        // ビデオ初期化
        mSingletonCommon.initVideo(isVideo);

        // 開始
        Intent intent = new Intent(this, LessonActivity.class);

        this.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the result of the selection started in changeText. A missing id reads as 0,
        // and if no textbook matches, the current selection and header stay as they were.
        if(requestCode == IntentCode.CHANGE_TEXTBOOK) {
            if (resultCode == RESULT_OK && data != null) {
                // テキストが選択された
                TextBookDataManager instance = TextBookDataManager.getInstance();
                int textBookId = data.getIntExtra("textbook_id", 0);
                DebugLog.d("decide textbook: " + textBookId);
                TextBook textBook = instance.getTextBookFromId(textBookId);
                if (textBook != null) {
                    // 選択を更新
                    instance.updateLastViewedTextBook(mNetworkHelper, textBook, null);
                    LessonDataManager.getInstance().setTextBook(textBook);
                    showTextbookData(textBook);
                }
            }
        }
    }

    /**
     * Posts selectingTextbook on the main looper after Constants.tdelay and opens
     * LessonTextSelectActivity right away, so the notification runs after the select screen has
     * begun launching.
     */
    private void changeText() {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // テキスト選択中を通知
                mSingletonCommon.selectingTextbook();
            }
        }, Constants.tdelay);

        Intent intent = new Intent(this, LessonTextSelectActivity.class);
        startActivityForResult(intent, IntentCode.CHANGE_TEXTBOOK);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d("[destroy]", "destroy");
        super.onDestroy();
    }

    /**
     * Returns without changing anything when either view is missing or no LessonDataManager
     * instance exists.
     */
    private void setTimeLabels() {
        // 設定されていない場合
        if (null == mLessonTimeSeekBar
            || null == mLessonTimeContainer
            || null == LessonDataManager.getInstance()
        ) {
            return;
        }

        // 通常レッスンかつサプリユーザーでない場合のみ時間リクエストを表示
        if (LessonDataManager.getInstance().isNormalLesson()
            && !UserDataManager.getInstance().isSapuriUser()
        )
        {
            // Shown only for a normal lesson by a non-Sapuri user. The labels follow mTimeValues
            // in order, so each label's position matches the progress index that startLesson
            // reads.
            mLessonTimeContainer.setVisibility(View.VISIBLE);

            List<String> labels = new ArrayList<>();
            for (int time:mTimeValues) {
                labels.add(getString(R.string.lessonStart_time_minute_label, time));
            }
            mLessonTimeSeekBar.setLabel(labels.toArray(new String[0]));
        }
        else {
            mLessonTimeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Both callbacks dismiss the dialog passed from onCreate and then try the tutorial, so the
     * tutorial appears only after the whole fetch chain ends.
     */
    private void getAllTextBook(final Dialog dialog) {
        // テキスト一覧を取得
        TextBookDataManager textBookDataManager = TextBookDataManager.getInstance();
        textBookDataManager.fetchTextBookList(mNetworkHelper, new TextBookDataManager.DataManagerCallback() {
            @Override
            public void finish() {
                // 進捗ダイアログを消去
                dialog.dismiss();

                // レッスンチュートリアル
                showTutorialDialog();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // 進捗ダイアログを消去
                dialog.dismiss();

                // レッスンチュートリアル
                showTutorialDialog();
            }
        });
    }
}
