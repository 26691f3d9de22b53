/*
 * A data-manager callback that, on success, hands the fragment's edited search option to its
 * Callback; errors are ignored.
 */
package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import com.alnotra.alnotra.DataManager.DataManagerCallback;

class TeacherListRefreshCallback implements DataManagerCallback {
    final FilterSearchOptionFragment fragment;

    TeacherListRefreshCallback(FilterSearchOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void finish() {
        // The fragment's mCallback must be set when this runs.
        fragment.mCallback.setSearchOption(fragment.mSearchOption);
    }

    @Override
    public void error(String resultCode, String errorMessage) {
        /* no op */
    }
}
