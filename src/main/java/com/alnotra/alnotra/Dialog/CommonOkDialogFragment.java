/*
 * Shows a one-button dialog whose title, message and button background come from resource IDs
 * stored as ints in the arguments. A message ID of 0 hides the message text and shows a background
 * view instead. Tapping the button calls the optional callback and then dismisses the dialog.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.R;

public class CommonOkDialogFragment extends DialogFragment {

    public interface Callback {
        void onOkClick();
    }

    /**
     * Holds a string resource ID, not text; it is resolved through the application context.
     */
    public static final String ARGS_DIALOG_TITLE = "dialog_title";
    public static final String ARGS_DIALOG_MESSAGE = "dialog_message";
    /**
     * Holds a drawable resource ID used as the button background; the arguments must include it,
     * since it is applied without a check.
     */
    public static final String ARGS_DIALOG_BUTTON_COLOR = "button_color";

    private Callback mCallback;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_common_selection_dialog, null);

        TextView titleTextView = view.findViewById(R.id.omnibox_title_section);
        TextView okTextView = view.findViewById(R.id.okay_btn_dialog);
        View backgroundView = view.findViewById(R.id.off);

        Button okBtn = view.findViewById(R.id.nowrap);

        if (getArguments() != null) {
            // Resolving the ID first lets an empty string resource leave the layout's title in
            // place.
            String title = AlnoTraApplication.getContext().getResources().getString(getArguments().getInt(ARGS_DIALOG_TITLE));
            if(title != null && !title.isEmpty()) {
                titleTextView.setText(getArguments().getInt(ARGS_DIALOG_TITLE));
            }

            // getInt returns 0 when the key is missing, so an absent message is treated the same
            // as 0.
            if (getArguments().getInt(ARGS_DIALOG_MESSAGE) == 0) {
                okTextView.setVisibility(View.GONE);
                backgroundView.setVisibility(View.VISIBLE);
            } else {
                String message = AlnoTraApplication.getContext().getResources().getString(getArguments().getInt(ARGS_DIALOG_MESSAGE));
                if(message != null && !message.isEmpty()) {
                    okTextView.setText(getArguments().getInt(CommonOkDialogFragment.ARGS_DIALOG_MESSAGE));
                }
            }

            okBtn.setBackground(getResources().getDrawable(getArguments().getInt(CommonOkDialogFragment.ARGS_DIALOG_BUTTON_COLOR)));
        }

        // The callback runs before dismiss, so it sees the fragment still attached.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onOkClick();
                }

                dismiss();
            }
        });

        builder.setView(view);
        return builder.create();
    }

    /**
     * Must be set before the button is tapped; with none set, the button just closes the dialog.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
