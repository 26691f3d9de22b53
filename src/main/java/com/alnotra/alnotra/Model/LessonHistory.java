/*
 * Holds one past lesson read from a server JSON response: its teacher, textbook, message and
 * review state. createLessonHistoryList walks the "history" array and writes each new instance's
 * fields directly, so the getters return whatever that parse produced. The few setters let callers
 * change review data, lesson time and course title afterwards. ReviewType turns the numeric
 * "review_button" value into a state, and isReviewButtonEnabled reads that state together with the
 * review comment.
 */
package com.alnotra.alnotra.Model;

import android.util.Log;

import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LessonHistory {

	/**
	 * Review button states whose server ids are their ordinal plus one, so NoReview is 1 and
	 * HasTrouble is 4.
	 */
	public enum ReviewType {
		NoReview,
		Reviewed,
		PeriodEnd,
		HasTrouble;


		public int getId() {
			return ordinal() + 1;
		}

		/**
		 * Ids of 0 and below clamp to NoReview, so a missing "review_button" (read as 0) becomes
		 * NoReview; for example 3 maps to index 2, PeriodEnd, while ids above 4 run past the array
		 * and throw ArrayIndexOutOfBoundsException.
		 */
		public static ReviewType fromId(int id){
			return values()[Math.max(id - 1, 0)];
		}
	}
	/**
	 * Values that the "lesson_type" field is compared with; getType returns the raw parsed int, so
	 * a missing field yields 0, which matches none of these.
	 */
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_RESERVATION = 2;
	public static final int TYPE_FREE = 3;
	private String mChatHash;
	private Date mLessonDate;
	private String mLessonNumber;
	private String mMessageJsonString;
	private String mTextBookName;
	private String mTextBookIconImageUrl;
	private String mTextBookUrlString;
	private String mTextBookCategoryName;
	private long mLessonTime;
	/**
	 * Review
	 */
	private int mReview;
	private String mReviewDetail;
	private ReviewType mReviewType;
	private boolean mHasChatLog;
	private boolean mMessageFlag;
	private boolean mIsBlocked;
	private Teacher mTeacher;
	private int mType;



	private String mTextbookCourseTitle;

	private boolean mIsDisableTeacher;
	private boolean mIsDisableTextbook;


	public String getChatHash () {
		return mChatHash;
	}

	public boolean hasChatLog() {
		return mHasChatLog;
	}

	public String getLessonNumber() {
		return mLessonNumber;
	}

	public Date getLessonDate() {
		return mLessonDate;
	}

	public boolean hasMessage() {
		return mMessageFlag;
	}

	public String getMessageJsonString() {
		return mMessageJsonString;
	}

	public int getReview() {
		return mReview;
	}

	public ReviewType getReviewType() {
		return mReviewType;
	}

	/**
	 * Enabled for NoReview, and for Reviewed only when a review comment is present; PeriodEnd and
	 * HasTrouble always disable it. After a parse mReviewDetail defaults to "", so a reviewed
	 * lesson without "review_comment" stays disabled.
	 */
	public boolean isReviewButtonEnabled() {
		if (mReviewType == ReviewType.NoReview) {
			return true;
		} else if (mReviewType == ReviewType.Reviewed && mReviewDetail.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public Teacher getTeacher() {
		return mTeacher;
	}

	public String getTextBookName() {
		return mTextBookName;
	}

	public String getTextBookCategoryName () {
		return mTextBookCategoryName;
	}
	public String getTextBookIconImageUrl() {
		return mTextBookIconImageUrl;
	}

	public String getTextBookUrl() {
		return mTextBookUrlString;
	}

	public void setReview(int review) {
		this.mReview = review;
	}

	public void setReviewType(ReviewType type) {
		mReviewType = type;
	}

	public int getType() {
		return mType;
	}


	public boolean isBlocked() {
		return mIsBlocked;
	}

	public String getReviewDetail() {
		return mReviewDetail;
	}

	public void setReviewDetail(String comment) {
		mReviewDetail = comment;
	}

	public long getLessonTime() {
		return mLessonTime;
	}

	public void setLessonTime(long lessontime) {
		this.mLessonTime = lessontime;
	}

	public String getTextbookCourseTitle() {
		return mTextbookCourseTitle;
	}

	public void setTextbookCourseTitle(String textbookCourseTitle) {
		this.mTextbookCourseTitle = textbookCourseTitle;
	}

	public boolean isDisableTeacher(){
		return mIsDisableTeacher;
	}

	public boolean isDisableTextbook() {
		return mIsDisableTextbook;
	}

	/**
	 * Returns an empty list when "history" is absent, and skips JSON null entries, so the result
	 * can be shorter than the array; order follows the array.
	 */
	public static ArrayList<LessonHistory> createLessonHistoryList(JSONObject jsonObject) {
		ArrayList<LessonHistory> lessonHistoryList = new ArrayList<>();
		JSONArray lessonHistories = jsonObject.optJSONArray("history");

		if (lessonHistories == null) {
			return lessonHistoryList;
		}

		for(int i=0; i < lessonHistories.length(); i++) {

			if (lessonHistories.isNull(i)) continue;
			JSONObject jsonItem = lessonHistories.optJSONObject(i);
			LessonHistory lessonHistory = new LessonHistory();

			lessonHistory.mLessonDate      = AppDateUtils.getDateFromString(jsonItem.optString("datetime"));
			// Teacher fields are read from the same flat item object, not from a nested one.
			lessonHistory.mTeacher         = Teacher.createTeacherFromMinimumData(jsonItem);
			lessonHistory.mType            = jsonItem.optInt("lesson_type");
			// Left null rather than "" when the key is missing or JSON null, so callers can tell a
			// lesson without a number apart.
			if (!jsonItem.isNull("lesson_number")) {
				lessonHistory.mLessonNumber    = jsonItem.optString("lesson_number");
			}
			lessonHistory.mTextBookName    = jsonItem.optString("textbook");
			lessonHistory.mTextBookCategoryName = jsonItem.optString("textbook_course_title");
			lessonHistory.mTextBookIconImageUrl = jsonItem.optString("textbook_image");
			lessonHistory.mTextBookUrlString    = jsonItem.optString("textbook_url");
			lessonHistory.mChatHash        = jsonItem.optString("chathash");
			// These flags are ints where only 1 means true; any other value, or a missing key,
			// reads as false.
			lessonHistory.mMessageFlag = jsonItem.optInt("message_flg", 0) == 1;
			lessonHistory.mIsBlocked = jsonItem.optInt("blocked_by_teacher_flg", 0) == 1;
			lessonHistory.mLessonTime = jsonItem.optLong("lesson_time", 0);

			// The message string is kept only when message_flg is 1; otherwise it is forced to
			// null, so hasMessage and getMessageJsonString agree.
			if (lessonHistory.mMessageFlag) {
				lessonHistory.mMessageJsonString = jsonItem.optString("message");
				if (lessonHistory.mMessageJsonString == null) {
					/*
					* JSONObject で message の取得に失敗する場合がある。
					*  取得失敗時は、プレーン取得して対応する。
					* */
					final String line = jsonItem.toString();
					final String startPrefix = "\"message\":\"";
					int startSuffix = startPrefix.length();
					final String lastSuffix = "}\",\"";
					int start = line.indexOf(startPrefix) + startSuffix;
					int last = line.indexOf(lastSuffix);

					if (start == -1 || last == -1 || line.contains("\"message\":\"\"")){
						lessonHistory.mMessageJsonString = "";
					}else {
						lessonHistory.mMessageJsonString = line.substring(start, last + 1);

						lessonHistory.mMessageJsonString = lessonHistory.mMessageJsonString.replaceAll("\\\\\"","\"");
						lessonHistory.mMessageJsonString = lessonHistory.mMessageJsonString.replaceAll("\\\\\\\\n","\\\\n");
						lessonHistory.mMessageJsonString = lessonHistory.mMessageJsonString.replaceAll("\\\\/","/");
						Log.d("alnotra", "message -> " + lessonHistory.mMessageJsonString);
					}


				}
			} else {
				lessonHistory.mMessageJsonString = null;
			}
			lessonHistory.mHasChatLog = jsonItem.optInt("chatlog_flg", 0) == 1;
			lessonHistory.mReview = jsonItem.optInt("review");
			lessonHistory.mReviewDetail = jsonItem.optString("review_comment", "");
			// A missing "review_button" reads as 0 here, which fromId clamps to NoReview.
			lessonHistory.mReviewType   = ReviewType.fromId(jsonItem.optInt("review_button", 0));
			// Reads the same key as mTextBookCategoryName, so getTextBookCategoryName and
			// getTextbookCourseTitle return equal values until setTextbookCourseTitle changes this
			// one.
			lessonHistory.mTextbookCourseTitle = jsonItem.optString("textbook_course_title");
			lessonHistory.mIsDisableTeacher = jsonItem.optInt("teacher_disable_flg", 0) == 1;
			lessonHistory.mIsDisableTextbook = jsonItem.optInt("textbook_disable_flg", 0) == 1;

			lessonHistoryList.add(lessonHistory);
		}

		return lessonHistoryList;
	}


}
