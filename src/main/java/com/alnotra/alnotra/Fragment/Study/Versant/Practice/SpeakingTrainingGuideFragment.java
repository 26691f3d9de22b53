/*
 * Guide screen shown before speaking training: it picks a guide text from the chosen part's
 * format, and its start button fetches question data through the shared data manager singleton. On
 * success the manager shows a start dialog tied to this fragment; on failure a network error
 * dialog appears. The action bar shows the part title in white on the primary colour.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingPart;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

/**
 * Shows the guide for the selected part and fetches its questions.
 */

public class SpeakingTrainingGuideFragment extends CustomFragment {

    /**
     * Same singleton that setGuideView and initActionBar fetch again locally.
     */
    private SpeakingTrainingDataManager mDataManager = SpeakingTrainingDataManager.getInstance();
    private TextView mGuideTextView;

    @Override
    public View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speaking_training_guide, container, false);

        mGuideTextView = view.findViewById(R.id.monthly_guide_textView_guide);
        TextView nextButton = view.findViewById(R.id.versant_practice_guide_button_next);

        nextButton.setText(getString(R.string.versant_oam_button_start,"Training 1"));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchQuestions();
            }
        });

        // Must run after mGuideTextView is assigned, since setGuideView writes to it.
        setGuideView();
        return view;
    }

    public void setGuideView() {
        SpeakingTrainingDataManager dataManager = SpeakingTrainingDataManager.getInstance();
        // getChoicePart is used as an index into the part list and the element is cast to
        // SpeakingTrainingPart; a choice of 0 reads the first part's format.
        int format = ((SpeakingTrainingPart) dataManager.getPartDataList().get(dataManager.getChoicePart())).getFormat();

        // Formats 1 to 4 each select a guide string; any other value leaves the layout's text
        // unchanged.
        switch(format) {
            case 1:
                mGuideTextView.setText(R.string.speaking_training_guide_format_1);
                break;
            case 2:
                mGuideTextView.setText(R.string.speaking_training_guide_format_2);
                break;
            case 3:
                mGuideTextView.setText(R.string.speaking_training_guide_format_3);
                break;
            case 4:
                mGuideTextView.setText(R.string.speaking_training_guide_format_4);
                break;
        }
    }

    private void fetchQuestions() {
        // With no activity or no network helper, the click does nothing and no dialog appears.
        if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
            mDataManager.fetchQuestionData(true, getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                @Override
                public void finish() {
                   mDataManager.showStartDialog(SpeakingTrainingGuideFragment.this, CustomActivity.IntentCode.SPEAKING_TRAINING_GUIDE);
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    // The fragment may be detached by the time the request fails, so the dialog
                    // needs a live activity.
                    if (getActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
        }
    }

    @Override
    protected void initActionBar(ViewGroup actionBarView) {
        super.initActionBar(actionBarView);

        // The base setup still runs for a null bar; only the styling below is skipped.
        if (actionBarView == null) {
            return;
        }

        SpeakingTrainingDataManager dataManager = SpeakingTrainingDataManager.getInstance();

        if (mActionBarTitleView != null && mActionBarContainer != null && mActionBarBackButton != null) {
            String title = dataManager.getPartTitle(getActivity());
            mActionBarTitleView.setText(title);
            mActionBarTitleView.setTextColor(getColorResource(R.color.common_white));
            mActionBarBackButton.setBackgroundColor(getColorResource(R.color.common_white));
            mActionBarContainer.setBackgroundColor(getColorResource(R.color.colorPrimary));
            mActionBarBackButton.setImageResource(R.drawable.ic_button_back_white);
            // This call replaces the white background set earlier, so the back button ends on the
            // primary colour.
            mActionBarBackButton.setBackgroundColor(getColorResource(R.color.colorPrimary));
        }
    }

}
