/*
 * Shows a monthly-test dialog whose title, message and button labels come from an arguments Bundle
 * built by createArguments. Every button press is reported to the single mListener as a
 * DialogInterface click with an index from 0 to 4, and then the dialog is dismissed. A back press
 * or outside tap is reported as index 1. When the sent-result flag is set, the OK/cancel pair is
 * swapped for the speaking-test buttons. setOnClickListener has to be called before a press for
 * the press to reach any code outside the dialog.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

/**
 * The button indices are 0 OK, 1 cancel (also used for a cancel), 2 speaking training, 3 speaking
 * textbook and 4 back.
 */
public class MonthlyTestCommonDialog extends DialogFragment{
    private static final String ARGS_TITLE = "args_title";
    private static final String ARGS_MESSAGE = "args_message";
    private static final String ARGS_POSITIVE_BUTTON = "args_positiveButton";
    private static final String ARGS_NEGATIVE_BUTTON = "args_negativeButton";
    private static final String ARGS_CANCELABLE = "args_cancelable";
    private static final String ARGS_SENT_RESULT="args_sent_result";

    /**
     * The listener is kept only in this field and not in the arguments, so a fragment the system
     * recreates has no listener until setOnClickListener is called again.
     */
    DialogInterface.OnClickListener mListener;
    /**
     * Any text may be null: a null negative text hides the cancel button, and a null title,
     * message or positive text leaves that view empty.
     */
    public static Bundle createArguments(final String title, final String message, final String positiveButtonText, final String negativeButtonText, final boolean cancelable,final boolean sentResult){
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_TITLE, title);
        bundle.putString(ARGS_MESSAGE, message);
        bundle.putString(ARGS_POSITIVE_BUTTON, positiveButtonText);
        bundle.putString(ARGS_NEGATIVE_BUTTON, negativeButtonText);
        bundle.putBoolean(ARGS_CANCELABLE, cancelable);
        bundle.putBoolean(ARGS_SENT_RESULT,sentResult);
        return bundle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View dialogLayout = inflater.inflate(R.layout.dialog_monthly_common, null);
        final TextView title = dialogLayout.findViewById(R.id.monthly_dialog_textView_title);
        final TextView description = dialogLayout.findViewById(R.id.monthly_dialog_textView_description);
        final Button buttonOK = dialogLayout.findViewById(R.id.monthly_dialog_button_ok);
        final Button buttonCancel = dialogLayout.findViewById(R.id.monthly_dialog_button_cancel);
        final View positiveAndNegativeButtons=dialogLayout.findViewById(R.id.positive_and_negative_buttons);
        final View speakingTestButtons=dialogLayout.findViewById(R.id.speaking_test_buttons);
        final View speakingTestButton=dialogLayout.findViewById(R.id.speaking_training_button);
        final View speakingTestTextbookButton=dialogLayout.findViewById(R.id.speaking_test_textbook_button);
        final TextView buttonBack = dialogLayout.findViewById(R.id.monthly_dialog_button_back);
        final View margin_left=dialogLayout.findViewById(R.id.monthly_dialog_margin_left);
        final View margin_right=dialogLayout.findViewById(R.id.monthly_dialog_margin_right);

        // Each handler has the same shape, and only the index passed as the "which" argument
        // differs.
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs while the dialog is still showing and gets the same Dialog
                // object, and dismissal follows it. Without a dialog nothing is reported.
                if (getDialog() != null) {
                    if (mListener != null) {
                        mListener.onClick(getDialog(), 0);
                    }
                    getDialog().dismiss();
                }
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null) {
                    if (mListener != null) {
                        mListener.onClick(getDialog(), 1);
                    }
                    getDialog().dismiss();
                }
            }
        });
        speakingTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getDialog()!=null) {
                    if (mListener != null) {
                        mListener.onClick(getDialog(), 2);
                    }
                    getDialog().dismiss();
                }
            }
        });
        speakingTestTextbookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getDialog()!=null) {
                    if (mListener != null) {
                        mListener.onClick(getDialog(), 3);
                    }
                    getDialog().dismiss();
                }
            }
        });
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getDialog()!=null) {
                    if (mListener != null) {
                        mListener.onClick(getDialog(), 4);
                    }
                    getDialog().dismiss();
                }

            }
        });


        /**文言を設定する*/

        final Bundle bundle = getArguments();
        // With no arguments the layout's own texts stay and the dialog can be cancelled.
        boolean cancelable = true;
        if (bundle != null) {
            title.setText(bundle.getString(ARGS_TITLE));
            description.setText(bundle.getString(ARGS_MESSAGE));
            buttonOK.setText(bundle.getString(ARGS_POSITIVE_BUTTON));


            final String negativeButtonText = bundle.getString(ARGS_NEGATIVE_BUTTON);
            final boolean sentResult=bundle.getBoolean(ARGS_SENT_RESULT);
            // In this branch the cancel label and the margin views are not touched, because the
            // whole OK/cancel group is hidden.
            if(sentResult){///結果送信済みの場合はスピーキングテスト用のボタンを表示する
                positiveAndNegativeButtons.setVisibility(View.GONE);
                speakingTestButtons.setVisibility(View.VISIBLE);
            }else{
                // A missing cancel button is padded by the two margin views, which the two-button
                // case hides again.
                if (negativeButtonText == null) {

                    buttonCancel.setVisibility(View.GONE);
                    margin_left.setVisibility(View.VISIBLE);
                    margin_right.setVisibility(View.VISIBLE);
                } else {
                    buttonCancel.setVisibility(View.VISIBLE);
                    margin_left.setVisibility(View.GONE);
                    margin_right.setVisibility(View.GONE);
                    buttonCancel.setText(bundle.getString(ARGS_NEGATIVE_BUTTON));
                }



            }



            // This is read outside the branches so that it applies whether or not the result was
            // sent.
            cancelable = bundle.getBoolean(ARGS_CANCELABLE, true);
        }

        /**描画の設定*/
        builder.setView(dialogLayout);
        builder.setTitle(null);
        // Cancelability is set on the fragment rather than the builder, because DialogFragment
        // applies its own flag to the dialog it shows.
        setCancelable(cancelable);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel reaches the listener with the same index as the cancel button, so callers
        // cannot tell the two apart.
        if(mListener!=null){
            mListener.onClick(getDialog(), 1);
        }
    }

    public void setOnClickListener(final DialogInterface.OnClickListener listener){
        mListener = listener;
    }
}
