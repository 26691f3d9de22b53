/*
 * Reuses PlayListFragment's video list to show the user's favorite videos as one built playlist
 * with the id "favorite". A logged-in user first downloads the favorite ids through
 * FavoriteDataManager; otherwise the ids already stored there are shown. setFavoriteList wraps
 * them in a new YouTubePlayList for the adapter, and fetch then requests details for every
 * favorite id and fills that playlist on the UI thread before passing it to YouTubeDataManager.
 * Swipe refresh repeats the download, and resume fetches again when the count shown differs from
 * the number of stored favorites.
 */
package com.alnotra.alnotra.curation.Main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.curation.DataManager.FavoriteDataManager;
import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;
import com.alnotra.alnotra.curation.Model.YouTubePlayList;
import com.alnotra.alnotra.curation.Model.YouTubeVideo;
import com.alnotra.alnotra.curation.Network.NetworkErrorCuration;
import com.alnotra.alnotra.curation.Video.PlayListFragment;
import com.alnotra.alnotra.curation.Video.VideoPlayerFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListFragment extends PlayListFragment {

    private YouTubePlayList mFavoritePlayList;
    FavoriteDataManager mFavoriteDataManager;

    @Override
    public View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_list, container, false);
        mInflater = inflater;
        mYouTubeDataManager = YouTubeDataManager.getInstance();
        mFavoriteDataManager = FavoriteDataManager.getInstance();

        mSelectedPosition = -1;

        mListView = view.findViewById(R.id.listView);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        mAdapter = new VideoListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position is passed unchanged as the video's position, with the adapter's
                // playlist id.
                if (mAdapter.getItem(position) != null) {
                    // 즐겨찾기 재생목록의 동영상을 선택할 경우 동영상 보기 Fragment를 띄움
                    VideoPlayerFragment fragment = new VideoPlayerFragment();
                    fragment.setArguments(VideoPlayerFragment.createArguments(mAdapter.getItem(position).getVideoId(), mAdapter.getPlayListId(), position));
                    showFragment(fragment, view, false);
                }
            }
        });

        //로그인이 된 경우 서버에서 즐겨찾기 목록을 가져옴
        if (NetworkHelper.isUserLoggedIn()) {
            fetchFavoriteList();
            //로그인이 되지 않았을 경우 저장된 즐겨찾기 목록을 설정
        } else {
            setFavoriteList();
        }

        // Refresh always downloads the list again, whatever the login state.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFavoriteList();
            }
        });

        setSwipeLayoutParams();

        return view;
    }

    // SwipeRefresh의 top margin을 0으로 설정
    private void setSwipeLayoutParams() {
        if(mSwipeRefreshLayout.getLayoutParams() == null) {
            setSwipeLayoutParams();
        } else {
            // The existing params are changed in place, before the view is returned and laid out.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSwipeRefreshLayout.getLayoutParams();
            params.topMargin = 0;
        }
    }

    @Override
    protected void initActionBar(ViewGroup actionbarLayout) {
        super.initActionBar(actionbarLayout);

        // Keeps the inherited action bar setup, then hides it.
        hideActionBar(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TAG", "onResume: FavoriteListFragment");

        reload();
    }

    @Override
    public void reload() {
        super.reload();

        // Fetches only when no refresh is running, all parts exist, and counts differ: a playlist
        // showing 3 videos against 4 stored favorites starts a fetch.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing() && mFavoriteDataManager.getFavoriteList() != null && mAdapter != null && mAdapter.getPlayList() != null && mAdapter.getPlayList().getVideoCount() != mFavoriteDataManager.getFavoriteList().size()) {
            fetch();
        }
    }

    //즐겨찾기 목록 최상단으로 이동
    @Override
    public void scrollToTop() {
        super.scrollToTop();
        mListView.smoothScrollToPosition(0);
    }

    //즐겨찾기 목록 설정
    private void setFavoriteList() {
        JSONObject playListJson = new JSONObject();

        try {
            playListJson.put("playlist_id", "favorite");
            playListJson.put("explanatory_text", getString(R.string.favorite_description));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mFavoritePlayList = new YouTubePlayList(playListJson);
        // The count is at least 1: no favorites gives 1, three give 3. fetch later replaces it
        // with the number of videos returned.
        mFavoritePlayList.setVideoCount(mFavoriteDataManager.getFavoriteList().size() == 0 ? 1 : mFavoriteDataManager.getFavoriteList().size());

        // Each call hands the adapter a new playlist object, so earlier videos are not on it until
        // fetch fills it.
        mAdapter.setPlayList(mFavoritePlayList);
    }

    //서버에서 즐겨찾기 목록을 가져옴
    private void fetchFavoriteList() {
        // The request needs the custom activity's network helper; without an activity the spinner
        // is not started.
        if (getCustomActivity() == null || getActivity() == null)
            return;

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        mFavoriteDataManager.fetchFavoriteList(getCustomActivity().getNetworkHelper(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // getString in setFavoriteList throws on a fragment that is no longer attached, so
                // a late reply is dropped.
                if (!isAdded()) {
                    return;
                }
                // The spinner started above stays on until fetch's callback stops it.
                setFavoriteList();
                fetch();
            }

            @Override
            public void error(String errorCode, String message) {
                if (!isAdded()) {
                    return;
                }
                // On error the list the manager already holds is shown and no video details are
                // requested.
                setFavoriteList();

                if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    //서버에서 즐겨찾기 목록을 이용한 동영상 정보를 가져옴
    @Override
    protected void fetch() {
        // The adapter's videos are cleared before the request goes out.
        mAdapter.clearVideos();
        mNetworkHelper.requestVideos(mFavoriteDataManager.getFavoriteList(), new com.alnotra.alnotra.curation.Network.NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // A missing or JSON-null items field ends the callback with nothing changed on
                // screen.
                if (jsonObject.isNull("items")) {
                    return;
                }

                final ArrayList<YouTubeVideo> videos = new ArrayList<YouTubeVideo>();

                JSONArray array = jsonObject.optJSONArray("items");
                Log.d("TAG", "items: " + array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    // An item without an id gets an empty string.
                    String id = item.optString("id", "");
                    videos.add(new YouTubeVideo(id, item));
                }

                // The video list is built on the callback's thread; only the playlist update and
                // the view work run on the UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFavoritePlayList.setVideos(videos);
                            // The count becomes the number of items returned: 4 ids but 3 items
                            // gives 3, so the next reload sees 3 against 4 and fetches again.
                            mFavoritePlayList.setVideoCount(videos.size());
                            mAdapter.notifyDataSetChanged();
                            mListView.invalidateViews();

                            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }

                            // The filled playlist is handed to the shared YouTubeDataManager after
                            // the list is redrawn.
                            YouTubeDataManager.getInstance().setFavoriteList(mFavoritePlayList);
                        }
                    });
                }
            }

            @Override
            public void error(NetworkErrorCuration.Id errorId, String message) {
                // On error only the refresh spinner stops, as on the playlist screen.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        });
    }
}
