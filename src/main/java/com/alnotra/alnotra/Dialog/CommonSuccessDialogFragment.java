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

/**
 * Single-button dialog that shows a title and calls back through onSuccessOkay when the button is
 * pressed.
 */
public class CommonSuccessDialogFragment extends DialogFragment {
    public static final String ARGS_SUCCESS_DIALOG_TITLE = "success_dialog_title";

    public interface Callback {
        void onSuccessOkay();
    }

    private Dialog mDialog;
    private Callback mCallback;
    private TextView mTitle;
    private Button mOkayButton;

    public CommonSuccessDialogFragment() {
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppTheme_AlertDialog);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_common_success, null);
        // A set target overrides setCallback; without a target the earlier value stays.
        // A target that is not a Callback throws ClassCastException, which is caught, so the
        // earlier value stays.
        try {
            if (getTargetFragment() != null) {
                mCallback = (Callback) getTargetFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTitle = view.findViewById(R.id.success_common_dialog_title);

        // Without arguments the title keeps the layout's text.
        if (getArguments() != null) {
            mTitle.setText(getArguments().getString(ARGS_SUCCESS_DIALOG_TITLE));
        }

        mOkayButton = view.findViewById(R.id.common_success_dialog_okay);

        mOkayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback the button only dismisses.
                if (mCallback != null) {
                    mCallback.onSuccessOkay();
                }
                mDialog.dismiss();
            }
        });

        builder.setView(view);

        mDialog = builder.create();

        return mDialog;
    }
}
