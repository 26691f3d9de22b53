/*
 * Shows the entry screen for the monthly speaking test of one test type and routes to the
 * follow-up screens. The type comes from the arguments and is stored on the shared
 * MonthlyTestDataManager singleton, which later reads it for titles, network requests and training
 * choice. Each onResume shows a loading overlay and requests the month's status. showTopView then
 * uses that reply to enable the start button, show the test month, save the date to the data
 * manager, and fade the overlay out. Starting launches MonthlyTestActivity for a result, and
 * onActivityResult uses its "next_action" code to go back, open a textbook list, or open speaking
 * training.
 */
package com.alnotra.alnotra.Fragment.Study.MonthlyTest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.SpeakingTest.MonthlyTestActivity;
import com.alnotra.alnotra.DataManager.MonthlyTestDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.SpeakingTrainingTopFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MonthlyTestTopFragment extends CustomFragment {
    /**
     * A process-wide singleton, so the test type set here also applies to the result and training
     * screens that read it.
     */
    private MonthlyTestDataManager dataManager = MonthlyTestDataManager.getInstance();

    private View mLoadingView;
    private TextView mTitle;
    private ImageView mImage;
    private TextView mStartButton;
    private TextView mMonthView;
    private TextView mResultListButton;
    /**
     * Filled only from the status reply; the start button ignores taps while it is still null.
     */
    private Date mDate;

    private String mMonthStrings[];
    private TextView mRequireTimeView;

    /**
     * Builds the arguments that initViews reads back under the same "test_type" key.
     */
    public static Bundle createArguments(int testType) {
        Bundle bundle = new Bundle();
        bundle.putInt("test_type", testType);
        return bundle;
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_monthly_top, container, false);

        Bundle bundle = getArguments();
        if(bundle != null) {
            // A missing key falls back to type 0; without arguments the data manager keeps
            // whatever type it already holds.
            int testType = bundle.getInt("test_type", 0);
            dataManager.setTestType(testType);
        }

        mLoadingView = rootView.findViewById(R.id.monthly_top_view_loading);
        mTitle = rootView.findViewById(R.id.monthly_diagnosis_title);
        mTitle.setText(dataManager.getTestType() == 0 ? R.string.study_row_speaking_test_daily : R.string.study_row_speaking_test_business);
        mImage = rootView.findViewById(R.id.monthly_diagnosis_image);
        mImage.setImageResource(dataManager.getTestType() == 0 ? R.drawable.image_monthly_test : R.drawable.img_monthly_business_title);
        mStartButton = rootView.findViewById(R.id.monthly_button_start);
        mResultListButton = rootView.findViewById(R.id.monthly_button_result_list);
        mMonthView = rootView.findViewById(R.id.monthly_textView_month);
        mRequireTimeView = rootView.findViewById(R.id.monthly_top_textView_require_time);
        mRequireTimeView.setVisibility(View.INVISIBLE);

        // The result list can only be opened by a logged-in user, and its text color shows that
        // state.
        mResultListButton.setEnabled(NetworkHelper.isUserLoggedIn());
        mResultListButton.setTextColor(NetworkHelper.isUserLoggedIn() ? getResources().getColor(R.color.common_blue) : getResources().getColor(R.color.common_light_gray));

        // Stays disabled until a status reply of 1 enables it in showTopView.
        mStartButton.setEnabled(false);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null && mDate != null) {
                    Repro.track("【Screen】Monthly Format 1 Guide");
                    final GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTime(mDate);
                    // Passes a zero-based month, as read from Calendar, taken from the date the
                    // server supplied.
                    final Intent intent = MonthlyTestActivity.createIntent(getActivity(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                    startActivityForResult(intent, CustomActivity.IntentCode.MONTHLY_TEST);
                    getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                }
            }
        });

        mResultListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MonthlyTestResultFragment fragment = new MonthlyTestResultFragment();
                final Bundle bundle = MonthlyTestResultFragment.createArguments(false, dataManager.getTestType());
                fragment.setArguments(bundle);
                showFragment(fragment, false);
            }
        });

        // Swallows taps while the loading overlay is shown
        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        if(getActivity() != null) {
            PreferencesManager preferencesManager = PreferencesManager.getInstance(getActivity());
            // The key joins the class name and the test type, so the notification setting update
            // runs once per test type. The key is marked shown only after a network helper was
            // there to send it, so without one the update is tried again next time.
            if (!preferencesManager.isShowedScreen(MonthlyTestTopFragment.class.getSimpleName()+dataManager.getTestType()) && getCustomActivity() != null) {
                if(getCustomActivity().getNetworkHelper() != null) {
                    getCustomActivity().getNetworkHelper().updateNotificationSetting(null, null, null);
                    preferencesManager.setShowedScreen(MonthlyTestTopFragment.class.getSimpleName()+dataManager.getTestType());
                }
            }
        }

        return rootView;
    }

    @Override
    protected void initActionBar(ViewGroup actionBarLayout) {
        super.initActionBar(actionBarLayout);
        if(mActionBarTitleView != null) {
            mActionBarTitleView.setText(getString(R.string.versant_common_monthly_title));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The overlay blocks taps until the reply arrives, and it stays visible after any error
        // other than a missing token.
        mLoadingView.setVisibility(View.VISIBLE);

        getCustomActivity().getNetworkHelper().requestMonthlyTestStatus(dataManager.getTestType(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                showTopView(data);
            }

            @Override
            public void error(String errorCode, String debugMessage) {
                // A missing API token is treated as logged out: showTopView(null) only fades the
                // overlay, leaving the start button and month as they were.
                if(errorCode.equals("users_api_token_is_required")) {
                    showTopView(null);
                } else {
                    if(getActivity() != null && isAdded()) {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            }
        });
    }

    private void saveTestDate(Date date) {
        MonthlyTestDataManager.getInstance().setTestDate(date);
    }

    /**
     * Returns early when the fragment has lost its activity or been detached, since the callback
     * can arrive after the user has left.
     */
    private void showTopView(JSONObject data) {
        if(getActivity() == null || isDetached()) {
            return;
        }

        if(data != null) {
            final int status = data.optInt("status", 0);
            // Status 1 means the test can be taken and status 2 means it is finished. Any other
            // value, including a missing one read as 0, leaves the button disabled with start
            // text.
            mStartButton.setEnabled(status == 1);
            mStartButton.setText(status == 2 ? R.string.versant_monthly_top_button_finished : R.string.versant_monthly_top_button_start);

            final String dateString = data.optString("date", null);
            if(dateString != null) {
                // The server sends only year and month, for example "2024-03", and the same date
                // feeds the start intent and the data manager.
                mDate = AppDateUtils.getDateFromString(dateString, "yyyy-MM", false);

                final GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(mDate);
                saveTestDate(mDate);

                mMonthStrings = getResources().getStringArray(R.array.versant_common_month);

                mMonthView.setText(mMonthStrings[calendar.get(Calendar.MONTH)] + " " + getString(R.string.study_section_test));
                mMonthView.setVisibility(View.VISIBLE);
            } else {
                mMonthView.setVisibility(View.GONE);
            }

            mRequireTimeView.setVisibility(View.VISIBLE);
            // A missing required_time is shown as 0.
            mRequireTimeView.setText(getString(R.string.versant_monthly_top_description_3, data.optInt("required_time", 0)));
        }

        // The overlay is set to GONE only when the fade ends, so it keeps swallowing taps while it
        // fades.
        final Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLoadingView.startAnimation(outAnimation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CustomActivity.IntentCode.MONTHLY_TEST && resultCode == Activity.RESULT_OK && data != null) {
            // With no "next_action" extra the default 222 applies, so a plain OK result goes back
            // through the main activity callback; unknown codes do nothing.
            switch (data.getIntExtra("next_action", 222)) {
            case 222:
                if(mMainActivityCallback != null) {
                    mMainActivityCallback.backFragment(1, false);
                }
                break;
                case 444:
                    showSpeakingTextBook();
                    break;
                case 333:
                    startSpeakingTraining();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the textbook selection list with display type 0 and fixed selection arguments.
     */
    private void showSpeakingTextBook() {
        final TextBookSelectFragment fragment = new TextBookSelectFragment();
        fragment.setDisplayType(0);
        final Bundle bundle = TextBookSelectFragment.createArguments(-1, 1, null, -1, 93, null, -1, null);
        fragment.setArguments(bundle);
        showFragment(fragment, true);
    }

    private void startSpeakingTraining() {
        CustomFragment fragment = new SpeakingTrainingTopFragment();
        Bundle bundle = new Bundle();

        final MonthlyTestDataManager dataManager = MonthlyTestDataManager.getInstance();

        // Type 0 maps to ordinary training and type 1 to business training; any other type passes
        // no training_type to the training screen.
        switch (dataManager.getTestType()) {
            case 0:
                Repro.track("【Screen】Monthly Training Entrance");
                bundle.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY);
                break;
            case 1:
                Repro.track("【Screen】Monthly Training For Business Entrance");
                bundle.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_BUSINESS);
                break;
        }

        fragment.setArguments(bundle);
        showFragment(fragment, true);
    }
}
