/*
 * Shows the coin shortage dialog, with its own confirm and cancel buttons in the inflated layout
 * instead of builder buttons. The detail text names the user's next charge date in bold when both
 * the user and that date are known. Confirm closes the dialog, finishes the hosting activity and
 * returns to MainActivity without a transition; cancel only closes it. Every dismissal is reported
 * through the DialogDismiss listener given to setDialogDismiss.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

public class CoinShortageSapuriDialogFragment extends DialogFragment {

    private CommonSelectionDialogFragment.Callback mCallback;
    /**
     * Kept so the button handlers can close the dialog; it is set at the end of onCreateDialog,
     * before any click can reach them.
     */
    private Dialog mDialog;
    private TextView mTitle;
    private Button mConfirmButton;
    private Button mCancelButton;
    private TextView mDetails;

    public void setCallback(CommonSelectionDialogFragment.Callback callback) {
        mCallback = callback;
    }
    private SapuriAfterLessonDialogFragment.DialogDismiss dialogDismiss;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_coin_shortage_sapuri_dialog, null);

        mTitle = v.findViewById(R.id.selection_common_dialog_title);
        mConfirmButton = v.findViewById(R.id.common_selection_dialog_confirm);
        mCancelButton = v.findViewById(R.id.common_selection_dialog_cancel);
        mDetails = v.findViewById(R.id.sapuri_coin_shortage_detail);

        // Without a user or a next charge date, the detail view keeps the layout's text.
        if (UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().getNextChargeDate() != null) {
            String boldDate = "<b>" + getString(R.string.sapuri_modal_coin_shortage_date, AppDateUtils.getStringFromDate(UserDataManager.getInstance().getUser().getNextChargeDate(), 14, true)) + "</b>";
            String content = getString(R.string.sapuri_modal_coin_shortage_detail, boldDate);
            // Html.fromHtml treats raw newlines as spaces, so they become br tags to keep the
            // string's line breaks.
            content = content.replace("\n", "<br>");
            Spanned html = Html.fromHtml(content);
            mDetails.setText(html);
        }

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // Skipped when the fragment is detached or the activity is already finishing, so
                // the finish and the restart happen at most once.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and
                    // removes the activities above it instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // Zero animation resources turn off the switch animation.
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

        builder.setView(v);
        mDialog = builder.create();

        return mDialog;
    }

    public interface Callback {
        void onClickMainButton();
    }

    public interface DialogDismiss {
        void onDialogClose();
    }


    public void setDialogDismiss(SapuriAfterLessonDialogFragment.DialogDismiss dialogDismiss) {
        this.dialogDismiss = dialogDismiss;
    }

    /**
     * Runs after either button and after any other dismissal, and notifies the listener when one
     * was set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogDismiss != null) {
            dialogDismiss.onDialogClose();
        }
    }

}
