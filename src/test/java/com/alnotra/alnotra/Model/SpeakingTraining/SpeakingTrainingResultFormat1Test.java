/*
 * Tests under Robolectric how SpeakingTrainingResultFormat1 turns a scoring JSON result into the
 * scores and words it exposes. A helper builds the JSON from chosen overall, fluency and accuracy
 * values, and each test checks the fields the constructor fills.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scores a speaking-training answer shows are clamped against the engine's overall score. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeakingTrainingResultFormat1Test {

    /**
     * Builds result.overall, result.accuracy, result.fluency.overall and one details entry whose
     * char is hello, always passing null and 1 as the other constructor arguments.
     */
    private static SpeakingTrainingResultFormat1 result(int overall, int fluency, int accuracy) throws Exception {
        JSONObject json = new JSONObject().put("result", new JSONObject()
                .put("overall", overall)
                .put("accuracy", accuracy)
                .put("fluency", new JSONObject().put("overall", fluency))
                .put("details", new org.json.JSONArray()
                        .put(new JSONObject().put("char", "hello").put("score", 90))));
        return new SpeakingTrainingResultFormat1(json, null, 1);
    }

    @Test
    public void lowOverallCapsHigherScoresAndHighOverallRaisesLowerOnes() throws Exception {
        SpeakingTrainingResultFormat1 low = result(50, 70, 40);
        // With overall 50, fluency 70 is expected to drop to 50 and accuracy 40 to stay as
        // pronunciation; the expected overall 45 is (50 + 40) / 2.
        assertEquals(50, low.mFluency);
        assertEquals(40, low.mPronunciation);
        assertEquals(45, low.mOverall);

        SpeakingTrainingResultFormat1 high = result(85, 60, 95);
        // With overall 85, fluency 60 is expected to rise to 80 and accuracy 95 to stay; 87 is (80
        // + 95) / 2 with the half dropped.
        assertEquals(80, high.mFluency);
        assertEquals(95, high.mPronunciation);
        assertEquals(87, high.mOverall);

        SpeakingTrainingResultFormat1 middle = result(60, 70, 75);
        assertEquals(70, middle.mFluency);
        assertEquals(72, middle.mOverall);
        assertEquals("hello", middle.mWords.get(0).mWord);
    }

    @Test
    public void noResultLeavesScoresAtZero() throws Exception {
        SpeakingTrainingResultFormat1 none = new SpeakingTrainingResultFormat1(new JSONObject(), null, 2);
        // Without a result key, the overall is expected to stay 0 and no words are read.
        assertEquals(0, none.mOverall);
        assertEquals(0, none.mWords.size());
    }
}
