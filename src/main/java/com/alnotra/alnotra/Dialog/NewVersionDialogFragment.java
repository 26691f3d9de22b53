/*
 * Shows a new-version notice whose description is placed into an HTML template from assets and
 * displayed in an AlnoTraWebView. The "later" and "OK" buttons dismiss the dialog and then report
 * false or true to the hosting activity when it implements Callback. A forced update hides "later"
 * and blocks cancelling, so OK is the only way out. Links opened from the page are sent to
 * WebPopupActivity, and the HTML is reloaded on each resume.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

// 新バージョンダイアログ表示のフラグメントクラス

public class NewVersionDialogFragment extends DialogFragment implements AlnoTraWebView.StartFinishCallback{
    /**
     * isUpdate is true for the OK button and false for the "later" button.
     */
    public interface Callback {
        void pushButton(final boolean isUpdate);
    }

    public static final String ARGS_DESCRIPTION_TEXT = "description";
    public static final String ARGS_FORCE_UPDATE = "force_update";

    // ダイアログ表示位置へのコールバック付与
    private Callback mCallback;

    private AlnoTraWebView mWebView;

    private Dialog mDialog;

    private String mHtmlString;

    /**
     * When this is true the "later" button is hidden and back or outside taps do not close the
     * dialog.
     */
    private boolean mIsForceUpdate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create an AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        // Inflate and set the layout for the dialog
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View dialogLayout = inflater.inflate(R.layout.dialog_new_version, null);
        String description = null;

        // Missing keys give a normal update and no description, and with no description the web
        // view is left empty.
        if ( getArguments() != null ) {
            mIsForceUpdate = getArguments().getBoolean(ARGS_FORCE_UPDATE, false);
            description = getArguments().getString(ARGS_DESCRIPTION_TEXT, null);
        }

        // コールバックの設定
        if ( getActivity() instanceof Callback) {
            mCallback = (Callback) getActivity();
        }

        // アクション設定
        View buttonLater = dialogLayout.findViewById(R.id.new_version_button_later);
        View buttonOK = dialogLayout.findViewById(R.id.new_version_button_ok);
        mWebView = dialogLayout.findViewById(R.id.new_version__textView_detail);

        // ウェブヴューへのデータのセットとOnStartFinishCallback登録
        if ( description != null ) {
            // The HTML is kept in a field so that onResume can load it again.
            mHtmlString = createHtml(description);
            mWebView.setStartFinishCallback(this);
            mWebView.loadDataWithBaseURL(null, mHtmlString, "text/html", "UTF8", null);
        }

        if ( mIsForceUpdate ) {
            buttonLater.setVisibility(View.GONE);
        }

        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the callback acts with the
                // dialog already closing.
                mDialog.dismiss();
                if(mCallback != null) {
                    mCallback.pushButton(false);
                }
            }
        });

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if ( mCallback != null ) {
                    mCallback.pushButton(true);
                }
            }
        });

        builder.setView(dialogLayout);

        mDialog = builder.create();

        if ( mDialog.getWindow() != null ) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.setCancelable(!mIsForceUpdate);

        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading is stopped when a link opens the popup, so the page is reloaded here when the
        // fragment comes back.
        if ( mWebView != null && mHtmlString != null ) {
            mWebView.loadDataWithBaseURL(null, mHtmlString, "text/html", "UTF8", null);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Loading the stored HTML with a null base URL reports about:blank, so that load is let
        // through. Any other URL, such as a tapped link, is opened in WebPopupActivity instead.
        if ( url != null && !url.equals("about:blank") ) {
            // 特殊URLを処理する
            if ( getActivity() != null ) {
                WebPopupActivity.startActivity(getActivity(), url);
                mWebView.stopLoading();
            }
        }
    }

    /**
     * descriptionを加工してHTMLを生成する.
     */
    public String createHtml(final String description) {
        // Without an activity the assets cannot be read, so the raw description is returned
        // without the line-break change.
        if ( getActivity() == null ) {
            return description;
        }
        // 改行コード設定
        String changeTargetStr = description.replaceAll("\\r\\n", "<br>");
        // The template's lines are gathered here, each followed by "\n", and the result is used as
        // the format string.
        String format = "";

        // AssetsからHTMLフォーマットのファイルを読み込み,String化
        final StringBuilder html = new StringBuilder();
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        try {
            inputStream = getActivity().getAssets().open("new_version_dialog.html");
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            String readStr;
            // For example, template lines "x" and "%s" with the description "A\r\nB" give the
            // format "x\n%s\n" and the result "x\nA<br>B\n".
            while ((readStr = bufferedReader.readLine()) != null) {
                html.setLength(0);
                html.append(format).append(readStr).append("\n");
                format = html.toString();
            }
            inputStream.close();
            bufferedReader.close();
            // The whole file is a format string, so any literal percent sign in it must be written
            // as %%. The description is an argument, so its own percent signs are inserted as they
            // are.
            return String.format(Locale.US, format, changeTargetStr);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When reading fails, whatever was read so far is returned without formatting, which is
        // the empty string if the file could not be opened.
        return format;
    }
}
