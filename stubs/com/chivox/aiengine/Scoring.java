// Part of the stand-in for the Chivox AIEngine SDK (not served): scores a recording from the
// recording itself. The audio is cut into 20 ms frames and a frame counts as speech when it is
// loud enough. Each reference word gets the share of speech in its part of the spoken stretch
// (accuracy is their mean); fluency compares the speaking time with the time the words need and
// counts long pauses. No speech gives 0 everywhere. The result has the fields of the requested
// coreType.
package com.chivox.aiengine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Scoring {
    private static final double SPEECH_RMS = 500;
    private static final double SECONDS_PER_WORD = 0.4;
    private static final int FRAMES_PER_SECOND = 50;

    private Scoring() {
    }

    static boolean supports(String coreType) {
        return "en.sent.score".equals(coreType) || "en.sent.rec".equals(coreType)
                || "en.prtl.exam".equals(coreType);
    }

    /** Loudness of a block, 0 (silence, -60 dBFS and below) to 100 (full scale). */
    static int intensity(short[] samples, int offset, int count) {
        double dbfs = 20 * Math.log10(Math.max(rms(samples, offset, count), 1) / 32768.0);
        return (int) Math.max(0, Math.min(100, Math.round((dbfs + 60) * 100 / 60)));
    }

    private static double rms(short[] samples, int offset, int count) {
        double sum = 0;
        for (int i = offset; i < offset + count; i++) {
            sum += (double) samples[i] * samples[i];
        }
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }

    static JSONObject score(short[] samples, int sampleRate, String coreType, Object refText) throws JSONException {
        int frameLength = Math.max(1, sampleRate / FRAMES_PER_SECOND);
        boolean[] speech = new boolean[samples.length / frameLength];
        int speechFrames = 0;
        int first = -1;
        int last = -1;
        for (int f = 0; f < speech.length; f++) {
            speech[f] = rms(samples, f * frameLength, frameLength) > SPEECH_RMS;
            if (speech[f]) {
                speechFrames++;
                last = f;
                if (first < 0) {
                    first = f;
                }
            }
        }
        double spokenSeconds = (double) speechFrames / FRAMES_PER_SECOND;
        String[] words = words(refText, spokenSeconds);

        int[] wordScores = new int[words.length];
        int spokenWords = 0;
        int accuracy = 0;
        for (int i = 0; i < words.length && speechFrames > 0; i++) {
            int from = first + (last - first + 1) * i / words.length;
            int to = Math.max(from + 1, first + (last - first + 1) * (i + 1) / words.length);
            int inWord = 0;
            for (int f = from; f < to; f++) {
                inWord += speech[f] ? 1 : 0;
            }
            wordScores[i] = 100 * inWord / (to - from);
            accuracy += wordScores[i];
            spokenWords += wordScores[i] >= 50 ? 1 : 0;
        }
        accuracy = words.length == 0 ? 0 : accuracy / words.length;

        int pauses = 0;
        int silence = 0;
        for (int f = Math.max(first, 0); f <= last; f++) {
            silence = speech[f] ? 0 : silence + 1;
            pauses += silence == FRAMES_PER_SECOND * 3 / 10 ? 1 : 0;
        }
        double needed = Math.max(1, words.length) * SECONDS_PER_WORD;
        double pace = spokenSeconds == 0 ? 0 : Math.min(spokenSeconds / needed, needed / spokenSeconds);
        double continuity = Math.max(0, 1 - (double) pauses / Math.max(1, words.length));
        int fluency = (int) Math.round(100 * pace * continuity);
        int overall = (accuracy + fluency) / 2;
        int content = words.length == 0 ? 0 : 100 * spokenWords / words.length;

        JSONObject result = new JSONObject();
        result.put("overall", overall);
        if ("en.prtl.exam".equals(coreType)) {
            JSONObject dimensions = new JSONObject();
            dimensions.put("cnt", Math.round(content / 10.0));
            dimensions.put("flu", Math.round(fluency * 3 / 100.0));
            dimensions.put("pron", Math.round(accuracy * 4 / 100.0));
            dimensions.put("grammar", Math.round(content * continuity * 3 / 100.0));
            result.put("details", new JSONObject().put("multi_dim", dimensions));
            return result;
        }
        result.put("accuracy", accuracy);
        result.put("fluency", new JSONObject().put("overall", fluency));
        if ("en.sent.rec".equals(coreType)) {
            result.put("conf", content);
        }
        JSONArray details = new JSONArray();
        for (int i = 0; i < words.length; i++) {
            details.put(new JSONObject().put("char", words[i]).put("score", wordScores[i]));
        }
        result.put("details", details);
        return result;
    }

    /**
     * The reference words: a text, one of "a|b|c", or one of the texts of {"lm": [{"text": ..}]};
     * of several answers the one whose length best fits the time spoken.
     */
    private static String[] words(Object refText, double spokenSeconds) {
        String[] answers;
        if (refText instanceof JSONObject) {
            JSONArray lm = ((JSONObject) refText).optJSONArray("lm");
            answers = new String[lm == null ? 0 : lm.length()];
            for (int i = 0; i < answers.length; i++) {
                answers[i] = lm.optJSONObject(i) == null ? "" : lm.optJSONObject(i).optString("text");
            }
        } else {
            answers = String.valueOf(refText).split("\\|");
        }
        String[] best = new String[0];
        double bestGap = Double.MAX_VALUE;
        for (String answer : answers) {
            String trimmed = answer.trim();
            String[] words = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
            double gap = Math.abs(words.length * SECONDS_PER_WORD - spokenSeconds);
            if (gap < bestGap) {
                best = words;
                bestGap = gap;
            }
        }
        return best;
    }
}
