/*
 * Shows a read-only summary of the profile gathered during registration: nickname, gender,
 * birthday, nationality, residence and icon. The user arrives through setUserData, while
 * onCreateView finds the views, and both call showUser, so whichever runs last fills the screen.
 * Nationality and residence names come from the shared CountryDataManager. When its country or
 * nationality list is missing, showUser fetches it and calls itself again on completion, so those
 * two fields render only after both lists exist. Hidden values are shown wrapped in the
 * profile_detail_hide format string.
 */
package com.alnotra.alnotra.Fragment.Register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alnotra.alnotra.DataManager.CountryDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Model.Gender;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

/**
 * プロフィール登録確認画面（利用（登録）時に使用します）
 */
public class ProfileSettingConfirmFragment extends RegisterBaseFragment {

    /**
     * Stays null until setUserData runs, and showUser does nothing while it is null.
     */
    private User mUser;

    private TextView mNameTextView;
    private TextView mGenderTextView;
    private TextView mBirthDayTextView;
    private TextView mNationalityTextView;
    private TextView mResidenceTextView;
    private ImageView mUploadImageView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_profile_confirm, container, false);

        mNameTextView = view.findViewById(R.id.profile_setting_text_name);
        mGenderTextView = view.findViewById(R.id.profile_setting_text_gender);
        mBirthDayTextView = view.findViewById(R.id.profile_setting_text_birth_day);
        mNationalityTextView = view.findViewById(R.id.profile_setting_text_nationality);
        mResidenceTextView = view.findViewById(R.id.profile_setting_text_residence);
        mUploadImageView = view.findViewById(R.id.profile_setting_image_icon);

        showUser();

        return view;
    }

    /**
     * Each field has three cases: unset shows the unselected text, shared shows the plain value,
     * and hidden shows the value inside the hide format. The fields before the country lookup are
     * redrawn on every call, including each rerun after a fetch.
     */
    private void showUser() {
        if (mUser == null) {
            return;
        }
        if (!isAdded()) {
            // まだ画面生成されていない場合は処理しない
            return;
        }

        // The view fields are null until onCreateView has found them, so every field is checked
        // before use.
        if (mNameTextView != null) {
            mNameTextView.setText(mUser.getNickName());
        }

        if (mGenderTextView != null) {
            // UNDEFINED is the value the gender page reports when skipped.
            if (mUser.getGender() == Gender.UNDEFINED) {
                mGenderTextView.setText(R.string.profile_detail_unselected);
            } else if (mUser.isGenderShow()) {
                mGenderTextView.setText(mUser.getGender().getName(getActivity()));
            } else {
                mGenderTextView.setText(getString(R.string.profile_detail_hide, mUser.getGender().getName(getActivity())));
            }
        }

        if (mBirthDayTextView != null) {
            // A null birthday is what the birthday page reports when skipped.
            if (mUser.getBirthDay() == null) {
                mBirthDayTextView.setText(R.string.profile_detail_unselected);
            } else if (mUser.isBirthDayShow()) {
                mBirthDayTextView
                        .setText(AppDateUtils.getStringFromDate(mUser.getBirthDay(),
                                AppDateUtils.FORMAT_ID_YMD, false));
            } else {

                mBirthDayTextView
                        .setText(getString(R.string.profile_detail_hide,
                                AppDateUtils.getStringFromDate(mUser.getBirthDay(),
                                        AppDateUtils.FORMAT_ID_YMD, false)));

            }
        }

        // 国と国籍関連の表示
        CountryDataManager manager = CountryDataManager.getInstance();
        // The country list is checked first. After its fetch finishes, the rerun reaches the
        // nationality check, so at most one fetch starts per call. The return leaves nationality,
        // residence and icon untouched until both lists exist. If there is no network helper,
        // nothing is fetched and they stay untouched.
        if (manager.getCountryDataList() == null) {
            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {

                manager.fetchCountryDataList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                    @Override
                    public void finish() {
                        showUser();
                    }

                    @Override
                    public void error(String errorTitle, String errorMsg) {
                        // On a fetch error both country fields show the common error text, and no
                        // retry is made from here.
                        mNationalityTextView.setText(R.string.common_error);
                        mResidenceTextView.setText(R.string.common_error);
                    }
                });
            }
            return;
        }

        if (manager.getNationalityDataList() == null) {
            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {

                manager.fetchNationalityDataList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                    @Override
                    public void finish() {
                        showUser();
                    }

                    @Override
                    public void error(String errorTitle, String errorMsg) {
                        mNationalityTextView.setText(R.string.common_error);
                        mResidenceTextView.setText(R.string.common_error);
                    }
                });
            }
            return;
        }

        if (mNationalityTextView != null) {
            // -1 marks no nationality, the value the country page reports when nothing is selected
            // or the page is skipped.
            if (mUser.getNationality() == -1) {
                mNationalityTextView.setText(R.string.profile_detail_unselected);
            } else if (mUser.isNationalityShow()) {
                mNationalityTextView.setText(manager.getNationalityNameFromId(mUser.getNationality()));
            } else {
                mNationalityTextView
                        .setText(getString(R.string.profile_detail_hide,
                                manager.getNationalityNameFromId(mUser.getNationality())));
            }
        }

        if (mResidenceTextView != null) {
            // -1 likewise marks no residence.
            if (mUser.getResidence() == -1) {
                mResidenceTextView.setText(R.string.profile_detail_unselected);
            } else if (mUser.isResidenceShow()) {
                mResidenceTextView.setText(manager.getCountryNameFromId(mUser.getResidence()));
            } else {
                mResidenceTextView
                        .setText(getString(R.string.profile_detail_hide,
                                manager.getCountryNameFromId(mUser.getResidence())));

            }
        }

        if (mUploadImageView != null) {
            // The icon is null when no image was chosen or it was removed on the image page.
            mUploadImageView.setImageBitmap(mUser.getUploadImage());
        }
    }

    /**
     * Called by the host to hand over the collected user, and it redraws at once if the fragment
     * is added.
     */
    @Override
    public void setUserData(User user) {
        mUser = user;

        showUser();
    }

}
