package com.alnotra.alnotra.Model;

import com.alnotra.alnotra.Util.DebugLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A PCM WAV file in the recorder's format: 16 kHz, mono, 16-bit. createFile writes the header, and
 * every addBigEndianData appends samples and rewrites the two sizes in the header, so the file is a
 * complete WAV after each call and needs no closing step.
 */
public class WaveFile {

    private static final int SAMPLE_RATE = 16000;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;
    private static final int HEADER_SIZE = 44;

    private String mPath;
    private int mDataSize;

    /**
     * Replaces any file at the path with an empty WAV (header only).
     */
    public void createFile(String path) {
        mPath = path;
        mDataSize = 0;

        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(createHeader());
        } catch (IOException e) {
            DebugLog.e("WaveFile: " + e.getMessage());
            mPath = null;
        }
    }

    /**
     * The samples come as Java shorts (big-endian); WAV stores them little-endian, so each is
     * written low byte first.
     */
    public void addBigEndianData(short[] shortData) {
        if (mPath == null || shortData == null) {
            return;
        }

        byte[] bytes = new byte[shortData.length * 2];
        for (int i = 0; i < shortData.length; i++) {
            bytes[i * 2] = (byte) (shortData[i] & 0xff);
            bytes[i * 2 + 1] = (byte) ((shortData[i] >> 8) & 0xff);
        }

        try (RandomAccessFile file = new RandomAccessFile(mPath, "rw")) {
            file.seek(HEADER_SIZE + mDataSize);
            file.write(bytes);
            mDataSize += bytes.length;

            // RIFF chunk size (everything after its first 8 bytes) and data chunk size
            file.seek(4);
            file.write(littleEndianInt(HEADER_SIZE - 8 + mDataSize));
            file.seek(40);
            file.write(littleEndianInt(mDataSize));
        } catch (IOException e) {
            DebugLog.e("WaveFile: " + e.getMessage());
        }
    }

    private byte[] createHeader() {
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        short blockAlign = (short) (CHANNELS * BITS_PER_SAMPLE / 8);

        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putBytes(header, 4, littleEndianInt(HEADER_SIZE - 8));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putBytes(header, 16, littleEndianInt(16));
        putBytes(header, 20, littleEndianShort((short) 1)); // PCM
        putBytes(header, 22, littleEndianShort(CHANNELS));
        putBytes(header, 24, littleEndianInt(SAMPLE_RATE));
        putBytes(header, 28, littleEndianInt(byteRate));
        putBytes(header, 32, littleEndianShort(blockAlign));
        putBytes(header, 34, littleEndianShort(BITS_PER_SAMPLE));
        putAscii(header, 36, "data");
        putBytes(header, 40, littleEndianInt(0));
        return header;
    }

    private static void putAscii(byte[] dest, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            dest[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putBytes(byte[] dest, int offset, byte[] src) {
        System.arraycopy(src, 0, dest, offset, src.length);
    }

    private static byte[] littleEndianInt(int value) {
        return new byte[]{
                (byte) (value & 0xff),
                (byte) ((value >> 8) & 0xff),
                (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 24) & 0xff)
        };
    }

    private static byte[] littleEndianShort(short value) {
        return new byte[]{
                (byte) (value & 0xff),
                (byte) ((value >> 8) & 0xff)
        };
    }
}
