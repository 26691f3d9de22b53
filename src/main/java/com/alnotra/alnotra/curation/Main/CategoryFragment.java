/*
 * Shows one category's playlists as list rows, each with up to three video previews, and opens a
 * playlist or a video screen on tap. The category id and an optional color resource arrive in the
 * arguments bundle, and onCreateView looks the id up in the category map of the shared
 * YouTubeDataManager and hands that list to the adapter. Each row loads its videos lazily: a
 * playlist whose video list is null gets an empty list, a request goes out, and the row redraws
 * from the manager when the callback runs on the UI thread. Pull-to-refresh and reload both set
 * every playlist's videos back to null, so the next bind of each row fetches again.
 */
package com.alnotra.alnotra.curation.Main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.curation.BaseFragment;
import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;
import com.alnotra.alnotra.curation.Model.YouTubePlayList;
import com.alnotra.alnotra.curation.Model.YouTubeVideo;
import com.alnotra.alnotra.curation.Network.NetworkErrorCuration;
import com.alnotra.alnotra.curation.Network.NetworkHelper;
import com.alnotra.alnotra.curation.Utils.AppDateUtils;
import com.alnotra.alnotra.curation.Video.PlayListFragment;
import com.alnotra.alnotra.curation.Video.VideoPlayerFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class CategoryFragment extends BaseFragment {

    /**
     * Holds the category id as an int, which is the key into the manager's category map.
     */
    private static final String ARGS_CATEGORY_ID = "name";
    private static final String ARGS_COLOR = "color";

    private YouTubeDataManager mYouTubeDataManager;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private View mNoDataView;

    private ListAdapter mAdapter;

    private LayoutInflater mInflater;

    /**
     * Color resource id from the arguments, 0 when absent; passed on to PlayListFragment when a
     * row is tapped.
     */
    private int mColor;

    /**
     * Builds the bundle that onCreateView reads: name is the category key and color is a color
     * resource id, where 0 keeps the default accent.
     */
    public static Bundle createArguments(int name, int color) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_CATEGORY_ID, name);
        bundle.putInt(ARGS_COLOR, color);
        return bundle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the inner adapter can inflate rows with the same inflater.
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        mYouTubeDataManager = YouTubeDataManager.getInstance();

        mNoDataView = view.findViewById(R.id.noDataView);
        mListView = view.findViewById(R.id.listView);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);
        // The default accent is set first and replaced below only when a non-zero color argument
        // is given.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        Bundle arguments = getArguments();

        //동영상 카테고리 목록 설정
        if (arguments != null) {
            mColor = arguments.getInt(ARGS_COLOR, 0);
            if (mColor != 0)
                mSwipeRefreshLayout.setColorSchemeResources(mColor);
            int name = arguments.getInt(ARGS_CATEGORY_ID);
            // A null map or an absent key leaves the adapter without a list, so getCount is 0 and
            // only the no-data view shows. The adapter keeps the list reference it is given, so
            // clearVideoData later works on those same playlist objects.
            if (mYouTubeDataManager.getCategoryLists() != null && mYouTubeDataManager.getCategoryLists().containsKey(name)) {
                Log.d("TAG", "CategoryFragment setPlayLists");
                mAdapter.setPlayLists(mYouTubeDataManager.getCategoryLists().get(name));
                // The no-data view also shows for a category whose list exists but is empty.
                mNoDataView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            } else {
                mNoDataView.setVisibility(View.VISIBLE);
            }
        }
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("TAG", "CategoryFragment setOnRefreshListener");
                // Clearing every playlist's videos makes each visible row fetch again on its next
                // bind. In this class the spinner stops when the row at position 0 finishes its
                // fetch, or at once when there are no rows.
                mAdapter.clearVideoData();
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
                if (mAdapter.getCount() == 0) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        //재생목록 보기 Fragment로 넘어감
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemViewType always returns VIEW_TYPE_PLAYLIST here, so every tap takes the
                // else branch, which opens the playlist screen with the row's playlist id and this
                // category's color.
                if (mAdapter.getItemViewType(position) == ListAdapter.VIEW_TYPE_PR && getActivity() != null) {
                    NetworkHelper.showAlnoTraApp(getActivity());
                } else {
                    PlayListFragment fragment = new PlayListFragment();
                    fragment.setArguments(PlayListFragment.createArguments(mAdapter.getItem(position).getId(), mColor));
                    showFragment(fragment, view, false);
                }
            }
        });

        return view;
    }

    @Override
    public void reload() {
        super.reload();
        Log.d("TAG", "CategoryFragment reload");
        // The fields are null before onCreateView runs, so a reload that comes earlier does
        // nothing. runOnUiThread runs the block at once on the UI thread and posts it from any
        // other thread.
        if (getActivity() != null && mAdapter != null && mListView != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.clearVideoData();
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                }
            });
        }
    }

    @Override
    public void invalidate() {
        Log.d("TAG", "CategoryFragment invalidate");
        // Unlike reload, the videos are kept, so rows redraw from data already loaded without new
        // requests.
        if (getActivity() != null && mAdapter != null && mListView != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                }
            });
        }
    }

    @Override
    public void scrollToTop() {
        if (mListView != null) {
            mListView.smoothScrollToPosition(0);
        }
    }

    /**
     * One row per playlist. getItemId returns the position itself, and getItem uses that id as the
     * list index.
     */
    public class ListAdapter extends BaseAdapter {

        public static final int VIEW_TYPE_PLAYLIST = 0;
        public static final int VIEW_TYPE_PR = 1;
        /**
         * Null until setPlayLists runs; getCount is then 0 and getItem returns null.
         */
        private ArrayList<YouTubePlayList> mPlayLists;

        public void setPlayLists(ArrayList<YouTubePlayList> playLists) {
            mPlayLists = playLists;
        }

        @Override
        public int getViewTypeCount() {
            // A single view type matches getItemViewType, which returns VIEW_TYPE_PLAYLIST for
            // every position.
            return 1;
        }

        @Override
        public int getCount() {
            return mPlayLists != null ? mPlayLists.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_PLAYLIST;
        }

        @Override
        public YouTubePlayList getItem(int position) {
            // Position 2 gives id 2, which gives mPlayLists.get(2).
            return mPlayLists != null ? mPlayLists.get((int) getItemId(position)) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == VIEW_TYPE_PR) {
                return getPrView(convertView, parent);
            }

            // ViewHolder 패턴
            // 리스트의 row를 구성
            final ViewHolder holder;
            if (convertView == null) { // row를 새로 구성해야 하는 경우
                convertView = mInflater.inflate(R.layout.list_playlist, parent, false); // row의 구성을 담당하는 view를 생성
                holder = new ViewHolder(); // holder 객체 생성
                holder.titleTextView = convertView.findViewById(R.id.textView_title);
                holder.countTextView = convertView.findViewById(R.id.textView_count);

                // Three preview slots in a fixed order; setVideoViews addresses them by index 0 to
                // 2.
                holder.videoViews = new ArrayList<>();
                holder.videoViews.add(convertView.findViewById(R.id.item_video_1));
                holder.videoViews.add(convertView.findViewById(R.id.item_video_2));
                holder.videoViews.add(convertView.findViewById(R.id.item_video_3));

                convertView.setTag(holder); // row view에 holder 객체를 태그
            } else { // convertView를 재활용할 수 있는 경우
                holder = (ViewHolder) convertView.getTag(); // row view에 붙어있는 holder 객체를 사용
            }

            // 실제 데이터(가변데이터)를 View에 표시할 때 부모 엑티비티에서 리스트 아이템에 대응하는 객체를 참조하여,
            // 객체의 필드를 읽어들여서 View를 구성한다.
            final YouTubePlayList playList = getItem(position);
            // Records which playlist this row view now shows. The async callback compares against
            // it, so a view recycled for another row is not drawn over with the old playlist's
            // videos.
            holder.playList = playList;

            if (playList != null) {
                // An empty title shows the common error text instead.
                holder.titleTextView.setText(playList.getTitle().equals("") ? getString(R.string.common_error) : playList.getTitle());
                // The loading text stays until the fetch callback sets the count; in the cached
                // branch below it is replaced at once.
                holder.countTextView.setText(R.string.common_loading);

                if (getActivity() != null) {
                    // Null videos means not yet fetched. The empty list set here marks the fetch
                    // as started, so a rebind while it is pending takes the else branch instead of
                    // sending a second request, and drawing the empty list hides all three slots.
                    if (playList.getVideos() == null) {
                        playList.setVideos(new ArrayList<YouTubeVideo>());
                        setVideoViews(holder.videoViews, playList);
                        mYouTubeDataManager.fetchPlayListVideos(playList, null, 5, true, new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(JSONObject jsonObject) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the view now belongs to another playlist nothing
                                            // is drawn; the loaded videos stay in the manager and
                                            // show when that row binds again through the else
                                            // branch.
                                            if (holder.playList == playList) {
                                                setVideoViews(holder.videoViews, mYouTubeDataManager.getPlayListFromId(playList.getId()));
                                                holder.countTextView.setText(getString(R.string.playlist_count, mYouTubeDataManager.getPlayListFromId(playList.getId()).getVideoCount()));
                                            }

                                            // Only the row bound at position 0 stops the refresh
                                            // spinner, using the position captured when this
                                            // request was made.
                                            if (position == 0 && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                                mSwipeRefreshLayout.setRefreshing(false);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void error(NetworkErrorCuration.Id errorId, String message) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Putting videos back to null lets the next bind of
                                            // this row retry the fetch; the row keeps its loading
                                            // text.
                                            playList.setVideos(null);
                                            if (position == 0 && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                                mSwipeRefreshLayout.setRefreshing(false);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // Reached when videos is not null, including the empty list of a fetch
                        // still pending; the row draws from the manager's playlist with the same
                        // id.
                        setVideoViews(holder.videoViews, mYouTubeDataManager.getPlayListFromId(playList.getId()));
                        holder.countTextView.setText(getString(R.string.playlist_count, mYouTubeDataManager.getPlayListFromId(playList.getId()).getVideoCount()));
                    }
                }
            }

            return convertView;
        }

        /**
         * Reuses convertView only when it is not a playlist row, known by its ViewHolder tag;
         * otherwise inflates a new list_pr view.
         */
        public View getPrView(View convertView, ViewGroup parent) {
            if (convertView == null || convertView.getTag() instanceof ViewHolder) {
                return mInflater.inflate(R.layout.list_pr, parent, false);

            } else {
                return convertView;
            }
        }

        /**
         * Setting each playlist's videos to null makes every row fetch again on its next bind;
         * refresh and reload call this before notifyDataSetChanged.
         */
        private void clearVideoData() {
            if (mPlayLists != null) {
                for (YouTubePlayList playList : mPlayLists) {
                    playList.setVideos(null);
                }
            }
        }
    }

    /**
     * Row views found once at inflation, plus the playlist the row currently shows.
     */
    private class ViewHolder {
        TextView titleTextView;
        TextView countTextView;
        ArrayList<View> videoViews;
        YouTubePlayList playList;
    }

    /**
     * Stored as the play button's tag; position is 1-based.
     */
    private class VideoDataHolder {
        String playlistId;
        String videoId;
        int position;
    }

    //재생목록의 동영상을 보여줌
    private void setVideoViews(ArrayList<View> videoViews, final YouTubePlayList playList) {
        // Three slots always: a playlist with two videos shows slots 0 and 1 and makes slot 2
        // INVISIBLE, which keeps its space, unlike GONE. A null playlist or null videos hides all
        // three.
        for (int i = 0; i < 3; i++) {
            if (playList != null && playList.getVideos() != null && playList.getVideos().size() > i) {
                VideoDataHolder holder = new VideoDataHolder();
                holder.videoId = playList.getVideos().get(i).getVideoId();
                holder.playlistId = playList.getId();
                // The third slot, i = 2, gives position 3 to VideoPlayerFragment.
                holder.position = i + 1;

                setVideoData(videoViews.get(i), playList.getVideos().get(i), holder);
                videoViews.get(i).setVisibility(View.VISIBLE);
            } else {
                videoViews.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    //재생목록의 상세내용 ( 이미지 등..)을 보여줌
    private void setVideoData(final View view, final YouTubeVideo video, final VideoDataHolder holder) {
        TextView videoTimeTextView = view.findViewById(R.id.textView_videoTime);
        videoTimeTextView.setText(AppDateUtils.getStringFromDuration(video.getVideoTime()));

        final ImageView thumbnailImageView = view.findViewById(R.id.imageView_thumbnail);
        // Clears the thumbnail a recycled view may still show before the new one loads.
        thumbnailImageView.setImageResource(android.R.color.transparent);

        final View playButton = view.findViewById(R.id.button_play);
        final View progress = view.findViewById(R.id.progress_loading);

        // The play button stays hidden and the spinner shows until the thumbnail result is known.
        playButton.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // The image is tagged with its URL so the Picasso callbacks, which compare the tag with
        // their own video's URL, leave the buttons alone when the view has since been bound to
        // another video.
        thumbnailImageView.setTag(video.getThumbnailUrl());
        // With no URL the error image is set directly; the tag was just set to this same value, so
        // the check below holds and both spinner and play button are hidden.
        if (video.getThumbnailUrl() == null || video.getThumbnailUrl().isEmpty()) {
            if (getActivity() != null) {
                thumbnailImageView.setImageDrawable(getActivity().getDrawable(R.drawable.image_error));
            }
            if (Objects.equals(thumbnailImageView.getTag(), video.getThumbnailUrl())) {
                playButton.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            }
        } else {
            // Only a successful load shows the play button; on failure Picasso shows the error
            // drawable and the button stays hidden.
            Picasso.get().load(video.getThumbnailUrl())
                    .error(R.drawable.image_error)
                    .into(thumbnailImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (Objects.equals(thumbnailImageView.getTag(), video.getThumbnailUrl())) {
                                playButton.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            if (Objects.equals(thumbnailImageView.getTag(), video.getThumbnailUrl())) {
                                playButton.setVisibility(View.GONE);
                                progress.setVisibility(View.GONE);
                            }
                        }
                    });
        }

        // The listener reads the holder back from the clicked view's tag rather than a captured
        // value, so after rebinding it opens the video now shown.
        playButton.setTag(holder);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof VideoDataHolder) {
                    VideoDataHolder videoIdHolder = (VideoDataHolder) view.getTag();
                    VideoPlayerFragment fragment = new VideoPlayerFragment();
                    fragment.setArguments(VideoPlayerFragment.createArguments(videoIdHolder.videoId, videoIdHolder.playlistId, videoIdHolder.position));
                    showFragment(fragment, false);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The row callbacks check mSwipeRefreshLayout for null, so clearing it here keeps late
        // callbacks off the destroyed view's spinner.
        mNoDataView = null;
        mSwipeRefreshLayout = null;
    }
}
