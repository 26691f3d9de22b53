package com.alnotra.alnotra.Activity.Login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Dialog.LanguageSelectDialogActivity;
import com.alnotra.alnotra.Model.CampaignPopupData;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.LocaleUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 初回起動画面
 * <p>
 * On the first launch the language is chosen first (LanguageSelectDialogActivity opens at once).
 * "Next" shows the campaign meant for the first launch, if the server has one, and then the main
 * screen. The data and extras this screen was started with are handed on to MainActivity.
 * </p>
 */
public class FirstLaunchActivity extends CustomActivity {

    /**
     * Value of the "SOURCE" extra of CampaignDialogActivity when it is opened from here.
     */
    public static final String SRC_ACT_FIRST_LAUNCH = "first_launch";

    private TextView mLanguageButton;
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mProgressDialog = DialogUtils.createProgressDialog(this, mNetworkHelper);

        mLanguageButton = findViewById(R.id.first_button_language);
        mLanguageButton.setText(LocaleUtils.getLocaleDisplayName(LocaleUtils.getLocale(AlnoTraApplication.getLanguage()), this));
        mLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageSelect();
            }
        });

        findViewById(R.id.first_button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchCampaign();
            }
        });

        // The choice is offered at once on the first creation only; after the language change
        // re-creates this screen it is not asked again.
        if (savedInstanceState == null) {
            showLanguageSelect();
        }
    }

    private void showLanguageSelect() {
        Intent intent = new Intent(this, LanguageSelectDialogActivity.class);
        intent.putExtra(LanguageSelectDialogActivity.INTENT_LANGUAGE, AlnoTraApplication.getLanguage());
        startActivityForResult(intent, IntentCode.CHANGE_LANGUAGE);
        overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
    }

    /**
     * Looks for a campaign of the first-launch timing. Without one, or on any error, the main
     * screen opens directly.
     */
    private void fetchCampaign() {
        mProgressDialog.show();
        mNetworkHelper.requestCampaign(this, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                mProgressDialog.dismiss();
                JSONArray array = response.optJSONArray("campaigns");
                if (array != null) {
                    ArrayList<CampaignPopupData> campaigns = CampaignPopupData.createCampaignList(array);
                    for (CampaignPopupData campaign : campaigns) {
                        if (campaign.getDisplayTiming() == CampaignPopupData.TIMING_FIRST_LAUNCH
                                && campaign.getWebViewUrl() != null && !campaign.getWebViewUrl().isEmpty()) {
                            showCampaign(campaign.getWebViewUrl());
                            return;
                        }
                    }
                }
                startMainActivity();
            }

            @Override
            public void error(String errorCode, String message) {
                mProgressDialog.dismiss();
                startMainActivity();
            }
        });
    }

    private void showCampaign(String url) {
        Intent intent = new Intent(this, CampaignDialogActivity.class);
        intent.putExtra("web_url", url);
        // Links in the campaign then open in a web popup instead of coming back as a result.
        intent.putExtra("SOURCE", SRC_ACT_FIRST_LAUNCH);
        startActivityForResult(intent, IntentCode.CAMPAIGN_POPUP);
        overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(getIntent().getData());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.alpha_enter, R.anim.alpha_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentCode.CHANGE_LANGUAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String language = data.getStringExtra(LanguageSelectDialogActivity.INTENT_LANGUAGE);
                if (language != null && !language.equals(AlnoTraApplication.getLanguage())) {
                    // onResume finds the new language and re-creates this screen in it.
                    AlnoTraApplication.setLanguage(language);
                    updateCurrency();
                }
            }
        } else if (requestCode == IntentCode.CAMPAIGN_POPUP) {
            // However the campaign was closed, the main screen comes next.
            startMainActivity();
        }
    }

    /**
     * The currency is asked for with the app language, so it is fetched again for the new one.
     */
    private void updateCurrency() {
        mNetworkHelper.getCurrency(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                if (!result.isNull("currency")) {
                    String currency = result.optString("currency");
                    AlnoTraApplication.setCurrency(currency);
                    User.setItemShowFlag(currency);
                }
            }

            @Override
            public void error(String errorCode, String message) {
            }
        });
    }
}
