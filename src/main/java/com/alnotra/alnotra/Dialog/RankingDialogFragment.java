/*
 * Builds a dialog with three number pickers for choosing a ranking period as year, month and half.
 * The range runs from a fixed first period up to the most recent one that NetworkHelper reports.
 * Initial values come from the fragment arguments, and then setPickerRange narrows the month and
 * half pickers. Every value change runs setPickerRange again, so the allowed ranges follow the
 * current year and month. Pressing OK passes the three values to the parent fragment if it
 * implements Callback.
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

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RankingDialogFragment extends DialogFragment {

    /**
     * Earliest selectable period: half 2 of month 9 of 2016.
     */
    private static final int RANKING_START_YEAR = 2016;
    private static final int RANKING_START_MONTH = 9;
    private static final int RANKING_START_HALF = 2;

    public static final String ARGS_DEFAULT_YEAR = "year";
    public static final String ARGS_DEFAULT_MONTH = "month";
    public static final String ARGS_DEFAULT_HALF = "half";
    private int mDefaultYear;
    private int mDefaultMonth;
    private int mDefaultHalf;
    private int mMaxYear;
    private int mMaxMonth;
    private int mMaxHalf;

    private NumberPicker mYearPicker;
    private NumberPicker mMonthPicker;
    private NumberPicker mHalfPicker;
    private Callback mCallBack;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_ranking, null);

        // A missing key reads as 0, which the checks below treat as "no default", so that picker
        // keeps its clamped starting value.
        if (getArguments() != null) {
            mDefaultYear = getArguments().getInt(ARGS_DEFAULT_YEAR);
            mDefaultMonth = getArguments().getInt(ARGS_DEFAULT_MONTH);
            mDefaultHalf = getArguments().getInt(ARGS_DEFAULT_HALF);
        }

        GregorianCalendar maxDate = NetworkHelper.getCalendarForTheMostRecentlyRanking();
        mMaxYear = maxDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to match the 1 to 12 month picker; the
        // half comes from the day of the month through NetworkHelper.
        mMaxHalf = NetworkHelper.getRankingHalfFromDay(maxDate.get(Calendar.DAY_OF_MONTH));
        mMaxMonth = maxDate.get(Calendar.MONTH) + 1;

        mYearPicker = view.findViewById(R.id.ranking_picker_year);
        mMonthPicker = view.findViewById(R.id.ranking_picker_month);
        mHalfPicker = view.findViewById(R.id.ranking_picker_half);
        mYearPicker.setMinValue(RANKING_START_YEAR);
        mYearPicker.setMaxValue(mMaxYear);
        mYearPicker.setWrapSelectorWheel(false);
        // Full ranges are set first so the default values can be applied before setPickerRange
        // narrows them.
        mMonthPicker.setMinValue(1);
        mMonthPicker.setMaxValue(12);
        mHalfPicker.setMinValue(1);
        mHalfPicker.setMaxValue(2);

        if (mDefaultYear != 0) {
            mYearPicker.setValue(mDefaultYear);
        }
        if (mDefaultMonth != 0) {
            mMonthPicker.setValue(mDefaultMonth);
        }
        if (mDefaultHalf != 0) {
            mHalfPicker.setValue(mDefaultHalf);
        }
        setPickerRange();

        // Blocking descendant focus keeps each picker's inner text field from taking focus, so
        // values change only by scrolling.
        mYearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mMonthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mHalfPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mYearPicker.setOnValueChangedListener(mDateChangedListener);
        mMonthPicker.setOnValueChangedListener(mDateChangedListener);
        mHalfPicker.setOnValueChangedListener(mDateChangedListener);

        // Only a parent fragment can serve as the callback target; if the dialog is shown from
        // anywhere else, OK just closes it.
        Fragment fragment = getParentFragment();
        if (fragment instanceof Callback) {
            mCallBack = (Callback) fragment;
        }

        builder.setView(view);
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCallBack != null) {
                    mCallBack.selectedPicker(
                            mYearPicker.getValue(),
                            mMonthPicker.getValue(),
                            mHalfPicker.getValue()
                    );
                }
            }
        });
        return builder.create();
    }


    private NumberPicker.OnValueChangeListener mDateChangedListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            setPickerRange();
        }
    };


    /**
     * Works out the month and half bounds from the current year and month. For example, year 2016
     * with month 9 gives months 9 to 12 and halves 2 to 2, while 2016 with month 10 allows both
     * halves. In the max year the last month is mMaxMonth, and at or past that month the last half
     * is mMaxHalf. Any other year allows months 1 to 12 and both halves.
     */
    private void setPickerRange() {
        int startMonth = RANKING_START_MONTH;
        int startHalf = 1;

        if (mYearPicker.getValue() == RANKING_START_YEAR) {
            if (mMonthPicker.getValue() <= RANKING_START_MONTH) {
                startHalf = RANKING_START_HALF;
            }
        } else {
            startMonth = 1;
        }

        int endMonth = 12;
        if (startMonth > 12) {
            endMonth = startMonth;
        }
        int endHalf = 2;
        if (startHalf > 2) {
            endHalf = startHalf;
        }

        if (mYearPicker.getValue() == mMaxYear) {
            endMonth = mMaxMonth;
            if (mMonthPicker.getValue() >= mMaxMonth) {
                endHalf = mMaxHalf;
            }
        }

        setMonth(startMonth, endMonth);
        setHalf(startHalf, endHalf);
    }


    /**
     * NumberPicker shows displayedValues[value - min], so entry i of the subset takes resource
     * entry i + start - 1; for start 9 and end 12 it takes resource entries 8 to 11. The full
     * array goes in first so the displayed list stays long enough while min and max change, and
     * then the subset replaces it.
     */
    private void setMonth(int start, int end) {
        int range = (end - start) + 1;
        String[] monthArray = new String[range];
        String[] originMonthArray = getResources().getStringArray(R.array.ranking_option_month);
        for (int i = 0 ; i < range ; i++) {
            monthArray[i] = originMonthArray[i + start - 1];
        }
        mMonthPicker.setDisplayedValues(originMonthArray);
        mMonthPicker.setMinValue(start);
        mMonthPicker.setMaxValue(end);
        mMonthPicker.setWrapSelectorWheel(false);
        mMonthPicker.setDisplayedValues(monthArray);
    }


    /**
     * Same scheme as setMonth, applied to the half picker; for start 2 and end 2 the subset holds
     * only resource entry 1.
     */
    private void setHalf(int start, int end) {
        int range = (end - start) + 1;
        String[] halfArray = new String[range];
        String[] originHalfArray = getResources().getStringArray(R.array.ranking_option_half);
        for (int i = 0 ; i < range ; i++) {
            halfArray[i] = originHalfArray[i + start - 1];
        }
        mHalfPicker.setDisplayedValues(originHalfArray);
        mHalfPicker.setMinValue(start);
        mHalfPicker.setMaxValue(end);
        mHalfPicker.setWrapSelectorWheel(false);
        mHalfPicker.setDisplayedValues(halfArray);
    }


    /**
     * Implemented by the parent fragment to receive the chosen year, month (1 to 12) and half.
     */
    public interface Callback {
        void selectedPicker(int year, int month, int half);
    }
}
