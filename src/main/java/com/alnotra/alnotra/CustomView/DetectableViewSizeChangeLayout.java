package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that reports every change of its own size, the first layout included.
 */
public class DetectableViewSizeChangeLayout extends FrameLayout {

    private onChangedViewSizeListener mOnChangedViewSizeListener;

    public DetectableViewSizeChangeLayout(Context context) {
        super(context);
    }

    public DetectableViewSizeChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangedViewSizeListener(onChangedViewSizeListener listener) {
        mOnChangedViewSizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnChangedViewSizeListener != null) {
            mOnChangedViewSizeListener.onChangedViewSize(w, h, oldw, oldh);
        }
    }

    public interface onChangedViewSizeListener {
        void onChangedViewSize(int w, int h, int oldw, int oldh);
    }
}
