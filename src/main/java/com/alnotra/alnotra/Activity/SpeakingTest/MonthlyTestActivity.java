/*
 * Hosts the monthly speaking test fragment inside a popup-style container and keeps it attached
 * across recreation. The launching intent carries fragment arguments under "args", and onCreate
 * hands them to a new fragment only when none is already in the container. Each resume re-checks
 * microphone permission and opens a permission dialog if it is missing. Short back-key presses are
 * routed to the fragment.
 */
package com.alnotra.alnotra.Activity.SpeakingTest;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.Dialog.MikePermissionDialogActivity;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestFragment;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppPermissionUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

public class MonthlyTestActivity extends TranslucentActivity {
    private MonthlyTestFragment mFragment;

    /**
     * Builds the bundle with MonthlyTestFragment.createArguments so onCreate can pass it to the
     * fragment unchanged.
     */
    public static Intent createIntent(Activity activity, int textBookCategory, int textBookType) {
        final Intent intent = new Intent(activity, MonthlyTestActivity.class);
        intent.putExtra("args", MonthlyTestFragment.createArguments(textBookCategory, textBookType));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_popup_base);
        final Intent intent = getIntent();
        // After recreation the fragment manager restores the fragment itself, so reusing it here
        // keeps a second copy from being added to the container.
        mFragment = (MonthlyTestFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (mFragment == null) {
            mFragment = new MonthlyTestFragment();
            mFragment.setArguments(intent.getBundleExtra("args"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, mFragment);
            transaction.commit();
        }

        initContainer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so returning from the permission dialog without granting the
        // permission opens the dialog again.
        if (!AppPermissionUtils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            startActivity(new Intent(this, MikePermissionDialogActivity.class));
            overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initContainer();
    }

    /**
     * Screens wider than 600 dip get a fixed 560-dip column and narrower ones fill the width. It
     * runs again on configuration changes because rotation changes the screen width.
     */
    private void initContainer() {
        final View container = findViewById(R.id.container);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        if (ScreenUtils.getScreenWidth(this) > ScreenUtils.dipToPixel(this, 600)) {
            layoutParams.width = (int) ScreenUtils.dipToPixel(this, 560);
        } else {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        container.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A release within 400 ms of the press counts as a short press. Held 300 ms, the fragment
        // decides through onPushBackKey. Held 500 ms, the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && (event.getEventTime() - event.getDownTime() < 400)) {
            if (mFragment != null) {
                return mFragment.onPushBackKey();
            }
        }

        return super.onKeyUp(keyCode, event);
    }

}
