package com.alnotra.alnotra.Fragment.Menu;

import android.content.DialogInterface;

import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.Network.NetworkHelper;

/**
 * Positive button of the Sapuri nickname dialog. It opens the getCsUrl support page with a fixed
 * query suffix in a popup. It does nothing when there is no activity.
 */
class ProfileContractFragment$13$1 implements DialogInterface.OnClickListener {
    final ProfileContractFragment$13 listener;

    ProfileContractFragment$13$1(
            final ProfileContractFragment$13 outer
    ) {
        listener = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener.this$0.getCustomActivity() == null) {
            return;
        }
        String address = NetworkHelper.getCsUrl(listener.this$0.getCustomActivity()) + "&c=14";

        WebPopupActivity.startActivity(listener.this$0.getCustomActivity(), address);
    }
}
