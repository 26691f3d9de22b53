package com.alnotra.alnotra.Fragment.TeacherDetail;

import com.alnotra.alnotra.Model.LessonHistory;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONObject;

class TeacherDetailFragment$36$3 implements NetworkHelper.NetworkCallback {
    final TeacherDetailFragment$36 this$1;

    TeacherDetailFragment$36$3(TeacherDetailFragment$36 outer) {
        this.this$1 = outer;
    }

    public void error(String errorCodeStr, String errorMessageStr) {
    }

    /**
     * Replaces the stored lesson history and redraws its view. An error leaves the previous
     * history shown.
     */
    public void finish(JSONObject resultObject) {
        this.this$1.this$0.mLessonHistory = LessonHistory.createLessonHistoryList(resultObject);
        TeacherDetailFragment.updateLessonHistoryView(this.this$1.this$0);
    }
}
