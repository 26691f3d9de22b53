/*
 * Shows a non-cancelable notice with this month's and last month's reservation counts and
 * cancellation rates, read as ints from the fragment arguments. The caller supplies proceed and
 * cancel click listeners through the setters before the dialog is created, because onCreateDialog
 * binds them to the buttons only once. Without a cancel listener, the cancel and close buttons
 * just dismiss. A clickable phrase in the bottom note dismisses the dialog and opens the
 * reservation rules page in a web pop-up.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.R;

public class CancellationRateDialogFragment extends DialogFragment {

    private Dialog mDialog;

    public static final String ARGS_THIS_MONTH_RESERVATION_NO = "this_month_reservation_no";
    public static final String ARGS_THIS_MONTH_CANCELLATION_RATE = "this_month_cancellation_rate";
    public static final String ARGS_LAST_MONTH_RESERVATION_NO = "last_month_reservation_no";
    public static final String ARGS_LAST_MONTH_CANCELLATION_RATE = "last_month_cancellation_rate";

    // UI elements
    private TextView mThisMonthReservationNoTextView;
    private TextView mThisMonthCancellationRateTextView;
    private TextView mLastMonthReservationNoTextView;
    private TextView mLastMonthCancellationRateTextView;
    private TextView mBottomNoteTextView;
    private Button mProceedButton;
    private Button mCancelButton;
    private ImageView mCloseButton;

    /**
     * These values stay 0 when the fragment has no arguments or a key is missing.
     */
    private int mThisMonthReservationNo;
    private int mThisMonthCancellationRate;
    private int mLastMonthReservationNo;
    private int mLastMonthCancellationRate;
    private View.OnClickListener mOnClickProceedListener;
    private View.OnClickListener mOnClickCancelListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_cancellation_rate, null);

        if(getArguments() != null) {
            mThisMonthReservationNo = getArguments().getInt(ARGS_THIS_MONTH_RESERVATION_NO, 0);
            mThisMonthCancellationRate = getArguments().getInt(ARGS_THIS_MONTH_CANCELLATION_RATE, 0);
            mLastMonthReservationNo = getArguments().getInt(ARGS_LAST_MONTH_RESERVATION_NO, 0);
            mLastMonthCancellationRate = getArguments().getInt(ARGS_LAST_MONTH_CANCELLATION_RATE, 0);
        }

        mThisMonthReservationNoTextView = layout.findViewById(R.id.this_month_no_reservation);
        mThisMonthCancellationRateTextView = layout.findViewById(R.id.this_month_cancellation_rate);
        mLastMonthReservationNoTextView = layout.findViewById(R.id.last_month_no_reservation);
        mLastMonthCancellationRateTextView = layout.findViewById(R.id.last_month_cancellation_rate);
        mBottomNoteTextView = layout.findViewById(R.id.cancellation_rate_bottom_text);
        mProceedButton = layout.findViewById(R.id.proceed_reservation_button);
        mCancelButton = layout.findViewById(R.id.cancel_button);
        mCloseButton = layout.findViewById(R.id.close_button);

        // set listeners
        if(mOnClickCancelListener == null) {
            // This fallback keeps cancel and close working on this non-cancelable dialog when the
            // caller gave no cancel listener.
            mOnClickCancelListener = defaultCancelListener;
        }

        // If no proceed listener was set, null is passed and a click on proceed does nothing.
        mProceedButton.setOnClickListener(mOnClickProceedListener);
        mCancelButton.setOnClickListener(mOnClickCancelListener);
        // The close icon behaves exactly like the cancel button.
        mCloseButton.setOnClickListener(mOnClickCancelListener);

        // set values
        mThisMonthReservationNoTextView.setText(getString(R.string.common_number_int, mThisMonthReservationNo));
        // Rates are shown as the whole numbers passed in; no percentage is computed here.
        mThisMonthCancellationRateTextView.setText(getString(R.string.common_number_int, mThisMonthCancellationRate));
        mLastMonthReservationNoTextView.setText(getString(R.string.common_number_int, mLastMonthReservationNo));
        mLastMonthCancellationRateTextView.setText(getString(R.string.common_number_int, mLastMonthCancellationRate));

        setBottomText();

        builder.setView(layout);
        mDialog = builder.create();

        if(mDialog.getWindow() != null) {
            // A transparent window background means only the layout's own background is drawn.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside taps are ignored; only the buttons and the rules link close the
        // dialog.
        setCancelable(false);

        return mDialog;
    }


    public void setOnClickProceedListener(View.OnClickListener listener) {
        this.mOnClickProceedListener = listener;
    }

    public void setOnClickCancelListener(View.OnClickListener listener) {
        this.mOnClickCancelListener = listener;
    }

    /**
     * Default cancel action; it dismisses through mDialog, which is set before any click can
     * occur.
     */
    private View.OnClickListener defaultCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mDialog.dismiss();
        }
    };

    /**
     * Sets the text at the bottom of the dialog, with link for the Lesson rules page
     */
    private void setBottomText() {
        // Guards calls made before the layout views were looked up.
        if(mBottomNoteTextView == null) return;

        String cancellationRateLessonRulesText = getString(R.string.cancellation_rate_lesson_rules_text);
        String cancellationRateBottomText = getString(R.string.cancellation_rate_bottom_text);

        SpannableString url = new SpannableString(cancellationRateBottomText);
        // Only the lesson rules phrase inside the note becomes a link; for example, the note "Read
        // the Lesson rules" and the phrase "Lesson rules" give start 9 and end 21.
        int start = cancellationRateBottomText.indexOf(cancellationRateLessonRulesText);
        int end = start + cancellationRateLessonRulesText.length();
        // If the phrase is not in the note, indexOf returns -1 and the whole note becomes the link
        // instead.
        if(start < 0) {
            start = 0;
            end = cancellationRateBottomText.length();
        }

        url.setSpan(new ClickableSpan() {
            @Override

            public void onClick(View textView) {
                // Skips the click when the fragment is no longer attached, since the web pop-up
                // needs an activity to start from.
                if (getActivity() != null) {
                    mDialog.dismiss();
                    WebPopupActivity.startActivity(getActivity(), NetworkHelper.SERVER_BASE + "/mobapp/usage/reservation_rules");
                }
            }

        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        mBottomNoteTextView.setText(url);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        mBottomNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
