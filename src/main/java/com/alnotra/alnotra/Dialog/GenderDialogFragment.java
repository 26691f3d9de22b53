/*
 * Shows a gender picker dialog with three radio buttons and a "hide" check box, and reports the
 * choice to whichever host implements ProfileUpdateCallback. The starting choice and visibility
 * come from the arguments bundle. Labels come from a string array in button order. On OK, the
 * checked button's position in that order is passed back as the gender code, together with the
 * show flag.
 */
package com.alnotra.alnotra.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.R;

public class GenderDialogFragment extends DialogFragment {
    private ProfileUpdateCallback mCallBack;
    public static final String ARGS_DEFAULT_GENDER = "default_gender";
    public static final String ARGS_DEFAULT_IS_SHOW = "default_isShow";

    private AppCompatCheckBox mCheckBox;
    private int mDefaultGender;
    private boolean mDefaultIsShow;
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppTheme_AlertDialog);
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_chnage_user_gender,null);

        if(getArguments()!=null){
            // A missing or -1 gender falls back to 2, the third button ("none"); for example -1
            // gives ids[2], radioButton_none. The value is used directly as an index into ids
            // further down.
            mDefaultGender = getArguments().getInt(ARGS_DEFAULT_GENDER,2)!=-1?getArguments().getInt(ARGS_DEFAULT_GENDER,2):2;
            // The visibility flag defaults to true, so with no arguments the check box starts
            // unchecked.
            mDefaultIsShow = getArguments().getBoolean(ARGS_DEFAULT_IS_SHOW,true);
        }else{
            mDefaultGender = 2;
            mDefaultIsShow = true;
        }

        // The target fragment takes priority over the activity; if neither implements
        // ProfileUpdateCallback, mCallBack stays null and OK just closes the dialog.
        Fragment fragment = getTargetFragment();
        if(fragment != null && fragment instanceof ProfileUpdateCallback){
            mCallBack = (ProfileUpdateCallback) fragment;
        }else if(getActivity()!=null && getActivity() instanceof ProfileUpdateCallback){
            mCallBack = (ProfileUpdateCallback) getActivity();
        }

        final RadioGroup group = view.findViewById(R.id.radioGroup_gender);
        mCheckBox = view.findViewById(R.id.change_user_gender_checkBox_hide);
        // The string array must hold at least three entries, in the same order as ids: male,
        // female, none.
        String[] genders = getResources().getStringArray(R.array.common_gender);

        int ids[] = {R.id.radioButton_male, R.id.radioButton_female, R.id.radioButton_none};
        for(int i = 0; i< 3; i++){
            RadioButton radioButton = view.findViewById(ids[i]);
            radioButton.setText(genders[i]);
        }

        // The check box means "hide", so it is the inverse of the stored show flag.
        mCheckBox.setChecked(!mDefaultIsShow);
        group.check(ids[mDefaultGender]);

        builder.setView(view);
        builder.setMessage(R.string.profile_row_gender)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(mCallBack != null) {
                            // Gender stays 0 if no checked button matches, for example when
                            // getCheckedRadioButtonId returns -1.
                            int gender = 0;
                            for(int j=0; j< 3; j++){
                                if(group.getCheckedRadioButtonId()==ids[j]){
                                    gender = j;
                                    break;
                                }
                            }
                            // The hide check box is inverted again so the callback receives a show
                            // flag, matching ARGS_DEFAULT_IS_SHOW.
                            mCallBack.setGender(gender,!mCheckBox.isChecked());
                        }
                    }
                });
        return builder.create();
    }

}
