/*
 * Shows a translucent screen that asks for camera and microphone runtime permissions and for the
 * right to modify system settings, with one button each. Each button launches the matching system
 * request. onResume re-reads the real grant state every time the screen returns, and it disables
 * and relabels any button whose permission is held. When all three buttons end up disabled, a done
 * message appears and the screen finishes itself two seconds later with a fade-out. A denied
 * runtime request instead opens a dialog that sends the user to the app's system details page.
 */
package com.alnotra.alnotra.Dialog;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppPermissionUtils;

public class PermissionDialogActivity extends TranslucentActivity {

    /**
     * Single-element arrays, so the same value serves both requestPermissions and
     * AppPermissionUtils.hasPermissions.
     */
    final private static String[] sCameraPermission = new String[] { Manifest.permission.CAMERA };
    final private static String[] sMikePermission = new String[] { Manifest.permission.RECORD_AUDIO };
    /**
     * Request codes that onRequestPermissionsResult uses to pick its message; any code other than
     * the camera one is treated as the microphone.
     */
    final private static int PERMISSION_CODE_CAMERA = 1101;
    final private static int PERMISSION_CODE_MIKE = 1102;

    private Button mCameraButton;
    private Button mMikeButton;
    private Button mNetworkButton;
    private TextView mDescriptionTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission);

        mCameraButton = findViewById(R.id.permission_button_camera);
        mMikeButton = findViewById(R.id.permission_button_mike);
        mNetworkButton = findViewById(R.id.permission_button_network);
        mDescriptionTextView = findViewById(R.id.permission_description);

        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permission requests exist only from API 23 (M); on older versions the
                // click does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(sCameraPermission, PERMISSION_CODE_CAMERA);
                }
            }
        });
        mMikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(sMikePermission, PERMISSION_CODE_MIKE);
                }
            }
        });
        mNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The right to modify system settings is not a runtime permission and cannot
                    // be asked for with requestPermissions, so the user is sent to the system page
                    // where it is granted for this package.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the settings pages, so the buttons
        // always reflect the current grants. A granted permission disables its button so it cannot
        // be requested again.
        if (AppPermissionUtils.hasPermissions(this, sCameraPermission)) {
            mCameraButton.setEnabled(false);
            mCameraButton.setText(R.string.dialog_permission_camera_enable);
        } else {
            mCameraButton.setEnabled(true);
            mCameraButton.setText(R.string.dialog_permission_camera_disable);
        }
        if (AppPermissionUtils.hasPermissions(this, sMikePermission)) {
            mMikeButton.setEnabled(false);
            mMikeButton.setText(R.string.dialog_permission_mike_enable);
        } else {
            mMikeButton.setEnabled(true);
            mMikeButton.setText(R.string.dialog_permission_mike_disable);
        }
        // Below API 23 this block is skipped and the network button keeps the enabled state from
        // the layout, which decides whether the completion check below can pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                mNetworkButton.setEnabled(false);
                mNetworkButton.setText(R.string.dialog_permission_write_setting_enable);
            } else {
                mNetworkButton.setEnabled(true);
                mNetworkButton.setText(R.string.dialog_permission_write_setting__disable);
            }
        }

        // Completion is judged from the three buttons' enabled flags rather than by querying the
        // permissions again, so it depends on the updates above running first.
        if (!mCameraButton.isEnabled() && !mMikeButton.isEnabled() && !mNetworkButton.isEnabled()) {
            mDescriptionTextView.setText(R.string.dialog_permission_done);
            mDescriptionTextView.setTextColor(getColorResource(R.color.common_orange));
            //all permissions granted, so the dialog closes automatically.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }, 2000);
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //swallow back-key releases shorter than 400 ms
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hold time is the release event time minus the press time. For example, a press at
            // 1000 ms released at 1300 ms gives 300 and is consumed, while one held 500 ms reaches
            // the default handling.
            if (event.getEventTime() - event.getDownTime() < 400) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is examined because each request asks for a single permission. An
        // empty array, as for an interrupted request, or a grant shows nothing here; a grant shows
        // up in the buttons when onResume runs again.
        if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            int messageResource;
            if (requestCode == PERMISSION_CODE_CAMERA) {
                messageResource = R.string.dialog_permission_camera_please;
            } else {
                messageResource = R.string.dialog_permission_mike_please;
            }
            new AlertDialog.Builder(this)
                    .setMessage(getString(messageResource))
                    .setPositiveButton(R.string.dialog_permission_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The positive button opens the system app-details page for the
                            // package named in the URI, where permissions can be switched on by
                            // hand.
                            intent.setData(Uri.parse("package:com.alnotra.alnotra"));
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }


    @Override
    public void finish() {
        // super.finish runs first, then the transition is overridden, so every close, including
        // the automatic one after all grants, uses the fade instead of the default exit animation.
        super.finish();
        overridePendingTransition(R.anim.no_change, R.anim.alpha_exit);
    }
}
