// Stand-in for the Studyplus SDK's StudyRecordPostRequest (the Studyplus SDK is not served): the
// request that posts a study record, as JSON.
package jp.studyplus.android.sdk.service.studyrecord;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyRecordPostRequest {
    private final StudyRecord mRecord;

    private StudyRecordPostRequest(StudyRecord record) {
        mRecord = record;
    }

    public static StudyRecordPostRequest of(StudyRecord record) {
        return new StudyRecordPostRequest(record);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("comment", mRecord.mComment)
                .put("amount", mRecord.mAmountTotal)
                .put("duration", mRecord.mDurationSeconds);
    }
}
