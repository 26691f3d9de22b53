// Stand-in for the Studyplus SDK's StudyRecordBuilder (the Studyplus SDK is not served). Only the
// members the app calls.
package jp.studyplus.android.sdk.service.studyrecord;

public class StudyRecordBuilder {
    private String mComment;
    private int mAmountTotal;
    private int mDurationSeconds;

    public StudyRecordBuilder setComment(String comment) {
        mComment = comment;
        return this;
    }

    public StudyRecordBuilder setAmountTotal(int amountTotal) {
        mAmountTotal = amountTotal;
        return this;
    }

    public StudyRecordBuilder setDurationSeconds(int durationSeconds) {
        mDurationSeconds = durationSeconds;
        return this;
    }

    public StudyRecord build() {
        return new StudyRecord(mComment, mAmountTotal, mDurationSeconds);
    }
}
