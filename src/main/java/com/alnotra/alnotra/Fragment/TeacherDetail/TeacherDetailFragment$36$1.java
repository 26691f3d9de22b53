package com.alnotra.alnotra.Fragment.TeacherDetail;

import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Util.DialogUtils;

class TeacherDetailFragment$36$1 implements TextBookDataManager.DataManagerCallback {
    final TeacherDetailFragment$36 this$1;

    TeacherDetailFragment$36$1(TeacherDetailFragment$36 outer) {
        this.this$1 = outer;
    }

    public void error(String errorCodeStr, String errorMessageStr) {
        if (this.this$1.val$dialog != null) {
            this.this$1.val$dialog.dismiss();
        }
        TeacherDetailFragment.setLoading(this.this$1.this$0, false, true);
        DialogUtils.showNetworkErrorDialog(this.this$1.this$0.getActivity());
    }

    /**
     * Second stage: fetch the reservation textbook with the same NetworkHelper. The nested
     * callback then handles any pending lesson request.
     */
    public void finish() {
        TeacherDetailFragment.getTextBookManager(this.this$1.this$0).fetchReservationTextbook(this.this$1.val$helper, new TeacherDetailFragment$36$1$1(this));
    }
}
