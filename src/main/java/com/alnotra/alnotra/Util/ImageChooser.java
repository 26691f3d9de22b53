package com.alnotra.alnotra.Util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the camera and gallery intents for picking a picture, and finds the picked picture's Uri
 * in the result.
 */
public class ImageChooser {

    private static final String FILE_PROVIDER_AUTHORITY = "com.alnotra.alnotra.fileprovider";

    /**
     * The file the camera writes to. It is static because callers create a new ImageChooser on
     * each start, and the camera's result arrives after that.
     */
    private static Uri sCurrentPictureUri;

    private Activity mActivity;

    public ImageChooser(Activity activity) {
        mActivity = activity;
    }

    /**
     * The camera returns no data when it is given an output file, so the picture is found through
     * getCurrentPictureUri afterwards. If no file can be made, the camera returns its own result.
     */
    public Intent getCameraChooserIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = createImageFile();
        if (photoFile != null) {
            sCurrentPictureUri = FileProvider.getUriForFile(mActivity, FILE_PROVIDER_AUTHORITY, photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, sCurrentPictureUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            sCurrentPictureUri = null;
        }
        return intent;
    }

    public Intent getGalleryChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public Uri getCurrentPictureUri() {
        return sCurrentPictureUri;
    }

    /**
     * The gallery's picture comes in the data; the camera's is the file from
     * getCameraChooserIntent. Returns null for a cancelled or failed pick.
     */
    public Uri getUriOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }

        if (data != null && data.getData() != null) {
            return data.getData();
        }
        return sCurrentPictureUri;
    }

    /**
     * In the app's external Pictures folder, the one the file provider shares; null when that
     * storage is unavailable.
     */
    private File createImageFile() {
        File directory = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) {
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            return File.createTempFile("IMG_" + timeStamp, ".jpg", directory);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
