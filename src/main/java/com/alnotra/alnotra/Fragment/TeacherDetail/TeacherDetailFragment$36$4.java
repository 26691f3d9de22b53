package com.alnotra.alnotra.Fragment.TeacherDetail;

import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONObject;

class TeacherDetailFragment$36$4 implements NetworkHelper.NetworkCallback {
    final TeacherDetailFragment$36 this$1;

    TeacherDetailFragment$36$4(TeacherDetailFragment$36 outer) {
        this.this$1 = outer;
    }

    /**
     * Re-enabled on error as well as on success, so the memo button stays usable.
     */
    public void error(String errorCodeStr, String errorMessageStr) {
        TeacherDetailFragment.getMemoButton(this.this$1.this$0).setEnabled(true);
    }

    public void finish(JSONObject resultObject) {
        TeacherDetailFragment.getMemoButton(this.this$1.this$0).setEnabled(true);
        JSONObject jsonObject = resultObject.optJSONObject("memo");
        // An absent or empty memo object keeps the current memo id and text.
        if (jsonObject != null && jsonObject.length() > 0) {
            this.this$1.this$0.mKeepMemoId = jsonObject.optInt("lesson_id");
            this.this$1.this$0.mMemoHistoryDetail.setText(jsonObject.optString("text", ""));
        }
    }
}
