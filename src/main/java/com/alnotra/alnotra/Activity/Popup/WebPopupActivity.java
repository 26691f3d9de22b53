package com.alnotra.alnotra.Activity.Popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppUtils;

/**
 * Webページをポップアップで表示する画面
 * <p>
 * The page is shown by a WebFragment in popup mode, whose close button finishes this activity.
 * </p>
 */
public class WebPopupActivity extends CustomActivity {

    private static final String URL_GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=";

    private WebFragment mFragment;

    /**
     * Opens url in a web popup above activity.
     */
    public static void startActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, WebPopupActivity.class);
        intent.putExtra(CustomFragment.ArgumentsCode.WEB_URL, url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
    }

    /**
     * Opens this app's page of the store.
     */
    public static void startGooglePlay(CustomActivity activity) {
        startGooglePlay(activity, URL_GOOGLE_PLAY + AlnoTraApplication.APP_ID_ALNOTRA);
    }

    /**
     * Opens a store page. A Google Play web address goes to the store app as a market: link, and
     * any other address to the app that handles it. With no such app the page is shown in a web
     * popup. A null or empty url opens this app's page.
     */
    public static void startGooglePlay(CustomActivity activity, String url) {
        if (url == null || url.isEmpty()) {
            startGooglePlay(activity);
            return;
        }
        String storeUrl = AlnoTraWebView.isGooglePlay(url) ? AlnoTraWebView.getMarketUrl(url) : url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        if (AppUtils.hasIntent(activity, intent)) {
            activity.startActivity(intent);
        } else {
            startActivity(activity, url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_popup);

        // WebFragment brings its own bar with the title and the close button.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (savedInstanceState == null) {
            mFragment = new WebFragment();
            mFragment.setArguments(WebFragment.createUrlArguments(getIntent().getStringExtra(CustomFragment.ArgumentsCode.WEB_URL), true));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.web_popup_container, mFragment);
            transaction.commit();
        } else {
            // After a re-creation the fragment manager has restored the page itself.
            mFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.web_popup_container);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A short back press goes to the page first; if it does not use it, the popup closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && (event.getEventTime() - event.getDownTime()) < 400) {
            if (mFragment == null || !mFragment.onPushBackKey()) {
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.popup_close_enter, R.anim.popup_close_exit);
    }
}
