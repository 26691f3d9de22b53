/*
 * WebView that rewrites every non-null URL through NetworkHelper.addRequireDataToUrl before the
 * standard WebView load, while a null URL reaches the base method unchanged. Both loadUrl
 * overloads and postUrl apply the same rewrite, so callers need no separate step before loading.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.alnotra.alnotra.Network.NetworkHelper;

import java.util.Map;

public class PopupWebView extends WebView {
    public PopupWebView(Context context) {
        super(context);
    }

    public PopupWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PopupWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        if (url != null) url = NetworkHelper.addRequireDataToUrl(url);
        super.postUrl(url, postData);
    }

    @Override
    public void loadUrl(String url) {
        if (url != null) url = NetworkHelper.addRequireDataToUrl(url);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url != null) url = NetworkHelper.addRequireDataToUrl(url);
        super.loadUrl(url, additionalHttpHeaders);
    }
}
