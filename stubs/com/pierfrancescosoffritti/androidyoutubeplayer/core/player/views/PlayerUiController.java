// Stand-in for android-youtube-player's player UI controller (its v10 API, which the app uses, is
// not served): the control bar under a YouTubePlayerView with a play/pause button, two custom
// action buttons (hidden until shown), a menu button, a YouTube button (opens the video on YouTube)
// and a full-screen button. Only the members the app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PlayerUiController extends LinearLayout {
    final ImageView mPlayPause;
    final TextView mYouTube;
    private final ImageView mCustomAction1;
    private final ImageView mCustomAction2;
    private final ImageView mMenu;
    private final ImageView mFullScreen;

    PlayerUiController(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        mPlayPause = button(android.R.drawable.ic_media_play);
        mCustomAction1 = button(0);
        mCustomAction2 = button(0);
        mCustomAction1.setVisibility(GONE);
        mCustomAction2.setVisibility(GONE);
        mMenu = button(android.R.drawable.ic_menu_more);
        mYouTube = new TextView(context);
        mYouTube.setText("YouTube");
        addView(mYouTube, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mFullScreen = button(android.R.drawable.ic_menu_crop);
    }

    private ImageView button(int icon) {
        ImageView button = new ImageView(getContext());
        if (icon != 0) {
            button.setImageResource(icon);
        }
        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        addView(button, new LayoutParams(size, size));
        return button;
    }

    public void showMenuButton(boolean show) {
        mMenu.setVisibility(show ? VISIBLE : GONE);
    }

    public void showYouTubeButton(boolean show) {
        mYouTube.setVisibility(show ? VISIBLE : GONE);
    }

    public void setCustomAction1(Drawable icon, View.OnClickListener listener) {
        mCustomAction1.setImageDrawable(icon);
        mCustomAction1.setOnClickListener(listener);
    }

    public void setCustomAction2(Drawable icon, View.OnClickListener listener) {
        mCustomAction2.setImageDrawable(icon);
        mCustomAction2.setOnClickListener(listener);
    }

    public void showCustomAction1(boolean show) {
        mCustomAction1.setVisibility(show ? VISIBLE : GONE);
    }

    public void showCustomAction2(boolean show) {
        mCustomAction2.setVisibility(show ? VISIBLE : GONE);
    }

    /** The listener gets the full-screen button as its view. */
    public void setFullScreenButtonClickListener(View.OnClickListener listener) {
        mFullScreen.setOnClickListener(listener);
    }
}
