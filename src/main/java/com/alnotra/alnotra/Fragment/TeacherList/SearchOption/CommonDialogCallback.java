/*
 * Reports the result of saving a search condition in a one-button dialog and hides the fragment's
 * loading indicator in every case. On success it refreshes the saved-search button's count and
 * shows a "done" title. On error it parses the string result code. Code 0 shows nothing. Code 2
 * shows a "full" title and message, and its OK button leads back to the fragment. Any other code
 * shows a generic error title with no message resource.
 */
package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import android.os.Bundle;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Dialog.CommonOkDialogFragment;
import com.alnotra.alnotra.R;

class CommonDialogCallback implements DataManagerCallback {
    final FilterSearchOptionFragment fragment;

    CommonDialogCallback(FilterSearchOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void finish() {
        fragment.getCustomActivity().hideLoadingIndicator();
        // The count is refreshed before the dialog opens, so the button already includes the new
        // entry while the dialog is on screen.
        fragment.updateSavedSearchButton();

        CommonOkDialogFragment commonOkDialogFragment = new CommonOkDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("dialog_title", R.string.searchOption_saved_search_done);
        bundle.putInt("button_color", R.drawable.button_common_round_light_green);
        commonOkDialogFragment.setArguments(bundle);
        commonOkDialogFragment.show(fragment.getFragmentManager(), "commonOkDialogFragment");
    }

    @Override
    public void error(String resultCode, String errorMessage) {
        fragment.getCustomActivity().hideLoadingIndicator();

        int returnCode = Integer.parseInt(resultCode);

        if (returnCode != 0) {
            CommonOkDialogFragment commonOkDialogFragment = new CommonOkDialogFragment();

            if (returnCode == 2) {
                // Only code 2 gets a callback, so only its OK button reaches the fragment's
                // onOkClick, which opens the saved list where an entry can be deleted.
                commonOkDialogFragment.setCallback((CommonOkDialogFragment.Callback) fragment);
            }

            Bundle bundle = new Bundle();
            // For example, code 2 selects the "full" title and message, while code 1 selects the
            // error title and passes 0 as the message id.
            bundle.putInt("dialog_title", returnCode == 2 ? R.string.searchOption_saved_search_full_title : R.string.searchOption_saved_search_error);
            bundle.putInt("dialog_message", returnCode == 2 ? R.string.searchOption_saved_search_full_message : 0);
            bundle.putInt("button_color", R.drawable.button_common_round_light_green);
            commonOkDialogFragment.setArguments(bundle);
            commonOkDialogFragment.show(fragment.getFragmentManager(), "commonOkDialogFragment");
        }
    }
}
