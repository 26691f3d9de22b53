/*
 * Lets the user pick a nationality or a country of residence from a spinner and choose whether to
 * hide it, then reports the chosen country id and the show flag to a ProfileUpdateCallback.
 * onCreateDialog reads the arguments, resolves the callback and wires the buttons; onResume fills
 * the spinner from CountryDataManager's cached name lists and fetches them over the network when
 * they are empty. A fetch shows a progress dialog until it ends, and a failed fetch closes this
 * dialog and shows a network error dialog. Type 0 selects the nationality list and any other value
 * the country list, while OK checks each constant on its own.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.DataManager.CountryDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Model.Country;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

public class CountryDialogFragment extends DialogFragment {
    /**
     * Read as an int and passed straight to setSelection, so it acts as a spinner position rather
     * than a Country id; it defaults to 0.
     */
    public static final String ARGS_DEFAULT_COUNTRY = "default_country";
    /**
     * Holds COUNTRY_TYPE_NATIONALITY or COUNTRY_TYPE_RESIDENCE; when it is missing, nationality is
     * used.
     */
    public static final String ARGS_COUNTRY_TYPE = "country_type";
    /**
     * When it is missing, the country counts as shown, so the hide checkbox starts unchecked.
     */
    public static final String ARGS_DEFAULT_IS_SHOW = "default_isShow";
    public static final int COUNTRY_TYPE_NATIONALITY = 0;
    public static final int COUNTRY_TYPE_RESIDENCE = 1;

    private Dialog mDialog;
    private Spinner mSpinner;
    private AppCompatCheckBox mCheckBox;
    private CountryDataManager mCountryDataManager;
    private ProfileUpdateCallback mCallBack;
    private int mDefaultCountryId;
    private int mCountryType;
    private boolean mDefaultIsShow;

    public CountryDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_change_user_country, null);

        mCountryDataManager = CountryDataManager.getInstance();

        // With no arguments at all, the same defaults apply as for missing keys: position 0,
        // nationality, shown.
        if (getArguments() != null) {
            mDefaultCountryId = getArguments().getInt(ARGS_DEFAULT_COUNTRY, 0);
            mCountryType = getArguments().getInt(ARGS_COUNTRY_TYPE, 0);
            mDefaultIsShow = getArguments().getBoolean(ARGS_DEFAULT_IS_SHOW, true);
        } else {
            mDefaultCountryId = 0;
            mCountryType = 0;
            mDefaultIsShow = true;
        }

        // The target fragment takes precedence over the host activity; if neither implements
        // ProfileUpdateCallback, OK only dismisses the dialog.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof ProfileUpdateCallback) {
            mCallBack = (ProfileUpdateCallback) targetFragment;
        } else if (getActivity() instanceof ProfileUpdateCallback) {
            mCallBack = (ProfileUpdateCallback) getActivity();
        }

        mSpinner = view.findViewById(R.id.change_user_country_spinner_list);
        mCheckBox = view.findViewById(R.id.change_user_country_checkBox_hide);
        TextView title = view.findViewById(R.id.change_user_textView_spinnerTitle);
        // The checkbox means "hide", so it is the inverse of isShow
        mCheckBox.setChecked(!mDefaultIsShow);
        // Any type other than nationality gets the residence title, the same way initSpinner and
        // fetch fall back to the country list.
        title.setText(mCountryType == COUNTRY_TYPE_NATIONALITY ? R.string.profile_row_nationality : R.string.profile_row_residence);

        view.findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null &&
                        mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });

        view.findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallBack != null) {
                    if (mCountryType == COUNTRY_TYPE_NATIONALITY) {
                        // The spinner position is mapped back to a Country through the cached
                        // list. A null Country leaves the dialog open, shows a network error
                        // dialog and reloads the list.
                        Country nationality = mCountryDataManager.getNationalityFromIndex(mSpinner.getSelectedItemPosition());
                        if (nationality != null) {
                            mCallBack.setNationality(nationality.getId(), !mCheckBox.isChecked());
                            if (mDialog != null &&
                                    mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        } else {
                            if (getActivity() != null) {
                                DialogUtils.showNetworkErrorDialog(getActivity());
                                // With false, the reload does not refill the spinner; the
                                // refreshed cache is read the next time initSpinner runs or OK is
                                // pressed.
                                fetch(false);
                            }
                        }
                    }
                    if (mCountryType == COUNTRY_TYPE_RESIDENCE) {
                        Country country = mCountryDataManager.getCountryFromIndex(mSpinner.getSelectedItemPosition());
                        if (country != null) {
                            mCallBack.setResidence(country.getId(), !mCheckBox.isChecked());
                            if (mDialog != null &&
                                    mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        } else {
                            if (getActivity() != null) {
                                DialogUtils.showNetworkErrorDialog(getActivity());
                                fetch(false);
                            }
                        }
                    }
                } else {
                    if (mDialog != null &&
                            mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            }
        });

        builder.setView(view);

        mDialog = builder.create();

        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is filled on every resume, so coming back to the dialog picks up a list that
        // was loaded in the meantime; mSpinner already exists because onCreateDialog runs first.
        initSpinner();
    }

    /**
     * Fills the spinner from the cached list for the current type. An empty list starts a fetch
     * that calls back here only when the fetched list is not empty.
     */
    private void initSpinner() {
        if (getActivity() != null) {
            ArrayList<String> list;
            if (mSpinner != null) {
                if (mCountryType == COUNTRY_TYPE_NATIONALITY) {
                    list = mCountryDataManager.getNationalityNameList();
                } else {
                    list = mCountryDataManager.getCountryNameList();
                }

                if (!list.isEmpty()) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinner.setAdapter(adapter);
                    // Only a negative stored value skips preselection; otherwise the value is used
                    // directly as a list position.
                    if (mDefaultCountryId >= 0) {
                        mSpinner.setSelection(mDefaultCountryId);
                    }
                } else {
                    fetch(true);
                }
            }
        }
    }

    /**
     * needUpdateSpinnerView decides whether a successful load refills the spinner. Each call
     * creates its own NetworkHelper and a progress dialog built with it, shown until one of the
     * two callback methods runs.
     */
    private void fetch(final boolean needUpdateSpinnerView) {
        if (getActivity() != null) {
            final NetworkHelper helper = new NetworkHelper(getActivity());
            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), helper);
            dialog.show();

            DataManagerCallback dataManagerCallback = new DataManagerCallback() {
                @Override
                public void finish() {
                    dialog.dismiss();
                    if (needUpdateSpinnerView) {
                        ArrayList<String> list = mCountryType == COUNTRY_TYPE_NATIONALITY
                                ? mCountryDataManager.getNationalityNameList()
                                : mCountryDataManager.getCountryNameList();
                        // The spinner is refilled only when the fetched list is not empty, so
                        // initSpinner and fetch do not keep calling each other when the load
                        // returns nothing.
                        if (!list.isEmpty()) {
                            initSpinner();
                        }
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    // On failure both the progress dialog and this dialog close, so the picker
                    // does not stay open with an empty spinner.
                    dialog.dismiss();
                    if (mDialog != null &&
                            mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    if (getActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            };
            // The type picks which list is loaded, matching the list that initSpinner reads for
            // the same type.
            if (mCountryType == COUNTRY_TYPE_NATIONALITY) {
                mCountryDataManager.fetchNationalityDataList(helper, dataManagerCallback);
            } else {
                mCountryDataManager.fetchCountryDataList(helper, dataManagerCallback);
            }
        }
    }
}
