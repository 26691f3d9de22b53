/*
 * Lets the user choose a nationality and a country of residence from two spinners, each with a
 * check box to hide the value. The spinners are filled from the shared CountryDataManager's name
 * lists. showCountryData fetches whichever list is empty, nationality first and then country, and
 * calls itself again on completion, so the spinners fill only once both lists have entries.
 * canGoNext maps each spinner position back to a Country through the same manager and reports its
 * id with a share flag. skip reports -1 for both.
 */
package com.alnotra.alnotra.Fragment.Register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.alnotra.alnotra.DataManager.CountryDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Model.Country;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

/**
 * プロフィール登録の国籍・居住国選択画面（利用（登録）時に使用します）
 */
public class ProfileSettingCountryFragment extends RegisterBaseFragment {

    /**
     * Stored at view creation and reused in canGoNext, so the index lookups read the same lists
     * that filled the spinners.
     */
    private CountryDataManager mCountryDataManager;

    private Spinner mNationalitySpinner;
    private AppCompatCheckBox mNationalityCheckBox;

    private Spinner mResidenceSpinner;
    private AppCompatCheckBox mResidenceCheckBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_profile_country, container, false);

        mNationalitySpinner = view.findViewById(R.id.registerUser_country_spinner_nationality);
        mNationalityCheckBox = view.findViewById(R.id.registerUser_nationality_checkBox_hide);
        mResidenceSpinner = view.findViewById(R.id.registerUser_country_spinner_residence);
        mResidenceCheckBox = view.findViewById(R.id.registerUser_residence_checkBox_hide);

        mCountryDataManager = CountryDataManager.getInstance();

        // データの反映（通信が必要な場合もあるので後に記述）
        showCountryData();

        return view;
    }

    private void showCountryData() {

        if (!isAdded() || getActivity() == null) {
            // まだ画面生成されていない場合は処理しない
            return;
        }

        // Only one list is fetched per call. After the nationality fetch, the rerun reaches the
        // country branch if that list is still empty.
        ArrayList<String> nationalityArray = mCountryDataManager.getNationalityNameList();
        ArrayList<String> countryArray = mCountryDataManager.getCountryNameList();
        if(nationalityArray.size() == 0){
            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                // 取得していない場合は再度取得してみて表示させる
                DebugLog.d("fetch nationalityNameList");
                mCountryDataManager.fetchNationalityDataList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                    @Override
                    public void finish() {
                        showCountryData();
                    }

                    @Override
                    public void error(String errorTitle, String errorMsg) {
                        // A failed fetch shows a network error dialog only while an activity is
                        // attached, and the spinners stay empty.
                        if (getActivity() != null) {
                            DialogUtils.showNetworkErrorDialog(getActivity());
                        }
                    }
                });
            }

        } else if (countryArray.size() == 0){
            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                // 取得していない場合は再度取得してみて表示させる
                DebugLog.d("fetch countryNameList");
                mCountryDataManager.fetchCountryDataList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                    @Override
                    public void finish() {
                        // The rerun happens only when the fetch produced names. Otherwise the
                        // spinners stay empty and no further fetch starts from here.
                        if (!mCountryDataManager.getCountryNameList().isEmpty()) {
                            showCountryData();
                        }
                    }

                    @Override
                    public void error(String errorTitle, String errorMsg) {
                        if (getActivity() != null) {
                            DialogUtils.showNetworkErrorDialog(getActivity());
                        }
                    }
                });
            }
        } else {
            DebugLog.d("show country");
            // canGoNext relies on spinner positions matching the manager's getNationalityFromIndex
            // and getCountryFromIndex, so the adapters take the lists in the manager's order.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_spinner_item,
                    nationalityArray);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mNationalitySpinner.setAdapter(adapter);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_spinner_item,
                    countryArray);

            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mResidenceSpinner.setAdapter(adapter2);
        }



    }

    @Override
    public boolean canGoNext() {
        if (mCallback != null) {
            // If the spinners were never filled, getSelectedItemPosition gives -1. A null Country
            // from the lookup is reported as -1 with sharing off.
            Country country = mCountryDataManager.getNationalityFromIndex(mNationalitySpinner.getSelectedItemPosition());

            if(country != null) {
                // The check box hides the value, so sharing is its negation.
                mCallback.setNationality(country.getId(), !mNationalityCheckBox.isChecked());
            } else {
                // 国籍未選択
                mCallback.setNationality(-1, false);
            }

            Country country2 = mCountryDataManager.getCountryFromIndex(mResidenceSpinner.getSelectedItemPosition());

            if(country2 != null) {
                mCallback.setResidence(country2.getId(), !mResidenceCheckBox.isChecked());
            } else {
                // 国未選択
                mCallback.setResidence(-1, false);
            }
        }

        return true;
    }

    @Override
    public void skip() {
        // Both fields are reported as unset and unshared.
        if (mCallback != null) {
            mCallback.setResidence(-1, false);
            mCallback.setNationality(-1, false);
        }
    }
}
