/*
 * Shows a web page inside the pop-up frame, with the URL and an optional title taken from the
 * INTENT_URL and INTENT_TITLE extras. The web view reports back through its Callback. Page titles
 * are shown unless the intent title is non-empty. Progress of 80 or more hides the base progress
 * bar. Close requests dismiss the menu only when the root URL is the server's report-teacher page.
 * The callback is registered again on every resume.
 */
package com.alnotra.alnotra.Activity.Lesson.LessonMenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.R;

public class LessonMenuWebActivity extends LessonMenuBaseActivity implements AlnoTraWebView.Callback{

    public static final String INTENT_URL = "intent_url";
    public static final String INTENT_TITLE = "intent_title";

    private String mRootUrl = null;
    private String mTitle = null;

    private AlnoTraWebView mWebView;
    private TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_menu_web);

        Intent intent = getIntent();
        mRootUrl = intent.getStringExtra(INTENT_URL);
        mTitle = intent.getStringExtra(INTENT_TITLE);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if( mWebView != null ) mWebView.setCallback(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mWebView = findViewById(R.id.lessonMenu_web_webView);

        mTitleTextView = findViewById(R.id.lessonMenu_web_textView_title);
        // The intent title is shown at once, before the page reports its own.
        if( mTitle != null ){
            mTitleTextView.setText(mTitle);
        }

        mWebView.loadUrl(mRootUrl);
    }

    // A title passed by intent takes precedence over the page title
    @Override
    public void setTitle(String title) {
        if( mTitleTextView != null ){
            // A null or empty intent title falls back to the page's title: with mTitle "" and a
            // page title "Help", "Help" is shown.
            mTitleTextView.setText( ((mTitle != null) && !mTitle.isEmpty()) ? mTitle : title);
        }
    }

    @Override
    public void updateProgress(int progress) {
        // At 79 the bar stays visible, and from 80 on it is hidden, so the bar disappears before
        // loading reaches 100.
        if( progress >= 80){
            mProgressBar.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void close(boolean byClient) {

        // byClient is not used, and only the root URL decides. For any other URL the close request
        // is ignored and the activity stays open.
        if( mRootUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/report_teacher") ){
            dismiss();
        }
    }
}
