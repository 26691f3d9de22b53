/*
 * Builds a non-cancelable dialog asking whether to quit practice. The cancel button reports 0 and
 * the ok button reports 1 to the optional listener, and each then dismisses the dialog that
 * onCreateDialog stored.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class VersantPracticeQuitDialogFragment extends DialogFragment {

    DialogInterface.OnClickListener mListener;
    Dialog mDialog;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_versant_practice_quit, null);

        view.findViewById(R.id.versant_exit_dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the dialog from getDialog(), which is the one built in this
                // method.
                if(mListener != null)
                    mListener.onClick(getDialog(),0);
                mDialog.dismiss();
            }
        });

        view.findViewById(R.id.versant_exit_dialog_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onClick(getDialog(),1);
                mDialog.dismiss();
            }
        });

        builder.setView(view);
        builder.setTitle(null);

        // Since back and outside touches are ignored, the user leaves the dialog only through
        // cancel or ok.
        setCancelable(false);
        mDialog = builder.create();
        return mDialog;
    }

    /**
     * Read at click time, so it may be set at any point before a button is pressed.
     */
    public void setOnClickListener(DialogInterface.OnClickListener listener){
        mListener = listener;
    }
}
