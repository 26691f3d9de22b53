/*
 * Shows a non-cancelable announcement built from a JSON string passed in the arguments. The
 * "title" goes into a text view, and "contents" is merged into an HTML template from assets and
 * loaded into a web view. Any navigation other than about:blank is sent to WebPopupActivity
 * instead of being loaded in place. Its two buttons dismiss the dialog and then notify the hosting
 * activity, if it implements Callback, with either the announcement "id" or a plain close.
 */
package com.alnotra.alnotra.Dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements StartFinishCallback so the web view reports page starts back here, where links are
 * redirected.
 */
public class ImportantAnnouncementDialogFragment extends DialogFragment implements AlnoTraWebView.StartFinishCallback {
    public static final String ARGS_JSON_DATA = "json_data";

    private Dialog mDialog;
    private String mJsonString;
    private int mId;
    private AlnoTraWebView mWebView;

    private String mHtmlString;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        @SuppressLint("InflateParams") View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_important_announcement, null);

        if (getArguments() != null) {
            mJsonString = getArguments().getString(ARGS_JSON_DATA);
        }
        // A missing argument becomes an empty JSON object, so parsing still succeeds with an empty
        // title, empty contents and id 0.
        if (mJsonString == null) {
            mJsonString = "{}";
        }

        Activity activity = getActivity();
        // Only the activity is checked for Callback; without it both buttons just dismiss.
        if (activity instanceof Callback) {
            mCallback = ((Callback) activity);
        }

        if (mJsonString == null) {
            mJsonString = "{}";
        }

        try {
            JSONObject json = new JSONObject(mJsonString);

            ((TextView) view.findViewById(R.id.important_textView_title)).setText(json.optString("title"));
            mHtmlString = createHtml(json.optString("contents"));

            mWebView = view.findViewById(R.id.important_textView_detail);
            mWebView.setStartFinishCallback(this);
            // The null history URL makes the web view report this content as about:blank, which
            // onPageStarted lets through.
            mWebView.loadDataWithBaseURL(null,mHtmlString,"text/html","UTF8",null);

            // optInt returns 0 when "id" is absent or not a number.
            mId = json.optInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.important_button_dont_ask_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();

                if (mCallback != null) {
                    mCallback.setDontAskAgain(mId);
                }
            }
        });

        view.findViewById(R.id.important_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();

                if (mCallback != null) {
                    mCallback.closedImportantAnnouncement();
                }
            }
        });

        builder.setView(view);


        mDialog = builder.create();
        // A transparent window background lets the inflated layout supply its own shape.
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(false);

        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the announcement on resume, so the content is shown again after a link opened
        // the popup and loading was stopped.
        if(mWebView != null && mHtmlString != null){
            mWebView.loadDataWithBaseURL(null,mHtmlString,"text/html","UTF8",null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A page reported as about:blank is the announcement itself; any other URL opens the popup
        // activity and this load is halted.
        if(url!=null && !url.equals("about:blank")) {
            if (getActivity() != null) {
                WebPopupActivity.startActivity(getActivity(), url);
                mWebView.stopLoading();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    /**
     * Converts CRLF pairs to <br>, reads the asset template line by line, and substitutes the
     * contents with String.format. For example, "a\r\nb" becomes "a<br>b" at the template's format
     * specifier. Without an activity it returns the text unchanged, and on a read error it returns
     * an empty string.
     */
    public String createHtml(String result) {
        if(getActivity()==null){
            return result;
        }
        // The regex matches only the two-character CRLF sequence; a lone \n is left as is.
        result = result.replaceAll("\\r\\n","<br>");

        String htmlString = "";
        StringBuilder builder = new StringBuilder();
        try {
            InputStream inputStream = getActivity().getAssets().open("important_announce.html");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String buff;

            while ((buff = bufferedReader.readLine()) != null) {
                builder.setLength(0);
                // Each line is appended with "\n", so the template keeps its line structure.
                builder.append(htmlString).append(buff).append("\n");
                htmlString = builder.toString();
            }
            inputStream.close();
            bufferedReader.close();

            // The template goes through String.format, so any literal percent sign in the asset
            // must be written as %%.
            htmlString = String.format(Locale.US, htmlString,result);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return htmlString;
    }

    /**
     * Set from the activity in onCreateDialog; null when the activity does not implement Callback.
     */
    private Callback mCallback;

    /**
     * Implemented by the hosting activity to learn which button closed the announcement.
     */
    public interface Callback {
        void closedImportantAnnouncement();

        void setDontAskAgain(int id);
    }
}
