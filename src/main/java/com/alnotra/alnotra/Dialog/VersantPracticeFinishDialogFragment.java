/*
 * Builds the non-cancelable dialog shown when a practice training ends, with a "next" button and
 * an "end" button. In practice mode it reads the part and the current training from the
 * VersantDataManager singleton to fill its two labels. It disables "next" when the current
 * training number equals the size of the part's training list. Both buttons report to one
 * listener, with which 0 for next and 1 for end, and then dismiss the dialog.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.VersantDataManager;
import com.alnotra.alnotra.Model.VersantTrainingPart;
import com.alnotra.alnotra.R;

public class VersantPracticeFinishDialogFragment extends DialogFragment {

    /**
     * Receives 0 for next and 1 for end; it may be null, in which case a button only dismisses.
     */
    DialogInterface.OnClickListener mListener;
    /**
     * Kept so the click handlers can dismiss the dialog created here.
     */
    Dialog mDialog;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_versant_practice_finish, null);

        TextView textViewFinishPartByName = view.findViewById(R.id.versant_finish_dialog_textView_part_name);
        TextView textViewFinishTrainingName = view.findViewById(R.id.versant_finish_dialog_textView_training_name);

        VersantDataManager dataManager = VersantDataManager.getInstance();
        // Outside practice mode, the labels keep the layout's text and "next" stays enabled.
        if(dataManager.isPractice() == true) {
            // The part's ordinal indexes the short-title array, so the array needs one entry for
            // each part in order.
            textViewFinishPartByName.setText(VersantTrainingPart.PART_TITLE_RESOURCE_SHORT[dataManager.getPart().ordinal()]);
            textViewFinishTrainingName.setText(dataManager.getCurrentTrainingTitle());

            // The last training of the part has no next one
            if(dataManager.getCurrentTrainingData() != null &&
                    dataManager.getCurrentTrainingData().getPartDataList() != null &&
                    dataManager.getCurrentTrainingData().getPartDataList().size() == dataManager.getTrainingNum()){
                // For example, with 5 trainings in the list and training number 5 the button is
                // disabled, while number 3 leaves it enabled. A disabled button gets no clicks, so
                // the listener never receives 0 in that case.
                view.findViewById(R.id.versant_finish_dialog_button_next).setEnabled(false);
            }
        }

        view.findViewById(R.id.versant_finish_dialog_button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onClick(getDialog(),0);
                mDialog.dismiss();
            }
        });

        view.findViewById(R.id.versant_finish_dialog_button_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onClick(getDialog(),1);
                mDialog.dismiss();
            }
        });

        builder.setView(view);
        builder.setTitle(null);

        // Back presses and outside touches do not close the dialog, so it closes through one of
        // the two buttons.
        setCancelable(false);
        mDialog = builder.create();
        return mDialog;
    }

    /**
     * The listener is read at click time, so it can be set before or after the dialog is created.
     */
    public void setOnClickListener(DialogInterface.OnClickListener listener){
        mListener = listener;
    }
}
