/*
 * Base class for the lesson screen's fragments. It gives every lesson page the same set of no-op
 * hooks, so the host can call them without knowing the page type. It also defines an interface
 * through which pages drive the host activity's bottom menu, chat and textbook positions, lesson
 * menus and reports. Subclasses override only the hooks they need.
 */
package com.alnotra.alnotra.Fragment.Lesson;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.SingletonCommon;

public class LessonBaseFragment extends Fragment {

    public static final String ARGS_IS_OLD_STYLE = "is_old_style";
    public static final float SWIPE_THRESHOLD = 5.0f;
    protected SingletonCommon mSingletonCommon = SingletonCommon.getInstance();

    /**
     * Set in onStart only when the host activity implements LessonFragmentCallback; otherwise it
     * stays null, so subclasses must check it before use.
     */
    protected LessonFragmentCallback mCallback;

    public interface LessonFragmentCallback {

        void reverseBottomMenuVisibility();

        void setBottomMenuVisibility(boolean isStartShow, boolean isAnimation);

        void setChatViewY(int moveY);

        void setTextbookViewY(int moveY);

        void showLessonMenu(Intent intent);

        void showReport(Intent intent);

        void pushChangeTextButton();

        void updateTeacherIconVisibility();

    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof LessonFragmentCallback) {
            mCallback = (LessonFragmentCallback) getActivity();
        }
    }

    public void setLessonData() {}

    public void reloadChatData(boolean isScrollToBottom) {
    }

    public void changeLessonData() {}

    public void changeLessonData(String name, boolean isDataChanged) {}

    public void moveCursorChart(int year, int month, int day, int hour) {}

    //マイクon
    public void makeSpeechOn() {}

    public void setKeyboardHeight(int keyboardHeight) {}

    public void setShowKeyboard(boolean isShow){}

    public void setScrollY(int scrollY, String role) {}

    public void setAiSpeechStateOn() {}


}
