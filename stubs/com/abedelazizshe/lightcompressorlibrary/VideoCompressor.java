// Stand-in for LightCompressor's VideoCompressor (not served). A plain stand-in: re-encoding video
// is beyond it, so it writes the video unchanged to the output path, on a background thread,
// reporting the progress of the copy; onFailure when the input can't be read or the output
// written.
package com.abedelazizshe.lightcompressorlibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompressor {
    private VideoCompressor() {
    }

    public static void start(final String inputPath, final String outputPath, final CompressionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                File input = new File(inputPath);
                long total = Math.max(1, input.length());
                long done = 0;
                try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(outputPath)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                        done += read;
                        listener.onProgress(100f * done / total);
                    }
                } catch (IOException e) {
                    new File(outputPath).delete();
                    listener.onFailure(e.getMessage());
                    return;
                }
                listener.onSuccess();
            }
        }, "VideoCompressor").start();
    }
}
