/*
 * Builds an alert dialog announcing a change to a lesson reservation from a JSON string passed in
 * the arguments under ARGS_JSON. The JSON's type field picks the case: 1 expired, 2 substitute
 * teacher, 3 or 4 cancellation complete, 5 teacher disconnected. Each case sets the message, which
 * coin rows show and which buttons appear. The button listeners are read from the fields while the
 * dialog is built, so setOnClickListener and setNegativeOnClickListener must be called before the
 * fragment is shown.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeReservationDialogFragment extends DialogFragment {

    /**
     * Argument key for the reservation JSON string; the keys read from it include type, date,
     * teachers_name, the textbook names, the coin amounts and the substitute flags.
     */
    public static final String ARGS_JSON = "json";

    /**
     * Listener for the positive button in every case; it may stay null, in which case the button
     * just closes the dialog.
     */
    private DialogInterface.OnClickListener mListener;
    /**
     * Listener for the negative button, which only exists in the substitute case when can_cancel
     * is true.
     */
    private DialogInterface.OnClickListener mNegativeButtonListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_change_reservation, null);

        TextView messageTopTextView = view.findViewById(R.id.change_reservation_textView_message_top);
        TextView dateTextView = view.findViewById(R.id.change_reservation_textView_date);
        TextView teacherTextView = view.findViewById(R.id.change_reservation_textView_teacher);
        TextView textbookTextView = view.findViewById(R.id.change_reservation_textView_textbook);
        TextView messageTextView = view.findViewById(R.id.change_reservation_textView_message);
        TextView coinReturnTextView = view.findViewById(R.id.change_reservation_textView_coin_return);
        TextView coinApologyTextView = view.findViewById(R.id.change_reservation_textView_coin_apology);

        // One shared params object is applied to the rows in cases 2 to 4 so they sit at the start
        // of their parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START;

        // Defaults to 1 so that with no arguments or unparsable JSON the dialog still gets the
        // cancel title; in that case no message or button is set from the JSON.
        int type = 1;
        if (args != null) {
            try {
                // An absent key yields an empty string, which JSONObject rejects with a
                // JSONException that is caught below.
                JSONObject json = new JSONObject(args.getString(ARGS_JSON, ""));
                String teacherName = json.optString("teachers_name");
                Date date = AppDateUtils.getDateFromString(json.optString("date"));
                // A missing type falls back to 1; a value outside 1 to 5 matches no branch,
                // leaving the rows filled but no message or button set.
                type = json.optInt("type", 1);

                String substituteTeacherName = json.optString("substitute_teachers_name");
                int coinReturn = json.optInt("reservation_coin", 0);
                int coinApology = json.optInt("apology_coin", 0);
                // is_substitute_teacher arrives as an int flag, so only the value 1 counts as
                // true, while substitute_lesson and can_cancel are JSON booleans.
                boolean isSubstituteTeacher = json.optInt("is_substitute_teacher", 0) == 1;
                boolean isSubstituteLesson = json.optBoolean("substitute_lesson", false);
                boolean canCancel = json.optBoolean("can_cancel", false);

                dateTextView.setText(getString(R.string.dialog_change_reservation_date, AppDateUtils.getStringFromDate(date, AppDateUtils.FORMAT_ID_YMDEHM)));
                teacherTextView.setText(getString(R.string.dialog_change_reservation_teacher, teacherName));
                textbookTextView.setText(getString(R.string.dialog_change_reservation_textbook,
                        json.optString("textbook_category_name"),
                        json.optString("textbook_title")));

                if (type == 1) {
                    // 期限切れ
                    messageTextView.setText(R.string.dialog_change_reservation_time_over_message);
                    coinReturnTextView.setVisibility(View.GONE);
                    coinApologyTextView.setVisibility(View.GONE);

                    builder.setPositiveButton(R.string.common_ok, mListener);

                } else if (type == 2) {
                    // 代講
                    dateTextView.setLayoutParams(layoutParams);
                    teacherTextView.setLayoutParams(layoutParams);
                    teacherTextView.setGravity(Gravity.START);
                    textbookTextView.setLayoutParams(layoutParams);
                    textbookTextView.setGravity(Gravity.START);

                    // Only when can_cancel is true does the user get a choice: the positive button
                    // uses the attend label and the negative button the cancel-substitute label,
                    // each with its own listener; otherwise there is a plain OK.
                    if (canCancel) {
                        builder.setPositiveButton(R.string.reservation_list_cancellation_button_attend_common, mListener);
                        builder.setNegativeButton(R.string.cancel_substitute_alert, mNegativeButtonListener);
                    } else {
                        builder.setPositiveButton(R.string.common_ok, mListener);
                    }

                    //  代講の場合は、コイン返去・コイン補償はない
                    messageTextView.setText(getString(R.string.reservation_list_cancel_announcement_bottom_message));
                    messageTopTextView.setVisibility(View.VISIBLE);
                    coinReturnTextView.setVisibility(View.GONE);
                    coinApologyTextView.setVisibility(View.GONE);

                    // Overwrites the teacher row set above so that it names both the original and
                    // the substitute teacher.
                    teacherTextView.setText(getString(R.string.dialog_change_reservation_teacher_substitute, teacherName, substituteTeacherName));
                } else if (type == 3 || type == 4) {
                    // キャンセル完了
                    dateTextView.setLayoutParams(layoutParams);
                    teacherTextView.setLayoutParams(layoutParams);
                    textbookTextView.setLayoutParams(layoutParams);
                    textbookTextView.setGravity(Gravity.START);

                    messageTextView.setText(R.string.dialog_change_reservation_canceled_message);

                    coinReturnTextView.setText(getString(R.string.dialog_change_reservation_coin_return, coinReturn));
                    coinApologyTextView.setText(getString(R.string.dialog_change_reservation_coin_apology, coinApology));

                    // Type 4 always shows the returned coins; type 3 shows them only when
                    // is_substitute_teacher is not 1, so type 3 with the flag at 1 hides the row.
                    coinReturnTextView.setVisibility(type == 4 || !isSubstituteTeacher ? View.VISIBLE : View.GONE);
                    // The apology row shows only for type 3 with a nonzero amount, so type 4 never
                    // shows it; for example, type 3 with apology_coin 5 shows it and with 0 hides
                    // it.
                    coinApologyTextView.setVisibility(coinApology != 0 && type == 3 ? View.VISIBLE : View.GONE);
                    builder.setPositiveButton(R.string.common_ok, mListener);

                } else if (type == 5) {
                    // 先生切断
                    messageTextView.setText(R.string.teacher_disconnected_refund_dialog_message);
                    coinReturnTextView.setText(getString(R.string.dialog_change_reservation_coin_return, coinReturn));
                    coinApologyTextView.setText(getString(R.string.dialog_change_reservation_apology_coin, coinApology));

                    // The returned-coin row is hidden only when both substitute flags are true;
                    // the apology row below shows for any nonzero amount.
                    coinReturnTextView.setVisibility(isSubstituteTeacher && isSubstituteLesson ? View.GONE : View.VISIBLE);
                    coinApologyTextView.setVisibility(coinApology != 0 ? View.VISIBLE : View.GONE);

                    builder.setPositiveButton(R.string.common_ok, mListener);
                }
            } catch (JSONException e) {
                // On a parse failure the rows keep their layout defaults and no button is added.
                e.printStackTrace();
            }
        }

        builder.setView(view);
        // The title depends only on type, so it is set even when parsing failed.
        if (type == 2) {
            builder.setTitle(R.string.dialog_change_reservation_substitute_title);
        } else {
            builder.setTitle(R.string.dialog_change_reservation_cancel_title);
        }
        return builder.create();
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * A null listener is ignored, keeping any listener set before.
     */
    public void setNegativeOnClickListener(DialogInterface.OnClickListener listener) {
        if (listener != null)
            mNegativeButtonListener = listener;
    }
}
