/*
 * Turns a JSON object whose keys are date-time strings into a map from Date to ReservationSlot,
 * each slot holding a state code and a count of open counselors. The device time zone is read once
 * per call and applied to every key, so all dates in one map share the same offset. Callers look
 * up a slot by its Date and compare getState against the STATE_ constants.
 */
package com.alnotra.alnotra.Model;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 予約終可否
 */
public class ReservationSlot {

    /**
     * State codes matched against each entry's "state" field. A missing field yields 0, which
     * matches none of these.
     */
    public static final int STATE_MY_RESERVATION = 1;
    public static final int STATE_RESERVED_OTHER_TEACHER_OPEN = 2;
    public static final int STATE_RESERVED_OTHER_TEACHER_CLOSED = 3;
    public static final int STATE_RESERVED_OTHER_STUDENT = 4;
    public static final int STATE_RESERVE_SLOT_LIMIT = 5;
    public static final int STATE_PAST_TIME = 6;
    public static final int STATE_OPEN_RESERVATION = 7;
    public static final int STATE_OPEN_RESERVATION_FREE = 8;

    public static final int STATE_CLOSE_FREE = 9;


    private int mState;
    private int mOpenCount;

    /**
     * Defaults the open count to 1, the same default the parser uses when "open_counselor" is
     * absent.
     */
    public ReservationSlot(int state) {
        this(state, 1);
    }

    public ReservationSlot(int state, int openCount) {
        mState = state;
        mOpenCount = openCount;
    }

    public int getOpenCount() {
        return mOpenCount;
    }

    public int getState() {
        return mState;
    }

    public static HashMap<Date, ReservationSlot> createReservationSlotsFromJson(JSONObject jsonObject) {

        // Stays empty when jsonObject is null. If two keys convert to the same Date, only the slot
        // iterated later is kept, since put replaces the earlier one.
        HashMap<Date, ReservationSlot> slotHash = new HashMap<>();
        AppTimeZone appTimeZone = UserDataManager.getInstance().getTimeZoneFromDevice();
        if (jsonObject != null) {
            Iterator<String> i = jsonObject.keys();
            while (i.hasNext()) {
                String key = i.next();
                if (!jsonObject.isNull(key)) {
                    final JSONObject child = jsonObject.optJSONObject(key);
                    final int state = child.optInt("state", 0);
                    final int openCounselor = child.optInt("open_counselor",1);

                    // キーの日時文字列を端末のタイムゾーン差分に合わせて変換
                    Date date = AppDateUtils.getJstDateFromTimeZone(AppDateUtils.getDateFromString(key, "yyyy-MM-dd HH:mm", false, 1), appTimeZone.getJpTimeDiff());
                    ReservationSlot slot = new ReservationSlot(state, openCounselor);
                    slotHash.put(date, slot);
                }
            }
        }
        return slotHash;
    }
}
