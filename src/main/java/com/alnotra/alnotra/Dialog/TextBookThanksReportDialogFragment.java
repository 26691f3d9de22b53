/*
 * Shows a thank-you message after a textbook report, built from a layout with two close controls
 * that each just dismiss the dialog.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class TextBookThanksReportDialogFragment extends DialogFragment {

    public TextBookThanksReportDialogFragment() {
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // The app's alert dialog style supplies the theme around the custom view.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View mView = inflater.inflate(R.layout.dialog_textbook_thanks_report, null);

        // One close control is a Button and the other a plain View; both get the same dismiss
        // handler.
        Button closeButton1 = mView.findViewById(R.id.close_button);
        View closeButton2 = mView.findViewById(R.id.textbook_thanks_report_close_button);

        closeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        closeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        builder.setView(mView);

        Dialog dialog = builder.create();

        // Clears the window background so only the layout's own drawing shows.
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        return dialog;
    }
}
