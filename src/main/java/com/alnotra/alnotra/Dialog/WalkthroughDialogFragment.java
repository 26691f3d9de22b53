/*
 * Shows a modal with a close button and a feature-introduction button, each of which dismisses the
 * dialog and then notifies an optional Callback set through setCallback. Only the close button
 * also records in PreferencesManager that the trial walkthrough dialog should not be shown again.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.R;

public class WalkthroughDialogFragment extends DialogFragment {
    public interface Callback {
        void onCloseButton();
        void onWalkthroughButton();
    }

    private ImageView mCloseButton;  //クローズボタン画像
    private Button mFeatureButton;  //機能紹介ボタン画像
    private Dialog mDialog;
    /**
     * Set only through setCallback and held in this instance; both click handlers check for null,
     * so the buttons still dismiss when none is set.
     */
    private Callback mCallback;

    public WalkthroughDialogFragment() {}

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //リスナー用
        View view = inflater.inflate(R.layout.fragment_walkthrough_dialog, null);
        mCloseButton = view.findViewById(R.id.walkthrough_modal_close_button1);
        mFeatureButton = view.findViewById(R.id.walkthrough_guide_button1);
        final PreferencesManager preferencesManager = PreferencesManager.getInstance(getActivity());

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The preference is written before dismissal and the callback, so the callback
                // already sees the walkthrough flag cleared.
                preferencesManager.setShowTrialWalkThroughDialog(false);
                mDialog.dismiss();
                if (mCallback != null) {
                    mCallback.onCloseButton();
                }
            }
        });


        mFeatureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Leaves the walkthrough preference untouched, unlike the close button.
                mDialog.dismiss();
                if (mCallback != null) {
                    mCallback.onWalkthroughButton();
                }
            }
        });

        builder.setView(view);

        mDialog = builder.create();
        // Color value 0 is fully transparent, so only the inflated layout is visible, and touching
        // outside the dialog does not close it.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }
}
