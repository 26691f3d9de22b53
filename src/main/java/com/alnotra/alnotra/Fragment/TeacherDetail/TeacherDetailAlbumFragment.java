/*
 * Shows one album image or video thumbnail, taking the URL and the video flag from the fragment
 * arguments. The image loads asynchronously through NetworkHelper, using either the
 * video-thumbnail loader or the cacheable-image loader. Both paths call showLoadedImage on success
 * or show a placeholder on failure. After a successful load, tapping the image hands the bitmap to
 * a Callback, looked up first on the hosting activity and then on the parent fragment.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class TeacherDetailAlbumFragment extends CustomFragment
{
    public static final String ARGS_IMAGE_URL = "image_url";
    public static final String ARGS_IS_YOUTUBE = "is_youtube";

    private ImageView mImageView;
    private ImageView mBackgroundImageView;
    private View mPlayButton;

    private Callback mCallback;
    private Bitmap mBitmap;

    private boolean mIsYoutube = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        String url = null;
        if (getArguments() != null)
        {
            url = getArguments().getString(ARGS_IMAGE_URL);
            mIsYoutube = getArguments().getBoolean(ARGS_IS_YOUTUBE, false);
        }

        DebugLog.d("show Album: url = " + url + ", isYoutube = " + mIsYoutube);

        // The activity takes precedence over the parent fragment; if neither implements Callback,
        // taps do nothing.
        if (getActivity() != null && getActivity() instanceof Callback)
        {
            mCallback = (Callback)getActivity();
        }
        else if (getParentFragment() != null && getParentFragment() instanceof  Callback)
        {
            mCallback = (Callback)getParentFragment();
        }

        View rootView = inflater.inflate(R.layout.fragment_album_image, container, false);

        mImageView = rootView.findViewById(R.id.album_ImageView);
        mBackgroundImageView = rootView.findViewById(R.id.album_ImageView_back);
        mPlayButton = rootView.findViewById(R.id.album_button_play);
        // The play button stays hidden until a thumbnail loads, so a failed load leaves it hidden.
        mPlayButton.setVisibility(View.GONE);

        if (url != null && mIsYoutube)
        {
            // youtube
            NetworkHelper.loadYoutubeThumbNailImage(getActivity(), url, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    showLoadedImage(loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // A failed load shows the placeholder, clears the background and removes the
                    // tap action.
                    mImageView.setImageResource(R.drawable.img_no_image);
                    mBackgroundImageView.setImageDrawable(null);
                    mImageView.setOnClickListener(null);
                }
            }, 0);

        }
        else if (url != null)
        {
            NetworkHelper.loadCacheableImage(getActivity(), url, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    showLoadedImage(loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    mImageView.setImageResource(R.drawable.img_no_image);
                    mBackgroundImageView.setImageDrawable(null);
                    mImageView.setOnClickListener(null);
                }
            });
        }
        else
        {
            // Without a URL argument nothing is loaded and the image does not respond to taps.
            mImageView.setOnClickListener(null);
        }
        return rootView;
    }


    private void showLoadedImage(Bitmap loadedImage)
    {
        mImageView.setImageBitmap(loadedImage);
        // Kept in a field so that the tap handler passes on the loaded bitmap.
        mBitmap = loadedImage;
        mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mCallback != null && mBitmap != null)
                {
                    mCallback.pushAlbumImage(mBitmap);
                }
            }
        });

        // Makes a small background copy 10 pixels wide with the same aspect ratio; for a 640 by
        // 480 image the height is 480 * 10 / 640 = 7 after integer division.
        Bitmap backgroundImage = Bitmap.createScaledBitmap(mBitmap, 10,
                mBitmap.getHeight() * 10 / mBitmap.getWidth(), true);

        mBackgroundImageView.setImageBitmap(backgroundImage);

        // The play button is shown only for video items.
        if (mIsYoutube){
            mPlayButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mPlayButton.setVisibility(View.GONE);
        }
    }

    public interface Callback
    {
        void pushAlbumImage(Bitmap bitmap);
    }
}
