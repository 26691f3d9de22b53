/*
 * Handles the saved-condition fetch that initViews starts for logged-in users. Both outcomes hide
 * the loading indicator and then build the feature, coin and country controls through
 * initSearchOptionData.
 */
package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import android.view.View;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Util.DialogUtils;

class SavedSearchCallback implements DataManagerCallback {
    final FilterSearchOptionFragment fragment;

    SavedSearchCallback(FilterSearchOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void finish() {
        // The label is followed by a space and the count; with 0 entries the button is disabled.
        fragment.updateSavedSearchButton();
        fragment.getCustomActivity().hideLoadingIndicator();
        // Search is enabled here even though no count has arrived yet.
        fragment.mSearchButton.setEnabled(true);
        fragment.initSearchOptionData ();
    }

    @Override
    public void error(String resultCode, String errorMessage) {
        fragment.getCustomActivity().hideLoadingIndicator();
        DialogUtils.showNetworkErrorDialog(fragment.getCustomActivity());
        // On error the count spinner is hidden as well, and the saved-search button keeps the
        // disabled state set in initViews.
        fragment.mLoadingView.setVisibility(View.GONE);
        fragment.initSearchOptionData ();
    }
}
