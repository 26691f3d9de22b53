/*
 * Blocks the app while the device clock disagrees with server time, and closes itself once the
 * clock agrees. Each onResume fetches the current time through AppDateUtils and compares it with
 * the device time. The comparison window depends on mType, which comes from the INTENT_TYPE extra:
 * TYPE_NORMAL allows a broad offset and closes without a result, while TYPE_CHIVOX allows ±1 hour
 * and returns RESULT_OK. The popup stays open while the time is off, so the user can fix the clock
 * and return, which triggers the check again. The skip button and Back behave by type: for
 * TYPE_NORMAL there is no skip, and Back exits the app; for TYPE_CHIVOX both return
 * RESULT_CANCELED.
 */
package com.alnotra.alnotra.Activity.Popup;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.LaunchActivity;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.Date;

public class WrongDatePopupActivity extends CustomActivity {

    public final static String INTENT_TYPE = "type";
    public final static int TYPE_NORMAL = 0;
    public final static int TYPE_CHIVOX = 1;

    private int mType;
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_date_popup);

        Intent intent = getIntent();
        Intent receiveIntent = getIntent();
        if(receiveIntent != null) {
            mType = intent.getIntExtra(INTENT_TYPE, TYPE_NORMAL);
        } else {
            mType = TYPE_NORMAL;
        }


        View skipButton = findViewById(R.id.wrong_date_popup_button_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.popup_close_enter, R.anim.popup_close_exit);
            }
        });
        // Skipping is offered only for TYPE_CHIVOX; a TYPE_NORMAL caller cannot dismiss the popup
        // this way.
        skipButton.setVisibility(mType == TYPE_NORMAL ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs on every resume, so coming back from the system date settings re-checks
        // right away.
        AppDateUtils.getCurrentTimeFromNict(mNetworkHelper, new AppDateUtils.DateUtilCallback() {
            @Override
            public void finish(boolean isSuccess, Date currentServerTime) {

                if(isSuccess) {
                    // TYPE_NORMAL compares the converted device time, and TYPE_CHIVOX compares the
                    // raw device time.
                    Date nowDevice = AppDateUtils.getTimeZoneDateFromJst(AppDateUtils.getCurrentTimeFromDevice());
                    Date utcNow = AppDateUtils.getCurrentTimeFromDevice();

                    DebugLog.d("time:" + ((float)(nowDevice.getTime() - currentServerTime.getTime()) / (1000f * 60f * 60f)));

                    // 日付チェック
                    if(
                        mType == TYPE_NORMAL &&
                        ((nowDevice.getTime() - currentServerTime.getTime()) < (1000 * 60 * 60 * 5.5)) &&
                        ((nowDevice.getTime() - currentServerTime.getTime()) > (1000 * 60 * 60 * -21.5))
                    ) {
                        WrongDatePopupActivity.this.finish();
                        overridePendingTransition(R.anim.popup_close_enter, R.anim.popup_close_exit);
                    } else if(
                        mType == TYPE_CHIVOX &&
                        ((utcNow.getTime() - currentServerTime.getTime()) < (1000 * 60 * 60)) &&
                        ((utcNow.getTime() - currentServerTime.getTime()) > (1000 * 60 * 60 * -1))
                    ) {
                        setResult(RESULT_OK);
                        WrongDatePopupActivity.this.finish();
                        overridePendingTransition(R.anim.popup_close_enter, R.anim.popup_close_exit);
                    }
                } else {
                    // On a failed fetch the popup stays open behind the error dialog, and the next
                    // resume retries.
                    DialogUtils.showNetworkErrorDialog(WrongDatePopupActivity.this);
                }

            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // Only short presses (under 400 ms from key-down to key-up) are handled here;
                // longer ones fall through to the default handling.
                if((event.getEventTime() - event.getDownTime()) < 400) {
                    if (mType == TYPE_NORMAL) {
                        // For TYPE_NORMAL, a first Back shows a toast, and a second Back while
                        // that toast is still visible exits the app.
                        if (mToast != null && mToast.getView().isShown()) {
                            LaunchActivity.finishApp();
                            moveTaskToBack(true);
                        } else {
                            mToast = Toast.makeText(this, R.string.dialog_finish_toast, Toast.LENGTH_SHORT);
                            mToast.show();
                        }
                    } else if (mType == TYPE_CHIVOX) {
                        setResult(RESULT_CANCELED);
                        finish();
                        overridePendingTransition(R.anim.popup_close_enter, R.anim.popup_close_exit);
                    }
                    return true;
                }
                break;
        }

        return super.onKeyUp(keyCode, event);
    }
}
