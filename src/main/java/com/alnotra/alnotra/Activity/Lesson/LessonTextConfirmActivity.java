/*
 * Previews one textbook in a web view and hands the user's choice back to the screen that opened
 * it. onCreate reads a textbook id from the "args" bundle of the starting intent, looks it up in
 * TextBookDataManager, and finishes at once if nothing is found. The decide button stamps the
 * textbook's last-opened date and returns RESULT_OK with its connect id under "textbook_id". The
 * change button and a short back press just finish without setting a result. While resumed, the
 * activity is the web view's callback and moves the progress bar from its updates.
 */
package com.alnotra.alnotra.Activity.Lesson;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;

import java.util.Date;

public class LessonTextConfirmActivity extends LessonBaseActivity implements AlnoTraWebView.Callback{

    PreferencesManager mPreferencesManager;
    private TextBook mTextBook = null;

    private AlnoTraWebView mWebView;
    private Button mDecideButton;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_text_confirm);

        mPreferencesManager  = PreferencesManager.getInstance(this);

        // intentからtextbook取得
        Bundle args = null;
        Intent intent = getIntent();
        if (intent != null) {
            args = intent.getBundleExtra("args");
        }
        if (args != null) {
            TextBookDataManager textBookDataManager = TextBookDataManager.getInstance();
            // A missing id reads as 0 and goes through the same lookup. A null result finishes the
            // screen before any view is touched.
            int textBookId = args.getInt("textbook_id", 0);
            mTextBook = textBookDataManager.getTextBookFromId(textBookId);
        }
        if (mTextBook == null) {
            this.finish();
            return;
        }

        mSingletonCommon.setContext(this);
        mSingletonCommon.setActivity(this);

        mProgressBar = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.webView);
        mWebView.loadUrl(mTextBook.getUrlString());
        mWebView.setEnabledBack(false);

        mDecideButton = findViewById(R.id.button_decide_textbook);
        mDecideButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // 最後に開いた日時の更新
                mTextBook.setLastOpenedDate(new Date());
                setTextBook(mTextBook);
            }
        });

        // ボタンリスナー
        final View changeTextButton = findViewById(R.id.button_change_text);
        changeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null != mWebView) {
            // The callback is set in onResume rather than onCreate, and the null check covers the
            // early finish in onCreate, where mWebView is never assigned.
            mWebView.setCallback(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back key released less than 400 ms after it was pressed counts as short and
            // finishes the screen with no result. Longer presses fall through to the default
            // handling.
            boolean isLongPress = (event.getEventTime() - event.getDownTime() >= 400);
            if(!isLongPress) {
                this.finish();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Marks the lesson's current textbook as last viewed, then starts LessonActivity with video
     * taken from the saved camera preference, which is the value LessonStartActivity.startLesson
     * stores.
     */
    @Override
    public void startLesson() {
        // 最後に利用したテキストを更新
        TextBookDataManager textBookDataManager = TextBookDataManager.getInstance();
        LessonDataManager lessonDataManager = LessonDataManager.getInstance();
        if (null != lessonDataManager) {
            TextBook textBook = textBookDataManager.getTextBookFromId(lessonDataManager.getTextBook().getConnectId());
            if (null != textBook) {
                textBookDataManager.updateLastViewedTextBook(mNetworkHelper, textBook,null);
            }
        }


        mSingletonCommon.initVideo(mPreferencesManager.isCameraEnabled());
        Intent intent = new Intent(this, LessonActivity.class);
        this.startActivity(intent);
    }

    /**
     * The id uses the key that LessonStartActivity.onActivityResult reads.
     * LessonTextSelectActivity forwards a RESULT_OK it receives under IntentCode.CHANGE_TEXTBOOK
     * without changing it.
     */
    private void setTextBook(TextBook textBook) {
        Intent ret = new Intent();
        if (textBook != null) {
            ret.putExtra("textbook_id", textBook.getConnectId());
            DebugLog.d("decide textbook: " + textBook.getConnectId());
        }
        this.setResult(RESULT_OK, ret);
        this.finish();
    }


    @Override
    public void updateProgress(final int progress) {
        // The work is posted with runOnUiThread, so the progress bar is touched only on the UI
        // thread whichever thread the web view reports from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(progress);
            }
        });
    }

    /**
     * This and setTitle are empty, so close and title events from the web view have no effect on
     * this screen.
     */
    @Override
    public void close(boolean success) {
    }

    @Override
    public void setTitle(String title) {
    }
}
