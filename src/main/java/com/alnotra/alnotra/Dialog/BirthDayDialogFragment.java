/*
 * Lets the user pick a birthday and choose whether to hide it, then hands the date and a show flag
 * to a ProfileUpdateCallback. The starting date and show flag come from the arguments. The host is
 * the target fragment, or else the activity.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BirthDayDialogFragment extends DialogFragment {

	public static final String ARGS_DEFAULT_BIRTH_DAY = "default_birthday";
	public static final String ARGS_DEFAULT_IS_SHOW = "default_isShow";

	private ProfileUpdateCallback mCallBack;
	private AppCompatCheckBox mCheckBox;

	private Date	mDefaultBirthDay;
	private boolean mDefaultIsShow;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_change_user_birthday, null);

		// The birthday argument is a yyyy-MM-dd string. When it is absent the picker keeps its
		// default date, and show defaults to true.
		if (getArguments() != null) {
			String birthDayString = getArguments().getString(ARGS_DEFAULT_BIRTH_DAY, null);
			mDefaultIsShow = getArguments().getBoolean(ARGS_DEFAULT_IS_SHOW, true);
			if (birthDayString == null) {
				mDefaultBirthDay = null;
			} else {
				mDefaultBirthDay = AppDateUtils.getDateFromString(birthDayString, "yyyy-MM-dd");
			}
		} else {
			mDefaultIsShow = true;
		}

		// The target fragment wins over the activity. If neither implements the callback, OK only
		// closes the dialog.
		Fragment app = getTargetFragment();
		if(app != null && app instanceof ProfileUpdateCallback) {
			mCallBack = (ProfileUpdateCallback)app;
		} else {
			if(getActivity() != null && getActivity() instanceof ProfileUpdateCallback) {
				mCallBack = (ProfileUpdateCallback)getActivity();
			}
		}

		final DatePicker picker = view.findViewById(R.id.datePicker);
		mCheckBox = view.findViewById(R.id.change_user_birthDay_checkBox_hide);


		GregorianCalendar calendar = new GregorianCalendar();
		// The earliest date is today's month and day in 1900, and the latest is now, so future
		// dates cannot be picked.
		GregorianCalendar min = new GregorianCalendar(1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		picker.setMinDate(min.getTimeInMillis());
		picker.setMaxDate(calendar.getTimeInMillis());


		if(mDefaultBirthDay != null){
			GregorianCalendar defaultCalendar = new GregorianCalendar();
			defaultCalendar.setTime(mDefaultBirthDay);
			// Calendar and DatePicker both count months from 0, so the values pass through
			// unchanged.
			picker.updateDate(defaultCalendar.get(Calendar.YEAR), defaultCalendar.get(Calendar.MONTH), defaultCalendar.get(Calendar.DAY_OF_MONTH));
		}

		// checkBoxにチェックをつけるかどうか
		// isShowのデフォルトtrue（表示する）　falseの時に初期状態でチェックを入れる
		mCheckBox.setChecked(!mDefaultIsShow);


		builder.setView(view);
		builder.setMessage(R.string.profile_row_birthday)
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking 5 March 1990 gives getMonth 2 and GregorianCalendar(1990, 2, 5),
						// at midnight local time. The checkbox means hide, so the flag passed is
						// its negation.
						GregorianCalendar selectCalendar = new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
						if(mCallBack != null) {
							mCallBack.setBirthDay(selectCalendar.getTime(), !mCheckBox.isChecked());
						}
					}
				});

		return builder.create();
	}

}
