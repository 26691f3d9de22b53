/*
 * Describes one campaign popup parsed from the server's JSON: an id, a type, a display timing
 * taken from the "event" field, a web view URL, an optional show date and a name.
 * createCampaignList parses a JSON array in element order. The no-argument constructor and the
 * setters build one by hand instead.
 */
package com.alnotra.alnotra.Model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignPopupData {

	public static final int TIMING_AFTER_LESSON = 1;

	public static final int TIMING_HOME_SCREEN = 2;
	public static final int TIMING_FIRST_LAUNCH = 3;

	public static final int TYPE_INSTAGRAM = 1;
	public static final int TYPE_TWITTER = 2;
	public static final int TYPE_WEBVIEW_WITH_BUTTON = 3;

	public static final int TYPE_WEBVIEW = 4;
	
	private int mId;

	private int mType;

	@Nullable
	private String mWebViewUrl;

	private int mDisplayTiming;
	
	@Nullable
	private String mShowDate;
	
	@Nullable
	private String mName;

	/**
	 * Fields stay 0 or null until the setters fill them, and show date and name have no setters.
	 */
	public CampaignPopupData() {

	}

	public CampaignPopupData(@NonNull JSONObject obj) {
		mId = obj.optInt("campaign_id");
		mType = obj.optInt("type");
		mDisplayTiming = obj.optInt("event");
		// A missing webview_url becomes an empty string, but a missing show_date stays null
		// because of the explicit null default.
		mWebViewUrl = obj.optString("webview_url");
		mShowDate = obj.optString("show_date", null);
		// A missing campaign_name becomes an empty string.
		mName = obj.optString("campaign_name", "");
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	@Nullable
	public String getWebViewUrl() {
		return mWebViewUrl;
	}

	public void setWebViewUrl(@NonNull String webViewUrl) {
		mWebViewUrl = webViewUrl;
	}

	public int getDisplayTiming() {
		return mDisplayTiming;
	}

	public void setDisplayTiming(int displayTiming) {
		mDisplayTiming = displayTiming;
	}

	@Nullable
	public String getShowDate() {
		return mShowDate;
	}
	
	@Nullable
	public String getName() {
		return mName;
	}

	@NonNull
	public static ArrayList<CampaignPopupData> createCampaignList(@NonNull JSONArray array) {
		ArrayList<CampaignPopupData> data = new ArrayList<CampaignPopupData>();
		for(int i = 0; i < array.length(); ++i) {
			JSONObject obj = array.optJSONObject(i);
			data.add(new CampaignPopupData(obj));
		}
		return data;
	}
}
