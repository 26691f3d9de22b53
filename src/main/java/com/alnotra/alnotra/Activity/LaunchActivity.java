package com.alnotra.alnotra.Activity;

import android.content.Intent;
import android.os.Bundle;

import com.alnotra.alnotra.Activity.Login.FirstLaunchActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Handler.LifecycleHandler;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AdIdUtils;
import com.alnotra.alnotra.Util.AdjustUtils;
import com.alnotra.alnotra.Util.DebugLog;

import org.json.JSONObject;

/**
 * 起動画面
 * <p>
 * Does the start-up work: counts the launch, fetches the port information, checks the version
 * (the optional update, the forced one and the maintenance notice are shown here), fetches the
 * data of a signed-in user and the currency, and then opens FirstLaunchActivity on the first
 * launch or MainActivity, handing on the data and extras it was started with. It finishes itself
 * once the next screen is open.
 * </p>
 */
public class LaunchActivity extends CustomActivity {

    public static final String INTENT_RELAUNCH_FLAG = "relaunch_flag";

    // ログアウト・言語変更による再起動の場合はtrue
    private boolean mIsRelaunch;
    private boolean mIsFirstLaunch = false;

    /**
     * Closes the app: every open screen is finished. Called right before the caller finishes or
     * moves its task to the back.
     */
    public static void finishApp() {
        DebugLog.d("finishApp");
        LifecycleHandler.finishAllActivities();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mIsRelaunch = getIntent().getBooleanExtra(INTENT_RELAUNCH_FLAG, false);

        // A relaunch is not counted as a launch of the app, and never takes the first-launch route.
        if (!mIsRelaunch) {
            PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
            preferencesManager.addLaunchCount();
            mIsFirstLaunch = preferencesManager.getLaunchCount() == 1;
        }
        if (mIsFirstLaunch) {
            AdjustUtils.trackEvent(AdjustUtils.EVENT_ID_1_FIRST_LAUNCH);
            registerAdIdAtFirstLaunch();
        }

        // The socket host and port, the default textbook and the site lists are applied by the
        // helper itself; until they arrive the compiled-in values are used.
        mNetworkHelper.requestPortInfo(null);

        // onResume checks the version at every start, the optional update included
        mIsAlwaysCheckUpdate = true;
        mIsShowingNotForceUpdate = true;
    }

    /**
     * The start goes on when there is nothing to show or the check failed; an update or the
     * maintenance notice holds it until Later is pushed or the maintenance is over.
     */
    @Override
    protected void finishedCheckNewVersion(int status, String description, JSONObject appInfo) {
        super.finishedCheckNewVersion(status, description, appInfo);
        if (status == CHECK_STATUS_ID_NO_NEW_VERSION || status == CHECK_STATUS_ID_NETWORK_ERROR) {
            fetchUser();
        }
    }

    /**
     * Update opens the store (the check runs again on the return); Later goes on with the start.
     */
    @Override
    public void pushButton(boolean isForceUpdate) {
        super.pushButton(isForceUpdate);
        if (!isForceUpdate) {
            fetchUser();
        }
    }

    private void registerAdIdAtFirstLaunch() {
        AdIdUtils.getAdId(this, new AdIdUtils.Callback() {
            @Override
            public void finish(boolean trackingPermitted, String adId) {
                if (trackingPermitted && adId != null) {
                    mNetworkHelper.registerAdIdAtFirstLaunch(adId, null);
                }
            }
        });
    }

    /**
     * Fetches the time zones and then the user of a signed-in start, and then the currency in the
     * user's language. A failure still goes on; the next screen fetches the user again.
     */
    private void fetchUser() {
        if (!NetworkHelper.isUserLoggedIn()) {
            fetchCurrency();
            return;
        }
        final UserDataManager userDataManager = UserDataManager.getInstance();
        userDataManager.requestFetchTimeZone(mNetworkHelper, new UserDataManager.Callback() {
            @Override
            public void finish(boolean isSuccess) {
                userDataManager.requestFetchUser(mNetworkHelper, new UserDataManager.Callback() {
                    @Override
                    public void finish(boolean isSuccess) {
                        DebugLog.d("LaunchActivity fetchUser: " + isSuccess);
                        fetchCurrency();
                    }
                });
            }
        });
    }

    /**
     * The currency decides which prices and items are shown, and goes into the web pages' URLs. A
     * failure opens the next screen all the same; registration fetches it again when it is still
     * missing.
     */
    private void fetchCurrency() {
        mNetworkHelper.getCurrency(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                if (!result.isNull("currency")) {
                    String currency = result.optString("currency");
                    AlnoTraApplication.setCurrency(currency);
                    User.setItemShowFlag(currency);
                }
                startNextActivity();
            }

            @Override
            public void error(String errorCode, String message) {
                startNextActivity();
            }
        });
    }

    private void startNextActivity() {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, mIsFirstLaunch ? FirstLaunchActivity.class : MainActivity.class);
        // 起動時のデータ・パラメータはそのまま次の画面に渡す
        intent.setData(getIntent().getData());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
            intent.removeExtra(INTENT_RELAUNCH_FLAG);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.alpha_enter, R.anim.alpha_exit);
    }
}
