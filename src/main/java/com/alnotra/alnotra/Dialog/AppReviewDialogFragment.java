/*
 * Asks the user whether to write an app review and reports the answer to whichever host implements
 * Callback. The send button calls startAppReview, while the later button or a cancel calls
 * appReviewCancel.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alnotra.alnotra.R;

public class AppReviewDialogFragment extends DialogFragment {

	public interface Callback {
		void startAppReview();
		void appReviewCancel();
	}

	private AlertDialog mDialog;
	private Callback mCallback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_app_review, null);

		FragmentActivity activity = getActivity();
		// The activity is preferred, and the parent fragment is used only if the activity does not
		// implement Callback. With neither, the buttons just close the dialog.
		if(activity instanceof Callback){
			mCallback = (Callback)activity;
		} else if (getParentFragment() instanceof Callback){
			mCallback = (Callback) getParentFragment();
		}

		View mReviewSendButton = view.findViewById(R.id.appReview_button_send);
		View mReviewLaterButton = view.findViewById(R.id.appReview_button_later);
		mReviewLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not trigger onCancel, so the onCancel callback below fires only for
				// a back press or outside touch. appReviewCancel therefore runs once on each path.
				mDialog.dismiss();
				if(mCallback != null){ mCallback.appReviewCancel(); }
			}
		});
		mReviewSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if(mCallback != null){ mCallback.startAppReview(); }
			}
		});

		builder.setView(view);
		mDialog = builder.create();
		return mDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(mCallback != null){ mCallback.appReviewCancel(); }
	}

}
