/*
 * Holds the signed-in user's profile, study level, recommended textbook, time-zone list and server
 * time in one eagerly created process-wide instance, and keeps that copy in step with the server.
 * Request methods hand a NetworkCallback to NetworkHelper, change cached fields only inside its
 * finish handler, and report a single success flag through the nested Callback interface.
 * requestFetchUser chains three calls in order: the profile, then study data, then, for free or
 * failed-settlement accounts, the app plan. Time-zone helpers compare the fetched list, the user's
 * zone and the device zone, saving last-seen values through PreferencesManager, while the
 * like-teacher lists record favourite changes made on the device.
 */
package com.alnotra.alnotra.DataManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.alnotra.alnotra.Model.AppTimeZone;
import com.alnotra.alnotra.Model.Gender;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.BillingUtils.AppPlanUtils;
import com.alnotra.alnotra.Util.DebugLog;

import io.repro.android.user.UserProfileGender;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class UserDataManager {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same fields; the private constructor keeps this the only instance.
     */
    private static UserDataManager manager = new UserDataManager();
    /**
     * Null until requestFetchUser succeeds, and null again after userLogOut; the update methods
     * other than requestUpdateUser skip the local write when it is null but still report success.
     */
    private User mUser;
    /**
     * Null until requestFetchTimeZone succeeds; the lookup helpers below treat a null list the
     * same as a list with no match.
     */
    private ArrayList<AppTimeZone> mTimeZoneList;
    /**
     * Level from the "level" key; 0 means none, which makes getDiagnosisLevel fall back to
     * mChivoxDiagnosisLevel.
     */
    private int mDiagnosisLevel = 0;
    /**
     * Level from the "diagnosis_total_level" key; read only when mDiagnosisLevel is 0.
     */
    private int mChivoxDiagnosisLevel = 0;
    private TextBookCategory mRecommendedTextbook;
    /**
     * addLikeTeacher and removeLikeTeacher move an id between this list and
     * mRemovedLikeTeacherList; clearLikeTeacherList empties both.
     */
    private ArrayList<Integer> mAddedLikeTeacherList = new ArrayList<>();
    private ArrayList<Integer> mRemovedLikeTeacherList = new ArrayList<>();
    /**
     * Raw text of "current_jp_time" from the time-zone response, or whatever setServerTime last
     * stored; never parsed here.
     */
    private String mServerTime;
    private boolean mIsFirstLogin = false;

    private UserDataManager() {
    }

    public static UserDataManager getInstance() {
        return manager;
    }

    public User getUser() {
        return mUser;
    }

    public ArrayList<AppTimeZone> getTimeZoneList() { return mTimeZoneList; }

    /**
     * Linear search by id that returns the first match, or null when the list is unfetched or
     * holds no such id.
     */
    public AppTimeZone getTimeZoneFromId(int id) {
        if (mTimeZoneList != null) {
            for (AppTimeZone timeZone : mTimeZoneList) {
                if (timeZone.getId() == id) {
                    return timeZone;
                }
            }
        }
        return null;
    }

    /**
     * Matches the device's zone ID (for example "Asia/Tokyo") against each entry's city name with
     * exact, case-sensitive equals; null means the device zone is not in the server list, a case
     * the dialog checks below handle separately.
     */
    public AppTimeZone getTimeZoneFromDevice() {
        String crrTimeZone = TimeZone.getDefault().getID();
        if (mTimeZoneList != null) {
            for (AppTimeZone timeZone : mTimeZoneList) {
                if (timeZone.getCityName().equals(crrTimeZone)) {
                    return timeZone;
                }
            }
        }

        return null;
    }

    /**
     * Returns the zero-based index of the first entry with the id, e.g. ids [5, 9, 12] and 12 give
     * 2; -1 when absent or unfetched, so a caller using it as a list position must check for -1.
     */
    public int getTimeZonePosition(int timeZoneId) {
        if (mTimeZoneList != null) {
            int pos = 0;
            for (AppTimeZone timeZone : mTimeZoneList) {
                if (timeZone.getId() == timeZoneId) {
                    return pos;
                }
                pos++;
            }
        }

        return -1;
    }

    /**
     * An empty list counts as not fetched, so a response with no "timezone" entries reads the same
     * as no response.
     */
    public boolean isFetchedTimeZone() { return (mTimeZoneList != null && !mTimeZoneList.isEmpty()); }

    public boolean isFetchedUser() { return mUser != null; }

    /**
     * Drops the cached user and diagnosis level, clears the app language and wipes WebView
     * cookies.
     */
    public void userLogOut(Activity activity) {
        mUser = null;
        // clearStudyData resets only mDiagnosisLevel; mChivoxDiagnosisLevel and
        // mRecommendedTextbook keep their values, so getDiagnosisLevel can still return the chivox
        // level afterwards.
        clearStudyData();
        AlnoTraApplication.setLanguage(null);

        // From API 21 CookieManager clears and persists on its own; older versions need a
        // CookieSyncManager built from a context, so with a null activity on those versions no
        // cookie is cleared, which is the case when the token-error path below calls this with
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else if (activity != null) {
            // The order startSync, remove, stopSync, sync is what pushes the removal to storage on
            // these older versions.
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity.getApplicationContext());
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    /**
     * Skips the network and reports failure at once when NetworkHelper says no user is logged in;
     * otherwise each path below ends with one call to callback, after the last request in the
     * chain answers.
     */
    public void requestFetchUser(final NetworkHelper helper, final Callback callback) {
        if (!NetworkHelper.isUserLoggedIn()) {
            if (callback != null) {
                callback.finish(false);
            }
            return;
        }

        helper.requestShowUser(new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                // Read before mUser is replaced so the old plan type can be carried over to the
                // new object for free or failed-settlement accounts.
                String originPlanType = null;
                if (mUser != null) {
                    originPlanType = mUser.getPlanType();
                }
                mUser = new User(object);

                final boolean isCheckAppPlan;
                // For free or failed-settlement accounts the old plan type is kept for now and the
                // app plan is fetched after study data; other accounts keep whatever plan type the
                // new User holds and succeed after study data alone.
                if (mUser.getAccountType().isFree() || mUser.getAccountType().isFailedSettlement()) {
                    isCheckAppPlan = true;
                    mUser.setPlanType(originPlanType);
                } else {
                    isCheckAppPlan = false;
                }

                // Language is applied from the profile before study data is requested, so it takes
                // effect even if the later requests fail.
                AlnoTraApplication.setLanguage(mUser.getLanguageId());

                // Study data is requested only after the profile succeeds; its failure reports
                // false even though mUser and the language are already updated.
                helper.requestStudyData(new NetworkCallback() {
                    @Override
                    public void finish(JSONObject object) {
                        setStudyData(object);

                        if (isCheckAppPlan) {
                            helper.checkAppPlanType(null, new NetworkCallback() {
                                @Override
                                public void finish(JSONObject resObject) {
                                    // mUser can become null if userLogOut runs while the earlier
                                    // requests are in flight; then the chain ends in failure
                                    // without touching state.
                                    if (mUser == null) {
                                        if (callback != null) {
                                            callback.finish(false);
                                        }
                                        return;
                                    }

                                    // "application_plan" overwrites the carried-over value;
                                    // success is reported only when the User then returns a
                                    // non-null plan type.
                                    mUser.setPlanType(resObject.optString("application_plan"));
                                    if (callback != null) {
                                        if (mUser.getPlanType() != null) {
                                            callback.finish(true);
                                        } else {
                                            callback.finish(false);
                                        }
                                    }
                                }

                                @Override
                                public void error(String code, String message) {
                                    if (callback != null) {
                                        callback.finish(false);
                                    }
                                }
                            });
                        } else {
                            if (callback != null) {
                                callback.finish(true);
                            }
                        }
                    }

                    @Override
                    public void error(String code, String message) {
                        if (callback != null) {
                            callback.finish(false);
                        }
                    }
                });
            }

            @Override
            public void error(final String code, String message) {
                // An "invalid_api_token" error clears the helper's login, this manager's user and
                // cookies, then lets TextBookDataManager recheck the textbook language; every
                // error, token or not, reports failure.
                if (code.equals("invalid_api_token")) {
                    helper.userLogOut();
                    UserDataManager.getInstance().userLogOut(null);
                    TextBookDataManager.getInstance().checkTextbookLanguage(helper);
                }

                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * Refreshes only the study fields through setStudyData; when no user is logged in it returns
     * without calling callback at all, so a caller waiting on a result receives none.
     */
    public void requestUserStudyData(final NetworkHelper helper, final Callback callback) {
        if (!NetworkHelper.isUserLoggedIn()) {
            return;
        }

        helper.requestStudyData(new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                setStudyData(object);

                if (callback != null) {
                    callback.finish(true);
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * Replaces the whole time-zone list and server time on success and needs no logged-in user; on
     * error both keep their earlier values.
     */
    public void requestFetchTimeZone(NetworkHelper helper, final Callback callback) {
        helper.requestTimeZones(new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                mTimeZoneList = AppTimeZone.createTimeZoneListFromJson(object.optJSONArray("timezone"));
                // optString returns an empty string, not null, when "current_jp_time" is missing,
                // so mServerTime becomes "" in that case.
                mServerTime = object.optString("current_jp_time");

                if (callback != null) {
                    callback.finish(true);
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * Overwrites the value from setStudyData; a later study-data response replaces it again only
     * if it carries the "level" key.
     */
    public void setDiagnosisLevel(int diagnosisLevel) { mDiagnosisLevel = diagnosisLevel; }

    public void setRecommendedTextbook(TextBookCategory textbook) {
        mRecommendedTextbook = textbook;
    }

    /**
     * Partial update: each field changes only when its key is present, so a response without
     * "level" keeps the earlier level, and a present key whose value is not a number stores 0
     * through optInt's default.
     */
    public void setStudyData(JSONObject object) {
        if (object.has("diagnosis_total_level")) {
            mChivoxDiagnosisLevel = object.optInt("diagnosis_total_level", 0);
        }

        if (object.has("level")) {
            mDiagnosisLevel = object.optInt("level", 0);
        }

        JSONObject recommendTextbook = object.optJSONObject("recommended_textbook");
        if (recommendTextbook != null) {
            mRecommendedTextbook = new TextBookCategory(recommendTextbook);
        }
    }

    /**
     * Prefers mDiagnosisLevel and falls back only when it is 0: level 3 with chivox 5 gives 3,
     * level 0 with chivox 5 gives 5, both 0 gives 0.
     */
    public int getDiagnosisLevel() {
        if (mDiagnosisLevel == 0) {
            return mChivoxDiagnosisLevel;
        } else {
            return mDiagnosisLevel;
        }
    }

    public TextBookCategory getRecommendedTextbook() { return mRecommendedTextbook; }

    private void clearStudyData() {
        mDiagnosisLevel = 0;
    }

    /**
     * Saves the account type's enum ordinal, so the stored number depends on the declaration order
     * of User.AccountType; reordering or inserting constants changes what earlier saved values
     * mean. Does nothing without a context or a fetched user.
     */
    public void updateAccountType(Context context) {
        if (context == null || !isFetchedUser()) {
            return;
        }

        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        preferencesManager.setPrevAccountType(mUser.getAccountType().ordinal());
    }

    /**
     * Sends the cached user's email as user ID, plus gender, membership label, coin count and age,
     * to ReproCustom; does nothing before a user is fetched.
     */
    public void updateReproProfile() {
        if (!isFetchedUser()) {
            return;
        }

        ReproCustom.setUserID(mUser.getEmail());

        // Any gender other than MALE or FEMALE is reported as OTHER.
        switch (mUser.getGender()) {
            case MALE:
                ReproCustom.setUserGender(UserProfileGender.MALE);
                break;
            case FEMALE:
                ReproCustom.setUserGender(UserProfileGender.FEMALE);
                break;
            default:
                ReproCustom.setUserGender(UserProfileGender.OTHER);
                break;
        }

        String membership = null;;
        // Maps account types to three labels: free member for the three free types, free period
        // for the two trial types, and registered for everything else, including FAMILY_PLAN_TRIAL
        // and any constant not named here through default.
        switch (mUser.getAccountType()) {
            case FREE_NEW:
            case FREE_OLD:
            case FREE_ERROR:
                membership = "無料会員";
                break;
            case PREMIUM_TRIAL:
            case APP_PLAN_TRIAL:
                membership = "無料期間";
                break;
            case FAMILY_PLAN_TRIAL:
            case FAMILY_PLAN:
            case COMPANY_PREMIUM:
            case COMPANY_STANDARD:
            case COMPANY_LIMITED:
            case SPECIAL_COMPLIMENTARY:
            case PREMIUM:
            default: {
                membership = "登録済み";
                break;
            }
        }
        // The keys are fixed Japanese labels for registration status, coin count and age; changing
        // a key writes to a different profile attribute.
        ReproCustom.setStringUserProfile("会員登録の有無", membership);
        ReproCustom.setIntUserProfile("コイン所持数", mUser.getCoin());
        if (mUser.getBirthDay() != null) {
            // Elapsed milliseconds are divided by 31,536,000,000 (365 × 86,400,000) and truncated
            // by the int cast; new Date(myAge).getTime() gives back myAge unchanged. For a
            // birthday 3,660 days ago: 316,224,000,000 / 31,536,000,000 = 10.03, stored as 10.
            long myAge = AppDateUtils.getCurrentTimeFromDevice().getTime()
                    - mUser.getBirthDay().getTime();
            // 365日を1年として年齢を計算
            ReproCustom.setIntUserProfile("年齢", (int) (new Date(myAge).getTime() / 31536000000L));
        }
    }

    /**
     * On "updated" the passed User object itself becomes mUser, so later edits the caller makes to
     * that object show in the cache; only the image URL is taken from the response. A false or
     * missing "updated" leaves mUser as it was.
     */
    public void requestUpdateUser(final NetworkHelper helper, final User user, final Callback callback) {
        helper.updateUser(user, null, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    mUser = user;
                    mUser.setIconImageUrl(object.optString("profile_image"));
                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * On success only the icon URL in the cached user changes, and success is still reported when
     * no user is cached.
     */
    public void uploadProfileImage(NetworkHelper helper, Bitmap bitmap, final Callback callback) {
        helper.updateUserImage(bitmap, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setIconImageUrl(object.optString("profile_image"));
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * Same shape as the field updates that follow: the new value is copied into mUser only after
     * the server answers with "updated" true; false, a missing key or a network error leave the
     * cache untouched and report failure.
     */
    public void updateNickname(NetworkHelper helper, final String nickName, final Callback callback) {
        helper.updateUserNickname(nickName, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setNickName(nickName);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });

    }

    /**
     * The date and its visibility flag are stored together, just as they were sent in one request.
     */
    public void updateBirthDay(NetworkHelper helper, final Date birthDay, final boolean isShow, final Callback callback) {
        helper.updateUserBirthDay(birthDay, isShow, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setBirthDay(birthDay, isShow);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * Gender and visibility are applied together; updateReproProfile is not called here, so Repro
     * keeps the old gender until it runs again.
     */
    public void updateGender(NetworkHelper helper, final Gender gender, final boolean isShow, final Callback callback) {
        helper.updateUserGender(gender, isShow, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setGender(gender, isShow);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * The nationality id and its visibility flag are passed through unchecked and stored as sent.
     */
    public void updateNationality(NetworkHelper helper, final int nationalityId, final boolean isShow, final Callback callback) {
        helper.updateUserNationality(nationalityId, isShow, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setNationality(nationalityId, isShow);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * Same as updateNationality but for the residence id.
     */
    public void updateResidence(NetworkHelper helper, final int residenceId, final boolean isShow, final Callback callback) {
        helper.updateUserResidence(residenceId, isShow, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setResidence(residenceId, isShow);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * The cached email changes only after success, and updateReproProfile uses that email as the
     * user ID, so the Repro side follows only when it is called again.
     */
    public void updateMailAddress(NetworkHelper helper, final String mailAddress, final Callback callback) {
        helper.updateUserEmail(mailAddress, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setEmail(mailAddress);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * On success the given password is written into the cached User through setPassword.
     */
    public void updatePassword(NetworkHelper helper, final String pass, final Callback callback) {
        helper.updateUserPassword(pass, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setPassword(pass);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * The mail-magazine, reservation-notice and cancel-notice updates share this pattern; each
     * writes only its own boolean in the cached user.
     */
    public void updateMailMagazineFlag(NetworkHelper helper, final boolean flag, final Callback callback) {
        helper.updateUserMailMagazineFlag(flag, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setReceivedMailMagazine(flag);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    public void updateReservationNoticeFlag(NetworkHelper helper, final boolean flag, final Callback callback) {
        helper.updateUserReservationNoticeFlag(flag, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setReceivedReservationNotification(flag);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    public void updateCancelNoticeFlag(NetworkHelper helper, final boolean flag, final Callback callback) {
        helper.updateUserCancelNoticeFlag(flag, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setReceivedCancelNotification(flag);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * The only update here that changes no cached field; the result depends solely on the
     * "updated" value.
     */
    public void updateAdId(NetworkHelper helper, final String adId, final Callback callback) {
        helper.updateUserAdId(adId, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * Changes the cached user's language id but, unlike requestFetchUser, does not call
     * AlnoTraApplication.setLanguage.
     */
    public void updateLanguage(NetworkHelper helper, final String newLanguage, final Callback callback) {
        helper.updateUserLanguage(newLanguage, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setLanguageId(newLanguage);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /**
     * The new id feeds isDifferentTimeZoneFromDevice and isShowChangeTimeZoneDialog, which look
     * the user's zone up by this id.
     */
    public void updateTimeZone(NetworkHelper helper, final int timeZoneId, final Callback callback) {
        helper.updateUserTimeZone(timeZoneId, new NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                if (object.optBoolean("updated")) {
                    if (mUser != null) {
                        mUser.setTimeZoneId(timeZoneId);
                    }

                    if (callback != null) {
                        callback.finish(true);
                    }
                } else {
                    if (callback != null) {
                        callback.finish(false);
                    }
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.finish(false);
                }
            }
        });
    }

    /*
      〜アプリプラン〜
     */
    private String getPlanType() {
        // Without a user or a stored plan type the fixed value "C" is used, so AppPlanUtils always
        // receives a non-null plan type.
        return (mUser == null || mUser.getPlanType() == null) ? "C" : mUser.getPlanType();
    }

    public String getPlanId() {
        return AppPlanUtils.getPlanId(getPlanType());
    }

    public boolean userIsAlreadyUsedFreeTrial() {
        return AppPlanUtils.userIsAlreadyUsedFreeTrial(getPlanType());
    }

    /*
      〜タイムゾーン〜
     */
    public boolean isDifferentTimeZoneFromDevice(Activity activity) {
        // False unless both the zone list and the user are fetched. If the device zone is listed,
        // the answer is true only when the user's zone is also listed with a different id, so an
        // unknown user zone counts as the same. If the device zone is not listed, the saved
        // previous device zone decides: equal to the current ID gives false, different or never
        // saved gives true.
        if (isFetchedTimeZone() && isFetchedUser()) {
            AppTimeZone deviceTimeZone = getTimeZoneFromDevice();
            AppTimeZone userTimeZone = getTimeZoneFromId(mUser.getTimeZoneId());

            if (deviceTimeZone == null) {
                // 端末のタイムゾーンが一覧にない場合は、前回保存した端末のタイムゾーンと比較する
                PreferencesManager preferencesManager = PreferencesManager.getInstance(activity);
                if (preferencesManager.getPrevDeviceTimeZone() != null && preferencesManager.getPrevDeviceTimeZone().equals(TimeZone.getDefault().getID())) {
                    return false;
                } else {
                    return true;
                }
            }

            // ユーザのタイムゾーンと端末のタイムゾーンが違うなら true
            if (userTimeZone != null && deviceTimeZone.getId() != userTimeZone.getId()) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Decides whether to prompt for a time-zone change, treating the saved previous device and
     * user zones as a state already accepted. Returns false when the list or user is missing or
     * the user's zone id is not in the list.
     */
    public boolean isShowChangeTimeZoneDialog(Activity activity) {
        if (isFetchedTimeZone() && isFetchedUser()) {
            PreferencesManager preferencesManager = PreferencesManager.getInstance(activity);
            AppTimeZone deviceTimeZone = getTimeZoneFromDevice();
            AppTimeZone userTimeZone = getTimeZoneFromId(mUser.getTimeZoneId());
            String prevDeviceTimeZone = preferencesManager.getPrevDeviceTimeZone();
            String prevUserTimeZone = preferencesManager.getPrevUserTimeZone();

            if (userTimeZone != null) {
                DebugLog.d("userTimeZone: " + userTimeZone.getCityName() + ", DeviceTimeZone: " + TimeZone.getDefault().getID());
                // With both previous values saved, an unchanged device ID and user city name mean
                // no prompt; otherwise an unlisted device zone prompts, and a listed one prompts
                // only when its id differs from the user's. Example: both saved as "Asia/Tokyo",
                // device now "Europe/London" and listed, user still Tokyo: ids differ, so true.
                if (prevDeviceTimeZone != null && prevUserTimeZone != null) {
                    if (deviceTimeZone == null) {
                        if (prevDeviceTimeZone.equals(TimeZone.getDefault().getID()) && prevUserTimeZone.equals(userTimeZone.getCityName())) {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        if (prevDeviceTimeZone.equals(TimeZone.getDefault().getID()) && prevUserTimeZone.equals(userTimeZone.getCityName())) {
                            return false;
                        }

                        if (deviceTimeZone.getId() == userTimeZone.getId()) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    // 前回値が未保存の場合、端末とユーザのタイムゾーンが一致していれば保存する
                    if (deviceTimeZone == null) {
                        return true;
                    }

                    // Records the device ID and the user's city name, not the ids, since those are
                    // the strings compared above; this is the only write of the previous values in
                    // this method, so it never updates them once saved.
                    if (deviceTimeZone.getId() == userTimeZone.getId()) {
                        preferencesManager.setPrevDeviceTimeZone(TimeZone.getDefault().getID());
                        preferencesManager.setPrevUserTimeZone(userTimeZone.getCityName());
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Receives one boolean per request; callers may pass null to ignore it, and every method here
     * checks for null before calling.
     */
    public interface Callback {
        void finish(boolean isSuccess);
    }

    // お気に入りの先生
    public ArrayList<Integer> getAddedLikeTeacherList() {
        // Returns the live list, not a copy, so a caller's changes alter this manager's state
        // directly.
        return mAddedLikeTeacherList;
    }

    public ArrayList<Integer> getRemovedLikeTeacherList() {
        return mRemovedLikeTeacherList;
    }

    /**
     * An id in the removed list is taken out before being added, so the two lists cancel out; the
     * added list is not checked first, so adding twice stores the id twice.
     * remove(Integer.valueOf(...)) removes the element equal to the id, whereas remove(int) would
     * treat it as an index: with [3, 7] and id 7, remove(7) would throw.
     */
    public void addLikeTeacher(int teacherId) {
        if (mRemovedLikeTeacherList.contains(teacherId)) {
            mRemovedLikeTeacherList.remove(Integer.valueOf(teacherId));
        }
        mAddedLikeTeacherList.add(teacherId);
    }

    /**
     * remove takes out one occurrence only, so an id added twice stays once in the added list
     * while also appearing in the removed list.
     */
    public void removeLikeTeacher(int teacherId) {
        if (mAddedLikeTeacherList.contains(teacherId)) {
            mAddedLikeTeacherList.remove(Integer.valueOf(teacherId));
        }
        mRemovedLikeTeacherList.add(teacherId);
    }

    /**
     * userLogOut does not call this, so the recorded changes survive a log-out until it is called.
     */
    public void clearLikeTeacherList() {
        mAddedLikeTeacherList.clear();
        mRemovedLikeTeacherList.clear();
    }

    public String getServerTime() {
        return mServerTime;
    }

    public void setServerTime(String serverTime) {
        mServerTime = serverTime;
    }

    /**
     * Compares against the single SPECIAL_COMPLIMENTARY type; false when no user is cached.
     */
    public boolean isComplimentaryUser() {
        return getUser() != null && getUser().getAccountType() == User.AccountType.SPECIAL_COMPLIMENTARY;
    }

    /**
     * Delegates to the account type's isSapuri; false when no user is cached.
     */
    public boolean isSapuriUser() {
        return getUser() != null && getUser().getAccountType().isSapuri();
    }

    /**
     * Starts false, changes only through setIsFirstLogin and is not reset by userLogOut.
     */
    public boolean isFirstLogin() {
        return mIsFirstLogin;
    }

    public void setIsFirstLogin(boolean mIsFirstLogin) {
        this.mIsFirstLogin = mIsFirstLogin;
    }

    /**
     * A FREE_NEW user qualifies only with the double-check flag set; FREE_OLD and the premium,
     * family and company types listed qualify unconditionally, while types not listed, such as
     * FREE_ERROR, APP_PLAN_TRIAL and SPECIAL_COMPLIMENTARY, and no user at all give false.
     */
    public boolean canUseChatBot() {
        return getUser() != null &&
                (((getUser().getAccountType() == User.AccountType.FREE_NEW && getUser().isDoubleCheckFlag())
                                || getUser().getAccountType() == User.AccountType.FREE_OLD
                                || getUser().getAccountType() == User.AccountType.PREMIUM
                                || getUser().getAccountType() == User.AccountType.PREMIUM_TRIAL
                                || getUser().getAccountType() == User.AccountType.FAMILY_PLAN
                                || getUser().getAccountType() == User.AccountType.COMPANY_STANDARD
                                || getUser().getAccountType() == User.AccountType.COMPANY_PREMIUM
                                || getUser().getAccountType() == User.AccountType.COMPANY_LIMITED
                                || getUser().getAccountType() == User.AccountType.FAMILY_PLAN_TRIAL
                ));
    }

    /**
     * True only for the exact code "ja"; a null language, as after userLogOut, gives false.
     */
    public boolean isJapaneseLang() {
        return AlnoTraApplication.getLanguage() != null && AlnoTraApplication.getLanguage().equals("ja");
    }
}
