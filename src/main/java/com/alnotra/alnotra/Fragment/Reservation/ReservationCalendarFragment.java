/*
 * Shows a seven-day grid of half-hour reservation cells for the teacher held by the reservation
 * data manager, colours each cell by its slot state from the server, and lets the user tap a
 * bookable cell to go on to confirmation. fetch() drives the flow: it shows the loading overlay,
 * may first refresh counselor details, then loads time zone and server time, then requests the
 * calendar for an avatar, counselor or regular teacher. Each successful calendar response stores
 * the slots, start date and caution flag, and calls initCalendar(), which builds the columns and
 * hides the overlay through onFinishLoading(). The click listener reads the same slot map to
 * decide between dialogs and startReservation(). A scroll listener keeps the day header and time
 * column aligned with the grid and remembers the offset so a rebuild restores it.
 */
package com.alnotra.alnotra.Fragment.Reservation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Model.AppTimeZone;
import com.alnotra.alnotra.Model.ReservationSlot;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every calendar request failure retries through fetch(), so a failure repeats the time zone
 * request as well as the calendar request.
 */
public class ReservationCalendarFragment extends CustomFragment {
    /**
     * Number of day columns built; loops index dayResIds with it, so it must not exceed that
     * array's seven entries.
     */
    public static final int CALENDAR_DAY_MAX = 7;

    private View mRootView;
    private LinearLayout mCalendarLayout;
    private LinearLayout mTimeLayout;
    private LinearLayout mContentsLayout;
    private ImageView mIconImageView;
    private HorizontalScrollView mHorizontalScrollView;
    private ScrollView mScrollView;
    private View mLoadingView;

    /**
     * First bookable day from the server's start_date; cells with no slot before it are painted as
     * past unless mAddedStartDate is set.
     */
    private Date mStartDate;
    /**
     * Server time shifted into the user's zone; the grid begins at this value's midnight plus the
     * start offset.
     */
    private Date mCurrentTime;
    /**
     * Keys are slot start times in JST, so every lookup converts the cell time with
     * getJstDateFromTimeZone first and must produce an equal Date.
     */
    private HashMap<Date, ReservationSlot> mReservationSlots;
    private ReservationDataManager mReservationDataManager;
    private UserDataManager mUserManager;
    private NoDataView mNoDataView;
    private ViewGroup mActionBarParent;

    /**
     * 64dp in pixels, used as both row height and column width when computing scroll offsets.
     */
    private int mCellSize;
    /**
     * Column index 0 to 6 whose rows get the selected state.
     */
    private int mSelectDate = 0;
    /**
     * Start and end are half-hour row indexes with the end exclusive; the pair 0 and 48 means no
     * specific range was chosen.
     */
    private int mSelectStartTime = 0;
    private int mSelectEndTime = 48;
    /**
     * Row index to scroll to on the first build; reset to 0 once applied.
     */
    private int mDefaultPosition;
    /**
     * Last horizontal and vertical scroll offsets; any non-zero value overrides mDefaultPosition
     * when the grid is rebuilt.
     */
    private int[] mShowPosition = {0, 0};

    /**
     * True when the start date was pushed forward a day because its last slot had already passed;
     * it disables the before-start-date painting.
     */
    private boolean mAddedStartDate;
    private boolean mEnoughCoin;
    private boolean mShowCaution;

    /**
     * Shared by all three calendar requests; allows five retries and is reset to 0 only after the
     * error dialog is shown.
     */
    private int mTryCount = 0;
    /**
     * Set on every resume; for a counselor the next fetch refreshes the teacher first, and both
     * counselor-detail callbacks clear it.
     */
    private boolean mIsUpdateTeacher = false;

    /**
     * One cell id per half-hour row, 48 rows covering 24 hours; row j starts j times 30 minutes
     * after the start offset, so j = 3 is 90 minutes in.
     */
    private static final int[] cellResIds = {
            R.id.resv_0000, R.id.resv_0030, R.id.resv_0100, R.id.resv_0130, R.id.resv_0200, R.id.resv_0230,
            R.id.resv_0300, R.id.resv_0330, R.id.resv_0400, R.id.resv_0430, R.id.resv_0500, R.id.resv_0530,
            R.id.resv_0600, R.id.resv_0630, R.id.resv_0700, R.id.resv_0730, R.id.resv_0800, R.id.resv_0830,
            R.id.resv_0900, R.id.resv_0930, R.id.resv_1000, R.id.resv_1030, R.id.resv_1100, R.id.resv_1130,
            R.id.resv_1200, R.id.resv_1230, R.id.resv_1300, R.id.resv_1330, R.id.resv_1400, R.id.resv_1430,
            R.id.resv_1500, R.id.resv_1530, R.id.resv_1600, R.id.resv_1630, R.id.resv_1700, R.id.resv_1730,
            R.id.resv_1800, R.id.resv_1830, R.id.resv_1900, R.id.resv_1930, R.id.resv_2000, R.id.resv_2030,
            R.id.resv_2100, R.id.resv_2130, R.id.resv_2200, R.id.resv_2230, R.id.resv_2300, R.id.resv_2330
    };

    /**
     * Labels for the same 48 rows, filled once in initViews.
     */
    private static final int[] timeCellResIds = {
            R.id.time_0000, R.id.time_0030, R.id.time_0100, R.id.time_0130, R.id.time_0200, R.id.time_0230,
            R.id.time_0300, R.id.time_0330, R.id.time_0400, R.id.time_0430, R.id.time_0500, R.id.time_0530,
            R.id.time_0600, R.id.time_0630, R.id.time_0700, R.id.time_0730, R.id.time_0800, R.id.time_0830,
            R.id.time_0900, R.id.time_0930, R.id.time_1000, R.id.time_1030, R.id.time_1100, R.id.time_1130,
            R.id.time_1200, R.id.time_1230, R.id.time_1300, R.id.time_1330, R.id.time_1400, R.id.time_1430,
            R.id.time_1500, R.id.time_1530, R.id.time_1600, R.id.time_1630, R.id.time_1700, R.id.time_1730,
            R.id.time_1800, R.id.time_1830, R.id.time_1900, R.id.time_1930, R.id.time_2000, R.id.time_2030,
            R.id.time_2100, R.id.time_2130, R.id.time_2200, R.id.time_2230, R.id.time_2300, R.id.time_2330
    };

    /**
     * Header label per column, shown only for columns that are added to the grid.
     */
    private static final int[] dayResIds = {
            R.id.textView_day1, R.id.textView_day2, R.id.textView_day3, R.id.textView_day4, R.id.textView_day5,
            R.id.textView_day6, R.id.textView_day7
    };

    /**
     * Keys match those read in initViews; for example createArguments(2, 18, 20) selects rows 18
     * and 19 of the third column.
     */
    public static Bundle createArguments(int date, int startTime, int endTime) {
        Bundle args = new Bundle();
        args.putInt("date", date);
        args.putInt("selected_start_time", startTime);
        args.putInt("selected_end_time", endTime);
        return args;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reservation_calendar, container, false);
        mShowFailedTimeZoneDialog = true;

        mReservationDataManager = ReservationDataManager.getInstance();
        // Converts 64dp by device density, so at density 2.0 this gives 128 pixels.
        mCellSize = (int) ScreenUtils.dipToPixel(getActivity(), 64);
        mUserManager = UserDataManager.getInstance();
        // Missing keys fall back to the same values as the field initializers.
        Bundle args = getArguments();
        if (args != null) {
            mSelectDate = args.getInt("date", 0);
            mSelectStartTime = args.getInt("selected_start_time", 0);
            mSelectEndTime = args.getInt("selected_end_time", 48);
        }

        mCalendarLayout = mRootView.findViewById(R.id.layout_calendar);
        mTimeLayout = mRootView.findViewById(R.id.layout_time);
        mContentsLayout = mRootView.findViewById(R.id.layout_reservations);
        mIconImageView = mRootView.findViewById(R.id.imageView_teacherIcon);
        mHorizontalScrollView = mRootView.findViewById(R.id.horizontalScrollView);
        mScrollView = mRootView.findViewById(R.id.scrollView);
        mLoadingView = mRootView.findViewById(R.id.reservation_calendar_loading);

        // Both scroll views share one listener that reads both offsets each time, so movement on
        // either axis realigns the header and time column.
        mHorizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);

        mNoDataView = mRootView.findViewById(R.id.noDataView);
        // Tapping the no-data view runs the whole fetch chain again.
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetch();
            }
        });

        mRootView.findViewById(R.id.reservation_calendar_button_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebFragment fragment = new WebFragment();
                fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/usage/reservation_rules"));
                showFragment(fragment, false);
            }
        });

        // Only the time of day matters here: epoch midnight plus the start offset, then 30 * 60000
        // ms per row, so row 3 is labelled 90 minutes after the start.
        Date date = AppDateUtils.getDateFromString("1970-01-01 00:00:00");
        date = AppDateUtils.addDate(date, AppDateUtils.getStartMinutes());
        for (int i = 0; i < timeCellResIds.length; i++) {
            TextView textView = mRootView.findViewById(timeCellResIds[i]);
            Date targetDate = AppDateUtils.addDate(date, 30 * 60000 * i);
            String value = AppDateUtils.getStringFromDate(targetDate, AppDateUtils.FORMAT_ID_HM, false);
            textView.setText(value);
        }

        return mRootView;
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);

        // Leaves the labels untouched and mActionBarParent unset when no teacher is present, so
        // onTeacherUpdate will not redraw the bar later.
        if (container == null || mReservationDataManager.getTeacher() == null || getActivity() == null || isDetached()) {
            return;
        }
        // Kept so onTeacherUpdate can rerun this method when the coin value changes.
        mActionBarParent = container;
        TextView textView = container.findViewById(R.id.reservation_calendar_textView_teacher_name);
        TextView coinTextView = container.findViewById(R.id.reservation_calendar_textView_coin);
        // Counselors show a fixed string instead of the teacher's English name.
        if (mReservationDataManager.getTeacher().isCounselor()) {
            textView.setText(R.string.counselor_name);
        } else {
            textView.setText(mReservationDataManager.getTeacher().getEnglishName());
        }
        coinTextView.setText(getString(R.string.common_number_int, mReservationDataManager.getTeacher().getCoin()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // For non-counselors the flag has no effect and is never cleared.
        mIsUpdateTeacher = true;
        fetch();
    }

    @Override
    public void onDestroyView() {
        // The view is already off the window here; the listeners live on the window's observer,
        // once per scroll view.
        if (getActivity() != null) {
            ViewTreeObserver observer = getActivity().getWindow().getDecorView().getViewTreeObserver();
            observer.removeOnScrollChangedListener(mOnScrollChangedListener);
            observer.removeOnScrollChangedListener(mOnScrollChangedListener);
        }
        super.onDestroyView();
    }

    @Override
    public void reload() {
        // A reload rebuilds from fresh server data rather than the cached slots.
        super.reload();
        fetch();
    }

    @Override
    protected void init() {
        // Records a screen-view event with the analytics library each time init runs.
        Repro.track("【画面】予約時間指定");
    }

    /**
     * Re-entered from its own callbacks for the counselor refresh and for retries, so each pass
     * starts again from these guards.
     */
    private void fetch() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        // Fades the overlay in only when hidden, so chained and retried calls do not restart the
        // animation.
        if (mLoadingView.getVisibility() == View.GONE) {
            mLoadingView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
            mLoadingView.startAnimation(animation);
        }
        DebugLog.d("fetch: 1");
        // When this returns early the overlay stays shown until a later fetch, from resume or
        // reload, completes.
        if (getCustomActivity() == null
                || getCustomActivity().getNetworkHelper() == null
                || getCustomActivity().isPaused()
                || mReservationDataManager.getTeacher() == null) {
            return;
        }

        // Refreshes counselor details first, then calls fetch() again with the flag cleared so the
        // second pass reaches the time zone request; the error path clears it too so it cannot
        // loop.
        if (mIsUpdateTeacher && mReservationDataManager.getTeacher().isCounselor()) {
            getCustomActivity().getNetworkHelper().requestCounselorDetail(new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject response) {
                    Teacher teacher = Teacher.createTeacherFromDetail(response);
                    onTeacherUpdate(teacher);
                    mIsUpdateTeacher = false;
                    fetch();
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    mIsUpdateTeacher = false;
                    fetch();
                }
            });
            return;
        }

        // Loaded before the calendar because mCurrentTime anchors the grid; the result flag is
        // ignored and the server time is read either way.
        mUserManager.requestFetchTimeZone(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                // Parsed as JST and then shifted into the user's zone.
                mCurrentTime = AppDateUtils.getDateFromString(mUserManager.getServerTime());
                mCurrentTime = AppDateUtils.getTimeZoneDateFromJst(mCurrentTime);
                if (getCustomActivity() == null
                        || getCustomActivity().getNetworkHelper() == null
                        || getCustomActivity().isPaused()) {
                    return;
                }

                // Avatars, counselors and regular teachers use different calendar requests, but
                // all three success handlers parse the response the same way.
                if (mReservationDataManager.getTeacher().isAvatar()) {
                    getCustomActivity().getNetworkHelper().requestAvatarReservationCalendar(mReservationDataManager.getTeacher().getId(), new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject response) {
                            // Replaces the whole slot map rather than merging it with earlier
                            // data.
                            mReservationSlots = ReservationSlot.createReservationSlotsFromJson(response.optJSONObject("states"));
                            // With no start_date the previous mStartDate is kept; on a first load
                            // it stays null and initCalendar falls back to midnight of
                            // mCurrentTime.
                            if (!response.isNull("start_date")) {
                                mAddedStartDate = false;
                                mStartDate = AppDateUtils.getDateFromString(response.optString("start_date"), "yyyy-MM-dd", AppDateUtils.sUseTimezone);
                                if (AppDateUtils.sUseTimezone) {
                                    // Builds the 23:30 slot of the start day and converts it to
                                    // JST; if that last slot of day D is already past, the whole
                                    // day is gone, so the start moves 86400000 ms ahead to day D +
                                    // 1.
                                    String startJst = AppDateUtils.getDateJsonString(mStartDate, AppDateUtils.FORMAT_ID_YMD) + " 23:30";
                                    Date startJstDate = AppDateUtils.getDateFromString(startJst, "yyyy-MM-dd HH:mm", false);
                                    startJstDate = AppDateUtils.getJstDateFromTimeZone(startJstDate);
                                    if (mReservationSlots.containsKey(startJstDate) && mReservationSlots.get(startJstDate).getState() == ReservationSlot.STATE_PAST_TIME) {
                                        mStartDate = AppDateUtils.addDate(mStartDate, 86400000L);
                                        mAddedStartDate = true;
                                    }
                                }
                            }

                            // Only the value 1 turns the caution dialog on; a missing key reads as
                            // 0.
                            mShowCaution = response.optInt("show_caution_flg", 0) == 1;

                            initCalendar();
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            // An invalid teacher id goes back one fragment instead of retrying.
                            if (errorCode.equals("invalid_teachers_id") && mMainActivityCallback != null) {
                                mMainActivityCallback.backFragment(1, true);
                                return;
                            }

                            // mTryCount runs 0 to 4 here, so five retries happen and the sixth
                            // failure shows the dialog and the no-data error state.
                            if (mTryCount < 5) {
                                mTryCount++;
                                fetch();
                            } else {
                                if (getActivity() == null) {
                                    return;
                                }
                                mTryCount = 0;
                                DialogUtils.showNetworkErrorDialog(getActivity());
                                mNoDataView.error();
                            }
                        }
                    });
                } else if (mReservationDataManager.getTeacher().isCounselor()) {
                    // No teacher id is sent, and every error goes straight to the retry path.
                    getCustomActivity().getNetworkHelper().requestCounselorReservationCalendar(new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject response) {
                            mReservationSlots = ReservationSlot.createReservationSlotsFromJson(response.optJSONObject("states"));
                            if (!response.isNull("start_date")) {
                                mAddedStartDate = false;
                                mStartDate = AppDateUtils.getDateFromString(response.optString("start_date"), "yyyy-MM-dd", AppDateUtils.sUseTimezone);
                                if (AppDateUtils.sUseTimezone) {
                                    String startJst = AppDateUtils.getDateJsonString(mStartDate, AppDateUtils.FORMAT_ID_YMD) + " 23:30";
                                    Date startJstDate = AppDateUtils.getDateFromString(startJst, "yyyy-MM-dd HH:mm", false);
                                    startJstDate = AppDateUtils.getJstDateFromTimeZone(startJstDate);
                                    if (mReservationSlots.containsKey(startJstDate) && mReservationSlots.get(startJstDate).getState() == ReservationSlot.STATE_PAST_TIME) {
                                        mStartDate = AppDateUtils.addDate(mStartDate, 86400000L);
                                        mAddedStartDate = true;
                                    }
                                }
                            }

                            mShowCaution = response.optInt("show_caution_flg", 0) == 1;

                            initCalendar();
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            if (mTryCount < 5) {
                                mTryCount++;
                                fetch();
                            } else {
                                if (getActivity() == null) {
                                    return;
                                }
                                mTryCount = 0;
                                DialogUtils.showNetworkErrorDialog(getActivity());
                                mNoDataView.error();
                            }
                        }
                    });
                } else {
                    // Regular teachers are requested by id.
                    getCustomActivity().getNetworkHelper().requestReservationCalendar(mReservationDataManager.getTeacher().getId(), new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject response) {
                            mReservationSlots = ReservationSlot.createReservationSlotsFromJson(response.optJSONObject("states"));
                            if (!response.isNull("start_date")) {
                                mAddedStartDate = false;
                                mStartDate = AppDateUtils.getDateFromString(response.optString("start_date"), "yyyy-MM-dd", AppDateUtils.sUseTimezone);
                                if (AppDateUtils.sUseTimezone) {
                                    String startJst = AppDateUtils.getDateJsonString(mStartDate, AppDateUtils.FORMAT_ID_YMD) + " 23:30";
                                    Date startJstDate = AppDateUtils.getDateFromString(startJst, "yyyy-MM-dd HH:mm", false);
                                    startJstDate = AppDateUtils.getJstDateFromTimeZone(startJstDate);
                                    if (mReservationSlots.containsKey(startJstDate) && mReservationSlots.get(startJstDate).getState() == ReservationSlot.STATE_PAST_TIME) {
                                        mStartDate = AppDateUtils.addDate(mStartDate, 86400000L);
                                        mAddedStartDate = true;
                                    }
                                }
                            }

                            mShowCaution = response.optInt("show_caution_flg", 0) == 1;

                            initCalendar();
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            if (errorCode.equals("invalid_teachers_id") && mMainActivityCallback != null) {
                                mMainActivityCallback.backFragment(1, true);
                                return;
                            }

                            if (mTryCount < 5) {
                                mTryCount++;
                                fetch();
                            } else {
                                if (getActivity() == null) {
                                    return;
                                }
                                mTryCount = 0;
                                DialogUtils.showNetworkErrorDialog(getActivity());
                                mNoDataView.error();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds every column from mReservationSlots and the current fields, so it can run again
     * after each fetch without leftovers.
     */
    private void initCalendar() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        // Clears the previous columns so a rebuild does not stack a second grid.
        mContentsLayout.removeAllViews();

        // Falls back to device time when the time zone request did not set a server time.
        if (mCurrentTime == null) {
            mCurrentTime = AppDateUtils.getCurrentTimeFromDevice();
        }
        if (mStartDate == null) {
            mStartDate = AppDateUtils.getDateMidnight(mCurrentTime);
            mAddedStartDate = false;
        }

        Teacher teacher = mReservationDataManager.getTeacher();
        // Only non-past slots count; with zero the no-data view takes over and the overlay is
        // hidden without building the grid.
        int dataCount = countAllItems();
        mNoDataView.updateDataCount(dataCount);
        if (dataCount == 0) {
            onFinishLoading();
            return;
        }

        NetworkHelper.loadCacheableImage(getActivity(), teacher.getIconImageUrl(), mIconImageView);
        LayoutInflater inflater = getLayoutInflater();
        ArrayList<View> calendarLayouts = new ArrayList<>();

        // loopTime advances 30 minutes per cell and keeps running across columns, so 48 cells make
        // 24 hours and column 1 row 0 is 24 hours after column 0 row 0.
        long loopTime = AppDateUtils.addDate(AppDateUtils.getDateMidnight(mCurrentTime, false), AppDateUtils.getStartMinutes()).getTime();
        mDefaultPosition = 0;
        AppTimeZone appTimeZone = mUserManager.getTimeZoneFromDevice();
        int emptyCount = 0;
        int maxDay = 0; // 表示する最大の日付分も覚えておく
        for (int i = 0; i < CALENDAR_DAY_MAX; i++) {
            TextView textView = mRootView.findViewById(dayResIds[i]);
            // The header date is shifted by the zone's difference from JST so it names the user's
            // local day.
            textView.setText(AppDateUtils.convertDateToTimezone(new Date(loopTime), AppDateUtils.FORMAT_ID_RESERVATION, appTimeZone.getJpTimeDiff(), true));
            // Hidden here; only columns up to maxDay are made visible after the loop.
            textView.setVisibility(View.GONE);
            View calendarLayout = inflater.inflate(R.layout.list_reservation_calendar, mContentsLayout, false);
            for (int j = 0; j < cellResIds.length; j++) {
                TextView resTextView = calendarLayout.findViewById(cellResIds[j]);
                resTextView.setSelected(false);
                Date resDate = new Date(loopTime);
                // Converted to JST so it can match the slot map keys.
                resDate = AppDateUtils.getJstDateFromTimeZone(resDate);
                if (mReservationSlots != null && mReservationSlots.containsKey(resDate)) {
                    ReservationSlot slot = mReservationSlots.get(resDate);
                    // Highlights rows inside the range of the selected column; for start 18 and
                    // end 22, rows 18 to 21 are selected, and if row 18 is taken but 19 is open,
                    // row 19 becomes the default scroll row.
                    if (i == mSelectDate) {
                        if (mSelectStartTime == 0 && mSelectEndTime == 48) {
                            // 全範囲選択されているときは初日には反映しない
                            if (mSelectDate != 0) {
                                resTextView.setSelected(true);
                            }
                        } else if (mSelectStartTime <= j && mSelectEndTime > j) {
                            if (mDefaultPosition == 0 && slot.getState() == ReservationSlot.STATE_OPEN_RESERVATION) {
                                mDefaultPosition = j;
                            }
                            resTextView.setSelected(true);
                        }
                    }
                    // maxDay ends as the last column holding any non-past slot, and past cells add
                    // to emptyCount; only the two open states and other-teacher-open cells get a
                    // date tag and the click listener.
                    switch (slot.getState()) {
                        case ReservationSlot.STATE_MY_RESERVATION:
                            maxDay = i;
                            resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_reserved);
                            break;
                        case ReservationSlot.STATE_RESERVED_OTHER_TEACHER_OPEN:
                            maxDay = i;
                            resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_open_reserved);
                            // Clickable so the listener can explain the conflict with a dialog
                            // instead of booking.
                            resTextView.setTag(resDate);
                            resTextView.setOnClickListener(mOnclickListener);
                            break;
                        case ReservationSlot.STATE_RESERVED_OTHER_TEACHER_CLOSED:
                            maxDay = i;
                            resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_close_reserved);
                            break;
                        case ReservationSlot.STATE_RESERVED_OTHER_STUDENT:
                            maxDay = i;
                            resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_close);
                            break;
                        case ReservationSlot.STATE_RESERVE_SLOT_LIMIT:
                            maxDay = i;
                            resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_open_disabled);
                            break;
                        case ReservationSlot.STATE_PAST_TIME:
                            resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_past);
                            emptyCount++;
                            break;
                        case ReservationSlot.STATE_OPEN_RESERVATION:
                            maxDay = i;
                            resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_open);
                            resTextView.setTag(resDate);
                            resTextView.setOnClickListener(mOnclickListener);
                            // Counselor open cells show how many places are left in the slot.
                            if (mReservationDataManager.getTeacher() != null && mReservationDataManager.getTeacher().isCounselor()) {
                                resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_open_multiple);
                                resTextView.setText(getString(R.string.reservation_last_slots, slot.getOpenCount()));
                            }
                            break;
                        case ReservationSlot.STATE_OPEN_RESERVATION_FREE:
                            maxDay = i;
                            resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_free);
                            resTextView.setTag(resDate);
                            resTextView.setOnClickListener(mOnclickListener);
                            break;
                        case ReservationSlot.STATE_CLOSE_FREE:
                            maxDay = i;
                            resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_close_free);
                            break;
                    }
                } else if (!mAddedStartDate && (loopTime - mStartDate.getTime()) < 0) {
                    resTextView.setBackgroundResource(R.drawable.bg_cell_reservation_past);
                    emptyCount++;
                }
                // 1800000 ms is 30 minutes, one row.
                loopTime += 1800000L;
            }
            calendarLayouts.add(calendarLayout);
        }

        // If the screen is wider than eight cells, seven days plus the time column, all columns
        // are shown; at a 128-pixel cell the threshold is 1024 pixels.
        int width = ScreenUtils.getScreenWidth(getActivity());
        if (width > mCellSize * (CALENDAR_DAY_MAX + 1)) {
            maxDay = CALENDAR_DAY_MAX - 1; // 画面幅に収まる場合は全日分を表示する
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRootView.findViewById(R.id.container).getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        // With no chosen range the grid scrolls to row emptyCount, the past cells counted over all
        // columns; with a range but no open cell found it scrolls to the range start.
        if (mSelectStartTime == 0 && mSelectEndTime == 48) {
            mDefaultPosition = emptyCount;
        } else if (mDefaultPosition == 0) {
            mDefaultPosition = mSelectStartTime;
        }

        // Columns 0 through maxDay are added, so at least the first column always appears.
        for (int i = 0; i <= maxDay; i++) {
            mContentsLayout.addView(calendarLayouts.get(i));
            mRootView.findViewById(dayResIds[i]).setVisibility(View.VISIBLE);
        }

        // Posted so scrolling happens after the new columns are laid out; a row of 20 with
        // 128-pixel cells scrolls to 2560 - 64 = 2496, half a cell above the row.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                if (mDefaultPosition != 0 && mShowPosition[0] == 0 && mShowPosition[1] == 0) {
                    mScrollView.scrollTo(0, (mDefaultPosition * mCellSize) - (mCellSize / 2));
                    mHorizontalScrollView.scrollTo((mSelectDate * mCellSize) - (mCellSize / 2), 0);
                    mDefaultPosition = 0;
                } else if (mShowPosition[0] != 0 || mShowPosition[1] != 0) {
                    mScrollView.scrollTo(0, mShowPosition[1]);
                    mHorizontalScrollView.scrollTo(mShowPosition[0], 0);
                }
            }
        });

        onFinishLoading();
    }

    /**
     * The overlay is set to GONE only when the fade ends, which lets the next fetch detect it as
     * hidden and fade it in again.
     */
    private void onFinishLoading() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLoadingView.startAnimation(animation);
    }

    /**
     * Counts slots whose state is not past; an empty map gives 0, which initCalendar treats as no
     * data.
     */
    private int countAllItems() {
        int dataCount = 0;
        for (Date date : mReservationSlots.keySet()) {
            if (mReservationSlots.get(date).getState() == ReservationSlot.STATE_PAST_TIME) {
                continue;
            }
            dataCount++;
        }
        return dataCount;
    }

    /**
     * Rechecks the state so only open or free slots proceed; when no branch below matches, the
     * substitute flag keeps whatever the data manager already held.
     */
    private void startReservation(Date date) {
        if (mReservationSlots.containsKey(date)
                && (mReservationSlots.get(date).getState() == ReservationSlot.STATE_OPEN_RESERVATION
                || mReservationSlots.get(date).getState() == ReservationSlot.STATE_OPEN_RESERVATION_FREE)) {
            mReservationDataManager.setDate(date);
            if (mReservationDataManager.getTeacher().isCounselor()) {
                mReservationDataManager.setTextBook(null);
                mReservationDataManager.setAllowSubstituteTeacher(false);
            } else if (UserDataManager.getInstance().isSapuriUser()) {
                mReservationDataManager.setAllowSubstituteTeacher(true);
            } else if (mReservationDataManager.getTeacher().isAvatar()) {
                mReservationDataManager.setAllowSubstituteTeacher(true);
            }
            showFragment(new ReservationConfirmFragment(), false);
        }
    }

    /**
     * Dispatch order: other-teacher conflicts get an information dialog, then the corporate lesson
     * limit, then the optional caution confirm, and only then booking.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view.getTag() instanceof Date)) {
                return;
            }
            if (getActivity() == null) {
                return;
            }

            final Date date = (Date) view.getTag();
            if (mReservationSlots.containsKey(date) && mReservationSlots.get(date).getState() == ReservationSlot.STATE_RESERVED_OTHER_TEACHER_OPEN) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_reservation_reserved_title)
                        .setMessage(R.string.dialog_reservation_reserved_message)
                        .setPositiveButton(R.string.common_ok, null)
                        .show();
            } else {
                // At the corporate limit, OK on the dialog goes back one fragment rather than
                // booking.
                if (mUserManager.getUser() != null && mUserManager.getUser().isCorporateMaxLessonReached()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.corporate_max_lessons_reached_title)
                            .setMessage(R.string.corporate_max_lessons_reached_message)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mMainActivityCallback != null) {
                                        mMainActivityCallback.backFragment(1, true);
                                    }
                                }
                            })
                            .show();
                } else {
                    // Cancel on the caution dialog dismisses it without booking.
                    if (mShowCaution) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_reservation_many_title)
                                .setMessage(R.string.dialog_reservation_many_message)
                                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startReservation(date);
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, null)
                                .show();
                    } else {
                        startReservation(date);
                    }
                }
            }
        }
    };

    /**
     * スクロール位置を同期させるためのリスナー
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        // Records both offsets for rebuilds, then moves the header left by the horizontal offset
        // and the time column up by the vertical offset; a horizontal scroll of 200 gives the
        // header a left margin of -200.
        @Override
        public void onScrollChanged() {
            mShowPosition[0] = mHorizontalScrollView.getScrollX();
            mShowPosition[1] = mScrollView.getScrollY();
            FrameLayout.LayoutParams calLayoutParams = (FrameLayout.LayoutParams) mCalendarLayout.getLayoutParams();
            // The header keeps its top margin, and the time column's top is derived from it so the
            // labels start under the header.
            calLayoutParams.setMargins(-mHorizontalScrollView.getScrollX(), calLayoutParams.topMargin, 0, 0);
            mCalendarLayout.setLayoutParams(calLayoutParams);

            FrameLayout.LayoutParams timeLayoutParams = (FrameLayout.LayoutParams) mTimeLayout.getLayoutParams();
            timeLayoutParams.setMargins(0, calLayoutParams.topMargin - mScrollView.getScrollY(), 0, 0);
            mTimeLayout.setLayoutParams(timeLayoutParams);
        }
    };

    /**
     * Replaces the stored teacher; the action bar is redrawn only when it was captured earlier and
     * the coin value changed.
     */
    public void onTeacherUpdate(Teacher teacher) {
        int oldCoin = mReservationDataManager.getTeacher().getCoin();
        mReservationDataManager.setTeacher(teacher);

        if (mActionBarParent == null) {
            return;
        }

        if (oldCoin != mReservationDataManager.getTeacher().getCoin()) {
            initActionBar(mActionBarParent);
        }
    }
}
