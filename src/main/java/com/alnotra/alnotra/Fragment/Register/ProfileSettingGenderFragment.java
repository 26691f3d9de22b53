/*
 * Collects a gender from a three-button radio group, labelled from the common_gender string array,
 * plus a check box that hides it. canGoNext turns the checked button into a Gender and reports it,
 * shared when the box is unchecked. skip reports UNDEFINED unshared.
 */
package com.alnotra.alnotra.Fragment.Register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.alnotra.alnotra.Model.Gender;
import com.alnotra.alnotra.R;

/**
 * プロフィール登録性別画面（利用（登録）時に使用します）
 */
public class ProfileSettingGenderFragment extends RegisterBaseFragment {

    private RadioGroup mGenderGroup;
    private AppCompatCheckBox mCheckBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_profile_gender, container, false);

        mGenderGroup = view.findViewById(R.id.radioGroup_gender);
        mCheckBox = view.findViewById(R.id.registerUser_gender_checkBox_hide);

        String[] genderList = getResources().getStringArray(R.array.common_gender);

        // Labels the buttons in radioButtonResId order from the first three array entries, so the
        // array needs at least three items.
        for(int i = 0; i < 3; i++){
            ((RadioButton)view.findViewById(radioButtonResId[i])).setText(genderList[i]);
        }

        return view;
    }

    /**
     * This order must match the order of the common_gender array entries.
     */
    private static final int[] radioButtonResId = {R.id.radioButton_male, R.id.radioButton_female,
            R.id.radioButton_none};

    @Override
    public boolean canGoNext() {

        Gender gender;
        switch (mGenderGroup.getCheckedRadioButtonId()) {
            case R.id.radioButton_male:
                gender = Gender.MALE;
                break;
            case R.id.radioButton_female:
                gender = Gender.FEMALE;
                break;
            // This branch also takes the none button and the -1 id a RadioGroup returns when
            // nothing is checked, so both report OTHER.
            default:
                gender = Gender.OTHER;
        }
        if (mCallback != null) {
            mCallback.setGender(gender, !mCheckBox.isChecked());
        }

        return true;
    }

    @Override
    public void skip() {
        if (mCallback != null) {
            mCallback.setGender(Gender.UNDEFINED, false);
        }
    }


}
