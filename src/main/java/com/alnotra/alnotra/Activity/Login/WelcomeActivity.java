/*
 * Entry screen that offers register, sign-in and a "later" option. Sign-in and register both open
 * screens for a result under IntentCode.LOGIN_OR_REGISTER. onActivityResult turns a RESULT_OK into
 * a fresh MainActivity task after clearing the price, search-option and home caches. The register
 * button's title and subtitle come from PageStringDataManager, which onResume fetches and
 * setRegisterButtonTitle applies. Registering needs a currency, so startRegister first loads one
 * over the network when AlnoTraApplication has none. mDialog is created once in onCreate and is
 * used only by that currency request.
 */
package com.alnotra.alnotra.Activity.Login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.DataManager.HomeDataManager;
import com.alnotra.alnotra.DataManager.PageStringDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.PriceDataManager;
import com.alnotra.alnotra.DataManager.SearchOptionDataManager;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AdjustUtils;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import org.json.JSONObject;

public class WelcomeActivity extends CustomActivity{
	private Dialog mDialog;
	private PageStringDataManager mPageStringDataManager;
	private Button mRegisterButton;
	private TextView mRegisterDescriptionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// When the user is neither logged in nor allowed to register, the login screen opens at
		// once over this layout. If login then comes back without RESULT_OK, onActivityResult
		// closes this screen too.
		if(!NetworkHelper.isUserLoggedIn() && !NetworkHelper.canRegister()){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, IntentCode.LOGIN_OR_REGISTER);
		}

		if (PreferencesManager.getInstance(this).getLaunchCount() == 1) { // 初回起動
			// 【画面】起動画面
			Repro.track("【画面】起動画面");
		}

		mPageStringDataManager = PageStringDataManager.getInstance();
		mDialog = DialogUtils.createProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		View laterButton = findViewById(R.id.welcome_button_later);
		View goLoginButton = findViewById(R.id.welcome_button_login);
		mRegisterButton = findViewById(R.id.welcome_button_regist);
		mRegisterDescriptionView = findViewById(R.id.welcome_description_register);


		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRegister();
			}
		});

		goLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { //Go to login activity
				// 【タップ】サインインして始める
				Repro.track("【タップ】サインインして始める");
				AdjustUtils.trackEvent("bwllee");

				Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivityForResult(intent, IntentCode.LOGIN_OR_REGISTER);
			}
		});
		laterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 【タップ】あとで
				Repro.track("【タップ】あとで");
				// Result code 0 equals Activity.RESULT_CANCELED, so the caller sees this the same
				// way as a back press.
				WelcomeActivity.this.setResult(0);
				finish();
			}
		});

		PreferencesManager manager = PreferencesManager.getInstance(this);
		// The screen's class name is the preference key, so this event is sent only on the first
		// creation while that preference stays set, not on every creation.
		if (!manager.isShowedScreen(WelcomeActivity.class.getName())) {
			AdjustUtils.trackEvent("4a09on");
			manager.setShowedScreen(WelcomeActivity.class.getName());
		}

		// The later button is hidden only when bit 0x20 of User's item show flag is set and the
		// app language is "th"; every other combination shows it. startRegister refreshes the flag
		// from the currency, but this check runs only in onCreate.
		if((User.getItemShowFlag() & 0x20) != 0 && AlnoTraApplication.getLanguage().equals("th")){
			laterButton.setVisibility(View.GONE);
		}else{
			laterButton.setVisibility(View.VISIBLE);
		}

        //Adjustのイベント登録
        Adjust.trackEvent(new AdjustEvent("uquw3u"));

	}

	/**
	 * Does nothing until the page strings are fetched. A null subtitle hides the description with
	 * INVISIBLE, so its layout space stays reserved and the button does not shift.
	 */
	private void setRegisterButtonTitle() {
		if (mPageStringDataManager.isFetchedWelcomePageString()) {
			mRegisterButton.setText(mPageStringDataManager.getRegistrationButtonTitle());
			String registerDescription = mPageStringDataManager.getRegistrationButtonSubTitle();
			if (registerDescription != null) {
				mRegisterDescriptionView.setVisibility(View.VISIBLE);
				mRegisterDescriptionView.setText(registerDescription);
			} else {
				mRegisterDescriptionView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * With a currency cached, goes straight to RegisterLoadingActivity. Otherwise it shows the
	 * spinner, requests the currency, stores it along with the derived item show flag, and calls
	 * itself again; because the stored currency is now set, the second call takes the first
	 * branch. A missing or JSON-null currency, or a request error, ends with the network error
	 * dialog and no automatic retry.
	 */
	private void startRegister() {
		if (AlnoTraApplication.getCurrency() != null) {
			Intent intent = new Intent(WelcomeActivity.this, RegisterLoadingActivity.class);
			startActivityForResult(intent, IntentCode.LOGIN_OR_REGISTER);
		} else {
			mDialog.show();

			mNetworkHelper.getCurrency(new NetworkHelper.NetworkCallback() {
				@Override
				public void finish(JSONObject json) {
					mDialog.dismiss();
					if (json.isNull("currency")) {
						DialogUtils.showNetworkErrorDialog(WelcomeActivity.this);
					} else {
						String currency = json.optString("currency");
						AlnoTraApplication.setCurrency(currency);
						User.setItemShowFlag(currency);

						startRegister();
					}
				}

				@Override
				public void error(String errorCode, String message) {
					mDialog.dismiss();
					DialogUtils.showNetworkErrorDialog(WelcomeActivity.this);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 【画面】入口ページ
		Repro.track("【画面】入口ページ");

		// Runs on every resume, so a failed fetch is tried again the next time the screen returns
		// to the foreground. Until then the error callback falls back to the bundled button
		// string.
		if (mPageStringDataManager.isFetchedWelcomePageString()) {
			setRegisterButtonTitle();
		} else {
			mPageStringDataManager.fetchWelcomePageString(mNetworkHelper, new PageStringDataManager.PageStringDataManagerCallback() {
				@Override
				public void finish() {
					setRegisterButtonTitle();
				}

				@Override
				public void error(String errorCode, String message) {
					mRegisterButton.setText(R.string.welcome_button_register);
					mRegisterDescriptionView.setVisibility(View.INVISIBLE);
				}
			});
		}

	}

	@Override 
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.popup_close_enter, R.anim.popup_close_exit); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result is forwarded to this screen's caller only when registration is not
		// allowed, since then there is nothing left to offer here. When registration is allowed,
		// the welcome choices stay visible.
		if (requestCode == IntentCode.LOGIN_OR_REGISTER && resultCode == Activity.RESULT_OK) {
			PriceDataManager.getInstance().clearAllData();
			SearchOptionDataManager.getInstance().clearAllData();
			HomeDataManager.getInstance().clearAllData();

			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			intent.putExtra("register_push_token", true);
			// target_page is copied only when the launching intent carries extras, and defaults to
			// 0 if those extras lack it.
			if (getIntent().getExtras() != null) {
				intent.putExtra("target_page", getIntent().getIntExtra("target_page", 0));
			}
			// NEW_TASK together with CLEAR_TASK removes this screen and every other activity in
			// the task, so back cannot return here after login.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else if (!NetworkHelper.canRegister()) {
			setResult(resultCode, data);
			finish();
		}
	}
}
