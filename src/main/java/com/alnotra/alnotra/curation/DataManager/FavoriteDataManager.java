/*
 * Keeps a process-wide, in-memory list of favorite video ids and mirrors changes to the server.
 * fetchFavoriteList replaces the list from a server response. addFavorite and removeFavorite
 * change the list at once, then send the change and ignore the reply. canFavorite and isInFavorite
 * answer from the list. The list starts null and is created on first use, so queries made before
 * any call treat it as empty.
 */
package com.alnotra.alnotra.curation.DataManager;

import com.alnotra.alnotra.Network.NetworkHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteDataManager {

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static FavoriteDataManager manager = new FavoriteDataManager();
	/**
	 * Video id strings in server order after a fetch; null until a method first creates it.
	 */
	private ArrayList<String> mFavoriteList;

	// ----------------- Singleton ------------------------------

	public static FavoriteDataManager getInstance() {
		return manager;
	}

	// ---------------------------------------------------------------------
	// ----------------- Favorite function ------------------------------
	// ---------------------------------------------------------------------


	/**
	 * Get favorite list from network
	 * @param helper NetworkHelper
	 * @param callback NetworkCallback
	 */
	public void fetchFavoriteList(final NetworkHelper helper, final NetworkHelper.NetworkCallback callback) {
		// Created before the request so add and remove calls made while it is pending have a list
		// to work on.
		if (mFavoriteList == null) {
			mFavoriteList = new ArrayList<>();
		}
		helper.requestFavoriteList(new NetworkHelper.NetworkCallback() {
			@Override
			public void finish(JSONObject result) {
				// A missing or null "videos" key keeps the previous list, but finish is still
				// passed the result.
				if (!result.isNull("videos")) {
                    JSONArray videos = result.optJSONArray("videos");
					// A fresh list replaces the old one, so local changes made while the request
					// was pending are dropped.
					mFavoriteList = new ArrayList<>();
					for (int i = 0; i < videos.length(); i++) {
						JSONObject video = videos.optJSONObject(i);
						String videoId = video.optString("video_id");
						mFavoriteList.add(videoId);
					}
				}
				callback.finish(result);
			}

			@Override
			public void error(String errorCode, String message) {
				callback.error(errorCode, message);
			}
		});
	}

	/**
	 * Add video to favorite
	 * @param helper NetworkHelper
	 * @param video video id
	 */
	public void addFavorite(final NetworkHelper helper, final String video) {
		if (mFavoriteList == null) {
			mFavoriteList = new ArrayList<>();
		}
		// A duplicate id is ignored and sends no request.
		if (!mFavoriteList.contains(video)) {
			mFavoriteList.add(video);
			// The reply is ignored in both outcomes, so the local list stays changed whatever the
			// server answers.
			helper.updateFavoriteVideo(video, true, new NetworkHelper.NetworkCallback() {
				@Override
				public void finish(JSONObject result) {

				}

				@Override
				public void error(String errorCode, String message) {

				}
			});
		}
	}

	/**
	 * Remove video from favorite
	 * @param helper NetworkHelper
	 * @param video video id
	 */
	public void removeFavorite(final NetworkHelper helper, final String video) {
		if (mFavoriteList == null) {
			mFavoriteList = new ArrayList<>();
		}
		if (mFavoriteList.contains(video)) {
			// Removes the first equal id; a request is sent only when the id was present.
			mFavoriteList.remove(video);
			helper.updateFavoriteVideo(video, false, new NetworkHelper.NetworkCallback() {
				@Override
				public void finish(JSONObject result) {

				}

				@Override
				public void error(String errorCode, String message) {

				}
			});
		}
	}

	/**
	 * Can add favorite
	 * @return Can do
	 */
	public boolean canFavorite() {
		// Caps the list at 50 ids; true before any list exists.
		return mFavoriteList == null || mFavoriteList.size() < 50;
	}

	/**
	 * Is in favorite
	 * @param video video id
	 * @return whether the video is in the favorite list
	 */
	public boolean isInFavorite(String video) {
		return mFavoriteList != null && mFavoriteList.contains(video);
	}

	public ArrayList<String> getFavoriteList() {
		if (mFavoriteList == null) {
			mFavoriteList = new ArrayList<>();
		}
		// Returns the live list, so changes made by callers alter the manager's state.
		return mFavoriteList;
	}
}
