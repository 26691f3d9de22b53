// Stand-in for the Chivox AIEngine SDK's com.chivox.aiengine.AudioSrc (Chivox is not served): where
// an evaluation's audio comes from. InnerRecorder records 16-bit mono PCM from the microphone
// (android.media.AudioRecord) for recordParam.duration ms at most, and saves it as a WAV file.
package com.chivox.aiengine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class AudioSrc {

    public static class InnerRecorder extends AudioSrc {
        public final RecordParam recordParam = new RecordParam();

        /** Set by stop(); cleared when an evaluation starts with this recorder. */
        volatile boolean mStopped;

        public static class RecordParam {
            /** Bytes per sample; only 2 (16 bit) is recorded. */
            public int sampleBytes = 2;
            public int sampleRate = 16000;
            /** The WAV file to save the recording in, or null. */
            public File saveFile;
            /** Longest recording in milliseconds; 0 for no limit. */
            public int duration;
        }

        /** Receives each block of samples while recording. */
        interface Sink {
            void onSamples(short[] samples, int offset, int count);
        }

        void stop() {
            mStopped = true;
        }

        /**
         * Records until stop() or the duration is reached; returns the samples, or null when the
         * microphone could not be opened.
         */
        short[] record(Sink sink) {
            int rate = recordParam.sampleRate > 0 ? recordParam.sampleRate : 16000;
            int block = rate / 10;
            int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder;
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, block * 2));
            } catch (RuntimeException e) {
                return null;
            }
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                return null;
            }
            long limit = recordParam.duration > 0 ? (long) rate * recordParam.duration / 1000 : Long.MAX_VALUE;
            short[] samples = new short[rate];
            int total = 0;
            recorder.startRecording();
            while (!mStopped && total < limit) {
                if (samples.length - total < block) {
                    samples = Arrays.copyOf(samples, samples.length * 2);
                }
                int read = recorder.read(samples, total, (int) Math.min(block, limit - total));
                if (read <= 0) {
                    break;
                }
                sink.onSamples(samples, total, read);
                total += read;
            }
            recorder.stop();
            recorder.release();
            return Arrays.copyOf(samples, total);
        }

        /** Writes the samples to saveFile as a WAV file; returns its path, or null. */
        String save(short[] samples) {
            File file = recordParam.saveFile;
            if (file == null) {
                return null;
            }
            int rate = recordParam.sampleRate > 0 ? recordParam.sampleRate : 16000;
            int dataSize = samples.length * 2;
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + dataSize);
                wav.write(new byte[]{'R', 'I', 'F', 'F'});
                writeInt(wav, 36 + dataSize);
                wav.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
                writeInt(wav, 16);
                writeShort(wav, 1);
                writeShort(wav, 1);
                writeInt(wav, rate);
                writeInt(wav, rate * 2);
                writeShort(wav, 2);
                writeShort(wav, 16);
                wav.write(new byte[]{'d', 'a', 't', 'a'});
                writeInt(wav, dataSize);
                for (short sample : samples) {
                    writeShort(wav, sample);
                }
                wav.writeTo(out);
                return file.getAbsolutePath();
            } catch (IOException e) {
                return null;
            }
        }

        private static void writeInt(ByteArrayOutputStream out, int value) {
            writeShort(out, value);
            writeShort(out, value >> 16);
        }

        private static void writeShort(ByteArrayOutputStream out, int value) {
            out.write(value);
            out.write(value >> 8);
        }
    }
}
