/*
 * Asks the user to confirm cancelling a lesson reservation, filling the message with the teacher
 * name and lesson date from the fragment arguments. Substitute reservations that are neither
 * counselor nor avatar lessons get a separate layout, and a substitute announcement adds a footer
 * to that message. The caller's single listener receives both Yes and No clicks and tells them
 * apart by the which value.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class CancelReservationDialogFragment extends DialogFragment {

    /**
     * Argument keys; every boolean flag defaults to false when absent.
     */
    public static final String ARGS_TEACHER_NAME = "teacher_name";
    public static final String ARGS_LESSON_DATE = "lesson_date";
    public static final String ARGS_IS_SUBSTITUTE = "is_substitute";
    public static final String ARGS_IS_COUNSELOR = "is_counselor";
    public static final String ARGS_IS_AVATAR = "is_avatar";
    public static final String ARGS_IS_SUBSTITUTE_ANNOUNCEMENT = "is_substitute_announcement";

    /**
     * The builder captures this in onCreateDialog, so it must be set before the dialog is created;
     * setting it later has no effect on the buttons.
     */
    private DialogInterface.OnClickListener mListener;

    private Dialog mDialog;
    private TextView mSubstituteCancelMessage;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_cancel_reservation, null);


        if(args!=null){
            if(args.getBoolean(ARGS_IS_SUBSTITUTE, false)) {
                if(!args.getBoolean(ARGS_IS_COUNSELOR, false) && !args.getBoolean(ARGS_IS_AVATAR, false)) {
                    // Replaces the default layout. The views looked up below come from whichever
                    // layout is kept, so both layouts need the same message view id.
                    layout = inflater.inflate(R.layout.dialog_cancel_substitute_reservation, null);
                    mSubstituteCancelMessage = layout.findViewById(R.id.dialog_cancel_substitute_message);
                    if(args.getBoolean(ARGS_IS_SUBSTITUTE_ANNOUNCEMENT, false)) {
                        if(!args.getBoolean(ARGS_IS_COUNSELOR, false)) {
                            if (layout != null) {
                                // The footer is appended after a blank line.
                                mSubstituteCancelMessage.setText(getString(R.string.cancel_sub_reservation_message)
                                        + "\n\n" + getString(R.string.reservation_substitute_teacher_cancel_message_footer1));
                            }
                        }
                    }
                }
            }

            // The teacher name and lesson date are placed into the format string; without
            // arguments the text stays as the layout defines it.
            TextView textView = layout.findViewById(R.id.cancel_reservation_textView_data);
            textView.setText(getString(R.string.dialog_cancel_reservation_message1_1,
                                         args.getString(ARGS_TEACHER_NAME),
                                         args.getString(ARGS_LESSON_DATE)));
        }
        
        builder.setView(layout);
        builder.setTitle(R.string.dialog_cancel_reservation_title);
        builder.setNegativeButton(R.string.common_no, mListener);
        // Both buttons share one listener, which receives DialogInterface.BUTTON_POSITIVE for Yes
        // and BUTTON_NEGATIVE for No.
        builder.setPositiveButton(R.string.common_yes, mListener);

        mDialog = builder.create();
        return mDialog;
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.mListener = listener;
    }
}
