/*
 * Uploads one user-picked file, given as a content Uri, as a multipart POST and reports the JSON
 * reply or a failure message to a NetworkCallback. Video files are first checked against a size
 * limit and otherwise copied to app storage and compressed with VideoCompressor; doInBackground
 * blocks on mLock until a compressor callback, a failure path or the timeout sets
 * mCompressFinished and notifies. Those paths may replace mUri with the compressed video's media
 * Uri or clear it, and a null mUri makes the task return null without uploading. A Handler timer
 * started in the constructor cancels the task after DELAY and shuts down the HTTP client;
 * onPostExecute and onCancelled both clear that timer before reporting.
 */
package com.alnotra.alnotra.Network.AsyncTask;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.alnotra.alnotra.Network.NetworkError;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.FileAttachmentUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FileAttachmentUploadTask extends AsyncTask<String, Integer, JSONObject> {
    /**
     * A video whose size, as getAttachementFileSize reports it, is above this value is rejected
     * before compression.
     */
    private static final int UNCOMPRESSED_VIDEO_SIZE_LIMIT = 150;
    /**
     * Timeout in milliseconds after which the constructor's timer cancels the task: 5 * 60 * 1000
     * = 300000.
     */
    private static final int DELAY = 5 * 60 * 1000; // 5 min

    private Context mContext;
    private NetworkHelper.NetworkCallback mAsyncCallback;
    /**
     * One client per task; the timeout and the size checks shut it down so that a request in
     * progress is aborted.
     */
    DefaultHttpClient client;
    private Uri mUri;
    private String mFilename;
    /**
     * Guarded by mLock: doInBackground waits until this is true, and each compression outcome and
     * the timeout set it and call notify.
     */
    private boolean mCompressFinished;
    Handler handler;
    /**
     * Monitor shared by the wait in doInBackground and by the notifications from the compressor
     * callbacks and the timer.
     */
    private Object mLock = new Object();
    /**
     * Message that onCancelled hands to the callback; it is set by the path that decides to
     * cancel, and the timeout only fills it in when nothing else has.
     */
    private String mCanceledMessage;

    public FileAttachmentUploadTask(Context context, Uri uri, String filename, NetworkHelper.NetworkCallback callback) {
        mContext = context;
        mAsyncCallback = callback;
        mUri = uri;
        mFilename = filename;

        client = new DefaultHttpClient();

        // new Handler() binds to the constructing thread's Looper, so the task must be created on
        // a thread that has one; the timer runs on that thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Waking the waiting background thread with mUri cleared makes doInBackground
                // return null instead of uploading.
                synchronized (mLock) {
                    mCompressFinished = true;
                    mUri = null;
                    mLock.notify();
                }

                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                // Passing true lets cancel interrupt the background thread.
                cancelAfterTimeout(true);
            }
        }, DELAY);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        super.onPostExecute(json);

        // Stopping the timer here keeps it from firing after a normal finish.
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }

        if (json == null) {
            // Null here comes from an exception during upload, an unparsable reply, or a path that
            // cleared mUri without the task ending up cancelled.
            mAsyncCallback.error(NetworkError.Id.NOTHING_ID, mContext.getString(R.string.common_error));
            return;
        }

        if (json.isNull("error")) {
            mAsyncCallback.finish(json);
        }
        else {
            mAsyncCallback.error(
                    json.optJSONObject("error").optString("id", NetworkError.Id.NOTHING_ID),
                    json.optJSONObject("error").optString("message")
            );
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // The caller receives mCanceledMessage, which names the reason set by the path that called
        // cancel.
        mAsyncCallback.error(NetworkError.Id.NOTHING_ID, mCanceledMessage);
    }

    private void cancelAfterTimeout(boolean mayInterruptIfRunning) {
        if (client != null) {
            // Shutting down the connection manager aborts any request in progress on this client.
            client.getConnectionManager().shutdown();
        }

        if(mCanceledMessage == null){
            mCanceledMessage = mContext.getString(R.string.chat_file_network_error);
        }
        cancel(mayInterruptIfRunning);
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        if (FileAttachmentUtils.isVideoFile(mContext, mUri)) {
            synchronized (mLock) {
                // An oversized video skips compression: the message is set and the flag raised, so
                // the wait below ends at once and the size check after it cancels the task.
                if (FileAttachmentUtils.getAttachementFileSize(mContext, mUri) > UNCOMPRESSED_VIDEO_SIZE_LIMIT) {
                    mCanceledMessage = mContext.getString(R.string.chat_file_size_limit_message);
                    mCompressFinished = true;
                }
                else {
                    // This runs while holding mLock; the compressor callbacks also synchronize on
                    // mLock, so they can only take it once wait below releases it.
                    sendCompressedVideoFile();
                }

                // wait until compression finishes or the timeout fires
                while (!mCompressFinished) {
                    try {
                        // wait gives up mLock until a notify; the loop rechecks the flag, so a
                        // spurious wakeup or an interrupt does not end the wait early.
                        mLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        String requestURL = params[0];

        try {
            // This size check applies to every file, including a compressed video once mUri points
            // to it; anything above 10 cancels with the size-limit message and returns null below.
            if (FileAttachmentUtils.getAttachementFileSize(mContext, mUri) > 10L) {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
                mCanceledMessage = mContext.getString(R.string.chat_file_size_limit_message);
                mUri = null;
                cancel(true);
            }

            // mUri is null after a timeout, a failed copy, a rejected size or a cancelled
            // compression, and in each of these cases nothing is uploaded.
            if (mUri == null) {
                return null;
            }

            HttpPost httppost = new HttpPost(requestURL);
            // After a successful compression this opens the MediaStore entry for the compressed
            // file rather than the user's original pick.
            InputStream inputStream = mContext.getContentResolver().openInputStream(mUri);

            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.setCharset(Charset.forName("UTF-8"));

            // The file goes into the first slot of the attached_files array field under the file
            // name the caller gave.
            multipartEntity.addPart("attached_files[0]", new InputStreamBody(inputStream, mFilename));
            multipartEntity.addTextBody("users_api_token", NetworkHelper.getApiToken(), ContentType.APPLICATION_JSON);

            httppost.setEntity(multipartEntity.build());

            HttpResponse response = client.execute(httppost);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity, "UTF-8");
            return new JSONObject(result);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The client is shut down after every attempt, whatever the outcome, so it is not
            // reused afterwards.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    private void sendCompressedVideoFile() {
        // One timestamp names both the copied input and the compressed output, so the two files
        // pair up as <stamp>.mp4 and NC_<stamp>.mp4 in the app's external files folder.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
        String inputPath = mContext.getExternalFilesDir(null)
                .getAbsolutePath() + "/" + timeStamp + ".mp4";

        String outputPath = mContext.getExternalFilesDir(null)
                .getAbsolutePath() + "/" + "NC_" + timeStamp + ".mp4";

        try {
            File fileOutput = new File(outputPath);
            File fileInput = new File(inputPath);

            // The compressor works on file paths, so the content Uri is first copied to a real
            // file; if the copy fails the task is cancelled with the generic error.
            if (!FileAttachmentUtils.copyInputStreamToFile(mContext.getContentResolver().openInputStream(mUri), fileInput)) {
                mCanceledMessage = mContext.getString(R.string.common_error);
                mUri = null;
                synchronized (mLock) {
                    mCompressFinished = true;
                    mLock.notify();
                }
                cancel(true);
                return;
            }

            // Each of the success, failure and cancel outcomes below ends by marking compression
            // finished under mLock, so that doInBackground can go on.
            VideoCompressor.start(inputPath, outputPath, new CompressionListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {

                    // The uncompressed copy is no longer needed once compression has succeeded.
                    fileInput.delete();

                    if (fileOutput.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, fileOutput.getAbsolutePath());
                        // Inserting the output path into MediaStore gives a content Uri that the
                        // upload can open like the original pick.
                        Uri newVideo = mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        if (newVideo != null) {
                            // A compressed video still above 10 is deleted and the task is
                            // cancelled with the size-limit message.
                            if (FileAttachmentUtils.getAttachementFileSize(mContext, newVideo) > 10L) {
                                fileOutput.delete();

                                if (client != null) {
                                    client.getConnectionManager().shutdown();
                                }

                                mCanceledMessage = mContext.getString(R.string.chat_file_size_limit_message);
                                mUri = null;

                                synchronized (mLock) {
                                    mCompressFinished = true;
                                    mLock.notify();
                                }

                                cancel(true);
                            }
                            else {

                                // From here on the upload sends the compressed video instead of
                                // the original.
                                mUri = newVideo;

                                synchronized (mLock) {
                                    mCompressFinished = true;
                                    mLock.notify();
                                }
                            }
                        }
                    }

                    // This runs on every success, so the wait also ends when the output file is
                    // missing or the insert returned null; mUri then still points to the original
                    // video.
                    synchronized (mLock) {
                        mCompressFinished = true;
                        mLock.notify();
                    }
                }

                @Override
                public void onFailure(String failureMessage) {
                    synchronized (mLock) {
                        // On failure mUri is left unchanged, so the original uncompressed video
                        // goes on to the size check and the upload.
                        fileInput.delete();
                        mCompressFinished = true;
                        mLock.notify();
                    }
                }

                @Override
                public void onProgress(float v) {
                }

                @Override
                public void onCancelled() {
                    // A cancelled compression clears mUri, so nothing is uploaded.
                    mUri = null;
                    synchronized (mLock) {
                        mCompressFinished = true;
                        mLock.notify();
                    }
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // This runs on the background thread before the wait starts, so setting the flag is
            // enough to keep the loop from blocking, and the cleared mUri skips the upload.
            mUri = null;
            mCompressFinished = true;
        }
    }
}
