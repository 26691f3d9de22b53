/*
 * Environment-check step on the simple layout whose verdict comes from code rather than a user
 * answer. check runs InternetSpeedTask against a fixed image URL and passes the outcome to
 * finishChecking. finishChecking stores it as "internet_speed" on the current user.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.AsyncTask.InternetSpeedTask;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import org.json.JSONObject;

public class EnvCheckInternetFragment extends EnvironmentCheckBaseFragment
    implements EnvironmentCheckBaseFragment.SimpleEnvViewInterface {
    /**
     * The host part goes through NetworkHelper.outsideBase, then the image path is appended; built
     * once per fragment.
     */
    private String mURL = NetworkHelper.outsideBase("http://www.speedcheck.example") + "/Support/BatchImage/HPIM0050w800.JPG";

    @Override
    protected String getTitle() {
        return "\u2462" + getString(R.string.env_check_modal_internet_title);
    }

    @Override
    protected View initEnvViews(LayoutInflater inflater, ViewGroup container, View rootView, Bundle savedInstanceState) {
        setSimpleEnvViewInterface(this);
        setLayout(LAYOUT_SIMPLE);
        return null;
    }

    @Override
    public void check() {
        InternetSpeedTask speedTask = new InternetSpeedTask(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // optBoolean yields false when the key is missing, so a result without the flag
                // counts as a failed check.
                boolean isConnected = jsonObject.optBoolean("isConnectionFast");
                finishChecking(isConnected);

            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // Any task error is recorded as a failed check.
                finishChecking(false);
            }
        });

        speedTask.execute(mURL);
    }

    @Override
    protected String getFailedTitle() {
        return getString(R.string.env_check_modal_internet_ng_title);
    }

    @Override
    protected String getFailedDescription() {
        return getString(R.string.env_check_modal_internet_ng_desc);
    }

    @Override
    public void finishChecking(boolean value) {
        super.finishChecking(value);
        User user = UserDataManager.getInstance().getUser();
        // Recorded only when a user is loaded, as 1 for pass and 0 for fail.
        if (user == null)
            return;
        user.addEnvCheckValues("internet_speed", value ? 1 : 0);
    }
    @Override
    public int getIconImageRes() {
        return R.drawable.ic_internet_speed;
    }
}
