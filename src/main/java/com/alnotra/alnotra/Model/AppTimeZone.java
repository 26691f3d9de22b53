/*
 * Holds one time zone choice: an id, a city name, UTC offset text and an integer jp_time_diff. It
 * is either parsed from JSON or built directly.
 */
package com.alnotra.alnotra.Model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppTimeZone {

	private int mId;

	@Nullable
	private String mCityName;

	@Nullable
	private String mUtcOffset;

	private int mJpTimeDiff;

	public AppTimeZone(@NonNull JSONObject obj) {
		// Missing numbers read as 0, and missing strings read as empty strings.
		mId = obj.optInt("id", 0);
		mCityName = obj.optString("city_name");
		mUtcOffset = obj.optString("utc_offset");
		mJpTimeDiff = obj.optInt("jp_time_diff", 0);
	}

	public AppTimeZone(@Nullable String cityName, @Nullable String utcOffset, int jpTimeDiff) {
		// Entries built here get id -1, while parsed entries that lack an id get 0.
		mId = -1;
		mCityName = cityName;
		mUtcOffset = utcOffset;
		mJpTimeDiff = jpTimeDiff;
	}

	public int getId() {
		return mId;
	}

	@Nullable
	public String getCityName() {
		return mCityName;
	}

	@Nullable
	public String getUtcOffset() {
		return mUtcOffset;
	}

	public int getJpTimeDiff() {
		return mJpTimeDiff;
	}

	@NonNull
	public static ArrayList<AppTimeZone> createTimeZoneListFromJson(@Nullable JSONArray timeZones) {
		ArrayList<AppTimeZone> list = new ArrayList<AppTimeZone>();
		// A null array yields an empty list, and non-object elements are skipped, so [{…}, 5, {…}]
		// gives two entries.
		if(null != timeZones) {
			for(int i = 0; i < timeZones.length(); ++i) {
				JSONObject obj = timeZones.optJSONObject(i);
				if(null != obj) {
					AppTimeZone timeZone = new AppTimeZone(obj);
					list.add(timeZone);
				}
			}
		}
		return list;
	}
}
