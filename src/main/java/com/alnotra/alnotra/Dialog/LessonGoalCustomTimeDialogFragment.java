/*
 * Shows a dialog with two number pickers for picking a duration in whole hours and five-minute
 * steps, and passes the result back in seconds. A caller seeds the dialog through createArguments.
 * onCreateDialog builds the pickers, sets their start position via initDefaultTime, and on OK
 * converts the picker positions back with createTimeFromPicker before calling
 * Callback.setCustomTime. The callback is only found when the parent fragment implements Callback;
 * without one, OK just closes the dialog.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.R;

import java.util.ArrayList;
import java.util.List;

public class LessonGoalCustomTimeDialogFragment extends DialogFragment {

    /**
     * Step between selectable minutes: the minutes picker range 0..11 and the twelve labels both
     * assume 60 / 5 = 12 steps, and the conversions in both directions multiply or divide by it.
     */
    private static final int SHOW_MINUTE_INTERVAL = 5;

    /**
     * Receives the chosen duration in seconds, e.g. 1 hour 15 minutes arrives as 4500.
     */
    public interface Callback {
        void setCustomTime(int time);
    }

    private Callback mCallBack;
    private NumberPicker mHoursPicker;
    private NumberPicker mMinutesPicker;

    /**
     * The custom_time value is in seconds and becomes the pickers' starting position.
     */
    public static Bundle createArguments(int customTime) {

        Bundle bundle = new Bundle();
        bundle.putInt("custom_time", customTime);

        return bundle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_goal_custom_time, null);

        mHoursPicker = view.findViewById(R.id.custom_goal_settings_picker_hour);
        mMinutesPicker = view.findViewById(R.id.custom_goal_settings_picker_minutes);
        mHoursPicker.setMinValue(0);
        mHoursPicker.setMaxValue(23);
        mMinutesPicker.setMinValue(0);
        // The minutes picker holds a step index rather than minutes: index 3 stands for 15
        // minutes.
        mMinutesPicker.setMaxValue(11);

        List<String> minutesList = new ArrayList<>();

        // Produces the labels 0, 5, ..., 55, one per index, because setDisplayedValues needs as
        // many entries as the picker range holds.
        for (int i = 0; i < 60; ){
            minutesList.add(getString(R.string.common_number_int, i));
            i += SHOW_MINUTE_INTERVAL;
        }

        String[] values = minutesList.toArray(new String[0]);
        mMinutesPicker.setDisplayedValues( values );

        Bundle args = getArguments();
        // Without arguments both pickers stay at 0.
        if (args != null) {
            initDefaultTime(args.getInt("custom_time"));
        }

        Fragment fragment = getParentFragment();
        // Only the parent fragment is checked, so a hosting activity that implements Callback does
        // not receive the result.
        if (fragment instanceof Callback) {
            mCallBack = (Callback) fragment;
        }

        builder.setView(view);

        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) { }
        })
        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (mCallBack != null) {
                    mCallBack.setCustomTime(createTimeFromPicker());
                }
            }
        });

        return builder.create();
    }


    /**
     * Splits seconds into an hour and a step index and drops any remainder: 4530 gives 4530 / 3600
     * = 1 hour and 930 / 300 = 3, shown as 15. The hour picker only spans 0 to 23.
     */
    private void initDefaultTime(int time) {
        int hours = time / 3600;
        int minutes = (time % 3600) / (60 * SHOW_MINUTE_INTERVAL);

        mHoursPicker.setValue(hours);
        mMinutesPicker.setValue(minutes);
    }

    /**
     * Inverse of initDefaultTime: hour 2 with step index 6 gives 7200 + 6 * 300 = 9000 seconds.
     */
    private int createTimeFromPicker() {
        return mHoursPicker.getValue() * 3600 + mMinutesPicker.getValue() * 60 * SHOW_MINUTE_INTERVAL;
    }
}
