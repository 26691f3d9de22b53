/*
 * Translation pop-up. The user types text and presses translate, and the result appears in a
 * selectable field that can be copied to the clipboard. translate hides the keyboard, shows a
 * progress dialog tied to mNetworkHelper, and sends the source text through requestTranslate. On
 * success the callback fills the result and enables copy. On a false "translated" flag or a
 * network error, it clears the result, disables copy and shows an error dialog. The copy button's
 * enabled state therefore follows whether the last request produced a translation.
 */
package com.alnotra.alnotra.Activity.Lesson.LessonMenu;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import org.json.JSONObject;

public class LessonMenuTranslateActivity extends LessonMenuBaseActivity{

    private EditText mSrcEditText;
    private EditText mDstEditText;
    private View mCopyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_menu_translate);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        mSrcEditText = findViewById(R.id.lessonMenu_translate_editText_src);
        mDstEditText = findViewById(R.id.lessonMenu_translate_editText_dst);
        mCopyButton = findViewById(R.id.lessonMenu_translate_button_copy);

        findViewById(R.id.lessonMenu_translate_button_translate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                translate();
            }
        });

        mCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy();
            }
        });

        // Makes the result field selectable, so the user can copy part of it by hand as well as
        // with the copy button.
        mDstEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mDstEditText.setTextIsSelectable(true);
    }

    private void translate() {

        if( mSrcEditText != null ){
            // Focuses the source field and uses its window token to close the soft keyboard before
            // the progress dialog appears.
            mSrcEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if( imm != null ){
                imm.hideSoftInputFromWindow(mSrcEditText.getWindowToken(), 0);
            }
        }

        // Both callback paths dismiss this dialog, so it does not stay up after a response or an
        // error.
        final Dialog dialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
        dialog.show();

        final String src = mSrcEditText.getText().toString();
        mNetworkHelper.requestTranslate(src, "", "lesson", new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {

                dialog.dismiss();

                // optBoolean gives false when the key is missing or not a boolean, so a reply like
                // {"phrase":"x"} counts as a failure and shows the error dialog.
                boolean status = jsonObject.optBoolean("translated");
                if( status ){

                    // optString gives "" when "phrase" is absent, which leaves the field empty
                    // while copy is still enabled.
                    mDstEditText.setText(jsonObject.optString("phrase"));
                    mCopyButton.setEnabled(true);

                } else {

                    mDstEditText.setText("");
                    mCopyButton.setEnabled(false);
                    DialogUtils.showNetworkErrorDialog(LessonMenuTranslateActivity.this);
                }
            }

            @Override
            public void error(String responseCode, String responseString) {
                mDstEditText.setText("");
                mCopyButton.setEnabled(false);
                dialog.dismiss();

                DialogUtils.showNetworkErrorDialog(LessonMenuTranslateActivity.this);
            }
        });
    }

    private void copy() {
        // Copies nothing when the result is empty, for example after a failed request has cleared
        // it.
        if( mDstEditText != null && ! mDstEditText.getText().toString().equals("") ){

            ClipData.Item item = new ClipData.Item(mDstEditText.getText().toString());
            String[] mimeType = { "text/plain" };
            // Builds a single-item clip labelled "text_data" with a plain-text MIME type.
            ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if( cm != null ) {
                cm.setPrimaryClip(cd);

                // The toast appears only when the clipboard service was obtained and the clip was
                // set.
                Toast.makeText(this, R.string.lesson_menu_translate_copy_finish, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
