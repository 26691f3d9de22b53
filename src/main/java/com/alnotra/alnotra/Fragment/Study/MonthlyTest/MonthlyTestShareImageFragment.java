/*
 * Renders a monthly speaking-test result into an off-screen share card and captures it as a
 * bitmap. onCreateView inflates the card layout, caches its views, and sets up the radar chart's
 * fixed options. It then hides the root as INVISIBLE rather than GONE, so the card keeps its
 * laid-out size without showing. createImage fills the cached views from a MonthlyTestResult, a
 * test type and a date. getImage then draws the laid-out root into a new bitmap, so it must come
 * after the view is attached and measured.
 */
package com.alnotra.alnotra.Fragment.Study.MonthlyTest;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.alnotra.alnotra.Model.MonthlyTestResult;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Each field is set once in onCreateView and read later by createImage and getImage, so calling
 * either before onCreateView has run hits null views.
 */
public class MonthlyTestShareImageFragment extends Fragment {
    private View mRootView;
    private View mFrameView;
    private TextView mTitleTextView;
    private ImageView mLevelView;
    private RadarChart mRadarChart;
    private ProgressBar mScoreProgressBar;
    private TextView mScoreTextView;
    private TextView mVocabularyTextView;
    private ProgressBar mVocabularyProgressBar;
    private TextView mGrammarTextView;
    private ProgressBar mGrammarProgressBar;
    private TextView mFluencyTextView;
    private ProgressBar mFluencyProgressBar;
    private TextView mPronunciationTextView;
    private ProgressBar mPronunciationProgressBar;
    private TextView mDateView;
    /**
     * Remembers the inflated layout so createImage can pick the radar grid density that matches
     * it.
     */
    private int mShareImageLayoutRes;

    /**
     * Level badges start at level 2, so index 0 is level 2 and index 8 is level 10.
     */
    private static final int[] LEVEL_IMAGES = {
            R.drawable.monthly_test_share_lv2,
            R.drawable.monthly_test_share_lv3,
            R.drawable.monthly_test_share_lv4,
            R.drawable.monthly_test_share_lv5,
            R.drawable.monthly_test_share_lv6,
            R.drawable.monthly_test_share_lv7,
            R.drawable.monthly_test_share_lv8,
            R.drawable.monthly_test_share_lv9,
            R.drawable.monthly_test_share_lv10,
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The small layout is the default; the memory check below only logs figures and can only
        // select this same layout.
        mShareImageLayoutRes = R.layout.image_monthly_result_share_small;
        if(getActivity() != null) {
            final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
            if(activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
                // Integer division truncates each unit, so 1.5 GB of RAM logs as 1 GB.
                DebugLog.d("ActivityManager RAM total: " + (memoryInfo.totalMem / (1024)) + "KB / "
                        + (memoryInfo.totalMem / (1024*1024)) + "MB / "
                        + (memoryInfo.totalMem / (1024*1024*1024)) + "GB");
                DebugLog.d("ActivityManager RAM availabled: " + (memoryInfo.availMem / (1024)) + "KB / "
                        + (memoryInfo.availMem / (1024*1024)) + "MB / "
                        + (memoryInfo.availMem / (1024*1024*1024)) + "GB");

                // totalMem is in bytes, so dividing by 1024*1024 gives whole megabytes; a 1.5 GB
                // device gives 1536, which is below the 2048 cutoff.
                if((memoryInfo.totalMem / (1024*1024)) < 2048) {
                    mShareImageLayoutRes = R.layout.image_monthly_result_share_small;
                }
            } else {
                DebugLog.d("ActivityManager is null");
            }
        }

        final View rootView = inflater.inflate(mShareImageLayoutRes, container, false);
        mFrameView = rootView.findViewById(R.id.monthly_result_frame);
        mTitleTextView = rootView.findViewById(R.id.monthly_result_textView_title);
        mDateView = rootView.findViewById(R.id.monthly_result_textView_date);
        mLevelView = rootView.findViewById(R.id.monthly_result_imageView_level);
        mRadarChart = rootView.findViewById(R.id.month_result_radar_chart);
        mScoreTextView = rootView.findViewById(R.id.monthly_result_textView_score);
        mScoreProgressBar = rootView.findViewById(R.id.monthly_result_progress_score);
        mVocabularyTextView = rootView.findViewById(R.id.monthly_result_textView_vocabulary);
        mVocabularyProgressBar = rootView.findViewById(R.id.monthly_result_progress_vocabulary);
        mGrammarTextView = rootView.findViewById(R.id.monthly_result_textView_grammar);
        mGrammarProgressBar = rootView.findViewById(R.id.monthly_result_progress_grammar);
        mFluencyTextView = rootView.findViewById(R.id.monthly_result_textView_fluency);
        mFluencyProgressBar = rootView.findViewById(R.id.monthly_result_progress_fluency);
        mPronunciationTextView = rootView.findViewById(R.id.monthly_result_textView_pronunciation);
        mPronunciationProgressBar = rootView.findViewById(R.id.monthly_result_progress_pronunciation);

        // The card is a static image, so the legend, description and rotation gestures are all
        // turned off.
        mRadarChart.getLegend().setEnabled(false);
        mRadarChart.setDescription(null);
        mRadarChart.setRotationEnabled(false);

        mRootView = rootView;
        // INVISIBLE keeps the view in the layout pass, so getImage can read a real width and
        // height while nothing shows on screen.
        mRootView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    /**
     * Returns without doing anything when the fragment has no activity or is detached, because
     * getResources and getString need a host.
     */
    public void createImage(int testType, final Date date, final MonthlyTestResult monthlyTestResult) {
        if(getActivity() == null || isDetached()) {
            return;
        }

        // Maps the level to a badge index by subtracting 2 and clamping to 0..8: level 1 gives 0
        // (lv2), level 5 gives 3 (lv5), level 12 gives 8 (lv10).
        final int levelImageIndex = Math.min(LEVEL_IMAGES.length - 1, Math.max(monthlyTestResult.getLevel() - 2, 0));

        final Drawable frameBgDrawable;
        final String titleText;

        mLevelView.setImageResource(LEVEL_IMAGES[levelImageIndex]);

        final XAxis xAxis = mRadarChart.getXAxis();
        // Four blank titles, one per radar axis, so no axis names are drawn on the chart.
        final String[] xTitles = new String[] {"", "", "", ""};
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xTitles));

        final YAxis yAxis = mRadarChart.getYAxis();
        // With the count forced and the axis fixed at 0..100, 6 labels give grid rings every 20
        // points on the small layout, and 11 labels give rings every 10 otherwise.
        final int labelCount = mShareImageLayoutRes == R.layout.image_monthly_result_share_small ? 6 : 11;
        yAxis.setLabelCount(labelCount, true);
        yAxis.setDrawLabels(false);
        yAxis.setGridColor(getResources().getColor(R.color.common_gray));
        yAxis.setGridLineWidth(1.f);
        yAxis.setAxisMinimum(0);
        yAxis.setAxisMaximum(100);

        // The list order fixes the axis order: index 0 is vocabulary, 1 grammar, 2 fluency, 3
        // pronunciation.
        final List<Integer> scoreList = Arrays.asList(
                monthlyTestResult.getVocabularyScore(),
                monthlyTestResult.getGrammarScore(),
                monthlyTestResult.getFluencyScore(),
                monthlyTestResult.getPronunciationScore());
        final List<RadarEntry> entries = new ArrayList<>();
        for(int i = 0; i < scoreList.size(); i ++) {
            final int score = scoreList.get(i);
            entries.add(new RadarEntry(score, i));
        }

        final RadarDataSet dataSet = new RadarDataSet(entries, "");
        final int mainColor = getResources().getColor(R.color.common_orange);
        dataSet.setColor(mainColor);
        dataSet.setFillColor(getResources().getColor(R.color.common_orange_translucent));
        dataSet.setDrawFilled(true);
        dataSet.setDrawValues(false);
        final RadarData data = new RadarData(dataSet);
        mRadarChart.setData(data);
        mRadarChart.invalidate();

        // Clears the touch listener so the shared chart reacts to no gestures.
        mRadarChart.setOnTouchListener(null);

        // Type 0 gets the daily background and title; every other value falls to the business
        // ones.
        if(testType == 0) {
            frameBgDrawable = getResources().getDrawable(R.drawable.monthly_test_share_bg_small);
            titleText = getString(R.string.speaking_test_daily_title);
        } else {
            frameBgDrawable = getResources().getDrawable(R.drawable.monthly_test_share_bg_business_small);
            titleText = getString(R.string.speaking_test_business_title);
        }

        mFrameView.setBackground(frameBgDrawable);
        mTitleTextView.setText(titleText);

        mScoreTextView.setText(getString(R.string.common_number_int, monthlyTestResult.getScore()));
        mScoreProgressBar.setProgress(monthlyTestResult.getScore());

        mVocabularyTextView.setText(getString(R.string.common_number_int, monthlyTestResult.getVocabularyScore()));
        mVocabularyProgressBar.setProgress(monthlyTestResult.getVocabularyScore());

        mGrammarTextView.setText(getString(R.string.common_number_int, monthlyTestResult.getGrammarScore()));
        mGrammarProgressBar.setProgress(monthlyTestResult.getGrammarScore());

        mFluencyTextView.setText(getString(R.string.common_number_int, monthlyTestResult.getFluencyScore()));
        mFluencyProgressBar.setProgress(monthlyTestResult.getFluencyScore());

        mPronunciationTextView.setText(getString(R.string.common_number_int, monthlyTestResult.getPronunciationScore()));
        mPronunciationProgressBar.setProgress(monthlyTestResult.getPronunciationScore());

        // The calendar uses the device's default time zone, so the month shown is the local month
        // of the given date.
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        final String yearString = getString(R.string.common_number_int, calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so a March date reads index 2 of the month array.
        final String[] monthStrings = getResources().getStringArray(R.array.versant_common_month);
        final String monthString = getString(R.string.versant_result_share_image_month, yearString, monthStrings[calendar.get(Calendar.MONTH)]);
        mDateView.setText(monthString);
    }

    /**
     * Allocates a 4-bytes-per-pixel bitmap at the root's current size. A root that has not been
     * laid out has a width or height of 0, and Bitmap.createBitmap rejects that with an exception.
     */
    public Bitmap getImage() {
        final Bitmap bitmap = Bitmap.createBitmap(mRootView.getWidth(), mRootView.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        mRootView.layout(0, 0, mRootView.getWidth(), mRootView.getHeight());
        mRootView.draw(canvas);
        return bitmap;
    }
}
