/*
 * Lets the user edit the saved search options in a list dialog that closes through a close button.
 * The dialog acts as both the list adapter's callback and its keyboard callback. Chosen conditions
 * and confirm requests are forwarded to the SearchOptionInterface given to setCallback, and
 * keyboard requests toggle focus flags on the dialog window. setCallback, setCloseCallback and a
 * target fragment must all be in place before the dialog is created or used, since each is
 * dereferenced without a null check.
 */
package com.alnotra.alnotra.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.SearchOptionDataManager;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOptionListEditDialogAdapter;
import com.alnotra.alnotra.Interface.CloseInterface;
import com.alnotra.alnotra.Interface.SearchOptionInterface;
import com.alnotra.alnotra.R;

public class SavedSearchOptionEditDialogFragment extends DialogFragment implements SearchOptionListEditDialogAdapter.Callback, SearchOptionInterface {

    private Dialog mDialog;
    private SearchOptionListEditDialogAdapter mAdapter;
    private ListView mListView;
    private Button mCloseButton;
    private SearchOptionInterface mCallback;
    private CloseInterface mCloseCallback;

    @Override
    public void setCondition(int position) {
        // The choice is handed on first and the dialog then closes, so selecting a condition
        // always ends the edit session.
        mCallback.setCondition(position);
        mDialog.dismiss();
    }

    @Override
    public void showKeyboard() {
        // Clearing these flags lets the dialog window take focus and work with the soft input
        // method, so a row's text field can be typed into; hideKeyboard sets the flags back.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void hideKeyboard() {
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void showConfirmDialog(int type) {
        mCallback.showConfirmDialog(type);
    }

    public void setCallback(SearchOptionInterface callback) {
        this.mCallback = callback;
    }

    public void setCloseCallback(CloseInterface callback) {
        this.mCloseCallback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The same list-and-close-button layout as FavoriteListEditDialogFragment.
        View view = inflater.inflate(R.layout.fragment_favorite_list_edit_dialog, null);
        mListView = view.findViewById(R.id.favorite_edit_names_category_list);
        mCloseButton = view.findViewById(R.id.favorite_edit_names_category_close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCloseCallback.onClose();
                mDialog.dismiss();
            }
        });

        // The adapter uses the target fragment's activity as its context. Its option list and
        // lookup maps are read once from the SearchOptionDataManager singleton when the dialog is
        // built.
        mAdapter = new SearchOptionListEditDialogAdapter(getTargetFragment().getActivity());
        mAdapter.setKeyboardCallback(this);
        mAdapter.setCallback(this);
        mListView.setAdapter(mAdapter);

        mAdapter.setSearchOptionList(SearchOptionDataManager.getInstance().getSavedSearchOptionList());
        mAdapter.setCountryHashMap(SearchOptionDataManager.getInstance().getCountryHashMap());
        mAdapter.setFeatureHashMap(SearchOptionDataManager.getInstance().getFeatureHashMap());

        builder.setView(view);
        mDialog = builder.create();

        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning false leaves every key event to the default handling, so Back behaves as
        // usual.
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                event.getAction();
                return false;
            }
        });
    }

    /**
     * Asks the adapter to refresh; this works only after onCreateDialog has created the adapter.
     */
    public void updateList() {
        mAdapter.updateList();
    }
}
