/*
 * Shows speaking training in a popup-style container in one of two modes chosen by the boolean
 * "OPTION" extra. In Callan mode it shows a progress dialog while CallanTrainingDataManager
 * fetches questions, then lets that manager show its start dialog. Otherwise it adds
 * SpeakingTrainingFragment on first creation. startCallanTraining later puts the Callan fragment
 * into the same container.
 */
package com.alnotra.alnotra.Activity.SpeakingTest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.DataManager.CallanTrainingDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan.CallanTrainingFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingFragment;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

public class SpeakingTrainingActivity extends TranslucentActivity {

    /**
     * Read once from the "OPTION" extra; false when the extra is missing.
     */
    private boolean mIsCallan;

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, SpeakingTrainingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_popup_base);
        final Intent intent = getIntent();
        mIsCallan = intent.getBooleanExtra("OPTION", false);

        // This branch runs on every onCreate, including recreation, so questions are fetched again
        // each time. On error the progress dialog is only dismissed.
        if (mIsCallan) {
            Dialog dialog = DialogUtils.createProgressDialog(this);
            dialog.show();

            final CallanTrainingDataManager dataManager = CallanTrainingDataManager.getInstance();
            dataManager.fetchQuestions(mNetworkHelper,
                new DataManagerCallback() {
                    @Override
                    public void finish() {
                        dialog.dismiss();
                        // The start dialog receives this activity and its fragment manager; this
                        // class adds no Callan fragment itself.
                        dataManager.showStartDialog(SpeakingTrainingActivity.this, getSupportFragmentManager());
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        dialog.dismiss();
                    }
                }
            );
        } else if (savedInstanceState == null) {
            SpeakingTrainingFragment fragment = new SpeakingTrainingFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment);
            transaction.commit();
        }

        initContainer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initContainer();
    }

    /**
     * Same width rule as the monthly test popup: screens wider than 600 dip get a 560-dip column,
     * narrower ones fill the width. It runs again on configuration changes.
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

    /**
     * Public and not called in this class: it adds CallanTrainingFragment into the container used
     * by the other mode.
     */
    public void startCallanTraining() {
        CallanTrainingFragment fragment = new CallanTrainingFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment);
        transaction.commit();
    }

}
