/*
 * Holds the Adjust event tokens the app reports at steps of its onboarding, purchase, lesson and
 * reservation flows. trackEvent logs a token and passes it to the Adjust SDK as a new AdjustEvent.
 */
package com.alnotra.alnotra.Util;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class AdjustUtils {

    public static final String EVENT_ID_1_FIRST_LAUNCH = "r0bzc2";
    public static final String EVENT_ID_2_WELCOME_PAGE_OPEN = "4a09on";
    public static final String EVENT_ID_3_PUSH_LOGIN_BUTTON = "bwllee";
    public static final String EVENT_ID_3_PUSH_REGISTER_BUTTON = "3cfmkz";
    public static final String EVENT_ID_4_PURCHASE_DONE = "41g9uv";
    public static final String EVENT_ID_5_FIRST_LESSON_DONE = "hvuk7c";
    public static final String EVENT_ID_5_FIRST_LESSON_DONE_TRIAL_ONLY = "bo14ns";
    public static final String EVENT_ID_5_FIRST_RESERVATION_DONE = "yv89rf";
    public static final String EVENT_ID_7_DISPLAY_INPUT_EMAIL = "3twdad";
    public static final String EVENT_ID_8_DISPLAY_INPUT_NICKNAME = "4esuy5";
    public static final String EVENT_ID_9_DISPLAY_INPUT_CARD = "qnqpkd";

    /**
     * The tag is used directly as the Adjust event token, so it should be one of the constants
     * above. Each call sends a separate event.
     */
    public static void trackEvent(String tag) {

        DebugLog.d("AdjustUtils.trackEvent: " + tag);

        AdjustEvent adjustEvent = new AdjustEvent(tag);
        Adjust.trackEvent(adjustEvent);
    }
}
