package com.alnotra.alnotra.Handler;

import android.app.Activity;

/**
 * Base of the lesson handlers that SingletonCommon keeps for the whole process. The handlers are
 * made while SingletonCommon.activity may still be null, so they reach the current lesson screen
 * through the interface it registers, or through the activity passed to a call.
 */
public abstract class LessonHandler {

    protected Activity mActivity;

    protected UpdateActivityInterface mUpdateActivityInterface;

    public LessonHandler(Activity activity) {
        mActivity = activity;
    }

    public void setUpdateActivityInterface(UpdateActivityInterface updateActivityInterface) {
        mUpdateActivityInterface = updateActivityInterface;
    }

    /**
     * The lesson screen's side of a connection and its chat. The calls may come from socket and
     * peer threads, so implementations move view work to the UI thread.
     */
    public interface UpdateActivityInterface {

        /** Closes the reconnect progress dialog. */
        void dismissDialog();

        /** false: reconnecting, so the reconnect button is disabled and a progress dialog shown. */
        void setReconnectEnabled(boolean enabled);

        /** Covers the video with the connecting view while the peer is being built. */
        void setShowConnectingView(boolean isShow);

        /** Covers the video with the teacher icon while the teacher's video is off. */
        void setShowTeacherIconView(boolean isShow);

        /** The call is up: the local stream is shown and the connecting view closed. */
        void startLocalStream();

        /** The lesson chat list has changed; true scrolls it to the newest message. */
        void updateChatList(boolean isScrollToBottom);
    }
}
