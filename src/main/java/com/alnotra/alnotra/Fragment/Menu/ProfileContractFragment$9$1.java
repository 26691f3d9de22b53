package com.alnotra.alnotra.Fragment.Menu;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.DialogUtils;

import org.json.JSONObject;

/**
 * Callback after a notification update. Success fades the overlay. Failure shows an error,
 * disables both push switches, and calls updateNotification, which requests again.
 */
class ProfileContractFragment$9$1 implements NetworkHelper.NetworkCallback {
    final ProfileContractFragment$9 listener;

    ProfileContractFragment$9$1(
            final ProfileContractFragment$9 outer) {
        listener = outer;
    }

    @Override
    public void finish(JSONObject result) {
        listener.this$0.showNotification();
    }

    @Override
    public void error(String errorCode, String reason) {
        if (listener.this$0.getActivity() != null) {
            DialogUtils.showNetworkErrorDialog(listener.this$0.getActivity());
            listener.this$0.mPushCancelSwitch.setEnabled(false);
            listener.this$0.mPushReservationSwitch.setEnabled(false);
        }
        listener.this$0.updateNotification();
    }
}
