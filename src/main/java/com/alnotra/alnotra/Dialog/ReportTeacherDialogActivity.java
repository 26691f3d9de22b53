/*
 * Shows a translucent dialog holding a web view that loads the server's teacher-report page for
 * the teacher id passed in the intent. A progress dialog covers the load while mRunnable polls
 * every 100 ms until the web view has a height or some content. It then reveals the dialog and
 * dismisses the progress dialog. If the view still has no height, it sizes the view to its
 * content, capped by a reference view. The close button, cancelling the progress dialog and the
 * web view's close callback all finish the screen with a fade-out.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDrawableUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.alnotra.alnotra.Util.TextUtils;

public class ReportTeacherDialogActivity extends TranslucentActivity implements AlnoTraWebView.Callback {

    private int teacherId;

    private View mDialogView;
    private View mMaxSizeView;
    private Dialog mProgressDialog;

    private AlnoTraWebView mWebView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing teacher_id extra falls back to 0, which is still sent as the query
            // parameter.
            teacherId = intent.getIntExtra("teacher_id", 0);
        }

        initViews();
    }


    private void initViews() {
        setContentView(R.layout.dialog_report_teacher_web);
        mDialogView = findViewById(R.id.dialog_report_parent);
        mMaxSizeView = findViewById(R.id.dialog_report_view_max);
        mWebView = findViewById(R.id.dialog_report_webview);

        if (mWebView != null) {
            // The URL is built in two steps: NetworkHelper adds the API token, then TextUtils
            // appends teacher_id.
            String basicUrl = NetworkHelper.SERVER_BASE + "/mobapp/report_teacher";
            basicUrl = NetworkHelper.addApiTokenToUrl(basicUrl);
            basicUrl = TextUtils.addParamsToUrl(basicUrl, new String[]{"teacher_id=" + teacherId});
            mWebView.loadUrl(basicUrl);
            mWebView.setCallback(this);
        }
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
        // The first check is delayed 100 ms, and mRunnable keeps rescheduling itself until layout
        // or page content gives a non-zero height.
        new Handler().postDelayed(mRunnable, 100);
    }


    // Polls until the web view has a size, then shows the dialog.
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Polling stops once the activity is destroyed, which ends the chain of repeating
            // posts.
            if (!isDestroyed()) {
                if (mWebView.getHeight() > 0 || mWebView.getContentHeight() > 0) {
                    DebugLog.d("show dialog");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDialogView == null || mProgressDialog == null || mMaxSizeView == null) {
                                return;
                            }
                            if (mDialogView.getVisibility() == View.INVISIBLE) {
                                mDialogView.setVisibility(View.VISIBLE);
                            }
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                // Nulling the field makes any later run return at the null check
                                // above, so the reveal happens only once.
                                mProgressDialog = null;
                            }
                            // getContentHeight is treated as dips and converted to pixels. For
                            // example, 300 at density 2 gives 600 px, which is then capped at
                            // mMaxSizeView's height, say 500 px. The cast requires the web view's
                            // parent to be a LinearLayout.
                            if (mWebView.getHeight() == 0) {
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
                                lp.height = Math.min(mMaxSizeView.getHeight(), (int) ScreenUtils.dipToPixel(ReportTeacherDialogActivity.this, mWebView.getContentHeight()));
                                mWebView.setLayoutParams(lp);
                            }
                        }
                    });
                } else {
                    new Handler().postDelayed(mRunnable, 100);
                }
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_change, R.anim.alpha_exit);
    }


    @Override
    public void setTitle(String title) {

    }


    @Override
    public void updateProgress(int progress) {

    }


    @Override
    public void close(boolean sucess) {
        finish();
    }
}
