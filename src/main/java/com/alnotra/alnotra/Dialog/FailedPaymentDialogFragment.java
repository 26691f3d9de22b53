/*
 * Warns about a failed payment. The message and button label are chosen from the user's payment
 * method code. The main button opens RegisterWebViewActivity at the credit-retry page, and the
 * close button dismisses. A listener set through setOnDismissListener is called when the dialog is
 * closed through dismiss() or cancelled, but not when it leaves for the payment page.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Activity.Login.RegisterWebViewActivity;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;

public class FailedPaymentDialogFragment  extends DialogFragment {
    private Dialog mDialog;
    private DialogInterface.OnDismissListener mOnDismissListener;
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        User user = UserDataManager.getInstance().getUser();
        View v = li.inflate(R.layout.dialog_failed_payment, null);
        TextView txt = v.findViewById(R.id.failed_payment_textView_detail);
        Button btn = v.findViewById(R.id.failed_payment_button_ok);

        // Codes below 3 get a message filled in with the failure date and price. Codes 3 and 4
        // each get their own fixed message and share one button label. Any other code keeps the
        // layout's default texts.
        if (user.getPaymentMethod() < 3) {
            txt.setText(getString(R.string.dialog_failed_payment_card_message, user.getFailDate(), user.getFailPrice()));
            btn.setText(R.string.dialog_failed_payment_ok_card);
        } else if (user.getPaymentMethod() == 3) {
            txt.setText(R.string.dialog_failed_payment_apple);
            btn.setText(R.string.dialog_failed_payment_ok_app);
        } else if (user.getPaymentMethod() == 4) {
            txt.setText(R.string.dialog_failed_payment_google);
            btn.setText(R.string.dialog_failed_payment_ok_app);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                changePayment();
            }
        });

        v.findViewById(R.id.failed_payment_button_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        builder.setView(v);
        mDialog =  builder.create();
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside touches cannot close the dialog, so the two buttons are its only exits.
        setCancelable(false);
        return mDialog;
    }

    private void changePayment() {
        Activity act = getActivity();
        if (act != null) {
            Intent intent = new Intent(getActivity(), RegisterWebViewActivity.class);
            intent.putExtra("intent_url", NetworkHelper.SERVER_BASE + "/mobapp/payment/credit_retry");
            // Tells the web page whether the user is on an old payment method.
            intent.putExtra("intent_change_old_payment", UserDataManager.getInstance().getUser().isOldPaymentMethod());
            // Started from the activity with request code 430, so the activity's onActivityResult
            // gets the outcome, not this fragment.
            act.startActivityForResult(intent, 430);
        }
        mDialog.dismiss();
    }

    /**
     * The listener runs through this method and onCancel. The close button calls this method;
     * changePayment dismisses the dialog directly, so no popup follows over the payment page.
     */
    @Override public void dismiss() {
        super.dismiss();
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(mDialog);
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.mOnDismissListener = onDismissListener;
    }
}
