/*
 * Shows a campaign web page, whose URL arrives in the "web_url" extra, inside a translucent pop-up
 * activity. A progress dialog stays up while mRunnable polls every 100 ms until the page has
 * finished loading and has reported its height through the "GetHeight" JavaScript bridge. It then
 * reveals the dialog view and, if the web view still has no height, sizes it to the content,
 * capped by a max-size view. After that sizing, onPageStarted turns navigation to another in-app
 * page into a new web pop-up or a result for the caller, and closes this activity.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Activity.Login.FirstLaunchActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDrawableUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.Objects;

public class CampaignDialogActivity extends TranslucentActivity implements AlnoTraWebView.Callback, AlnoTraWebView.StartFinishCallback {

    private View mDialogView;
    private AlnoTraWebView mWebView;
    private View mMaxSizeView;
    private String mUrl;
    private Dialog mProgressDialog;
    /**
     * Set by onPageFinished; one of the conditions mRunnable waits for.
     */
    private boolean mIsFinishedLoading;
    /**
     * True only after mRunnable has sized a zero-height web view; until then onPageStarted lets
     * every navigation proceed.
     */
    private boolean mIsShowedDialogContents;
    /**
     * Page body height in device pixels, stored by resize; it stays zero until the page answers.
     */
    private int mHtmlContentHeight = 0;
    private boolean mIsFirstLoad = true;
    /**
     * True when the SOURCE extra equals FirstLaunchActivity.SRC_ACT_FIRST_LAUNCH; it chooses how
     * onPageStarted hands off a followed link.
     */
    private boolean isFirstLaunchActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_campaign_web);
        mIsShowedDialogContents = false;

        mDialogView = findViewById(R.id.dialog_campaign_parent);
        mWebView = findViewById(R.id.dialog_campaign_webview);
        mMaxSizeView = findViewById(R.id.dialog_campaign_view_max);

        mWebView.setCallback(this);
        mWebView.setStartFinishCallback(this);
        Intent intent = getIntent();
        if(intent != null) {
            mUrl = intent.getStringExtra("web_url");
            isFirstLaunchActivity = (intent.getStringExtra("SOURCE") != null &&  Objects.equals(intent.getStringExtra("SOURCE"), FirstLaunchActivity.SRC_ACT_FIRST_LAUNCH));
            mWebView.loadUrl(mUrl);
        }
        mWebView.addJavascriptInterface(this, "GetHeight");

        ImageView closeButton = findViewById(R.id.share_button_close);
        closeButton.setImageDrawable(AppDrawableUtils.getTintDrawable(this, R.drawable.ic_button_close_white, R.color.button_white));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Cancelling the progress dialog finishes the activity as well.
        mProgressDialog = DialogUtils.createProgressDialog(this, 30000, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                finish();
            }
        });
        mProgressDialog.show();

        // Starts the readiness polling. mRunnable reschedules itself until its conditions hold or
        // the activity is destroyed.
        new Handler().postDelayed(mRunnable, 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume skips reloading; onCreate has already loaded the page
        if(mUrl != null && !mUrl.isEmpty() && !mIsFirstLoad) {
            mWebView.loadUrl(mUrl);
            return;
        }
        mIsFirstLoad = false;
    }

    /**
     * The web view's close, title and progress callbacks are not used by this pop-up.
     */
    @Override
    public void close(boolean isClose) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void updateProgress(int progress) {
    }

    @Override
    public void finish() {
        // Every exit, including the close button and link hand-off, gets the fade-out exit
        // animation.
        super.finish();
        overridePendingTransition(R.anim.no_change, R.anim.alpha_exit);
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.d("webView height: " + mWebView.getHeight() + ", Content height: " + mWebView.getContentHeight());
            if(!isDestroyed()) {
                // Requires some view height, a finished page and a positive bridged height;
                // otherwise it polls again in 100 ms.
                if ((mWebView.getHeight() > 0 || mWebView.getContentHeight() > 0) && mIsFinishedLoading && mHtmlContentHeight > 0) {
                    DebugLog.d("show dialog");
                    runOnUiThread(new
                       Runnable() {
                          @Override
                          public void run() {
                              if(mDialogView.getVisibility() == View.INVISIBLE) {
                                  mDialogView.setVisibility(View.VISIBLE);
                              }
                              if(mProgressDialog != null) {
                                  mProgressDialog.dismiss();
                                  mProgressDialog = null;
                              }
                              if(mWebView.getHeight() == 0) {
                                  mIsShowedDialogContents = true;
                                  LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
                                  // Example: a content height of 500, a bridged height of 800 and
                                  // a max view of 600 give min(max(500, 800), 600) = 600, so the
                                  // pop-up never grows past the max-size view.
                                  param.height = Math.min(Math.max(mWebView.getContentHeight(), mHtmlContentHeight), mMaxSizeView.getHeight());
                                  mWebView.setLayoutParams(param);
                              }
                          }
                    });
                } else {
                    new Handler().postDelayed(mRunnable, 100);
                }
            }
        }
    };

    @JavascriptInterface
    public void resize(float height) {
        // Called from page JavaScript with document.body.scrollHeight and scaled by screen
        // density; for example, 400 at density 2.0 stores 800.
        mHtmlContentHeight = Math.round(height * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(url != null) {
            String withOutParamsUrl;
            // Query strings are dropped from both URLs so that the source page loaded with other
            // parameters is not treated as leaving it; for example, "a?x=1" becomes "a".
            if(url.contains("?")) {
                withOutParamsUrl = url.substring(0, url.indexOf("?"));
            }else{
                withOutParamsUrl = url;
            }
            String withOutParamsSourceUrl;
            if(mUrl.contains("?")) {
                withOutParamsSourceUrl = mUrl.substring(0, mUrl.indexOf("?"));
            }else{
                withOutParamsSourceUrl = mUrl;
            }
            DebugLog.d("withOutParamsUrl: " + withOutParamsUrl + ", withOutParamsSourceUrl: " + withOutParamsSourceUrl);
            // Acts only after the content was shown, for a different page path, and never for
            // javascript: URLs such as the height query on older platforms.
            if (mIsShowedDialogContents && !withOutParamsUrl.equals(withOutParamsSourceUrl) && !url.contains("javascript:")) {
                if(!AlnoTraWebView.isExternalSite(url)) {
                    // For the coin refill pop-ups this finish is requested first, but the branches
                    // below still run.
                    if(mUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin_refill_popup") || mUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin_refill_complete_popup")) {
                        finish();
                    }
                    if(isFirstLaunchActivity) {
                        WebPopupActivity.startActivity(this, url);
                    }
                    else {
                        Intent intent = new Intent();
                        intent.putExtra("campaign_url",url);
                        // Result code 330 with the "campaign_url" extra tells the calling activity
                        // which link was followed.
                        setResult(330,intent);
                    }
                    // Loading stops so the followed page never renders inside the pop-up.
                    mWebView.stopLoading();
                    finish();
                }
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mIsFinishedLoading = true;
        // evaluateJavascript exists only from KitKat; older versions run the same call through a
        // javascript: URL.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript("GetHeight.resize(document.body.scrollHeight)", null);
        } else {
            mWebView.loadUrl("javascript:GetHeight.resize(document.body.scrollHeight)");
        }
    }
}
