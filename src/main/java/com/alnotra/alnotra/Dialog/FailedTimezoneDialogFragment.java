/*
 * Asks the user to confirm or change their time zone when it does not match, offering the server's
 * time zone list in a spinner. A switch can lock the spinner to the zone matching the device.
 * Confirming sends the chosen zone through UserDataManager. On success it saves the choice locally
 * and closes, and on failure it keeps the dialog open behind a network error dialog. Any close is
 * reported to an optional DialogDismiss listener.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.AppTimeZone;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;
import java.util.TimeZone;

public class FailedTimezoneDialogFragment extends DialogFragment {
    private Dialog mDialog;
    private UserDataManager mUserDataManager;
    private Spinner mSpinner;
    private SwitchCompat mSwitch;
    private DialogDismiss mDialogDismiss;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.dialog_failed_timezone, null);

        mUserDataManager = UserDataManager.getInstance();

        mSpinner = v.findViewById(R.id.dialog_spinner_timezone);
        mSwitch = v.findViewById(R.id.dialog_switch_timezone);
        // The spinner is filled only when both the user and the time zone list are fetched.
        // Otherwise it stays empty and the confirm click does nothing.
        if(mUserDataManager.isFetchedUser() && mUserDataManager.isFetchedTimeZone()) {
            ArrayList<String> timezoneSpinnerList = new ArrayList<>();

            int defaultIndex = -1;
            for(AppTimeZone timeZone : mUserDataManager.getTimeZoneList()) {
                timezoneSpinnerList.add(getString(R.string.dialog_different_timezone_list, timeZone.getCityName(), timeZone.getUtcOffset()));
                if(timeZone.getId() == mUserDataManager.getUser().getTimeZoneId()) {
                    // Preselects the entry whose id matches the user's saved zone. If several
                    // match, the last one wins, and -1 means none matched.
                    defaultIndex = timezoneSpinnerList.size() - 1;
                }
            }

            if(getActivity() != null) {
                ArrayAdapter<String> timezoneAdapter = new ArrayAdapter<String>(getActivity(), R.layout.view_spinner_simple_navy, timezoneSpinnerList);
                timezoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinner.setAdapter(timezoneAdapter);
                if(defaultIndex != -1) mSpinner.setSelection(defaultIndex);

                // The dialog becomes non-cancelable only when the list was filled. Without data,
                // back can still close it.
                setCancelable(false);
            }
        }

        v.findViewById(R.id.dialog_button_timezone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeZone();
            }
        });

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changedCheck(isChecked);
            }
        });
        if(mUserDataManager.getTimeZoneFromDevice() == null) {
            // INVISIBLE, not GONE, so the hidden switch keeps its place in the layout.
            mSwitch.setVisibility(View.INVISIBLE);
        }

        builder.setView(v);
        mDialog =  builder.create();
        return mDialog;
    }

    /**
     * Checked selects the device's zone and locks the spinner; unchecked goes back to the user's
     * saved zone and unlocks it. Both lookups use indexOf, so they depend on how AppTimeZone
     * defines equality.
     */
    private void changedCheck(boolean checked) {
        AppTimeZone appTimeZone = mUserDataManager.getTimeZoneFromDevice();
        AppTimeZone app = mUserDataManager.getTimeZoneFromId(mUserDataManager.getUser().getTimeZoneId());

        if(checked) {
            mSpinner.setSelection(mUserDataManager.getTimeZoneList().indexOf(appTimeZone));
        } else {
            mSpinner.setSelection(mUserDataManager.getTimeZoneList().indexOf(app));
        }
        mSpinner.setEnabled(!checked);
    }

    private void updateTimeZone() {
        if(getActivity() == null || mUserDataManager == null || mSpinner == null) return;
        int position = mSpinner.getSelectedItemPosition();
        NetworkHelper networkHelper = new NetworkHelper(getActivity());
        // The position checks keep get(position) in range. When data is not fetched, the click does
        // nothing and shows nothing.
        if(mUserDataManager.isFetchedUser() && mUserDataManager.isFetchedTimeZone() && position >= 0 && mUserDataManager.getTimeZoneList().size() > position) {
            AppTimeZone timeZone = mUserDataManager.getTimeZoneList().get(position);

            // The progress dialog shares the NetworkHelper used for the request.
            Dialog progressDialog = DialogUtils.createProgressDialog(getActivity(), networkHelper);
            progressDialog.show();
            mUserDataManager.updateTimeZone(networkHelper, timeZone.getId(), new UserDataManager.Callback() {
                @Override
                public void finish(boolean success) {
                    // The progress dialog is dismissed before the activity check, so it never
                    // stays on screen after the fragment has detached.
                    progressDialog.dismiss();
                    if(getActivity() == null) return;
                    if(success) {
                        AlnoTraApplication.setAppTimeZone(timeZone);
                        // Records the device zone id and the chosen city name as the previous
                        // values, so later checks can compare against them.
                        PreferencesManager.getInstance(getActivity()).setPrevDeviceTimeZone(TimeZone.getDefault().getID());
                        PreferencesManager.getInstance(getActivity()).setPrevUserTimeZone(timeZone.getCityName());
                        if(mDialog != null) {
                            mDialog.dismiss();
                        }
                    } else {
                        // On failure this dialog stays open, so the user can try the same
                        // selection again.
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
        }
    }

    public void setDialogDismiss(DialogDismiss dialogDismiss) {
        this.mDialogDismiss = dialogDismiss;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every way the dialog closes, including the dismiss after a successful update.
        if(mDialogDismiss != null) mDialogDismiss.onDialogClose();
    }

    public interface DialogDismiss {
        void onDialogClose();
    }
}
