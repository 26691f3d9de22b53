/*
 * Shows one part's overview-and-measures page, with two expandable sections and a button that
 * starts practice. The layout, the button label and mPart are all fixed to part A here. Starting
 * practice resets the speaking-training manager's questions and then chains three fetches: the
 * part list, the training list for the chosen part, then question data. Each fetch begins only in
 * the previous one's finish, and the chain ends in the start dialog. A failure at any step shows
 * the network error dialog through StartCallback.
 */
package com.alnotra.alnotra.Fragment.Study.Versant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.VersantTrainingPart;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

public class VersantOamPageFragment extends CustomFragment {

    /**
     * Its ordinal is handed to setChoicePart between the part-list and training-list fetches.
     */
    private VersantTrainingPart.Part mPart;
    private TextView mOverviewExpandButton;
    private TextView mMeasuresExpandButton;
    private ExpandableLinearLayout mOverviewExpandableLayout;
    private ExpandableLinearLayout mMeasuresExpandableLayout;
    private Button mExercisesButton;

    public VersantOamPageFragment() {
        // Required empty public constructor
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPart = VersantTrainingPart.Part.A;

        View view = inflater.inflate(R.layout.fragment_versant_oam_detail_part_a, container, false);

        mOverviewExpandButton = view.findViewById(R.id.versant_oam_button_expand_overview);
        mMeasuresExpandButton = view.findViewById(R.id.versant_oam_button_expand_measures);
        mOverviewExpandableLayout = view.findViewById(R.id.versant_oam_expandable_overview);
        mMeasuresExpandableLayout = view.findViewById(R.id.versant_oam_expandable_measures);
        mExercisesButton = view.findViewById(R.id.versant_oam_button_exercises);
        // The shared start label is formatted with part A's short name.
        mExercisesButton.setText(getString(R.string.versant_oam_button_start, getString(R.string.versant_common_part_a_short)));

        mOverviewExpandButton.setOnClickListener(mOverviewExpandListener);
        mMeasuresExpandButton.setOnClickListener(mMeasuresExpandListener);

        mExercisesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SpeakingTrainingDataManager practiceDataManager = SpeakingTrainingDataManager.getInstance();
                final NetworkHelper networkHelper = getCustomActivity().getNetworkHelper();
                // Called before the chain begins, so the reset does not race with any of the
                // fetches below.
                practiceDataManager.resetQuestion();
                // The part's trainings and the first training's questions are loaded as the part
                // and training lists do, and the start dialog opens on them.
                practiceDataManager.fetchPartList(networkHelper, new StartCallback() {
                    @Override
                    public void finish() {
                        // Set before fetchTrainingList starts, so the training list requested next
                        // is for this page's part.
                        practiceDataManager.setChoicePart(mPart.ordinal());
                        practiceDataManager.fetchTrainingList(networkHelper, new StartCallback() {
                            @Override
                            public void finish() {
                                practiceDataManager.fetchQuestionData(true, networkHelper, new StartCallback() {
                                    @Override
                                    public void finish() {
                                        // The dialog is given this fragment and the
                                        // SPEAKING_TRAINING request code, so any result comes back
                                        // here under that code.
                                        practiceDataManager.showStartDialog(VersantOamPageFragment.this, CustomActivity.IntentCode.SPEAKING_TRAINING);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);

        // Unlike the sibling screens, this one also returns when container is null, leaving the
        // action bar as the base class set it.
        if (container == null || mActionBarTitleView == null || mActionBarContainer == null || mActionBarBackButton == null) {
            return;
        }

        mActionBarTitleView.setText(R.string.title_versant_overview_and_measures);
        mActionBarTitleView.setTextColor(getColorResource(R.color.common_white));
        mActionBarBackButton.setBackgroundColor(getColorResource(R.color.common_white));
        mActionBarContainer.setBackgroundColor(getColorResource(R.color.colorPrimary));
        mActionBarBackButton.setImageResource(R.drawable.ic_button_back_white);
        mActionBarBackButton.setBackgroundColor(getColorResource(R.color.colorPrimary));


    }

    /**
     * A failed fetch before the start dialog shows the network error.
     */
    private abstract class StartCallback implements DataManagerCallback {
        /**
         * Subclasses supply only finish; every failure in the chain ends here, and the dialog is
         * skipped once the fragment has no activity.
         */
        @Override
        public void error(String code, String message) {
            if (getActivity() != null) {
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        }
    }

    /**
     * The label follows the layout's current state: "close" while expanded, "more" while
     * collapsed. Reading isExpanded each time keeps the label and the layout from drifting apart.
     */
    private View.OnClickListener mOverviewExpandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOverviewExpandableLayout.isExpanded()) {
                mOverviewExpandButton.setText(R.string.versant_oam_button_more);
                mOverviewExpandableLayout.collapse();
            } else {
                mOverviewExpandButton.setText(R.string.versant_oam_button_close);
                mOverviewExpandableLayout.expand();
            }
        }
    };

    /**
     * Toggles the measures section on its own, so both sections can be open at once.
     */
    private View.OnClickListener mMeasuresExpandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMeasuresExpandableLayout.isExpanded()) {
                mMeasuresExpandButton.setText(R.string.versant_oam_button_more);
                mMeasuresExpandableLayout.collapse();
            } else {
                mMeasuresExpandButton.setText(R.string.versant_oam_button_close);
                mMeasuresExpandableLayout.expand();
            }
        }
    };
}
