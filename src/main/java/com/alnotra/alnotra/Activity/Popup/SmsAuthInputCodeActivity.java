/*
 * Screen where the user types the SMS authentication code and submits it through
 * NetworkHelper.checkSmsAuthCode. A confirmed code shows a completion dialog whose OK returns
 * RESULT_OK to the caller. A provider error marks the input field, and any other error shows the
 * network dialog. Tapping either caption text hides the keyboard, the contact button opens the
 * support page, and the close menu item jumps back to MainActivity.
 */
package com.alnotra.alnotra.Activity.Popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import org.json.JSONObject;

public class SmsAuthInputCodeActivity extends CustomActivity {
    private EditText mCodeNumberEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_auth_input_code);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_sms_auth_code);
        }

        mCodeNumberEdit = findViewById(R.id.sms_editText_code);

        findViewById(R.id.sms_button_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebPopupActivity.startActivity(SmsAuthInputCodeActivity.this, NetworkHelper.getCsUrl(SmsAuthInputCodeActivity.this));
            }
        });

        findViewById(R.id.sms_button_send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAuthCode();
            }
        });

        findViewById(R.id.sms_textView_caption_code).setOnClickListener(keyBoardCloseButtonListener);
        findViewById(R.id.sms_textView_caution_code).setOnClickListener(keyBoardCloseButtonListener);
    }

    /**
     * Shared by both caption views. The field's window token is read at tap time, after onCreate
     * has assigned mCodeNumberEdit.
     */
    private View.OnClickListener keyBoardCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCodeNumberEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

    /**
     * The old inline error is cleared before the request, so a retry starts without the previous
     * failure marker. The code is sent exactly as typed, even when it is empty.
     */
    private void sendAuthCode() {
        final Dialog dialog = DialogUtils.createProgressDialog(SmsAuthInputCodeActivity.this, mNetworkHelper);
        dialog.show();

        String code = mCodeNumberEdit.getText().toString();
        mCodeNumberEdit.setError(null);
        mNetworkHelper.checkSmsAuthCode(code, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject json) {
                Repro.track("【完了】SMS認証");
                dialog.dismiss();

                new AlertDialog.Builder(SmsAuthInputCodeActivity.this).setTitle(R.string.dialog_sms_auth_finish_title)
                        .setMessage(R.string.dialog_sms_auth_finish_message).setPositiveButton(R.string.common_ok, new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is set only when the user presses OK, so a dialog closed any
                        // other way leaves this screen open with no result.
                        setResult(RESULT_OK);
                        SmsAuthInputCodeActivity.this.finish();
                    }
                }).show();
            }

            @Override
            public void error(String errorCode, String message) {
                dialog.dismiss();

                // Only errorCode "nexmo_error" is shown on the field as a rejected code; every
                // other code, such as a connection failure, goes to the generic dialog.
                if (errorCode.equals("nexmo_error")) {
                    mCodeNumberEdit.setError(getString(R.string.dialog_sms_auth_finish_failed));
                } else {
                    DialogUtils.showNetworkErrorDialog(SmsAuthInputCodeActivity.this);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_close, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_close:
                returnToTop();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and closes the
     * activities above it, this one included, without setting a result.
     */
    private void returnToTop() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
