/*
 * Builds the entry screen for one speaking-training type, which it reads from the "training_type"
 * argument, and picks the title, description, image and sub-description visibility for that type.
 * The practice button starts disabled. A category request then enables it only when the
 * "training_list" entry at index type minus one reports training_status 1. The practice button
 * opens the part list with the same type, the other button opens the overview-and-measures screen,
 * and the mock-exam button is hidden.
 */
package com.alnotra.alnotra.Fragment.Study.Versant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingPartListFragment;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakingTrainingTopFragment extends CustomFragment {

    private ImageView mImage;
    /**
     * Set in initViews and read later by initActionBar; stays null when the type matches none of
     * the three cases.
     */
    private String mTitle = null;
    private Button mStartButton;
    /**
     * Kept as a field so initActionBar, which runs separately from initViews, can choose the
     * action-bar title for the same type.
     */
    private int trainingType;

    public SpeakingTrainingTopFragment() {

    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_versant_top, container,false);

        ImageView imageView = view.findViewById(R.id.training_top_image);
        TextView titleView = view.findViewById(R.id.training_top_title);
        TextView descriptionView = view.findViewById(R.id.training_top_description);
        mStartButton = view.findViewById(R.id.versant_training_button_practice);
        // Practice cannot start before the status request answers; if that request errors, nothing
        // re-enables the button.
        mStartButton.setEnabled(false);
        TextView subDescriptionView = view.findViewById(R.id.training_sub_description);

        String description = null;
        // Used when there are no arguments; a bundle without the key makes getInt return 0
        // instead.
        trainingType = SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY;

        if (getArguments() != null) {
            trainingType = getArguments().getInt("training_type");
        }

        // Only the business case replaces the layout's image, and only the kids case leaves the
        // sub-description visible; an unmatched type leaves both title and description null.
        switch (trainingType) {
            case SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY:
                mTitle = getString(R.string.speaking_training_entrance_title_speaking);
                description = getString(R.string.speaking_training_entrance_description_speaking);
                subDescriptionView.setVisibility(View.GONE);
                break;
            case SpeakingTrainingDataManager.TRAINING_FOR_BUSINESS:
                mTitle = getString(R.string.speaking_training_entrance_title_business);
                imageView.setImageResource(R.drawable.image_speaking_training_business);
                description = getString(R.string.speaking_training_entrance_description_business);
                subDescriptionView.setVisibility(View.GONE);
                break;
            case SpeakingTrainingDataManager.TRAINING_FOR_KIDS:
                mTitle = getString(R.string.speaking_training_entrance_title_kids);
                description = getString(R.string.speaking_training_entrance_description_kids);
                break;
        }

        // The request's callback only touches mStartButton, which is already assigned above, so it
        // does not matter that the listeners below are attached after the request starts.
        fetchStatus(trainingType);

        titleView.setText(mTitle);
        descriptionView.setText(description);

        view.findViewById(R.id.versant_training_button_oam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VersantOverviewAndMeasuresFragment fragment = new VersantOverviewAndMeasuresFragment();
                showFragment(fragment, false);
            }
        });

        // A final copy lets the anonymous click listener capture the type.
        final int finalTrainingType = trainingType;
        view.findViewById(R.id.versant_training_button_practice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The host activity is cast to CustomFragment.MainActivityCallback, so it must
                // implement that interface; the part list receives the type under the same
                // "training_type" key this fragment reads.
                SpeakingTrainingPartListFragment partListFragment = new SpeakingTrainingPartListFragment();
                Bundle args = new Bundle();
                args.putInt("training_type", finalTrainingType);
                partListFragment.setArguments(args);
                ((CustomFragment.MainActivityCallback) SpeakingTrainingTopFragment.this.getActivity()).showFragment(partListFragment, false);
            }
        });

        view.findViewById(R.id.versant_training_button_mock_exam).setVisibility(View.GONE);

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);

        if (mActionBarTitleView == null || mActionBarContainer == null || mActionBarBackButton == null) {
            return;
        }

        mActionBarTitleView.setText(mTitle);
        // Only the ordinary type gets the daily title; every other type, kids included, gets the
        // business title.
        mActionBarTitleView.setText(trainingType == SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY ? R.string.study_row_speaking_test_daily : R.string.study_row_speaking_test_business);
        mActionBarTitleView.setTextColor(getColorResource(R.color.common_white));
        mActionBarBackButton.setBackgroundColor(getColorResource(R.color.common_white));
        mActionBarContainer.setBackgroundColor(getColorResource(R.color.colorPrimary));
        mActionBarBackButton.setImageResource(R.drawable.ic_button_back_white);
        mActionBarBackButton.setBackgroundColor(getColorResource(R.color.colorPrimary));
    }

    /**
     * The type is treated as 1-based, so type 2 reads training_list[1]. If that lookup throws a
     * JSONException, status keeps its default 0 and the button stays disabled.
     */
    private void fetchStatus(final int type) {
        if (getCustomActivity() == null && getActivity() == null) {
            return;
        }
        getCustomActivity().getNetworkHelper().requestSpeakingTrainingCategory(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                JSONArray categoryListData = jsonObject.optJSONArray("training_list");
                int status = 0;
                try {
                    status = categoryListData.getJSONObject(type - 1).optInt("training_status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The response can arrive after the fragment has left its activity; in that case
                // there is no activity to post the change to, so the update is dropped.
                if (getActivity() == null) {
                    return;
                }
                final int finalStatus = status;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only status 1 enables the button; 0, the default after a failed lookup,
                        // and any other value disable it.
                        mStartButton.setEnabled(finalStatus == 1);
                    }
                });
            }

            @Override
            public void error(String code, String message) {
            }
        });
    }
}
