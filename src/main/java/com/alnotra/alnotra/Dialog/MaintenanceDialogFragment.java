/*
 * Shows a maintenance notice that cannot be cancelled, naming the start and end of the maintenance
 * window as a weekday plus hour and minute. onCreateDialog reads the start_date and end_date
 * strings from the arguments and attaches to OK whatever listener setOnClickListener provided.
 * onResume then builds the message text. With both dates present, they are parsed and converted
 * through AppDateUtils; otherwise a fixed 02:00 to 06:00 window is used, and its weekdays come
 * from the day offset between the parsed time and its converted form.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MaintenanceDialogFragment extends DialogFragment {

    private TextView mMessageView;
    private View mOkButton;
    private Dialog mDialog;
    /**
     * Stored so that a listener set before onCreateDialog still reaches the button once it exists.
     */
    private View.OnClickListener mListener;

    private String mStartDate;
    private String mEndDate;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);


        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_maintenance, null);

        // An argument bundle is required, since getArguments() is used without a null check;
        // missing keys default to empty strings.
        mStartDate = getArguments().getString("start_date", "");
        mEndDate = getArguments().getString("end_date", "");
        mMessageView = view.findViewById(R.id.maintenance_textView_message);

        mOkButton = view.findViewById(R.id.maintenance_button_ok);
        if(mListener!=null) {
            mOkButton.setOnClickListener(mListener);
        }

        builder.setView(view);

        //set mDialog
        mDialog = builder.create();
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        return mDialog;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(mMessageView!=null){
            // Indexed from 0 for Sunday, matching the day numbers computed below.
            String[] dayName = getResources().getStringArray(R.array.common_weeks_long);
            int dayNumberStart, dayNumberEnd;
            String startText, endText;
            Date startDate,endDate;
            // Both strings must be non-empty; if either is missing, the fixed window below is
            // used.
            if(!mStartDate.isEmpty()&&!mEndDate.isEmpty()){
                //get start date and end date in the local time zone
                startDate = AppDateUtils.getDateFromString(mStartDate);
                startDate = AppDateUtils.getTimeZoneDateFromJst(startDate);
                endDate = AppDateUtils.getDateFromString(mEndDate);
                endDate = AppDateUtils.getTimeZoneDateFromJst(endDate);

                // Both branches give 0 for Sunday through 6 for Saturday: pattern u yields Monday
                // 1 through Sunday 7, so 7 becomes 0, while DAY_OF_WEEK yields Sunday 1 through
                // Saturday 7, so 1 is subtracted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //If SDK version is 7.0 or higher
                    dayNumberStart = Integer.parseInt(new SimpleDateFormat("u", Locale.US).format(startDate));
                    dayNumberEnd = Integer.parseInt(new SimpleDateFormat("u", Locale.US).format(endDate));

                    if (dayNumberStart == 7) {
                        dayNumberStart = 0;
                    }
                    if (dayNumberEnd == 7) {
                        dayNumberEnd = 0;
                    }
                } else {
                    //If SDK version is below 7.0
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(startDate);
                    dayNumberStart = startCal.get(Calendar.DAY_OF_WEEK) - 1;
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(endDate);
                    dayNumberEnd = endCal.get(Calendar.DAY_OF_WEEK) - 1;
                }

                //get day's name with hours and minutes
                startText = dayName[dayNumberStart] + " " + AppDateUtils.getStringFromDate(startDate, AppDateUtils.FORMAT_ID_HM, false);
                // When both ends fall on the same weekday, the end shows only its time, e.g.
                // "Monday 02:00" to " 06:00".
                if(dayNumberStart != dayNumberEnd){
                    endText = dayName[dayNumberEnd] + " " + AppDateUtils.getStringFromDate(endDate, AppDateUtils.FORMAT_ID_HM, false);
                } else {
                    endText = " " + AppDateUtils.getStringFromDate(endDate, AppDateUtils.FORMAT_ID_HM, false);
                }

            } else {
                startDate = AppDateUtils.getDateFromString("02:00","HH:mm");
                endDate = AppDateUtils.getDateFromString("06:00","HH:mm");
                String startTime = AppDateUtils.getStringFromDate(startDate, AppDateUtils.FORMAT_ID_HM);
                String endTime = AppDateUtils.getStringFromDate(endDate, AppDateUtils.FORMAT_ID_HM);
                // The index is 1 plus the day offset reported by getPastDaysWithoutHour. Negative
                // results get 7 added to stay inside the seven names: an offset of -3 gives 1 - 3
                // = -2, then 5.
                dayNumberStart = 1 + AppDateUtils.getPastDaysWithoutHour(startDate,AppDateUtils.getTimeZoneDateFromJst(startDate));
                dayNumberEnd = 1 + AppDateUtils.getPastDaysWithoutHour(startDate,AppDateUtils.getTimeZoneDateFromJst(endDate));

                if(dayNumberStart<0){
                    dayNumberStart+=7;
                }
                if(dayNumberEnd<0){
                    dayNumberEnd+=7;
                }
                DebugLog.d("start: "+dayNumberStart+", end: "+dayNumberEnd);

                startText = dayName[dayNumberStart] + " " + startTime;
                if(dayNumberStart != dayNumberEnd){
                    endText = dayName[dayNumberEnd] + " " + endTime;
                } else {
                    endText = endTime;
                }
            }
            // Both pieces fill the dialog_maintenance_message format string.
            mMessageView.setText(getString(R.string.dialog_maintenance_message, startText, endText));
        }
    }

    /**
     * Works whether called before or after the dialog is built: the stored field covers the first
     * case, and the direct assignment covers the second.
     */
    public void setOnClickListener(View.OnClickListener listener){
        mListener = listener;
        if(mOkButton!=null){
            mOkButton.setOnClickListener(listener);
        }
    }
}
