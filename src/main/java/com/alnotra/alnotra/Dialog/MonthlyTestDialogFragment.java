package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

/**
 * Guide dialog with proceed, close and link buttons. Each button dismisses first and then notifies
 * mCallback, if one is set.
 */
public class MonthlyTestDialogFragment extends DialogFragment {

    /**
     * The Next button in the dialog.
     */
    private Button mProceedButton;

    /**
     * The Close button in the dialog.
     */
    private ImageView mCloseButton;

    /**
     * Its text from the layout is re-set with an underline so it reads as a link.
     */
    private Button mLinkButton;

    /**
     * The dialog that is being shown.
     */
    private Dialog mDialog;

    /**
     * The callback for pushing to next or close.
     */
    private Callback mCallback;

    /**
     * This method for to setting callback.
     * @param callback
     */
    public void setCallback(final Callback callback) {
        mCallback = callback;
    }

    /**
     * Inflating view for fragment and setting views.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if ( getActivity() == null ) {
            this.dismiss();
        }

        // Create a new AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        // Inflating Layout
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View dialogLayout = inflater.inflate(R.layout.fragment_monthly_test_dialog, null);

        // Finding buttons
        mProceedButton = dialogLayout.findViewById(R.id.monthly_test_guide_button);
        mCloseButton = dialogLayout.findViewById(R.id.monthly_test_close_button);
        mLinkButton = dialogLayout.findViewById(R.id.monthly_test_link_button);

        // Adding under line into mLinkButton
        SpannableString spannableString = new SpannableString(mLinkButton.getText());

        // Add UnderlineSpan
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

        // Set new text with underline
        mLinkButton.setText(spannableString);

        /**
         * Setting OnClickListener for Next (Proceed) button
         */
        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDialog is assigned further down, before any click can arrive. Dismissal is
                // requested before the callback, so the callback runs while the dialog is already
                // closing.
                mDialog.dismiss();
                if ( mCallback != null ) {
                    mCallback.onProceedButton();
                }
            }
        });

        /**
         * Setting OnClickListene for Cancel (Close) button
         */
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if ( mCallback != null ) {
                    mCallback.onMonthlyTestDialogCloseButton();
                }
            }
        });

        /**
         * Setting OnClickListener for Link button.
         */
        mLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if ( mCallback != null ) {
                    mCallback.onLinkButton();
                }
            }
        });


        // Setting inflated view into AlertDialog
        builder.setView(dialogLayout);

        // Creating AlertDialog
        mDialog = builder.create();

        // Setting the background of the dialog transparent
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Setting can't closed when touch outside AlertDialog shown.
        mDialog.setCanceledOnTouchOutside(false);

        return mDialog;
    }

    /**
     * Callback for click button from the dialog.
     */
    public interface Callback {
        /**
         * "Next" button tapped.
         */
        void onProceedButton();

        /**
         * "Close" button tapped.
         */
        void onMonthlyTestDialogCloseButton();

        /**
         * "Link" button tapped.
         */
        void onLinkButton();
    }
}
