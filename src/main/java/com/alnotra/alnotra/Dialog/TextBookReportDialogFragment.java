/*
 * Collects a free-text error report about a textbook chapter in a dialog. The textbook and chapter
 * names come from the arguments. The fragment is its own TextWatcher on the input field: it
 * updates a character counter, enables the report button only when text is present, and cuts input
 * to 1000 characters. The caller's report listener must be set through setOnClickReportListener
 * before the dialog is created, and the caller reads the input with getReportText.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class TextBookReportDialogFragment extends DialogFragment implements TextWatcher {
    public static final String ARGS_TEXT_NAME = "text_name";
    public static final String ARGS_CHAPTER_NAME = "chapter_name";

    private TextView mTextNameView;
    private TextView mChapterNameView;
    private TextView mCharCountView;
    private EditText mEditTextView;
    private Button mReportButton;
    private View.OnClickListener mOnClickReportListener;
    private String mTextName;
    private String mChapterName;

    private Dialog mDialog;

    public TextBookReportDialogFragment() {
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View mView = inflater.inflate(R.layout.dialog_textbook_report, null);

        if (getArguments() != null) {
            mTextName = getArguments().getString(ARGS_TEXT_NAME);
            mChapterName = getArguments().getString(ARGS_CHAPTER_NAME);
        }

        mTextNameView = mView.findViewById(R.id.textbook_report_text_title);
        mChapterNameView = mView.findViewById(R.id.textbook_report_text_chapter);
        mCharCountView = mView.findViewById(R.id.textbook_char_count_textview);
        mEditTextView = mView.findViewById(R.id.textbook_edit_textview);

        View closeButton = mView.findViewById(R.id.textbook_report_close_button);
        Button cancelButton = mView.findViewById(R.id.cancel_button);
        mReportButton = mView.findViewById(R.id.report_button);

        mEditTextView.addTextChangedListener(this);

        // Stays disabled until afterTextChanged sees at least one character.
        mReportButton.setEnabled(false);

        mTextNameView.setText(mTextName);
        mChapterNameView.setText(mChapterName);

        // The listener is read only once, here, so a listener set after creation is not attached.
        mReportButton.setOnClickListener(mOnClickReportListener);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        builder.setView(mView);

        mDialog = builder.create();

        if(mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Resizes the window when the keyboard opens, so the layout shrinks to fit above it.
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        return mDialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the whole field length, not just the size of the change, through a formatted
        // string resource.
        mCharCountView.setText(getString(R.string.textbook_error_report_dialog_input_lengh, String.valueOf(s.length())));

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        // Empty input disables reporting, and any text enables it.
        if (text.length() == 0) {
            mReportButton.setEnabled(false);
        }

        if (text.length() > 0) {
            mReportButton.setEnabled(true);
        }

        // Over 1000 characters, the text is cut to the first 1000 and the cursor is moved to the
        // end. setText calls this watcher again, but at length 1000 that pass keeps the button
        // enabled and cuts nothing, and the counter then shows 1000.
        if (text.length() > 1000) {
            mEditTextView.setText(mEditTextView.getText().subSequence(0, 1000));
            mEditTextView.setSelection(1000);
        }
    }

    public void setOnClickReportListener(View.OnClickListener listener) {
        mOnClickReportListener = listener;
    }

    /**
     * Valid only after onCreateDialog has built the input field.
     */
    public String getReportText() {
        return mEditTextView.getText().toString();
    }
}
