/*
 * Shows a text-entry popup set up from Intent extras and returns the typed text to the caller.
 * onCreate reads the extras, fills the EditText and attaches a TextWatcher, so every edit runs
 * updateTextCount; that method redraws the "length/max" counter and enables Done only while the
 * length is within the limit. A keyboard action or the Done button goes through doneInput, which
 * sends the text back with RESULT_OK. The close button and Back share one handler that asks for
 * confirmation when text is present, and every exit ends in the overridden finish, which hides the
 * keyboard and plays the close animation.
 */
package com.alnotra.alnotra.Activity.Popup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.R;

public class TextInputPopupActivity extends CustomActivity {

    public static final String INTENT_INPUT_TYPE = "input_type";
    public static final String INTENT_IME_OPTIONS = "ime_options";
    public static final String INTENT_DONE_BUTTON_TITLE = "done_button_title";
    public static final String INTENT_DEFAULT_TEXT = "default_text";
    public static final String INTENT_HINT_TEXT = "hint_text";
    public static final String INTENT_MAX_COUNT = "max_count";
    /**
     * Any value of 0 or below means no limit, because only a positive mMaxCount installs a filter
     * and shows the counter; -1 is one such value.
     */
    public static final int MAX_COUNT_NONE = -1;

    public static final String RESULT_TEXT = "result_text";

    private String mDefaultText = "";
    private String mPlaceholderText = "";
    private EditText mEditText;
    private Button mDoneButton;
    private ImageView mCloseButton;
    private TextView mTextCountView;
    /**
     * Stays 0 (no limit) unless the caller passes a positive INTENT_MAX_COUNT.
     */
    private int mMaxCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);

        // -1 marks an extra that was not passed, and the later checks then keep whatever the
        // layout defines.
        int inputType = -1;
        int imeOptions = -1;
        int buttonTextId = -1;

        Intent receiveIntent = getIntent();

        if(receiveIntent != null) {
            inputType = receiveIntent.getIntExtra(INTENT_INPUT_TYPE, -1);
            imeOptions = receiveIntent.getIntExtra(INTENT_IME_OPTIONS, -1);
            // This extra carries a string resource ID, not text, because it is later given to
            // setText(int).
            buttonTextId = receiveIntent.getIntExtra(INTENT_DONE_BUTTON_TITLE, -1);
            // Becomes null when the extra is absent, replacing the "" initial value, which is why
            // the caret step below checks for null.
            mDefaultText = receiveIntent.getStringExtra(INTENT_DEFAULT_TEXT);
            mPlaceholderText = receiveIntent.getStringExtra(INTENT_HINT_TEXT);
            mMaxCount = receiveIntent.getIntExtra(INTENT_MAX_COUNT, 0);
        }

        mEditText = findViewById(R.id.textInput_editText_main);
        mTextCountView = findViewById(R.id.textInput_textView_counter);
        mDoneButton = findViewById(R.id.button_done);
        mCloseButton = findViewById(R.id.button_close);


        mEditText.setText(mDefaultText);
        mEditText.setHint(mPlaceholderText);

        if(mDefaultText != null) {
            // The caret move is posted to run after the current setup, so it lands after the whole
            // default text.
            mEditText.post(new Runnable() {
                @Override
                public void run() {
                    // キャレットを文字列の最後に移動
                    mEditText.setSelection(mEditText.length());
                }
            });
        }
        if(inputType != -1) {
            mEditText.setInputType(inputType);
        }
        if(imeOptions != -1) {
            mEditText.setImeOptions(imeOptions);
        }
        if(buttonTextId != -1) {
            mDoneButton.setText(buttonTextId);
        }

        mEditText.addTextChangedListener(mTextWatcher);

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every one of these keyboard actions submits while Done is enabled, so any
                // imeOptions the caller passes ends the input.
                if(
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_SEND
                ) {
                    // While the text is over the limit, the action is still reported as handled
                    // but nothing is submitted.
                    if(mDoneButton.isEnabled()) {
                        doneInput();
                    }
                    return true;
                }
                return false;
            }
        });

        // The filter is installed after setText, so a default text longer than the limit is kept
        // (counter turns red, Done disabled). A value of 0 or below, 0 being the default when the
        // extra is missing, installs no filter.
        if(mMaxCount > 0) {
            setEditTextMaxLength(mMaxCount);
        }

        // Runs once before any edit, so the counter colour and the Done state already match the
        // default text.
        updateTextCount();

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneInput();
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text closes at once with no result set, so the caller sees
                // RESULT_CANCELED. Otherwise a dialog asks first: OK closes, and Cancel leaves the
                // popup open.
                if (mEditText.getText().toString().isEmpty()) {
                    finish();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(TextInputPopupActivity.this)
                            .setMessage(R.string.not_saved_alert_message)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back reuses the close button's logic, so unsaved text gets the same
                // confirmation.
                mCloseButton.callOnClick();
                return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the current text under RESULT_TEXT with RESULT_OK. This is the only path that sets a
     * result.
     */
    private void doneInput() {
        Intent intent = new Intent();
        intent.putExtra(RESULT_TEXT, mEditText.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        overridePendingTransition(R.anim.popup_close_enter, R.anim.popup_close_exit);
    }

    /**
     * Example: with mMaxCount 10 and 12 characters, the counter reads "12/10" in red and Done is
     * disabled. At 10 characters it reads "10/10" in gray and Done is enabled.
     */
    private void updateTextCount() {
        String text = mEditText.getText().toString();
        mTextCountView.setText( text.length() + "/" + mMaxCount);
        if(mMaxCount > 0) {
            if(text.length() > mMaxCount) {
                mDoneButton.setEnabled(false);
                mTextCountView.setTextColor(getResources().getColor(R.color.common_red));
            } else {
                mDoneButton.setEnabled(true);
                mTextCountView.setTextColor(getResources().getColor(R.color.common_gray));
            }
        } else {
            // With no limit the counter is hidden and Done is always enabled, so "n/0" is never
            // seen.
            mTextCountView.setVisibility(View.GONE);
            mDoneButton.setEnabled(true);
        }
    }

    private void setEditTextMaxLength(int length) {
        if (mEditText == null) {
            return;
        }
        // Replaces every filter already on the EditText, including any from the layout, with a
        // single length filter.
        mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
    }

    /**
     * Uses only afterTextChanged, so the count is taken from the finished edit.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        // 入力される文字を監視し文字数を表示する
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // 文字数の表示する
            updateTextCount();
        }
    };
}
