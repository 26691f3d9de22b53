/*
 * Keeps the state of one monthly test session in a single shared instance: the test id, the loaded
 * questions, a backup of the question list, and the dates and user values the session needs.
 * fetchQuestionData first gets the current time and stores it as the start date. It then requests
 * questions for the stored test type and test date, so setTestType and setTestDate must be called
 * before it. Recordings are attached to questions by list index and cleared all at once or up to a
 * given question. cloneQuestions saves the list and restoreAllQuestions puts it back.
 */
package com.alnotra.alnotra.DataManager;

import com.alnotra.alnotra.Model.MonthlyTestQuestion;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class MonthlyTestDataManager {

    /**
     * Created eagerly; every getInstance call returns this instance, so all callers share one
     * session.
     */
    private static MonthlyTestDataManager manager = new MonthlyTestDataManager();

    private int mId;
    private ArrayList<MonthlyTestQuestion> mQuestions;
    private ArrayList<MonthlyTestQuestion> mCloneQuestions;
    private Date mStartDate;
    private Date mEndDate;
    private int mTestType = 0;

    private int mUserId;
    private Date mTestDate;

    public static final int NORMAL = 0;
    public static final int BUSINESS = 1;

    public static final String NEXT_ACTION = "next_action";

    public static final int BACK_TO_STUDY = 222;
    public static final int SPEAKING_TRAINING = 333;
    public static final int SPEAKING_TEST_TEXT = 444;

    private MonthlyTestDataManager() {}

    public static MonthlyTestDataManager getInstance() {
        return manager;
    }

    public int getId() {
        return mId;
    }

    public ArrayList<MonthlyTestQuestion> getQuestions() {
        return mQuestions;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date mEndDate) {
        this.mEndDate = mEndDate;
    }

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public void setTestDate(Date testDate) {
        this.mTestDate = testDate;
    }

    public int getTestType() {
        return mTestType;
    }

    public void setTestType(int type) {
        mTestType = type;
    }

    /**
     * Returns null when questions are not loaded yet or idx is at or past the end, e.g. idx 5 with
     * 5 questions.
     */
    public MonthlyTestQuestion getQuestion(int idx) {
        if(mQuestions != null && mQuestions.size() > idx) {
            return mQuestions.get(idx);
        }
        return null;
    }

    public void fetchQuestionData(final NetworkHelper networkHelper, final DataManagerCallback callback) {
        AppDateUtils.getCurrentTimeFromNict(networkHelper, new AppDateUtils.DateUtilCallback() {
            @Override
            public void finish(boolean success, Date date) {
                // The question request starts only after the time lookup succeeds, so mStartDate
                // is set before questions arrive, and it stays set even if that request fails.
                if(success) {
                    mStartDate = date;
                    networkHelper.requestMonthlyDiagnosisData(mTestType, mTestDate, new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject jsonObject) {
                            mId = jsonObject.optInt("test_id");
                            mQuestions = MonthlyTestQuestion.createQuestionsFromJson(jsonObject);
                            if (callback != null) {
                                callback.finish();
                            }
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            // The caller always gets the fixed JSON_exception code here; the
                            // network layer's own code and message are not passed on.
                            if(callback != null) {
                                callback.error("JSON_exception", "JSON exception");
                            }
                        }
                    });
                } else if (callback != null) {
                    callback.error("time_error", "failed to get current time");
                }
            }
        });
    }

    /**
     * A type number is the question type's enum ordinal plus one, the same scheme
     * createAudioFileName uses, so a type with ordinal 1 matches type 2. Returns the position of
     * the first question with both that type and that id, or -1 if none matches.
     */
    public int getIndex(int type, int id) {
        for(MonthlyTestQuestion question : mQuestions) {
            if(question.getType().ordinal() + 1 == type) {
                if(question.getId() == id) {
                    return mQuestions.indexOf(question);
                }
            }
        }
        return -1;
    }

    /**
     * Builds audiofile_<userId>_<type number>_<question id>, e.g. user 7, ordinal 0, id 12 gives
     * audiofile_7_1_12; the user part is 0 until setUserId is called.
     */
    public String createAudioFileName(MonthlyTestQuestion question) {
        return "audiofile_" + mUserId + "_" + (question.getType().ordinal()+1) + "_" + question.getId();
    }

    /**
     * Stores only a File handle for the path; the file is not read here, and indexes past the end
     * are ignored.
     */
    public void addRecordFiles(String path, int idx) {
        if(mQuestions != null && mQuestions.size() > idx) {
            mQuestions.get(idx).setRecordFile(new File(path));
        }
    }

    public void clearRecordFiles() {
        for (MonthlyTestQuestion question : mQuestions) {
            question.setRecordFile(null);
        }
    }

    /**
     * The matched question keeps its file, and if nothing matches every question is cleared; e.g.
     * with A, B, C and target B, only A is cleared.
     */
    public void clearSentRecordFiles(int type, int id) {
        // clears the record files of all questions before the given one
        for (MonthlyTestQuestion question : mQuestions) {
            if (question.getType().ordinal() + 1 == type) {
                if (question.getId() == id) {
                    return;
                }
            }
            question.setRecordFile(null);
        }
    }

    /**
     * Copies the list but not the questions, so a record file set later on a question also appears
     * in the backup.
     */
    public void cloneQuestions() {
        mCloneQuestions = new ArrayList<>(mQuestions);
    }

    /**
     * Needs cloneQuestions to have run first; it builds a fresh list, so later edits to mQuestions
     * leave the backup unchanged.
     */
    public void restoreAllQuestions() {
        mQuestions = new ArrayList<>(mCloneQuestions);
    }

    public boolean isNullCloneQuestions() {
        if (mCloneQuestions == null || mCloneQuestions.size() == 0) {
            return true;
        }
        return false;
    }
}
