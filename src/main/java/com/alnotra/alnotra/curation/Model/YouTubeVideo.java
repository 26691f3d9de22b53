/*
 * Holds one video's display data and statistics, built from JSON in either of two shapes. The
 * one-argument constructor reads an item whose video id sits under resourceId and whose other
 * fields sit at its top level. The two-argument constructor takes the id separately and reads
 * title, description and thumbnail from a snippet object. It then calls addVideoInfo, which can
 * also be called on its own to merge channel, upload date, duration and counts from snippet,
 * contentDetails and statistics. Fields whose source object is absent keep their earlier or
 * default values.
 */
package com.alnotra.alnotra.curation.Model;

import com.alnotra.alnotra.curation.Utils.AppDateUtils;

import java.util.Date;

import org.json.JSONObject;
import org.threeten.bp.Duration;

/**
 * YouTube動画情報
 */
public class YouTubeVideo implements Cloneable {
	private String mVideoId;
	private String mThumbnailUrl;		//	サムネイルの URL
	private String mTitle; 				//	タイトル
	private String mDescription; 		//	説明文
	private String mChannelName; 		//	チャンネル名
	private String mChannelId; 			//	チャンネルId
	private Date mUploadDate;			//	投稿日
	private Duration mVideoTime; 		//	再生時間
	private long mViewCount; 			//	閲覧数
	private long mGoodCount; 			//	いいね数
	private long mBadCount; 			//	嫌いな数

	/**
	 * JSON : video ID
	 * @param object : YouTube動画JSONdata
     */
	public YouTubeVideo(JSONObject object) {
		JSONObject pObject = object.optJSONObject("resourceId");
		if (null != pObject) {
			mVideoId = pObject.optString("videoId");
		}
		pObject = object.optJSONObject("thumbnails");
		if (null != pObject) {
			// The high-size thumbnail is preferred, then default, and the URL becomes an empty
			// string when neither exists. With no thumbnails object at all the URL stays null.
			JSONObject sizeObj = pObject.optJSONObject("high");
			if (null != sizeObj) {
				mThumbnailUrl = sizeObj.optString("url");
			} else {
				sizeObj = pObject.optJSONObject("default");
				mThumbnailUrl = (sizeObj == null) ? "" : sizeObj.optString("url", "");
			}
		}
		mTitle = object.optString("title");  	// title
		mDescription = object.optString("description");
		String publishedAt = object.optString("publishedAt", "");
		// An empty or missing publishedAt leaves the upload date null instead of being parsed.
		if (!publishedAt.equals("")) {
			mUploadDate = AppDateUtils.getDateFromString(publishedAt);		//	公開日時
		}
	}

	/**
	 * JSON : 動画詳細
	 * @param videoId : 動画Id
	 * @param object : JSON:Object
     */
	public YouTubeVideo(String videoId, JSONObject object) {
		JSONObject pObject;
		mVideoId = videoId;
		// isNull is true both for a missing key and for a JSON null, so this block runs only when
		// snippet has a real value.
		if (!object.isNull("snippet")) {
			pObject = object.optJSONObject("snippet");
			JSONObject thumbnails = pObject.optJSONObject("thumbnails");
			if (thumbnails != null) {
				// Same high-then-default thumbnail choice as in the other constructor.
				JSONObject sizeObj = thumbnails.optJSONObject("high");
				if (sizeObj != null) {
					mThumbnailUrl = sizeObj.optString("url");
				} else {
					sizeObj = thumbnails.optJSONObject("default");
					mThumbnailUrl = sizeObj.optString("url");
				}
			}
			mTitle = pObject.optString("title");
			mDescription = pObject.optString("description");
		}
		// Fills the remaining fields from the same object.
		addVideoInfo(object);
	}

	/**
	 * JSON JSON視聴時間、ソースチャネルのデータ
	 * @param object : JSON Object
     */
	public void addVideoInfo(JSONObject object) {
		JSONObject pObject;
		// Only the parts present in the object are applied, so calling this again with a partial
		// object keeps earlier values for the parts it lacks.
		if (!object.isNull("snippet")) {
			pObject = object.optJSONObject("snippet");
			mChannelName = pObject.optString("channelTitle");
			mChannelId = pObject.optString("channelId");
			String publishedAt = pObject.optString("publishedAt", "");
			if (!publishedAt.equals("")) {
				mUploadDate = AppDateUtils.getDateFromString(publishedAt);		//	公開日時
			}
		}
		if (!object.isNull("contentDetails")) {
			pObject = object.optJSONObject("contentDetails");
			String dateString = pObject.optString("duration", "");
			if (!dateString.equals("")) {
				// The duration is ISO-8601 text such as PT4M13S, which parses to 253 seconds; a
				// malformed value throws.
				mVideoTime = Duration.parse(dateString);	//	動画視聴時間
			}
		}
		if (!object.isNull("statistics")) {
			pObject = object.optJSONObject("statistics");
			// Counts arrive as strings and default to 0 when absent; a non-numeric value throws
			// NumberFormatException.
			mViewCount = Long.parseLong(pObject.optString("viewCount", "0"));	//	閲覧回数
			mGoodCount = Long.parseLong(pObject.optString("likeCount", "0"));		//	いいね!
			mBadCount = Long.parseLong(pObject.optString("dislikeCount", "0"));	//	嫌い!
		}
	}

	/**
	 *
	 * @return VideoId
	 */
	public String getVideoId() { return mVideoId; }

	/**
	 *
	 * @return サムネイルURL
	 */
	public String getThumbnailUrl() { return mThumbnailUrl; }

	/**
	 *
	 * @return 動画名
	 */
	public String getTitle() { return mTitle; }

	/**
	 *
	 * @return 説明文
	 */
	public String getDescription() { return mDescription; }

	/**
	 *
	 * @return チャンネル名
	 */
	public String getChannelName() { return mChannelName; }
	/**
	 *
	 * @return チャンネルId
	 */
	public String getChannelId() { return mChannelId; }

	/**
	 *
	 * @return 投稿日時
	 */
	public Date getUploadDate() { return mUploadDate; }

	/**
	 *
	 * @return 動画視聴時間
	 */
	public Duration getVideoTime() {
		return mVideoTime;
	}

	/**
	 *
	 * @return 閲覧数
	 */
	public long getViewCount() {
		return mViewCount;
	}

	/**
	 *
	 * @return いいね数
	 */
	public long getGoodCount() {
		return mGoodCount;
	}

	/**
	 *
	 * @return 嫌いな数
	 */
	public long getBadCount() {
		return mBadCount;
	}

	public boolean isPrivate() {
		// Matches only when both the exact placeholder title and the exact placeholder description
		// are present.
		return (mTitle != null && mTitle.equals("Private video") && mDescription != null && mDescription.equals("This video is private."));
	}

	@Override
	public YouTubeVideo clone() {
		YouTubeVideo video = null;
		try {
			// super.clone makes a shallow copy: the strings and the Duration are immutable, while
			// the Date object is shared with the original. Null is returned if cloning fails.
			video = (YouTubeVideo) super.clone();
		} catch (Exception e) {
			// Clone出来なかったので、nullを返します...
		}
		return  video;
	}
}
