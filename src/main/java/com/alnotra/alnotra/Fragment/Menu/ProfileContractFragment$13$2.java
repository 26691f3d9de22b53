package com.alnotra.alnotra.Fragment.Menu;

import android.content.DialogInterface;

class ProfileContractFragment$13$2 implements DialogInterface.OnClickListener {
    final ProfileContractFragment$13 listener;

    ProfileContractFragment$13$2(
            final ProfileContractFragment$13 outer
    ) {
        listener = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 opens the gallery path and index 1 the camera path. Both pass true so missing
        // permissions are requested.
        switch (which) {
            case 0: {
                listener.this$0.checkGalleryPermission(true);
                break;
            }
            case 1: {
                listener.this$0.checkCameraPermission(true);
                break;
            }
            default: {
                break;
            }
        }
    }
}
