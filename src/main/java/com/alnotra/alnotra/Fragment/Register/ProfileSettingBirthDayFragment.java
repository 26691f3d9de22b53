/*
 * Collects the registration birthday from a date picker and hands it, with a share flag, to the
 * host activity's callback. canGoNext reports the picked date, shared when the hide check box is
 * unchecked. skip reports no date and no sharing.
 */
package com.alnotra.alnotra.Fragment.Register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.alnotra.alnotra.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * プロフィール設定の誕生日画面（利用（登録）時に使用します）
 */
public class ProfileSettingBirthDayFragment extends RegisterBaseFragment {

    private DatePicker mDatePicker;
    private AppCompatCheckBox mCheckBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_profile_birthday, container, false);

        mDatePicker = view.findViewById(R.id.datePicker);
        mCheckBox = view.findViewById(R.id.registerUser_birthDay_checkBox_hide);

        // One calendar sets both picker bounds, so the earliest selectable day is today's month
        // and day in 1900. For example, on March 5 the minimum is March 5, 1900 and the maximum is
        // the current moment.
        GregorianCalendar nowCalendar = new GregorianCalendar();
        // mDatePickerの最小年を設定
        GregorianCalendar earlyCalendar = new GregorianCalendar(1900, nowCalendar.get(Calendar.MONTH),
                nowCalendar.get(Calendar.DATE));
        mDatePicker.setMinDate(earlyCalendar.getTimeInMillis());
        //mDatePickerの選択可能日時の最大値はnowCalendarのまま
        mDatePicker.setMaxDate(nowCalendar.getTimeInMillis());

        return view;
    }

    @Override
    public boolean canGoNext() {

        // DatePicker months are zero-based like Calendar's, so the values pass straight through.
        // The resulting Date is midnight of that day in the default time zone.
        GregorianCalendar calendar = new GregorianCalendar(mDatePicker.getYear(), mDatePicker.getMonth(),
                mDatePicker.getDayOfMonth());

        if (mCallback != null) {
            // The check box hides the birthday, so sharing is its negation.
            mCallback.setBirthDay(calendar.getTime(), !mCheckBox.isChecked());
        }
        return true;
    }

    @Override
    public void skip() {
        if (mCallback != null) {
            mCallback.setBirthDay(null, false);
        }

    }

}
