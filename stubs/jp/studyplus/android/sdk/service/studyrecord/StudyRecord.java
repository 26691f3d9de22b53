// Stand-in for the Studyplus SDK's study record (the Studyplus SDK is not served): one study
// session, as StudyRecordBuilder builds it.
package jp.studyplus.android.sdk.service.studyrecord;

public class StudyRecord {
    final String mComment;
    final int mAmountTotal;
    final int mDurationSeconds;

    StudyRecord(String comment, int amountTotal, int durationSeconds) {
        mComment = comment;
        mAmountTotal = amountTotal;
        mDurationSeconds = durationSeconds;
    }
}
