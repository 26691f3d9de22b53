// Stand-in for the SkyWay SDK's io.skyway.Peer.Browser.Canvas (SkyWay is not served): the surface a
// stream's video is rendered to. With no real media it shows a plain dark frame while a stream with
// video renders to it, and nothing otherwise.
package io.skyway.Peer.Browser;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class Canvas extends SurfaceView {
    /** How video fills the canvas; with no real media there is nothing to scale. */
    public enum ScalingEnum { ASPECT_FILL }

    public ScalingEnum scaling;

    public Canvas(Context context) {
        this(context, null);
    }

    public Canvas(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Canvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void showVideo(boolean video) {
        setBackgroundColor(video ? Color.DKGRAY : Color.TRANSPARENT);
    }
}
