/*
 * Shows a dialog with three choice buttons about a missing badge and reports the choice, 0 to 2,
 * to a listener set by the caller. The wording depends on the isCallan argument.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class AbsentBadgeDialogFragment extends DialogFragment {

	public static final String ARGS_TEXT_BOOK_NAME = "TextBookName";
	public static final String ARGS_TEXT_BOOK_CATEGORY = "TextBookCategory";
	public final static String ARGS_TEXT_IS_CALLAN = "isCallan";

	/**
	 * Kept so the listener can be passed the dialog and so that button clicks can dismiss it.
	 */
	private Dialog mDialog;

	private DialogInterface.OnClickListener mListener;

	private String mTextBookName;
	private String mTextBookCategory;
	private boolean mIsCallan;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_absent_badge, null);

		// Without arguments, the name and category stay null and the isCallan flag stays false.
		if (getArguments() != null) {
			mTextBookName = getArguments().getString(ARGS_TEXT_BOOK_NAME, "");
			mTextBookCategory = getArguments().getString(ARGS_TEXT_BOOK_CATEGORY, "");
			mIsCallan = getArguments().getBoolean(ARGS_TEXT_IS_CALLAN, false);
		}
		view.findViewById(R.id.absent_badge_button_1).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.absent_badge_button_2).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.absent_badge_button_3).setOnClickListener(mOnClickListener);

		TextView requireText = view.findViewById(R.id.absent_badge_text_require);
		// The Callan case hides the header and the requirement line and replaces the footer text.
		if(mIsCallan) {
			TextView absent_badge_text_header = view.findViewById(R.id.absent_badge_text_header);
			TextView absent_badge_text_footer = view.findViewById(R.id.absent_badge_text_footer);
			absent_badge_text_header.setVisibility(View.GONE);
			absent_badge_text_footer.setText(R.string.dialog_absent_badge_message_callan);
			requireText.setVisibility(View.GONE);
		} else {
			// textbook_name,categoryを入れる
			requireText.setText(getString(R.string.dialog_absent_badge_message2, mTextBookName, mTextBookCategory));
		}

		builder.setView(view);
		builder.setTitle(R.string.dialog_absent_badge_title);

		mDialog = builder.create();
		return mDialog;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling by back press or an outside touch reports 2, the same value as the third
		// button.
		if(mListener != null){
			mListener.onClick(mDialog, 2);
		}
	}

	/**
	 * Set before the dialog is shown. Button clicks and cancel both go through this listener.
	 */
	public void setOnClickListener(DialogInterface.OnClickListener listener){
		mListener = listener;
	}

	/**
	 * Maps each button to an index: button 1 gives 0, button 2 gives 1 and button 3 gives 2. Other
	 * ids keep -1 and do nothing. The listener runs before the dialog is dismissed.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int which = -1;
			switch (v.getId()) {
				case R.id.absent_badge_button_1:
					which = 0;
					break;
				case R.id.absent_badge_button_2:
					which = 1;
					break;
				case R.id.absent_badge_button_3:
					which = 2;
					break;
			}

			if(which != -1) {
				if(mListener != null){
					mListener.onClick(mDialog, which);
				}
				mDialog.dismiss();
			}
		}
	};
}
