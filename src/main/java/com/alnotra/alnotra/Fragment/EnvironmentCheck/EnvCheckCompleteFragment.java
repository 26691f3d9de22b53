/*
 * Final screen of the environment check, shown after the check steps have stored their results on
 * the current user. Building its view marks the screen as shown for that user when it was opened
 * from teacher details and the user is logged in. It then uploads the collected values, plus a
 * user-agent entry, through the activity's NetworkHelper. The body close button and the action bar
 * close button both go back through mMainActivityCallback.backFragment with the same arguments.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;

import org.json.JSONObject;

public class EnvCheckCompleteFragment extends CustomFragment {
    private User mUser = null;
    /**
     * Read only in initViews, so setIsAccessedFromTeacherDetails must be called before the view is
     * created to take effect.
     */
    private boolean mIsAccessedByTeacherDetails = false;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_env_check_complete, container, false);

        Button closeButton = rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMainActivityCallback != null)
                    mMainActivityCallback.backFragment(2, false);
            }
        });
        mUser = UserDataManager.getInstance().getUser();

        // Falls back to 0 when no user is loaded, so the preference key becomes
        // "environment_check_modal_0".
        int userId = 0;
        if (mUser != null)
            userId = mUser.getUserId();

        // The per-user key is written only for this entry path and only for a logged-in user;
        // other paths leave it unset.
        if (mIsAccessedByTeacherDetails) {
            if (NetworkHelper.isUserLoggedIn()) {
                PreferencesManager.getInstance(getCustomActivity()).setShowedScreen("environment_check_modal_" + userId);
            }
        }

        // Sent each time this view is built, after mUser has been read above.
        sendEnvCheckResults();

        return rootView;
    }

    @Override
    protected void initActionBar(ViewGroup actionBar) {
        super.initActionBar(actionBar);

        View closeButton = null;
        // Without an action bar neither the background nor the close button is set up, but the
        // title view is still filled when present.
        if (actionBar != null) {
            actionBar.setBackgroundResource(R.drawable.bg_separator_bottom);
            closeButton = actionBar.findViewById(R.id.actionBar_button_close);
        }

        if (mActionBarTitleView != null)
            mActionBarTitleView.setText(R.string.env_check_modal_complete_title);

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMainActivityCallback != null)
                        mMainActivityCallback.backFragment(2, false);
                }
            });
        }
    }

    private void sendEnvCheckResults() {
        if (getCustomActivity() == null)
            return;

        NetworkHelper networkHelper = getCustomActivity().getNetworkHelper();

        // Without the activity's helper or a loaded user nothing is sent.
        if (networkHelper == null || mUser == null)
            return;

        // Adds a device description of the form "Android <model> (<brand>)" from the Build fields
        // to the values the check steps stored, then sends them all; the result is only logged.
        mUser.addEnvCheckValues("user_agent","Android " + Build.MODEL + " (" + Build.BRAND + ")");
        networkHelper.updateEnvironmentCheck(mUser.getUserEnvCheckValues(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                DebugLog.d("result");
            }

            @Override
            public void error(String errorCode, String errorMessage) {

            }
        });
    }

    public void setIsAccessedFromTeacherDetails(boolean isAccessed) {
        mIsAccessedByTeacherDetails = isAccessed;
    }
}
