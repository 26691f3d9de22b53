/*
 * First environment-check step: a synchronous test of the Android API level, shown in the simple
 * layout, with the result written to the current user under the "os_support" key.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

public class EnvCheckOsFragment extends EnvironmentCheckBaseFragment implements EnvironmentCheckBaseFragment.SimpleEnvViewInterface{
    @Override
    protected String getTitle() {
        return "①" + getString(R.string.env_check_modal_os_title);
    }

    @Override
    protected View initEnvViews(LayoutInflater inflater, ViewGroup container, View view, Bundle savedInstanceState) {
        this.setSimpleEnvViewInterface(this);
        this.setLayout(LAYOUT_SIMPLE);
        return null;
    }

    @Override
    public void check() {
        //Build.VERSION_CODES.LOLLIPOP
        boolean checkResult = Build.VERSION.SDK_INT >= 21;
        // Passes on API level 21 or higher, so a device on 19 fails. The result is reported at
        // once, so the loading icon the base class shows before check ends within the same click.
        finishChecking(checkResult);
    }

    @Override
    protected String getFailedTitle() {
        return getString(R.string.env_check_modal_os_ng_title);
    }

    @Override
    protected String getFailedDescription() {
        return getString(NetworkHelper.isGoogleDevice() ? R.string.env_check_modal_os_ng_desc : R.string.env_check_modal_os_ng_kindle_desc);
    }

    @Override
    public void finishChecking(boolean isSuccess) {
        // The base update runs first, so the result panel appears even when no user is loaded and
        // nothing is recorded.
        super.finishChecking(isSuccess);

        User user = UserDataManager.getInstance().getUser();
        if(user == null)
            return;

        String key = "os_support";
        user.addEnvCheckValues( key, isSuccess ? 1 : 0);
    }

    @Override
    public int getIconImageRes() {
        return R.drawable.ic_settings;
    }
}
