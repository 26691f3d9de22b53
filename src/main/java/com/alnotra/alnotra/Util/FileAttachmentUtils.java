/*
 * Classifies files picked through a content Uri by the extension of their display name, checks
 * them against size and type limits, and downloads remote files into the public Downloads folder.
 * The Uri-based checks read the display name and size from a single content resolver query row,
 * then compare the lower-cased extension with fixed extension lists. Downloads run on a background
 * thread and report back through a Handler bound to the calling thread, so saveFile must be called
 * from a thread with a Looper.
 */
package com.alnotra.alnotra.Util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.alnotra.alnotra.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;

public class FileAttachmentUtils {

    /**
     * Megabyte limit compared against getAttachementFileSize; video files are exempt from it in
     * checkAttachmentError.
     */
    public static final int MAX_COMPRESSED_VIDEO_SIZE = 10;
    public static final int MAX_ATTACHMENT_SIZE = 5;
    /**
     * Number of days after a message's date at which isExpiredAttachment starts returning true.
     */
    public static final int ATTACHMENT_MAX_DAYS = 7;

    public static final String[] SUPPORTED_IMAGE_ATTACHMENTS = new String[]{"jpg", "jpeg", "png", "gif", "heic"};
    public static final String[] SUPPORTED_VIDEO_ATTACHMENTS = new String[]{"mp4", "3gp"};
    public static final String[] SUPPORTED_AUDIO_ATTACHMENTS = new String[]{"mp3", "m4a"};

    public static final String[] SUPPORTED_FILE_ATTACHMENTS = new String[]{"jpg", "jpeg", "png", "gif", "heic", "mp4", "mov", "avi", "3gp", "aac", "amr", "mkv", "wmv", "flv", "mp3", "m4a",
            "pdf", "xls", "xlsx", "txt", "doc", "docx", "dotx", "ppt", "pptx"};


    public static boolean isImageFile(Context context, Uri uri) {
        return isImageFile(getMimeTypeExtension(context, uri));
    }

    public static boolean isVideoFile(Context context, Uri uri) {
        return isVideoFile(getMimeTypeExtension(context, uri));
    }

    public static boolean isAudioFile(Context context, Uri uri) {
        return isAudioFile(getMimeTypeExtension(context, uri));
    }

    public static boolean isSupportedFile(Context context, Uri uri) {
        return isSupportedFile(getMimeTypeExtension(context, uri));
    }

    /**
     * The argument is a file extension, as returned by getMimeTypeExtension, not a MIME type;
     * matching ignores case, so "MP4" is accepted.
     */
    public static boolean isVideoFile(String mimeType) {
        return ArrayUtils.contains(SUPPORTED_VIDEO_ATTACHMENTS, mimeType.toLowerCase());
    }

    public static boolean isAudioFile(String mimeType) {
        return ArrayUtils.contains(SUPPORTED_AUDIO_ATTACHMENTS, mimeType.toLowerCase());
    }

    public static boolean isImageFile(String mimeType) {
        return ArrayUtils.contains(SUPPORTED_IMAGE_ATTACHMENTS, mimeType.toLowerCase());
    }

    public static boolean isSupportedFile(String mimeType) {
        return ArrayUtils.contains(SUPPORTED_FILE_ATTACHMENTS, mimeType.toLowerCase());
    }

    /**
     * Returns the text after the last dot of the display name, or an empty string when there is no
     * extension or the Uri has no row, which none of the lists contain.
     */
    public static String getMimeTypeExtension(Context context, Uri uri) {
        String fileName = getAttachmentFileName(context, uri);
        return FilenameUtils.getExtension(fileName);
    }

    public static String generateFileDestination(String extension) {

        final String lowerCaseExt = extension.toLowerCase();

        // Names differ only by second, so two saves with the same extension in the same second get
        // the same path and the later one overwrites the earlier.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
        String fileName = "/NC_" + timeStamp + "." + lowerCaseExt;

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + fileName;

    }

    /**
     * Reads the OpenableColumns.DISPLAY_NAME column from the first row of the provider's answer,
     * returning an empty string when the query gives no cursor or no rows.
     */
    public static String getAttachmentFileName(Context context, Uri uri) {

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(uri, null, null, null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                return "";
            }

            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));


        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Drops everything up to and including the first underscore, so "abc_photo_1.jpg" becomes
     * "photo_1.jpg"; with no underscore indexOf is -1 and the whole string comes back.
     */
    public static String getAttachmentFileNameFromURL(String attachmentUrl) {
        int firstIndex = attachmentUrl.indexOf("_");
        return attachmentUrl.substring(firstIndex + 1);
    }

    public static boolean checkAttachmentError(Context context, Uri uri) {
        int errorMessage = -1;

        // Both checks run in order, so a file that fails both shows only the size message.
        if (!isSupportedFile(context, uri)) {
            errorMessage = R.string.chat_file_not_supported_message;
        }

        if (!isVideoFile(context, uri) && getAttachementFileSize(context, uri) > MAX_ATTACHMENT_SIZE) {
            errorMessage = R.string.chat_file_size_limit_message;
        }

        // Returns true when a dialog was shown, meaning the caller should reject the attachment.
        if (errorMessage != -1) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.common_error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.common_ok, null)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Returns whole megabytes, truncated by integer division: 5,767,168 bytes (5.5 MB) gives 5,
     * which does not exceed MAX_ATTACHMENT_SIZE of 5 and passes. Returns 0 when there is no row.
     */
    public static long getAttachementFileSize(Context context, Uri uri) {
        Cursor cursor = null;
        Long fileSize = null;
        try {
            cursor = context.getContentResolver()
                    .query(uri, null, null, null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }

            fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            return fileSize / (1024 * 1024);


        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void saveFile(final Context context, final String url, final String destination) {

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        // The context must be an Activity, since both the permission request and the cast require
        // one.
        Activity activity = (Activity) context;

        if (!AppPermissionUtils.hasPermissions(activity, permissions)) {
            // Only asks for permission and returns without downloading; the caller has to invoke
            // saveFile again once request code 1 is granted.
            ActivityCompat.requestPermissions(activity, permissions, 1);
        } else {

            Toast.makeText(context, "Downloading..", Toast.LENGTH_SHORT).show();

            // The no-argument constructor binds to the current thread's Looper, which is how
            // results from the worker thread reach the UI as toasts.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case 0:
                            Toast.makeText(context, "File saved to downloads", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL u = new URL(url);

                        // Streams the response straight to the destination in 8 KB chunks, closing
                        // the output before the input even when a write fails.
                        DataInputStream stream = new DataInputStream(u.openStream());
                        try {
                            DataOutputStream fos = new DataOutputStream(new FileOutputStream(destination));
                            try {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = stream.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                }
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        } finally {
                            stream.close();
                        }

                        // Asks the media scanner to index the new file so it shows up in gallery
                        // and file apps.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(new File(destination)));
                        context.sendBroadcast(intent);

                        // Sent only after the copy and broadcast succeed. Any failure is
                        // logged, the partial file is removed, and the user is told.
                        handler.sendEmptyMessage(0);

                    } catch (Exception e) {
                        e.printStackTrace();
                        new File(destination).delete();
                        handler.sendEmptyMessage(1);
                    }
                }
            }).start();

        }
    }

    /**
     * Expired means the message date plus ATTACHMENT_MAX_DAYS is strictly earlier than the device
     * time: a message from noon on day 1 expires just after noon on day 8.
     */
    public static boolean isExpiredAttachment(Date messageDate) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(messageDate);
        cal.add(Calendar.DAY_OF_MONTH, ATTACHMENT_MAX_DAYS);

        Date newDate = cal.getTime();
        Date currentDate = AppDateUtils.getCurrentTimeFromDevice();


        return newDate.compareTo(currentDate) < 0;
    }

    /**
     * The drawable is started before it is returned, so it animates immediately when used as a
     * placeholder.
     */
    public static CircularProgressDrawable getImagePlaceHolder(Context context) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(20f);
        circularProgressDrawable.start();

        return circularProgressDrawable;
    }

    /**
     * Takes ownership of the input stream and always closes it. Returns true only when the whole
     * copy and both closes succeed.
     */
    public static boolean copyInputStreamToFile(InputStream in, File file) {
        OutputStream out = null;
        boolean isOK = false;

        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks and stops on the first read returning 0 or -1.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            isOK = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close both streams even if there's an exception.
            try {
                if (out != null) {
                    out.close();
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failure to close returns false even if the copy itself finished, since this
                // return replaces the one after the finally block.
                return false;
            }
        }

        return isOK;
    }
}
