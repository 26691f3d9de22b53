/*
 * Shows one YouTube playlist as a list: a header row, one row per video, optional promotion rows
 * and a trailing loading row while more pages exist. initViews reads the playlist id and colour
 * arguments and seeds the adapter with a clone of the playlist cached in YouTubeDataManager.
 * Pull-to-refresh calls fetch, which empties the list and requests the playlist again. Drawing the
 * loading row calls fetchNextPage with the playlist's next page token. Both fetch callbacks swap a
 * fresh clone of the cached playlist into the adapter on the UI thread, and mIsNextLoading keeps
 * more than one page request from starting while one is in flight.
 */
package com.alnotra.alnotra.curation.Video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.curation.DataManager.PreferencesManager;
import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;
import com.alnotra.alnotra.curation.LowerFragment;
import com.alnotra.alnotra.curation.Model.YouTubePlayList;
import com.alnotra.alnotra.curation.Model.YouTubeVideo;
import com.alnotra.alnotra.curation.Network.NetworkErrorCuration;
import com.alnotra.alnotra.curation.Network.NetworkHelper;
import com.alnotra.alnotra.curation.Utils.AppDateUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.json.JSONObject;

public class PlayListFragment extends LowerFragment {

	protected static final String ARGS_PLAYLIST_ID = "playList_id";
	private static final String ARGS_COLOR = "color";

	protected String mPlaylistId;
	protected YouTubeDataManager mYouTubeDataManager;
	protected ListView mListView;
	protected VideoListAdapter mAdapter;
	protected int mSelectedPosition;
	private boolean mIsShowHeader;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected LayoutInflater mInflater;

	/**
	 * Builds the arguments initViews reads; the colour is a colour resource id, and 0 means keep
	 * the default accent colour.
	 */
	public static Bundle createArguments(String playListId, int color) {
		Bundle args = new Bundle();
		args.putString(ARGS_PLAYLIST_ID, playListId);
		args.putInt(ARGS_COLOR, color);
		return args;
	}

	@Override
	public View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_play_list, container, false);
		mInflater = inflater;

		mYouTubeDataManager = YouTubeDataManager.getInstance();
		// -1 matches no row, so no row starts highlighted or disabled by the selection checks in
		// the adapter.
		mSelectedPosition = -1;

		mListView = rootView.findViewById(R.id.listView);
		mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

		mAdapter = new VideoListAdapter();
		mAdapter.setShowPromotion(false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Promotion rows open the app page; any other row opens the player only when
				// getItem finds a video, so the header (position 0, where getItem returns null)
				// does nothing. The list position, not the video index, is passed to the player.
				if (mAdapter.getItemViewType(position) == VideoListAdapter.VIEW_TYPE_PR && getActivity() != null) {
					NetworkHelper.showAlnoTraApp(getActivity());
				} else if (mAdapter.getItem(position) != null) {
					VideoPlayerFragment fragment = new VideoPlayerFragment();
					fragment.setArguments(VideoPlayerFragment.createArguments(mAdapter.getItem(position).getVideoId(), mAdapter.getPlayListId(), position) );
					PlayListFragment.this.showFragment(fragment, view, false);
				}
			}
		});

		Bundle args = getArguments();
		if (args != null) {
			mPlaylistId = args.getString(ARGS_PLAYLIST_ID);
			int color = args.getInt(ARGS_COLOR, 0);
			// A colour of 0 is what getInt returns when the key is missing, so the accent colour
			// set above stays.
			if (color != 0) {
				mSwipeRefreshLayout.setColorSchemeResources(color);
			}
		}

		if (mPlaylistId != null && mYouTubeDataManager.getPlayListFromId(mPlaylistId) != null) {
			// The adapter holds a clone rather than the cached playlist itself, and later fetches
			// replace it with a new clone.
			mAdapter.setPlayList(mYouTubeDataManager.getPlayListFromId(mPlaylistId).clone());
		}
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				fetch();
			}
		});

		return rootView;
	}

	@Override
	protected void initActionBar(ViewGroup rootView) {
		super.initActionBar(rootView);

		//ActionBar設定。タイトルの設定のみ
		if (mActionBarTitleView != null && mPlaylistId != null) {
			YouTubePlayList playList = mYouTubeDataManager.getPlayListFromId(mPlaylistId);
			if (playList != null) {
				mActionBarTitleView.setText(playList.getTitle());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getCustomActivity() != null) {
			// Forces every visible row to be rebuilt on return, so row text and the selection
			// highlight are drawn again from current data.
			getCustomActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					if(mListView != null){
						mListView.invalidateViews();
					}
				}
			});
		}
	}

	private class ViewHolder {
		TextView titleTextView;
		TextView channelTextView;
		TextView viewCountTextView;
		TextView dateTextView;
		TextView timeTextView;
		ImageView thumbnailImageView;
		ProgressBar progressView;
	}

	private class HeaderViewHolder {
		TextView titleTextView;
		TextView descriptionTextView;
		TextView channelNameTextView;
		TextView videoCountTextView;
	}

	/**
	 * Starts a full reload: the video list is cleared, then the first page is requested with no
	 * page token, unlike fetchNextPage, which passes the playlist's next page token.
	 */
	protected void fetch(){
		try{
			// clearVideos only posts its work to the UI thread, so the list may still show old
			// rows when the request below starts.
			mAdapter.clearVideos();
		}catch (Exception e){
			DebugLog.e("Exception: can't clear videos");
			e.printStackTrace();
		}

		mYouTubeDataManager.fetchPlayListVideos(mAdapter.mPlayList, null, 20, true, new NetworkHelper.NetworkCallback() {
			@Override
			public void finish(JSONObject content) {
				// Resets the flag even though fetch never sets it, so a page request pending from
				// before the reload cannot leave the loading row stuck.
				mAdapter.mIsNextLoading = false;
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.setPlayList(mYouTubeDataManager.getPlayListFromId(mAdapter.mPlayList.getId()).clone());
							mAdapter.notifyDataSetChanged();
							mListView.invalidateViews();

							// The spinner is stopped only after the new playlist is in the
							// adapter; no completion callback is sent for a reload.
							if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing() == true) {
								mSwipeRefreshLayout.setRefreshing(false);
							}
							//取得完了イベントは送信しない
						}
					});
				}
			}

			@Override
			public void error(NetworkErrorCuration.Id id, String errorMessage) {
				//エラー時はリフレッシュ表示のみ止める
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On failure the list keeps whatever the adapter holds, which may be
							// empty after clearVideos; only the spinner is stopped.
							if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing() == true) {
								mSwipeRefreshLayout.setRefreshing(false);
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void fetchNextPage(final NextPageCallback callback){
		super.fetchNextPage(callback);
		// Does nothing when no playlist is loaded yet, so the callback is never invoked in that
		// case.
		if(mAdapter != null && mAdapter.mPlayList != null){
			// Set before the request so getFooterView, which runs on every draw of the loading
			// row, does not start a second request.
			mAdapter.mIsNextLoading = true;
			mYouTubeDataManager.fetchPlayListVideos(mAdapter.mPlayList, mAdapter.mPlayList.getNextPageToken(),20,true, new NetworkHelper.NetworkCallback() {
				@Override
				public void finish(JSONObject content) {
					mAdapter.mIsNextLoading = false;
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mAdapter.setPlayList(mYouTubeDataManager.getPlayListFromId(mAdapter.mPlayList.getId()).clone());
								mAdapter.notifyDataSetChanged();
								mListView.invalidateViews();

								if (callback != null) {
									//取得完了イベント
									callback.finish();
								}
							}
						});
					}
				}

				@Override
				public void error(NetworkErrorCuration.Id id, String errorMessage) {
					// This reset runs on the network callback's thread, not the UI thread, and
					// nothing is redrawn, so the loading row stays until it is drawn again and
					// retries.
					mAdapter.mIsNextLoading = false;
					if(callback != null) {
						callback.error();
					}
				}
			});

		}
	}

	/**
	 * Maps list positions to rows: position 0 is the header, then videos, with a promotion row at
	 * every position divisible by 6 when promotions are on, and a last loading row while the
	 * playlist has a next page.
	 */
	public class VideoListAdapter extends BaseAdapter {

		public static final int VIEW_TYPE_HEADER = 0;
		public static final int VIEW_TYPE_VIDEO = 1;
		public static final int VIEW_TYPE_LOADING = 2;
		public static final int VIEW_TYPE_PR = 3;

		private YouTubePlayList mPlayList = null;

		private boolean mIsNextLoading = false;
		private boolean mShowPromotion = false;

		/**
		 * A null playlist is ignored, so a failed lookup keeps the previous list on screen.
		 */
		public void setPlayList(YouTubePlayList playList) {
			if (playList != null) {
				mPlayList = playList;
			}
		}

		public YouTubePlayList getPlayList() {
			return mPlayList;
		}

		public String getPlayListId() {
			return mPlayList != null ? mPlayList.getId() : null;
		}

		/**
		 * Setting the videos to null makes getCount return 0, which hides the header row too until
		 * the next playlist arrives.
		 */
		public void clearVideos(){
			if(getCustomActivity() != null) {
				getCustomActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mPlayList != null) {
							mPlayList.setVideos(null);
							notifyDataSetChanged();
						}
					}
				});
			}
		}

		public void setShowPromotion(boolean showPromotion) {
			mShowPromotion = showPromotion;
		}

		@Override
		public int getCount() {
			// Example with promotions on: 10 videos and a next page give 10 + 10/5 + 2 = 14 rows:
			// header 0, videos 1 to 5, promotion 6, videos 7 to 11, promotion 12, loading 13. With
			// promotions off the same list gives 12 rows.
			if (mPlayList != null && mPlayList.getVideos() != null) {
				if(mShowPromotion){
					return mPlayList.getVideos().size() + mPlayList.getVideos().size() / 5 + (mPlayList.hasNext() ? 2 : 1);
				}else{
					return mPlayList.getVideos().size() + (mPlayList.hasNext() ? 2 : 1);
				}
			} else {
				return 0;
			}
		}

		@Override
		public YouTubeVideo getItem(int position) {
			try{
				// Position 0 is the header, and an empty list has no video to return.
				if (mPlayList == null || mPlayList.getVideos() == null || position <= 0 || mPlayList.getVideos().size() == 0) {
					return null;
				}

				//headerがとれるのでposition=0では取得しない
				int realPosition = (int) getItemId(position);

				// Guards against positions past the last video, such as the loading row.
				if(mPlayList.getVideos().size() - 1 >= realPosition) {
					return mPlayList.getVideos().get(realPosition);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			// Subtracts the header, then one for each promotion row before this position. Example
			// with promotions on: position 7 gives pos 6, 6/6 = 1, so video index 5; with
			// promotions off the index is simply position - 1.
			int pos = position - 1;
			int promotionPos = mShowPromotion ? (pos / 6) : 0;
			return pos - promotionPos;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return VIEW_TYPE_HEADER;
			} else if (mPlayList != null && mPlayList.hasNext() && position == getCount() - 1)  {
				return VIEW_TYPE_LOADING;
			} else if (mShowPromotion && position % 6 == 0) {
				return VIEW_TYPE_PR;
			} else {
				return VIEW_TYPE_VIDEO;
			}
		}

		@Override
		public int getViewTypeCount(){
			// Must match the four VIEW_TYPE constants so ListView recycles each row kind only for
			// its own type.
			return 4;
		}

		@Override
		public boolean isEnabled(int position) {
			//PRは常にクリックできるようにする
			return (getItemViewType(position) == VIEW_TYPE_PR) || (getItemViewType(position) == VIEW_TYPE_VIDEO && position != mSelectedPosition);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == VIEW_TYPE_HEADER) {
				//ヘッダ
				convertView = getHeaderView(convertView, parent, mPlayList);

			} else if (getItemViewType(position) == VIEW_TYPE_LOADING) {
				//続きを読み込み中のview
				convertView = getFooterView(convertView, parent);

			} else if (getItemViewType(position) == VIEW_TYPE_PR) {
				//PR view
				convertView = getPrView(convertView, parent);

			} else {
				//動画
				ViewHolder holder;
				// The tag check makes sure a recycled view really is a video row before its holder
				// is reused.
				if (convertView != null && convertView.getTag() instanceof ViewHolder) {
					holder = (ViewHolder) convertView.getTag();

				} else {
					convertView = mInflater.inflate(R.layout.list_video, parent, false);
					holder = new ViewHolder();
					holder.titleTextView = convertView.findViewById(R.id.textView_title);
					holder.channelTextView = convertView.findViewById(R.id.textView_description);
					holder.viewCountTextView = convertView.findViewById(R.id.textView_count);
					holder.dateTextView = convertView.findViewById(R.id.textView_date);
					holder.timeTextView = convertView.findViewById(R.id.textView_videoTime);
					holder.thumbnailImageView = convertView.findViewById(R.id.imageView_thumbnail);
					holder.progressView = convertView.findViewById(R.id.progress_loading);
					convertView.setTag(holder);
				}

				// Recycled rows always get a background set, so a highlight from another position
				// does not carry over.
				if (position == mSelectedPosition) {
					convertView.setBackgroundResource(R.color.background_light_gray);
				} else {
					convertView.setBackgroundResource(android.R.color.transparent);
				}

				YouTubeVideo video = getItem(position);
				if (video != null) {
					holder.titleTextView.setText(video.getTitle());
					holder.channelTextView.setText(video.getChannelName());
					holder.viewCountTextView.setText(getCountString(video.getViewCount()));

					Date now = new Date();
					// getString needs the fragment attached to a context, so the date is left
					// blank when it is not.
					if (video.getUploadDate() != null && isAdded()) {
						long diff = now.getTime() - video.getUploadDate().getTime();
						// Picks the largest unit that fits and truncates. Example: an upload 45
						// days ago is below 365 days but at least 30, so it shows 45/30 = 1 month;
						// under one hour it falls through to whole minutes.
						if (diff >= 1000L * 60 * 60 * 24 * 365) {
							holder.dateTextView.setText(getString(R.string.date_ago_year, diff / (1000L * 60 * 60 * 24 * 365)));

						} else if (diff >= 1000L * 60 * 60 * 24 * 30) {
							holder.dateTextView.setText(getString(R.string.date_ago_month, diff / (1000L * 60 * 60 * 24 * 30)));

						} else if (diff >= 1000 * 60 * 60 * 24) {
							holder.dateTextView.setText(getString(R.string.date_ago_day, diff / (1000 * 60 * 60 * 24)));

						} else if (diff >= 1000 * 60 * 60) {
							holder.dateTextView.setText(getString(R.string.date_ago_hour, diff / (1000 * 60 * 60)));

						} else {
							holder.dateTextView.setText(getString(R.string.date_ago_min, diff / (1000 * 60)));
						}

					} else {
						holder.dateTextView.setText(null);
					}
					holder.timeTextView.setText(AppDateUtils.getStringFromDuration(video.getVideoTime()));
					// The old thumbnail is cleared first so a recycled row does not show another
					// video's image while the new one loads.
					holder.thumbnailImageView.setImageResource(android.R.color.transparent);
					holder.progressView.setVisibility(View.VISIBLE);
					// The tag records which URL this row is waiting for; the callbacks below hide
					// the spinner only if the tag still matches, since a recycled row may have
					// been rebound to a different video before loading finished.
					holder.progressView.setTag(video.getThumbnailUrl());

					if(video.getThumbnailUrl() != null && video.getThumbnailUrl().isEmpty() == false) {
						final ViewHolder holder2 = holder;
						Picasso.get().load(video.getThumbnailUrl()).error(R.drawable.image_error).into(holder.thumbnailImageView, new Callback() {
							@Override
							public void onSuccess() {
								if (video.getThumbnailUrl().equals(holder2.progressView.getTag())) {
									holder2.progressView.setVisibility(View.GONE);
								}
							}

							@Override
							public void onError(Exception e) {
								if (video.getThumbnailUrl().equals(holder2.progressView.getTag())) {
									holder2.progressView.setVisibility(View.GONE);
								}
							}
						});
					}else{
						holder.progressView.setVisibility(View.GONE);
					}
				}
			}

			return convertView;
		}

		private View getFooterView(View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_common_loading, parent, false);
			}
			// Drawing the loading row is what requests the next page, so scrolling to the end
			// loads more with no callback to notify.
			if (!mIsNextLoading) {
				PlayListFragment.this.fetchNextPage(null);
			}
			return convertView;
		}

		public View getPrView(View convertView, ViewGroup parent) {
			// Inflates a new promotion view unless the recycled view carries neither a video nor a
			// header holder.
			if (convertView == null || convertView.getTag() instanceof ViewHolder || convertView.getTag() instanceof HeaderViewHolder) {
				convertView = mInflater.inflate(R.layout.list_pr, parent, false);
			}

			return convertView;
		}
	}

	protected View getHeaderView(View convertView, ViewGroup parent, YouTubePlayList playList) {
		HeaderViewHolder holder;
		// The play button listener is attached only when the header is first inflated, since
		// reused headers already have it.
		if (convertView != null && convertView.getTag() instanceof HeaderViewHolder) {
			holder = (HeaderViewHolder) convertView.getTag();

		} else {
			convertView = mInflater.inflate(R.layout.list_video_header, parent, false);
			holder = new HeaderViewHolder();
			holder.titleTextView = convertView.findViewById(R.id.textView_title);
			holder.descriptionTextView = convertView.findViewById(R.id.textView_description);
			holder.channelNameTextView = convertView.findViewById(R.id.textView_channel_name);
			holder.videoCountTextView = convertView.findViewById(R.id.textView_count);
			convertView.findViewById(R.id.button_play).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//最初の動画から再生する
					if (mAdapter != null && mAdapter.getItem(1) != null) {
						PreferencesManager.getInstance().setAutoPlay(true);

						VideoPlayerFragment fragment = new VideoPlayerFragment();
						fragment.setArguments(VideoPlayerFragment.createArguments(mAdapter.getItem(1).getVideoId(), mAdapter.getPlayListId(), 1));
						PlayListFragment.this.showFragment(fragment, false);
					}
				}
			});
			convertView.setTag(holder);
		}

		if (playList != null) {
			// Empty or null text fields are hidden rather than left as blank space.
			holder.titleTextView.setVisibility(playList.getTitle() == null || playList.getTitle().equals("") ? View.GONE : View.VISIBLE);
			holder.titleTextView.setText(playList.getTitle());

			holder.descriptionTextView.setVisibility(playList.getDescription() == null || playList.getDescription().equals("") ? View.GONE : View.VISIBLE);
			holder.descriptionTextView.setText(playList.getDescription());

			holder.channelNameTextView.setVisibility(playList.getChannelName() == null || playList.getChannelName().equals("") ? View.GONE : View.VISIBLE);
			holder.channelNameTextView.setText(playList.getChannelName());

			holder.videoCountTextView.setText(getString(R.string.playlist_count, playList.getVideoCount()));
		}
		return convertView;
	}

	protected String getCountString(long count) {
		// getString needs an attached context, so an empty string is returned instead when the
		// fragment is not added.
		if (isAdded() == false) {
			return "";
		}
		// Example: 250,000,000 gives count_oku with 2, 34,567 gives count_man with 3, and 9,999 is
		// shown as a plain number.
		if (count >= 100000000) {
			//億単位
			return getString(R.string.count_oku, count / 100000000);

		} else if (count >= 10000) {
			//万単位
			return getString(R.string.count_man, count / 10000);

		} else {
			return getString(R.string.common_number_int, count);
		}
	}

}
