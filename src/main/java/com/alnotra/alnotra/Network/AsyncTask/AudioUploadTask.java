/*
 * Uploads the recorded answers of a monthly test as one multipart POST and passes the server's
 * JSON reply to a NetworkHelper.NetworkCallback. doInBackground reads the questions and test
 * metadata from MonthlyTestDataManager, attaches each question's recording as a WAV part, adds the
 * metadata as text parts, and parses the response body as JSON. onPostExecute then runs on the
 * main thread and routes the result: null becomes an error with NOTHING_ID, a reply without an
 * "error" value goes to finish, and a reply carrying an error object goes to error with the
 * server's id and message. The manager's questions, dates and id must be filled in before execute
 * is called.
 */
package com.alnotra.alnotra.Network.AsyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.alnotra.alnotra.DataManager.MonthlyTestDataManager;
import com.alnotra.alnotra.Model.MonthlyTestQuestion;
import com.alnotra.alnotra.Network.NetworkError;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AudioUploadTask extends AsyncTask<String, Integer, JSONObject> {

    /**
     * When true, the request carries an extra resend=1 text part; when false that part is left
     * out.
     */
    private boolean mIsResend;
    private NetworkHelper.NetworkCallback mCallback;
    private MonthlyTestDataManager mMonthlyTestDataManager;

    public AudioUploadTask(boolean isResend, NetworkHelper.NetworkCallback callback) {
        // The manager instance is looked up once here but only read in doInBackground, so its
        // questions and dates are taken at upload time, not at construction.
        mMonthlyTestDataManager = MonthlyTestDataManager.getInstance();
        mIsResend = isResend;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        super.onPostExecute(json);

        // doInBackground returns null for any exception, whether the network fails or the body is
        // not valid JSON, so all of these map to one generic error here.
        if (json == null) {
            mCallback.error(NetworkError.Id.NOTHING_ID, "error");
            return;
        }

        // isNull is true both when the key is missing and when it holds JSON null, so either case
        // counts as success.
        if (json.isNull("error")) {
            mCallback.finish(json);
        }
        else {
            // The id and message come from the server's error object; a missing id falls back to
            // NOTHING_ID.
            mCallback.error(
                        json.optJSONObject("error").optString("id", NetworkError.Id.NOTHING_ID),
                        json.optJSONObject("error").optString("message")
                    );
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        Log.d("lessonapp", "start update");
        // params[0] is the endpoint URL, so execute must be given at least one argument; this read
        // happens outside the try below.
        String requestURL = params[0];

        try {
            HttpPost httppost = new HttpPost(requestURL);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.setCharset(Charset.forName("UTF-8"));

            // Add Wave file
            ArrayList<MonthlyTestQuestion> questions = mMonthlyTestDataManager.getQuestions();
            if (questions != null && !questions.isEmpty()) {
                for (MonthlyTestQuestion question : questions) {
                    File file = question.getRecordFile();
                    // Questions without a recording are skipped, so the request may carry fewer
                    // audio parts than there are questions, or none at all.
                    if (file != null) {
                        DebugLog.d("send Audio file: " + mMonthlyTestDataManager.createAudioFileName(question) + ".wav, File name: " + file.getName());
                        // The part name is the manager's audio file name plus "_wav" and the sent
                        // file name is the same base plus ".wav"; for a base of q1 that gives part
                        // q1_wav holding q1.wav, whatever the local file is called.
                        multipartEntity.addBinaryBody(mMonthlyTestDataManager.createAudioFileName(question) + "_wav", file, ContentType.create("audio/vnd.wave"), mMonthlyTestDataManager.createAudioFileName(question) + ".wav");
                    }
                }
            }

            // Each metadata value is sent as a text part labelled application/json; numeric values
            // are turned into text by string concatenation.
            multipartEntity.addTextBody("users_api_token", NetworkHelper.getApiToken(), ContentType.APPLICATION_JSON);
            multipartEntity.addTextBody("test_type", mMonthlyTestDataManager.getTestType() + "", ContentType.APPLICATION_JSON);
            multipartEntity.addTextBody("test_id", mMonthlyTestDataManager.getId() + "", ContentType.APPLICATION_JSON);
            multipartEntity.addTextBody("start_time", AppDateUtils.getDateJsonString(mMonthlyTestDataManager.getStartDate()), ContentType.APPLICATION_JSON);
            multipartEntity.addTextBody("end_time", AppDateUtils.getDateJsonString(mMonthlyTestDataManager.getEndDate()), ContentType.APPLICATION_JSON);
            multipartEntity.addTextBody("device_type", NetworkHelper.getDeviceType() + "", ContentType.APPLICATION_JSON);
            multipartEntity.addTextBody("api_version", "29", ContentType.APPLICATION_JSON);

            if (mIsResend) {
                multipartEntity.addTextBody("resend", "1", ContentType.APPLICATION_JSON);
            }

            httppost.setEntity(multipartEntity.build());

            // execute blocks this background thread until the response arrives, and the body is
            // then read in full as UTF-8 text.
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity, "UTF-8");

            Log.d("lessonapp", "result :" + result);

            // A body that is not a JSON object throws JSONException, which is caught below, and
            // the task then yields null.
            return new JSONObject(result);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
