/*
 * Shows a two-button dialog after a lesson: confirming closes the host activity and brings
 * MainActivity forward, while cancelling only closes the dialog. onCreateDialog inflates the
 * layout, wires both buttons and keeps the built dialog in mDialog so the click handlers can
 * dismiss it. onDismiss reports every close, whether by a button or otherwise, to an optional
 * DialogDismiss listener registered through setDialogDismiss.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.R;

public class SapuriAfterLessonDialogFragment extends DialogFragment {

    private CommonSelectionDialogFragment.Callback mCallback;

    public void setCallback(CommonSelectionDialogFragment.Callback callback) {
        this.mCallback = callback;
    }

    private Dialog mDialog;
    private Button mConfirmButton;
    private Button mCancelButton;
    private TextView mTitle;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.fragment_sapuri_after_lesson_dialog, null);
        mTitle = view.findViewById(R.id.selection_common_dialog_title);
        mConfirmButton = view.findViewById(R.id.common_selection_dialog_confirm);
        mCancelButton = view.findViewById(R.id.common_selection_dialog_cancel);

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before any navigation. The activity checks skip navigation
                // when the fragment is detached or its activity is already finishing, so finish()
                // is not called a second time.
                mDialog.dismiss();
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP removes the activities above an existing
                    // MainActivity in the task and hands it this intent, instead of stacking a new
                    // copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // Passing 0 for both animations makes the switch back to MainActivity happen
                    // without a transition.
                    getActivity().overridePendingTransition(0, 0);
                }

            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        builder.setView(view);
        mDialog = builder.create();
        return mDialog;
    }

    public interface DialogDismiss {
        void onDialogClose();
    }

    private DialogDismiss dialogDismiss;

    public void setDialogDismiss(DialogDismiss dialogDismiss) {
        this.dialogDismiss = dialogDismiss;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener is optional; with none set, dismissal only does the framework's own
        // cleanup.
        if (dialogDismiss != null) {
            dialogDismiss.onDialogClose();
        }
    }

    public interface Callback {
        void onConfirmButton();
    }
}
