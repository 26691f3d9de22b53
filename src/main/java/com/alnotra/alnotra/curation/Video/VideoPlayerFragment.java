/*
 * Plays one video of a playlist in an embedded YouTube player view and lists the playlist below
 * it. initViews builds the player, wires the custom previous, next and full-screen controls and
 * the list tap handler, reads the video id, playlist id and position from the arguments, and fills
 * the adapter; the first video only starts once the player reports ready. Every way of changing
 * video (list tap, next, previous, auto-play when a video ends) updates mPosition,
 * mSelectedPosition and mId together, then refreshes the list and calls loadVideo on the UI
 * thread. The player height is recomputed after layout from a width/height ratio: 1280x720 at
 * start in portrait, the saved view size on return to portrait, and the whole display in
 * landscape. The header row shows details of the current video, an auto-play switch kept in
 * preferences and, for logged-in users, a favorite toggle.
 */
package com.alnotra.alnotra.curation.Video;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.curation.DataManager.FavoriteDataManager;
import com.alnotra.alnotra.curation.DataManager.PreferencesManager;
import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;
import com.alnotra.alnotra.curation.LowerFragment;
import com.alnotra.alnotra.curation.Model.YouTubePlayList;
import com.alnotra.alnotra.curation.Model.YouTubeVideo;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.json.JSONObject;

public class VideoPlayerFragment extends PlayListFragment {
    /**
     * Gives the 16:9 ratio for the first portrait layout; with a player 1080 px wide the height
     * becomes 1080 * 720 / 1280 = 607.
     */
    private final static int VIDEO_WIDTH_DEFAULT = 1280;
    private final static int VIDEO_HEIGHT_DEFAULT = 720;

    /**
     * Holds the header row's views and is stored as the row's tag, so a reused row skips the
     * findViewById lookups.
     */
    private class HeaderViewHolder {
        TextView titleTextView;
        TextView channelNameTextView;
        TextView videoCountTextView;
        View favoriteButton;
        TextView playlistNameTextView;
        TextView playPositionTextView;
        TextView playCountTextView;
        TextView goodCountTextView;
        TextView badCountTextView;
        Switch autoPlaySwitch;

    }

    /**
     * Keys shared by createArguments and initViews; the playlist id key is written and read as a
     * literal in both places.
     */
    private final static String ARGS_VIDEO_ID = "video_id";
    private final static String ARGS_POSITION = "position";

    private YouTubePlayerView mYouTubePlayerView;
    /**
     * Stays null until the player's onReady fires, so each use checks for null first.
     */
    private YouTubePlayer mYouTubePlayer;
    private YouTubePlayList mPlayList;
    private int mPosition;
    private String mId;
    /**
     * View size captured at each loadVideo, reused to restore the portrait height after a
     * rotation.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Latest playback second reported by the player, used by the previous button's 3-second rule.
     */
    private float mCurrentVideoPosition;
    private boolean mIsFullScreen;
    private boolean mIsAutoPlay;
    private FavoriteDataManager mFavoriteDataManager;
    private PreferencesManager mPreferencesManager;

    /**
     * Second listener, attached in onReady; only onCurrentSecond does anything, tracking the
     * playback second.
     */
    private YouTubePlayerListener youTubePlayerListener = new YouTubePlayerListener() {
        @Override
        public void onReady(YouTubePlayer youTubePlayer) {

        }

        @Override
        public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState playerState) {

        }

        @Override
        public void onPlaybackQualityChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackQuality playbackQuality) {

        }

        @Override
        public void onPlaybackRateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackRate playbackRate) {

        }

        @Override
        public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError playerError) {

        }

        @Override
        public void onCurrentSecond(YouTubePlayer youTubePlayer, float v) {
            mCurrentVideoPosition = v;
        }

        @Override
        public void onVideoDuration(YouTubePlayer youTubePlayer, float v) {

        }

        @Override
        public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, float v) {

        }

        @Override
        public void onVideoId(YouTubePlayer youTubePlayer, String s) {

        }

        @Override
        public void onApiChange(YouTubePlayer youTubePlayer) {

        }
    };

    /**
     * The position is the index into the adapter's video list that initViews starts from.
     */
    public static Bundle createArguments(String videoId, String playListId, int position) {
        Bundle args = new Bundle();
        args.putString(ARGS_VIDEO_ID, videoId);
        args.putString("playList_id", playListId);
        args.putInt(ARGS_POSITION, position);
        return args;
    }

    /**
     * Without a playlist id, initViews falls back to a playlist given through setPlayList.
     */
    public static Bundle createArguments(String videoId, int position) {
        Bundle args = new Bundle();
        args.putString(ARGS_VIDEO_ID, videoId);
        args.putInt(ARGS_POSITION, position);
        return args;
    }

    /**
     * Only the argument's id is used: the playlist is looked up again in the shared data manager
     * and the stored one is cloned. It must be called before initViews, which reads mPlayList only
     * once.
     */
    public void setPlayList(YouTubePlayList playList) {
        if (mYouTubeDataManager == null) {
            mYouTubeDataManager = YouTubeDataManager.getInstance();
        }

        mPlayList = mYouTubeDataManager.getPlayListFromId(playList.getId()).clone();
    }

    /**
     * The player may not be ready yet, hence the null check.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mYouTubePlayer != null) {
            mYouTubePlayer.pause();
        }
    }

    /**
     * Releases the player view and clears the field so the null checks elsewhere see it as gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mYouTubePlayerView != null) {
            mYouTubePlayerView.release();
            mYouTubePlayerView = null;
        }
    }

    /**
     * The view's new size is unknown until the next layout pass, so each branch resizes from a
     * one-shot layout listener that removes itself after its first call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mYouTubePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Restores the ratio of the size saved at the last loadVideo, e.g. a saved
                    // 1080x607 gives a height of about 0.562 times the new width.
                    setVideoSize(mVideoWidth, mVideoHeight);
                    mYouTubePlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            mActionBarContainer.setVisibility(View.VISIBLE);
        }
        else {
            mYouTubePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getActivity() != null) {
                        // Uses the real display size including system bars, so a 2340x1080 display
                        // makes the height width * 1080 / 2340.
                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        Point size = new Point(0, 0);
                        display.getRealSize(size);
                        setVideoSize(size.x, size.y);
                    }
                    mYouTubePlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // Landscape hides the action bar to give the player the whole screen.
            mActionBarContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // We prevent background touches
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NOP
            }
        });
        mInflater = inflater;
        mYouTubeDataManager = YouTubeDataManager.getInstance();
        mPreferencesManager = PreferencesManager.getInstance();
        mFavoriteDataManager = FavoriteDataManager.getInstance();
        mIsFullScreen = false;
        // Read from preferences each time the views are built; the header switch writes changes
        // back.
        mIsAutoPlay = mPreferencesManager.getAutoPlay();

        mListView = view.findViewById(R.id.listView);

        mYouTubePlayerView = view.findViewById(R.id.youTubePlayer_view);
        // The player handle is kept and the first video loaded only here, because loadVideo called
        // before this point only records the view size.
        mYouTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                mYouTubePlayer = youTubePlayer;
                mYouTubePlayer.addListener(youTubePlayerListener);
                loadVideo();
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                if (state == PlayerConstants.PlayerState.ENDED) {
                    // Auto play
                    if (mIsAutoPlay) {
                        // Auto-play on ENDED uses the same guard as the next button; nextVideo
                        // itself decides between the next loaded item and fetching the next page.
                        if (mAdapter != null && mAdapter.getPlayList() != null && mAdapter.getPlayList().getVideoCount() > mPosition) {
                            nextVideo();
                        }
                    }
                }
            }
        });

        mYouTubePlayerView.getPlayerUiController().showMenuButton(false);
        mYouTubePlayerView.getPlayerUiController().showYouTubeButton(false);
        mYouTubePlayerView.getPlayerUiController().setCustomAction1(getResources().getDrawable(R.drawable.ic_previous_video), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Within the first 3 seconds of any item after the first, this goes to the
                // previous item; otherwise it restarts the video. At index 4 and 1.5 s it loads
                // index 3, at 10 s it seeks to 0, and at index 0 it always restarts.
                if (mPosition > 0 && mCurrentVideoPosition < 3.0f) {
                    // Prev video
                    prevVideo();
                }
                else if (mYouTubePlayer != null) {
                    // Start position
                    mYouTubePlayer.seekTo(0.0f);
                }
            }
        });

        mYouTubePlayerView.getPlayerUiController().setCustomAction2(getResources().getDrawable(R.drawable.ic_next_video), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the adapter holds a playlist with more videos than the
                // current index.
                if (mAdapter != null && mAdapter.getPlayList() != null && mAdapter.getPlayList().getVideoCount() > mPosition) {
                    nextVideo();
                }
            }
        });

        mYouTubePlayerView.getPlayerUiController().showCustomAction1(true);
        mYouTubePlayerView.getPlayerUiController().showCustomAction2(true);
        mYouTubePlayerView.getPlayerUiController().setFullScreenButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full screen toggles only while the playlist has a current video; the button's
                // selected state mirrors the flag and the callback applies the layout change.
                if (mAdapter != null && mAdapter.getPlayList() != null && mAdapter.getPlayList().getVideoCount() > mPosition) {
                    mIsFullScreen = !mIsFullScreen;
                    v.setSelected(mIsFullScreen);
                    if (mCurationCallback != null) {
                        mCurationCallback.setFullScreenVideo(mIsFullScreen);
                    }
                }
            }
        });

        mAdapter = new VideoListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                YouTubeVideo video = mAdapter.getItem(position);
                if (video != null) {
                    clearTransitionImage();
                    // Both position fields follow the tapped row so the highlight and the playing
                    // video agree.
                    mSelectedPosition = position;
                    mPosition = position;
                    mId = video.getVideoId();
                    if (getCustomActivity() != null) {
                        // The list refresh and the new load run together on the UI thread, after
                        // the indices are set.
                        getCustomActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                                mListView.invalidateViews();
                                loadVideo();
                            }
                        });

                    }
                }
            }
        });

        // Argument values override any fields set earlier; the highlighted row starts at the same
        // index as the playing video.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mId = bundle.getString(ARGS_VIDEO_ID);
            mPlaylistId = bundle.getString("playList_id");
            mPosition = bundle.getInt(ARGS_POSITION);
        }
        mSelectedPosition = mPosition;
        // A playlist id takes precedence over mPlayList; an id the data manager doesn't know
        // leaves the adapter without a playlist.
        if (mPlaylistId != null) {
            if (mYouTubeDataManager.getPlayListFromId(mPlaylistId) != null) {
                mAdapter.setPlayList(mYouTubeDataManager.getPlayListFromId(mPlaylistId).clone());
            }
        }
        else if (mPlayList != null) {
            mAdapter.setPlayList(mPlayList);
        }

        // Sets the first portrait height once the view has a measured width; in landscape the
        // layout height is left as inflated.
        mYouTubePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getResources().getConfiguration() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setVideoSize(VIDEO_WIDTH_DEFAULT, VIDEO_HEIGHT_DEFAULT);
                }
                mYouTubePlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Loads the favorite list so isInFavorite can mark the header's button; the callbacks
        // ignore the result.
        fetchFavoriteList();

        return view;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initActionBar(ViewGroup view) {
        super.initActionBar(view);
        if (mActionBarTitleView != null && mPlaylistId != null) {
            // The id "favorite" is a special list whose title comes from a string resource rather
            // than from the data manager.
            if (mPlaylistId.equals("favorite")) {
                mActionBarTitleView.setText(R.string.tab_favorite);
            }
            else {
                if (mYouTubeDataManager.getPlayListFromId(mPlaylistId) != null) {
                    mActionBarTitleView.setText(mYouTubeDataManager.getPlayListFromId(mPlaylistId).getTitle());
                }
            }
        }
    }

    /**
     * Advances only when index mPosition + 1 is already loaded; otherwise it fetches the next page
     * and calls itself again when that finishes. With 20 loaded items at index 19, the page is
     * fetched and, if it adds items, index 20 plays. A fetch error ends the chain silently.
     */
    private void nextVideo() {
        DebugLog.d("getCount: " + mAdapter.getCount() + ", next: " + (mPosition + 1));
        if (mAdapter.getCount() > mPosition + 1) {
            clearTransitionImage();
            YouTubeVideo video = mAdapter.getItem(mPosition + 1);
            if (video != null) {
                mSelectedPosition = mPosition + 1;
                mPosition++;
                mId = video.getVideoId();
                if (getCustomActivity() != null) {
                    getCustomActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            mListView.invalidateViews();
                            loadVideo();
                        }
                    });

                }
            }
        }
        else {
            // Next page
            fetchNextPage(new LowerFragment.NextPageCallback() {
                @Override
                public void finish() {
                    nextVideo();
                }

                @Override
                public void error() {
                }
            });
        }

    }

    /**
     * Callers only reach this with mPosition > 0, so index mPosition - 1 exists.
     */
    private void prevVideo() {
        clearTransitionImage();
        YouTubeVideo video = mAdapter.getItem(mPosition - 1);
        if (video != null) {
            mSelectedPosition = mPosition - 1;
            mPosition--;
            mId = video.getVideoId();
            if (getCustomActivity() != null) {
                getCustomActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        mListView.invalidateViews();
                        loadVideo();
                    }
                });

            }
        }
    }

    /**
     * Always starts from 0 seconds, and records the view's current size for the next return to
     * portrait.
     */
    private void loadVideo() {
        if (mYouTubePlayer != null) {
            mYouTubePlayer.loadVideo(mId, 0.0f);
        }

        mVideoWidth = mYouTubePlayerView.getWidth();
        mVideoHeight = mYouTubePlayerView.getHeight();
    }

    /**
     * Only the ratio of the arguments matters: height = current view width * videoHeight /
     * videoWidth, while the layout width is left unchanged.
     */
    private void setVideoSize(int videoWidth, int videoHeight) {
        DebugLog.d("width: " + videoWidth + ", height: " + videoHeight);
        float ratio = (float) videoHeight / videoWidth;
        ViewGroup.LayoutParams params = mYouTubePlayerView.getLayoutParams();
        params.height = (int) (mYouTubePlayerView.getWidth() * ratio);
        mYouTubePlayerView.setLayoutParams(params);
    }

    /**
     * Needs an attached activity for its network helper; otherwise nothing is fetched.
     */
    private void fetchFavoriteList() {
        if (getCustomActivity() == null) return;
        if (getActivity() == null) return;

        mFavoriteDataManager.fetchFavoriteList(getCustomActivity().getNetworkHelper(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                // NOP
            }

            @Override
            public void error(String errorCode, String message) {
            }
        });
    }

    /**
     * Leaves full screen before the inherited back handling runs.
     */
    @Override
    public boolean onPushBackKey() {
        if (mCurationCallback != null) {
            mCurationCallback.setFullScreenVideo(false);
        }
        return super.onPushBackKey();
    }

    /**
     * Builds the header row once and rebinds it on every call, taking the current video from the
     * adapter at mPosition.
     */
    @Override
    protected View getHeaderView(View convertView, ViewGroup parent, YouTubePlayList playList) {
        HeaderViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_video_header_player, parent, false);
            holder = new HeaderViewHolder();
            holder.titleTextView = convertView.findViewById(R.id.textView_title);
            holder.channelNameTextView = convertView.findViewById(R.id.textView_channel_name);
            holder.videoCountTextView = convertView.findViewById(R.id.textView_count);
            holder.favoriteButton = convertView.findViewById(R.id.button_favorite);
            holder.playlistNameTextView = convertView.findViewById(R.id.textView_playlist_name);
            holder.playPositionTextView = convertView.findViewById(R.id.textView_video_position);
            holder.playCountTextView = convertView.findViewById(R.id.textView_play_count);
            holder.goodCountTextView = convertView.findViewById(R.id.textView_good_count);
            holder.badCountTextView = convertView.findViewById(R.id.textView_bad_count);
            holder.autoPlaySwitch = convertView.findViewById(R.id.switch_auto_play);
            // The switch's new state applies at once to the ENDED check and is saved to
            // preferences.
            holder.autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mIsAutoPlay = isChecked;
                    mPreferencesManager.setAutoPlay(mIsAutoPlay);
                }
            });

            if (NetworkHelper.isUserLoggedIn()) {
                holder.favoriteButton.setVisibility(View.VISIBLE);
                if (getCustomActivity() != null) {
                    holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Selected means the current video is a favorite: tapping removes it,
                            // or adds it if the limit allows. At the limit the method returns
                            // before the selected state flips, so the button keeps showing
                            // not-favorite.
                            if (v.isSelected()) {
                                // Remove
                                mFavoriteDataManager.removeFavorite(getCustomActivity().getNetworkHelper(), mId);
                                showSnackBar(R.string.favorite_remove_done, -1);
                            }
                            else {
                                // Add
                                if (mFavoriteDataManager.canFavorite()) {
                                    mFavoriteDataManager.addFavorite(getCustomActivity().getNetworkHelper(), mId);
                                    showSnackBar(R.string.favorite_add_done, -1);
                                }
                                else {
                                    showSnackBar(R.string.favorite_max, -1);
                                    return;
                                }
                            }
                            v.setSelected(!v.isSelected());
                        }
                    });
                }
            }
            else {
                holder.favoriteButton.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        }
        else {
            // Reuse the holder
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Rebound on every call because a reused row still holds the values of the previous video.
        holder.autoPlaySwitch.setChecked(mIsAutoPlay);
        holder.favoriteButton.setSelected(mFavoriteDataManager.isInFavorite(mId));
        if (playList != null) {
            holder.videoCountTextView.setText(getString(R.string.playlist_count, playList.getVideoCount()));
            if (playList.getId().equals("favorite")) {
                holder.playlistNameTextView.setText(R.string.tab_favorite);
            }
            else {
                holder.playlistNameTextView.setText(getString(R.string.video_playlist_name, playList.getTitle()));
            }

            if (playList.getVideos() != null && mAdapter.getCount() > mPosition) {
                YouTubeVideo video = mAdapter.getItem(mPosition);
                if (video != null) {
                    holder.titleTextView.setText(video.getTitle());
                    holder.channelNameTextView.setText(video.getChannelName());
                    // The zero-based mPosition is shown as the position as it stands, next to the
                    // playlist's video count.
                    holder.playPositionTextView.setText(getString(R.string.video_playlist_position, mPosition, playList.getVideoCount()));
                    holder.playCountTextView.setText(getCountString(video.getViewCount()));
                    holder.goodCountTextView.setText(getCountString(video.getGoodCount()));
                    holder.badCountTextView.setText(getCountString(video.getBadCount()));
                }
            }
        }
        return convertView;
    }
}
