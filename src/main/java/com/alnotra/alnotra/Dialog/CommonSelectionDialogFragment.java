/*
 * Builds a two-button confirmation dialog from a custom layout, filling the title, message and
 * confirm-button label from the fragment arguments under the three ARGS keys. Confirm runs the
 * Callback given to setCallback, if there is one, and then dismisses; cancel only dismisses.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class CommonSelectionDialogFragment extends DialogFragment {
    public static final String ARGS_SELECTION_DIALOG_TITLE = "selection_dialog_title";
    public static final String ARGS_SELECTION_DIALOG_MESSAGE = "selection_dialog_message";
    public static final String ARGS_SELECTION_DIALOG_CONFIRM_TITLE = "selection_dialog_confirm_button_title";

    public interface Callback {
        void onConfirmButton();
    }

    private Dialog mDialog;
    private Callback mCallback;
    private TextView mTitle;
    private TextView mMessage;
    private Button mConfirmButton;
    private Button mCancelButton;

    public CommonSelectionDialogFragment() {
    }

    /**
     * The callback is kept only in a field, so it has to be set on this instance before confirm is
     * pressed; with no callback, confirm behaves like cancel.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_common_selection_dialog, null);
        mTitle = view.findViewById(R.id.selection_common_dialog_title);
        mMessage = view.findViewById(R.id.selection_common_dialog_message);
        mConfirmButton = view.findViewById(R.id.common_selection_dialog_confirm);
        mCancelButton = view.findViewById(R.id.common_selection_dialog_cancel);

        // Without arguments the views keep whatever text the layout gives them; a key that is
        // missing yields null, which setText shows as empty text.
        if (getArguments() != null) {
            mTitle.setText(getArguments().getString(ARGS_SELECTION_DIALOG_TITLE));
            mMessage.setText(getArguments().getString(ARGS_SELECTION_DIALOG_MESSAGE));
            mConfirmButton.setText(getArguments().getString(ARGS_SELECTION_DIALOG_CONFIRM_TITLE));
        }

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) {
                    mCallback.onConfirmButton();
                }
                // mDialog is assigned at the end of onCreateDialog, before the dialog can be
                // shown, so it is already set when any click arrives.
                mDialog.dismiss();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        builder.setView(view);

        mDialog = builder.create();

        return mDialog;
    }
}
