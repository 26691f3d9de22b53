package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.app.Dialog;
import android.content.DialogInterface;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Util.DialogUtils;

class TeacherDetailFragment$57$2 implements DialogInterface.OnClickListener {
    final TeacherDetailFragment$57 this$1;

    TeacherDetailFragment$57$2(TeacherDetailFragment$57 outer) {
        this.this$1 = outer;
    }

    /**
     * Shows a progress dialog bound to the activity's NetworkHelper, then refetches the user. The
     * callback dismisses that same dialog.
     */
    public void onClick(DialogInterface dialog, int which) {
        Dialog loadingDialog = DialogUtils.createProgressDialog(this.this$1.this$0.getActivity(), this.this$1.this$0.getCustomActivity().getNetworkHelper());
        loadingDialog.show();
        UserDataManager.getInstance().requestFetchUser(this.this$1.this$0.getCustomActivity().getNetworkHelper(), new TeacherDetailFragment$57$2$1(this, loadingDialog));
    }
}
