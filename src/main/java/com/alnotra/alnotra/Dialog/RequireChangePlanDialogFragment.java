/*
 * Shows a non-cancelable dialog saying a plan change is required, with text the caller picks
 * through a string resource id argument. The OK button opens RegisterWebViewActivity on the
 * server's plan-change notice page and then dismisses the dialog; the close button only dismisses
 * it.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Activity.Login.RegisterWebViewActivity;
import com.alnotra.alnotra.R;

public class RequireChangePlanDialogFragment extends DialogFragment {

    /**
     * Holds an int string resource id, not text; without arguments the layout's own text stays.
     */
    public static final String ARGS_DETAIL_STRING_RES = "string_resource";

    /**
     * Assigned in onCreateDialog and used by both button handlers to dismiss the dialog.
     */
    private Dialog mDialog;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_require_change_plan, null);
        TextView description = view.findViewById(R.id.dialog_require_change_plan_textView_detail);
        View ok = view.findViewById(R.id.dialog_require_change_plan_button_ok);

        Bundle bundle = getArguments();
        if (bundle != null) {
            description.setText(bundle.getInt(ARGS_DETAIL_STRING_RES));
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePayment();
            }
        });
        view.findViewById(R.id.dialog_require_change_plan_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        builder.setView(view);
        mDialog = builder.create();
        if (mDialog.getWindow() != null) {
            // A fully transparent window background leaves only the inflated layout visible.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        // Back presses and outside touches do not dismiss the dialog; only the two buttons close
        // it.
        setCancelable(false);
        return mDialog;
    }


    private void changePayment() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(getActivity(), RegisterWebViewActivity.class);
            intent.putExtra("intent_url", NetworkHelper.SERVER_BASE + "/mobapp/notice/coupon_code_plan_change");
            // The request starts from the host activity, so request code 430 comes back to the
            // activity's onActivityResult, not to this fragment. The dialog is dismissed even when
            // no activity is attached.
            activity.startActivityForResult(intent, 430);
        }
        mDialog.dismiss();
    }
}
