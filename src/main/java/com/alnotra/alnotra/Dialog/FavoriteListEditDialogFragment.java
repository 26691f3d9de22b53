/*
 * Dialog for editing favorite categories. onCreateDialog builds the list from the Serializable
 * list in the arguments and wires an adapter that reports back through this class. A delete shows
 * a success message. A confirmed edit re-fetches categories via NetworkHelper and rebuilds the
 * rows. A failed edit shows the given message. Keyboard requests toggle window focus flags.
 * onCreateDialog must run before any adapter callback, since it sets mDialog, mAdapter and
 * mNetworkHelper; closing notifies the caller through Callback.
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

import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.Fragment.TeacherList.FavoriteListEditDialogAdapter;
import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteListEditDialogFragment extends DialogFragment implements FavoriteListEditDialogAdapter.Callback{

    private Dialog mDialog;
    private Callback mCallback;
    private Button mCloseButton;
    private ArrayList<FavoritesList> mCategoryNames;
    private FavoriteListEditDialogAdapter mAdapter;
    private ListView mListView;
    private NetworkHelper mNetworkHelper;

    @Override
    public void deleteCategoryName() {
        CommonSuccessDialogFragment commonSuccessDialogFragment = new CommonSuccessDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("success_dialog_title", getString(R.string.favorite_menu_delete_list_success));
        commonSuccessDialogFragment.setArguments(arguments);
        commonSuccessDialogFragment.show(getFragmentManager(), "deleteCategoryNameSuccess");
    }

    @Override
    public void confirmEditCategoryName() {
        // Reloads the whole category list from the server rather than patching the edited row, so
        // the rows match the server's names and order.
        mNetworkHelper.requestTeacherList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // The response can arrive after the dialog is gone; getString needs an attached
                // fragment, so late responses are dropped.
                if (!isAdded()) {
                    return;
                }
                mCategoryNames.clear();
                JSONArray categoryList = response.optJSONArray("category_list");
                // The local favorites header always comes first with id 0, then one row per server
                // entry; two server categories give three rows.
                mCategoryNames.add(new FavoritesList(0, getString(R.string.favorite_header_tab_favorite)));
                for(int i = 0; i < categoryList.length(); i++) {
                    try {
                        JSONObject item = categoryList.getJSONObject(i);
                        mCategoryNames.add(new FavoritesList(item.optInt("id"), item.optString("category_name")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mAdapter.setCategoryNames(mCategoryNames);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void error(String errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void confirmEditCategoryFail(String message) {
        // Reuses the success dialog as a plain message box, with the failure text as its title.
        CommonSuccessDialogFragment commonSuccessDialogFragment = new CommonSuccessDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("success_dialog_title", message);
        commonSuccessDialogFragment.setArguments(arguments);
        commonSuccessDialogFragment.show(getFragmentManager(), "deleteCategoryNameSuccess");
    }

    @Override
    public void showKeyboard() {
        // Clearing both flags lets the dialog window take focus, so the input method can appear
        // for an edit field in a row.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void hideKeyboard() {
        // Setting both flags again stops the window from taking focus, which keeps the input
        // method hidden.
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }

    public interface Callback {
        void updateCategoryNameList();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_favorite_list_edit_dialog, null);

        // A null target leaves mCallback null, replacing any value given to setCallback. A target
        // that does not implement Callback throws, is logged, and keeps the earlier value.
        try {
            mCallback = (Callback) getTargetFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(getArguments() != null)
            mCategoryNames = (ArrayList<FavoritesList>)getArguments().getSerializable("favorites_category_names_edit_list");

        mNetworkHelper = new NetworkHelper(getActivity());
        mListView = view.findViewById(R.id.favorite_edit_names_category_list);
        mCloseButton = view.findViewById(R.id.favorite_edit_names_category_close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then asks the caller to reload its category names so it picks
                // up edits made here.
                mDialog.dismiss();
                if(mCallback != null)
                    mCallback.updateCategoryNameList();
            }
        });

        // Requires a target fragment attached to an activity; the adapter is built from that
        // activity's context.
        mAdapter = new FavoriteListEditDialogAdapter(getTargetFragment().getActivity());
        mAdapter.setCallback(this);
        mListView.setAdapter(mAdapter);
        // Starts with the argument list; confirmEditCategoryName later replaces its contents.
        mAdapter.setCategoryNames(mCategoryNames);

        builder.setView(view);
        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                keyEvent.getAction();
                // Returning false leaves every key, including back, to the dialog's default
                // handling.
                return false;
            }
        });
    }
}
