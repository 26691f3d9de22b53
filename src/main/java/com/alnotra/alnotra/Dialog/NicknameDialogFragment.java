/*
 * Runs a nickname-change dialog that moves between entry, confirmation, success and a locked
 * state, chosen by `mDisplayState`. `onCreateDialog` reads the current nickname and the next
 * allowed change time from the arguments. If that time has not yet passed, it shows the locked
 * layout instead of the input field. Button clicks go through one shared listener that validates
 * input, sets the state and flags, then posts `mRunnable`, which applies the matching visibility
 * set. On confirmation, the accepted nickname is passed to a `ProfileUpdateCallback` taken from
 * the target fragment or the host activity.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NicknameDialogFragment extends DialogFragment {

    private LinearLayout mErrorLayout;
    private LinearLayout mErrorStateLayout;

    private LinearLayout mDefaultButtonLayout;
    private LinearLayout mConfirmButtonLayout;

    private LinearLayout mDefaultFooterMessageLayout;

    private Button mCancelButton, mConfirmButton, mReturnButton, mConfirmChangeButton, mOkayButton, mCloseButton;

    private TextView mDefaultNameTitle;
    private TextView mSuccessNameTitle;
    private TextView mConfirmNicknameHeader;
    private TextView mConfirmNicknameDisplay;
    private TextView mDefaultNickNameHeader;
    private TextView mErrorStateDateDisplay;

    private TextInputEditText mNicknameField;

    private TextView mNicknameUnchangedError;
    private TextView mNicknameRequiredError;
    private TextView mNicknameLongError;
    private TextView mNicknameHalfWidthError;

    /**
     * Validation results from the last change-button press; `mRunnable` reads them to pick which
     * error lines to show, so they must be set before it is posted.
     */
    private boolean mShowErrors = false;
    private boolean mNicknameUnchangedFlag = false;
    private boolean mNicknameEmptyFlag = false;
    private boolean mNicknameLongFlag = false;
    private boolean mNicknameHalfWidthFlag = false;

    private static final int STATE_DEFAULT = 0;
    private static final int STATE_CONFIRM = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_ERROR = 3;

    /**
     * Selects which layout `mRunnable` applies; only the click listener and `onCreateDialog`
     * change it.
     */
    private int mDisplayState = STATE_DEFAULT;

    private Dialog mDialog;

    /**
     * Filled by `mRunnable` when entering the confirm state and sent to the callback on
     * confirmation.
     */
    private String mNewNickname;

    private String mNickname;

    /**
     * Holds the raw `yyyy-MM-dd HH:mm:ss` string from the arguments, then is overwritten with the
     * display-formatted time when the change is locked.
     */
    private String mNickNameNextChangeDateString;

    private Date mNickNameNextChangeDateFormat;

    private ProfileUpdateCallback mCallBack;

    public static final String ARGS_USER_NICKNAME = "default_nickname";

    public static final String ARGS_USER_NICKNAME_CHANGE_DATE = "default_next_nickname_change_date";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_nickname_dialog, null);

        //Widget Assignments
        mErrorLayout = view.findViewById(R.id.nickname_error_linear_layout);
        mErrorStateLayout = view.findViewById(R.id.error_state_footer_message_layout);
        mNicknameUnchangedError = view.findViewById(R.id.nickname_unchanged_error);
        mNicknameRequiredError = view.findViewById(R.id.nickname_blank_error);
        mNicknameLongError = view.findViewById(R.id.nickname_long_error);
        mNicknameHalfWidthError = view.findViewById(R.id.nickname_half_width_error);
        mDefaultNameTitle = view.findViewById(R.id.nickname_title);
        mSuccessNameTitle = view.findViewById(R.id.change_complete_title);
        mConfirmNicknameHeader = view.findViewById(R.id.nickname_confirm_title);
        mConfirmNicknameDisplay = view.findViewById(R.id.nickname_new_display);
        mDefaultNickNameHeader = view.findViewById(R.id.nickname_sub_title);
        mErrorStateDateDisplay = view.findViewById(R.id.error_state_date_display);
        mNicknameField = view.findViewById(R.id.nickname_input_field);
        mCancelButton = view.findViewById(R.id.nickname_cancel_button);
        mConfirmButton = view.findViewById(R.id.nickname_change_button);
        mReturnButton = view.findViewById(R.id.nickname_return_button);
        mConfirmChangeButton = view.findViewById(R.id.nickname_confirm_change_button);
        mOkayButton = view.findViewById(R.id.success_ok_button);
        mCloseButton = view.findViewById(R.id.error_close_button);
        mDefaultButtonLayout = view.findViewById(R.id.default_state_button_linear_layout);
        mConfirmButtonLayout = view.findViewById(R.id.confirm_state_button_linear_layout);
        mDefaultFooterMessageLayout = view.findViewById(R.id.default_state_footer_message_layout);

        //OnClick Listener Assignments
        mCancelButton.setOnClickListener(mOnClickListener);
        mConfirmButton.setOnClickListener(mOnClickListener);
        mReturnButton.setOnClickListener(mOnClickListener);
        mConfirmChangeButton.setOnClickListener(mOnClickListener);
        mOkayButton.setOnClickListener(mOnClickListener);
        mCloseButton.setOnClickListener(mOnClickListener);

        Date currentTime = null;

        //Gets data from the fragment arguments
        if (getArguments() != null) {
            mNickname = getArguments().getString(ARGS_USER_NICKNAME);
            mNickNameNextChangeDateString = getArguments().getString(ARGS_USER_NICKNAME_CHANGE_DATE);
        }

        new SimpleDateFormat("EEE MMM月 dd日 HH:mm:ss zzz yyyy年");
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            System.out.println("This is device time: " + AppDateUtils.getCurrentTimeFromDevice() +
                    "\n This is API time: " + mNickNameNextChangeDateString);
            // A `ParseException` from an argument string that does not match `yyyy-MM-dd HH:mm:ss`
            // leaves `mNickNameNextChangeDateFormat` null, so the lock check below fails and the
            // normal entry view is shown.
            currentTime = AppDateUtils.getCurrentTimeFromDevice();
            if (mNickNameNextChangeDateString != null) {
                mNickNameNextChangeDateFormat = apiDateFormat.parse(mNickNameNextChangeDateString);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The locked view is used while the device time is earlier than or equal to the next
        // allowed change time; once the device time is past it, or either date is missing, the
        // normal flow runs.
        if (currentTime != null && mNickNameNextChangeDateFormat != null && currentTime.compareTo(mNickNameNextChangeDateFormat) <= 0) {
            SimpleDateFormat apiDateFormatTZ12 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat apiDateFormatTZ24 = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            // The parsed time is passed through `AppDateUtils.getAppTimezoneDate` before
            // formatting, so the shown time comes from that helper's result rather than the raw
            // argument value.
            mNickNameNextChangeDateFormat = AppDateUtils.getAppTimezoneDate(mNickNameNextChangeDateFormat);

            // If 24-hour mode is on, a time is shown like `14:05`; otherwise the `hh:mm a` pattern
            // shows it like `02:05` followed by the locale's AM/PM marker.
            if (AppDateUtils.is24HourFormat()) {
                mNickNameNextChangeDateString = apiDateFormatTZ12.format(mNickNameNextChangeDateFormat);
            } else {
                mNickNameNextChangeDateString = apiDateFormatTZ24.format(mNickNameNextChangeDateFormat);
            }

            // Hides the input field, the default footer and the cancel/change buttons, leaving the
            // date message and the close button as the only way out.
            mDisplayState = STATE_ERROR;
            mErrorStateLayout.setVisibility(View.VISIBLE);
            mCloseButton.setVisibility(View.VISIBLE);
            mErrorStateDateDisplay.setText(mNickNameNextChangeDateString);
            mDefaultNickNameHeader.setVisibility(View.GONE);
            mNicknameField.setVisibility(View.GONE);
            mDefaultFooterMessageLayout.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            mConfirmButton.setVisibility(View.GONE);
            new Handler().post(mRunnable);

        }


        //Find the fragment that provides callBack and store the object.
        Fragment targetFragment = getTargetFragment();
        // The target fragment is preferred over the activity; if neither implements
        // `ProfileUpdateCallback`, `mCallBack` stays null and confirming updates nothing outside
        // the dialog.
        if (targetFragment != null && targetFragment instanceof ProfileUpdateCallback) {
            mCallBack = (ProfileUpdateCallback) targetFragment;
        } else if (getActivity() != null && getActivity() instanceof ProfileUpdateCallback) {
            mCallBack = (ProfileUpdateCallback) getActivity();
        }

        //Sets the mNicknameField default value.
        if (mNickname != null) {
            // Pre-filling the field with the current nickname means the unchanged check fails
            // until the user edits it.
            mNicknameField.setText(mNickname);
        }

        builder.setView(view);
        mDialog =  builder.create();

        return mDialog;

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.nickname_change_button:
                    //Validates the nickname field.
                    mNicknameUnchangedFlag = mNicknameField.getText().toString().equals(mNickname);
                    mNicknameEmptyFlag = mNicknameField.getText().toString().equals("");
                    // Length counts UTF-16 chars: 50 passes, 51 is rejected.
                    mNicknameLongFlag = mNicknameField.getText().length() > 50;
                    // Only ASCII letters, digits, `.`, `_` and space are allowed; `Bob_1` passes,
                    // while `Bob!` or any full-width character sets the flag. An empty string
                    // matches `*`, so empty input is flagged only by the empty check.
                    mNicknameHalfWidthFlag = !mNicknameField.getText().toString().matches("[a-zA-Z0-9._ ]*");

                    if (mNicknameUnchangedFlag || mNicknameEmptyFlag || mNicknameLongFlag || mNicknameHalfWidthFlag) {
                        mShowErrors = true;
                    } else {
                        mShowErrors = false;
                    }

                    //If mShowErrors is true, the display state stays in default.
                    mDisplayState = (!mShowErrors) ? STATE_CONFIRM : STATE_DEFAULT;

                    // The keyboard is hidden first because the confirm layout hides the field it
                    // belongs to.
                    closeKeyboard();
                    new Handler().post(mRunnable);

                    break;

                // Reached only from the confirm layout, so `mNewNickname` has already been
                // captured by `mRunnable`.
                case R.id.nickname_confirm_change_button:
                    mDisplayState = STATE_SUCCESS;

                    if (mCallBack != null) {
                        mCallBack.setNickname(mNewNickname);
                    }

                    new Handler().post(mRunnable);
                    break;


                case R.id.nickname_return_button:
                    mDisplayState = STATE_DEFAULT;
                    new Handler().post(mRunnable);
                    break;

                // Handles the cancel, success-OK and locked-state close buttons, all of which just
                // dismiss the dialog.
                default:
                    mDialog.dismiss();
                    break;
            }
        }
    };



    /**
     * Applies the layout for `mDisplayState` by toggling visibilities. It runs through a `Handler`
     * post after the click handler has updated the state and flags, so it always sees the latest
     * values.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            switch (mDisplayState) {
                case STATE_DEFAULT:

                    // Each error line shows only for its own flag, so several can appear at once,
                    // such as empty and unchanged together.
                    if (mShowErrors) {
                        mErrorLayout.setVisibility(View.VISIBLE);
                        mNicknameUnchangedError.setVisibility(mNicknameUnchangedFlag ? View.VISIBLE : View.GONE);
                        mNicknameRequiredError.setVisibility(mNicknameEmptyFlag ? View.VISIBLE : View.GONE);
                        mNicknameLongError.setVisibility(mNicknameLongFlag ? View.VISIBLE : View.GONE);
                        mNicknameHalfWidthError.setVisibility(mNicknameHalfWidthFlag ? View.VISIBLE : View.GONE);
                    } else {
                        mErrorLayout.setVisibility(View.GONE);
                        mNicknameUnchangedError.setVisibility(View.GONE);
                        mNicknameRequiredError.setVisibility(View.GONE);
                        mNicknameLongError.setVisibility(View.GONE);
                        mNicknameHalfWidthError.setVisibility(View.GONE);
                    }

                    mSuccessNameTitle.setVisibility(View.GONE);

                    mDefaultNameTitle.setVisibility(View.VISIBLE);
                    mDefaultNickNameHeader.setVisibility(View.VISIBLE);
                    mNicknameField.setVisibility(View.VISIBLE);
                    mDefaultButtonLayout.setVisibility(View.VISIBLE);
                    mDefaultFooterMessageLayout.setVisibility(View.VISIBLE);

                    mConfirmNicknameHeader.setVisibility(View.GONE);
                    mConfirmNicknameDisplay.setVisibility(View.GONE);
                    mConfirmButtonLayout.setVisibility(View.GONE);
                    break;

                case STATE_CONFIRM:
                    mErrorLayout.setVisibility(View.GONE);
                    mConfirmNicknameDisplay.setText(getString(R.string.confirm_new_nickname, mNicknameField.getText()));
                    // The nickname is captured when the confirm view appears; the field is hidden
                    // right after, so the value sent on confirmation matches what was displayed.
                    mNewNickname = mNicknameField.getText().toString();

                    mSuccessNameTitle.setVisibility(View.GONE);
                    mDefaultNickNameHeader.setVisibility(View.GONE);
                    mNicknameField.setVisibility(View.GONE);
                    mDefaultButtonLayout.setVisibility(View.GONE);

                    mDefaultNameTitle.setVisibility(View.VISIBLE);
                    mConfirmNicknameHeader.setVisibility(View.VISIBLE);
                    mConfirmNicknameDisplay.setVisibility(View.VISIBLE);
                    mDefaultFooterMessageLayout.setVisibility(View.VISIBLE);
                    mConfirmButtonLayout.setVisibility(View.VISIBLE);

                    break;

                case STATE_SUCCESS:
                    mDefaultNameTitle.setVisibility(View.GONE);
                    mSuccessNameTitle.setVisibility(View.VISIBLE);
                    // Only the OK button is made visible here; the default button row was already
                    // hidden on entering the confirm state, so OK is the only way to close.
                    mOkayButton.setVisibility(View.VISIBLE);

                    mDefaultNameTitle.setVisibility(View.GONE);
                    mConfirmNicknameHeader.setVisibility(View.GONE);
                    mConfirmNicknameDisplay.setVisibility(View.GONE);
                    mDefaultFooterMessageLayout.setVisibility(View.GONE);
                    mConfirmButtonLayout.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * Uses the nickname field's window token, so it must be called while the dialog view is
     * attached and `getContext()` is non-null.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNicknameField.getWindowToken(),0);
    }


}
