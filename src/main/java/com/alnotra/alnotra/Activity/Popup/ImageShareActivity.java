/*
 * Builds a shareable image of the user's total lesson time and lets the user post it to
 * Twitter-like apps or save it to Downloads. onCreate wires the buttons and calls fetch. fetch's
 * callback computes the minutes and sets the message text, then posts createImage so the bitmap is
 * drawn from the laid-out share view. createImage sets mBitmap and mDate together; the share and
 * save paths read them. Saving shows a reload dialog when no bitmap exists yet, while sharing then
 * sends the text alone. Saving may also detour through a storage permission request whose grant
 * re-enters saveImage.
 */
package com.alnotra.alnotra.Activity.Popup;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.AppDrawableUtils;
import com.alnotra.alnotra.Util.AppPermissionUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Twitterシェアをするための画像作成Activity
 */
public class ImageShareActivity extends TranslucentActivity {
    private TextView mMessageView;
    private int mTimeMin;
    private ImageView mCreateImageView;
    private Bitmap mBitmap;

    private Date mDate;

    /**
     * Request code that onRequestPermissionsResult matches in order to resume a save after the
     * storage permission prompt.
     */
    private static final int REQUEST_SAVE_IMAGE = 11111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_share);

        mMessageView = findViewById(R.id.share_textView_message);
        mCreateImageView = findViewById(R.id.share_imageView_create);
        findViewById(R.id.share_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is image/jpeg even when no bitmap exists yet, in which case only the
                // message text is attached.
                createTwitterIntent("image/jpeg");
            }
        });
        findViewById(R.id.share_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
        ImageView closeButton = findViewById(R.id.share_button_close);
        closeButton.setImageDrawable(AppDrawableUtils.getTintDrawable(this, R.drawable.ic_button_close_white, R.color.button_white));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.share_button_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebPopupActivity.startActivity(ImageShareActivity.this, NetworkHelper.SERVER_BASE + "/mobapp/campaign/twitter");
            }
        });
        fetch();
    }

    private void fetch() {
        // Both callbacks dismiss the spinner. On success it closes only after the text is set; on
        // error no image is built, so mBitmap keeps whatever value it had before.
        final Dialog progress = DialogUtils.createProgressDialog(this, mNetworkHelper);
        progress.show();
        mNetworkHelper.requestLessonHistoryCount(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // A response without a lessonCount array leaves the message and the image
                // untouched.
                JSONArray array = response.optJSONArray("lessonCount");
                createLessonHistoryCountList(array);
                progress.dismiss();
            }

            @Override
            public void error(String errorCode, String message) {
                progress.dismiss();
                DialogUtils.showNetworkErrorDialog(ImageShareActivity.this);
            }
        });
    }

    /**
     * total_lesson_time is divided by 60,000, so it is treated as milliseconds. For example,
     * 5,400,000 gives 90 and the plural minutes string, 60,000 gives 1 and the singular string,
     * and anything under 60,000 gives 0. A missing replacement entry or a missing field counts as
     * 0.
     */
    private void createLessonHistoryCountList(JSONArray array) {
        if (array == null) {
            return;
        }

        long totalTime = 0;

        // isNull(0) is also true for an empty array, so an array with no entries leaves totalTime
        // at 0.
        JSONObject firstCount = array.isNull(0)? null : array.optJSONObject(0);
        if (firstCount != null) {
            // "2018/10" の集計は次の要素を使う
            firstCount = !(firstCount.isNull("time")) && firstCount.optString("time").equals("2018/10")?
                    array.optJSONObject(1) : firstCount;
            totalTime = firstCount == null ? 0 : firstCount.optLong("total_lesson_time", 0);
        }
        mTimeMin = (int) (totalTime / (60 * 1000));
        mMessageView.setText(getString(R.string.dialog_image_share_message) + "\n"
                + getString(mTimeMin == 1 ? R.string.common_minute : R.string.common_minutes, mTimeMin));
        // Posted behind the layout pass that the new text asks for, so the image shows it.
        mMessageView.post(new Runnable() {
            @Override
            public void run() {
                createImage();
            }
        });
    }

    private void createImage() {
        View imageParent = findViewById(R.id.share_layout_imageParent);

        // The bitmap takes the view's current measured size, which is why this runs only after the
        // posted layout pass has given the view real dimensions.
        mBitmap = Bitmap.createBitmap(imageParent.getWidth(), imageParent.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);

        // The view is laid out at its layout-param width and height and then drawn into the
        // canvas. The bitmap therefore captures what that view renders, including the minutes text
        // set just before.
        imageParent.layout(0, 0, imageParent.getLayoutParams().width, imageParent.getLayoutParams().height);
        imageParent.draw(canvas);

        mCreateImageView.setImageBitmap(mBitmap);
        // mDate records when this image was made and later names the saved file, so repeated saves
        // of the same image reuse one name.
        mDate = new Date();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DebugLog.d("requestCode: " + requestCode + ", permissions: " + Arrays.toString(permissions) + ", grantResults: " + Arrays.toString(grantResults));

        if (requestCode == REQUEST_SAVE_IMAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            }
        }
    }

    /**
     * Three stages run in order. With no bitmap, an error dialog offers reload, which calls fetch.
     * With storage permission missing, the request starts and the method returns. Otherwise the
     * JPEG goes to Downloads with a minute-precision name: exampleapp_, then yyyyMMddHHmm of
     * mDate, then .jpg.
     */
    private void saveImage() {
        if (mBitmap == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_error)
                    .setPositiveButton(R.string.dialog_reload, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            fetch();
                        }
                    })
                    .show();
            return;
        }

        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (!AppPermissionUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_SAVE_IMAGE);
            return;
        }

        String externalDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String file = externalDirPath + "/" + "exampleapp_" + AppDateUtils.getStringFromDateWithFormat(mDate, "yyyyMMddHHmm") + ".jpg";
        DebugLog.d("path:" + file);
        ImageUtils.saveBitmap(mBitmap, file);

        // The media scanner broadcast makes the new file appear in gallery apps without waiting
        // for a full rescan.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(file)));
        sendBroadcast(intent);
    }

    /**
     * Sends the message text and, if a bitmap exists, a FileProvider content URI for a temporary
     * JPEG holding that bitmap. Targets are limited to installed apps whose package name contains
     * one of the listed fragments.
     */
    private void createTwitterIntent(String type) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_TEXT, mMessageView.getText().toString());
        if (mBitmap != null) {
            try {
                File photoFile = createImageFile();
                ImageUtils.saveBitmap(mBitmap, photoFile.getAbsolutePath());
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.alnotra.alnotra.fileprovider", photoFile));
            } catch (IOException e) {
            }
        }

        // From Android M on, MATCH_ALL lists every activity that handles the intent, not only
        // those marked as default, so fewer share targets are left out.
        int flag = PackageManager.MATCH_DEFAULT_ONLY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PackageManager.MATCH_ALL;
        }
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, flag);

        List<Intent> targetIntentList = new ArrayList<>();
        // Matching is by substring, so any package name containing, for example, "tter" qualifies.
        // Each match gets its own copy of the intent pinned to its package.
        for (ResolveInfo resInfo : resInfoList) {
            if (resInfo.activityInfo.packageName.contains("twi")
                    || resInfo.activityInfo.packageName.contains("twe")
                    || resInfo.activityInfo.packageName.contains("tter")
                    || resInfo.activityInfo.packageName.contains("sobacha")
                    || resInfo.activityInfo.packageName.contains("matecha")
                    || resInfo.activityInfo.packageName.contains("echofon")) {
                DebugLog.d("twitter intent: " + resInfo.activityInfo.packageName);
                Intent intent = new Intent(shareIntent);
                intent.setPackage(resInfo.activityInfo.packageName);
                targetIntentList.add(intent);
            }
        }

        String description = getString(R.string.common_post);
        if (!targetIntentList.isEmpty()) {
            // The first target becomes the chooser's main intent and the rest go in
            // EXTRA_INITIAL_INTENTS, so a single match gives a chooser listing just that app. No
            // matches shows an error dialog instead.
            Intent chooserIntent = Intent.createChooser(targetIntentList.remove(0), description);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntentList.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_error)
                    .setPositiveButton(R.string.common_ok, null)
                    .show();
        }
    }

    private void createInstagramIntent(String type) {
        if (mBitmap == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_error)
                    .setPositiveButton(R.string.dialog_reload, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            fetch();
                        }
                    })
                    .show();
            return;
        }

        try {
            File photoFile = createImageFile();

            if (photoFile != null) {
                ImageUtils.saveBitmap(mBitmap, photoFile.getAbsolutePath());
                DebugLog.d("photoFile: " + photoFile.getAbsolutePath());

                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.alnotra.alnotra.fileprovider",
                        photoFile);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(type);
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);

                int flag = PackageManager.MATCH_DEFAULT_ONLY;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flag = PackageManager.MATCH_ALL;
                }
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, flag);

                List<Intent> targetIntentList = new ArrayList<>();
                for (ResolveInfo resInfo : resInfoList) {
                    if (resInfo.activityInfo.packageName.contains("instagram")) {
                        Intent intent = new Intent(shareIntent);
                        intent.setPackage(resInfo.activityInfo.packageName);
                        targetIntentList.add(intent);
                    }
                }

                String description = getString(R.string.common_post);
                if (!targetIntentList.isEmpty()) {
                    Intent chooserIntent = Intent.createChooser(targetIntentList.remove(0), description);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntentList.toArray(new Parcelable[]{}));
                    startActivity(chooserIntent);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.common_error)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Names the file IMG_ plus a second-precision timestamp. createTempFile adds further
     * characters before .jpg, so repeated shares within one second still get distinct files in the
     * app's external Pictures folder.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );
        DebugLog.d("image: " + image.getAbsolutePath());
        return image;
    }
}
