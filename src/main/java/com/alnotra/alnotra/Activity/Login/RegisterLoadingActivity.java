package com.alnotra.alnotra.Activity.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.TextUtils;

/**
 * 新規登録の読み込み画面
 * <p>
 * Shows a loading screen and hands on to the registration pages (RegisterWebViewActivity). A
 * corporate invitation (corporate_invite_query) starts them on the registration page with its
 * parameters; otherwise they start on the landing page. After a successful registration the
 * profile set-up (ProfileSettingActivity) follows, and then the caller gets RESULT_OK, the result
 * WelcomeActivity and MainActivity wait for under request code 400.
 * </p>
 */
public class RegisterLoadingActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_loading);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Only the first creation opens the pages; a re-created screen waits for their result.
        if (savedInstanceState == null) {
            startRegisterWebView();
        }
    }

    private void startRegisterWebView() {
        String url = NetworkHelper.URL_LP;
        String corporateInviteQuery = getIntent().getStringExtra(MainActivity.INTENT_CORPORATE_INVITE);
        if (corporateInviteQuery != null && !corporateInviteQuery.isEmpty()) {
            url = TextUtils.addParameterToUrl(NetworkHelper.SERVER_BASE + NetworkHelper.URL_REGISTER_BASE, corporateInviteQuery);
        }

        Intent intent = new Intent(this, RegisterWebViewActivity.class);
        intent.putExtra(RegisterWebViewActivity.INTENT_URL, url);
        startActivityForResult(intent, IntentCode.LOGIN_OR_REGISTER);
        overridePendingTransition(R.anim.alpha_enter, R.anim.alpha_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentCode.LOGIN_OR_REGISTER) {
            if (resultCode == Activity.RESULT_OK && NetworkHelper.isUserLoggedIn()) {
                // 登録完了後、プロフィールを設定する
                startActivityForResult(new Intent(this, ProfileSettingActivity.class), IntentCode.SETTING_PROFILE);
            } else {
                setResult(resultCode, data);
                finish();
            }
        } else if (requestCode == IntentCode.SETTING_PROFILE) {
            // The registration itself has succeeded, whether the profile was set or skipped.
            setResult(RESULT_OK);
            finish();
        }
    }
}
