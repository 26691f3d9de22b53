/*
 * Tells the user that a lesson failed, using a fixed layout and title. OK only closes the dialog.
 * The negative button closes it and forwards the click to a listener set through
 * setOnClickListener, if one was set.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class FailedLessonDialogFragment extends DialogFragment {
    private Dialog mDialog;
    private DialogInterface.OnClickListener mListener;
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_failed_lesson, null);
        builder.setView(v);
        builder.setTitle(R.string.dialog_failed_lesson_title);
        // A null listener still closes the dialog, because AlertDialog dismisses after any button
        // click.
        builder.setPositiveButton(R.string.common_ok, null);
        builder.setNegativeButton(R.string.dialog_failed_lesson_reservation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener is read at click time, so it may be set before or after the dialog
                // is shown.
                if(mListener != null) mListener.onClick(dialogInterface, i);
            }
        });
        mDialog =  builder.create();
        return mDialog;
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.mListener = listener;
    }
}
