/*
 * Uploads a bitmap as a JPEG profile image in a multipart POST, off the UI thread, and reports the
 * server's JSON reply through a NetworkCallback. doInBackground encodes the bitmap, adds the API
 * token, sends the request and parses the reply; onPostExecute then picks finish or error from the
 * result. Any exception during the upload becomes a null result, which the callback sees as an
 * error.
 */
package com.alnotra.alnotra.Network.AsyncTask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.alnotra.alnotra.Network.NetworkHelper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class IconImageUploadTask extends AsyncTask<String, Integer, JSONObject> {

    /**
     * Held from construction until doInBackground compresses it; it must be non-null by then.
     */
    private Bitmap mBitmap;
    private NetworkHelper.NetworkCallback mAsyncCallback = null;

    public IconImageUploadTask(Bitmap bitmap,NetworkHelper.NetworkCallback callback){
        mBitmap = bitmap;
        mAsyncCallback = callback;
    }

    @Override
    protected void onPostExecute(JSONObject jsonobj){
        super.onPostExecute(jsonobj);
        if(jsonobj==null){
            mAsyncCallback.error("nothing_id","error");
            return;
        }
        if(jsonobj.isNull("error"))
            mAsyncCallback.finish(jsonobj);
        else
            mAsyncCallback.error(jsonobj.optJSONObject("error").optString("id","nothing_id"),
                    jsonobj.optJSONObject("error").optString("message"));
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        Log.d("alnotra", "start update");
        // The first argument to execute() is the upload URL.
        String url = params[0];
        JSONObject mResultJsonObject = null;
        // Each run makes its own client, and the finally block shuts it down whether or not the
        // request succeeds.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try{
            HttpPost requestHttpPost = new HttpPost(url);
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 95 of 100 keeps the image close to the original while the JPEG stays small;
            // the bytes become the "profile_image" part with the file name upload.jpg.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream);
            multipartEntityBuilder.addBinaryBody("profile_image",byteArrayOutputStream.toByteArray(),ContentType.create("image/jpeg"),"upload.jpg");

            ContentType contentType = ContentType.APPLICATION_JSON;
            multipartEntityBuilder.addTextBody("users_api_token", NetworkHelper.getApiToken(), contentType);

            HttpEntity postDataEntity = multipartEntityBuilder.build();

            requestHttpPost.setEntity(postDataEntity);
            HttpResponse httpResponse = httpClient.execute(requestHttpPost);

            HttpEntity responseEntity = httpResponse.getEntity();

            String resultString = EntityUtils.toString(responseEntity, "UTF-8");
            Log.d("alnotra","result :"+resultString);

            // Throws if the body is not a JSON object, so the task then returns null.
            mResultJsonObject = new JSONObject(resultString);

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }finally {
            httpClient.getConnectionManager().shutdown();
        }
        return mResultJsonObject;
    }
}
