/*
 * Shows a form for adding or editing a wordbook entry, with a word field and a meaning field. A
 * non-zero id argument selects edit mode, which prefills both fields and picks the edit title; id
 * 0 or no arguments means add mode. The OK button runs goUpdate, which rejects blank fields with
 * inline errors and otherwise passes the entered text to the Callback's editWordbook or
 * addWordbook before dismissing. Cancel dismisses and calls onCancelUpdateWordbook.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;

public class WordbookDialogFragment extends DialogFragment {
    public static final String ARGS_EDIT_ID = "id";
    public static final String ARGS_EDIT_WORD = "word";
    public static final String ARGS_EDIT_MEANING = "meaning";
    private Callback mCallBack;  //コールバック
    /**
     * 0 means a new entry; any other value is the id passed to editWordbook.
     */
    private int mId;      //単語帳ID
    private String mWord;      //単語帳単語
    private String mMeaning;      //単語帳意味
    private AlertDialog mParentDialog;
    private EditText mWordEditText;  // 単語帳単語
    private EditText mMeaningEditText;  // 単語帳意味
    private InputFilter[] mFilters = new InputFilter[] { (new WordBookFilter()) };

    public WordbookDialogFragment() {}

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            mId = getArguments().getInt(ARGS_EDIT_ID, 0);
            mWord = getArguments().getString(ARGS_EDIT_WORD);
            mMeaning = getArguments().getString(ARGS_EDIT_MEANING);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //リスナー用
        View wordbook_dialog = inflater.inflate(R.layout.dialog_wordbook, null);

        // The else if gives a target fragment implementing Callback precedence over the activity.
        if (getTargetFragment() != null && getTargetFragment() instanceof Callback) {
            mCallBack = (Callback)getTargetFragment();
        } else if (getActivity() != null && getActivity() instanceof Callback) {
            mCallBack = (Callback)getActivity();
        }
        mWordEditText = wordbook_dialog.findViewById(R.id.dialog_editText_word);
        mMeaningEditText = wordbook_dialog.findViewById(R.id.dialog_editText_meaning);

        // 編集時は既存の値を表示
        if (mId != 0) {
            mWordEditText.setText(mWord);
            mMeaningEditText.setText(mMeaning);
        }

        wordbook_dialog.findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so onCancelUpdateWordbook runs with the dialog
                // already closing.
                mParentDialog.dismiss();
                if (mCallBack != null) {
                    mCallBack.onCancelUpdateWordbook();
                }
            }
        });
        // OKボタン
        wordbook_dialog.findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUpdate();
            }
        });

        builder.setView(wordbook_dialog);
        // The same id test as the prefill picks the message shown above the fields.
        if (mId != 0) {
            builder.setMessage(R.string.wordbook_edit_word);
        } else {
            builder.setMessage(R.string.wordbook_add_word);
        }
        mParentDialog = builder.create();
        // Resizing the window for the soft keyboard keeps both fields and the buttons reachable
        // while typing.
        mParentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return mParentDialog;
    }

    private void goUpdate() {
        // Clearing old errors first means only a field that fails this attempt shows an error.
        mWordEditText.setError(null);
        mMeaningEditText.setError(null);
        String word = mWordEditText.getText().toString();
        // Spaces are stripped only for the emptiness check. Both the word and the meaning strip
        // ASCII and full-width spaces. A word of "  " is rejected.
        word = word.replace(" ","").replace("　","");
        String meaning = mMeaningEditText.getText().toString();
        meaning = meaning.replace(" ","").replace("　","");
        // The word is checked first, so when both are blank only the word field gets the error and
        // the method returns before the meaning is flagged.
        if (word.length() == 0) {
            mWordEditText.setError(getText(R.string.dialog_error_not_input));
            return;
        }
        if (meaning.length() == 0) {
            mMeaningEditText.setError(getText(R.string.dialog_error_not_input));
            return;
        }
        // The callback gets the unmodified field text, spaces included, so " an apple " is passed
        // exactly as typed. With no callback the dialog still closes and nothing is saved.
        if (mCallBack != null) {
            if (mId != 0) {
                mCallBack.editWordbook(mId, mWordEditText.getText().toString(), mMeaningEditText.getText().toString());
            } else {
                mCallBack.addWordbook(mWordEditText.getText().toString(), mMeaningEditText.getText().toString());
            }
        }
        // Reached only when both fields pass, so a failed check leaves the dialog open for
        // correction.
        mParentDialog.dismiss();

    }

    // 単語帳コールバック
    public interface Callback {
        void addWordbook(String word, String meaning);
        void editWordbook(int wordId, String word, String meaning);
        void onCancelUpdateWordbook();
    }

    class WordBookFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.toString().matches("^[a-zA-Z ]+$")) {
                return source;
            } else {
                return "";
            }
        }
    }

}
