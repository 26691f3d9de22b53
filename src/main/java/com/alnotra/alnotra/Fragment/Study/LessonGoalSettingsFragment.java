/*
 * Lets the user pick a daily lesson goal in seconds, either a preset of 5, 15 or 25 minutes or a
 * custom length, and saves it to the server. mNewGoalTime holds the pending choice and
 * mCustomGoalTime the last custom value. Both are seeded from LessonProgressDataManager when the
 * views are built and then changed by the preset buttons, or by the custom-time dialog through
 * setCustomTime; the selection state and labels are refreshed after each change. Confirming sends
 * mNewGoalTime while a progress dialog shows; on success the cached progress data gets the new
 * target and the screen goes back.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnotra.alnotra.Dialog.LessonGoalCustomTimeDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.LessonProgressDataManager;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import org.json.JSONObject;

public class LessonGoalSettingsFragment extends CustomFragment implements LessonGoalCustomTimeDialogFragment.Callback {

    private TextView m5minTextView;
    private TextView m5minDescription;
    private View m5minCheckButton;

    private TextView m15minTextView;
    private TextView m15minDescription;
    private View m15minCheckButton;

    private TextView m25minTextView;
    private TextView m25minDescription;
    private View m25minCheckButton;

    private TextView mCustomHourTextView;
    private TextView mCustomMinTextView;
    private TextView mCustomDescription;
    private View mCustomCheckButton;

    /**
     * Pending goal in seconds, sent on confirm; any value other than 300, 900 or 1500 selects the
     * custom button.
     */
    private int mNewGoalTime = 0;
    /**
     * Last custom length in seconds, shown in the custom row and passed to the dialog as its
     * starting value; preset values never overwrite it.
     */
    private int mCustomGoalTime = 60 * 60; // Default custom time : 1h

    @Override
    protected void initActionBar(ViewGroup headerContainer) {
        super.initActionBar(headerContainer);
        if (headerContainer != null) {
            mActionBarTitleView.setText(R.string.lesson_progress_button_goal_setting);
        }
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lesson_progress_goal_settings, container, false);

        LessonProgressDataManager progressDataManager = LessonProgressDataManager.getInstance();
        mNewGoalTime = progressDataManager.getProgressData().getTargetTime();

        // A stored goal of 0 falls back to the 5-minute preset, and a stored goal that is not a
        // preset becomes the custom value, e.g. 2700 seconds shows as 45 minutes in the custom
        // row.
        if (mNewGoalTime == 0) {
            mNewGoalTime = 60 * 5;
        } else if (mNewGoalTime != 60 * 5 && mNewGoalTime != 60 * 15 && mNewGoalTime != 60 * 25) {
            mCustomGoalTime = mNewGoalTime;
        }

        // The private overload binds the view fields, so it must run before the two text updates
        // that write to them.
        initViews(v);
        initLessonTimeTextView();
        updateCustomLessonTimeTextView();

        return v;
    }

    private void initViews(View parent) {
        m5minCheckButton = parent.findViewById(R.id.lesson_goal_5min_button);
        m15minCheckButton = parent.findViewById(R.id.lesson_goal_15min_button);
        m25minCheckButton = parent.findViewById(R.id.lesson_goal_25min_button);
        mCustomCheckButton = parent.findViewById(R.id.lesson_goal_custom_button);

        m5minTextView = parent.findViewById(R.id.lesson_settings_5min);
        m5minDescription = parent.findViewById(R.id.lesson_settings_5min_message);
        m15minTextView = parent.findViewById(R.id.lesson_settings_15min);
        m15minDescription = parent.findViewById(R.id.lesson_settings_15min_message);
        m25minTextView = parent.findViewById(R.id.lesson_settings_25min);
        m25minDescription = parent.findViewById(R.id.lesson_settings_25min_message);

        mCustomHourTextView = parent.findViewById(R.id.lesson_settings_custom_hour);
        mCustomMinTextView = parent.findViewById(R.id.lesson_settings_custom_min);
        mCustomDescription = parent.findViewById(R.id.lesson_settings_custom_message);

        parent.findViewById(R.id.lesson_goal_confirm_button).setOnClickListener(mConfirmButtonListener);

        m5minCheckButton.setOnClickListener(mChangeButtonListener);
        m15minCheckButton.setOnClickListener(mChangeButtonListener);
        m25minCheckButton.setOnClickListener(mChangeButtonListener);
        mCustomCheckButton.setOnClickListener(mChangeButtonListener);

        updateCheckImage();
    }

    View.OnClickListener mChangeButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (getActivity() == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.lesson_goal_5min_button:
                    mNewGoalTime = 60 * 5;
                    break;

                case R.id.lesson_goal_15min_button:
                    mNewGoalTime = 60 * 15;
                    break;

                case R.id.lesson_goal_25min_button:
                    mNewGoalTime = 60 * 25;
                    break;

                case R.id.lesson_goal_custom_button: {
                    // The custom button selects the current custom value right away and then opens
                    // the dialog; the user's answer comes back through setCustomTime.
                    mNewGoalTime = mCustomGoalTime;

                    LessonGoalCustomTimeDialogFragment fragment = new LessonGoalCustomTimeDialogFragment();
                    fragment.setArguments(LessonGoalCustomTimeDialogFragment.createArguments(mCustomGoalTime));
                    fragment.show(getChildFragmentManager(), "");
                }
                break;
            }

            updateCheckImage();
        }
    };

    /**
     * All four buttons are cleared first and then exactly one is selected, with the custom button
     * catching every non-preset value.
     */
    private void updateCheckImage() {

        m5minCheckButton.setSelected(false);
        m15minCheckButton.setSelected(false);
        m25minCheckButton.setSelected(false);
        mCustomCheckButton.setSelected(false);

        if (mNewGoalTime == 5 * 60) {
            m5minCheckButton.setSelected(true);
        } else if (mNewGoalTime == 15 * 60) {
            m15minCheckButton.setSelected(true);
        } else if (mNewGoalTime == 25 * 60) {
            m25minCheckButton.setSelected(true);
        } else {
            mCustomCheckButton.setSelected(true);
        }
    }

    private void initLessonTimeTextView() {

        m5minTextView.setText(getString(R.string.common_minutes, 5));
        m5minDescription.setText(getString(R.string.lesson_goal_lessons_per_week, getWeeklyLessonCount(5 * 60)));

        m15minTextView.setText(getString(R.string.common_minutes, 15));
        m15minDescription.setText(getString(R.string.lesson_goal_lessons_per_week, getWeeklyLessonCount(15 * 60)));

        m25minTextView.setText(getString(R.string.common_minutes, 25));
        m25minDescription.setText(getString(R.string.lesson_goal_lessons_per_week, getWeeklyLessonCount(25 * 60)));
    }

    private void updateCustomLessonTimeTextView() {
        // E.g. 5400 seconds gives hour 1 and min 30; 3600 gives hour 1 and min 0, so the minutes
        // view is hidden.
        final int hour = mCustomGoalTime / (60 * 60);
        final int min = (mCustomGoalTime % (60 * 60)) / 60;

        if (hour > 0) {
            mCustomHourTextView.setText(getString(hour > 1 ? R.string.common_hours : R.string.common_hour, hour));
        } else {
            mCustomHourTextView.setText(null);
        }

        // With a total of zero the minutes view stays visible and shows 0 with the singular
        // string, so the custom row is not left blank.
        if (min > 0 || mCustomGoalTime == 0) {
            mCustomMinTextView.setVisibility(View.VISIBLE);
            mCustomMinTextView.setText(getString(min > 1 ? R.string.common_minutes : R.string.common_minute, min));
        } else {
            mCustomMinTextView.setVisibility(View.GONE);
        }

        mCustomDescription.setText(getString(R.string.lesson_goal_lessons_per_week, getWeeklyLessonCount(mCustomGoalTime)));
    }

    /**
     * Weekly lessons needed to reach a daily goal, rounded up: e.g. 15 minutes is 900 × 7 = 6300
     * seconds, and 6300 / 1500 = 4.2, which gives 5.
     */
    private int getWeeklyLessonCount(int aGoalTime) {
        // 25 minutes = 1500 seconds for one lesson
        final float goalTime = aGoalTime * 7.0f; // goalTime * days of week (7)
        final float oneLessonTime = 60 * 25.0f; // 25 * 60 = 1500

        return (int) Math.ceil(goalTime / oneLessonTime);
    }

    @Override
    public void setCustomTime(int aTime) {
        // A preset value returned from the dialog only selects that preset and leaves the previous
        // custom value in place.
        if (aTime != 5 * 60 && aTime != 15 * 60 && aTime != 25 * 60) {
            mCustomGoalTime = aTime;
        }

        mNewGoalTime = aTime;

        updateCheckImage();
        updateCustomLessonTimeTextView();
    }

    private View.OnClickListener mConfirmButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setGoalTime(mNewGoalTime);
        }
    };

    private void setGoalTime(final int aGoalTime) {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            return;
        }

        Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();

        getCustomActivity().getNetworkHelper().updateUserGoalSettings(aGoalTime, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject aObject) {

                // The cached target is updated even if the screen was left during the request, so
                // other screens still see the saved goal.
                if (LessonProgressDataManager.getInstance().getProgressData() != null) {
                    LessonProgressDataManager.getInstance().getProgressData().setTargetTime(aGoalTime);
                }

                // The dialog is only dismissed and navigation only requested while the fragment is
                // still attached to an activity.
                if (getActivity() != null && !isDetached()) {
                    dialog.dismiss();

                    if (mMainActivityCallback != null) {
                        mMainActivityCallback.backFragment(1, true);
                    }
                }
            }

            @Override
            public void error(String aErrorCode, String aErrorMessage) {
                if (getActivity() != null && !isDetached()) {
                    dialog.dismiss();
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            }
        });
    }
}
