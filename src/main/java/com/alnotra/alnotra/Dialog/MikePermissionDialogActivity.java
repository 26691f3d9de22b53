/*
 * Reuses the PermissionDialogActivity screen for the microphone alone: it hides the camera button
 * and the network view, replaces the description text, and makes the mike button request
 * RECORD_AUDIO. The request is tagged with code 1102, so the permission result can be told apart
 * from other requests.
 */
package com.alnotra.alnotra.Dialog;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnotra.alnotra.R;

public class MikePermissionDialogActivity extends PermissionDialogActivity {

    private static final int PERMISSION_CODE_MIKE = 1102;
    private static final String[] sMikePermission = {Manifest.permission.RECORD_AUDIO};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View cameraButton = findViewById(R.id.permission_button_camera);
        cameraButton.setVisibility(View.GONE);

        Button button = findViewById(R.id.permission_button_mike);
        View networkMessage = findViewById(R.id.permission_button_network);
        networkMessage.setVisibility(View.GONE);
        TextView permissionDescription = findViewById(R.id.permission_description);
        permissionDescription.setText(R.string.tryout_dialog_permission_message);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permission requests exist only from API 23, so on older versions the
                // click does nothing, because permissions are granted at install time there.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(sMikePermission, MikePermissionDialogActivity.PERMISSION_CODE_MIKE);
                }
            }
        });
    }
}
