package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import android.view.View;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

/**
 * Shows the saved-search count and then builds the option controls. Both paths end in
 * initSearchOptionData.
 */
class SavedSearchCallback implements DataManagerCallback {
    final FilterSearchOptionFragment fragment;

    SavedSearchCallback(FilterSearchOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void finish() {
        // The label is followed by a space and the count. For example, with 3 saved entries the
        // text ends in " 3" and the button is enabled; with 0 entries it is disabled.
        fragment.mSavedSearchButton.setText(fragment.getString(R.string.share_studyplus_comment) + " "  + fragment.mSearchOptionDataManager.getSavedSearchOptionList().size());
        fragment.mSavedSearchButton.setEnabled(fragment.mSearchOptionDataManager.getSavedSearchOptionList().size() > 0);
        fragment.getCustomActivity().hideLoadingIndicator();
        fragment.mSearchButton.setEnabled(true);
        fragment.initSearchOptionData ();
    }

    @Override
    public void error(String resultCode, String errorMessage) {
        DialogUtils.showNetworkErrorDialog(fragment.getCustomActivity());
        fragment.mLoadingView.setVisibility(View.GONE);
        fragment.initSearchOptionData ();
    }
}
