/*
 * Keeps the state of one live lesson in an eagerly created singleton: teacher, textbook, chat
 * hash, the chat message list, dialog, timer and server-derived timing. startLesson fills the
 * lesson fields, replaces the dialog and connects through SingletonCommon; finishLesson and
 * clearLessonData end and reset it. Chat list changes are posted to the UI thread of the
 * registered LessonActivity, so they are dropped while no activity is registered. getTimeLeft is
 * called repeatedly and extrapolates the server clock from device time between fetchRemainingTime
 * responses; it also triggers the automatic lesson start and the countdown notices in
 * SingletonCommon.
 */
package com.alnotra.alnotra.DataManager;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.alnotra.alnotra.Activity.Lesson.LessonActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonBaseActivity;
import com.alnotra.alnotra.Model.ChatAttachment;
import com.alnotra.alnotra.Model.ChatMessage;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.UsefulPhrases;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.AdjustUtils;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

public class LessonDataManager {
    /**
     * Created when the class loads, so getInstance never returns null and all callers share one
     * set of lesson fields.
     */
    private static LessonDataManager manager = new LessonDataManager();
    private SingletonCommon mSingletonCommon = SingletonCommon.getInstance();
    private Timer mTimer = null;
    private boolean isStudentTimeout = false;
    private boolean mIsShowedPhraseHelp = false;
    private long mFinishTime;
    private long mNowTime;
    private long mAutoStartThreshold = 0;
    private long mElapsedFromStartTime = 0;
    private long mPrevUpdateTime;
    private boolean mIsDuringLesson = false;
    private int mOrientation;
    private int mOldStyleVideoHeight;
    private boolean mCameraEnabled;
    private Dialog mDialog;
    private boolean mIsShowChart = false;
    private boolean mIsChartShown = false;
    private String mChartUrl = null;
    private long mLessonRequestTime;
    private long mLessonConSpeedInterval = 0;
    private ArrayList<HashMap<String, Object>> mConnectionSpeedData;
    private boolean mSubstituteLesson;
    private int mReserveCoin;

    private LessonDataManager(){}
    public static LessonDataManager getInstance(){ return manager; }

    /**
     * The order of steps matters. setLessonData gives a fresh, empty chat list before
     * openLessonData connects, and openLessonData calls getTeacher().getId(), so teacher must be
     * non-null. Clearing lessonStartedStopAuto re-arms the one-time automatic start in
     * getTimeLeft.
     */
    public void startLesson(Teacher teacher, TextBook textBook, String chatHash, int onAirId, int lessonCount, int lessonType, Dialog dialog){
        setLessonData(teacher, textBook, chatHash, onAirId, lessonCount, lessonType);
        setDialog(dialog);
        openLessonData();
        SingletonCommon.lessonStartedStopAuto = false;
        mIsDuringLesson = true;
    }

    private LessonActivity mMainLessonActivity;

    private Teacher mTeacher = null;
    private TextBook mTextBook = null;
    private String mChatHash = null;
    private int mOnAirId = 0;
    private int mLessonCount = 0;
    private int mLessonType = 0;
    private ArrayList<ChatMessage> mChatMessageList = null;
    private String mMemoText;

    private void setLessonData(Teacher teacher, TextBook textBook, String chatHash, int onAirId, int lessonCount, int lessonType){
        mTeacher = teacher;
        mTextBook = textBook;
        mChatHash = chatHash;
        mOnAirId = onAirId;
        mLessonCount = lessonCount;
        mLessonType = lessonType;
        // A new list is created for each lesson, so messages from a previous lesson never carry
        // over.
        mChatMessageList = new ArrayList<>();
        mMemoText = null;
        mIsShowedPhraseHelp = false;
    }

    /**
     * Resets lesson data, cancels the timer and dismisses the dialog. It does not change
     * mIsDuringLesson, the registered activity or the first-remaining-time value held in
     * SingletonCommon.
     */
    public void clearLessonData(){
        mTeacher = null;
        mTextBook = null;
        mChatHash = null;
        mOnAirId = 0;
        mLessonCount = 0;
        mLessonType = 0;
        mChatMessageList = null;
        mMemoText = null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mIsShowedPhraseHelp = false;
        mNowTime = 0;
        mPrevUpdateTime = 0;
        mFinishTime = 0;
        mElapsedFromStartTime = 0;
        mLessonRequestTime = 0;
    }

    public void finishLesson(Activity activity) {
        closeLessonData();
        PreferencesManager instance = PreferencesManager.getInstance(activity);
        instance.addLessonCount();
        // The count is incremented first, so this branch runs only when the just-finished lesson
        // is the first one recorded in preferences.
        if (instance.getLessonCount() == 1) {
            if (UserDataManager.getInstance().getUser().getAccountType() == User.AccountType.PREMIUM_TRIAL) {
                AdjustUtils.trackEvent("bo14ns");
            }
            AdjustUtils.trackEvent("hvuk7c");
        }
        mIsDuringLesson = false;
    }

    public void setTimer(Timer timer){
        mTimer = timer;
    }

    public boolean isDuringLesson(){ return mIsDuringLesson; }
    public Teacher getTeacher(){ return mTeacher; }
    public void setTeacher(Teacher teacher){ mTeacher = teacher; }
    public TextBook getTextBook(){ return mTextBook; }
    /**
     * The textbook must be non-null. A changeable range of 0 is filled in from the textbook that
     * TextBookDataManager finds under getConnectId(); if none is found, the range stays 0.
     */
    public void setTextBook(TextBook textBook){
        mTextBook = textBook;
        if(mTextBook.getChangeableRange() == 0){
            TextBook textBookForPlan = TextBookDataManager.getInstance().getTextBookFromId(mTextBook.getConnectId());
            if(textBookForPlan != null){
                mTextBook.setChangeableRange(textBookForPlan.getChangeableRange());
            }
        }
    }
    public void setCameraEnabled(boolean isEnabled) { mCameraEnabled = isEnabled; }
    public boolean isCameraEnabled(){ return mCameraEnabled; }
    public String  getChatHash(){ return mChatHash; }
    public long   getFinishTime(){ return mFinishTime; }
    public long getNowTime() { return mNowTime; }
    public int getOnAirId(){ return mOnAirId; }
    public int getLessonCount(){ return mLessonCount; }
    public int getLessonType(){ return mLessonType; }
    public ArrayList<ChatMessage> getChatMessageList(){ return mChatMessageList; }

    public void setChatMessageList(ArrayList<ChatMessage> chatMessageList){ mChatMessageList = chatMessageList; }
    public void clearChatMessageList() {
        if (mChatMessageList != null) {
            mChatMessageList.clear();
        }
    }
    public void releaseActivity(){ mMainLessonActivity = null; }

    public void addChatMessageList(final ChatMessage chatMessage){
        // Both checks run on the calling thread. The list is checked again inside run because
        // clearLessonData may null it before the posted task executes.
        if(mChatMessageList == null || mMainLessonActivity == null) return;
        mMainLessonActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mChatMessageList == null) return;
                mChatMessageList.add(chatMessage);
            }
        });
    }

    public void addChatMessageList(final ChatMessage chatMessage, final ChatMessage parentMessage){
        if(mChatMessageList == null || mMainLessonActivity == null) return;
        mMainLessonActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inserts directly after the parent when the parent is present and not last.
                // Example: [A, P, B] with parent P at index 1 becomes [A, P, C, B]. When the
                // parent is missing, null or last, the message is appended, which for a last
                // parent is the same position. Unlike the one-argument overload, run does not
                // check the list for null again.
                if(parentMessage != null && mChatMessageList.indexOf(parentMessage) != -1 && mChatMessageList.indexOf(parentMessage) + 1 != mChatMessageList.size()){
                    mChatMessageList.add(mChatMessageList.indexOf(parentMessage) + 1, chatMessage);
                }else{
                    mChatMessageList.add(chatMessage);
                }
            }
        });
    }

    public void loadChatAttachment(final ChatMessage chatMessage){
        if(mChatMessageList == null || mMainLessonActivity == null) return;
        mMainLessonActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // chatMessage must carry an attachment. Its temporary id identifies the
                // placeholder message that this update replaces.
                String tempId = chatMessage.getChatAttachment().getTempId();
                int i = 0;
                for(ChatMessage message : mChatMessageList){
                    ChatAttachment chatAttachment = message.getChatAttachment();
                    ChatAttachment newAttachment = chatMessage.getChatAttachment();
                    if(chatAttachment != null && chatAttachment.getTempId() != null && chatAttachment.getTempId().equals(tempId)){
                        // An update whose file URL is non-null but empty removes the placeholder;
                        // any other URL, including null, replaces it with the new message. If no
                        // message matches the id, the list is unchanged.
                        if(newAttachment.getFileUrl() != null && newAttachment.getFileUrl().isEmpty()){
                            mChatMessageList.remove(i);
                        }else{
                            mChatMessageList.set(i, chatMessage);
                        }
                        // Breaking right after remove or set keeps the for-each loop from
                        // advancing over the modified list, which would otherwise throw
                        // ConcurrentModificationException.
                        break;
                    }
                    i++;
                }
            }
        });
    }

    public ArrayList<UsefulPhrases> getUsefulPhrasesList(){ return mUsefulPhrasesList; }
    public String getMemoText(){ return mMemoText; }
    public void setMemoText(String memoText) { mMemoText = memoText; }
    public boolean isShowedPhraseHelp(){ return mIsShowedPhraseHelp; }
    public void showedPhraseHelp(){ mIsShowedPhraseHelp = true; }

    public int getOrientation(){ return mOrientation; }
    public void setOrientation(int orientation){ mOrientation = orientation; }
    public int getOldStyleVideoHeight(){ return mOldStyleVideoHeight; }
    public void setOldStyleVideoHeight(int height){ mOldStyleVideoHeight = height; }
    public void setMainLessonActivity(LessonActivity mainLessonActivity){
        mMainLessonActivity = mainLessonActivity;
    }

    public void setKeyBoardHeight(int height) {
        if(mMainLessonActivity != null){
            mMainLessonActivity.setKeyboardHeight(height);
        }
    }

    // ===========================================================================================================
    // 使用可能なフレーズデータの取得
    // ===========================================================================================================
    ArrayList<UsefulPhrases> mUsefulPhrasesList;

    public interface LessonDataManagerCallback{
        void finish();
        void error(String title, String message);
    }

    /**
     * The callback may be null. On success the phrase list is stored before callback.finish runs,
     * so the callback can read getUsefulPhrasesList.
     */
    public void fetchUsefulPhraseData(NetworkHelper helper, final LessonDataManagerCallback callback) {
        helper.requestUsefulPhrases(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                mUsefulPhrasesList = UsefulPhrases.createPhrasesListFromJson(data);
                if(callback != null){
                    callback.finish();
                }
            }
            @Override
            public void error(String title, String message) {
                if(callback != null){
                    callback.error(title, message);
                }
            }
        });
    }

    /**
     * Sends two independent requests whose responses can arrive in either order. Both server
     * values are seconds and are converted to milliseconds. On error, the previous values are
     * kept.
     */
    public void fetchRemainingTime(NetworkHelper helper) {
        helper.getEndTime(manager.getChatHash(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                mFinishTime = data.optLong("end_time_stamp")*1000L;
                Log.d("alnotra", " FinishTime : "+ mFinishTime + ", " + AppDateUtils.getStringFromDate(new Date(mFinishTime)));
            }
            @Override
            public void error(String title, String message) {
            }
        });
        helper.getNowTime( new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                mNowTime = data.optLong("nowtime")*1000L;
                // Records when the server time arrived, so getTimeLeft adds only the device time
                // that has passed since then.
                mPrevUpdateTime = AppDateUtils.getCurrentTimeFromDevice().getTime();
                Log.d("alnotra", " NowTime : "+ mNowTime + ", " + AppDateUtils.getStringFromDate(new Date(mNowTime)));
            }
            @Override
            public void error(String title, String message) {
            }
        });
    }

    /**
     * Advances the estimated server time by the device time since the last call and returns the
     * remaining milliseconds, never negative. Example: finish 1,000,000 and now 400,000 give
     * 600,000. The method returns 0 while either server value is still unset, when
     * SingletonCommon.context is null, or when more than 26 hours remain.
     */
    public long getTimeLeft(){
        if(mPrevUpdateTime == 0){
            mPrevUpdateTime = AppDateUtils.getCurrentTimeFromDevice().getTime();
        }
        long now = AppDateUtils.getCurrentTimeFromDevice().getTime();
        long deltaTime = now - mPrevUpdateTime;
        mNowTime = mNowTime + deltaTime;
        mPrevUpdateTime = now;
        // This early return happens after mNowTime has advanced but before the delta is added to
        // the elapsed-time total, so time spent here is not counted as lesson time.
        if(SingletonCommon.context == null) return 0;
        long nowTime = Math.max(mFinishTime - mNowTime, 0);
        mElapsedFromStartTime += deltaTime;
        long duration = 0;

        if(mFinishTime == 0 || mNowTime == 0 || nowTime < 0){
            return 0;
        }
        if(SingletonCommon.firstRemainingTime <= 0) {
            //授業開始時にデータを取れなかった場合時間が初期化されないので
            SingletonCommon.firstRemainingTime = nowTime;
            // The threshold is set 3 minutes below the first remaining time that was read.
            // Example: a first value of 1,500,000 gives 1,320,000, so the lesson starts
            // automatically once 180,000 ms have passed. A first value under 180,000 gives 0.
            mAutoStartThreshold = Math.max(SingletonCommon.firstRemainingTime - 3 * 60 * 1000, 0);
        }

        // 26時間を超える残り時間は0として扱う
        duration = 93600000L;

        //初回取得から3分経過したら授業を自動開始にする
        if(nowTime <= mAutoStartThreshold && !SingletonCommon.lessonStartedStopAuto){
            Log.d("Checker","3 mins is over lesson will now start");
            // Setting this flag before the call makes the automatic start fire once per lesson,
            // until startLesson clears it again.
            SingletonCommon.lessonStartedStopAuto = true;

            if(SingletonCommon.activity instanceof LessonBaseActivity){
                ((LessonBaseActivity) SingletonCommon.activity).startLesson();
            }
        }

        // Notices are checked only within the last 6 minutes (360,000 ms) and while startTimer is
        // false. Because the method runs repeatedly, lessonNotice is called again on every call
        // past each threshold, with the same noticeCounter.
        if(nowTime <= 360000L && !SingletonCommon.startTimer && nowTime != 0){
            // Users for whom isSapuriUser is true get notices 1 and 2 at 3 and 2 minutes; others
            // get them at 5 and 3 minutes. Notice 3 comes at 1 minute for both.
            if(UserDataManager.getInstance().isSapuriUser()){
                if(nowTime <= 180000L){
                    SingletonCommon.lessonNotice(1, SingletonCommon.noticeCounter);
                }
                if(nowTime <= 120000L){
                    SingletonCommon.lessonNotice(2, SingletonCommon.noticeCounter);
                }
            }else{
                if(nowTime <= 300000L){
                    SingletonCommon.lessonNotice(1, SingletonCommon.noticeCounter);
                }
                if(nowTime <= 180000L){
                    SingletonCommon.lessonNotice(2, SingletonCommon.noticeCounter);
                }
            }
            if(nowTime <= 60000L){
                SingletonCommon.lessonNotice(3, SingletonCommon.noticeCounter);
            }
        }

        // Zeroing the finish time at the end makes the next calls return 0 early until
        // fetchRemainingTime sets it again.
        if(nowTime <= 0) {
            mFinishTime = 0;
            SingletonCommon.startTimer = false;
        }
        if(nowTime <= duration) {
            return nowTime;
        }else{
            return 0;
        }
    }

    /**
     * Resets the student-timeout flag each time a lesson opens, so a timeout from an earlier
     * lesson is not carried over.
     */
    private void openLessonData() {
        mSingletonCommon.connectToServer(NetworkHelper.getApiToken(), getTeacher().getId(), getChatHash(), getOnAirId(), getLessonCount());
        SingletonCommon.startLessonTimer = true;
        manager.isStudentTimeout = false;
    }

    private void closeLessonData() {
    }

    /**
     * Any earlier dialog is dismissed before it is replaced, so only one lesson dialog stays
     * referenced.
     */
    private void setDialog(Dialog dialog) {
        if (mDialog == null) {
            mDialog = dialog;
        } else {
            mDialog.dismiss();
            mDialog = dialog;
        }
    }
    /**
     * A dialog that exists but is not showing is neither dismissed nor released.
     */
    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Static accessors for a flag stored on the singleton instance, for callers that do not hold
     * the manager.
     */
    public static void setIsStudentTimeout(boolean isTimeout) {
        manager.isStudentTimeout = isTimeout;
    }
    public static boolean getIsStudentTimeout() {
        return manager.isStudentTimeout;
    }
    /**
     * Lesson type 1 is treated as a normal lesson; isTimeRequestedElapsed applies only to this
     * type.
     */
    public boolean isNormalLesson() { return mLessonType == 1; }

    public void setLessonRequestTime(long time) {
        mLessonRequestTime = time;
    }

    public long getLessonRequestTime() {
        return mLessonRequestTime;
    }

    // Elapsed time from start lesson
    public long getElapsedFromStartTime() {
        return mElapsedFromStartTime;
    }

    /**
     * The requested time is in seconds and is used only when it lies strictly between 0 and 1500.
     * Example: with 600, this becomes true once the accumulated elapsed time reaches 600,000 ms.
     */
    public boolean isTimeRequestedElapsed() {
        if (this.isNormalLesson() && mLessonRequestTime > 0 && mLessonRequestTime < 1500) {
            if ((mElapsedFromStartTime / 1000L) >= mLessonRequestTime)
                return true;
        }
        return false;
    }

    public int getReserveCoin() {
        return mReserveCoin;
    }
    public void setReserveCoin(int times) {
        mReserveCoin = times;
    }
    public boolean isSubstituteLesson() { return mSubstituteLesson; }
    public void setSubstituteLesson(boolean substitute) { mSubstituteLesson = substitute; }

    public boolean isShowChart() { return mIsShowChart; }
    public void setIsShowChart(boolean showChart) { mIsShowChart = showChart; }
    public String getChartUrl() { return mChartUrl; }
    public void setChartUrl(String url) {mChartUrl = url; }
    public boolean isChartShown() { return mIsChartShown; }
    public void setIsChartShown(boolean shown) { mIsChartShown = shown; }
    public long getLessonConSpeedInterval() { return mLessonConSpeedInterval; }
    public void setLessonConSpeedInterval(long interval) { mLessonConSpeedInterval = interval; }
    public ArrayList<HashMap<String, Object>> getConnectionSpeedData() { return mConnectionSpeedData; }
    public void setConnectionSpeedData(ArrayList<HashMap<String, Object>> data) { mConnectionSpeedData = data; }
}
