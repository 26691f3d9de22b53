/*
 * Second environment-check step: requests the server's current app version through the activity's
 * NetworkHelper and compares it with the installed version. The result is shown in the simple
 * layout and recorded under "app_version". The check finishes asynchronously, from whichever
 * callback the request invokes.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import org.json.JSONObject;

public class EnvCheckVersionFragment extends EnvironmentCheckBaseFragment implements EnvironmentCheckBaseFragment.SimpleEnvViewInterface {
    @Override
    protected String getTitle() {
        return "②" + getString(R.string.env_check_modal_version_title);
    }

    @Override
    protected View initEnvViews(LayoutInflater inflater, ViewGroup container, View view, Bundle savedInstanceState) {
        this.setSimpleEnvViewInterface(this);
        this.setLayout(LAYOUT_SIMPLE);
        return null;
    }

    @Override
    public void check() {
        // Without an activity or a network helper no request is sent, and finishChecking is not
        // called.
        if(getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null)
            return;

        getCustomActivity().getNetworkHelper().requestAppVersion(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // The fragment may have been detached by the time the response arrives, so the
                // application is read only while an activity is present.
                if(getCustomActivity() == null)
                    return;
                AlnoTraApplication application = (AlnoTraApplication) getCustomActivity().getApplication();

                String serverVersion = jsonObject.optString("current_version");
                // Passes when the app is not older than the server's current_version, or when the
                // two version strings are equal. Matching strings pass whatever isOlderThan
                // returns.
                boolean isLatestVersion = !application.isOlderThan(serverVersion) || AlnoTraApplication.getVersion().equals(serverVersion);

                finishChecking(isLatestVersion);
            }

            @Override
            public void error(String jsonString, String errorCode) {
                // Any request error counts as a failed check instead of leaving the step waiting.
                finishChecking(false);
            }
        });
    }

    @Override
    protected String getFailedTitle() {
        return getString(R.string.env_check_modal_version_ng_title);
    }

    @Override
    protected String getFailedDescription() {
        return getString(NetworkHelper.isGoogleDevice() ? R.string.env_check_modal_version_ng_desc : R.string.env_check_modal_version_ng_kindle_desc);
    }

    @Override
    public void finishChecking(boolean isSuccess) {
        super.finishChecking(isSuccess);

        User user = UserDataManager.getInstance().getUser();
        if(user == null)
            return;

        String key = "app_version";
        user.addEnvCheckValues( key, isSuccess ? 1 : 0);
    }

    @Override
    public int getIconImageRes() {
        return R.mipmap.ic_launcher;
    }
}
