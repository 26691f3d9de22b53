/*
 * Shows a two-button confirmation dialog in which the title, the message and both button
 * backgrounds come from resource IDs passed as ints in the arguments. A message ID of 0 hides the
 * description and shows a background view. Each button calls its own method on the optional
 * callback and then dismisses the dialog, so the caller learns which one was chosen.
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.R;

public class CommonOkNoDialogFragment extends DialogFragment {

    public interface Callback {
        void onOkButton();

        void onNoButton();
    }

    /**
     * The title and message keys hold string resource IDs, resolved through the application
     * context.
     */
    public static final String ARGS_DIALOG_TITLE = "dialog_title";
    public static final String ARGS_DIALOG_MESSAGE = "dialog_message";
    /**
     * Both color keys hold drawable resource IDs and are applied without a check, so the arguments
     * must supply them.
     */
    public static final String ARGS_DIALOG_OK_BUTTON_COLOR = "ok_button_color";
    public static final String ARGS_DIALOG_NO_BUTTON_COLOR = "no_button_color";
    private Callback mCallback;

    /**
     * The callback is held only in this field, so a fragment recreated by the system starts with
     * none, and its buttons then only dismiss.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_common_ok_no, null);

        TextView title = v.findViewById(R.id.notification_main_column_container);
        TextView description = v.findViewById(R.id.notification_main_column);
        View background = v.findViewById(R.id.notification_background);

        Button noBtn = v.findViewById(R.id.none);
        Button okBtn = v.findViewById(R.id.nowrap);

        if (getArguments() != null) {
            // Resolving the ID first lets an empty string resource leave the layout's title
            // unchanged.
            String titleText = AlnoTraApplication.getContext().getResources().getString(getArguments().getInt(ARGS_DIALOG_TITLE));
            if(titleText != null && !titleText.isEmpty()) {
                title.setText(getArguments().getInt(ARGS_DIALOG_TITLE));
            }

            // A missing key also reads as 0 and takes this branch.
            if (getArguments().getInt(ARGS_DIALOG_MESSAGE) == 0) {
                description.setVisibility(View.GONE);
                background.setVisibility(View.VISIBLE);
            } else {
                String message = AlnoTraApplication.getContext().getResources().getString(getArguments().getInt(ARGS_DIALOG_MESSAGE));
                if(message != null && !message.isEmpty()) {
                    description.setText(getArguments().getInt(ARGS_DIALOG_MESSAGE));
                }
            }

            noBtn.setBackground(getResources().getDrawable(getArguments().getInt(ARGS_DIALOG_NO_BUTTON_COLOR)));
            okBtn.setBackground(getResources().getDrawable(getArguments().getInt(ARGS_DIALOG_OK_BUTTON_COLOR)));
        }

        // The callback runs first, then dismiss; with no callback the button only closes the
        // dialog.
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onNoButton();
                }
                dismiss();
            }
        });

        // Same order as the no button, but it calls onOkButton.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onOkButton();
                }

                dismiss();
            }
        });

        builder.setView(v);
        return builder.create();
    }
}
