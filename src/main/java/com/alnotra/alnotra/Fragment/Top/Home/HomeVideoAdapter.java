package com.alnotra.alnotra.Fragment.Top.Home;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Home study-video row: one YouTube thumbnail per video id. A tap hands the id to
 * HomeCallback.selectVideo, which opens the player on the video's playlist.
 */
public class HomeVideoAdapter extends RecyclerView.Adapter<HomeVideoAdapter.VideoViewHolder> {
    private CustomActivity mActivity;

    private HomeMainAdapter.HomeCallback mCallback;
    private ArrayList<String> mVideos;

    public HomeVideoAdapter(CustomActivity activity) {
        mActivity = activity;
        mVideos = new ArrayList<>();
    }

    public void setCallback(HomeMainAdapter.HomeCallback callback) {
        mCallback = callback;
    }

    public void setVideos(ArrayList<String> videos) {
        mVideos = videos;
        notifyDataSetChanged();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_video, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the id the cell is showing now, so a recycled cell opens its
                // current video. HomeFragment finds the video by id alone, so no title is passed,
                // and playback starts at 0.
                if (mCallback != null && v.getTag() instanceof String) {
                    mCallback.selectVideo((String) v.getTag(), null, 0);
                }
            }
        });
        return new VideoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        holder.setData(mVideos.get(position), mActivity);
    }

    @Override
    public int getItemCount() {
        return mVideos != null ? mVideos.size() : 0;
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailImageView;

        View view;

        VideoViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            thumbnailImageView = itemView.findViewById(R.id.home_video_imageView_thumbnail);
        }

        void setData(final String videoId, CustomActivity activity) {
            view.setTag(videoId);
            thumbnailImageView.setImageDrawable(null);

            if (activity == null) {
                return;
            }

            NetworkHelper.loadYoutubeThumbNailImage(activity, videoId, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                    // The load may finish after the cell was rebound to another video.
                    if (videoId.equals(view.getTag())) {
                        thumbnailImageView.setImageBitmap(loadedImage);
                    }
                }
            }, NetworkHelper.YOUTUBE_THUMBNAIL_MAX_SIZE_MIDDLE);
        }
    }
}
