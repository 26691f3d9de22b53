/*
 * Reads and writes user settings in the SharedPreferences returned by
 * AlnoTraApplication.getManager(): an auto-play flag, a push-notification flag, a launch number
 * and one favorites list per category. Each setter opens its own editor and calls apply(), which
 * updates memory at once and writes to disk in the background.
 */
package com.alnotra.alnotra.curation.DataManager;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alnotra.alnotra.AlnoTraApplication;

import java.util.ArrayList;
import java.util.Arrays;

public class PreferencesManager {

	/**
	 * Single instance; the private constructor keeps other instances from being made.
	 */
	private static PreferencesManager manager = new PreferencesManager();

	public static PreferencesManager getInstance() {
		return manager;
	}

	private PreferencesManager() {

	}

	/**
	 *
	 * @param value bool
	 */
	public void setAutoPlay(boolean value) {
		final SharedPreferences.Editor editor = AlnoTraApplication.getManager().edit();
		editor.putBoolean("autoPlay", value);
		editor.apply();
	}

	/**
	 *
	 * @return bool
	 */
	public boolean getAutoPlay() {
		final SharedPreferences pref = AlnoTraApplication.getManager();
		// Defaults to true when never set.
		return pref.getBoolean("autoPlay", true);
	}

	/**
	 *
	 * @param video ArrayList
	 * @param category int
	 */
	public void setFavorites(ArrayList<String> video, int category) {
		final SharedPreferences.Editor editor = AlnoTraApplication.getManager().edit();
		// Ids are joined with commas, so an id containing a comma reads back as two ids; an empty
		// list is stored as "".
		String videos = TextUtils.join(",", video);
		// One key per category, e.g. category 3 uses "favorites_3".
		editor.putString("favorites_" + category, videos);
		editor.apply();
	}

	/**
	 *
	 * @param category int
	 * @return ArrayList
	 */
	public ArrayList<String> getFavorites(int category) {
		final SharedPreferences pref = AlnoTraApplication.getManager();
		String videos = pref.getString("favorites_" + category, "");
		// Covers both a key that was never set and a saved empty list.
		if (videos.equals("")) {
			return new ArrayList<>();
		}
		// split drops trailing empty strings, e.g. "a,b," reads back as [a, b].
		String[] videoList = videos.split(",");
		// Copied into an ArrayList so callers can add and remove, which the fixed-size
		// Arrays.asList view would not allow.
		return new ArrayList<>(Arrays.asList(videoList));
	}

	/**
	 *
	 * @param value bool
	 */
	public void setEnabledPushNotification(boolean value) {
		final SharedPreferences.Editor editor = AlnoTraApplication.getManager().edit();
		editor.putBoolean("enabledPushNotification", value);
		editor.apply();
	}

	/**
	 *
	 * @return bool
	 */
	public boolean isEnabledPushNotification() {
		final SharedPreferences pref = AlnoTraApplication.getManager();
		// Defaults to true when never set.
		return pref.getBoolean("enabledPushNotification", true);
	}

	/**
	 *
	 * @param value int
	 */
	public void setLaunchVersion(int value) {
		final SharedPreferences.Editor editor = AlnoTraApplication.getManager().edit();
		editor.putInt("launchVersion", value);
		editor.apply();
	}

	/**
	 *
	 * @return int
	 */
	public int getLaunchVersion() {
		final SharedPreferences pref = AlnoTraApplication.getManager();
		// 0 when no number was ever stored.
		return pref.getInt("launchVersion", 0);
	}
}
