/*
 * Holds one account's profile, plan and notification settings as parsed from a server JSON object,
 * plus values that profile screens stage for upload. The JSON constructor reads each key with a
 * fallback and maps numeric codes through AccountType.fromId and CorporateType.fromId. It ends by
 * calling setItemShowFlag with the parsed currency, which rewrites a static bit mask shared by
 * every instance. Derived checks such as canCoinRefill, canReportTeacher and
 * isReservationAccountsReceivable combine the account type, corporate type, coin balance and
 * payment-failure flag. The no-argument constructor starts as REGISTER with no country chosen and
 * leaves the shared mask untouched.
 */
package com.alnotra.alnotra.Model;

import android.graphics.Bitmap;

import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;

import java.util.Date;

import org.json.JSONObject;

/**
 * ユーザークラス
 * <p>
 * ユーザーの情報を保持するクラス
 * </p>
 */
public class User {

    /**
     * The first entry, "ja", seeds mLanguageId for users built with the no-argument constructor;
     * the JSON constructor always overwrites it with the server value.
     */
    public static final String SUPPORTED_LANGUAGE[] = {
            "ja", "en", "th", "ko", "sv", "nl", "ms", "no",

            "da", "fi", "sl", "de", "fr", "pl", "tl", "ro",

            "hr", "sr", "pt", "cs", "hu", "el", "sk", "bg",

            "lt", "es", "hi", "zh-tw", "ar", "it", "ru", "vi",
            "uk", "ka", "zh-cn", "ur", "sq", "am", "si", "bn",
            "fa", "tr", "az", "kk", "my", "ps", "km", "uz"
    };

    /**
     * Static, so one value serves the whole process: the User most recently built from JSON, or
     * the latest direct setItemShowFlag call, decides it for every caller of getItemShowFlag.
     */
    private static int sItemShowFlag = 0;  // 通貨別の項目表示フラグ

    /**
     * Marks a nationality or residence as not chosen; the no-argument constructor and the JSON
     * fallbacks for nationality_id and residence_id both use it.
     */
    public static final int COUNTRY_ID_UNSELECTED = -1;

    /**
     * Each flag occupies its own bit, so a single feature is tested with (getItemShowFlag() &
     * flag) != 0.
     */
    public static final int ITEM_SHOW_FLAG_FAMILY_PLAN = 0x00001;
    public static final int ITEM_SHOW_FLAG_USEFUL_PHRASE = 0x00002;
    public static final int ITEM_SHOW_FLAG_TEXTBOOK_PURCHASE = 0x00004;
    public static final int ITEM_SHOW_FLAG_GUIDE_VIDEO = 0x00008;
    public static final int ITEM_SHOW_FLAG_COIN_PURCHASE = 0x00010;
    public static final int ITEM_SHOW_FLAG_FACEBOOK = 0x00020;
    public static final int ITEM_SHOW_FLAG_VERSANT_TIN = 0x00040;
    public static final int ITEM_SHOW_WALKTHROUGH_DIALOG = 0x00080;
    public static final int ITEM_SHOW_FLAG_LINE = 0x00200;
    public static final int ITEM_SHOW_FLAG_GOOGLE = 0x00100;
    public static final int ITEM_SHOW_FLAG_CURATION = 0x00400;

    /**
     * Because no two flags share a bit, adding them gives the same result as OR-ing them: 0x001
     * through 0x400 sum to 0x7FF (2047).
     */
    public static final int ITEM_SHOW_FLAG_ALL = ITEM_SHOW_FLAG_FAMILY_PLAN
            + ITEM_SHOW_FLAG_USEFUL_PHRASE + ITEM_SHOW_FLAG_TEXTBOOK_PURCHASE
            + ITEM_SHOW_FLAG_GUIDE_VIDEO + ITEM_SHOW_FLAG_COIN_PURCHASE
            + ITEM_SHOW_FLAG_FACEBOOK + ITEM_SHOW_FLAG_VERSANT_TIN
            + ITEM_SHOW_WALKTHROUGH_DIALOG + ITEM_SHOW_FLAG_GOOGLE
            + ITEM_SHOW_FLAG_LINE
            + ITEM_SHOW_FLAG_CURATION;

    public static int getItemShowFlag() {
        return sItemShowFlag;
    }
    
    /**
     * Chooses the mask by exact, case-sensitive match on the currency code. JPY turns every flag
     * on. The listed currencies get only the Facebook, Google and LINE bits (0x020 + 0x100 + 0x200
     * = 0x320). Any other code, including the constructor's fallback "XXX", clears the mask to 0.
     */
    public static void setItemShowFlag(String currencyId) {

        switch (currencyId) {
            case "JPY":
                // 円なのですべて表示
                sItemShowFlag = ITEM_SHOW_FLAG_ALL;
                break;
            case "USD":   //アメリカ
            case "THB":   //タイ
            case "TWD":   //台湾
            case "HKD":   //香港
            case "CNY":   //中国
            case "KRW":   //韓国
            case "MXN":   //メキシコ
            case "VND":   //ベトナム
            case "IDR":   //インドネシア
            case "RUB":   //ロシア
            case "EUR":   //ヨーロッパ
                // SNS連携の項目のみ表示する
                sItemShowFlag = ITEM_SHOW_FLAG_FACEBOOK + ITEM_SHOW_FLAG_GOOGLE
                        + ITEM_SHOW_FLAG_LINE;
                break;
            default:
                // 上記以外の通貨では何も表示しない
                sItemShowFlag = 0;
        }
    }

    public static int getCountryIdUnselected() {
        return COUNTRY_ID_UNSELECTED;
    }

    // ユーザー情報
    private int mUserId;                                // ユーザーID
    private AccountType mAccountType;                   // アカウント種別
    private Date mExpirationDate;                       // 無料体験期限
    private String mPremiumPlanRegistrationUrl;         // プレミアムプラン登録URL
    private Date mBirthDay;                             // 誕生日
    private int mCoin;                                  // コイン
    private String mEmail;                              // メールアドレス
    private Gender mGender;                             // 性別
    private Date mNextChargeDate;                       // 次回更新日
    private String mNickName;                           // ニックネーム
    /**
     * Kept as the raw server string; no date parsing is done on it here.
     */
    private String mNicknameNextChangeDate;             // 次回のニックネームを変更する日時
    private String mIconImageUrl;                       // プロフィール画像URL
    private String mLanguageId = SUPPORTED_LANGUAGE[0]; // 受講進行中言語ID
    private boolean mMailMagazineFlag;                  // メールマガジン受信フラグ
    private boolean mReservationNoticeFlag;             // 予約通知受信フラグ
    private boolean mCancelNoticeFlag;                  // キャンセル通知受信フラグ
    /**
     * Falls back to -1 when the key is absent, so a missing count can be told apart from zero
     * lessons left.
     */
    private int mRemainingLessonCount;                  // 残りの無料体験期限のレッスン受講回数
    private int mTimezoneId;                            //タイムゾーン
    private String mPlanType;                           // プラン種別
    /**
     * Raw settlement_company code, -1 when absent; isOldPaymentMethod tests it against 0, 3 and 4.
     */
    private int mPaymentMethod;                         // 決済方法
    private String mFailDate;                           // 決済失敗日
    private String mFailPrice;                          // 決済失敗金額
    private boolean mFailFlag;                          // 決済失敗フラグ
    /**
     * Defaults to true when the server omits can_reserve_with_0coin.
     */
    private boolean mCanReserveNoCoin;                  // コイン0でも予約可能か
    private boolean mCanCoinPurchase;                   // コインチケット購入許可フラグ
    private boolean mHasChild;                          // 子アカウントの有無
    private boolean mIsDoubleCheck = false;             // ダブルチェックフラグ
    /**
     * Falls back to "XXX" when absent, which setItemShowFlag maps to an empty mask.
     */
    private String mCurrencyId;                         // 通貨単位のID
    private String mCurrencyName;                       // 通貨単位名
    private boolean mIsForceLogOut;                     // このアカウントからの強制ログアウトフラグ
    private boolean mIsCoinRefilled;                    // コインを再付与されたかどうか
    private boolean mIsCorporateMaxLessonReached = false; // CPのLimitedで最大受講回数を超えたかどうか
    /**
     * Defaults to true when the server omits is_with_password.
     */
    private boolean msIsWithPassword = false;           // SNS連携ログインでパスワードを作成したかどうか
    private boolean mIsFirstLesson = false;             // 初レッスン実施前かどうか
    /**
     * Set from corporate_type by the JSON constructor; the no-argument constructor does not assign
     * it, so it stays null until setCorporateType is called.
     */
    private CorporateType mCorporateType;               // 法人契約種別

    // プロフィール公開設定
    private int mNationality;                           // 国籍ID
    private int mResidence;                             // 在住国ID
    private boolean mGenderShowFlag;                    // 性別公開範囲
    private boolean mBirthDayShowFlag;                  // 誕生日公開範囲
    private boolean mNationalityShowFlag;               // 国籍公開範囲
    private boolean mResidenceShowFlag;                 // 在住国公開範囲

    // マイページ登録用変数
    private String mPassword;                           // マイページ用パスワード変更
    /**
     * Staged by profile editing screens together with mPassword; neither is ever filled from JSON.
     */
    private Bitmap mUploadImage;                        // マイページ用変数アップロード画像
    /**
     * Created on the first addEnvCheckValues call; until then getUserEnvCheckValues hands out a
     * fresh empty object each time.
     */
    private JSONObject mUserEnvCheckValues = null;

    // さぷりコイン獲得変数
    private int mSapuriCoin = 0;                        // さぷりコイン獲得数
    private int mSapuriLessonCount = 0;                 // さぷりレッスン回数
    /**
     * Turned on only when the server response contains a sapuri_coin_show object.
     */
    private boolean mIsShowSapuriCoinDialog = false;    // さぷりコイン獲得ダイアログを表示するかどうか


    /**
     * アカウント種別
     */
    public enum AccountType {
        /**
         * Each constant carries the server's account_status code. For 0 through 30 the code equals
         * the constant's position, which fromId relies on. REGISTER (-1) marks a
         * not-yet-registered user and ERROR (-2) is what fromId returns for unknown codes; both
         * must stay last.
         */
        FREE_NEW(0), FREE_OLD(1), FREE_ERROR(2), PREMIUM(3), PREMIUM_TRIAL(4), APP_PLAN(5),
        APP_PLAN_TRIAL(6), FAMILY_PLAN(7), COMPANY_STANDARD(8),
        COMPANY_PREMIUM(9), COMPANY_LIMITED(10), WITHDRAWN(11), SPECIAL_COMPLIMENTARY(12),
        FAMILY_PLAN_TRIAL(13), COMPANY_LIGHT(14), COMPANY_LIGHT_INDIVIDUAL(15),
        COMPANY_LIGHT_IND_FAILED_SETTLEMENT(16), STUDY_SAPURI_BIZ_PLAN_PAID(17), STUDY_SAPURI_BIZ_PLAN_FREE(18),
        STUDY_SAPURI_EVERYDAY_PLAN_PAID(19), STUDY_SAPURI_EVERYDAY_PLAN_FREE(20),
        COMPANY_STANDARD_INDIVIDUAL(21), COMPANY_PREMIUM_INDIVIDUAL(22), COMPANY_STANDARD_CARD(23),
        COMPANY_PREMIUM_CARD(24), COMPANY_LIGHT_CARD(25),
        COMPANY_STANDARD_IND_FAILED_SETTLEMENT(26), COMPANY_PREMIUM_IND_FAILED_SETTLEMENT(27),
        COMPANY_STANDARD_CARD_FAILED_SETTLEMENT(28), COMPANY_PREMIUM_CARD_FAILED_SETTLEMENT(29),
        COMPANY_LIGHT_CARD_FAILED_SETTLEMENT(30),
        REGISTER(-1), ERROR(-2);

        private final int mIndex;

        AccountType(int index) {
            mIndex = index;
        }

        /**
         * Indexes values() by the id itself, so the first 31 constants must stay declared in code
         * order. With 33 constants, length - 3 is 30, and any id above 30 returns the last
         * constant, ERROR. For example, fromId(31) gives ERROR and fromId(5) gives APP_PLAN. A
         * missing account_status reads as 0 and gives FREE_NEW.
         */
        public static AccountType fromId(int id) {
            // 未知のIDはERRORとして扱う
            if (id > values().length - 3) {
                return values()[values().length - 1];
            } else {
                return values()[id];
            }
        }

        /**
         * FREE_ERROR counts as free here and also as a failed settlement in isFailedSettlement.
         */
        public boolean isFree() {

            return this == FREE_NEW || this == FREE_OLD || this == FREE_ERROR;
        }

        /**
         * Only the three *_TRIAL constants count; the Sapuri free plans are not trials here.
         */
        public boolean isTrial() {

            return this == PREMIUM_TRIAL || this == APP_PLAN_TRIAL || this == FAMILY_PLAN_TRIAL;
        }

        /**
         * Covers all sixteen COMPANY_* constants, including the individual, card and
         * failed-settlement variants; COMPANY_LIMITED counts here even though isCompanyLimited
         * also tests it alone.
         */
        public boolean isCompanyPlan() {

            return this == COMPANY_STANDARD || this == COMPANY_PREMIUM || this == COMPANY_LIMITED
                    || this == COMPANY_LIGHT || this == COMPANY_LIGHT_INDIVIDUAL
                    || this == COMPANY_LIGHT_IND_FAILED_SETTLEMENT || this == COMPANY_STANDARD_INDIVIDUAL
                    || this == COMPANY_PREMIUM_INDIVIDUAL || this == COMPANY_STANDARD_CARD
                    || this == COMPANY_PREMIUM_CARD || this == COMPANY_LIGHT_CARD
                    || this == COMPANY_STANDARD_IND_FAILED_SETTLEMENT || this == COMPANY_PREMIUM_IND_FAILED_SETTLEMENT
                    || this == COMPANY_STANDARD_CARD_FAILED_SETTLEMENT
                    || this == COMPANY_PREMIUM_CARD_FAILED_SETTLEMENT
                    || this == COMPANY_LIGHT_CARD_FAILED_SETTLEMENT;
        }

        /**
         * True for PREMIUM, PREMIUM_TRIAL and FAMILY_PLAN only; FAMILY_PLAN_TRIAL and the APP_PLAN
         * types are excluded.
         */
        public boolean isArrowedPurchasePlan() {

            return this == PREMIUM || this == PREMIUM_TRIAL || this == FAMILY_PLAN;
        }

        /**
         * Returns the server code, not the ordinal; the two agree for every constant except
         * REGISTER and ERROR.
         */
        public int getIndex() {

            return mIndex;
        }

        public boolean isCompanyLimited() {

            return this == COMPANY_LIMITED;
        }

        /**
         * The plain, individual and individual-failed light plans count; COMPANY_LIGHT_CARD and
         * its failed variant do not.
         */
        public boolean isCompanyLight() {

            return this == COMPANY_LIGHT || this == COMPANY_LIGHT_INDIVIDUAL
                    || this == COMPANY_LIGHT_IND_FAILED_SETTLEMENT;
        }

        /**
         * Only the three *_INDIVIDUAL constants; their IND_FAILED_SETTLEMENT variants are left
         * out.
         */
        public boolean isCompanyIndividual() {

            return this == COMPANY_LIGHT_INDIVIDUAL || this == COMPANY_STANDARD_INDIVIDUAL
                    || this == COMPANY_PREMIUM_INDIVIDUAL;
        }

        public boolean isCompanyLightNotIndividual() {

            return this == COMPANY_LIGHT;
        }

        public boolean isCompanyLightIndFailed() {

            return this == COMPANY_LIGHT_IND_FAILED_SETTLEMENT;
        }

        /**
         * Combines isIndividualFailedSettlement and isCompanyCardFailedSettlement, and adds
         * FREE_ERROR.
         */
        public boolean isFailedSettlement() {

            return this == COMPANY_LIGHT_IND_FAILED_SETTLEMENT
                    || this == COMPANY_STANDARD_IND_FAILED_SETTLEMENT
                    || this == COMPANY_PREMIUM_IND_FAILED_SETTLEMENT || this == FREE_ERROR
                    || this == COMPANY_LIGHT_CARD_FAILED_SETTLEMENT
                    || this == COMPANY_STANDARD_CARD_FAILED_SETTLEMENT
                    || this == COMPANY_PREMIUM_CARD_FAILED_SETTLEMENT;
        }

        public boolean isIndividualFailedSettlement() {

            return this == COMPANY_LIGHT_IND_FAILED_SETTLEMENT
                    || this == COMPANY_STANDARD_IND_FAILED_SETTLEMENT
                    || this == COMPANY_PREMIUM_IND_FAILED_SETTLEMENT;
        }

        public boolean isCompanyCardFailedSettlement() {

            return this == COMPANY_STANDARD_CARD_FAILED_SETTLEMENT
                    || this == COMPANY_PREMIUM_CARD_FAILED_SETTLEMENT
                    || this == COMPANY_LIGHT_CARD_FAILED_SETTLEMENT;
        }

        /**
         * The paid and free variants of both study plans; isSapuriPaid and isSapuriEveryday each
         * split this set of four in half along a different axis.
         */
        public boolean isSapuri() {

            return this == STUDY_SAPURI_BIZ_PLAN_FREE || this == STUDY_SAPURI_BIZ_PLAN_PAID
                    || this == STUDY_SAPURI_EVERYDAY_PLAN_FREE || this == STUDY_SAPURI_EVERYDAY_PLAN_PAID;
        }

        public boolean isSapuriPaid() {

            return this == STUDY_SAPURI_BIZ_PLAN_PAID || this == STUDY_SAPURI_EVERYDAY_PLAN_PAID;
        }

        public boolean isSapuriEveryday() {

            return this == STUDY_SAPURI_EVERYDAY_PLAN_PAID || this == STUDY_SAPURI_EVERYDAY_PLAN_FREE;
        }
    }

    /**
     * Codes 0 to 4 equal the declaration positions, which fromId indexes by.
     */
    public enum CorporateType {
        NOT_CORPORATE(0), STANDARD(1), PREMIUM(2), LIMITED(3), LIGHT(4);

        private final int mIndex;

        CorporateType(int index) {
            this.mIndex = index;
        }

        /**
         * There are five constants, so any id above 4 falls back to NOT_CORPORATE, as does a
         * missing corporate_type, which reads as 0.
         */
        public static CorporateType fromId(int id) {
            if (id > values().length - 1) {
                return values()[0];
            } else {
                return values()[id];
            }
        }

        public boolean isLightPlan() {

            return this == LIGHT;
        }

        public boolean isStandardPlan() {

            return this == STANDARD;
        }

        public boolean isPremiumPlan() {

            return this == PREMIUM;
        }
    }




    /**
     * Starts a user who has not registered yet: REGISTER type, both countries unselected and
     * UNDEFINED gender. The corporate type stays null and the static item mask is not changed.
     */
    public User() {

        mAccountType = AccountType.REGISTER;
        mNationality = COUNTRY_ID_UNSELECTED;
        mResidence = COUNTRY_ID_UNSELECTED;
        mGender = Gender.UNDEFINED;
    }

    /**
     * Missing keys get optInt's 0, optString's empty string, or the explicit fallback passed in
     * each call. Integer flags become true only when the server sends exactly 1.
     */
    public User(JSONObject userObj) {

        mUserId = userObj.optInt("users_id");
        mNickName = userObj.optString("users_username");
        mNicknameNextChangeDate = userObj.optString("next_change_nickname_date");
        mGender = Gender.fromApi(userObj.optInt("users_gender"));
        // The birthday is parsed with a date-only pattern, while the trial expiry below also
        // includes hours and minutes; both go through AppDateUtils.
        mBirthDay = AppDateUtils.getDateFromString(userObj.optString("users_birthday"), "yyyy-MM-dd");
        mNationality = userObj.optInt("nationality_id", COUNTRY_ID_UNSELECTED);
        mResidence = userObj.optInt("residence_id", COUNTRY_ID_UNSELECTED);
        mGenderShowFlag = userObj.optInt("users_gender_show_flg", 0) == 1;
        mBirthDayShowFlag = userObj.optInt("users_birthday_show_flg", 0) == 1;
        mNationalityShowFlag = userObj.optInt("nationality_show_flg", 0) == 1;
        mResidenceShowFlag = userObj.optInt("residence_show_flg", 0) == 1;
        mIconImageUrl = userObj.optString("profile_image");
        mAccountType = AccountType.fromId(userObj.optInt("account_status"));
        mExpirationDate = AppDateUtils.getDateFromString(userObj.optString("complimentary_plan_expiry_date"),
                "yyyy-MM-dd HH:mm");
        mRemainingLessonCount = userObj.optInt("complimentary_plan_lesson_remaining", -1);
        // Passing null as the fallback keeps a missing URL null, which isExpiredComplimentaryPlan
        // treats as not expired.
        mPremiumPlanRegistrationUrl = userObj.optString("complimentary_plan_conversion_url", null);
        mCoin = userObj.optInt("coin");
        mEmail = userObj.optString("users_email");
        // isNull is true both for an absent key and for a JSON null, so mNextChargeDate is parsed
        // only from a real value and stays null otherwise.
        if (!userObj.isNull("next_charge_date")) {
            mNextChargeDate = AppDateUtils.getDateFromString(userObj.optString("next_charge_date"));
        }
        // A fallback of 2 makes a missing notification flag read false, the same as an explicit 0.
        mMailMagazineFlag = userObj.optInt("magazine_flg", 2) == 1;
        mReservationNoticeFlag = userObj.optInt("reservation_mail_flg", 2) == 1;
        mCancelNoticeFlag = userObj.optInt("reservation_cancel_mail_flg", 2) == 1;
        mPaymentMethod = userObj.optInt("settlement_company", -1);
        mFailFlag = userObj.optInt("fail_flg", 0) == 1;
        mFailDate = userObj.optString("fail_date");
        mFailPrice = userObj.optString("fail_price");
        mCanReserveNoCoin = userObj.optBoolean("can_reserve_with_0coin", true);
        mCanCoinPurchase = userObj.optInt("can_coin_purchase_flg", 0) == 1;
        mHasChild = userObj.optBoolean("has_child", false);
        mIsDoubleCheck = userObj.optInt("double_check_flg", 0) == 1;
        // Replaces the "ja" default with the server value, which is the empty string when the key
        // is absent.
        mLanguageId = userObj.optString("language");
        mTimezoneId = userObj.optInt("timezone_id", 1);
        mCurrencyId = userObj.optString("currency_id", "XXX");
        mCurrencyName = userObj.optString("currency");
        mIsForceLogOut = userObj.optInt("force_logout_flg", 0) == 1;
        mIsCoinRefilled = userObj.optInt("coin_refill_flg", 0) == 1;
        mIsCorporateMaxLessonReached = userObj.optBoolean("corporate_max_lessons_reached", false);
        mCorporateType = CorporateType.fromId(userObj.optInt("corporate_type"));
        msIsWithPassword = userObj.optBoolean("is_with_password", true);
        mIsFirstLesson = userObj.optInt("first_lesson_flg", 0) == 1;

        // さぷりコインの獲得
        JSONObject sapuriCoinObj = userObj.optJSONObject("sapuri_coin_show");
        // The dialog flag is set whenever the object exists, even if coin_amount and lesson_number
        // both fall back to 0.
        if (sapuriCoinObj != null) {
            mIsShowSapuriCoinDialog = true;
            mSapuriCoin = sapuriCoinObj.optInt("coin_amount", 0);
            mSapuriLessonCount = sapuriCoinObj.optInt("lesson_number", 0);
        }

        // コインの商品
        userObj.optJSONObject("coin_prices");

        // Runs last so the shared mask reflects this user's currency; building any User from JSON
        // changes what every later getItemShowFlag call returns.
        setItemShowFlag(mCurrencyId);
    }

    /**
     * ユーザーID取得
     * 
     * @return id
     */
    public int getUserId() {

        return mUserId;
    }

    /**
     * コイン0でも予約可能か
     *
     * @return true:予約可能, false:予約不可
     */
    public boolean canReserveNoCoin() {

        return mCanReserveNoCoin;
    }

    /**
     * アカウント種別（無料体験中、有料会員、企業会員）
     * 
     * @return
     */
    public AccountType getAccountType() {

        return mAccountType;
    }

    /**
     * 無料体験期限
     * 
     * @return
     */
    public Date getExpirationDate() {

        return mExpirationDate;
    }

    /**
     * プレミアムプランURL
     * 
     * @return
     */
    public String getPremiumPlanRegistrationUrl() {

        return mPremiumPlanRegistrationUrl;
    }

    /**
     * 期限切れかどうかの判断
     * 
     * @return
     */
    public boolean isExpiredComplimentaryPlan() {

        // Counts as expired only when a usable URL is present. null, the literal text "null" and
        // "" all give false. The null check comes first, so the equals and isEmpty calls never run
        // on null.
        return getPremiumPlanRegistrationUrl() != null
                && !getPremiumPlanRegistrationUrl().equals("null")
                && !getPremiumPlanRegistrationUrl().isEmpty();
    }

    /**
     * 残りの無料体験期限のレッスン受講回数
     * 
     * @return
     */
    public int getRemainingLessonCount() {

        return mRemainingLessonCount;
    }

    /**
     * 誕生日
     * 
     * @return
     */
    public Date getBirthDay() {

        return mBirthDay;
    }

    /**
     * コイン
     * 
     * @return
     */
    public int getCoin() {

        return mCoin;
    }

    /**
     * メールアドレス
     * 
     * @return
     */
    public String getEmail() {

        return mEmail;
    }

    /**
     * 性別
     * 
     * @return
     */
    public Gender getGender() {

        return mGender;
    }

    /**
     * 次回更新日
     * 
     * @return
     */
    public Date getNextChargeDate() {

        return mNextChargeDate;
    }

    /**
     * ニックネーム
     * 
     * @return
     */
    public String getNickName() {

        return mNickName;
    }

    /**
     * 次のニックネームの変更日
     * 
     * @return
     */
    public String getNicknameNextChangeDate() {

        return mNicknameNextChangeDate;
    }

    /**
     * プロフィール画像
     * 
     * @return
     */
    public String getIconImageUrl() {

        return mIconImageUrl;
    }

    /**
     * メルマガ受信確認
     * 
     * @return
     */
    public boolean isReceivedMailMagazine() {

        return mMailMagazineFlag;
    }

    /**
     * 予約通知受信確認
     * 
     * @return
     */
    public boolean isReceivedReservationNotification() {

        return mReservationNoticeFlag;
    }

    /**
     * キャンセル通知受信確認
     * 
     * @return
     */
    public boolean isReceivedCancelNotification() {

        return mCancelNoticeFlag;
    }

    /**
     * 予約可能かの判定
     *
     * @return
     */
    public boolean isReservationAccountsReceivable() {

        // True when no payment failure is flagged and the corporate type is STANDARD or PREMIUM.
        // LIGHT, LIMITED and NOT_CORPORATE all give false.
        return !mFailFlag && (mCorporateType.isPremiumPlan() || mCorporateType.isStandardPlan());
    }

    /**
     * 強制ログアウトフラグ
     *
     * @return
     */
    public boolean isForceLogOut() {

        return mIsForceLogOut;

    }

    /**
     * 性別設定
     * 
     * @param gender 性別
     * @param showFlg 表示ステータス
     */
    public void setGender(Gender gender, boolean showFlg) {

        mGender = gender;
        mGenderShowFlag = showFlg;
    }

    /**
     * 誕生日設定
     * 
     * @param day 生年月日
     * @param showFlg 表示ステータス
     */
    public void setBirthDay(Date day, boolean showFlg) {

        mBirthDay = day;
        mBirthDayShowFlag = showFlg;
    }

    /**
     * メールアドレス変更設定
     * 
     * @param mail 新たなメールアドレス
     */
    public void setEmail(String mail) {

        mEmail = mail;
    }

    /**
     * プロフィール画像変更設定
     * 
     * @param url 画像のURL
     */
    public void setIconImageUrl(String url) {

        mIconImageUrl = url;
    }

    /**
     * メルマガ受信設定
     * 
     * @param isReceived 受信するか否か
     */
    public void setReceivedMailMagazine(boolean isReceived) {

        mMailMagazineFlag = isReceived;
    }

    /**
     * 予約通知受信設定
     * 
     * @param isReceived 受信するか否か
     */
    public void setReceivedReservationNotification(boolean isReceived) {

        mReservationNoticeFlag = isReceived;
    }

    /**
     * キャンセル通知受信設定
     * 
     * @param isReceived 受信するか否か
     */
    public void setReceivedCancelNotification(boolean isReceived) {

        mCancelNoticeFlag = isReceived;
    }

    /**
     * プランの種別取得
     * 
     * @return プラン種別
     */
    public String getPlanType() {

        return mPlanType;
    }

    /**
     * プランの種別設定
     * 
     * @param planType 種別
     */
    public void setPlanType(String planType) {

        mPlanType = planType;
    }

    /**
     * 決済方法
     * 
     * @return
     */
    public int getPaymentMethod() {
        return mPaymentMethod;
    }

    /**
     * 古い決済方法か否かチェック
     *
     * @return
     */
    public boolean isOldPaymentMethod() {

        // Only the raw codes 0, 3 and 4 count; the -1 fallback for a missing settlement_company
        // gives false.
        return mPaymentMethod == 0 || mPaymentMethod == 3 || mPaymentMethod == 4;
    }

    /**
     * 決済エラーであること
     * 
     * @return
     */
    public boolean isFailedPayment() {
        return mFailFlag;
    }

    /**
     * 決済エラーがあることを設定
     * 
     * @param failFlag
     */
    public void setFailedPaymentFlag(boolean failFlag) {
        mFailFlag = failFlag;
    }

    /**
     * 決済エラー日
     * 
     * @return
     */
    public String getFailDate() {
        return mFailDate;
    }

    /**
     * 決済エラーの価格
     * 
     * @return
     */
    public String getFailPrice() {
        return mFailPrice;
    }

    /**
     * 子アカウントが存在する
     * 
     * @return
     */
    public boolean hasChild() {
        return mHasChild;
    }

    /**
     * 受講言語
     * 
     * @return
     */
    public String getLanguageId() {
        return mLanguageId;
    }

    public void setLanguageId(String languageId) {
        this.mLanguageId = languageId;
    }

    public int getTimeZoneId() {
        return mTimezoneId;
    }

    public void setTimeZoneId(int timeZoneId) {
        this.mTimezoneId = timeZoneId;
    }

    public String getCurrencyId() {
        return mCurrencyId;
    }

    public String getCurrencyName() {
        return mCurrencyName;
    }

    /**
     * 国籍ID
     * 
     * @return
     */
    public int getNationality() {
        return mNationality;
    }

    /**
     * 在住国ID
     * 
     * @return
     */
    public int getResidence() {
        return mResidence;
    }

    /**
     * 国籍設定
     * 
     * @param nationality
     * @param showFlg
     */
    public void setNationality(int nationality, boolean showFlg) {

        mNationality = nationality;
        mNationalityShowFlag = showFlg;
    }

    /**
     * 在住国設定
     * 
     * @param residence
     * @param showFlg
     */
    public void setResidence(int residence, boolean showFlg) {

        mResidence = residence;
        mResidenceShowFlag = showFlg;
    }

    /**
     * 性別公開範囲
     * 
     * @return
     */
    public boolean isGenderShow() {
        return mGenderShowFlag;
    }

    /**
     * 誕生日公開範囲
     * 
     * @return
     */
    public boolean isBirthDayShow() {
        return mBirthDayShowFlag;
    }

    /**
     * 国籍公開範囲
     * 
     * @return
     */
    public boolean isNationalityShow() {
        return mNationalityShowFlag;
    }

    /**
     * 在住国公開範囲
     * 
     * @return
     */
    public boolean isResidenceShow() {
        return mResidenceShowFlag;
    }

    /**
     * コインチケットの購入許可を確認
     * 
     * @return
     */
    public boolean canCoinPurchase() {
        return mCanCoinPurchase;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public void setUploadImage(Bitmap uploadImage) {
        mUploadImage = uploadImage;
    }

    public Bitmap getUploadImage() {
        return mUploadImage;
    }

    public void setIsCoinRefilled(boolean isCoinRefilled) {
        mIsCoinRefilled = isCoinRefilled;
    }

    public boolean isCoinRefilled() {
        return mIsCoinRefilled;
    }

    // コインを再付与できるかどうか
    public boolean canCoinRefill() {
        // Needs all three conditions. For example, a PREMIUM_TRIAL user with 0 coins who has not
        // been refilled gets true. After setIsCoinRefilled(true), or with 1 coin left, it gives
        // false.
        return mAccountType == AccountType.PREMIUM_TRIAL && !mIsCoinRefilled && mCoin <= 0;
    }

    // アカウントタイプ別のため通報可能かどうかを返すメソッド
    public boolean canReportTeacher() {
        // Rejects the free types (FREE_ERROR included), ERROR, WITHDRAWN and every
        // failed-settlement type; any other type, REGISTER included, passes.
        return !mAccountType.isFree()
                && mAccountType != AccountType.ERROR
                && mAccountType != AccountType.WITHDRAWN
                && !mAccountType.isFailedSettlement();
    }

    // Reproのトラッキング対象かどうか
    public boolean isTrackRepro() {

        // Excludes the three light company types and COMPANY_LIMITED; every other account type,
        // the light card plans included, is tracked.
        return !mAccountType.isCompanyLight() && !mAccountType.isCompanyLimited();
    }

    // CPのLimitedで受講回数が可能回数に達したかどうか
    public boolean isCorporateMaxLessonReached() {

        return mIsCorporateMaxLessonReached;
    }

    public void setIsCorporateMaxLessonReached(boolean isReached) {

        mIsCorporateMaxLessonReached = isReached;
    }

    public CorporateType getCorporateType() {

        return mCorporateType;
    }

    public void setCorporateType(CorporateType corporateType) {

        mCorporateType = corporateType;
    }

    public void setIsWithPassword(boolean isWithPassword) {
        msIsWithPassword = isWithPassword;
    }

    public boolean isDoubleCheckFlag() {
        return mIsDoubleCheck;
    }

    /**
     * @return the mUserEnvCheckValues
     */
    public JSONObject getUserEnvCheckValues() {

        // The empty object returned here is not stored, so edits made to it are lost until
        // addEnvCheckValues has run once.
        if (mUserEnvCheckValues == null) {
            return new JSONObject();
        }

        return mUserEnvCheckValues;
    }

    /**
     * Stores the object from getUserEnvCheckValues first, so the first call creates the map and
     * later calls add to it. putOpt does nothing when name or value is null. Any exception it
     * throws is logged, not rethrown, so the caller is not told the value was dropped.
     */
    public void addEnvCheckValues(String name, Object value) {
        mUserEnvCheckValues = getUserEnvCheckValues();
        try {
            mUserEnvCheckValues.putOpt(name, value);
        } catch (Exception e) {
            DebugLog.e("Error: " + e.getMessage());
        }
    }

    public boolean isWithPassword() {
        return msIsWithPassword;
    }

    public int getSapuriCoin() {
        return mSapuriCoin;
    }

    public int getSapuriLessonCount() {
        return mSapuriLessonCount;
    }

    public void setIsShowSapuriCoinDialog(boolean isShow) {
        mIsShowSapuriCoinDialog = isShow;
    }

    public boolean isShowSapuriCoinDialog() {
        return mIsShowSapuriCoinDialog;
    }

    public boolean isFirstLesson() {
        return mIsFirstLesson;
    }

    public void setIsFirstLesson(boolean isFirstLesson) {
        mIsFirstLesson = isFirstLesson;
    }

}
