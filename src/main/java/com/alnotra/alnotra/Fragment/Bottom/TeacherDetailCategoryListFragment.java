/*
 * Shows a dialog at the bottom of the screen that lists the user's favourite lists so the selected
 * teacher can be added to one, or a new list created. onCreateDialog reads the lists and the
 * teacher from the arguments, feeds the lists to TeacherDetailCategoryListAdapter and wires the
 * buttons. Tapping a list sends the add request through NetworkHelper and reports the outcome in a
 * CommonSuccessDialogFragment. The add button opens FavoriteListCreateDialogFragment, which
 * reports back through onOkayButton; the creation result then goes to the target fragment through
 * Callback rather than being shown here.
 */
package com.alnotra.alnotra.Fragment.Bottom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.CommonSuccessDialogFragment;
import com.alnotra.alnotra.Dialog.FavoriteListCreateDialogFragment;
import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class TeacherDetailCategoryListFragment extends DialogFragment implements FavoriteListCreateDialogFragment.Callback {

    private LayoutInflater mInflater;
    /**
     * Target fragment, set in onCreateDialog; it stays null when there is no target or the target
     * does not implement Callback, and both uses check for null.
     */
    private Callback mCallback;

    private TeacherDetailCategoryListAdapter mAdapter;

    private Dialog mDialog;
    private Button mCancelButton;
    private ImageButton mAddButton;
    private ListView mListView;
    private ProgressBar mProgressBar;

    private NetworkHelper mNetworkHelper;

    private ArrayList<FavoritesList> mFavoritesList;
    private Teacher mSelectedTeacher;
    /**
     * Set on each item click so the success handler can read the chosen list's name after the
     * request returns.
     */
    private FavoritesList mSelectedList;
    public static final String SELECTED_TEACHER = "selected_teacher_category_list";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_teacher_detail_category_list, null);

        try {
            // A target that does not implement Callback throws ClassCastException, which is caught
            // and printed, leaving mCallback null; a null target casts to null without error.
            mCallback = (Callback)getTargetFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mAddButton = view.findViewById(R.id.teacherDetail_category_list_add_button);
        mCancelButton = view.findViewById(R.id.teacherDetail_category_list_cancel_button);
        mListView = view.findViewById(R.id.teacherDetail_category_list_listView);
        mProgressBar = view.findViewById(R.id.teacherDetail_category_list_progressBar);
        mNetworkHelper = new NetworkHelper(getActivity());

        // Callers are expected to supply both the favourite lists and the teacher, since the
        // adapter setup below and the item click read them.
        if (getArguments() != null) {
            mFavoritesList = (ArrayList<FavoritesList>)getArguments().getSerializable("favorites_category_names_edit_list");
            mSelectedTeacher = (Teacher)getArguments().getSerializable(SELECTED_TEACHER);
        }

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteListCreateDialogFragment dialog = new FavoriteListCreateDialogFragment();
                // Targeting this fragment makes the create dialog call onOkayButton here; being
                // non-cancelable, it ignores back presses and outside touches.
                dialog.setTargetFragment(TeacherDetailCategoryListFragment.this, 0);
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "favoriteListCreate");
            }
        });

        mAdapter = new TeacherDetailCategoryListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        // The lists are installed after setAdapter, so notifyDataSetChanged tells the ListView to
        // pick them up.
        mAdapter.setCategoryNames(mFavoritesList);
        mAdapter.notifyDataSetChanged();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's getItem, which is the entry from the
                // adapter's own copied list.
                mSelectedList = (FavoritesList)mListView.getItemAtPosition(position);
                ArrayList<Integer> teacherId = new ArrayList<Integer>();
                teacherId.add(mSelectedTeacher.getId());
                // Disabling the list blocks further taps while the request is in flight; only the
                // error path re-enables it because success closes the dialog.
                mListView.setEnabled(false);

                // Action 1 adds the teacher to the selected list
                mNetworkHelper.manageTeacherList(mSelectedList.getId(), teacherId, 1, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        // The dialog is dismissed before the attach check, so it closes even when
                        // no success message can be shown.
                        mDialog.dismiss();

                        // The response can arrive after the fragment has left its activity;
                        // getString and getFragmentManager need it attached, so the message is
                        // skipped otherwise.
                        if (getContext() != null && !isDetached()) {
                            CommonSuccessDialogFragment errorDialogFragment = new CommonSuccessDialogFragment();
                            Bundle bundle = new Bundle();
                            // The teacher stays a favourite after being added to a list.
                            UserDataManager.getInstance().addLikeTeacher(mSelectedTeacher.getId());
                            String title = getString(R.string.favorite_menu_added_to_list, mSelectedList.getListName());
                            bundle.putString("success_dialog_title", title);
                            errorDialogFragment.setArguments(bundle);
                            errorDialogFragment.show(getFragmentManager(), "commonSuccessDialog");
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        mListView.setEnabled(true);
                        if (getContext() != null && !isDetached()) {
                            CommonSuccessDialogFragment errorDialogFragment = new CommonSuccessDialogFragment();
                            Bundle bundle = new Bundle();

                            // The error message from the request becomes the title of the same
                            // dialog type used for success.
                            bundle.putString("success_dialog_title", errorMessage);
                            errorDialogFragment.setArguments(bundle);
                            errorDialogFragment.show(getFragmentManager(), "commonSuccessDialog");
                        }
                    }
                });
            }
        });

        builder.setView(view);
        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog window exists by the time onResume runs; full width, content height, bottom
        // gravity and a transparent background make it sit at the bottom edge of the screen.
        Window window = this.getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(params);
    }

    @Override
    public void onOkayButton(String listName) {
        // Create list
        mDialog.dismiss();
        // This dialog closes before the request starts, so the outcome goes to the target
        // fragment's Callback, and nothing is reported when mCallback is null.
        mNetworkHelper.createTeacherList(listName, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                if (mCallback != null) {
                    mCallback.onListCreated();
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (mCallback != null) {
                    mCallback.onListCreateError();
                }
            }
        });
    }

    /**
     * Implemented by the target fragment to learn whether creating a list through onOkayButton
     * succeeded.
     */
    public interface Callback {
        void onListCreated();
        void onListCreateError();
    }
}
