/*
 * Holds one playlist's metadata, read from a JSON row, together with the videos loaded for it page
 * by page. The video list starts as null; setVideos replaces it and addVideos appends to it. The
 * next-page token decides, through hasNext, whether another page can be fetched. The category name
 * is resolved through the shared YouTubeDataManager rather than taken from the stored JSON value.
 * clone gives a copy with its own list of cloned videos, but only once videos are loaded.
 */
package com.alnotra.alnotra.curation.Model;

import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * YouTube 動画リスト
 */
public class YouTubePlayList implements Cloneable {
	private int mCategoryId;
	private int mIndex; 		//  プレイリスト取得後に付与されるindex
	private int mSort;			// アプリDBのsortカラム
	private String mId;
	private String mTitle;
	private String mDescription;
	private String mChannelName;
	private String mRemarks;
	private String mCategoryName;
	private int mVideoCount;
	private String mNextPageToken;
	private ArrayList<YouTubeVideo> mVideos;
	private Date mUpdateDate;				//	最終更新日時

	/**
	 * プレイリスト別の選択中の動画位置
	 */
	private int mSelectedVideoPos = 0;

	/**
	 * Missing keys give empty strings and zero ints through optString and optInt; the index
	 * defaults to 0 and no videos are attached.
	 */
	public YouTubePlayList(JSONObject object) {
		mIndex = 0;
		mId = object.optString("playlist_id");
		mCategoryId = object.optInt("category_id");
		mCategoryName = object.optString("category_name");
		mTitle = object.optString("title");
		mDescription = object.optString("explanatory_text");
		mChannelName = object.optString("channel_name");
		mRemarks = object.optString("remarks");
		mSort = object.optInt("sort");
		mVideos = null;
	}

	/**
	 * Same parsing as above, with the index given by the caller.
	 */
	public YouTubePlayList(JSONObject object, int index) {
		mIndex = index;
		mId = object.optString("playlist_id");
		mCategoryId = object.optInt("category_id");
		mCategoryName = object.optString("category_name");
		mTitle = object.optString("title");
		mDescription = object.optString("explanatory_text");
		mChannelName = object.optString("channel_name");
		mRemarks = object.optString("remarks");
		mSort = object.optInt("sort");
		mVideos = null;
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * @return 付番(アプリDBの順番)
	 */
	public int getSort() {
		return mSort;
	}

	/**
	 *
	 * @return プレイリストId
	 */
	public String getId() { return mId; }
	/**
	 *
	 * @return プレイリスト名
	 */
	public String getTitle() {
		return mTitle;
	}
	/**
	 *
	 * @return カテゴリ名
	 */
	public String getCategoryName() {
		// Looks the name up by category id in the manager's current category list; the stored
		// mCategoryName is not used here.
		return YouTubeDataManager.getInstance().getCategoryList().get(mCategoryId);
	}
	/**
	 *
	 * @return カテゴリID
	 */
	public int getCategoryId() {
		return mCategoryId;
	}
	/**
	 *
	 * @return チャンネル名
	 */
	public String getChannelName() {
		return mChannelName;
	}
	/**
	 *
	 * @return このプレイリストに含まれる全ての動画
	 */
	public ArrayList<YouTubeVideo> getVideos() {
		// Null until videos are set or added. The live list is returned, so changes the caller
		// makes affect this playlist.
		return mVideos;
	}
	/**
	 *
	 * @return 次のページトークン
	 */
	public String getNextPageToken() {
		return mNextPageToken;
	}

	/**
	 * 次のページのトークンをセットする
	 * @param mNextPageToken : ページトークン
	 */
	public void setNextPageToken(String mNextPageToken) {
		this.mNextPageToken = mNextPageToken;
	}

	/**
	 * 全ての動画をセットする
	 * @param mVideos : 動画リスト
	 */
	public void setVideos(ArrayList<YouTubeVideo> mVideos) {
		this.mVideos = mVideos;
	}

	/**
	 *
	 * @return 動画数
	 */
	public int getVideoCount() {
		return mVideoCount;
	}

	/**
	 *動画数をセットする
	 * @param mVideoCount : 動画数
	 */
	public void setVideoCount(int mVideoCount) {
		this.mVideoCount = mVideoCount;
	}

	/**
	 *
	 * @return プレイリストの説明文
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * 動画リストを追加して結合する
	 * @param videos : 動画リスト
	 */
	public void addVideos(ArrayList<YouTubeVideo> videos) {
		// Appends to the existing list in place. When no list exists yet, the given list itself is
		// adopted, so later appends also grow the caller's list.
		if (null != mVideos) {
			mVideos.addAll(videos);
		} else {
			mVideos = videos;
		}
	}

	/**
	 * 次のページトークンがあるかチェックする
	 * @return true:あり/ false:なし
	 */
	public boolean hasNext() {
		// Any non-null token, even an empty one, counts as another page.
		return (mNextPageToken != null);
	}

	/**
	 * プレイリスト更新日時を取得する
	 * @return 更新日時
     */
	public Date getUpdateDate() {
		return mUpdateDate;
	}

	/**
	 * プレイリスト更新日時をセットする
	 * @param updateDate : 更新日時
     */
	public void setUpdateDate(Date updateDate) {
		mUpdateDate = updateDate;
	}

	/**
	 * 動画再生位置を取得する
	 * @return 再生位置
     */
	public int getSelectedVideoPos() {
		return mSelectedVideoPos;
	}

	/**
	 * 動画再生位置をセットする
	 * @param selectedVideoPos : 再生位置
     */
	public void setSelectedVideoPos(int selectedVideoPos) {
		mSelectedVideoPos = selectedVideoPos;
	}

	@Override
	public YouTubePlayList clone() {
		// Returns null when no videos are loaded, so only a playlist that has a video list can be
		// cloned.
		ArrayList<YouTubeVideo> videos = cloneVideoList();
		if (videos == null) {
			return null;
		}
		YouTubePlayList list = null;
		try {
			// super.clone copies the fields shallowly, so the Date and the strings are shared;
			// only the video list is replaced with the separate copy.
			list = (YouTubePlayList) super.clone();
		} catch (Exception e) {
			// Clone出来なかったので、nullを返します...
			return null;
		}
		list.setVideos(videos);
		return list;
	}

	private ArrayList<YouTubeVideo> cloneVideoList() {
		if (getVideos() == null) {
			return null;
		}
		ArrayList<YouTubeVideo> array = new ArrayList<>();
		for (YouTubeVideo video : getVideos()) {
			// Each video is cloned one by one, so the copy's list and its entries are separate
			// from the original's.
			array.add(video.clone());
		}
		return array;
	}
}
