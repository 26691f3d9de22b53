/*
 * Measures download speed by fetching an image from a URL and timing it, then hands the figures to
 * a NetworkCallback as JSON. doInBackground records the start and end times in fields and returns
 * the byte count as a string. onPostExecute turns that into kilobytes, speed and a bandwidth
 * figure on the UI thread. AsyncTask makes the fields written in doInBackground visible in
 * onPostExecute.
 */
package com.alnotra.alnotra.Network.AsyncTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class InternetSpeedTask extends AsyncTask<String,Void,String> {

    private NetworkHelper.NetworkCallback mAsyncCallback = null;
    private long takenTime;
    /**
     * Threshold for isConnectionFast: a bandwidth above 150 counts as fast.
     */
    private int POOR_BANDWIDTH = 150;
    private int AVERAGE_BANDWIDTH = 550;
    private int GOOD_BANDWIDTH = 2000;
    long startTime,endTime;

    public InternetSpeedTask(NetworkHelper.NetworkCallback callback){
        mAsyncCallback = callback;
    }

    @Override
    protected void onPreExecute(){
    }

    @Override
    protected String doInBackground(String... params) {
        // The clock starts before the connection opens, so connection setup is part of the
        // measured time.
        startTime = System.currentTimeMillis();
        DebugLog.d("CHECK_INTERNET_SPEED", "doInBackground: StartTime" + startTime);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    stream.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // The download only counts if the bytes decode as an image. Otherwise the method falls
            // through to return null, and endTime is never set.
            Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            // This is the number of bytes downloaded.
            long dataSize = stream.size();

            if (bmp != null){
                endTime = System.currentTimeMillis();
                return dataSize+"";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * A null result means the download failed or did not decode, and it is reported as an error.
     */
    protected void onPostExecute(String result){
        if(result == null){
            mAsyncCallback.error("nothing_id","error");
            return;
        }

        // Integer division gives whole kilobytes. For example, 204800 bytes give 200; with
        // takenTime 500 ms the speed is 200 / 0.5 = 400 KB/s.
        long size = (Integer.parseInt(result))/1024;
        takenTime = endTime-startTime;
        float speed = (float) (size) / (takenTime/1000f);

        // Uses the fixed 1024 rather than the measured size, so it depends only on the time. For
        // 500 ms, round(1024 / 0.5) = 2048, which is above 150, so isConnectionFast is true.
        int bandwidth = Math.round((float) 1024 / (float) (takenTime/1000f));

        JSONObject resultJsonObject = new JSONObject();
        try {
            resultJsonObject.putOpt("data_size",size);
            // The pattern keeps at most two decimals, so 400 is written as "400" and 12.345 as
            // about "12.35"; the value is stored as a string.
            resultJsonObject.putOpt("speed",new DecimalFormat("##.##").format(speed));
            resultJsonObject.putOpt("download_time_ms",takenTime);
            resultJsonObject.putOpt("download_time_s",(takenTime/1000f));
            resultJsonObject.putOpt("bandwidth",bandwidth);
            resultJsonObject.putOpt("isConnectionFast",   (bandwidth > POOR_BANDWIDTH));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAsyncCallback.finish(resultJsonObject);
    }

}
