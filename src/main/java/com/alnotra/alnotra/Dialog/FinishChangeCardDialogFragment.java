/*
 * Shows a confirmation after a card change: an inflated message built from a string resource with
 * the number 500, a title, and an OK button with no listener, so pressing it only closes the
 * dialog.
 */
package com.alnotra.alnotra.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class FinishChangeCardDialogFragment extends DialogFragment {
    @SuppressLint("SetTextI18n")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        final LayoutInflater inflater = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_finish_change_card, null);

        TextView coin = view.findViewById(R.id.finish_change_card_add_coin);
        // The format argument 500 is fixed here rather than read from arguments or state.
        coin.setText(getString(R.string.dialog_card_change_message_from_app_billing4, 500));

        builder.setView(view);
        builder.setTitle(R.string.dialog_card_change_title);
        builder.setPositiveButton(R.string.common_ok, null);

        mDialog = builder.create();

        return mDialog;
    }

    /**
     * Holds the dialog from the last onCreateDialog call; nothing else in this class reads it.
     */
    private Dialog mDialog;

}
