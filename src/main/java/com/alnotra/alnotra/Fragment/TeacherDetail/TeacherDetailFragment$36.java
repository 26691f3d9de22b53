package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.app.Dialog;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.DialogUtils;

/**
 * First callback of the loading chain. It carries the dialog and NetworkHelper that the nested
 * callbacks dismiss and reuse.
 */
class TeacherDetailFragment$36 implements DataManagerCallback {
    final TeacherDetailFragment this$0;
    final Dialog val$dialog;
    final NetworkHelper val$helper;

    TeacherDetailFragment$36(TeacherDetailFragment fragment, Dialog dialog, NetworkHelper networkHelper) {
        this.this$0 = fragment;
        this.val$dialog = dialog;
        this.val$helper = networkHelper;
    }

    public void error(String errorCodeStr, String errorMessageStr) {
        this.this$0.setLoading(false, true);
        DialogUtils.showNetworkErrorDialog(this.this$0.getActivity());
    }

    /**
     * On success the chain continues through fetch().
     */
    public void finish() {
        this.this$0.fetch();
    }
}
