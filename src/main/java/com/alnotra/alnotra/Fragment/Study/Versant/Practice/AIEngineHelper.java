package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.content.Context;

import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.FileAttachmentUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The speech-scoring engine reads its resources from a file path, not from the APK's assets, so
 * they are copied out to the app's files directory first.
 */
public class AIEngineHelper {

    /**
     * Copies the asset to files/&lt;assetName&gt; unless it is already there (or always, with
     * overwrite), and returns that file's path. Returns null when the asset can't be copied.
     */
    public static String extractResourceOnce(Context context, String assetName, boolean overwrite) {
        File file = new File(context.getFilesDir(), assetName);

        if (file.exists() && !overwrite) {
            return file.getAbsolutePath();
        }

        InputStream in;
        try {
            in = context.getAssets().open(assetName);
        } catch (IOException e) {
            DebugLog.e("AIEngineHelper: " + e.getMessage());
            return null;
        }

        // A partly written file is removed, so the next call copies again.
        if (!FileAttachmentUtils.copyInputStreamToFile(in, file)) {
            file.delete();
            return null;
        }

        return file.getAbsolutePath();
    }
}
