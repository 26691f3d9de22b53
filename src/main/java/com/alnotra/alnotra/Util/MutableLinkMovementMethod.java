package com.alnotra.alnotra.Util;

import android.content.Context;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod whose taps and long presses go to an OnUrlClickListener instead of opening
 * the link: on a link with its Uri, elsewhere in the text without one.
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

    public interface OnUrlClickListener {
        void onUrlClick(Uri uri);

        void onUrlLongPress(Uri uri);

        void onTextClick();

        void onTextLongPress();
    }

    private OnUrlClickListener mListener;
    private GestureDetector mGestureDetector;

    /**
     * The link under the current touch, looked up on each down; null when the touch is on plain
     * text.
     */
    private URLSpan mTouchedSpan;

    public MutableLinkMovementMethod(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null) {
                    if (mTouchedSpan != null) {
                        mListener.onUrlClick(Uri.parse(mTouchedSpan.getURL()));
                    } else {
                        mListener.onTextClick();
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mListener != null) {
                    if (mTouchedSpan != null) {
                        mListener.onUrlLongPress(Uri.parse(mTouchedSpan.getURL()));
                    } else {
                        mListener.onTextLongPress();
                    }
                }
            }
        });
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        mListener = listener;
    }

    /**
     * Touches on a link are consumed here, so the link's own onClick never runs. Touches on plain
     * text are also reported, then handled as LinkMovementMethod does.
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchedSpan = findUrlSpan(widget, buffer, event);
        }

        mGestureDetector.onTouchEvent(event);

        if (mTouchedSpan != null) {
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private URLSpan findUrlSpan(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }

        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

        int line = layout.getLineForVertical(y);
        // A touch right of the line's end would otherwise hit the line's last character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);

        URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
