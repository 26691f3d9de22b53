/*
 * Shows a user's monthly speaking test result for one month: a radar chart and progress bars for
 * four sub-scores, up to three recommended textbooks, and a spinner of past test months. initViews
 * starts fetchResultData. Each response is parsed into mResultData, then updateBackLog rebuilds
 * the month spinner and updateRadarChart fills the screen. mCurrentPosition is shared by the
 * spinner listener, the fetch and the share code, and holds either a spinner index or one of two
 * negative sentinels that control when a selection triggers a new request. In popup mode a result
 * opens the diagnosis activity instead of drawing the result.
 */
package com.alnotra.alnotra.Fragment.Study.MonthlyTest;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.SpeakingTest.MonthlyTestDiagnosisActivity;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.SpeakingTrainingTopFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Model.MonthlyTestResult;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ImageUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import io.repro.android.Repro;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyTestResultFragment extends CustomFragment {
    /**
     * Container view ids for the recommended textbook rows; at most this many textbooks are shown,
     * and rows beyond the result's list are hidden.
     */
    private static final int[] RECOMMEND_TEXTBOOK_ID_LIST = new int[]{
            R.id.monthly_result_layout_textbook_01,
            R.id.monthly_result_layout_textbook_02,
            R.id.monthly_result_layout_textbook_03,
    };
    /**
     * mCurrentPosition sentinel meaning no month has been chosen yet; fetchResultData then asks
     * for today's date as a first load, and the first response turns it into 0.
     */
    private static final int IS_FIRST_LOAD = -1;
    /**
     * mCurrentPosition sentinel set just before the spinner adapter is replaced, so the selection
     * callback that follows only stores the new index instead of fetching again.
     */
    private static final int DISABLE_AUTO_LOAD = -2;

    private LayoutInflater mLayoutInflater;
    private ArrayList<Date> mDateList;
    /**
     * Index into both mDateList and the spinner, or IS_FIRST_LOAD or DISABLE_AUTO_LOAD; the two
     * lists stay aligned only because updateBackLog rebuilds them together.
     */
    private int mCurrentPosition;
    /**
     * Read from the "is_popup" argument; when true, a loaded result opens the diagnosis activity,
     * the title changes, and onResume does not refetch.
     */
    private boolean mShowDiagnosisPopup = false;
    private Spinner mSpinner;
    /**
     * Read from "test_type"; 0 selects the daily strings and ordinary training and shows the
     * diagnosis button, 1 selects the business ones.
     */
    private int mTestType;
    /**
     * Null until the first successful response; didMonthlyTest and the button handlers read it
     * without a null check.
     */
    private MonthlyTestResult mResultData;
    private RadarChart mRadarChart;
    private View mLoadingView;
    private View mNoDataView;
    private TextView mLevelView;
    private TextView mScoreTextView;
    private ProgressBar mScoreProgressBar;
    private TextView mVocabularyTextView;
    private ProgressBar mVocabularyProgressBar;
    private TextView mGrammarTextView;
    private ProgressBar mGrammarProgressBar;
    private TextView mFluencyTextView;
    private ProgressBar mFluencyProgressBar;
    private TextView mPronunciationTextView;
    private ProgressBar mPronunciationProgressBar;
    private View mRecommendedTextBookHeader;
    private View mDiagnosisButton;
    private TextView mRetryTextDiagnosisButton;
    private TextView mLevelStandardButton;
    private View mSnsShareButton;
    private TextView mNoResultMessage;
    private View mSpeakingTrainingButton;
    private View mSpeakingTestTextBookButton;

    /**
     * Child fragment that renders the shareable result image; it stays null when the layout holds
     * no such fragment, and then no image is created.
     */
    MonthlyTestShareImageFragment mImageFragment;

    /**
     * Stays true until the first onResume, so the fetch already started by initViews is not
     * repeated when the fragment first appears.
     */
    private boolean isFirstInitView = true;

    /**
     * Builds the argument bundle whose keys initViews reads back; missing keys fall back to false
     * and 0 there.
     */
    public static Bundle createArguments(boolean isPopup, int testType) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_popup", isPopup);
        bundle.putInt("test_type", testType);
        return bundle;
    }

    /**
     * Inflates the layout, reads the arguments, wires every listener, and then starts the first
     * request with mCurrentPosition set to IS_FIRST_LOAD.
     */
    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_monthly_result, container, false);
        mLayoutInflater = inflater;

        Bundle b = getArguments();
        if (b != null) {
            mShowDiagnosisPopup = b.getBoolean("is_popup", false);
            mTestType = b.getInt("test_type", 0);
        }

        mSpinner = v.findViewById(R.id.monthly_result_spinner_backLog);
        mLoadingView = v.findViewById(R.id.monthly_result_view_loading);
        mNoDataView = v.findViewById(R.id.monthly_result_view_no_data);
        mRadarChart = v.findViewById(R.id.month_result_radar_chart);
        mLevelView = v.findViewById(R.id.monthly_result_textView_level);
        mScoreTextView = v.findViewById(R.id.monthly_result_textView_score);
        mScoreProgressBar = v.findViewById(R.id.monthly_result_progress_score);
        mVocabularyTextView = v.findViewById(R.id.monthly_result_textView_vocabulary);
        mVocabularyProgressBar = v.findViewById(R.id.monthly_result_progress_vocabulary);
        mGrammarTextView = v.findViewById(R.id.monthly_result_textView_grammar);
        mGrammarProgressBar = v.findViewById(R.id.monthly_result_progress_grammar);
        mFluencyTextView = v.findViewById(R.id.monthly_result_textView_fluency);
        mFluencyProgressBar = v.findViewById(R.id.monthly_result_progress_fluency);
        mPronunciationTextView = v.findViewById(R.id.monthly_result_textView_pronunciation);
        mPronunciationProgressBar = v.findViewById(R.id.monthly_result_progress_pronunciation);
        mRecommendedTextBookHeader = v.findViewById(R.id.monthly_result_textview_recommended);
        mDiagnosisButton = v.findViewById(R.id.monthly_result_button_diagnosis);
        mRetryTextDiagnosisButton = v.findViewById(R.id.monthly_diagnosis_button_retry);
        mLevelStandardButton = v.findViewById(R.id.monthly_diagnosis_level_standard);
        mSnsShareButton = v.findViewById(R.id.monthly_result_button_share);
        mNoResultMessage = v.findViewById(R.id.monthly_result_view_no_data_message);
        mSpeakingTrainingButton = v.findViewById(R.id.speaking_training_button);
        mSpeakingTestTextBookButton = v.findViewById(R.id.speaking_test_textbook_button);

        mRadarChart.getLegend().setEnabled(false);
        mRadarChart.setDescription(null);
        mRadarChart.setRotationEnabled(false);
        // Once the chart has been laid out, sets its height to its measured width so the radar is
        // square, then removes itself so it runs only once; the cast requires the chart's parent
        // to be a RelativeLayout.
        mRadarChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mRadarChart.getLayoutParams();
                param.height = mRadarChart.getWidth();
                mRadarChart.setLayoutParams(param);
                mRadarChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Listeners
        mSnsShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Repro.track("【Tap】Monthly Share");
                shareImage();
            }
        });

        mDiagnosisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    // Opens diagnosis for the month currently selected, passing whether the result
                    // has a non-zero level; the result comes back through onActivityResult.
                    Intent intent = MonthlyTestDiagnosisActivity.createIntent(getActivity(), mResultData.getLevel() != 0, mDateList.get(mCurrentPosition));
                    startActivityForResult(intent, CustomActivity.IntentCode.MONTHLY_DIAGNOSIS);
                    getActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
                }
            }
        });

        mRetryTextDiagnosisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    // Same action as the diagnosis button; it is shown in place of that button
                    // when recommendations already exist.
                    Intent intent = MonthlyTestDiagnosisActivity.createIntent(getActivity(), mResultData.getLevel() != 0, mDateList.get(mCurrentPosition));
                    startActivityForResult(intent, CustomActivity.IntentCode.MONTHLY_DIAGNOSIS);
                    getActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
                }
            }
        });

        mLevelStandardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    WebFragment f = new WebFragment();
                    // Opens an in-app web page built from the server base address plus a fixed
                    // path.
                    f.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/textbook/levels"));
                    showFragment(f, view, false);
                }
            }
        });

        mSpeakingTrainingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpeakingTraining();
            }
        });

        mSpeakingTestTextBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpeakingTextBook();
            }
        });

        // Fetches only for a real change. Example: after updateBackLog sets DISABLE_AUTO_LOAD and
        // selects 2, this callback just stores 2; if the user then picks 1, the positions differ
        // and a new request starts; picking 2 again does nothing.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                DebugLog.d("mCurrentPosition: " + mCurrentPosition);
                if (position != mCurrentPosition && mCurrentPosition != DISABLE_AUTO_LOAD) {
                    mCurrentPosition = position;
                    fetchResultData();
                } else if (mCurrentPosition == DISABLE_AUTO_LOAD) {
                    mCurrentPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A click listener makes this overlay clickable, so taps land on it rather than on the
        // views beneath while no data is shown.
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Same for the loading overlay, so the result controls beneath cannot be tapped while a
        // request is running.
        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The share-image fragment is declared in the layout, so it is looked up here rather than
        // added; the instanceof check leaves the field null when another fragment sits there.
        if (getChildFragmentManager().findFragmentById(R.id.monthly_result_fragment_image) instanceof MonthlyTestShareImageFragment) {
            mImageFragment = (MonthlyTestShareImageFragment) getChildFragmentManager().findFragmentById(R.id.monthly_result_fragment_image);
        }

        mCurrentPosition = IS_FIRST_LOAD;
        fetchResultData();
        return v;
    }

    /**
     * After returning from another screen the result is fetched again, except on the first resume
     * and in popup mode.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isFirstInitView) {
            if (!mShowDiagnosisPopup) {
                fetchResultData();
            }
        }
        isFirstInitView = false;
    }

    @Override
    protected void initActionBar(ViewGroup view) {
        super.initActionBar(view);
        if (view != null) {
            // Popup mode takes precedence over the test type when choosing the title.
            mActionBarTitleView.setText(mShowDiagnosisPopup ? R.string.versant_monthly_result_button_diagnosis : mTestType == 0 ? R.string.study_row_speaking_test_daily : R.string.study_row_speaking_test_business);
        }
    }

    /**
     * Acts only on results from the diagnosis activity that carry data. "next_action" 0 shows the
     * test top screen on RESULT_OK and otherwise goes back one fragment; 333 starts training, 444
     * opens the textbook list, and other values are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CustomActivity.IntentCode.MONTHLY_DIAGNOSIS && data != null) {
            int nextAction = data.getIntExtra("next_action", 0);
            switch (nextAction) {
                case 0:
                    if (mMainActivityCallback != null) {
                        if (resultCode == Activity.RESULT_OK) {
                            mMainActivityCallback.showFragment(new MonthlyTestTopFragment(), true);
                        } else {
                            mMainActivityCallback.backFragment(1, true);
                        }
                    }
                    break;
                case 333:
                    startSpeakingTraining();
                    break;
                case 444:
                    showSpeakingTextBook();
                    break;
            }
        }
    }

    /**
     * Opens the textbook selection screen with display type 0 and a fixed set of selection
     * arguments.
     */
    private void showSpeakingTextBook() {
        TextBookSelectFragment fragment = new TextBookSelectFragment();
        fragment.setDisplayType(0);
        fragment.setArguments(TextBookSelectFragment.createArguments(-1, 1, null, -1, 93, null, -1, null));
        showFragment(fragment, true);
    }

    /**
     * Opens speaking training with "training_type" chosen by mTestType; any type other than 0 or 1
     * passes an empty bundle and tracks nothing.
     */
    private void startSpeakingTraining() {
        CustomFragment f = new SpeakingTrainingTopFragment();
        Bundle b = new Bundle();
        switch (mTestType) {
            case 0:
                Repro.track("【Screen】Monthly Training Entrance");
                b.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY);
                break;
            case 1:
                Repro.track("【Screen】Monthly Training For Business Entrance");
                b.putInt("training_type", SpeakingTrainingDataManager.TRAINING_FOR_BUSINESS);
                break;
        }
        f.setArguments(b);
        showFragment(f, true);
    }

    /**
     * Called after each response. It returns early when detached or without data, hands off to
     * diagnosis in popup mode, and shows the no-data message when no test was taken; otherwise it
     * fills texts, recommendations, chart and bars, then fades the loading view out.
     */
    private void updateRadarChart() {
        if (getActivity() == null || isDetached() || mResultData == null) {
            return;
        }

        if (mShowDiagnosisPopup) {
            // Popup mode passes a null date, unlike the buttons, which pass the selected month.
            Intent i = MonthlyTestDiagnosisActivity.createIntent(getActivity(), mResultData.getLevel() != 0, null);
            startActivityForResult(i, CustomActivity.IntentCode.MONTHLY_DIAGNOSIS);
            getActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
            return;
        }

        // No test taken: the no-data view is shown, the loading view fades out and becomes GONE,
        // and the rest of the method is skipped.
        if (!didMonthlyTest()) {
            mNoResultMessage.setText(mTestType == 0 ? R.string.speaking_test_result_daily_no_data : R.string.speaking_test_result_business_no_data);
            mNoDataView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            mLoadingView.startAnimation(animation);
            return;
        } else {
            mNoDataView.setVisibility(View.GONE);
        }

        if (didMonthlyTest()) {
            if (mImageFragment != null && mResultData != null && mDateList != null && mDateList.size() > mCurrentPosition) {
                // The position may still be negative here, because the spinner callback that
                // replaces DISABLE_AUTO_LOAD has not run yet. The spinner's selection from
                // updateBackLog is used then.
                mImageFragment.createImage(mTestType, mDateList.get(mCurrentPosition < 0 ? mSpinner.getSelectedItemPosition() : mCurrentPosition), mResultData);
            }
            // The share button is shown only after the share image has been requested for this
            // result.
            mSnsShareButton.setVisibility(View.VISIBLE);

            // set data.
            mLevelView.setText(getString(R.string.common_number_int, mResultData.getLevel()));
            mScoreTextView.setText(getString(R.string.common_number_int, mResultData.getScore()));
            mVocabularyTextView.setText(getString(R.string.common_number_int, mResultData.getVocabularyScore()));
            mGrammarTextView.setText(getString(R.string.common_number_int, mResultData.getGrammarScore()));
            mFluencyTextView.setText(getString(R.string.common_number_int, mResultData.getFluencyScore()));
            mPronunciationTextView.setText(getString(R.string.common_number_int, mResultData.getPronunciationScore()));
            // recommended texts.
            if (mResultData.getRecommendedTextBooks() != null && !mResultData.getRecommendedTextBooks().isEmpty()) {
                for (int i = 0; i < RECOMMEND_TEXTBOOK_ID_LIST.length; i++) {
                    View view = mRootContainerView.findViewById(RECOMMEND_TEXTBOOK_ID_LIST[i]);
                    TextBookCategory category = mResultData.getRecommendedTextBooks().size() > i ? mResultData.getRecommendedTextBooks().get(i) : null;
                    showTextBook(category, view);
                }
                mDiagnosisButton.setVisibility(View.GONE);
                mRetryTextDiagnosisButton.setVisibility(View.VISIBLE);
                mRecommendedTextBookHeader.setVisibility(View.VISIBLE);
            } else {
                // Without recommendations every slot is hidden; the diagnosis button appears only
                // for test type 0, and retry is made INVISIBLE so it keeps its layout space.
                hideRecommendTextBookView();
                mDiagnosisButton.setVisibility(mTestType == 0 ? View.VISIBLE : View.GONE);
                mRetryTextDiagnosisButton.setVisibility(View.INVISIBLE);
                mRecommendedTextBookHeader.setVisibility(View.GONE);
            }
        } else {
            mDiagnosisButton.setVisibility(View.INVISIBLE);
            mSnsShareButton.setVisibility(View.INVISIBLE);
            mLevelView.setText(R.string.common_number_none);
            mScoreTextView.setText(R.string.common_number_none);
            mVocabularyTextView.setText(R.string.common_number_none);
            mGrammarTextView.setText(R.string.common_number_none);
            mFluencyTextView.setText(R.string.common_number_none);
            mPronunciationTextView.setText(R.string.common_number_none);

            mLevelView.setText(getString(R.string.common_number_int));
            mRecommendedTextBookHeader.setVisibility(View.GONE);
            hideRecommendTextBookView();
        }
        // set axis label.
        XAxis xAxis = mRadarChart.getXAxis();
        // Labels longer than 11 characters are cut to their first 3 characters, so a 12-character
        // label shows only its first 3 characters; the order must match the score list below.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(new String[]{
                getString(R.string.versant_monthly_result_vocabulary).length() > 11 ? getString(R.string.versant_monthly_result_vocabulary).substring(0, 3) : getString(R.string.versant_monthly_result_vocabulary),
                getString(R.string.versant_monthly_result_grammar).length() > 11 ? getString(R.string.versant_monthly_result_grammar).substring(0, 3) : getString(R.string.versant_monthly_result_grammar),
                getString(R.string.versant_monthly_result_fluency).length() > 11 ? getString(R.string.versant_monthly_result_fluency).substring(0, 3) : getString(R.string.versant_monthly_result_fluency),
                getString(R.string.versant_monthly_result_pronunciation).length() > 11 ? getString(R.string.versant_monthly_result_pronunciation).substring(0, 3) : getString(R.string.versant_monthly_result_pronunciation),
        }));
        // The radial axis is fixed at 0 to 100 with 6 hidden labels, so each sub-score is drawn on
        // that scale whatever its value.
        YAxis yAxis = mRadarChart.getYAxis();
        yAxis.setLabelCount(6, true);
        yAxis.setDrawLabels(false);
        yAxis.setAxisMinimum(0);
        yAxis.setAxisMaximum(100);
        // set data.
        List<Integer> scores = Arrays.asList(
                mResultData.getVocabularyScore(),
                mResultData.getGrammarScore(),
                mResultData.getFluencyScore(),
                mResultData.getPronunciationScore()
        );
        // Each entry gets its list index as data, in the same order as the axis labels above.
        List<RadarEntry> entries = new ArrayList<>();
        for (int i = 0; i < scores.size(); i++) {
            entries.add(new RadarEntry(scores.get(i), i));
        }
        RadarDataSet set = new RadarDataSet(entries, "");
        set.setColor(getColorResource(R.color.common_orange));
        set.setFillColor(getColorResource(R.color.common_orange_translucent));
        set.setDrawFilled(true);
        set.setDrawValues(false);

        RadarData data = new RadarData(set);
        mRadarChart.setData(data);
        mRadarChart.invalidate();
        // Animates the chart from its centre over 500 ms; the dataset is replaced on every
        // response, so the animation replays.
        mRadarChart.animateY(500, Easing.EaseInOutCubic);
        mRadarChart.setOnTouchListener(null);

        // Fills each bar from 0 to its score over 500 ms. Example: a score of 80 at animated value
        // 0.5 sets progress to 40; updates arriving after the fragment is detached are skipped.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                mScoreProgressBar.setProgress((int) (mResultData.getScore() * progress));
                mVocabularyProgressBar.setProgress((int) (mResultData.getVocabularyScore() * progress));
                mGrammarProgressBar.setProgress((int) (mResultData.getGrammarScore() * progress));
                mFluencyProgressBar.setProgress((int) (mResultData.getFluencyScore() * progress));
                mPronunciationProgressBar.setProgress((int) (mResultData.getPronunciationScore() * progress));
            }
        });
        animator.start();
        // The loading view ends GONE, which fetchResultData checks before fading it in again on
        // the next request.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
        animation.setAnimationListener(new Animation.AnimationListener() {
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
        mLoadingView.startAnimation(animation);
    }

    /**
     * A null category, or a missing inflater or activity, hides the container; otherwise it shows
     * the title, description, a level row and the icon.
     */
    private void showTextBook(TextBookCategory category, View categoryContainer) {
        if (category == null || mLayoutInflater == null || getActivity() == null) {
            categoryContainer.setVisibility(View.GONE);
            return;
        } else {
            categoryContainer.setVisibility(View.VISIBLE);
        }

        TextView categoryName = categoryContainer.findViewById(R.id.textbook_category_name);
        TextView categoryDetail = categoryContainer.findViewById(R.id.textbook_category_detail);
        ImageView imageView = categoryContainer.findViewById(R.id.textbook_category_image);

        categoryName.setText(category.getTitle());
        categoryDetail.setText(category.getDescription());

        List<TextView> levels = new ArrayList<>();
        LinearLayout layout_level = categoryContainer.findViewById(R.id.textBook_layout_level);
        // Clears the level row first, so repeated calls for the same slot do not stack extra
        // cells.
        layout_level.removeAllViews();

        mLayoutInflater.inflate(R.layout.view_textbook_level_header, layout_level, true);
        // Adds a header and then one cell per level up to getMaxLevel; a cell gets a background
        // only when LEVEL_BACKGROUND_RES_ID has an entry for its index.
        for (int i = 0; i < TextBookCategory.getMaxLevel(); i++) {
            TextView level = (TextView) mLayoutInflater.inflate(R.layout.view_textbook_level, layout_level, false);
            levels.add(level);
            if (i < TextBookCategory.LEVEL_BACKGROUND_RES_ID.length) {
                level.setBackgroundResource(TextBookCategory.LEVEL_BACKGROUND_RES_ID[i]);
            }
            layout_level.addView(level);
        }

        // Cells are numbered from 1 and selected when the category lists that level. Example: with
        // a maximum of 5 and levels [2, 3], cells "2" and "3" are selected. With a null list the
        // cells stay blank.
        List<Integer> levelList = category.getCategoryLevel();
        if (levelList != null) {
            for (int i = 1; i <= TextBookCategory.getMaxLevel(); i++) {
                levels.get(i - 1).setText(getString(R.string.common_number_int, i));
                levels.get(i - 1).setSelected(levelList.contains(i));
            }
        }

        // Loads the icon with a loading placeholder, a fallback image, and a 4dp value converted
        // to pixels.
        NetworkHelper.loadImage(category.getIconImageUrl(), imageView, R.drawable.img_loading, R.drawable.img_no_image_textbook, (int) ScreenUtils.dipToPixel(getActivity(), 4));
    }

    /**
     * Passes null to showTextBook so each of the three recommendation slots is hidden.
     */
    private void hideRecommendTextBookView() {
        for (int id : RECOMMEND_TEXTBOOK_ID_LIST) {
            showTextBook(null, mRootContainerView.findViewById(id));
        }
    }

    /**
     * Does nothing until the activity and its network helper exist. It fades the loading view in
     * only when it is GONE, so an overlay that is already visible is not restarted.
     */
    public void fetchResultData() {
        if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
            if (mLoadingView != null && mLoadingView.getVisibility() == View.GONE) {
                mLoadingView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getCustomActivity(), R.anim.alpha_enter);
                mLoadingView.startAnimation(animation);
            }

            // A first load, no month list, or an index past the list's end requests today's date
            // with the first-load flag; otherwise the selected month's date is used.
            boolean isFirstLoad = (mCurrentPosition == IS_FIRST_LOAD || mDateList == null || mDateList.size() <= mCurrentPosition);
            Date targetDate = isFirstLoad ? new Date() : mDateList.get(mCurrentPosition);

            getCustomActivity().getNetworkHelper().requestMonthlyTestResult(mTestType, targetDate, isFirstLoad, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject response) {
                    // Order matters: the sentinel becomes 0, the result is parsed, and the spinner
                    // is rebuilt before drawing, so updateRadarChart sees the new dates and
                    // selection.
                    UserDataManager.getInstance().setStudyData(response);
                    if (mCurrentPosition == IS_FIRST_LOAD) {
                        mCurrentPosition = 0;
                    }
                    mResultData = new MonthlyTestResult(response);
                    updateBackLog(response);
                    updateRadarChart();
                }

                @Override
                public void error(String result, String errorMessage) {
                    // On failure the overlay is stopped and hidden right away, and an error dialog
                    // is shown only while attached.
                    mLoadingView.clearAnimation();
                    mLoadingView.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the month spinner from "date_taken" and keeps the month that was selected before
     * when it still exists in the new list.
     */
    private void updateBackLog(JSONObject response) {
        if (getActivity() == null) {
            return;
        }

        Date prevSelectDate = null;

        DebugLog.d("mDateList: " + mDateList);
        // True only for the first response, before any list existed; the adapter is then always
        // set, even when no test was taken.
        boolean propertyIsNull = (mDateList == null);
        if (mDateList == null) {
            mDateList = new ArrayList<>();
        } else if (mCurrentPosition >= 0 && mDateList.size() > mCurrentPosition) {
            prevSelectDate = mDateList.get(mCurrentPosition);
        }

        List<String> backLog = new ArrayList<>();
        // When no test was taken, the spinner gets the single diagnosis label and no dates are
        // added.
        if (didMonthlyTest()) {
            if (!response.isNull("date_taken")) {
                JSONArray dates = response.optJSONArray("date_taken");
                // The dates are replaced only when the count differs from the response, so a
                // response with the same number of months changes nothing.
                if (mDateList.size() != dates.length()) {
                    mDateList.clear();
                    for (int i = 0; i < dates.length(); i++) {
                        // Each entry is parsed as "yyyy-MM-dd"; its month index picks the name
                        // from versant_common_month.
                        Date date = AppDateUtils.getDateFromString(dates.optString(i), "yyyy-MM-dd", false);
                        mDateList.add(date);

                        GregorianCalendar calendar = new GregorianCalendar();
                        calendar.setTime(date);

                        String year = getString(R.string.ranking_option_year, calendar.get(Calendar.YEAR));
                        String[] monthArrays = getResources().getStringArray(R.array.versant_common_month);
                        // Users whose language is the first supported language see the year before
                        // the month; all others see the month first.
                        if (UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().getLanguageId().equals(User.SUPPORTED_LANGUAGE[0])) {
                            backLog.add(year + " " + monthArrays[calendar.get(Calendar.MONTH)]);
                        } else {
                            backLog.add(monthArrays[calendar.get(Calendar.MONTH)] + " " + year);
                        }
                    }
                }
            }
        } else {
            backLog.add(getString(R.string.versant_monthly_result_list_diagnosis));
        }

        // The adapter is built on the first response and again whenever the months were replaced,
        // so the spinner index keeps matching mDateList; the month shown before stays selected.
        if (propertyIsNull || (didMonthlyTest() && !backLog.isEmpty())) {
            // Set before setAdapter and setSelection, because those trigger the selection
            // listener, which must not start another request.
            mCurrentPosition = DISABLE_AUTO_LOAD;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_monthly_test, backLog);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(adapter);

            // When no month was selected before, indexOf(null) gives -1 and the first entry is
            // selected.
            int position = mDateList.indexOf(prevSelectDate);
            DebugLog.d("position: " + position + ", prevSelectDate: " + prevSelectDate);

            if (position != -1) {
                mSpinner.setSelection(position);
            } else {
                mSpinner.setSelection(0);
            }
        }
    }

    /**
     * Creates an empty "IMG_*.jpg" temp file in the app's external pictures directory; returns
     * null when detached or when creation throws IOException.
     */
    private File createImageFile() {
        if (getActivity() == null) {
            return null;
        }

        File image = null;
        try {
            image = File.createTempFile(
                    "IMG_",  /* prefix */
                    ".jpg",         /* suffix */
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            );
            DebugLog.d("image: " + image.getAbsolutePath());
            return image;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Shares only when a real month index is selected. It saves the rendered result image into the
     * temp file, exposes it through the app's FileProvider authority, and sends it as image/jpeg
     * with a message naming the year and month through a chooser.
     */
    private void shareImage() {
        File photoFile = createImageFile();
        Date currentDate = null;

        if (mCurrentPosition >= 0 && mDateList.size() > mCurrentPosition) {
            currentDate = mDateList.get(mCurrentPosition);
        }

        if (photoFile != null && getActivity() != null && currentDate != null) {
            ImageUtils.saveBitmap(mImageFragment.getImage(), photoFile.getAbsolutePath());
            DebugLog.d("photoFile: " + photoFile.getAbsolutePath());

            Uri uri = FileProvider.getUriForFile(getActivity(), "com.alnotra.alnotra.fileprovider", photoFile);

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(currentDate);

            String[] monthArrays = getResources().getStringArray(R.array.versant_common_month);
            String message = getString(mTestType == 0 ? R.string.speaking_test_daily_share_message : R.string.speaking_test_business_share_message,
                    getString(R.string.common_number_int, calendar.get(Calendar.YEAR)),
                    monthArrays[calendar.get(Calendar.MONTH)]);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpeg");

            startActivity(Intent.createChooser(intent, getString(R.string.common_post)));
        }
    }

    /**
     * A level of 0 is treated as no test taken; this needs mResultData to be non-null.
     */
    private boolean didMonthlyTest() {
        return mResultData.getLevel() != 0;
    }
}
