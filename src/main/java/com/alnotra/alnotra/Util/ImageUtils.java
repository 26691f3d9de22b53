package com.alnotra.alnotra.Util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageUtils {

    /**
     * Longest side, in pixels, of a bitmap from loadReductionBitmap.
     */
    private static final int REDUCTION_MAX_SIZE = 1280;
    private static final String TEMP_IMAGE_FILE_NAME = "temp_image.jpg";
    private static final String CACHE_IMAGE_DIR = "teacher_image";

    /**
     * A snapshot of the view as it is drawn now. Returns null for a view that has not been laid out
     * (zero width or height).
     */
    public static Bitmap createViewImage(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes the image at the uri, skipping pixels by a power of two so that neither side is
     * above REDUCTION_MAX_SIZE. For example, a 4000x3000 photo loads as 1000x750. Returns null
     * when the image can't be read.
     */
    public static Bitmap loadReductionBitmap(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }

        int sampleSize = 1;
        while (options.outWidth / sampleSize > REDUCTION_MAX_SIZE || options.outHeight / sampleSize > REDUCTION_MAX_SIZE) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG to one fixed file in the cache directory, replacing the previous
     * one. Returns null when nothing could be written.
     */
    public static File saveTempBitmap(Activity activity, Bitmap bitmap) {
        if (activity == null || bitmap == null) {
            return null;
        }

        File file = new File(activity.getCacheDir(), TEMP_IMAGE_FILE_NAME);
        if (!writeBitmap(bitmap, file, Bitmap.CompressFormat.JPEG)) {
            return null;
        }
        return file;
    }

    /**
     * Cuts the largest centred square out of the bitmap and masks it to a circle; the corners are
     * transparent.
     */
    public static Bitmap trimCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Writes the bitmap as a JPEG to the given path, creating missing parent directories.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return;
        }

        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        writeBitmap(bitmap, file, Bitmap.CompressFormat.JPEG);
    }

    /**
     * True when saveCacheImageBitmap has stored an image under this key (an image URL or a video
     * id).
     */
    public static boolean isSavedTeacherImage(Activity activity, String key) {
        if (activity == null || key == null) {
            return false;
        }
        return new File(getTeacherImageFilePath(activity, key)).exists();
    }

    /**
     * The cache file for the key. The name is the key's MD5, so any URL maps to a plain file name.
     */
    public static String getTeacherImageFilePath(Activity activity, String key) {
        File dir = new File(activity.getCacheDir(), CACHE_IMAGE_DIR);
        return new File(dir, md5(key) + ".png").getAbsolutePath();
    }

    /**
     * Stores the bitmap as a PNG under the key, so transparency is kept.
     */
    public static void saveCacheImageBitmap(Activity activity, Bitmap bitmap, String key) {
        if (activity == null || bitmap == null || key == null) {
            return;
        }

        File file = new File(getTeacherImageFilePath(activity, key));
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        writeBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
    }

    private static boolean writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is always available; the hash code is a last resort.
            return Integer.toHexString(text.hashCode());
        }
    }
}
