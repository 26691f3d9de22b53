/*
 * Lists one button per part; each button's tag holds its part ordinal, and a click opens
 * VersantOamDetailFragment on that part. On creation the screen fetches the Versant part list
 * through VersantDataManager. On success, showView hides all six buttons and reveals those whose
 * parts appear in the list and pass the IMPLEMENTED_PRACTICE_PART threshold. It also fades the
 * loading indicator out and the content in. The fetched list stays in the manager, where the
 * detail fragment reads its size for its page count.
 */
package com.alnotra.alnotra.Fragment.Study.Versant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.VersantDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.VersantTrainingPart;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

public class VersantOverviewAndMeasuresFragment extends CustomFragment {

    /**
     * The loading view covers the screen until the data arrives; the parent view holds the part
     * buttons and is made visible in showView.
     */
    private View mLoadingView;
    private View mParentView;

    private View mPartAButton;
    private View mPartBButton;
    private View mPartCButton;
    private View mPartDButton;
    private View mPartEButton;
    private View mPartFButton;

    public VersantOverviewAndMeasuresFragment() {

    }


    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_versant_overview_and_measures, container, false);

        mLoadingView = view.findViewById(R.id.versant_oam_indicator_loading);
        mParentView = view.findViewById(R.id.versant_oam_layout_parent);
        mPartAButton = view.findViewById(R.id.versant_oam_button_part_a);
        // Each tag is a boxed int ordinal, which the click listener unboxes with an (int) cast.
        mPartAButton.setTag(VersantTrainingPart.Part.A.ordinal());
        mPartAButton.setOnClickListener(mButtonListener);
        mPartBButton = view.findViewById(R.id.versant_oam_button_part_b);
        mPartBButton.setTag(VersantTrainingPart.Part.B.ordinal());
        mPartBButton.setOnClickListener(mButtonListener);
        mPartCButton = view.findViewById(R.id.versant_oam_button_part_c);
        mPartCButton.setTag(VersantTrainingPart.Part.C.ordinal());
        mPartCButton.setOnClickListener(mButtonListener);
        mPartDButton = view.findViewById(R.id.versant_oam_button_part_d);
        mPartDButton.setTag(VersantTrainingPart.Part.D.ordinal());
        mPartDButton.setOnClickListener(mButtonListener);
        mPartEButton = view.findViewById(R.id.versant_oam_button_part_e);
        mPartEButton.setTag(VersantTrainingPart.Part.E.ordinal());
        mPartEButton.setOnClickListener(mButtonListener);
        mPartFButton = view.findViewById(R.id.versant_oam_button_part_f);
        mPartFButton.setTag(VersantTrainingPart.Part.F.ordinal());
        mPartFButton.setOnClickListener(mButtonListener);

        // Started only after every button is found, because the success path in showView touches
        // all of them.
        fetch();

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);

        if (mActionBarTitleView == null) {
            return;
        }

        mActionBarTitleView.setText(R.string.title_versant_overview_and_measures);
    }

    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For example, tapping the part C button reads Part.C.ordinal(), which the detail
            // pager then uses as its starting page index.
            int partId = (int) v.getTag();
            VersantOamDetailFragment versantOamDetailFragment = new VersantOamDetailFragment();
            Bundle arg = new Bundle();
            arg.putInt(VersantOamDetailFragment.PART_ID, partId);
            versantOamDetailFragment.setArguments(arg);
            showFragment(versantOamDetailFragment, v, false);
        }
    };


    private void fetch() {
        // Without a network helper it returns quietly, and the screen stays as inflated.
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            return;
        }

        VersantDataManager.getInstance().fetchDataList(getCustomActivity().getNetworkHelper(), 1, new DataManagerCallback() {
            @Override
            public void finish() {
                // The response can arrive after the fragment is detached; isAdded guards against
                // touching views or resources that no longer belong to a screen.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                showView();
            }

            @Override
            public void error(String code, String message) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    private void showView() {
        ArrayList<VersantTrainingPart> partList = VersantDataManager.getInstance().getPartDataList();

        // All six are hidden first, so only parts in the current list end up visible; a part
        // listed twice just shows the same button again.
        mPartAButton.setVisibility(View.GONE);
        mPartBButton.setVisibility(View.GONE);
        mPartCButton.setVisibility(View.GONE);
        mPartDButton.setVisibility(View.GONE);
        mPartEButton.setVisibility(View.GONE);
        mPartFButton.setVisibility(View.GONE);

        for (VersantTrainingPart part : partList) {

            // Parts whose ordinal is below IMPLEMENTED_PRACTICE_PART minus one stay hidden even
            // when they are in the list.
            if (part.getPart().ordinal() >= VersantTrainingPart.IMPLEMENTED_PRACTICE_PART - 1) {
                switch (part.getPart()) {
                    case A:
                        mPartAButton.setVisibility(View.VISIBLE);
                        break;
                    case B:
                        mPartBButton.setVisibility(View.VISIBLE);
                        break;
                    case C:
                        mPartCButton.setVisibility(View.VISIBLE);
                        break;
                    case D:
                        mPartDButton.setVisibility(View.VISIBLE);
                        break;
                    case E:
                        mPartEButton.setVisibility(View.VISIBLE);
                        break;
                    case F:
                        mPartFButton.setVisibility(View.VISIBLE);
                        break;
                }
            }

        }

        Animation exitAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The indicator goes GONE only after its fade ends, so the fade stays visible. The
                // content is shown immediately below, so the two fades overlap.
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLoadingView.startAnimation(exitAnim);
        mParentView.setVisibility(View.VISIBLE);

        Animation enterAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
        mParentView.startAnimation(enterAnim);
    }
}
