/*
 * Creates an invisible dialog that is transparent, title-less, sized 0 by 0 and fades in and out,
 * and tells an optional listener when it is dismissed.
 */
package com.alnotra.alnotra.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class BlankDialogFragment extends DialogFragment {

	private Dialog mDialog;
	private DialogInterface.OnDismissListener mDismissListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog_FullScreen_Transparent);
		mDialog = builder.create();
		// Requested right after create, before the dialog is shown.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(mDialog.getWindow() != null) {
			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mDialog.getWindow().setLayout(0,0);
			mDialog.getWindow().getAttributes().windowAnimations = R.style.AlphaAnimation;
		}
		return mDialog;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDismissListener = listener;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if(mDismissListener != null) {
			// The listener receives null rather than the dialog, so it must not rely on its
			// argument.
			mDismissListener.onDismiss(null);
		}
	}
}
