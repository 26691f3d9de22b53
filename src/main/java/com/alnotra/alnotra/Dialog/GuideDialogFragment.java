/*
 * Shows a non-cancelable guide dialog before going to web content, with one layout for reading and
 * one for listening. The factories store the mode and an optional genre position in arguments, and
 * onCreate reads them back before onCreateDialog inflates the layout. The "do not show" check box
 * writes preferences as soon as it is toggled. The OK button records a flag in PreferencesManager
 * and then hands the position and mode to the ReadAndListenInterface set through setCallback.
 */
package com.alnotra.alnotra.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.Interface.ReadAndListenInterface;
import com.alnotra.alnotra.R;

public class GuideDialogFragment extends DialogFragment {

    private Dialog mDialog;
    private int mLayout = R.layout.dialog_listen_guide;
    private ReadAndListenInterface mCallback;

    private boolean isForReading = false;
    private int position;
    public static String LAYOUT_TYPE = "layout_type";
    public static String GENRE_ITEM = "genre_item";
    public static String READING_DIALOG = "Reading_Dialog";
    public static String LISTENING_DIALOG = "Listening_Dialog";

    public static GuideDialogFragment newInstance(boolean forReading, int position) {
        GuideDialogFragment f = new GuideDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(LAYOUT_TYPE, forReading);
        args.putInt(GENRE_ITEM,position);
        f.setArguments(args);
        return f;
    }

    /**
     * Without a position argument, onCreate reads GENRE_ITEM as 0.
     */
    public static GuideDialogFragment newInstance(boolean forReading) {
        GuideDialogFragment f = new GuideDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(LAYOUT_TYPE, forReading);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The layout and isForReading both come from the same flag, so reading mode always
            // pairs with dialog_read_guide.
            mLayout = (getArguments().getBoolean(LAYOUT_TYPE)) ? R.layout.dialog_read_guide : R.layout.dialog_listen_guide;
            isForReading = (getArguments().getBoolean(LAYOUT_TYPE, false));
            // getInt returns 0 when the key is absent, as with the one-argument newInstance.
            position = getArguments().getInt(GENRE_ITEM);
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        @SuppressLint("InflateParams") View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(mLayout, null);
        final PreferencesManager mPrefsManager = PreferencesManager.getInstance(getActivity());
        view.findViewById(R.id.close_btn_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.okay_btn_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback set, OK does nothing, not even dismiss, so setCallback must be
                // called before the user can tap it. The callback is held in a plain field, not in
                // the arguments.
                if (mCallback != null) {
                    dismiss();
                    // The preference key is chosen by mode, READING_DIALOG or LISTENING_DIALOG,
                    // and it is written before proceedToWeb runs.
                    mPrefsManager.setTickBoxAndProceedToWeb(true,(isForReading)? READING_DIALOG:LISTENING_DIALOG);
                    mCallback.proceedToWeb(position,isForReading);
                }
            }
        });

        AppCompatCheckBox checkBox = view.findViewById(R.id.doNotShow_btn);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Preferences change on every toggle, not on OK. Checking calls the one-argument
                // setShowedScreen, and unchecking calls the two-argument form with false, both
                // under the same mode key.
                if (isChecked) {
                     mPrefsManager.setShowedScreen((isForReading) ? READING_DIALOG : LISTENING_DIALOG);
                } else {
                    mPrefsManager.setShowedScreen((isForReading) ? READING_DIALOG : LISTENING_DIALOG, false);
                }
            }
        });


        builder.setView(view);
        mDialog = builder.create();
        // Back and outside touches are ignored, so only the close and OK buttons end the dialog.
        setCancelable(false);

        return mDialog;
    }
    /**
     * Store the callback before the dialog is shown so the OK button can respond.
     */
    public void setCallback(ReadAndListenInterface callback) {
        mCallback = callback;
    }

}
