/*
 * Shows either a remote page or an inline HTML string in a WebView, chosen by the arguments Bundle
 * that the static factory methods build. initViews reads that Bundle, loads the URL if one is
 * present and otherwise the HTML, and stores the title, which initActionBar then puts into the
 * action bar title view.
 */
package com.alnotra.alnotra.curation.Common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.curation.LowerFragment;

public class WebFragment extends LowerFragment {

    private static final String ARGS_TITLE = "title";
    private static final String ARGS_URL = "url";
    private static final String ARGS_HTML = "html";

    private WebView mWebView;
    private String mTitle;

    public static Bundle createUrlArguments (final @NonNull String url) {
        return createArguments(url, null, null);
    }

    public static Bundle createUrlArguments (final @NonNull String url, final @NonNull String title) {
        return createArguments(url, null, title);
    }

    public static Bundle createHtmlArguments (final @NonNull String html) {
        return createArguments(null, html, null);
    }

    public static Bundle createHtmlArguments (final @NonNull String html, final @NonNull String title ) {
        return createArguments(null, html, title);
    }

    /**
     * Keys are only written for non-null values, so a missing value reads back in initViews as the
     * empty-string default.
     */
    private static Bundle createArguments (
            final @Nullable String url,
            final @Nullable String html,
            final @Nullable String title) {
        Bundle bundle = new Bundle();
        if (url != null) {
            bundle.putString(ARGS_URL, url);
        }
        if (html != null) {
            bundle.putString(ARGS_HTML, html);
        }
        if (title != null) {
            bundle.putString(ARGS_TITLE, title);
        }
        return bundle;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        mWebView = view.findViewById(R.id.webView);

        Bundle args = getArguments();
        if (args != null) {
            // With no title argument mTitle becomes an empty string; with no arguments at all it
            // stays null.
            mTitle = args.getString(ARGS_TITLE, "");
            String url = args.getString(ARGS_URL, "");
            String html = args.getString(ARGS_HTML, "");

            // A non-empty URL wins over HTML, and an empty string counts as absent, so a Bundle
            // holding neither leaves the WebView blank.
            if (!url.equals("")) {
                mWebView.loadUrl(url);
            } else if (!html.equals("")) {
                // No base URL is given, so relative links inside the HTML have no page to resolve
                // against.
                mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        }

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup actionBar) {
        super.initActionBar(actionBar);
        // mTitle is only set in initViews, so the text shown here depends on initViews having
        // already run.
        if (mActionBarTitleView != null) {
            mActionBarTitleView.setText(mTitle);
        }
    }
}
