/*
 * Shows the number of matching teachers on the search button when a count request returns, and
 * re-enables controls that updateSearchCount disabled. A response that arrives after the fragment
 * is removed changes nothing.
 */
package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import android.view.View;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import org.json.JSONObject;

class SearchCountCallback implements NetworkHelper.NetworkCallback {
    final FilterSearchOptionFragment fragment;

    SearchCountCallback(FilterSearchOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void finish(JSONObject resultData) {
        if (!fragment.isAdded()) {
            return;
        }

        fragment.mLoadingView.setVisibility(View.GONE);
        fragment.mSearchButton.setEnabled(true);
        // The favorite switch is enabled only while the option reports an active filter. This runs
        // after setSearchOptionData and replaces the state it set.
        fragment.mFavoriteSwitch.setEnabled(fragment.mSearchOption.isFilterActive());

        // searchCount에 해당하는 값을 키값으로 얻어 표시함
        if (!resultData.isNull("search_hit_count")) {
            int searchCount = resultData.optInt("search_hit_count", 0);
            fragment.mSearchButton.setText(fragment.getString(R.string.searchOption_button_search, searchCount));
            fragment.mSearchButton.setEnabled(searchCount > 0);
        } else {
            fragment.mSearchButton.setText(fragment.getString(R.string.common_error));
            fragment.mSearchButton.setEnabled(false);
        }
    }

    @Override
    public void error(String resultCode, String errorMessage) {
        // As in finish, a response arriving after the fragment is removed leaves the UI alone.
        if (!fragment.isAdded()) {
            return;
        }

        // Unlike finish, this path leaves the search button disabled, as updateSearchCount set it.
        fragment.mLoadingView.setVisibility(View.GONE);
        fragment.mSearchButton.setText(fragment.getString(R.string.common_error));
    }
}
