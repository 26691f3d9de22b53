/*
 * Shows a confirm-style dialog built from a custom layout. Its title, message, button labels and
 * cancelability come from a Bundle made by createArguments and read in onCreateDialog. A caller
 * sets those arguments, registers a DialogInterface.OnClickListener through setOnClickListener,
 * and shows the fragment. Either button reports to that listener and then dismisses. A cancel by
 * back press or outside touch reaches onCancel and is reported the same way as the second button.
 * The listener lives only in a field, so it has to be set on the instance that is shown.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class SpeakingTrainingCommonDialog extends DialogFragment {
    private static final String ARGS_TITLE = "args_title";
    private static final String ARGS_MESSAGE = "args_message";
    private static final String ARGS_POSITIVE_BUTTON = "args_positiveButton";
    private static final String ARGS_NEGATIVE_BUTTON = "args_negativeButton";
    private static final String ARGS_CANCELABLE = "args_cancelable";

    /**
     * Receives which as 0 for the first button and 1 for the second button or a cancel; these are
     * not the DialogInterface BUTTON_ constants, so callers must compare against 0 and 1.
     */
    DialogInterface.OnClickListener mListener;

    /**
     * Passing null for negativeButton gives a one-button dialog; passing isCancelable false blocks
     * dismissal by back press and outside touch.
     */
    public static Bundle createArguments(String title, String message, String positiveButton, String negativeButton, boolean isCancelable) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_MESSAGE, message);
        args.putString(ARGS_POSITIVE_BUTTON, positiveButton);
        args.putString(ARGS_NEGATIVE_BUTTON, negativeButton);
        args.putBoolean(ARGS_CANCELABLE, isCancelable);
        return args;
    }

    public SpeakingTrainingCommonDialog() {
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View mView = inflater.inflate(R.layout.dialog_speaking_training_common, null);

        TextView title = mView.findViewById(R.id.monthly_dialog_textView_title);
        TextView message = mView.findViewById(R.id.monthly_dialog_textView_description);
        Button positiveButton = mView.findViewById(R.id.monthly_dialog_button_ok);
        Button negativeButton = mView.findViewById(R.id.monthly_dialog_button_cancel);
        View leftMargin = mView.findViewById(R.id.monthly_dialog_margin_left);
        View rightMargin = mView.findViewById(R.id.monthly_dialog_margin_right);
        // OKボタン押下時の処理
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (getDialog() != null) {
                    if (mListener != null) {
                        // The listener runs before dismiss, so it still sees the dialog showing.
                        mListener.onClick(getDialog(), 0);
                    }
                    getDialog().dismiss();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (getDialog() != null) {
                    if (mListener != null) {
                        mListener.onClick(getDialog(), 1);
                    }
                    getDialog().dismiss();
                }
            }
        });

        boolean isCancelable = true;
        Bundle args = getArguments();
        if (args != null) {
            title.setText(args.getString(ARGS_TITLE));
            message.setText(args.getString(ARGS_MESSAGE));
            positiveButton.setText(args.getString(ARGS_POSITIVE_BUTTON));
            // A missing second label hides that button and shows the two spacer views in its
            // place; with a label, the spacers are hidden instead.
            if (args.getString(ARGS_NEGATIVE_BUTTON) == null) {
                negativeButton.setVisibility(View.GONE);
                leftMargin.setVisibility(View.VISIBLE);
                rightMargin.setVisibility(View.VISIBLE);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
                leftMargin.setVisibility(View.GONE);
                rightMargin.setVisibility(View.GONE);
                negativeButton.setText(args.getString(ARGS_NEGATIVE_BUTTON));
            }
            // Defaults to true when the key is absent, which matches the value used when there are
            // no arguments at all.
            isCancelable = args.getBoolean(ARGS_CANCELABLE, true);
        }

        builder.setView(mView);

        // No builder title is set; the title text lives in the inflated layout instead.
        builder.setTitle(null);

        // Set on the fragment rather than the builder, because DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        setCancelable(isCancelable);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onClick(getDialog(), 1);
        }
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }
}
