/*
 * Holds one teacher as parsed from the server's JSON and derives display values from it.
 * createTeacherList picks the JSON array for a DataType: the teachers or recommended array, the
 * reservations array, or ranking objects under the numbered keys "1", "2" and so on. It hands each
 * element to the matching createTeacherFrom factory. Each factory fills a different subset of
 * private fields with optX defaults, so getters return 0, false or null for keys that source never
 * supplies. The nested enums turn server integer ids into states, and turn states into drawable,
 * colour and enablement choices for buttons and icons.
 */
package com.alnotra.alnotra.Model;

import android.content.Context;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable, so every non-transient field, including reviews, the first review and
 * the reservation textbook, is part of the serialized form.
 */
public class Teacher implements Serializable {
    public static final int RANKING_MAX = 20;
    public static final int REPORT_COUNSELOR_DEFAULT_ID = 584;
    public static final String SHORT_LESSON_REASON_NEXT_RESERVATION = "next_reservation";
    public static final String SHORT_LESSON_REASON_OUTSIDE_WORKING = "outside_working_hours";

    private int mId;
    private String mEnglishName;
    private String mTranslateName;
    /**
     * Set only by the List, Detail and Ranking factories or by setState; teachers built from
     * reservations, minimum data or the constructors keep null here.
     */
    private State mState;

    private float mRating;
    private int mLessonCount;
    private int mFavoriteCount;
    private int mCoin;
    private int mMaxCoin;
    private int mMinCoin;
    private int mEvaluationCount;
    private String mYoutubeTag;
    private int mAge;
    private int mNationality;
    private String mNationalityName;
    private int mResidence;
    private String mResidenceName;
    private int mCallanCoin;
    /**
     * Read only by createTeacherFromDetail, so teachers from the other sources keep this explicit
     * 0.
     */
    private int mSapuriLessonCount = 0;

    private boolean mFavorited;
    private boolean mCallanDiscount;
    private boolean mIsBeginner;
    private boolean mIsNativeSpeaker;
    private boolean mIsSuitableForChildren;
    private boolean mIsCounselor;
    private boolean mCanNativeNowLesson;
    private boolean mIsShowingTranslateMessage; // 一時的に翻訳を表示しているかどうか
    private boolean mIsHidden;
    private boolean mIsBlocked;
    private boolean mIsRequestSubstitute;
    private boolean mIsSubstituteTeacher;
    private boolean mIsShowCancellationAlert;
    private boolean mIsDisableTeacher;
    private boolean mIsDisableTextbook;
    private boolean mCanCancel;
    private boolean mCanChangeTextBook;
    private boolean mIsAvatar;
    private boolean mAvatarFlag;
    private int mAvatarType;
    private int mAvatarId;
    private boolean mIsCallanLesson;

    private String mIconImageUrl;
    private String mResidenceImageUrl;
    private String mNationalityImageUrl;
    private String mCountryName;

    private String mMessage;
    private String mStaffMessage;
    private String mTranslateMessage;
    private String mTranslateStaffMessage;
    /**
     * Unlike hobbies, features, ages and rating stars, which Detail always creates, this stays
     * null when course_badge is absent or JSON null.
     */
    private ArrayList<Integer> mBadgeIdList;
    private ArrayList<String> mHobbies;
    private ArrayList<String> mFeatures;
    private ArrayList<Number> mChoosenAge;
    private ArrayList<Integer> mRatingStars;
    /**
     * When images exist, index 0 is always the main icon URL, followed by the album entries in
     * server order.
     */
    private ArrayList<String> mAlbumImageUrls;
    private ArrayList<TeacherReview> mReviews;
    private ArrayList<TeacherReview> mMyReviews;
    /**
     * Paging flags for the two review lists, set only by callers through the setters next to
     * addReviews and addMyReviews.
     */
    private boolean mReviewsHasNext;
    private boolean mMyReviewsHasNext;
    /**
     * Stays null unless open_reservations is present, so callers must tell "no key" (null) apart
     * from "no open slots" (empty list).
     */
    private ArrayList<Date> mReservations;

    private Date mShortLessonDate;
    private String mShortLessonReason;
    private ButtonState mButtonState;
    private String mTeacherHistory;

    private int mThisMonthReservationCount;
    private int mThisMonthReservationCancelRate;
    private int mLastMonthReservationCount;
    private int mLastMonthReservationCancelRate;

    /**
     * Written only by createTeacherList, so a teacher built by calling a factory directly keeps
     * null here.
     */
    private DataType mDataType;
    private int mRanking;
    private int mReservationCount;
    private int mCommentCount;
    private int mSelfCommentCount;
    private int mLastLessonPast;
    /**
     * Kept as an int from the server; isLastLessonLoading treats any value above 0 as true.
     */
    private int mLastLessonLoading;
    private TeacherReview mFirstReview;

    private int mAvatarChildId;
    private boolean mCounselingAttendedFlag;

    // 予約詳細
    private ReservationState mReservationState;
    /**
     * These reservation fields are filled only by createTeacherFromReservation.
     */
    private TextBook mReservationTextBook;
    private Date mReservationBeginDate;
    private int mReservationId;
    private String mReservationLessonId;

    private int mLessonNowCount;// Self lesson current number
    private int mSelfLessonCount;// Self Lesson Count

    /**
     * Leaves every field at its Java default; the factories fill fields directly after calling it.
     */
    public Teacher() {
    }

    /**
     * Sets only id, both names and the avatar flag, so state, button state and all lists stay
     * null.
     */
    public Teacher(int id, String translateName, String name, boolean isAvatar) {
        mId = id;
        mTranslateName = translateName;
        mEnglishName = name;
        mAvatarFlag = isAvatar;
    }

    /**
     * Returns an empty list rather than null when the expected array is missing. Elements that are
     * JSON null or that the factory rejects with null are skipped. Each kept teacher is tagged
     * with the requested type, and its translated-message toggle is reset.
     */
    public static ArrayList<Teacher> createTeacherList(JSONObject response, DataType type) {
        ArrayList<Teacher> list = new ArrayList<>();

        JSONArray json = null;
        // Detail has no array key in this switch, so json stays null and the method returns an
        // empty list for that type.
        switch (type) {
            case List:
            case Recommend:
                json = response.optJSONArray("teachers");
                // Falls back to the recommended key so List and Recommend can read either response
                // shape.
                if (json == null) json = response.optJSONArray("recommended");
                break;
            case Reservation:
                json = response.optJSONArray("reservations");
                break;
            case Ranking:
                // 順位 ("1", "2", ...) をキーとした講師を順に取り出す
                JSONArray teachersJson = new JSONArray();
                // Ranking responses are objects keyed by position, so this walks 1, 2, 3 and so on
                // until the first key that is missing or JSON null. For example, keys "1", "2",
                // "4" yield two teachers, and "4" is never read.
                int i = 1;
                String key = Integer.toString(i);
                while (!response.isNull(key)) {
                    try {
                        JSONObject teacherJson = response.optJSONObject(key);
                        // Writes the position into the response's own object so
                        // createTeacherFromRanking can read it as "ranking". Position 3 therefore
                        // gives getRanking() == 3.
                        teacherJson.put("ranking", i);
                        teachersJson.put(teacherJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    i++;
                    key = Integer.toString(i);
                }
                json = teachersJson;
                break;
        }
        // Reached when the expected key is absent or not an array.
        if (json == null) {
            return list;
        }

        for (int i = 0; i < json.length(); i++) {
            if (json.isNull(i)) continue;

            JSONObject teacherJson = json.optJSONObject(i);
            Teacher teacher = null;
            // Each factory reads a differently shaped element, so the type decides the parser as
            // well as the array.
            switch (type) {
                case List:
                case Recommend:
                    teacher = createTeacherFromList(teacherJson);
                    break;
                case Detail:
                    teacher = createTeacherFromDetail(teacherJson);
                    break;
                case Reservation:
                    teacher = createTeacherFromReservation(teacherJson);
                    break;
                case Ranking:
                    teacher = createTeacherFromRanking(teacherJson);
                    break;
            }
            if (teacher != null) {
                teacher.mDataType = type;
                // Starts every listed teacher showing the untranslated message, whatever state a
                // previous object had.
                teacher.mIsShowingTranslateMessage = false;
                list.add(teacher);
            }
        }

        return list;
    }

    /**
     * Parses an element of the teacher list or recommendation array. It returns null when name_eng
     * is missing or JSON null, and createTeacherList drops such entries.
     */
    public static Teacher createTeacherFromList(JSONObject teacherJson) {
        if (teacherJson.isNull("name_eng")) {
            return null;
        }

        Teacher teacher = new Teacher();
        teacher.mId = teacherJson.optInt("id");
        teacher.mEnglishName = teacherJson.optString("name_eng");
        teacher.mTranslateName = teacherJson.optString("name");
        teacher.mState = State.fromId(teacherJson.optInt("status"));
        teacher.mRating = (float) teacherJson.optDouble("rating", 0);
        teacher.mLessonCount = teacherJson.optInt("lessons");
        // This source sends favorite as an integer, and only 1 counts as favorited. The Detail and
        // Ranking parsers read the same key with optBoolean instead.
        teacher.mFavorited = teacherJson.optInt("favorite", 0) == 1;
        teacher.mFavoriteCount = teacherJson.optInt("favorite_count", 0);
        teacher.mIconImageUrl = teacherJson.optString("image_main");
        teacher.mCallanDiscount = teacherJson.optBoolean("callan_discount_flg", false);
        teacher.mIsBeginner = (teacherJson.optInt("beginner_teacher_flg", 0) == 1);
        teacher.mIsNativeSpeaker = (teacherJson.optInt("native_speaker_flg", 0) == 1);
        teacher.mIsSuitableForChildren = teacherJson.optInt("suitable_for_children_flg", 0) == 1;
        teacher.mNationality = teacherJson.optInt("nationality_id", 0);
        teacher.mResidence = teacherJson.optInt("residence_id", 0);
        teacher.mIsCounselor = (teacherJson.optInt("counseling_flg", 0) == 1);
        teacher.mCanNativeNowLesson = (teacherJson.optInt("native_now_flg", 0) == 1);
        teacher.mCoin = teacherJson.optInt("coin");

        teacher.mMessage = teacherJson.optString("message_eng");
        teacher.mTranslateMessage = teacherJson.optString("message");

        // YouTubeタグ
        if (teacherJson.isNull("youtube_tag")) {
            // Checked with isNull first because optString on a JSON null returns the text "null".
            // A real null here makes hasVideo false.
            teacher.mYoutubeTag = null;
        } else {
            teacher.mYoutubeTag = teacherJson.optString("youtube_tag");
        }

        // 最大コイン
        teacher.mMaxCoin = teacherJson.optInt("coin_max", 0);
        // 最小コイン
        teacher.mMinCoin = teacherJson.optInt("coin_min", 0);
        // 年齢
        teacher.mAge = teacherJson.optInt("age");
        // 評価数
        teacher.mEvaluationCount = teacherJson.optInt("evaluation_count");
        // カラン追加コイン数
        teacher.mCallanCoin = teacherJson.optInt("coin_callan", 0);
        // アバターかどうか
        teacher.mAvatarFlag = teacherJson.optInt("avatar_flg", 0) == 1;
        teacher.mAvatarType = teacherJson.optInt("avatar_type", 0);
        teacher.mAvatarId = teacherJson.optInt("avatar_id", 0);
        teacher.mAvatarChildId = teacherJson.optInt("teacher_child_id", 0);
        // 国名
        teacher.mResidenceName = teacherJson.optString("residence_name");
        teacher.mResidenceImageUrl = teacherJson.optString("residence_image");
        teacher.mRating = (float) teacherJson.optDouble("rating", 0);
        teacher.mNationalityImageUrl = teacherJson.optString("country_image");
        teacher.mCountryName = teacherJson.optString("country_name");
        return teacher;
    }

    /**
     * Accepts either a wrapper holding a "teacher" object or the teacher object itself. Unlike the
     * list parsers, it never returns null and does not require name_eng.
     */
    public static Teacher createTeacherFromDetail(JSONObject response) {
        Teacher teacher = new Teacher();
        JSONObject teacherJson = response;
        // When "teacher" is absent, the response itself is read as the teacher object.
        if (!response.isNull("teacher")) {
            teacherJson = response.optJSONObject("teacher");
        }

        teacher.mId = teacherJson.optInt("id");
        teacher.mEnglishName = teacherJson.optString("name_eng");
        teacher.mTranslateName = teacherJson.optString("name");
        teacher.mState = State.fromId(teacherJson.optInt("status"));

        teacher.mRating = (float) teacherJson.optDouble("rating", 0);
        teacher.mLessonCount = teacherJson.optInt("lessons");
        teacher.mFavorited = teacherJson.optBoolean("favorite");
        teacher.mFavoriteCount = teacherJson.optInt("favorite_count", 0);
        teacher.mCoin = teacherJson.optInt("coin");
        teacher.mCallanDiscount = teacherJson.optBoolean("callan_discount_flg", false);
        teacher.mIsBeginner = teacherJson.optInt("beginner_teacher_flg", 0) == 1;
        teacher.mIsNativeSpeaker = teacherJson.optInt("native_speaker_flg", 0) == 1;
        // 子供のレッスン受付可能かどうか
        teacher.mIsSuitableForChildren = teacherJson.optInt("suitable_for_children_flg", 0) == 1;
        // A missing state_button gives id 0, which is ButtonState.LOADING. An id past the last
        // constant makes fromId throw.
        teacher.mButtonState = ButtonState.fromId(teacherJson.optInt("state_button", 0));

        // カランの差分コイン
        teacher.mCallanCoin = teacherJson.optInt("coin_callan", 0);

        teacher.mMessage = teacherJson.optString("message");
        teacher.mStaffMessage = teacherJson.optString("staff_message");
        // Raw newlines are stripped first, and then each <br> becomes a newline, so only the
        // markup decides line breaks. For example, "Hi\n<br>there" becomes "Hi\nthere". The same
        // two steps are applied to all four message fields.
        if (teacher.mMessage != null) {
            teacher.mMessage = teacher.mMessage.replaceAll("\n", "");
            teacher.mMessage = teacher.mMessage.replaceAll("<br>", "\n");
        }
        if (teacher.mStaffMessage != null) {
            teacher.mStaffMessage = teacher.mStaffMessage.replaceAll("\n", "");
            teacher.mStaffMessage = teacher.mStaffMessage.replaceAll("<br>", "\n");
        }

        teacher.mTranslateMessage = teacherJson.optString("message_translation");
        teacher.mTranslateStaffMessage = teacherJson.optString("staff_message_translation");
        if (teacher.mTranslateMessage != null) {
            teacher.mTranslateMessage = teacher.mTranslateMessage.replaceAll("\n", "");
            teacher.mTranslateMessage = teacher.mTranslateMessage.replaceAll("<br>", "\n");
        }
        if (teacher.mTranslateStaffMessage != null) {
            teacher.mTranslateStaffMessage = teacher.mTranslateStaffMessage.replaceAll("\n", "");
            teacher.mTranslateStaffMessage = teacher.mTranslateStaffMessage.replaceAll("<br>", "\n");
        }

        // 何日前のレッスンか
        teacher.mLastLessonPast = teacherJson.optInt("selfDaysPast");

        // Each badge entry is read with optInt, so a non-numeric entry becomes 0 instead of being
        // skipped.
        if (!teacherJson.isNull("course_badge")) {
            JSONArray badges = teacherJson.optJSONArray("course_badge");
            ArrayList<Integer> badgeArray = new ArrayList<>();
            for (int i = 0; i < badges.length(); i++) {
                int id = badges.optInt(i);
                badgeArray.add(id);
            }
            teacher.mBadgeIdList = badgeArray;
        }

        // Always a non-null list after Detail parsing; it is simply empty when the key is absent.
        teacher.mHobbies = new ArrayList<>();
        if (!teacherJson.isNull("hobbies")) {
            JSONArray hobbies = teacherJson.optJSONArray("hobbies");
            for (int i = 0; i < hobbies.length(); i++) {
                teacher.mHobbies.add(hobbies.optString(i));
            }
        }

        teacher.mFeatures = new ArrayList<>();
        if (!teacherJson.isNull("features")) {
            JSONArray features = teacherJson.optJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                teacher.mFeatures.add(features.optString(i));
            }
        }

        // All three counts fall back to 0 together when the evaluation object is missing.
        if (!teacherJson.isNull("evaluation")) {
            JSONObject evaluation = teacherJson.optJSONObject("evaluation");
            teacher.mEvaluationCount = evaluation.optInt("count");
            teacher.mCommentCount = evaluation.optInt("comment_count");
            teacher.mSelfCommentCount = evaluation.optInt("self_comment_count");
        } else {
            teacher.mEvaluationCount = 0;
            teacher.mCommentCount = 0;
            teacher.mSelfCommentCount = 0;
        }

        teacher.mChoosenAge = new ArrayList<>();
        if (!teacherJson.isNull("choosen_for_age")) {
            JSONArray ages = teacherJson.optJSONArray("choosen_for_age");
            for (int i = 0; i < ages.length(); i++) {
                int age = ages.optInt(i);
                teacher.mChoosenAge.add(age);
            }
        }

        teacher.mRatingStars = new ArrayList<>();
        if (!teacherJson.isNull("ratings")) {
            JSONArray ratings = teacherJson.optJSONArray("ratings");
            for (int i = 0; i < ratings.length(); i++) {
                int rating = ratings.optInt(i);
                teacher.mRatingStars.add(rating);
            }
        }

        // Without an images object, both the icon URL and the album list stay null.
        JSONObject imagesJson = teacherJson.optJSONObject("images");
        if (imagesJson != null) {
            teacher.mIconImageUrl = imagesJson.optString("main");
            teacher.mAlbumImageUrls = new ArrayList<>();
            teacher.mAlbumImageUrls.add(teacher.mIconImageUrl);
            JSONArray imagesArray = imagesJson.optJSONArray("album");
            if (imagesArray != null) {
                for (int i = 0; i < imagesArray.length(); i++) {
                    String url = imagesArray.optString(i);
                    teacher.mAlbumImageUrls.add(url);
                }
            }
        }

        // Same null handling as in the list parser, so hasVideo behaves the same for both sources.
        teacher.mYoutubeTag = teacherJson.isNull("youtube_tag") ? null : teacherJson.optString("youtube_tag");
        teacher.mIsCounselor = teacherJson.optInt("counseling_flg", 0) == 1;
        teacher.mCounselingAttendedFlag = teacherJson.optInt("attended_flg", 0) == 1;
        teacher.mNationality = teacherJson.optInt("nationality_id", 0);
        teacher.mResidence = teacherJson.optInt("residence_id", 0);
        teacher.mNationalityName = teacherJson.optString("country_name");
        teacher.mResidenceName = teacherJson.optString("residence_name");
        teacher.mResidenceImageUrl = teacherJson.optString("residence_image");
        teacher.mNationalityImageUrl = teacherJson.optString("country_image");
        teacher.mAge = teacherJson.optInt("age");
        teacher.mTeacherHistory = teacherJson.optString("instructor_history");

        // Each string is parsed by AppDateUtils.getDateFromString in server order, and the result
        // is added as-is.
        if (!teacherJson.isNull("open_reservations")) {
            teacher.mReservations = new ArrayList<>();
            JSONArray reservationsJson = teacherJson.optJSONArray("open_reservations");
            for (int i = 0; i < reservationsJson.length(); i++) {
                // The explicit null default passes a missing entry through to the date parser
                // instead of an empty string.
                Date reservationDate = AppDateUtils.getDateFromString(reservationsJson.optString(i, null));
                teacher.mReservations.add(reservationDate);
            }
        }

        // Reason and deadline are set together from the same object, or both are cleared when the
        // object is absent.
        if (!teacherJson.isNull("joinable_short_lesson")) {
            teacher.mShortLessonReason = teacherJson.optJSONObject("joinable_short_lesson").optString("reason");
            teacher.mShortLessonDate = AppDateUtils.getDateFromString(teacherJson.optJSONObject("joinable_short_lesson").optString("until", null));
        } else {
            teacher.mShortLessonReason = null;
            teacher.mShortLessonDate = null;
        }

        // optString returns an empty string for a missing key, so this is false rather than
        // throwing when no lesson type is sent.
        teacher.mIsCallanLesson = teacherJson.optString("reserved_lesson_type").equals("callan");

        // When the object is absent, the four month counters keep 0 from construction.
        if (!teacherJson.isNull("reserve_and_cancel")) {
            JSONObject jsonObject = teacherJson.optJSONObject("reserve_and_cancel");
            teacher.mThisMonthReservationCount = jsonObject.optInt("this_month_reserved");
            teacher.mThisMonthReservationCancelRate = jsonObject.optInt("this_month_cancellation_rate");
            teacher.mLastMonthReservationCount = jsonObject.optInt("last_month_reserved");
            teacher.mLastMonthReservationCancelRate = jsonObject.optInt("last_month_cancellation_rate");
        }
        // Detail reads this count from reservation_lesson_count, while Ranking fills the same
        // field from "reserves".
        teacher.mReservationCount = teacherJson.optInt("reservation_lesson_count", 0);

        teacher.mLessonNowCount = teacherJson.optInt("lesson_now_count", 0);
        teacher.mLastLessonLoading = teacherJson.optInt("last_lesson_loading", 0);
        teacher.mSelfLessonCount = teacherJson.optInt("self_lesson_count", 0);
        teacher.mIsShowCancellationAlert = teacherJson.optBoolean("show_cancellation_alert_flg", false);
        // A review object whose message is JSON null counts as no review, so getFirstReview
        // returns null for it.
        if (!teacherJson.isNull("review") && !teacherJson.optJSONObject("review").isNull("message")) {
            JSONObject reviewsJson = teacherJson.optJSONObject("review");
            teacher.mFirstReview = new TeacherReview(reviewsJson);
        } else {
            teacher.mFirstReview = null;
        }
        teacher.mIsHidden = teacherJson.optInt("hidden_flg", 0) == 1;
        teacher.mAvatarFlag = teacherJson.optInt("avatar_flg", 0) == 1;
        teacher.mAvatarType = teacherJson.optInt("avatar_type", 0);
        teacher.mAvatarId = teacherJson.optInt("avatar_id", 0);
        teacher.mAvatarChildId = teacherJson.optInt("teacher_child_id", 0);
        teacher.mSapuriLessonCount = teacherJson.optInt("sapuri_lesson_count", 0);
        return teacher;
    }

    /**
     * Parses one reservation entry. Teacher identity comes from the nested "teacher" object, while
     * favorite, country and reservation data come from the outer entry. It returns null when
     * "teacher" is missing or null, and the list builder drops such entries.
     */
    public static Teacher createTeacherFromReservation(JSONObject response) {
        if (!response.isNull("teacher")) {
            JSONObject teacherJson = response.optJSONObject("teacher");
            Teacher teacher = new Teacher();
            // The nested object uses teachers_-prefixed keys, unlike the other sources.
            teacher.mId = teacherJson.optInt("teachers_id");
            teacher.mEnglishName = teacherJson.optString("teachers_name_eng");
            teacher.mTranslateName = teacherJson.optString("teachers_name");
            teacher.mFavorited = response.optBoolean("favorite");
            teacher.mFavoriteCount = response.optInt("favorite_count", 0);
            teacher.mIconImageUrl = teacherJson.optString("main_image");
            teacher.mIsCounselor = teacherJson.optInt("counseling_flg", 0) == 1;
            teacher.mAvatarFlag = teacherJson.optInt("avatar_flg", 0) == 1;
            teacher.mAvatarId = teacherJson.optInt("avatar_id", 0);
            teacher.mNationalityImageUrl = response.optString("country_image");
            teacher.mCountryName = response.optString("country_name");
            // The textbook is built from the whole reservation entry, not from the nested teacher
            // object.
            teacher.mReservationTextBook = TextBook.createTextBookFromReservation(response);
            teacher.mReservationBeginDate = AppDateUtils.getDateFromString(response.optString("begin_at"));

            // can_cancelがない場合はtrueをデフォルトにする
            teacher.mCanCancel = response.optBoolean("can_cancel", true);
            teacher.mCanChangeTextBook = response.optInt("can_change_textbook", 0) == 1;
            // A missing status gives 0, which is ReservationState.ALL. A value above 6 makes
            // fromId throw.
            teacher.mReservationState = ReservationState.fromId(response.optInt("reservation_status", 0));
            teacher.mReservationId = response.optInt("reservation_id", 0);
            teacher.mIsRequestSubstitute = response.optInt("substitute_teacher_flg", 0) == 1;
            teacher.mIsSubstituteTeacher = response.optInt("is_substitute_teacher", 0) == 1;

            teacher.mIsDisableTeacher = response.optInt("teacher_disable_flg", 0) == 1;
            teacher.mIsDisableTextbook = response.optInt("textbook_disable_flg", 0) == 1;

            // Stays null rather than an empty string when lesson_number is absent or JSON null.
            if (!response.isNull("lesson_number")) {
                teacher.mReservationLessonId = response.optString("lesson_number");
            }
            return teacher;
        }
        return null;
    }

    /**
     * Parses one numbered ranking object after createTeacherList has injected its "ranking"
     * position. Like the list parser, it returns null without name_eng.
     */
    public static Teacher createTeacherFromRanking(JSONObject teacherJson) {
        if (teacherJson.isNull("name_eng")) {
            return null;
        }

        Teacher teacher = new Teacher();
        teacher.mId = teacherJson.optInt("id");
        teacher.mEnglishName = teacherJson.optString("name_eng");
        teacher.mTranslateName = teacherJson.optString("name");
        teacher.mState = State.fromId(teacherJson.optInt("status"));
        teacher.mRating = (float) teacherJson.optDouble("rating", 0);
        teacher.mLessonCount = teacherJson.optInt("lessons");
        // Ranking reads favorite as a boolean, unlike the list parser's integer check.
        teacher.mFavorited = teacherJson.optBoolean("favorite");
        teacher.mFavoriteCount = teacherJson.optInt("favorite_count", 0);
        teacher.mReservationCount = teacherJson.optInt("reserves");
        teacher.mIconImageUrl = teacherJson.optString("image_main");
        // Comes from the key createTeacherList wrote, not from the server, so a teacher parsed
        // outside that loop gets 0.
        teacher.mRanking = teacherJson.optInt("ranking");
        // 国情報
        teacher.mNationality = teacherJson.optInt("nationality_id", 0);
        teacher.mResidence = teacherJson.optInt("residence_id", 0);

        // YouTubeタグ
        if (teacherJson.isNull("youtube_tag")) {
            teacher.mYoutubeTag = null;
        } else {
            teacher.mYoutubeTag = teacherJson.optString("youtube_tag");
        }

        // 最大コイン
        teacher.mMaxCoin = teacherJson.optInt("coin_max", 0);
        // 最小コイン
        teacher.mMinCoin = teacherJson.optInt("coin_min", 0);
        // 年齢
        teacher.mAge = teacherJson.optInt("age");
        // 評価数
        teacher.mEvaluationCount = teacherJson.optInt("evaluation_count");
        // メッセージ
        teacher.mMessage = teacherJson.optString("message_eng");
        teacher.mTranslateMessage = teacherJson.optString("message");
        // 講師にブロックされているかどうか
        teacher.mIsBlocked = teacherJson.optInt("blocked_by_teacher_flg", 0) == 1;
        // アバターかどうか
        teacher.mAvatarFlag = teacherJson.optInt("avatar_flg", 0) == 1;
        teacher.mAvatarType = teacherJson.optInt("avatar_type", 0);
        teacher.mAvatarId = teacherJson.optInt("avatar_id", 0);
        // 国名
        teacher.mNationalityImageUrl = teacherJson.optString("country_image");
        teacher.mCountryName = teacherJson.optString("country_name");

        return teacher;
    }

    /**
     * Builds a teacher from teacher_-prefixed keys inside some other record, setting only id,
     * names, icon, counselor and avatar fields. It returns null when teacher_name_eng is absent or
     * JSON null.
     */
    public static Teacher createTeacherFromMinimumData(JSONObject dataJson) {
        if (dataJson.isNull("teacher_name_eng")) {
            return null;
        }

        Teacher teacher = new Teacher();
        teacher.mId = dataJson.optInt("teacher_id");
        teacher.mEnglishName = dataJson.optString("teacher_name_eng");
        teacher.mTranslateName = dataJson.optString("teacher_name");
        teacher.mIconImageUrl = dataJson.optString("teacher_image");
        teacher.mIsCounselor = dataJson.optInt("counseling_flg", 0) == 1;
        teacher.mAvatarId = dataJson.optInt("avatar_id");
        teacher.mAvatarFlag = dataJson.optInt("avatar_flg", 0) == 1;
        return teacher;
    }

    public void setReviews(ArrayList<TeacherReview> reviews) {
        mReviews = reviews;
    }

    /**
     * Appends to the current list. When none exists yet, it adopts the passed list object itself,
     * so later appends also change the caller's list. Passing null while a list exists makes
     * addAll throw.
     */
    public void addReviews(ArrayList<TeacherReview> reviews) {
        if (mReviews != null) {
            mReviews.addAll(reviews);
        } else {
            mReviews = reviews;
        }
    }

    public boolean reviewsHasNext() {
        return mReviewsHasNext;
    }

    public void setReviewsHasNext(boolean hasNext) {
        mReviewsHasNext = hasNext;
    }

    public void setMyReviews(ArrayList<TeacherReview> reviews) {
        mMyReviews = reviews;
    }

    /**
     * Same append-or-adopt rule as addReviews, applied to the user's own reviews.
     */
    public void addMyReviews(ArrayList<TeacherReview> reviews) {
        if (mMyReviews != null) {
            mMyReviews.addAll(reviews);
        } else {
            mMyReviews = reviews;
        }
    }

    public boolean myReviewsHasNext() {
        return mMyReviewsHasNext;
    }

    public void setMyReviewsHasNext(boolean hasNext) {
        mMyReviewsHasNext = hasNext;
    }

    public void setFavorite(boolean favorite) {
        mFavorited = favorite;
    }

    public void setFavoriteCount(int count) {
        mFavoriteCount = count;
    }

    /**
     * With English name "Ken" and translated name "ケン", this returns "Ken(ケン)". When the
     * translated name is null or empty, it returns "Ken" alone.
     */
    public String getName() {
        if (mTranslateName == null || mTranslateName.equals("")) {
            return mEnglishName;
        } else {
            return mEnglishName + "(" + mTranslateName + ")";
        }
    }

    public String getEnglishName() {
        return mEnglishName;
    }

    public String getTranslateName() {
        return mTranslateName;
    }

    public void setEnglishName(String name) {
        mEnglishName = name;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * Returns the stored value without consulting the local added and removed lists. It may still
     * reflect an earlier isFavorited(true) call.
     */
    public boolean isFavorited() {
        return isFavorited(false);
    }

    /**
     * With applyLocalChanges set, the user's local added and removed lists override the server value
     * and are written back into mFavorited. A later isFavorited() call then returns the overridden
     * value. If the id is in both lists, "added" wins.
     */
    public boolean isFavorited(boolean applyLocalChanges) {
        UserDataManager userDataManager = UserDataManager.getInstance();
        // 指定時のみ追加・削除済みリストで再チェック
        if (applyLocalChanges) {
            if (userDataManager.getAddedLikeTeacherList().contains(mId)) {
                mFavorited = true;
            } else if (userDataManager.getRemovedLikeTeacherList().contains(mId)) {
                mFavorited = false;
            }
        }
        return mFavorited;
    }

    public int getFavoriteCount() {
        return mFavoriteCount;
    }

    public String getIconImageUrl() {
        return mIconImageUrl;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getStaffMessage() {
        return mStaffMessage;
    }

    public String getTranslateMessage() {
        return mTranslateMessage;
    }

    public String getTranslateStaffMessage() {
        return mTranslateStaffMessage;
    }

    public ArrayList<Integer> getBadgeIdList() {
        return mBadgeIdList;
    }

    public ArrayList<String> getHobbies() {
        return mHobbies;
    }

    public ArrayList<String> getFeatures() {
        return mFeatures;
    }

    public ArrayList<Number> getChoosenAge() {
        return mChoosenAge;
    }

    public ArrayList<Integer> getRatingStars() {
        return mRatingStars;
    }

    public int getEvaluationCount() {
        return mEvaluationCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public int getSelfCommentCount() {
        return mSelfCommentCount;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }

    public void setSelfCommentCount(int selfCommentCount) {
        mSelfCommentCount = selfCommentCount;
    }

    public float getRating() {
        return mRating;
    }

    /**
     * A rating of exactly 0, which is also the parse default when the key is missing, shows the
     * "none" text instead of a number.
     */
    public String getRatingString(Context context) {
        if (mRating == 0) {
            return context.getString(R.string.teacherDetail_rating_none);
        } else {
            return context.getString(R.string.common_number_float, mRating);
        }
    }

    public int getMaxCoin() {
        return mMaxCoin;
    }

    public int getMinCoin() {
        return mMinCoin;
    }

    public int getLessonCount() {
        return mLessonCount;
    }

    public ArrayList<String> getAlbumImageUrls() {
        return mAlbumImageUrls;
    }

    public TeacherReview getFirstReview() {
        return mFirstReview;
    }

    public ArrayList<TeacherReview> getReviews() {
        return mReviews;
    }

    public ArrayList<TeacherReview> getMyReviews() {
        return mMyReviews;
    }

    public String getYoutubeTag() {
        return mYoutubeTag;
    }

    public boolean isCounselor() {
        return mIsCounselor;
    }

    public boolean isCounselingAttended() {
        return mCounselingAttendedFlag;
    }

    public ArrayList<Date> getReservations() {
        return mReservations;
    }

    public int getCoin() {
        return mCoin;
    }

    public Date getShortLessonDate() {
        return mShortLessonDate;
    }

    public String getShortLessonReason() {
        return mShortLessonReason;
    }

    public boolean isCallanLesson() {
        return mIsCallanLesson;
    }

    public void setState(State state) {
        mState = state;
    }

    public State getState() {
        return mState;
    }

    public Date getReservationBeginDate() {
        return mReservationBeginDate;
    }

    public TextBook getReservationTextBook() {
        return mReservationTextBook;
    }

    public boolean canCancelReservation() {
        return mCanCancel;
    }

    public boolean canChangeTextBook() {
        return mCanChangeTextBook;
    }

    public ReservationState getReservationState() {
        return mReservationState;
    }

    public int getReservationId() {
        return mReservationId;
    }

    public String getReservationLessonId() {
        return mReservationLessonId;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public int getRanking() {
        return mRanking;
    }

    public int getReservationCount() {
        return mReservationCount;
    }

    public int getLessonNowCount() {
        return mLessonNowCount;
    }

    public int getSelfLessonCount() {
        return mSelfLessonCount;
    }

    public int getThisMonthReservationCount() {
        return mThisMonthReservationCount;
    }

    public int getThisMonthReservationCancelRate() {
        return mThisMonthReservationCancelRate;
    }

    public int getLastMonthReservationCount() {
        return mLastMonthReservationCount;
    }

    public int getLastMonthReservationCancelRate() {
        return mLastMonthReservationCancelRate;
    }

    public int getLastLessonPast() {
        return mLastLessonPast;
    }

    public boolean isCallanDiscount() {
        return mCallanDiscount;
    }

    /**
     * True for any positive server value, not only for 1.
     */
    public boolean isLastLessonLoading() {
        return mLastLessonLoading > 0;
    }

    public boolean isBeginner() {
        return mIsBeginner;
    }

    public boolean isNativeSpeaker() {
        return mIsNativeSpeaker;
    }

    public boolean isSuitableForChildren() {
        return mIsSuitableForChildren;
    }

    public boolean canNativeNowLesson() {
        return mCanNativeNowLesson;
    }

    // ユーティリティ
    // 講師一覧
    public String getLessonDetailText(Context context) {
        return context.getString(R.string.teacher_list_cell_detail, getRatingString(context), mLessonCount);
    }

    // ランキング [星] / [レッスン数] / [予約数]
    public String getLessonRankingDetailText(Context context) {
        return context.getString(R.string.ranking_detail, getRatingString(context), mLessonCount, mReservationCount);
    }

    // レッスン数表記
    public String getLessonCountText(Context context) {
        return context.getString(R.string.teacher_list_cell_lesson_count, mLessonCount);
    }

    public ButtonState getButtonState() {
        return mButtonState;
    }

    public void setButtonState(ButtonState state) {
        mButtonState = state;
    }

    public int getNationalityId() {
        return mNationality;
    }

    public int getResidenceId() {
        return mResidence;
    }

    public String getNationalityImageUrl(){
         return mNationalityImageUrl;
    }

    public String getResidencyImageUrl()
    {
        return mResidenceImageUrl;
    }

    public String getNationalityName() {
        return mNationalityName;
    }

    public String getResidencyName() {
        return mResidenceName;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public int getAge() {
        return mAge;
    }

    public String getTeacherHistory() {
        return mTeacherHistory;
    }

    public boolean isBlocked() {
        return mIsBlocked;
    }

    public boolean isAvatar() {
        return mAvatarFlag;
    }

    public int getAvatarType() {
        return mAvatarType;
    }

    public int getAvatarId() {
        return mAvatarId;
    }

    public void setAvatarChildId(int id) {
        mAvatarChildId = id;
    }

    public int getAvatarChildId() {
        return mAvatarChildId;
    }

    /**
     * Only the two online states and counseling standby allow a lesson. Every other state, and a
     * null button state, gives false.
     */
    public boolean canLesson() {
        return mButtonState == ButtonState.STANDBY
                || mButtonState == ButtonState.RESERVED
                || mButtonState == ButtonState.STANDBY_COUNSELING;
    }

    /**
     * Switching on a null state throws NullPointerException, so this needs a teacher parsed from
     * list, detail or ranking data, or one given setState. STANDBY and RESERVED share the online
     * icon, and OFFLINE falls to the default.
     */
    public int getStateIconResId() {
        switch (mState) {
            case STANDBY:
                return R.drawable.state_icon_online;
            case PREPARING:
                return R.drawable.state_icon_prepare;
            case LESSON:
                return R.drawable.state_icon_lesson;
            case RESERVED:
                return R.drawable.state_icon_online;
            default:
                return R.drawable.state_icon_offline;
        }
    }

    /**
     * Locale.JAPAN matches only language ja with country JP, so a device set to ja without a
     * region gets the untranslated message. A null English name also selects the translated text.
     */
    public String getMessageAtDeviceLocale() {
        if (Locale.getDefault().equals(Locale.JAPAN) || mEnglishName == null) {
            return mTranslateMessage;
        } else {
            return mMessage;
        }
    }

    public String getStaffMessageAtDeviceLocale() {
        if (Locale.getDefault().equals(Locale.JAPAN) || mEnglishName == null) {
            return mTranslateStaffMessage;
        } else {
            return mStaffMessage;
        }
    }

    public boolean isShowingTranslateMessage() {
        return mIsShowingTranslateMessage;
    }

    public void setIsShowingTranslateMessage(boolean isShowingTranslateMessage) {
        mIsShowingTranslateMessage = isShowingTranslateMessage;
    }

    /**
     * Rejects null, empty and the literal text "null", so only a real tag counts as a video.
     */
    public boolean hasVideo() {
        return mYoutubeTag != null && !mYoutubeTag.equals("") && !mYoutubeTag.equals("null");
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public void setHidden(boolean hidden) {
        mIsHidden = hidden;
    }

    public boolean isRequestSubstitute() {
        return mIsRequestSubstitute;
    }

    public void setRequestSubtitute(boolean request) {
        mIsRequestSubstitute = request;
    }

    public boolean isSubstituteTeacher() {
        return mIsSubstituteTeacher;
    }

    public void setIsSubstituteTeacher(boolean isSubstituteTeacher) {
        mIsSubstituteTeacher = isSubstituteTeacher;
    }

    public boolean isShowCancellationAlert() {
        return mIsShowCancellationAlert;
    }

    public void setIsShowCancellationAlert(boolean showAlert) {
        mIsShowCancellationAlert = showAlert;
    }

    public int getCallanCoin(){
        return mCallanCoin;
    }

    public void setCallanCoin(int coin) {
        mCallanCoin = coin;
    }

    public int getSapuriLessonCount() {
        return mSapuriLessonCount;
    }

    public boolean isDisableTeacher() {
        return mIsDisableTeacher;
    }

    public boolean isDisableTextbook() {
        return mIsDisableTextbook;
    }

    /**
     * Constant order matters: fromId maps server ids by position.
     */
    public enum State {
        STANDBY,
        PREPARING,
        LESSON,
        OFFLINE,
        RESERVED;

        /**
         * Server ids start at 1, so id 1 is STANDBY and id 5 is RESERVED. Id 0 also maps to
         * STANDBY, while negative ids or ids above 5 throw ArrayIndexOutOfBoundsException.
         */
        public static State fromId(int id) {
            return values()[id != 0 ? id - 1 : 0];
        }
    }

    /**
     * ボタン状態
     */
    public enum ButtonState {
        LOADING,
        NO_SIGN_IN,
        STANDBY,
        RESERVED,
        PREPARING,
        LESSON,
        OFFLINE,
        NEED_SMS_AUTH,
        CHANGE_TEXTBOOK,
        OTHER_DEVICE,
        PROSESSING_LAST_LESSON,
        STANDBY_COUNSELING,
        FREE_USER_NO_TRIAL,
        FREE_USER_HAVE_TRIAL,
        LESSON_OTHER_TEACHER,
        ONLY_RESERVATION,
        ERROR;

        /**
         * Ids map to ordinals directly from 0, so 0 is LOADING and 16 is ERROR. Any other value
         * throws ArrayIndexOutOfBoundsException, and reordering constants changes the meaning of
         * every id.
         */
        public static ButtonState fromId(int id) {
            return values()[id];
        }

        /**
         * OFFLINE, LOADING, ONLY_RESERVATION and ERROR all fall to the default offline icon.
         */
        public int getIconResId() {
            switch (this) {
                case STANDBY:
                    return R.drawable.state_icon_online;
                case PREPARING:
                    return R.drawable.state_icon_prepare;
                case LESSON:
                    return R.drawable.state_icon_lesson;
                case RESERVED:
                    return R.drawable.state_icon_online;
                case NO_SIGN_IN:
                    return R.drawable.state_icon_prepare;
                case STANDBY_COUNSELING:
                    return R.drawable.state_icon_online;
                case FREE_USER_NO_TRIAL:
                case FREE_USER_HAVE_TRIAL:
                    return R.drawable.state_icon_prepare;
                case NEED_SMS_AUTH:
                    return R.drawable.state_icon_prepare;
                case CHANGE_TEXTBOOK:
                    return R.drawable.state_icon_prepare;
                case OTHER_DEVICE:
                    return R.drawable.state_icon_prepare;
                case PROSESSING_LAST_LESSON:
                    return R.drawable.state_icon_lesson;
                case LESSON_OTHER_TEACHER:
                    return R.drawable.state_icon_lesson;
                default:
                    return R.drawable.state_icon_offline;
            }
        }

        /**
         * Each constant has a case, so the 0 fallback is reached only by a constant added without
         * one.
         */
        public int getButtonResId() {
            switch (this) {
                case STANDBY:
                    return R.drawable.button_state_online;
                case RESERVED:
                    return R.drawable.button_state_online;
                case PREPARING:
                    return R.drawable.button_state_prepare;
                case LESSON:
                    return R.drawable.button_state_lesson;
                case PROSESSING_LAST_LESSON:
                    return R.drawable.button_state_lesson;
                case NO_SIGN_IN:
                    return R.drawable.button_common_orange;
                case STANDBY_COUNSELING:
                    return R.drawable.button_state_online;
                case FREE_USER_NO_TRIAL:
                case FREE_USER_HAVE_TRIAL:
                    // The free-user drawable, the text colour in getButtonTextColorResId and
                    // isEnabled all depend on canUsePurchase. Change them together so an orange
                    // button is never disabled.
                    return NetworkHelper.canUsePurchase() ? R.drawable.button_common_orange : R.drawable.button_common_white_grayborder;
                case NEED_SMS_AUTH:
                case ONLY_RESERVATION:
                    return R.drawable.button_common_orange;
                case CHANGE_TEXTBOOK:
                    return R.drawable.button_common_white;
                case OTHER_DEVICE:
                    return R.drawable.button_common_white;
                case LESSON_OTHER_TEACHER:
                    return R.drawable.button_common_white;
                case OFFLINE:
                    return R.drawable.button_common_gray;
                case LOADING:
                case ERROR:
                    return R.drawable.button_common_white_grayborder;
                default:
                    return 0;
            }
        }

        /**
         * All states not listed use white text, including the orange and online buttons.
         */
        public int getButtonTextColorResId() {
            switch (this) {
                case CHANGE_TEXTBOOK:
                case OTHER_DEVICE:
                case LESSON_OTHER_TEACHER:
                    return R.color.text_button_blue;
                case FREE_USER_NO_TRIAL:
                case FREE_USER_HAVE_TRIAL:
                    return NetworkHelper.canUsePurchase() ? R.color.text_button_white : R.color.common_gray;
                case ERROR:
                    return R.color.common_gray;
                default:
                    return R.color.text_button_white;
            }
        }

        /**
         * Free-user states are enabled only when purchasing is allowed. LOADING, PREPARING,
         * LESSON, OFFLINE, OTHER_DEVICE, PROSESSING_LAST_LESSON, LESSON_OTHER_TEACHER and ERROR
         * are always disabled.
         */
        public boolean isEnabled() {
            return this == STANDBY || this == RESERVED || this == STANDBY_COUNSELING ||
                    this == NO_SIGN_IN || (this == FREE_USER_NO_TRIAL && NetworkHelper.canUsePurchase()) || (this == FREE_USER_HAVE_TRIAL && NetworkHelper.canUsePurchase())
                    || this == NEED_SMS_AUTH || this == CHANGE_TEXTBOOK || this == ONLY_RESERVATION;
        }

        /**
         * True for the states where the main button cannot start a lesson now, plus STANDBY and
         * CHANGE_TEXTBOOK. It is false for RESERVED, counseling, sign-in, SMS, free-user, loading,
         * error and reservation-only states.
         */
        public boolean isShowReserveButton() {
            return this == STANDBY
                    || this == PREPARING
                    || this == OTHER_DEVICE
                    || this == LESSON
                    || this == OFFLINE
                    || this == PROSESSING_LAST_LESSON
                    || this == LESSON_OTHER_TEACHER
                    || this == CHANGE_TEXTBOOK;
        }
    }

    /**
     * Constant order matters: fromId maps the server's reservation_status by ordinal.
     */
    public enum ReservationState {
        ALL,
        RESERVED,
        BEFORE_1HOUR,
        BEFORE_10MINUTES,
        LESSON_TIME,
        CANCELED,
        DONE;

        /**
         * Id 0 gives ALL and id 6 gives DONE. Any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static ReservationState fromId(int id) {
            return values()[id];
        }

        /**
         * Spinner order differs from enum order: position 0 is RESERVED, 1 is DONE, 2 is CANCELED,
         * and 3 or any other position is ALL.
         */
        public static ReservationState fromSpinnerPosition(int position) {
            switch (position) {
                case 0:
                    return RESERVED;
                case 1:
                    return DONE;
                case 2:
                    return CANCELED;
                case 3:
                default:
                    return ALL;
            }
        }

        /**
         * Covers the three waiting states. LESSON_TIME, CANCELED, DONE and ALL return false.
         */
        public boolean isBeforeStart() {
            return this == RESERVED || this == BEFORE_1HOUR || this == BEFORE_10MINUTES;
        }
    }

    /**
     * createTeacherList uses this to choose both the JSON array and the factory, and stores it on
     * each teacher.
     */
    public enum DataType {
        List,
        Detail,
        Ranking,
        Reservation,
        // 推薦講師
        Recommend,
    }
}
