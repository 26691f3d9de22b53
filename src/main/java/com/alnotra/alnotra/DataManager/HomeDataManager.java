/*
 * Caches and supplies the data behind each section of the home screen, keyed by an integer content
 * type from 1 to 13. Callers go through getContentList on the one shared instance. It answers from
 * a cached list, or, when that list is null or a refresh is asked for, dispatches to a fetch
 * method. That method builds the list locally or requests it through NetworkHelper, FetchRssTask
 * or TextBookDataManager. Each fetch stores its result in a field and reports through
 * HomeDataManagerCallback, and most failure paths set the field back to null so a later call
 * fetches again. changeInformation and changeFavorite edit cached entries in place, and the clear
 * methods reset the caches.
 */
package com.alnotra.alnotra.DataManager;

import android.util.Log;

import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Model.HomeContentsData;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.AsyncTask.FetchRssTask;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A private constructor and one static instance mean every screen shares the same lists, so edits
 * made through changeFavorite or changeInformation are seen by every holder of those lists.
 */
public class HomeDataManager {

    /**
     * Created eagerly when the class loads, so the constructor's fixed lists exist before any
     * caller reaches getInstance.
     */
    private static HomeDataManager manager = new HomeDataManager();

    // ホーム画面に表示する講師の最大数
    private static final int SHOW_TEACHER_MAX = 10;

    // 日本人の国籍ID
    private static final int NATIONALITY_ID_JAPAN = 98;

    // データバンク
    private ArrayList<Teacher> mRankingList = null;
    /**
     * Each teacher list stays null until its fetch succeeds; isFetchedData treats null as not
     * fetched, so a failed or cleared list is requested again on the next getContentList call.
     */
    private ArrayList<Teacher> mNativeNowList = null;
    private ArrayList<Teacher> mLessonNowList = null;
    private ArrayList<Teacher> mNativeList = null;
    private ArrayList<Teacher> mJapaneseList = null;
    /**
     * Server-side search_hit_count values, which can exceed the at most ten teachers kept in the
     * matching list, e.g. 250 hits with 10 shown; both clear methods reset them to 0.
     */
    private int mLessonNowCount = 0;
    private int mNativeCount = 0;
    private int mJapaneseCount = 0;
    /**
     * Content lists where null again means not fetched, except for the corporate, speaking-test
     * and sapuri lists, which the constructor fills.
     */
    private ArrayList<HomeContentsData> mBannerList = null;
    private ArrayList<HomeContentsData> mRecommendedList = null;
    private ArrayList<HomeContentsData> mInformationList = null;
    private ArrayList<HomeContentsData> mBlogList = null;
    private ArrayList<HomeContentsData> mCorporateList = null;
    private ArrayList<HomeContentsData> mSapuriList = null;
    private String mPlaylistId;
    /**
     * Video IDs taken from the keys of the home video map held by YouTubeDataManager.
     */
    private ArrayList<String> mStudyVideoList = null;
    private ArrayList<HomeContentsData> mSpeakingTestList = null;

    /**
     * Builds the corporate, speaking-test and sapuri lists once; fetchData has no branch for their
     * types 12, 9 and 13, and neither clear method touches them, so this class never rebuilds or
     * resets them.
     */
    private HomeDataManager() {


        // 法人向けデータ作成
        mCorporateList = new ArrayList<>();
        mCorporateList.add(HomeContentsData.create(R.string.home_for_company, R.drawable.banner_corporation, NetworkHelper.SERVER_BASE + "/corporate"));
        mCorporateList.add(HomeContentsData.create(R.string.home_for_education, R.drawable.banner_education, NetworkHelper.SERVER_BASE + "/school"));

        // スピーキングテスト作成
        mSpeakingTestList = new ArrayList<>();
        mSpeakingTestList.add(HomeContentsData.create(R.string.versant_common_monthly_title, R.drawable.banner_monthly_test, "inner_link_speaking_monthly"));
        mSpeakingTestList.add(HomeContentsData.create(R.string.speaking_training_part_one, R.drawable.speaking_training_home, "inner_link_speaking_training_part1"));
        mSpeakingTestList.add(HomeContentsData.create(R.string.speaking_training_part_two, R.drawable.speaking_training_home, "inner_link_speaking_training_part2"));
        mSpeakingTestList.add(HomeContentsData.create(R.string.speaking_training_part_three, R.drawable.speaking_training_home, "inner_link_speaking_training_part3"));
        mSpeakingTestList.add(HomeContentsData.create(R.string.speaking_training_part_four, R.drawable.speaking_training_home, "inner_link_speaking_training_part4"));

        // サプリアプリ作成
        mSapuriList = new ArrayList<>();
        mSapuriList.add(HomeContentsData.create(R.string.sapuri_banner_item1_title, R.drawable.biz, "link_sapuri_app"));
        mSapuriList.add(HomeContentsData.create(R.string.speaking_training_part_one, R.drawable.speaking_training_business_home, "inner_link_speaking_training_business_part1"));
        mSapuriList.add(HomeContentsData.create(R.string.speaking_training_part_two, R.drawable.speaking_training_business_home, "inner_link_speaking_training_business_part2"));
        mSapuriList.add(HomeContentsData.create(R.string.speaking_training_part_three, R.drawable.speaking_training_business_home, "inner_link_speaking_training_business_part3"));
        mSapuriList.add(HomeContentsData.create(R.string.speaking_training_part_four, R.drawable.speaking_training_business_home, "inner_link_speaking_training_business_part4"));

    }

    /**
     * Returns the same instance on every call, so all cached lists are shared by every caller.
     */
    public static HomeDataManager getInstance() {
        return manager;
    }

    /**
     * サービスに応じたデータを取得する.
     *
     * @param contents_type コンテンツIDを指定する
     * @param refresh       trueの場合は取得済みでも再取得する
     * @param netHelper     NetworkHelperを指定する
     * @param callback      コールバックメソッドを指定する
     */
    public void getContentList(int contents_type, boolean refresh, NetworkHelper netHelper, HomeDataManagerCallback callback) {

        // Three paths: a cached type without refresh is answered synchronously from its field; a
        // cached type with refresh is fetched again without firstLoading; an uncached type calls
        // firstLoading first and then fetches, so a loading state is signalled only on the first
        // load.
        if (isFetchedData(contents_type)) {
            if(refresh) {
                fetchData(contents_type, netHelper, callback);
            }else{
                // 取得済みのデータをcallbackで返す
                switch (contents_type) {
                    case 1:                     // バナー取得
                        callback.getContentList(mBannerList);
                        break;
                    case 2:                     // ランキング取得(ホーム画面)
                        callback.getTeacherList(mRankingList);
                        // The ranking section always reports a count of 0, the same value
                        // fetchRankingData sends on success.
                        callback.getSearchCount(0);
                        break;
                    // Type 3 sends no count, matching fetchNativeNowTeacher.
                    case 3:                     // すぐにレッスン可能なネイティブ取得
                        callback.getTeacherList(mNativeNowList);
                        break;
                    case 4:                     // レッスン可能講師取得
                        callback.getTeacherList(mLessonNowList);
                        callback.getSearchCount(mLessonNowCount);
                        break;
                    case 5:                     // ネイティブ講師取得
                        callback.getTeacherList(mNativeList);
                        callback.getSearchCount(mNativeCount);
                        break;
                    case 6:                     // 日本人講師取得
                        callback.getTeacherList(mJapaneseList);
                        callback.getSearchCount(mJapaneseCount);
                        break;
                    case 7:                     // オススメアクティビティ
                        callback.getContentList(mRecommendedList);
                        break;
                    case 8:                     // お得なキャンペーン取得
                        callback.getContentList(mInformationList);
                        break;
                    // Types 9 and 12 have no case in isFetchedData, which therefore returns true,
                    // so they are always served from the constructor lists.
                    case 9:                     // スピーキングテスト取得
                        callback.getContentList(mSpeakingTestList);
                        break;
                    case 10:                    // オススメ動画取得
                        callback.getVideoList(mStudyVideoList);
                        break;
                    case 11:                    // ブログ取得
                        callback.getContentList(mBlogList);
                        break;
                    case 12:                    // 法人向けボタン
                        callback.getContentList(mCorporateList);
                        break;
                    case 13:
                        callback.getContentList(mSapuriList);
                    default:
                        break;
                }
            }
        } else {
            callback.firstLoading();
            fetchData(contents_type, netHelper, callback);
        }
    }

    /**
     * Homeの各データの取得済み確認メソッド.
     * スピーキングテストと法人向けのコンテンツ判定は省略
     *
     * @param contents_type 取得が必要なデータのタイプを指定する
     * @return boolean 取得済みならtrue、未取得ならfalseで返す
     */
    private boolean isFetchedData(int contents_type) {

        // Starts true so that any type without a case, such as 9, 12 or an unknown number, counts
        // as fetched and goes to the cache switch instead of triggering a fetch.
        boolean result = true;

        switch (contents_type) {
            case 1:               // バナー
                if (mBannerList == null) result = false;
                break;
            case 2:               // ランキング(ホーム画面)
                if (mRankingList == null) result = false;
                break;
            case 3:               // すぐにレッスン可能なネイティブ
                if (mNativeNowList == null) result = false;
                break;
            case 4:               // レッスン可能講師
                if (mLessonNowList == null) result = false;
                break;
            case 5:               // ネイティブカテゴリー
                if (mNativeList == null) result = false;
                break;
            case 6:               // 日本人カテゴリー
                if (mJapaneseList == null) result = false;
                break;
            case 7:               // オススメアクティビティ
                if (mRecommendedList == null) result = false;
                break;
            case 8:               // お得なキャンペーン
                if (mInformationList == null) result = false;
                break;
            case 10:              // オススメ動画取得
                if (mStudyVideoList == null) result = false;
                break;
            case 11:              // ブログ
                if (mBlogList == null) result = false;
                break;
            // mSapuriList is set in the constructor and never reset, so type 13 always reports
            // fetched.
            case 13:
                if(mSapuriList == null) result = false;
                break;
            default:
                //結果が必須ではないコンテンツの場合は、デフォルトをtrueにする
                break;
        }
        return result;
    }

    /**
     * コンテンツIDから各データを取得する.
     *
     * @param contents_type コンテンツID
     * @param netHelper     netHelper
     */
    private void fetchData(final int contents_type, final NetworkHelper netHelper, final HomeDataManagerCallback callback) {

        // Each branch either starts an asynchronous request or builds a list locally; the result
        // reaches the caller only through the callback. Types 9, 12, 13 and unknown numbers do
        // nothing here.
        switch (contents_type) {
            case 2:
                // ランキング(ホーム画面)
                fetchRankingData(netHelper, callback);
                break;
            case 1:
                // バナー
                fetchBannerData(netHelper, callback);
                break;
            case 3:
                // すぐにレッスン可能なネイティブ
                fetchNativeNowTeacher(netHelper, callback);
                break;
            case 4:
                // レッスン可能講師
                fetchNextLessonTextbookData(netHelper, callback, contents_type);
                break;
            case 5:
                // ネイティブ
                SearchOption option = new SearchOption(SearchOption.SearchType.NativeTeacher);
                fetchTeacherData(netHelper, option, callback, contents_type);
                break;
            case 6:
                // 日本人
                SearchOption native_non_forcus_option = new SearchOption(SearchOption.SearchType.Normal);
                ArrayList<Integer> country_list = new ArrayList<>();
                country_list.add(NATIONALITY_ID_JAPAN);
                native_non_forcus_option.setSelectedCountry(country_list);
                native_non_forcus_option.setState(0);
                fetchTeacherData(netHelper, native_non_forcus_option, callback, contents_type);
                break;
            case 7:
                // オススメアクティビティ
                fetchRecommended(callback);
                break;
            case 8:
                // お得なキャンペーン
                fetchInformation(callback);
                break;
            case 10:
                // オススメ動画取得
                fetchStudyVideoData(netHelper, callback);
                break;
            case 11:
                // ブログ
                fetchBlogData(callback);
                break;
            default:
                break;
        }
    }

    /**
     * オススメアクティビティを取得
     *
     * @param callback
     */
    private void fetchRecommended(HomeDataManagerCallback callback) {

        // Rebuilt from scratch on each call, so the Japanese-language check is evaluated again on
        // every refresh.
        mRecommendedList = new ArrayList<>();
        mRecommendedList.add(HomeContentsData.create(R.string.home_recommend01, R.drawable.banner_e_station, NetworkHelper.SERVER_BASE + "/mobapp/e-station"));
        mRecommendedList.add(HomeContentsData.create(R.string.versant_common_monthly_title, R.drawable.banner_monthly_test, NetworkHelper.SERVER_BASE + "/mobapp/speaking_test/monthly"));

        // 日本向け言語のときは追加で下記の要素を表示する
        if (UserDataManager.getInstance().isJapaneseLang())
        {
            // Inserted at index 1, so for Japanese the order becomes recommend01, recommend02,
            // monthly test, recommend03, recommend05; other languages get only recommend01 and the
            // monthly test.
            mRecommendedList.add(1, (HomeContentsData.create(R.string.home_recommend02, R.drawable.banner_counseling, NetworkHelper.SERVER_BASE + "/mobapp/chatbot_screen")));
            mRecommendedList.add(HomeContentsData.create(R.string.home_recommend03, R.drawable.banner_board, NetworkHelper.SERVER_BASE + "/mobapp/message-board"));
            mRecommendedList.add(HomeContentsData.create(R.string.home_recommend05, R.drawable.banner_orientation, NetworkHelper.SERVER_BASE + "/mobapp/orientation"));
        }

        // Reported synchronously, before this method returns.
        callback.getContentList(mRecommendedList);
    }

    /**
     * インフォメーション(キャンペーン)を取得
     *
     * @param callback
     */
    private void fetchInformation(HomeDataManagerCallback callback) {
        // お得なキャンペーンを取得
        mInformationList = new ArrayList<>();
        // The friend-invite entry is the only one every language gets.
        mInformationList.add(HomeContentsData.create(R.string.home_campaign02, R.drawable.banner_friend, NetworkHelper.SERVER_BASE + "/mobapp/invite_friends"));

        if (UserDataManager.getInstance().isJapaneseLang())
        {
            // Placed at index 0, giving family, friend invite, coin campaign for Japanese;
            // changeInformation later removes or re-adds the family entry by its drawable ID.
            mInformationList.add(0, HomeContentsData.create(R.string.home_campaign01, R.drawable.banner_family, NetworkHelper.SERVER_BASE + "/mobapp/plan/family"));
            mInformationList.add(HomeContentsData.create(R.string.home_campaign03, R.drawable.banner_campaign, NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin"));
        }
        callback.getContentList(mInformationList);
    }

    /**
     * ランキングデータの取得
     *
     * @param netHelper      NetworkHelper
     * @param homeDataManagerCallback ホーム画面の各要素で取得処理に失敗した時に実行
     */
    private void fetchRankingData(final NetworkHelper netHelper, final HomeDataManagerCallback homeDataManagerCallback) {
        // Set to an empty list, not null, before the request, so while it runs isFetchedData
        // already reports type 2 as fetched and a non-refresh call receives this empty list.
        mRankingList = new ArrayList<>();
        GregorianCalendar calender = NetworkHelper.getCalendarForTheMostRecentlyRanking();
        // The day of month of the most recent ranking calendar chooses the half passed as dayPart.
        int dayPart = NetworkHelper.getRankingHalfFromDay(calender.get(Calendar.DATE));

        // NetworkCallback instance
        NetworkHelper.NetworkCallback callback = new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // Teacher データを取得
                ArrayList<Teacher> ranking_list = Teacher.createTeacherList(response, Teacher.DataType.Ranking);
                ArrayList<Teacher> filter_ranking_list = new ArrayList<>();
                // アバター講師は除外
                for (Teacher teacher : ranking_list)
                {
                    if(teacher.isAvatar()) continue;
                    filter_ranking_list.add(teacher);
                }

                // An empty result leaves mRankingList null so the next getContentList fetches
                // again, and is reported with the synthetic code JSON_exception.
                if (filter_ranking_list.isEmpty())
                {
                    // エラー時、nullを指定しておく
                    mRankingList = null;
                    // カスタムエラーを生成
                    homeDataManagerCallback.error("JSON_exception", "json exception");
                }else
                {
                    JSONArray array = response.optJSONArray("banners");
                    // インスタンスに値をセット
                    mRankingList = filter_ranking_list;

                    // Callbackを実行
                    homeDataManagerCallback.getTeacherList(mRankingList);
                    homeDataManagerCallback.getSearchCount(0);
                }
            }

            // A network failure also nulls the cache and forwards the code and message unchanged.
            @Override
            public void error(String code, String message) {
                // エラー時、nullを指定しておく
                mRankingList = null;
                // Callbackを実行
                homeDataManagerCallback.error(code, message);
            }
        };

        // Calendar.MONTH is zero-based, hence the +1: a calendar in January (0) requests month 1.
        netHelper.requestTeacherRanking(1, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH) + 1, dayPart, callback);
    }

    /**
     * スライドバナーを取得
     *
     * @param netHelper      NetworkHelper
     * @param homeDataManagerCallback ホーム画面の各要素で取得処理に失敗した時に実行
     */
    private void fetchBannerData(final NetworkHelper netHelper, final HomeDataManagerCallback homeDataManagerCallback) {
        netHelper.requestBanner(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // A missing or non-array banners key is the failure case; an empty array still
                // succeeds and caches an empty list that counts as fetched.
                JSONArray array = response.optJSONArray("banners");
                // データ取得時の処理
                if (array != null) {
                    // インスタンスを生成(インスタンスから、手動でNullを入れない限り初期化されないようにする)
                    mBannerList = new ArrayList<>();
                    // Entries keep server order, each JSON object becoming one HomeContentsData.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject value_set = array.optJSONObject(i);
                        HomeContentsData instance = HomeContentsData.create(value_set);
                        // インスタンスに値をセット
                        mBannerList.add(instance);
                    }

                    // Callbackを実行
                    homeDataManagerCallback.getContentList(mBannerList);

                } else {
                    // エラー時、nullを指定しておく
                    mBannerList = null;
                    // カスタムエラーを生成
                    homeDataManagerCallback.error("JSON_exception", "json exception");
                }
            }

            @Override
            public void error(String code, String message) {
                // エラー時、nullを指定しておく
                mBannerList = null;
                // Callbackを実行
                homeDataManagerCallback.error(code, message);
            }
        });
    }

    /**
     * テキストブック情報を取得してからレッスン可能講師を取得
     *
     * @param netHelper      NetworkHelper
     * @param homeDataManagerCallback Main処理のCallback
     */
    private void fetchNextLessonTextbookData(final NetworkHelper netHelper,
                                             final HomeDataManagerCallback homeDataManagerCallback,
                                             final int tag_id ) {
        // Logged-in users first refresh textbook info and then search for teachers; guests search
        // at once.
        final TextBookDataManager dataManager = TextBookDataManager.getInstance();
        // 絞り込み検索条件
        final SearchOption nowSearchOption = new SearchOption(SearchOption.SearchType.Normal);
        // 絞り込み条件検索
        nowSearchOption.setState(1);
        // State 1 with sort 1 make up the lesson-now search; SearchOption interprets these values.
        nowSearchOption.setSort(1);

        // ログインしている場合のみ、テキストブック情報処理
        if (NetworkHelper.isUserLoggedIn()) nowSearchOption.setTextbook(dataManager.getPreSelectedTextBook());

        // ログインしている場合、先にテキストブック情報の取得処理を行う
        if (NetworkHelper.isUserLoggedIn()) {
            // The option already holds the textbook from getPreSelectedTextBook before this
            // request starts, and the teacher search runs only from finish. If the textbook
            // request fails, no search is made and the error is forwarded as is.
            dataManager.fetchTextBookInfo(netHelper, new TextBookDataManager.DataManagerCallback() {
                @Override
                public void finish() {
                    fetchTeacherData(netHelper, nowSearchOption, homeDataManagerCallback, tag_id);
                }

                @Override
                public void error(String code, String message) {
                    homeDataManagerCallback.error(code, message);
                }
            });
        } else {
            fetchTeacherData(netHelper, nowSearchOption, homeDataManagerCallback, tag_id);
        }
    }

    /**
     * ホーム画面のネイティブ講師取得
     *
     * @param netHelper      NetworkHelper
     * @param homeDataManagerCallback HomeFragment側の処理を行う
     */
    private void fetchNativeNowTeacher(final NetworkHelper netHelper, final HomeDataManagerCallback homeDataManagerCallback) {

        // Uses state 3; the results are then narrowed locally by canNativeNowLesson.
        final SearchOption native_now_forcus_option = new SearchOption(SearchOption.SearchType.Normal);
        // 絞り込み条件検索
        native_now_forcus_option.setState(3);

        // Requests with the tag home_native_now and passes 0 and SHOW_TEACHER_MAX; the local
        // filters below can leave fewer teachers than were returned.
        netHelper.requestTeachersSearch(1, native_now_forcus_option.getSort(), native_now_forcus_option.buildSearchOption(), "home_native_now", 0, SHOW_TEACHER_MAX, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // 取得したデータをインスタンス化する
                ArrayList<Teacher> teacher_list = Teacher.createTeacherList(response, Teacher.DataType.List);
                mNativeNowList = new ArrayList<>();

                // A teacher is kept only when canNativeNowLesson is true and it is not an avatar.
                for (Teacher list : teacher_list) {
                    // すぐにレッスンが受けられる & アバターでない講師なのかを判定
                    if (list.canNativeNowLesson() && !list.isAvatar()) mNativeNowList.add(list);
                }

                // 最大10人までに制限する
                if(mNativeNowList.size()>SHOW_TEACHER_MAX) {
                    // Copied into a new list because subList is a view backed by the larger list;
                    // for example, 13 matches keep the first 10.
                    mNativeNowList = new ArrayList<>(mNativeNowList.subList(0, SHOW_TEACHER_MAX));
                }


                // Callbackを実行
                homeDataManagerCallback.getTeacherList(mNativeNowList);
            }

            @Override
            public void error(String code, String message) {
                mNativeNowList = null;
                // Callbackを実行
                homeDataManagerCallback.error(code, message);
            }
        });
    }

    /**
     * 講師データの取得
     *
     * @param netHelper      NetworkHelper
     * @param option              SearchOptionインスタンス
     * @param homeDataManagerCallback HomeFragment側の処理を行う
     * @param tag_id
     */
    private void fetchTeacherData(final NetworkHelper netHelper,
                                  SearchOption option,
                                  final HomeDataManagerCallback homeDataManagerCallback,
                                  final int tag_id) {
        // The tag string is sent with the search request; only types 4, 5 and 6 reach this method,
        // and any other value sends an empty tag.
        String tag_text;
        switch (tag_id) {
            case 5:
                tag_text = "home_native_speaker"; break;
            case 6:
                tag_text = "home_japanese_speaker"; break;
            case 4:
                tag_text = "home_live"; break;
            default:
                tag_text = "";
        }

        netHelper.requestTeachersSearch(1, option.getSort(), option.buildSearchOption(), tag_text, 0, SHOW_TEACHER_MAX, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {

                // 取得したデータをインスタンス化する
                ArrayList<Teacher> teacher_list = Teacher.createTeacherList(response, Teacher.DataType.List);
                ArrayList<Teacher> filter_teacher_list = new ArrayList<>();

                // 先にアバター講師を除外する
                for (Teacher teacher : teacher_list)
                {
                    // Avatars are removed before the cap, so the kept list holds up to ten
                    // non-avatar teachers.
                    if(teacher.isAvatar()) continue;
                    filter_teacher_list.add(teacher);
                }

                // 最大10人までに制限する
                if(filter_teacher_list.size()>SHOW_TEACHER_MAX) {
                    filter_teacher_list = new ArrayList<>(filter_teacher_list.subList(0, SHOW_TEACHER_MAX));
                }

                // ネイティブ講師の場合
                if (tag_id == 5) {
                    // The filtered list is cached under the field for its type while the count is
                    // the server's search_hit_count; optInt yields 0 when the key is absent.
                    mNativeList = filter_teacher_list;
                    // teacher_list の件数を取得
                    mNativeCount = response.optInt("search_hit_count");
                }
                // 日本人講師の場合
                if (tag_id == 6) {
                    mJapaneseList = filter_teacher_list;
                    // teacher_list の件数を取得
                    mJapaneseCount = response.optInt("search_hit_count");
                }
                // レッスン可能講師の場合
                if (tag_id == 4) {
                    mLessonNowList = filter_teacher_list;
                    // teacher_list の件数を取得
                    mLessonNowCount = response.optInt("search_hit_count");
                }
                // Callbackを実行
                homeDataManagerCallback.getTeacherList(filter_teacher_list);
                // The caller gets the raw hit count, not the size of the list just delivered.
                homeDataManagerCallback.getSearchCount(response.optInt("search_hit_count"));
            }

            @Override
            public void error(String code, String message) {
                // Types 5 and 6 drop their cache and count so they are fetched again on the next
                // call.
                if (tag_id == 5) {
                    mNativeList = null;
                    mNativeCount = 0;
                }
                if (tag_id == 6) {
                    mJapaneseList = null;
                    mJapaneseCount = 0;
                }
                // Callbackを実行
                homeDataManagerCallback.error(code, message);
            }
        });
    }

    /**
     * ブログデータ取得
     *
     * @param homeDataManagerCallback
     */
    private void fetchBlogData(final HomeDataManagerCallback homeDataManagerCallback) {

        // The RSS fetch reports through its finish callback; a null list is the failure signal,
        // while an empty list is cached and counts as fetched.
        FetchRssTask task_fetch = new FetchRssTask(new FetchRssTask.Callback() {
            @Override
            public void finish(ArrayList<HomeContentsData> blogList) {
                if (blogList != null) {
                    mBlogList = blogList;
                    // Callbackを実行
                    homeDataManagerCallback.getContentList(mBlogList);

                } else {
                    // エラー時、nullを指定しておく
                    mBlogList = null;
                    // カスタムエラーを生成
                    homeDataManagerCallback.error("JSON_exception", "json exception");
                }
            }
        });
        // The result arrives later through finish, not from this call.
        task_fetch.execute();
    }

    /**
     * 学習用のオススメ動画取得
     *
     * 動画情報をMapで取得し、そのキーを動画リストとする
     *
     * @param netHelper
     * @param callback
     */
    private void fetchStudyVideoData(final NetworkHelper netHelper,
                                     final HomeDataManagerCallback callback) {
        final YouTubeDataManager youTubeDataManager = YouTubeDataManager.getInstance();
        // Without a YouTubeDataManager instance nothing is requested and the callback is not
        // invoked.
        if(youTubeDataManager == null){
            return;
        }
        netHelper.requestHomeVideoList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // The response goes to YouTubeDataManager, which keeps the parsed map; this class
                // keeps only its keys.
                youTubeDataManager.setHomeVideoList(response);

                // 動画リストが無い場合は空のリストを返す
                if (youTubeDataManager.getHomeVideoList() == null) {
                    // An absent map gives the caller an empty list but leaves mStudyVideoList
                    // unchanged, so a never-fetched type 10 is requested again next time.
                    if (callback != null) callback.getVideoList(new ArrayList<String>());
                    return;
                }
                // Key order follows whatever map YouTubeDataManager returns.
                mStudyVideoList = new ArrayList<String>(youTubeDataManager.getHomeVideoList().keySet());
                if (callback != null) callback.getVideoList(mStudyVideoList);
            }

            @Override
            public void error(String code, String message) {
                // 失敗処理
                mStudyVideoList = null;
                // Clearing the cache first means the next getContentList for type 10 goes back to
                // the network.
                if (callback != null) callback.error(code.toString(), message);
            }
        });
    }

    /**
     * お得なキャンペーン情報を変更する.
     *
     * @param is_hidden_family 扶養内チェックボタンの値
     */
    public void changeInformation(boolean is_hidden_family) {

        // true removes matching family entries from the cached list; false appends one if none is
        // present. The banner_family ID is looked up by name through reflection on R.drawable, and
        // getInt(null) works because R fields are static.
        if (is_hidden_family) {
            // 扶養チェックを入れる場合、お得な情報内にある扶養のコンテンツ部分は削除する
            // 既にお得な情報を取得しているか調べる
            if (mInformationList != null && !mInformationList.isEmpty()) {
                // 「banner_family」の ID を取得
                try {
                    // Drawableのクラスからフィールドを取得
                    Field drawables_list_field = R.drawable.class.getField("banner_family");
                    int banner_family_id = drawables_list_field.getInt(null);
                    // ID が合致するものを削除
                    for (int i = 0; i < mInformationList.size(); i++) {
                        // Family用かどうかをIDのマッチングで判定
                        if (mInformationList.get(i).getImageResId() == banner_family_id) {
                            mInformationList.remove(i);
                        }
                    }

                } catch (Exception e) {
                    // Any exception here is only logged; no error reaches the caller.
                    Log.e("", "Error to get ID");
                }
            }
        } else {
            try {
                // Drawableのクラスからフィールドを取得
                Field drawables_list_field = R.drawable.class.getField("banner_family");
                int banner_family_id = drawables_list_field.getInt(null);
                // 扶養内チェックを外す場合は、「banner_family」の要素が無い場合に末尾へ追加する
                boolean add_status = true;
                // A missing entry is appended at the end, so after a remove and re-add the family
                // banner comes last, not first as fetchInformation places it.
                for (int i = 0; i < mInformationList.size(); i++) {
                    // 既に追加されている場合(IDマッチング)はfalseにする
                    if (mInformationList.get(i).getImageResId() == banner_family_id)
                        add_status = false;
                }
                // 無ければグローバルなArrayListに追加する
                if (add_status)
                    mInformationList.add(HomeContentsData.create(R.string.home_campaign01, R.drawable.banner_family, NetworkHelper.SERVER_BASE + "/mobapp/plan/family"));

            } catch (Exception e) {
                // As in the other branch, a failure is only logged.
                Log.e("", "Error to get ID");
            }

        }
    }

    /**
     * ホーム画面各データ内のお気に入りを変更する.
     *
     * @param id         変更対象の講師ID
     * @param is_changed 設定するお気に入り状態
     */
    public void changeFavorite(int id, boolean is_changed) {
        // Updates the Teacher objects cached in all five teacher lists in place, so holders of
        // these lists see the new favorite state without a refetch; null lists are skipped and an
        // unknown id changes nothing.
        if (mRankingList != null) {
            for (Teacher teacher : mRankingList) {
                if (teacher.getId() == id) {
                    teacher.setFavorite(is_changed);
                }
            }
        }
        if (mNativeNowList != null) {
            for (Teacher teacher : mNativeNowList) {
                if (teacher.getId() == id) {
                    teacher.setFavorite(is_changed);
                }
            }
        }
        if (mLessonNowList != null) {
            for (Teacher teacher : mLessonNowList) {
                if (teacher.getId() == id) {
                    teacher.setFavorite(is_changed);
                }
            }
        }
        if (mNativeList != null) {
            for (Teacher teacher : mNativeList) {
                if (teacher.getId() == id) {
                    teacher.setFavorite(is_changed);
                }
            }
        }
        if (mJapaneseList != null) {
            for (Teacher teacher : mJapaneseList) {
                if (teacher.getId() == id) {
                    teacher.setFavorite(is_changed);
                }
            }
        }
    }

    /**
     * 講師データを外部取得する.
     * 初回起動時などで、未取得のものはnullを返す
     *
     * @param contents_type
     * @return
     */
    public ArrayList<Teacher> getFetchedTeacherList(int contents_type) {
        // Returns null both for an unfetched type and for any type that is not a teacher list,
        // such as 1 or 7.
        ArrayList<Teacher> teacherList = null;
        // 取得済み判定
        if (!isFetchedData(contents_type)) return null;
        // 含まれていれば
        switch (contents_type) {
            case 2:
                teacherList = mRankingList;
                break;
            case 3:
                teacherList = mNativeNowList;
                break;
            case 4:
                teacherList = mLessonNowList;
                break;
            case 5:
                teacherList = mNativeList;
                break;
            case 6:
                teacherList = mJapaneseList;
                break;
        }
        // ArrayListを返す
        return teacherList;
    }

    /**
     * 記録しているデータをクリアする
     */
    public void clearAllData() {
        // Resets every fetched cache and count, so each section reloads and calls firstLoading
        // again; the constructor-built corporate, speaking-test and sapuri lists are kept.
        mRankingList = null;
        mNativeNowList = null;
        mLessonNowList = null;
        mNativeList = null;
        mJapaneseList = null;
        mRecommendedList = null;
        mInformationList = null;
        mLessonNowCount = 0;
        mNativeCount = 0;
        mJapaneseCount = 0;
        mBannerList = null;
        mBlogList = null;
        mStudyVideoList = null;
    }

    /**
     * 講師系のデータをクリア
     */
    public void clearTeachersData() {
        // Limited to teacher lists and their counts; banners, content lists, blog and videos stay
        // cached.
        mRankingList = null;
        mNativeNowList = null;
        mLessonNowList = null;
        mNativeList = null;
        mJapaneseList = null;
        mLessonNowCount = 0;
        mNativeCount = 0;
        mJapaneseCount = 0;
    }

    /**
     * Interface -------------------------------------------------------------
     */
    public interface HomeDataManagerCallback {
        /**
         * Receives the network code and message, or the code JSON_exception when a response could
         * not be turned into a list.
         */
        void error(String code, String message);

        void getContentList(ArrayList<HomeContentsData> homeContentsList);

        void getVideoList(ArrayList<String> videoIdList);

        /**
         * For types 2, 4, 5 and 6 a getSearchCount call follows; type 3 gets no count.
         */
        void getTeacherList(ArrayList<Teacher> teacherList);

        void getSearchCount(int count);

        /**
         * Called only by getContentList, just before fetching a type whose cache is null.
         */
        void firstLoading();
    }
}
