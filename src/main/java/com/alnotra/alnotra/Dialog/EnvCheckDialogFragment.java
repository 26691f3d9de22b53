/*
 * Shows a prompt that leads into the environment check, with a proceed button and two close
 * buttons. Setters called before the dialog is built choose what proceed does. The default path
 * dismisses the dialog and asks the host callback to show EnvironmentCheckMainFragment with the
 * teacher-details flag in its arguments. The dialog cannot be closed by back or an outside touch,
 * only by its buttons.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.EnvironmentCheck.EnvironmentCheckMainFragment;
import com.alnotra.alnotra.R;

public class EnvCheckDialogFragment extends DialogFragment {
    /**
     * Kept so that the click listeners, including the default proceed listener, can dismiss the
     * dialog that onCreateDialog built.
     */
    private Dialog mDialog;
    private View.OnClickListener mProceedClickListener = null;
    private CustomFragment.MainActivityCallback mMainActivityCallback;
    /**
     * Passed into EnvironmentCheckMainFragment's arguments so that screen knows it was opened from
     * teacher details.
     */
    private boolean mIsAccessedByTeacherDetails = false;
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_env_check_dialog, null);

        TextView txtDesc = v.findViewById(R.id.env_check_desc);
        TextView txtTitle = v.findViewById(R.id.env_check_title);

        Button proceedEnvCheck = v.findViewById(R.id.proceed_env_check);

        // The listener is read once at creation, so setProceedClickListener only has effect if it
        // is called before the dialog is built.
        proceedEnvCheck.setOnClickListener(mProceedClickListener == null ? mDefaultProceedClickListener : mProceedClickListener);
        v.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        v.findViewById(R.id.close_env_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        builder.setView(v);
        mDialog =  builder.create();
        if(mDialog.getWindow() != null){
            // The window background is made transparent so that only the inflated layout's own
            // background is drawn.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // With no cancel path, the buttons are the only way out.
        setCancelable(false);
        return mDialog;
    }

    View.OnClickListener mDefaultProceedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a MainActivityCallback, proceeding only closes the dialog.
            mDialog.dismiss();
            if(mMainActivityCallback != null){
                EnvironmentCheckMainFragment fragment = new EnvironmentCheckMainFragment();
                fragment.setArguments(EnvironmentCheckMainFragment.createArguments(mIsAccessedByTeacherDetails));
                mMainActivityCallback.showFragment(fragment, false);
            }
        }
    };

    public void setProceedClickListener(View.OnClickListener proceedClickListener){
        mProceedClickListener = proceedClickListener;
    }

    public void setMainActivityCallback(CustomFragment.MainActivityCallback mainActivityCallback){
        mMainActivityCallback = mainActivityCallback;
    }

    public void setIsAccessedFromTeacherDetails(boolean isAccessedFromTeacherDetails){
        mIsAccessedByTeacherDetails = isAccessedFromTeacherDetails;
    }
}
