/*
 * Builds requests for the speaking features: VERSANT practice, categorised speaking training,
 * Callan-method drills, and the monthly test. Most methods put the API token plus their arguments
 * into a new JSONObject. They post it through NetworkHelper.createPostRequest on the given Volley
 * queue, and results come back through the callback. The training and Callan calls narrow down
 * step by step. Training goes from category to part to exercise to questions; Callan goes from
 * stage to lesson to part to questions. Each step sends the IDs chosen at the earlier ones. The
 * monthly-test audio upload is the exception: it starts an AudioUploadTask instead of using a
 * queue.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Model.VersantTrainingPart;
import com.alnotra.alnotra.Network.AsyncTask.AudioUploadTask;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 発話系のAPI
 */
public class SpeakingTestNetworkHelper {

    /**
     * VERSANTの点数を送信するAPI
     * @param requestQueue リクエストキュー
     * @param startTime 計測開始
     * @param endTime 計測終了
     * @param studyType 学習タイプ
     * @param part VERSANTのパート
     * @param training_number VERSANTのトレーニングの種類
     * @param questions VERSANTの質問のリスト
     * @param callback コールバック
     */
    public static void sendVersantScore( RequestQueue requestQueue, Date startTime, Date endTime, int studyType, VersantTrainingPart.Part part, int training_number, JSONArray questions, NetworkHelper.NetworkCallback callback){
        //発行
        JSONObject jsObj = new JSONObject();
        // As in the other methods, a JSONException is only printed, and the request is still
        // queued with the keys added before it.
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("type", studyType);
            // Start and end times are both formatted by AppDateUtils.getDateJsonString, so the
            // server receives the two in the same format.
            jsObj.putOpt("start_time", AppDateUtils.getDateJsonString(startTime));
            jsObj.putOpt("end_time", AppDateUtils.getDateJsonString(endTime));
            // The part enum is converted with getNetworkParam rather than ordinal, so its wire
            // value is whatever that method returns. A null part throws before the request is
            // queued.
            jsObj.putOpt("part", part.getNetworkParam());
            jsObj.putOpt("training_number", training_number);
            // The caller's JSONArray is nested as an array value; this method does not inspect or
            // build its entries.
            jsObj.putOpt("questions", questions);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/versant_speaking_test", jsObj, callback));
    }

    /**
     * VERSANTの学習状況を要求するAPI
     * @param requestQueue リクエストキュー
     * @param type 表示する種類
     * @param callback コールバック
     */
    public static void requestVersantStudyData(RequestQueue requestQueue, int type, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The type is sent as given and chooses which progress view the server returns.
            jsObj.putOpt("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/versant_progress_count", jsObj, callback));
    }

    /**
     * VERSANTの問題を要求するAPI
     * @param requestQueue リクエストキュー
     * @param type 表示する種類
     * @param versantTrainingPart VERSANTのパート
     * @param training_number VERSANTのトレーニングの種類
     * @param callback コールバック
     */
    public static void requestVersantQuestion(RequestQueue requestQueue, int type, VersantTrainingPart.Part versantTrainingPart, int training_number,  NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("type", type);
            // The same getNetworkParam conversion is used when scores are sent, so the part value
            // for a question request matches the one for its scores.
            jsObj.putOpt("part", versantTrainingPart.getNetworkParam());
            jsObj.putOpt("training_number", training_number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/versant_question", jsObj, callback));
    }

    /**
     * スピーキング学習でるカテゴリを取得するAPI
     * @param requestQueue リクエストキュー
     * @param callback コールバック
     */
    public static void requestSpeakingTrainingCategory(RequestQueue requestQueue, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            // Listing categories needs nothing beyond the token.
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/trainings_list", jsObj, callback));
    }

    /**
     * スピーキング学習のカテゴリ分けリストを返すAPI
     * @param requestQueue リクエストキュー
     * @param category_id 学習のカテゴリID
     * @param callback コールバック
     */
    public static void requestSpeakingTrainingPartList(RequestQueue requestQueue, int category_id, NetworkHelper.NetworkCallback callback){

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The category ID goes out under the key training_id; the same key carries it in the
            // later training calls.
            jsObj.putOpt("training_id", category_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/trainings_data_list", jsObj, callback));
    }

    /**
     * スピーキング学習で学習ワードリストを返すAPI
     * @param requestQueue リクエストキュー
     * @param category_id 学習のカテゴリID
     * @param part_id カテゴリ内のパートID
     * @param callback コールバック
     */
    public static void requestSpeakingTrainingList(RequestQueue requestQueue, int category_id, int part_id, NetworkHelper.NetworkCallback callback){

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("training_id", category_id);
            // The part ID is sent as training_data_id, and type is fixed at 1 for this list rather
            // than taken from a parameter.
            jsObj.putOpt("training_data_id", part_id);
            jsObj.putOpt("type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/trainings_exercises_list", jsObj, callback));
    }

    /**
     * スピーキング学習の問題を返すAPI
     * @param requestQueue リクエストキュー
     * @param category_id 学習のカテゴリID
     * @param part_id カテゴリ内のパートID
     * @param exercise_id 学習ワードの問題ID
     * @param callback コールバック
     */
    public static void requestSpeakingTrainingQuestion(RequestQueue requestQueue, int category_id, int part_id, int exercise_id, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("training_id", category_id);
            jsObj.putOpt("training_data_id", part_id);
            // A question request repeats the category and part IDs along with the exercise ID, so
            // all three must come from the same earlier listing.
            jsObj.putOpt("exercise_id", exercise_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/trainings_questions_list", jsObj, callback));

    }

    /**
     * 発話学習結果を保存するAPI
     * @param requestQueue リクエストキュー
     * @param start_time 計測開始
     * @param end_time 計測終了
     * @param type 学習の種類
     * @param category_id 学習のカテゴリID
     * @param format 問題の方式
     * @param exercise_number 保存する問題の数
     * @param exercise_id トレーニングの種類
     * @param results トレーニングの結果(JSONArray形式)
     * @param callback コールバック
     */
    public static void sendSpeakingTrainingScore(RequestQueue requestQueue, Date start_time, Date end_time, int type, int category_id,  int format, int exercise_number, int exercise_id, JSONArray results, NetworkHelper.NetworkCallback callback){
        //発行
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The server's training_id key gets category_id, while exercise_id and exercise_number
            // are sent as separate values. The results array is nested under the questions key, as
            // in the VERSANT score call.
            jsObj.putOpt("type", type);
            jsObj.putOpt("training_id", category_id);
            jsObj.putOpt("start_time", AppDateUtils.getDateJsonString(start_time));
            jsObj.putOpt("end_time", AppDateUtils.getDateJsonString(end_time));
            jsObj.putOpt("format", format);
            jsObj.putOpt("exercise_number", exercise_number);
            jsObj.putOpt("exercise_id", exercise_id);
            jsObj.putOpt("questions", results);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/trainings_save_result", jsObj, callback));
    }

    /**
     * カランメソッドの状況を要求するAPI
     * @param requestQueue リクエストキュー
     * @param callback コールバック
     */
    public static void requestCallanTrainingStatus(RequestQueue requestQueue, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            // The Callan status and stage-list requests both send only the token.
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/chivox_callan_status", jsObj, callback));
    }

    /**
     * カランメソッドの大外リストを要求するAPI
     * @param requestQueue リクエストキュー
     * @param callback コールバック
     */
    public static void requestCallanTrainingStageList(RequestQueue requestQueue, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/chivox_callan_stages", jsObj, callback));
    }

    /**
     * カランメソッドのレッスンリスト
     * @param requestQueue リクエストキュー
     * @param callanStage カランの大外
     * @param callback コールバック
     */
    public static void requestCallanTrainingLessonList(RequestQueue requestQueue, int callanStage, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The stage chosen from the stage list is the only filter for lessons.
            jsObj.putOpt("callan_stage", callanStage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/chivox_callan_lessons", jsObj, callback));
    }

    /**
     * カランメソッドのパーツリストを取得するAPI
     * @param requestQueue リクエストキュー
     * @param callanStage カラン大外
     * @param lesson カランレッスン
     * @param callback コールバック
     */
    public static void requestCallanTrainingPpsList(RequestQueue requestQueue, int callanStage, int lesson, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("callan_stage", callanStage);
            // The lesson argument is sent as chivox_callan_lesson_id, together with its stage.
            jsObj.putOpt("chivox_callan_lesson_id", lesson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/chivox_callan_pps", jsObj, callback));
    }

    /**
     * カランメソッドの問題を取得するAPI
     * @param requestQueue リクエストキュー
     * @param callanStage カラン大外
     * @param lesson カランレッスン
     * @param callanPps カランパーツ
     * @param callback コールバック
     */
    public static void requestCallanTrainingQuestionList(RequestQueue requestQueue, int callanStage, int lesson, int callanPps, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("callan_stage", callanStage);
            jsObj.putOpt("chivox_callan_lesson_id", lesson);
            // The part chosen from the parts list is sent as chivox_callan_pp_id, together with
            // its stage and lesson.
            jsObj.putOpt("chivox_callan_pp_id", callanPps);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/chivox_callan_questions", jsObj, callback));
    }

    /**
     * カランメソッドの結果を送信するAPI
     * @param requestQueue リクエストキュー
     * @param callanStage カラン大外
     * @param lesson カランレッスン
     * @param callanPps カランパーツ
     * @param numberOfWords 問題数
     * @param callback コールバック
     */
    public static void sendCallanTrainingScore(RequestQueue requestQueue, int callanStage, int lesson, int callanPps, int numberOfWords, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("callan_stage", callanStage);
            jsObj.putOpt("chivox_callan_lesson_id", lesson);
            jsObj.putOpt("chivox_callan_pp_id", callanPps);
            // Only the question count is saved with the three IDs; no per-question results are
            // sent in this call.
            jsObj.putOpt("question_count", numberOfWords);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/chivox_callan_save_result", jsObj, callback));
    }

    /**
     * 月末テストの問題を要求するAPI
     * @param requestQueue リクエストキュー
     * @param testType MonthlyTestTypeのTypeValue
     * @param dateDeliveryBeginOfMonth テストを受ける日付(年月のみ送信)
     * @param callback コールバック
     */
    public static void requestMonthlyTestData(RequestQueue requestQueue, int testType, Date dateDeliveryBeginOfMonth, NetworkHelper.NetworkCallback callback){
        //発行
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("test_type", testType);
            // The date is formatted as year and month ("yyyy-MM"), so any Date within the same
            // month yields the same test_date and the day and time are ignored.
            jsObj.putOpt("test_date", AppDateUtils.getStringFromDateWithFormat(dateDeliveryBeginOfMonth, "yyyy-MM"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/monthly_diagnosis_question", jsObj, callback));
    }

    /**
     * 発音系の音声ファイル送信
     * @param useWebm  ウェブm動画を使用する場合はtrue, AACの場合はfalse
     * @param callback コールバック
     */
    public static void sendMonthlyTestAudio(boolean useWebm, NetworkHelper.NetworkCallback callback){
        // No RequestQueue is used here; a new AudioUploadTask is created for each call, and
        // useWebm and the callback go to it unchanged.
        AudioUploadTask uploadTask = new AudioUploadTask(useWebm, callback);
        // The endpoint URL is the only argument passed in, so which recording is uploaded is
        // decided by the task, not by this method.
        uploadTask.execute(new String[]{NetworkHelper.SERVER_API + "users/monthly_diagnosis_save_test_data"});
    }

    /**
     * 結果を取得するAPI
     * @param requestQueue リクエストキュー
     * @param testType MonthlyTestTypeのTypeValue
     * @param dateOfTest テストを受けた日付
     * @param isFirstLoad 初回読み込みの場合は true
     * @param callback コールバック
     */
    public static void requestMonthlyTestResult(RequestQueue requestQueue, int testType, Date dateOfTest, boolean isFirstLoad, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("test_type", testType);
            // The date is formatted with the FORMAT_ID_YMD format, unlike the full date string
            // used for training start and end times.
            jsObj.putOpt("date", AppDateUtils.getDateJsonString(dateOfTest, AppDateUtils.FORMAT_ID_YMD));
            int isFirst = 0;
            // The boolean becomes 1 for a first load and stays 0 otherwise.
            if(isFirstLoad){
                isFirst = 1;
            }
            jsObj.putOpt("first_load_flg", isFirst);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/monthly_diagnosis_result", jsObj, callback));
    }

    /**
     * 推奨教材を取得するAPI
     * @param requestQueue リクエストキュー
     * @param serverTestType 目的ID
     * @param textbookType 教材の種類
     * @param testDate テストを受けた日付(nullの場合は送信しない)
     * @param callback コールバック
     */
    public static void requestMonthlyTestRecommendTextBook(RequestQueue requestQueue, int serverTestType, int textbookType, Date testDate, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The serverTestType argument is sent under the key purpose_id, not test_type as in
            // the other monthly-test calls.
            jsObj.putOpt("purpose_id", serverTestType);
            jsObj.putOpt("textbook_type", textbookType);
            // With a null testDate the date key is left out and getDateJsonString is not called.
            if(testDate != null){
                jsObj.putOpt("date", AppDateUtils.getDateJsonString(testDate, AppDateUtils.FORMAT_ID_YMD));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/monthly_diagnosis_recommended_textbook", jsObj, callback));
    }

    /**
     * テストの状態を取得するAPI
     * @param requestQueue リクエストキュー
     * @param testType MonthlyTestTypeのTypeValue
     * @param callback コールバック
     */
    public static void requestMonthlyTestStatus(RequestQueue requestQueue, int testType, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The status request filters only by test type, with no date.
            jsObj.putOpt("test_type", testType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/monthly_diagnosis_status", jsObj, callback));
    }
}
