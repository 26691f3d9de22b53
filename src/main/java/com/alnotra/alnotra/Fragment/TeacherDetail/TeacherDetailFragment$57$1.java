package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.util.Log;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.SingletonCommon;

import org.json.JSONObject;

class TeacherDetailFragment$57$1 implements NetworkHelper.NetworkCallback {
    final TeacherDetailFragment$57 this$1;

    TeacherDetailFragment$57$1(TeacherDetailFragment$57 outer) {
        this.this$1 = outer;
    }

    /**
     * Stores the server info globally; is_using_skyway is only printed. Errors are only logged
     * under a Twilio tag.
     */
    public void finish(JSONObject jsonObject) {
        SingletonCommon.setServerInfo(jsonObject);
        System.out.println(jsonObject.optBoolean("is_using_skyway"));
    }

    public void error(String errorCodeStr, String errorMessageStr) {
        Log.d("[Twilio Error]:", "Twilio api error: " + errorMessageStr);
    }
}
