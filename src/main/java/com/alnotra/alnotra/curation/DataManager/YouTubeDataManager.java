/*
 * Caches YouTube curation data in one process-wide instance: category names and order, playlists
 * by id and grouped by category, and a home list that maps video ids to playlist ids. The fetch
 * methods nest: fetchSpecificVideo calls fetchTopVideo, which loads categories through
 * fetchCategoriesWithFavorites and fetchCategories and then all playlists through
 * fetchAllPlayList. fetchPlayListVideos then loads one page of a playlist's videos and, when
 * asked, their details through addVideoInfo. Category and playlist lists go through the
 * application's NetworkHelper with string error codes, while playlist pages and video details use
 * the curation NetworkHelper in mNetworkHelper with NetworkErrorCuration ids. The getters return
 * the live collections, which stay null until their fetch has run, and sort reorders the category
 * lists in place.
 */
package com.alnotra.alnotra.curation.DataManager;

import android.util.Log;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.curation.Model.YouTubePlayList;
import com.alnotra.alnotra.curation.Model.YouTubeVideo;
import com.alnotra.alnotra.curation.Network.NetworkErrorCuration;
import com.alnotra.alnotra.curation.Network.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeDataManager {

    private static YouTubeDataManager manager = new YouTubeDataManager();

    /**
     * Category id to display name, rebuilt by fetchCategories.
     */
    private HashMap<Integer, String> mCategoryMapList;

    /**
     * Category id to its playlists, in response order until sort runs; holds the same playlist
     * objects as mPlayLists.
     */
    private HashMap<Integer, ArrayList<YouTubePlayList>> mCategoryLists;
    /**
     * Playlist id to playlist; fetchPlayListVideos adds pages to the objects stored here, and
     * setFavoriteList stores one under the key "favorite".
     */
    private HashMap<String, YouTubePlayList> mPlayLists;
    /**
     * Video id to playlist id in response order; a repeated video id keeps its first position but
     * takes the later playlist id.
     */
    private LinkedHashMap<String, String> mHomeVideoList;
    private boolean mHasCategory;

    /**
     * Category ids in response order, with 999999999 inserted right after the first one.
     */
    private ArrayList<Integer> mCategoryIdList;

    public static YouTubeDataManager getInstance() {
        return manager;
    }

    /**
     * Video ids listed here are left out when a playlist page is parsed.
     */
    private final ArrayList<String> mExclusionList = new ArrayList<>();

    /**
     * Curation-side helper used for playlist pages and video details; category and playlist lists
     * use the helper the caller passes in.
     */
    private NetworkHelper mNetworkHelper = NetworkHelper.getInstance();

    private YouTubeDataManager() {

    }

    // ---------------------------------------------------------------------
    // ----------------- Getters --------------------------------------
    // ---------------------------------------------------------------------


    public HashMap<Integer, String> getCategoryList() {
        return mCategoryMapList;
    }

    public ArrayList<Integer> getCategoryIdList() {
        return mCategoryIdList;
    }

    public HashMap<Integer, ArrayList<YouTubePlayList>> getCategoryLists() {
        return mCategoryLists;
    }

    public HashMap<String, YouTubePlayList> getPlayLists() {
        return mPlayLists;
    }

    /**
     * Null before the first playlist fetch or when the id is unknown.
     */
    public YouTubePlayList getPlayListFromId(String id) {
        if (mPlayLists != null && mPlayLists.containsKey(id)) {
            return mPlayLists.get(id);
        }
        return null;
    }

    public LinkedHashMap<String, String> getHomeVideoList() {
        return mHomeVideoList;
    }

    public boolean hasCategory() {
        return mHasCategory;
    }

    // ---------------------------------------------------------------------
    // ----------------- Fetch ------------------------------
    // ---------------------------------------------------------------------

    /**
     * Get category list with favorites
     *
     * @param activity   CustomActivity
     * @param isFavorites Show favorite
     * @param callback   NetworkCallback
     */
    public void fetchCategoriesWithFavorites(final CustomActivity activity, final boolean isFavorites, final com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback callback) {
        fetchCategories(activity.getNetworkHelper(), new com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback() {
            @Override
            public void finish(final JSONObject result) {
                if (result != null) {
                    // The check ensures at least one category was stored, so index 1 below exists.
                    if (mCategoryMapList != null && !mCategoryMapList.isEmpty()) {
                        if (isFavorites) {
                            // Index 1 holds the id fetchCategories inserted after the first
                            // category, so with isFavorites its fixed label is replaced by the
                            // localized favorites tab title.
                            mCategoryMapList.put(mCategoryIdList.get(1), activity.getBaseContext().getString(R.string.tab_favorite));
                        }
                    }
                    if (callback != null) {
                        callback.finish(result);
                    }
                } else {
                    if (callback != null) {
                        // A null result is reported with the same error code that fetchCategories
                        // uses.
                        callback.error("JSON_EXCEPTION", "json exception");
                    }
                }
            }

            @Override
            public void error(final String errorCode, final String message) {
                if (callback != null) {
                    callback.error(errorCode, message);
                }
            }
        });
    }

    /**
     * Get category list
     */
    public void fetchCategories(com.alnotra.alnotra.Network.NetworkHelper networkHelper, final com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback callback) {
        networkHelper.requestCategoryList(new com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                if (result != null) {
                    // Both collections are replaced whenever a result arrives, even if
                    // "categories" then turns out to be missing and an error follows.
                    mCategoryMapList = new HashMap<>();
                    mCategoryIdList = new ArrayList<>();
                    JSONArray categories = result.optJSONArray("categories");
                    if (categories != null) {
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject category = categories.optJSONObject(i);
                            Log.d("TAG", "category: " + category);
                            if (category != null) {
                                String name = category.optString("category_name");
                                // optInt and optString give 0 and "" for missing fields, so a
                                // category without an id is stored under 0.
                                int id = category.optInt("id");
                                mCategoryMapList.put(id, name);
                                mCategoryIdList.add(id);
                                // Example: ids 3 then 7 give the order [3, 999999999, 7]. The
                                // extra entry is skipped if the first array element is not an
                                // object.
                                if (i == 0) {
                                    mCategoryIdList.add(999999999);
                                    mCategoryMapList.put(999999999, "お気に入り");
                                }
                            }
                        }
                        if (callback != null) {
                            callback.finish(result);
                        }
                        // The return keeps the error callback below from also running.
                        return;
                    }
                }
                if (callback != null) {
                    callback.error("JSON_EXCEPTION", "json exception");
                }
            }

            @Override
            public void error(final String errorCode, final String message) {
                Log.d("TAG", "error");
                if (callback != null) {
                    callback.error(errorCode, message);
                }
            }
        });
    }

    /**
     * Get video list
     *
     * @param playList       YouTubePlayList
     * @param pageToken      String
     * @param maxResults     int
     * @param needFetchInfo  bool
     * @param callback NetworkCallback
     */
    public void fetchPlayListVideos(final YouTubePlayList playList, final String pageToken, final int maxResults, final boolean needFetchInfo, final NetworkHelper.NetworkCallback callback) {
        // Without a target video id the selected position is left at 0.
        fetchPlayListVideos((YouTubePlayList) playList, null, pageToken, maxResults, needFetchInfo, callback);
    }

    /**
     * Get video list
     *
     * @param playList    YouTubePlayList
     * @param videoId     String
     * @param pageToken   String
     * @param maxResults  int
     * @param needFetchInfo bool
     * @param callback    NetworkCallback
     */
    public void fetchPlayListVideos(final YouTubePlayList playList, final String videoId, final String pageToken, final int maxResults, final boolean needFetchInfo, final NetworkHelper.NetworkCallback callback) {
        mNetworkHelper.requestPlayListVideos(playList.getId(), pageToken, maxResults, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                Log.d("TAG", "result: " + result.toString());

                // An existing cached entry with this id receives the new page, so a caller holding
                // a different object with the same id does not see it; otherwise the given
                // playlist is stored.
                YouTubePlayList play = playList;
                if (mPlayLists == null) {
                    mPlayLists = new HashMap<>();
                    mPlayLists.put(playList.getId(), play);
                } else if (!mPlayLists.isEmpty() && mPlayLists.get(playList.getId()) != null) {
                    play = mPlayLists.get(playList.getId());
                } else {
                    mPlayLists.put(playList.getId(), play);
                }

                if (!result.isNull("items")) {
                    JSONArray items = result.optJSONArray("items");
                    Log.d("TAG", "items: " + items.length());


                    int input = 0;
                    ArrayList<YouTubeVideo> videos = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null && !item.isNull("snippet")) {
                            JSONObject snippet = item.optJSONObject("snippet");
                            final YouTubeVideo video = new YouTubeVideo(snippet);
                            // Excluded and private videos are dropped, and input becomes the
                            // target's index among the kept videos of this page. Example: items A
                            // (private), B, C with target C give videos [B, C] and input 1.
                            if (!mExclusionList.contains(video.getVideoId()) && !video.isPrivate()) {
                                if (videoId != null && videoId.equals(video.getVideoId())) {
                                    input = videos.size();
                                }
                                videos.add(video);
                            }
                            Log.d("TAG", "video: " + video.getTitle());
                        }
                    }
                    // With nothing kept, the playlist is only registered in mPlayLists and an
                    // error is reported.
                    if (videos.size() == 0) {
                        if (callback != null) {
                            callback.error(NetworkErrorCuration.Id.JSON_EXCEPTION, "no videos");
                        }
                        return;
                    }

                    play.addVideos(videos);
                    // The update date is the newest upload date in this page only.
                    play.setUpdateDate(getLatestVideo(videos).getUploadDate());
                    play.setSelectedVideoPos(input);

                    if (!result.isNull("pageInfo")) {
                        JSONObject pageInfo = result.optJSONObject("pageInfo");
                        if (!pageInfo.isNull("totalResults")) {
                            play.setVideoCount(pageInfo.optInt("totalResults"));
                        }
                    }

                    // A missing token marks the last page by clearing any earlier token.
                    if (!result.isNull("nextPageToken")) {
                        final String token = result.optString("nextPageToken");
                        play.setNextPageToken(token);
                    } else {
                        play.setNextPageToken(null);
                    }

                    // When details are requested, the callback runs from addVideoInfo and receives
                    // the details response instead of this page's result.
                    if (needFetchInfo) {
                        addVideoInfo(videos, callback);
                    } else {
                        if (callback != null) {
                            callback.finish(result);
                        }
                    }
                    return;
                }
                if (callback != null) {
                    callback.error(NetworkErrorCuration.Id.JSON_EXCEPTION, "json exception");
                }
            }

            @Override
            public void error(final NetworkErrorCuration.Id errorCode, final String message) {
                Log.d("TAG", "error");
                if (callback != null) {
                    callback.error(errorCode, message);
                }
            }
        });
    }

    /**
     * Needs a non-empty list, which the size check in fetchPlayListVideos guarantees; on equal
     * dates the earlier video wins because after is strict.
     */
    private YouTubeVideo getLatestVideo(ArrayList<YouTubeVideo> videos) {
        YouTubeVideo video = videos.get(0);
        Date date = video.getUploadDate();
        for (YouTubeVideo video1 : videos) {
            if (video1.getUploadDate().after(date)) {
                video = video1;
                date = video1.getUploadDate();
            }
        }
        return video;
    }

    /**
     * Add video details to the videos
     *
     * @param videos   ArrayList
     * @param callback NetworkCallback
     */
    public void addVideoInfo(final ArrayList<YouTubeVideo> videos, final NetworkHelper.NetworkCallback callback) {
        // Ids are sent in list order, as getVideoIdList keeps it.
        mNetworkHelper.requestVideos(getVideoIdList(videos), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                Log.d("TAG", "result: " + result.toString());
                if (!result.isNull("items")) {
                    JSONArray items = result.optJSONArray("items");
                    Log.d("TAG", "items: " + items.length());
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject detail = items.optJSONObject(i);
                        // Details are matched to videos by position, not by id, so the response
                        // must list items in the requested order.
                        YouTubeVideo video = videos.get(i);
                        video.addVideoInfo(detail);
                    }
                    if (callback != null) {
                        callback.finish(result);
                    }
                    return;
                }
                if (callback != null) {
                    callback.error(NetworkErrorCuration.Id.JSON_EXCEPTION, "json exception");
                }
            }

            @Override
            public void error(final NetworkErrorCuration.Id errorCode, final String message) {
                Log.d("TAG", "error");
                if (callback != null) {
                    callback.error(errorCode, message);
                }
            }
        });
    }

    /**
     * Fetch all play list
     *
     * @param helper   NetworkHelper
     * @param callback NetworkCallback
     */
    public void fetchAllPlayList(final com.alnotra.alnotra.Network.NetworkHelper helper, final com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback callback) {
        // Both maps are emptied before the request, so readers see empty maps while it runs and
        // after an error.
        mCategoryLists = new HashMap<>();
        mPlayLists = new HashMap<>();
        helper.requestAllVideoList(new com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback() {
            @Override
            public void finish(final JSONObject result) {
                Log.d("TAG", "result: " + result.toString());
                if (!result.isNull("videos")) {
                    JSONArray videos = result.optJSONArray("videos");
                    Log.d("TAG", "values: " + videos.toString());
                    for (int i = 0; i < videos.length(); i++) {
                        final JSONObject video = videos.optJSONObject(i);
                        Log.d("TAG", "array: " + video.toString());

                        // i passes the playlist's position in the response.
                        YouTubePlayList playList = new YouTubePlayList(video, i);

                        Log.d("TAG", "playList: " + playList.getId() + ", category: " + playList.getCategoryName() + ", title: " + playList.getTitle());

                        mPlayLists.put(playList.getId(), playList);

                        ArrayList<YouTubePlayList> categoryList;
                        if (mCategoryLists.containsKey(playList.getCategoryId())) {
                            categoryList = mCategoryLists.get(playList.getCategoryId());
                        } else {
                            categoryList = new ArrayList<>();
                            mCategoryLists.put(playList.getCategoryId(), categoryList);
                        }
                        // Adds the object just stored, so each playlist is shared between the two
                        // maps; a repeated id replaces the earlier entry in mPlayLists, but both
                        // stay in their category lists.
                        categoryList.add(mPlayLists.get(playList.getId()));
                    }
                    if (callback != null) {
                        callback.finish(result);
                    }
                } else if (callback != null) {
                    callback.error("JSON_EXCEPTION", "json exception");
                }
            }

            @Override
            public void error(final String errorCode, final String message) {
                callback.error(errorCode, message);
            }
        });
    }

    /**
     * Sort list
     *
     * @param type SortType
     */
    public void sort(SortType type) {
        // Before fetchAllPlayList has run the map is null, and a null type fails at the switch;
        // either exception is caught and printed, and nothing is sorted.
        try {
            Comparator<YouTubePlayList> comparator;
            switch (type) {
                case Date:
                    comparator = new DateComparator();
                    break;
                case Index:
                    comparator = new IndexComparator();
                    break;
                case VideoCount:
                    comparator = new VideoCountComparator();
                    break;
                default:
                    comparator = new IndexComparator();
                    break;
            }
            // Each category's list is sorted in place, so lists already handed out by
            // getCategoryLists change order.
            for (ArrayList<YouTubePlayList> playLists : mCategoryLists.values()) {
                Collections.sort(playLists, comparator);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum SortType {
        Index,
        Date,
        VideoCount
    }

    /**
     * Ascending by getSort; null playlists sort first.
     */
    public class IndexComparator implements Comparator<YouTubePlayList> {

        @Override
        public int compare(YouTubePlayList lhs, YouTubePlayList rhs) {
            if (lhs == null || rhs == null) {
                return lhs == null ? (rhs == null ? 0 : -1) : 1;
            }
            return Integer.compare(lhs.getSort(), rhs.getSort());
        }
    }

    /**
     * Newest update date first; null playlists or missing dates sort first. Example: an lhs older
     * than rhs makes r.compareTo(l) positive, which places lhs after rhs.
     */
    public class DateComparator implements Comparator<YouTubePlayList> {

        @Override
        public int compare(YouTubePlayList lhs, YouTubePlayList rhs) {
            Date l = lhs == null ? null : lhs.getUpdateDate();
            Date r = rhs == null ? null : rhs.getUpdateDate();
            if (l == null || r == null) {
                return l == null ? (r == null ? 0 : -1) : 1;
            }
            return r.compareTo(l);
        }
    }

    /**
     * Highest video count first; null playlists sort first.
     */
    public class VideoCountComparator implements Comparator<YouTubePlayList> {

        @Override
        public int compare(YouTubePlayList lhs, YouTubePlayList rhs) {
            if (lhs == null || rhs == null) {
                return lhs == null ? (rhs == null ? 0 : -1) : 1;
            }
            return rhs.getVideoCount() > lhs.getVideoCount() ? 1 : lhs.getVideoCount() > rhs.getVideoCount() ? -1 : 0;
        }
    }

    /**
     * Keeps the order of the videos, which addVideoInfo uses to match details back.
     */
    private ArrayList<String> getVideoIdList(ArrayList<YouTubeVideo> videos) {
        ArrayList<String> videoIds = new ArrayList<>();
        for (YouTubeVideo video : videos) {
            videoIds.add(video.getVideoId());
        }
        return videoIds;
    }

    /**
     * Ignored until a playlist map exists; fetchAllPlayList replaces the map and drops this entry,
     * so it must be set again after each such fetch.
     */
    public void setFavoriteList(YouTubePlayList favoriteList) {
        if (mPlayLists == null) {
            return;
        }

        mPlayLists.put("favorite", favoriteList);
    }

    public void setHomeVideoList(JSONObject result) {
        Log.d("TAG", "result: " + result.toString());

        // Replaced on every call, so earlier entries are lost; with no "videos" array it stays
        // empty.
        mHomeVideoList = new LinkedHashMap<>();

        // A missing has_category reads as 0, so mHasCategory is true only for exactly 1.
        final int hasCat = result.optInt("has_category");

        mHasCategory = hasCat == 1;

        JSONArray values = result.optJSONArray("videos");
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                JSONObject v = values.optJSONObject(i);
                String videoId = v.optString("video_id");
                String playListId = v.optString("playlist_id");
                mHomeVideoList.put(videoId, playListId);
            }
        }
    }


    //-------------------------------------------------------------------------------------------------------------
    //----------------------------------------------fetch TopStudyVideo-----------------------------------------------
    //-------------------------------------------------------------------------------------------------------------

    /**
    * Get home video data
    *
    */
    public void fetchTopVideo(final CustomActivity customActivity, final com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback callback) {
        // Passing false keeps the fixed label set by fetchCategories. The category result is
        // discarded, and the callback gets the all-playlist result.
        fetchCategoriesWithFavorites(customActivity, false, new com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                fetchAllPlayList(customActivity.getNetworkHelper(), callback);
            }

            @Override
            public void error(String errorCode, String message) {
                callback.error(errorCode, message);
            }
        });
    }

    //-------------------------------------------------------------------------------------------------------------
    //----------------------------------------------fetch SpecificVideo-----------------------------------------------
    //-------------------------------------------------------------------------------------------------------------

    public void fetchSpecificVideo(final CustomActivity customActivity, final String playlistId, final String videoId, final SpecificStudyVideoCallback callback) {
        fetchTopVideo(customActivity, new com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // Checked only after categories and playlists have loaded.
                if (playlistId == null) {
                    callback.error();
                    return;
                }
                YouTubePlayList playList;
                // A playlist missing from the cache is built from JSON holding only its id, and
                // fetchPlayListVideos then stores it in mPlayLists.
                YouTubePlayList youTubePlayList = YouTubeDataManager.this.getPlayListFromId(playlistId);
                if (youTubePlayList == null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("playlist_id", playlistId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    playList = new YouTubePlayList(obj);
                } else {
                    playList = YouTubeDataManager.getInstance().getPlayListFromId(playlistId);
                }
                // Loads the first page of up to 50 videos with details and selects videoId's
                // position; error codes are dropped because the callback's error takes none.
                YouTubeDataManager.this.fetchPlayListVideos(playList, videoId, null, 50, true, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        callback.finish(playList);
                    }

                    @Override
                    public void error(NetworkErrorCuration.Id errorCode, String message) {
                        callback.error();
                    }
                });
            }

            @Override
            public void error(String errorCode, String message) {
                callback.error();
            }
        });
    }

}
