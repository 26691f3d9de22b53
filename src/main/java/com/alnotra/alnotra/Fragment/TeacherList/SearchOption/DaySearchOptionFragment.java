/*
 * Drives a pop-up panel that narrows a teacher search by day and time. It offers seven day buttons
 * counted from a base date, two half-hour seekbars for the start and end of the time window, and a
 * switch that sets a "now" state. openSearchOption takes a copy of the callback's SearchOption,
 * and the controls then edit that copy. updateDaySelect and updateDate write the chosen day and
 * times into it as beginAt and finishAt, and each such edit asks the network helper for the hit
 * count shown on the search button. The search button and clearSearchOption hand the copy back
 * through the callback, and closeSearchOption hides the panel once its exit animation ends.
 */
package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DaySearchOptionFragment extends CustomFragment {

    /**
     * Radio buttons for the seven selectable days. Index i means i days after mLastShowedDate, and
     * onResume, updateDate and setSearchOptionData all rely on this order.
     */
    public static final int[] ID_DAY = {R.id.searchOption_radioButton_1,
                                    R.id.searchOption_radioButton_2,
                                    R.id.searchOption_radioButton_3,
                                    R.id.searchOption_radioButton_4,
                                    R.id.searchOption_radioButton_5,
                                    R.id.searchOption_radioButton_6,
                                    R.id.searchOption_radioButton_7};

    /**
     * Month labels shown above the day buttons, matched to ID_DAY by index; onResume fills them.
     */
    public static final int[] ID_MONTH = {R.id.searchOption_textView_day1,
                                        R.id.searchOption_textView_day2,
                                        R.id.searchOption_textView_day3,
                                        R.id.searchOption_textView_day4,
                                        R.id.searchOption_textView_day5,
                                        R.id.searchOption_textView_day6,
                                        R.id.searchOption_textView_day7};

    /**
     * While true, the next openSearchOption copies the option's values into the switch, radio
     * group and seekbars. It is cleared there and set again by clearSearchOption, so the controls
     * are filled again from the cleared option.
     */
    private boolean mIsFirstOpen = true;
    /**
     * Lets openSearchOption and closeSearchOption ignore repeated calls.
     */
    private boolean mIsOpen;
    private View mRootView;
    private SwitchCompat mLessonNowSwitch;
    private View mDayViewMask;
    private View mTimeViewMask;
    private TextView mSettingDateTextView;
    private RadioGroup mRadioGroup;
    private SeekBar mStartTimeSeekBar;
    private SeekBar mEndTimeSeekBar;
    /**
     * [0] is the spacer left of the start-time label and [1] the spacer right of it. updateSeekBar
     * sets their layout weights so the label follows the thumb; mEndTimeTextViewMargin works the
     * same way for the end label.
     */
    private View[] mStartTimeTextViewMargin;
    private View[] mEndTimeTextViewMargin;
    private TextView mStartTimeTextView;
    private TextView mEndTimeTextView;
    private TextView mSearchButton;
    private AVLoadingIndicatorView mLoadingView;

    /**
     * Supplies the starting SearchOption and receives the edited one. It can be set by setCallback
     * or, in onCreateView, by a parent fragment that implements the interface.
     */
    FilterSearchOptionFragment.Callback mCallback;
    /**
     * Working copy edited by the controls. It reaches the callback only through the search button
     * and clearSearchOption, and stays null until openSearchOption or a lazy fetch in a listener.
     */
    private SearchOption mSearchOption;
    /**
     * Sent unchanged as an argument of the hit-count request.
     */
    private int mTeacherFilter = 0;
    /**
     * Base date for the day buttons: the device time passed through getTimeZoneDateFromJst and
     * moved 30 minutes ahead. Example: at 23:45 the base is 00:15 on the next day, so the first
     * button already shows tomorrow.
     */
    private Date mLastShowedDate;


    public boolean isOpen() {
        return mIsOpen;
    }



    //region Initial
    public void setCallback(FilterSearchOptionFragment.Callback callback) {
        // If the parent fragment implements the callback, onCreateView replaces a value set here
        // before it runs.
        mCallback = callback;
    }

    public void setTeacherFilter(int teacherFilter) {
        mTeacherFilter = teacherFilter;
    }
    //endregion


    //region View Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_option_day, container, false);
        mLastShowedDate = AppDateUtils.getTimeZoneDateFromJst(AppDateUtils.getCurrentTimeFromDevice());
        // (60 minutes) / 2 adds 30 minutes; onResume repeats the same step.
        mLastShowedDate = AppDateUtils.addDate(mLastShowedDate, (DateUtils.MINUTE_IN_MILLIS * 60) / 2);

        if (getParentFragment() != null && getParentFragment() instanceof FilterSearchOptionFragment.Callback) {
            mCallback = (FilterSearchOptionFragment.Callback) getParentFragment();
        }

        mIsOpen = false;
        // mIsOpen starts false, so the first openSearchOption call is not ignored.
        initViews(view);

        return view;
    }

    protected void initViews(View view) {
        // With no activity attached, no views are bound and no listeners are set.
        if (getActivity() == null) {
            return;
        }

        mRootView = view.findViewById(R.id.searchOption_view_root);
        mLessonNowSwitch = view.findViewById(R.id.searchOption_switch_now);
        mDayViewMask = view.findViewById(R.id.searchOption_view_mask_day);
        mTimeViewMask = view.findViewById(R.id.searchOption_view_mask_time);
        mSettingDateTextView = view.findViewById(R.id.searchOption_textView_date);
        mRadioGroup = view.findViewById(R.id.searchOption_radioGroup_date);
        mStartTimeSeekBar = view.findViewById(R.id.searchOption_seekBar_startTime);
        mEndTimeSeekBar = view.findViewById(R.id.searchOption_seekBar_endTime);
        mStartTimeTextView = view.findViewById(R.id.searchOption_textView_startTime);
        mEndTimeTextView = view.findViewById(R.id.searchOption_textView_endTime);
        mStartTimeTextViewMargin = new View[2];
        mStartTimeTextViewMargin[0] = view.findViewById(R.id.searchOption_margin_startTime_left);
        mStartTimeTextViewMargin[1] = view.findViewById(R.id.searchOption_margin_startTime_right);
        mEndTimeTextViewMargin = new View[2];
        mEndTimeTextViewMargin[0] = view.findViewById(R.id.searchOption_margin_endTime_left);
        mEndTimeTextViewMargin[1] = view.findViewById(R.id.searchOption_margin_endTime_right);

        // The listener makes the mask clickable, so taps on it are consumed and do not reach the
        // day buttons it covers.
        mDayViewMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no-op
            }
        });

        // Same for the time mask, which covers the seekbars while no day is chosen or the now
        // state is on.
        mTimeViewMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no-op
            }
        });

        mSearchButton = view.findViewById(R.id.searchOption_button_search);
        mLoadingView = view.findViewById(R.id.searchOption_indicator_search);

        //region Button Event
        view.findViewById(R.id.searchOption_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchOption();
            }
        });

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing search clears the now state and the five-minutes flag, then hands the
                // working copy to the callback.
                mSearchOption.setState(0);
                mSearchOption.setFiveMinutes(false);

                if (mCallback != null) {
                    mCallback.setSearchOption(mSearchOption);
                }

                closeSearchOption();
            }
        });

        mLessonNowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If the switch changes before any copy exists, the option is taken straight from
                // the callback without copyData. If neither source has one, the change is ignored.
                if (mSearchOption == null) {
                    if (mCallback != null) {
                        mSearchOption = mCallback.getSearchOption();
                    }

                    if (mSearchOption == null) {
                        return;
                    }
                }

                // State 1 marks the now search and 0 a normal one; updateDaySelect then updates
                // the time mask and the stored dates.
                mSearchOption.setState(isChecked ? 1 : 0);
                updateDaySelect();
            }
        });

        mStartTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every progress change, including setProgress calls made in code, to keep
                // the two thumbs apart and move the labels.
                updateSeekBar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the end of a drag writes the times into the option, so one count request is
                // sent per drag rather than one per step.
                updateDate();
            }
        });

        mEndTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekBar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateDate();
            }
        });

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateDaySelect();
            }
        });

        view.findViewById(R.id.searchOption_button_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchOption();
            }
        });

        // Returning true consumes every touch on the panel root, so touches do not pass through to
        // views behind the panel.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.performClick();
                return true;
            }
        });
        //endregion
    }
    //endregion


    //region Override Method
    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on each resume so the day buttons follow the current date. A day already
        // checked in the radio group is then read against this new base.
        mLastShowedDate = AppDateUtils.getTimeZoneDateFromJst(AppDateUtils.getCurrentTimeFromDevice());
        mLastShowedDate = AppDateUtils.addDate(mLastShowedDate, (DateUtils.MINUTE_IN_MILLIS * 60) / 2);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mLastShowedDate);
        String[] weekTextArray = getActivity().getResources().getStringArray(R.array.common_weeks);
        String[] monthTextArray = getActivity().getResources().getStringArray(R.array.ranking_option_month);
        int month = -1;

        // Fills all seven buttons with consecutive days, starting from the base date.
        for (int index = 0; index < 7; index ++) {
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so weekday - 1 indexes the 0-based weeks
            // array. Example: Wednesday is 4 and picks entry 3.
            String dateText = getActivity().getString(R.string.searchOption_reservationDate, calendar.get(Calendar.DAY_OF_MONTH), weekTextArray[weekday - 1]);
            RadioButton radioButton = mRadioGroup.findViewById(ID_DAY[index]);

            radioButton.setText(dateText);
            // A false tag means the button was not checked before the next click;
            // mDayButtonListener reads it to spot a second tap.
            radioButton.setTag(false);
            radioButton.setOnClickListener(mDayButtonListener);


            // A month name is written only above the first shown day and above the first day of a
            // new month. Other month labels are cleared.
            if (month != calendar.get(Calendar.MONTH)) {
                ((TextView) mRootView.findViewById(ID_MONTH[index])).setText(monthTextArray[calendar.get(Calendar.MONTH)]);
                month = calendar.get(Calendar.MONTH);
            } else {
                ((TextView) mRootView.findViewById(ID_MONTH[index])).setText(null);
            }

            // Calendar rolls over into the next month and year by itself, which is what the
            // month-label check above relies on.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        TextView textView_start_0 = mRootView.findViewById(R.id.searchOption_time_start_0);
        TextView textView_start_12 = mRootView.findViewById(R.id.searchOption_time_start_12);
        TextView textView_start_24 = mRootView.findViewById(R.id.searchOption_time_start_24);
        TextView textView_end_0 = mRootView.findViewById(R.id.searchOption_time_end_0);
        TextView textView_end_12 = mRootView.findViewById(R.id.searchOption_time_end_12);
        TextView textView_end_24 = mRootView.findViewById(R.id.searchOption_time_end_24);

        // The axis labels switch between the 24-hour and 12-hour string resources, following the
        // device setting.
        if (AppDateUtils.is24HourFormat()) {
            textView_start_0.setText(R.string.searchOption_time_0);
            textView_start_12.setText(R.string.searchOption_time_12);
            textView_start_24.setText(R.string.searchOption_time_24);
            textView_end_0.setText(R.string.searchOption_time_0);
            textView_end_12.setText(R.string.searchOption_time_12);
            textView_end_24.setText(R.string.searchOption_time_24);

        } else {
            textView_start_0.setText(R.string.searchOption_time_0_12h);
            textView_start_12.setText(R.string.searchOption_time_12_12h);
            textView_start_24.setText(R.string.searchOption_time_24_12h);
            textView_end_0.setText(R.string.searchOption_time_0_12h);
            textView_end_12.setText(R.string.searchOption_time_12_12h);
            textView_end_24.setText(R.string.searchOption_time_24_12h);
        }
    }
    //endregion


    //region Update UI Method
    private void updateDaySelect() {
        // The time mask covers the seekbars whenever no day is chosen.
        if (mRadioGroup.getCheckedRadioButtonId() == -1) {
            mTimeViewMask.setVisibility(View.VISIBLE);

        } else {
            mTimeViewMask.setVisibility(View.GONE);
        }

        // Same lazy fetch as the switch listener; without any option the method stops here, after
        // only the mask is updated.
        if (mSearchOption == null) {
            if (mCallback != null) {
                mSearchOption = mCallback.getSearchOption();
            }

            if (mSearchOption == null) {
                return;
            }
        }

        // With no day chosen, a Reservation search falls back to Normal and both dates are
        // dropped, so the count runs without a date filter.
        if (mRadioGroup.getCheckedRadioButtonId() == -1) {
            if (mSearchOption.getSearchType() == SearchOption.SearchType.Reservation) {
                mSearchOption.setSearchType(SearchOption.SearchType.Normal);
            }

            mSearchOption.setBeginAt(null);
            mSearchOption.setFinishAt(null);
            mSettingDateTextView.setText(getString(R.string.searchOption_section_date));

            updateSearchCount();

        } else {
            // Choosing a day turns a Normal search into Reservation; any other search type is left
            // as it is.
            if (mSearchOption.getSearchType() == SearchOption.SearchType.Normal) {
                mSearchOption.setSearchType(SearchOption.SearchType.Reservation);
            }

            // Missing dates get the device's current day from 00:00 to 24:00. updateDate, called
            // right after, replaces both with values from the chosen day and the seekbars.
            if (mSearchOption.getBeginAt() == null || mSearchOption.getFinishAt() == null) {
                String dateText = AppDateUtils.getDateJsonString(AppDateUtils.getCurrentTimeFromDevice(), AppDateUtils.FORMAT_ID_YMD);
                String startDateString = dateText + " " + "00:00";
                String endDateString = dateText + " " + "24:00";

                mSearchOption.setBeginAt(AppDateUtils.getDateFromString(startDateString, "yyyy-MM-dd HH:mm"));
                mSearchOption.setFinishAt(AppDateUtils.getDateFromString(endDateString, "yyyy-MM-dd HH:mm"));
            }

            updateDate();
        }
    }

    private void updateSeekBar() {
        // Each bar's secondary progress holds its limit: start may be at most end - 1, and end at
        // least start + 1, so the window spans at least one half-hour step. Example: end at 20
        // sets the start limit to 19, so dragging start to 22 snaps it back to 19.
        if (mStartTimeSeekBar.getProgress() > mStartTimeSeekBar.getSecondaryProgress()) {
            mStartTimeSeekBar.setProgress(mStartTimeSeekBar.getSecondaryProgress());
        }

        if (mEndTimeSeekBar.getProgress() < mEndTimeSeekBar.getSecondaryProgress()) {
            mEndTimeSeekBar.setProgress(mEndTimeSeekBar.getSecondaryProgress());
        }

        int startSeekBarProgress = mStartTimeSeekBar.getProgress();
        int endSeekBarProgress = mEndTimeSeekBar.getProgress();
        LinearLayout.LayoutParams startLeftParams = (LinearLayout.LayoutParams) mStartTimeTextViewMargin[0].getLayoutParams();
        LinearLayout.LayoutParams startRightParams = (LinearLayout.LayoutParams) mStartTimeTextViewMargin[1].getLayoutParams();

        // The two spacer weights always add up to 48. Progress 19 gives 19 on the left and 29 on
        // the right, putting the label about 19/48 of the way across.
        startLeftParams.weight = startSeekBarProgress;
        startRightParams.weight = 48 - startSeekBarProgress;

        mStartTimeTextViewMargin[0].setLayoutParams(startLeftParams);
        mStartTimeTextViewMargin[1].setLayoutParams(startRightParams);

        LinearLayout.LayoutParams endLeftParams = (LinearLayout.LayoutParams) mEndTimeTextViewMargin[0].getLayoutParams();
        LinearLayout.LayoutParams endRightParams = (LinearLayout.LayoutParams) mEndTimeTextViewMargin[1].getLayoutParams();

        endLeftParams.weight = endSeekBarProgress;
        endRightParams.weight = 48 - endSeekBarProgress;

        mEndTimeTextViewMargin[0].setLayoutParams(endLeftParams);
        mEndTimeTextViewMargin[1].setLayoutParams(endRightParams);

        // Each progress step is 30 minutes: progress / 2 gives whole hours, and an odd progress
        // adds 30 minutes. Example: 19 gives 9 h + 30 min = 09:30.
        Date timeDate = AppDateUtils.getDateFromString("1970-01-01 00:00:00");
        Date startTimeDate = AppDateUtils.addDate(timeDate, (startSeekBarProgress/2 * DateUtils.HOUR_IN_MILLIS) + (startSeekBarProgress%2 * DateUtils.MINUTE_IN_MILLIS * 30));
        // The end label is shown 5 minutes early: progress 48 is 24:00 minus 5 minutes, which
        // reads 23:55.
        Date endTimeDate = AppDateUtils.addDate(timeDate, (endSeekBarProgress/2 * DateUtils.HOUR_IN_MILLIS) + (endSeekBarProgress%2 * DateUtils.MINUTE_IN_MILLIS * 30) - (DateUtils.MINUTE_IN_MILLIS * 5));

        mStartTimeTextView.setText(AppDateUtils.getStringFromDate(startTimeDate, AppDateUtils.FORMAT_ID_HM, false));
        mEndTimeTextView.setText(AppDateUtils.getStringFromDate(endTimeDate, AppDateUtils.FORMAT_ID_HM, false));

        // The limits are updated last, so the next onProgressChanged checks against the new
        // positions.
        mStartTimeSeekBar.setSecondaryProgress(endSeekBarProgress - 1);
        mEndTimeSeekBar.setSecondaryProgress(startSeekBarProgress + 1);
    }

    private void updateSearchCount() {
        // Without an activity or a network helper, nothing is requested and the button keeps its
        // current label.
        if (this.getCustomActivity() != null && this.getCustomActivity().getNetworkHelper() != null) {
            // While the request runs, the loader is shown and the button is disabled and blank.
            mLoadingView.setVisibility(View.VISIBLE);
            mSearchButton.setEnabled(false);
            mSearchButton.setText(null);

            // The first two arguments are fixed; the teacher filter and the option built from the
            // working copy are sent as well.
            this.getCustomActivity().getNetworkHelper().requestTeacherSearchCount(1, 0, mTeacherFilter, mSearchOption.buildSearchOption(), new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject resultData) {
                    // The reply may arrive after the fragment is detached; isAdded skips the view
                    // updates and the getString calls then.
                    if (isAdded()) {
                        mLoadingView.setVisibility(View.GONE);
                        mSearchButton.setEnabled(true);

                        // A missing or null hit count shows the error text. A count of 0 shows its
                        // number but leaves the button disabled.
                        if (!resultData.isNull("search_hit_count")) {
                            int count = resultData.optInt("search_hit_count", 0);

                            mSearchButton.setText(getString(R.string.searchOption_button_search, count));
                            mSearchButton.setEnabled(count > 0);

                        } else {
                            mSearchButton.setText(getString(R.string.common_error));
                            mSearchButton.setEnabled(false);
                        }
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    // On a network error the loader is hidden and the button keeps its error text,
                    // disabled.
                    if (isAdded()) {
                        mLoadingView.setVisibility(View.GONE);
                        mSearchButton.setText(getString(R.string.common_error));
                        mSearchButton.setEnabled(false);
                    }
                }
            });
        }
    }

    private void updateDate() {
        // Stays at index 0 (the base date) when no button is checked.
        int selectIndex = 0;

        for (int index = 0; index < ID_DAY.length; index ++ ) {
            if (mRadioGroup.getCheckedRadioButtonId() == ID_DAY[index]) {
                selectIndex = index;
            }
        }

        // Both bounds fall on the chosen day: beginAt comes from the start bar and finishAt from
        // the end bar.
        mSearchOption.setBeginAt(createLessonDate(selectIndex,  mStartTimeSeekBar.getProgress()));
        mSearchOption.setFinishAt(createLessonDate(selectIndex,  mEndTimeSeekBar.getProgress()));

        String startDateText = AppDateUtils.getStringFromDate(mSearchOption.getBeginAt(), AppDateUtils.FORMAT_ID_MD);
        String startTimeText = AppDateUtils.getStringFromDate(mSearchOption.getBeginAt(), AppDateUtils.FORMAT_ID_HM);
        // The header shows the end 5 minutes before finishAt, matching the end label in
        // updateSeekBar.
        String endTimeText = AppDateUtils.getStringFromDate(AppDateUtils.addDate(mSearchOption.getFinishAt(), -(DateUtils.MINUTE_IN_MILLIS * 5)), AppDateUtils.FORMAT_ID_HM);

        String dateText = getString(R.string.teacherSearch_header_date_on, startDateText, startTimeText, endTimeText);

        mSettingDateTextView.setText(getString(R.string.searchOption_section_date_hasSetting, dateText));

        updateSearchCount();
    }

    private Date createLessonDate(int day, int progress) {
        // Turns progress into an H:mm string. Example: 19 gives "9:30" and 48 gives "24:00"; the
        // hour is not zero-padded.
        String timeString = String.format(Locale.getDefault(), "%d:%s", (progress / 2), ((progress % 2 == 0) ? "00" : "30"));

        // The day index is added to the base date as whole days, and only the year, month and day
        // are kept.
        String dateString = AppDateUtils.getDateJsonString(AppDateUtils.addDate(mLastShowedDate, day * DateUtils.DAY_IN_MILLIS), AppDateUtils.FORMAT_ID_YMD);
        dateString = dateString + " " + timeString;

        Date date = AppDateUtils.getDateFromString(dateString, "yyyy-MM-dd HH:mm");

        // The result is converted to JST; setSearchOptionData undoes this with
        // getTimeZoneDateFromJst.
        return AppDateUtils.getJstDateFromTimeZone(date);
    }

    private void setSearchOptionData() {
        mLessonNowSwitch.setChecked(mSearchOption.getState() == 1);

        // The stored dates are in JST, so they are converted to the device zone before the day and
        // hour are read.
        Date startDate = AppDateUtils.getTimeZoneDateFromJst(mSearchOption.getBeginAt());
        Date endDate = AppDateUtils.getTimeZoneDateFromJst(mSearchOption.getFinishAt());

        if (startDate != null && endDate != null) {
            // Days between the first shown day and beginAt pick the radio button. A day outside
            // 0..6 leaves no day chosen.
            int day = AppDateUtils.getPastDaysWithoutHour(mLastShowedDate, startDate);

            if (day >= 0 && day < ID_DAY.length) {
                mRadioGroup.check(ID_DAY[day]);
            } else {
                mRadioGroup.clearCheck();
            }

            // This is the reverse of createLessonDate: hours * 2, plus 1 for any non-zero minute.
            // Example: 09:30 gives 19, and an end of 24:00 stored as 00:00 the next day gives 48.
            int startProgress = Integer.parseInt(AppDateUtils.getStringFromDateWithFormat(startDate, "HH")) * 2;
            int startMinute = Integer.parseInt(AppDateUtils.getStringFromDateWithFormat(startDate, "mm"));

            startProgress = startProgress + (startMinute == 0 ? 0 : 1);

            int endProgress = Integer.parseInt(AppDateUtils.getStringFromDateWithFormat(endDate, "HH")) * 2;
            int endMinute = Integer.parseInt(AppDateUtils.getStringFromDateWithFormat(endDate, "mm"));

            endProgress = endProgress + (endMinute == 0 ? 0 : 1);

            if (endProgress == 0) {
                endProgress = 48;
            }

            mStartTimeSeekBar.setProgress(startProgress);
            mEndTimeSeekBar.setProgress(endProgress);

            updateSeekBar();

        } else {
            // With no stored window, no day is chosen and the seekbars span their full range.
            mRadioGroup.clearCheck();
            mStartTimeSeekBar.setProgress(0);
            mEndTimeSeekBar.setProgress(mEndTimeSeekBar.getMax());

            updateSeekBar();
        }
    }
    //endregion


    //region Public Method
    public void openSearchOption() {
        if (mIsOpen) {
            return;

        } else {
            if (mCallback != null) {
                // Edits go to a copy, so the callback's option stays unchanged until search or
                // clear.
                mSearchOption = mCallback.getSearchOption().copyData();
            }

            if (mSearchOption == null) {
                // Fallback when there is no callback, or its option is missing.
                mSearchOption = new SearchOption(SearchOption.SearchType.Normal);
            }

            mIsOpen = true;
            mRootView.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_open_enter);
            mRootView.startAnimation(animation);

            // The hit count is refreshed on every open.
            updateSearchCount();

            // The controls are filled only on the first open after creation or after
            // clearSearchOption. Later opens keep the control positions from the previous open,
            // even though mSearchOption is copied again.
            if (mIsFirstOpen) {
                mIsFirstOpen = false;

                setSearchOptionData();
            }

            // In the now state, both masks cover the day and time sections and the search button
            // is hidden.
            mDayViewMask.setVisibility(mSearchOption.getState() == 1 ? View.VISIBLE : View.GONE);
            mTimeViewMask.setVisibility(mSearchOption.getState() == 1 ? View.VISIBLE : View.GONE);
            mSearchButton.setVisibility(mSearchOption.getState() == 1 ? View.GONE : View.VISIBLE);
        }
    }

    public void closeSearchOption() {
        if (!mIsOpen) {
            return;

        } else {
            mIsOpen = false;
            // The panel stays visible during the exit animation; onAnimationEnd then sets it to
            // GONE.
            mRootView.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_close_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRootView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mRootView.startAnimation(animation);
        }
    }

    public void clearSearchOption() {
        // Only the day data of the working copy is cleared before it is handed to the callback.
        mSearchOption.clearDayData();

        if (mCallback != null) {
            mCallback.setSearchOption(mSearchOption);
        }

        // Makes the next open fill the controls again from the cleared option.
        mIsFirstOpen = true;
        closeSearchOption();
    }
    //endregion


    //region Listener
    private View.OnClickListener mDayButtonListener = new View.OnClickListener() {
        // A RadioGroup alone never unchecks a button when it is tapped again. The tag records
        // whether the tapped button was already checked before this tap, so a second tap on the
        // same day clears the choice.
        @Override
        public void onClick(View v) {
            RadioButton button = (RadioButton) v;

            DebugLog.d("checked: " + button.isChecked() + ", tag:" + button.getTag());

            // By the time onClick runs, the tapped button is checked. A true tag means it was also
            // checked before the tap, so the group is cleared.
            if (button.isChecked() && (boolean) button.getTag()) {
                mRadioGroup.clearCheck();
            }

            // All tags are reset and only the tapped button's state is recorded. After clearCheck
            // its tag is false, so a third tap checks it again.
            for (int id : ID_DAY) {
                mRadioGroup.findViewById(id).setTag(false);
            }

            button.setTag(button.isChecked());
        }
    };
    //endregion
}
