/*
 * Plays a YouTube video in a full-screen WebView popup. createIntent packs the video ID and a
 * show-dialog flag into a nested "args" Bundle, and onCreate reads it back. onCreate either calls
 * initVideo at once or, when the flag is set, only after the user confirms a non-cancelable
 * dialog. initVideo fills an HTML asset template with the video ID and loads it.
 * CustomWebViewClient blocks navigation to http URLs and closes the popup on a "/mobapp/close"
 * URL, and ProgressWebChromeClient hides the spinner once loading is mostly done. The WebView's
 * size is set in onCreate, and its width is set again after each configuration change.
 */
package com.alnotra.alnotra.Activity.Popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.ScreenUtils;

import io.repro.android.Repro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class VideoPopupActivity extends CustomActivity {


    public static final String VIDEO_ID_WELCOME = "js5drkoWF30";
    public static final String VIDEO_ID_APP_INTRODUCTION = "xsb2iuyPHRU";
    public static final String VIDEO_ID_TUTORIAL_LESSON = "3N5FRm29KF8";


    private static final String INTENT_BUNDLE_KEY_VIDEO_ID = "video_ID";
    private static final String INTENT_BUNDLE_KEY_SHOW_DIALOG = "show_dialog";

    private String mVideoId;
    private WebView mYoutubeWebView;
    private View mYoutubeLoadingProgress;
    private View mCloseButton;

    /**
     * Both values go inside a Bundle stored under "args", and onCreate reads them from there. An
     * Intent built any other way starts with a null video ID, and nothing loads.
     */
    public static Intent createIntent(Activity activity, String videoId, boolean showDialog) {
        Intent intent = new Intent(activity, VideoPopupActivity.class);
        Bundle args = new Bundle();
        args.putString(INTENT_BUNDLE_KEY_VIDEO_ID, videoId);
        args.putBoolean(INTENT_BUNDLE_KEY_SHOW_DIALOG, showDialog);
        intent.putExtra("args", args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_video);

        // The hardware volume keys then adjust media volume while the popup is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // スリープさせない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mYoutubeWebView = findViewById(R.id.youtubePlayer);
        mYoutubeLoadingProgress = findViewById(R.id.teacherDetail_progress_youtube);

        mCloseButton = findViewById(R.id.video_button_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // Without "args", mVideoId stays null, and the initVideo call below does nothing.
        Bundle args = intent.getBundleExtra("args");
        if (args != null) {
            mVideoId = args.getString(INTENT_BUNDLE_KEY_VIDEO_ID);
            boolean showDialog = args.getBoolean(INTENT_BUNDLE_KEY_SHOW_DIALOG, false);
            // With the flag set, the video loads only after OK. setCancelable(false) means the
            // dialog cannot be dismissed without loading.
            if (showDialog) {
                Repro.track("【画面】レッスン方法動画");
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_show_tutorial_video_title)
                        .setMessage(R.string.dialog_show_tutorial_video_message)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initVideo();
                            }
                        })
                        .setCancelable(false).show();
            } else {
                initVideo();
            }
        } else {
            initVideo();
        }

        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight;
        // 320dp is added for the YouTube WebView height
        screenHeight = Math.max(ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this)) + (int)ScreenUtils.dipToPixel(this, 320);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mYoutubeWebView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        mYoutubeWebView.setLayoutParams(layoutParams);
        mYoutubeWebView.invalidate();
    }

    /**
     * Does nothing when mVideoId is null, which leaves the WebView empty and the spinner in its
     * layout state.
     */
    private void initVideo() {
        if (mVideoId != null) {
            StringBuilder buf = new StringBuilder();
            String data;
            try {
                InputStream htmlIS = this.getAssets().open("youtube_popup.html");
                BufferedReader in = new BufferedReader(new InputStreamReader(htmlIS));
                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str).append("\n");
                }
                htmlIS.close();
                in.close();
                // The template is used as a format string with the video ID as its only argument,
                // so it needs one matching specifier, and any literal percent sign in the HTML
                // must be written as %%.
                data = String.format(Locale.US, buf.toString(), mVideoId);
            } catch (IOException e) {
                e.printStackTrace();
                // If reading fails, whatever lines were read so far are loaded without the video
                // ID substituted.
                data = buf.toString();
            }

            WebSettings settings = mYoutubeWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAppCacheEnabled(true);

            // With a null base URL the page is not loaded from an http address, so the client's
            // http check below does not stop this initial load.
            mYoutubeWebView.loadDataWithBaseURL(null, data, "text/html", "UTF8", null);
            mYoutubeWebView.setWebViewClient( new CustomWebViewClient());
            mYoutubeWebView.setWebChromeClient(new ProgressWebChromeClient());
            // Lets the player start without a tap.
            mYoutubeWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            mYoutubeLoadingProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 端末縦横回転時に serCustomView/hideCustomView が呼ばれない場合への対策
        mYoutubeWebView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (mYoutubeWebView == null) {
                        return;
                    }

                    // Only the width is refreshed; the height from onCreate already covers both
                    // orientations.
                    int screenWidth = ScreenUtils.getScreenWidth(VideoPopupActivity.this);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mYoutubeWebView.getLayoutParams();
                    layoutParams.width = screenWidth;
                    mYoutubeWebView.setLayoutParams(layoutParams);
                    mYoutubeWebView.invalidate();

                    mYoutubeWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources once the activity is gone.
        if (mYoutubeWebView != null) {
            mYoutubeWebView.destroy();
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DebugLog.d("start url : " + url);
            // Any navigation to an http(s) URL is stopped, which keeps the popup on the embedded
            // player. The page closes the popup by navigating to a URL containing "/mobapp/close".
            if(url.contains("http") ) {
                mYoutubeWebView.stopLoading();
                if(url.contains("/mobapp/close")) {
                    finish();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    protected class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("alnotra", "progress : " + newProgress);
            // The spinner is hidden once progress passes 70, before the page has fully loaded, and
            // it is not shown again.
            if (newProgress > 70) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mYoutubeLoadingProgress.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
