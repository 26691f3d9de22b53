/*
 * Shows the user's lesson count and coin balance together with an expiry line, in a dialog with a
 * transparent window background. onCreateDialog inflates the layout and hands it to initViews,
 * which reads the current User from the UserDataManager singleton and fills the two text views.
 * The optional is_first_login argument decides whether the expiry line shows the next charge date
 * or a free-trial message. onDismiss forwards every close to an optional DialogDismiss listener.
 */
package com.alnotra.alnotra.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

public class SapuriCoinDialogFragment extends DialogFragment {

    private Dialog mDialog;
    private TextView mCoinInfo;
    private TextView mCoinChargeDate;


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        if (getActivity() == null) {
            // Without an activity there is nothing to inflate from, so the framework's default
            // dialog is returned instead.
            return super.onCreateDialog(savedInstanceState);
        }

        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            View view = inflater.inflate(R.layout.fragment_sapuri_coin_dialog, null);
            initViews(view);
            builder.setView(view);
        }

        mDialog = builder.create();

        if (mDialog.getWindow() != null) {
            // With a transparent window background only the inflated layout is drawn, not the
            // theme's window background.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return mDialog;
    }

    private void initViews(View view) {
        if (getContext() == null) {
            return;
        }

        mCoinInfo = view.findViewById(R.id.sapuri_modal_coin_info);
        mCoinChargeDate = view.findViewById(R.id.sapuri_modal_coin_charge_date);

        // The close button is wired before the user check, so the dialog can still be closed when
        // no user is loaded and both texts keep their layout defaults.
        view.findViewById(R.id.dialog_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        User user = UserDataManager.getInstance().getUser();
        if (user == null) {
            return;
        }

        mCoinInfo.setText(getString(
                R.string.sapuri_modal_coin_after_reg_title,
                user.getSapuriLessonCount(),
                user.getSapuriCoin()
        ));

        boolean isFirstLogin = getArguments() != null &&
                getArguments().getBoolean("is_first_login", false);

        String expirationText;
        // The charge date is shown unless this is a first login on an unpaid account. For example,
        // a first login with a paid account gives the date, a first login on an unpaid account
        // gives the free-trial text, and any later login gives the date whatever the account type.
        if (!isFirstLogin || user.getAccountType().isSapuriPaid()) {
            expirationText = AppDateUtils.getStringFromDate(user.getNextChargeDate(), 2, true);
        } else {
            expirationText = getString(R.string.sapuri_modal_coin_free_trial);
        }

        mCoinChargeDate.setText(getString(R.string.sapuri_modal_coin_expiration_date, expirationText));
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

        if (dialogDismiss != null) {
            dialogDismiss.onDialogClose();
        }
    }

}
