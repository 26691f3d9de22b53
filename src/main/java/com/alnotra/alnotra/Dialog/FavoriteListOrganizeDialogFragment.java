/*
 * Shows a dialog for moving teachers between the user's favorite lists. A header spinner picks the
 * list whose teachers are shown, and a bottom bar switches between an idle state, a delete-confirm
 * state and an add state that reveals a footer spinner of the other lists. The list names and a
 * SearchOption come from the fragment arguments. Each header change narrows the search to that
 * list and reloads page 1 through NetworkHelper, and scrolling near the end loads later pages. Row
 * checks and the move or delete request go through FavoriteListOrganizeDialogAdapter, which
 * reports back through this class's adapter Callback methods.
 */
package com.alnotra.alnotra.Dialog;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.Fragment.TeacherList.FavoriteListOrganizeDialogAdapter;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FavoriteListOrganizeDialogFragment extends DialogFragment implements FavoriteListOrganizeDialogAdapter.Callback {

    /**
     * Kept so the close button can dismiss the dialog built in onCreateDialog.
     */
    private Dialog mDialog;
    private LayoutInflater mLayoutInflater;
    private ListView mListView;

    private Button mAddButton;
    private Button mDeleteButton;
    private Button mDeleteModeCancelButton;
    private Button mDeleteModeDeleteButton;
    private Button mAddModeAddButton;
    private Spinner mHeaderCategoryMenu;
    private Spinner mFooterCategoryMenu;
    private ImageView mCloseButton;
    private LinearLayout mCategoryView;
    private TextView mAddConfirmMessage;
    private TextView mDeleteConfirmMessage;
    private CheckBox mSelectAllButton;
    private NoDataView mNoDataView;

    /**
     * Header spinner adapter over every list name from the arguments; refetchTeachersList looks up
     * header positions in it by name.
     */
    private ArrayAdapter<String> mFavoritesCategoryNamesList;
    private ArrayAdapter<String> mFavoritesBottomCategoryNamesList;

    private NetworkHelper mNetworkHelper;
    private FavoriteListOrganizeDialogAdapter mAdapter;
    private Callback mCallback;
    /**
     * Every list in argument order, indexed by header spinner position.
     */
    private ArrayList<FavoritesList> mFavoritesList;
    /**
     * Rebuilt on each header selection and indexed by footer spinner position, so it is only valid
     * once a header item has been selected.
     */
    private ArrayList<FavoritesList> mFavoritesListBottom;

    /**
     * Last page that loaded successfully; an error leaves it unchanged, so the next scroll retries
     * the same page.
     */
    private int mPage = 0;
    /**
     * True while a request is in flight, which stops the scroll listener from starting a second
     * one.
     */
    private boolean mIsLoading = false;
    /**
     * True while the add state is shown; it turns the close icon into a cancel for that state.
     */
    private boolean mAddModeFlag = false;

    private SearchOption mSearchOption;
    private ArrayList<Teacher> mTeacherList;

    protected SwipeRefreshLayout mSwipeRefresh;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_favorite_list_organize_dialog, null);

        // If the target fragment does not implement Callback, the cast fails, the error is printed
        // and any callback passed to setCallback stays in place.
        try {
            mCallback = (Callback) getTargetFragment();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // initViews builds the adapter from getTargetFragment().getActivity(), so a target
        // fragment must be set before the dialog is created.
        initViews(view);
        builder.setView(view);

        mDialog = builder.create();
        // Color 0 is fully transparent, so only the inflated layout's own background shows.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        return mDialog;
    }

    private void initViews(View view) {
        mCategoryView = view.findViewById(R.id.organize_list_category_view);
        mAddConfirmMessage = view.findViewById(R.id.favorite_list_organize_add_confirm_message);
        mDeleteConfirmMessage = view.findViewById(R.id.favorite_list_organize_delete_confirm_message);
        mListView = view.findViewById(R.id.favorite_organize_category_list);
        mHeaderCategoryMenu = view.findViewById(R.id.favoriteList_spinner_type);
        mFooterCategoryMenu = view.findViewById(R.id.favoriteList_add_teachers_spinner_type);
        mNoDataView = view.findViewById(R.id.noDataView);
        mSelectAllButton = view.findViewById(R.id.favorite_list_organize_select_all_box);
        mCloseButton = view.findViewById(R.id.dialog_button_close);
        mDeleteButton = view.findViewById(R.id.favorite_organize_category_delete_button);
        mAddButton = view.findViewById(R.id.favorite_organize_category_add_button);
        mDeleteModeCancelButton = view.findViewById(R.id.favorite_organize_category_delete_mode_cancel_button);
        mDeleteModeDeleteButton = view.findViewById(R.id.favorite_organize_category_delete_mode_delete_button);
        mAddModeAddButton = view.findViewById(R.id.favorite_organize_category_add_mode_add_button);

        // Also animates size changes of the category layout as controls appear and vanish; this
        // transition type is only available from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mCategoryView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }

        // Add and delete start dimmed and disabled; the adapter enables them through
        // setAddDeleteButtons once rows are checked.
        disableAddDelete();

        // The checkbox state is read after the click has toggled it, so checking it selects every
        // row and unchecking clears them all.
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectAllButton.isChecked()) {
                    mAdapter.setSelectAll();
                } else {
                    mAdapter.setDeselectAll();
                }
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the add state the icon only leaves that state and restores the idle buttons;
                // otherwise it dismisses and asks the caller to fetch again so it sees the
                // changes.
                if (!mAddModeFlag) {
                    mDialog.dismiss();
                    if (mCallback != null)
                        mCallback.fetch();
                } else {
                    mAddModeFlag = false;
                    mDeleteButton.setVisibility(View.VISIBLE);
                    mAddButton.setVisibility(View.VISIBLE);
                    mAddConfirmMessage.setVisibility(View.GONE);
                    mFooterCategoryMenu.setVisibility(View.GONE);
                    mAddModeAddButton.setVisibility(View.GONE);
                }
            }
        });

        // Delete only swaps in the confirm message and the cancel and confirm buttons; nothing is
        // sent until confirm is pressed.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDeleteButton.setVisibility(View.GONE);
                mAddButton.setVisibility(View.GONE);
                mDeleteConfirmMessage.setVisibility(View.VISIBLE);
                mDeleteModeCancelButton.setVisibility(View.VISIBLE);
                mDeleteModeDeleteButton.setVisibility(View.VISIBLE);
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAddModeFlag = true;
                mDeleteButton.setVisibility(View.GONE);
                mAddButton.setVisibility(View.GONE);
                mAddConfirmMessage.setVisibility(View.VISIBLE);
                mFooterCategoryMenu.setVisibility(View.VISIBLE);
                mAddModeAddButton.setVisibility(View.VISIBLE);
            }
        });

        mDeleteModeCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDeleteButton.setVisibility(View.VISIBLE);
                mAddButton.setVisibility(View.VISIBLE);
                mDeleteConfirmMessage.setVisibility(View.GONE);
                mDeleteModeCancelButton.setVisibility(View.GONE);
                mDeleteModeDeleteButton.setVisibility(View.GONE);
            }
        });

        // Sends the checked rows with the header list's id and name and mode 0; the refresh
        // indicator stays on until the adapter ends it or a reload finishes.
        mDeleteModeDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRefreshState(true);
                mAdapter.manageTeacherList(mFavoritesList.get(mHeaderCategoryMenu.getSelectedItemPosition()).getId(),
                        mFavoritesList.get(mFooterCategoryMenu.getSelectedItemPosition()).getId(),
                        mFavoritesList.get(mHeaderCategoryMenu.getSelectedItemPosition()).getListName(), 0);
            }
        });

        // Sends the checked rows with the header list's id, the footer list's id and name and mode
        // 1, then returns the bar to idle at once without waiting for the result.
        mAddModeAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRefreshState(true);
                mAddModeFlag = false;
                mAdapter.manageTeacherList(mFavoritesList.get(mHeaderCategoryMenu.getSelectedItemPosition()).getId(),
                        mFavoritesListBottom.get(mFooterCategoryMenu.getSelectedItemPosition()).getId(),
                        mFavoritesListBottom.get(mFooterCategoryMenu.getSelectedItemPosition()).getListName(), 1);
                mDeleteButton.setVisibility(View.VISIBLE);
                mAddButton.setVisibility(View.VISIBLE);
                mAddConfirmMessage.setVisibility(View.GONE);
                mFooterCategoryMenu.setVisibility(View.GONE);
                mAddModeAddButton.setVisibility(View.GONE);
            }
        });

        mSwipeRefresh = view.findViewById(R.id.teacherList_pullToRefresh_list);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Pull-to-refresh reloads page 1 with the current SearchOption.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestTeachers(mSearchOption, 1);
            }
        });

        mNetworkHelper = new NetworkHelper(getActivity());

        mAdapter = new FavoriteListOrganizeDialogAdapter(getTargetFragment().getActivity());
        mListView.setAdapter(mAdapter);
        mAdapter.setCallback(this);
        mAdapter.setTeachersList(mTeacherList);
        mHeaderCategoryMenu.setSelection(0);
        if (getArguments() != null) {
            mFavoritesList = new ArrayList<FavoritesList>();
            // Replaces the empty list with the one from the arguments; it is null if that key is
            // absent, which the loop below guards against.
            mFavoritesList = (ArrayList<FavoritesList>) getArguments().getSerializable("favorites_category_names_edit_list");
            // List for holding spinner items
            List<String> categoryNameList = new ArrayList<String>();
            mSearchOption = (SearchOption) getArguments().getSerializable("favorites_search_option");

            // List for holding spinner items
            if (mFavoritesList != null)
                for (FavoritesList favoritesList : mFavoritesList) {
                    categoryNameList.add(favoritesList.getListName());
                }
            // list_item for the spinner
            mFavoritesCategoryNamesList = new ArrayAdapter<String>(getContext(),
                    R.layout.support_simple_spinner_dropdown_item, categoryNameList);
            mHeaderCategoryMenu.setAdapter(mFavoritesCategoryNamesList);
            // Loads page 1 for the search option received in the arguments.
            requestTeachers(mSearchOption, 1);
        }
        // Sets the header dropdown height through reflection on Spinner's private mPopup field.
        // With six lists it is capped at 500 px and scrolls; with three it wraps its rows. If the
        // field cannot be read or cast, the exception is printed and the default height is kept.
        if (mFavoritesList.size() > 4) {
            try {
                @SuppressLint("SoonBlockedPrivateApi") Field popup = Spinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);
                ListPopupWindow window = (ListPopupWindow) popup.get(mHeaderCategoryMenu);
                window.setHeight(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Field popup = Spinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);
                ListPopupWindow window = (ListPopupWindow) popup.get(mHeaderCategoryMenu);
                window.setHeight(ListPopupWindow.WRAP_CONTENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHeaderCategoryMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The footer offers every list except the selected one and a leading "Favorites".
                // For example, with [Favorites, A, B] and A selected (i = 1), the copy becomes
                // [Favorites, B] and then [B]. With a single list nothing is removed by index, so
                // if that list is "Favorites" the footer is left empty.
                if (mFavoritesList != null) {
                    mFavoritesListBottom = new ArrayList<>(mFavoritesList);
                    if (mFavoritesList.size() > 1) mFavoritesListBottom.remove(i);
                    if (mFavoritesListBottom.size() > 0) {
                        if (mFavoritesListBottom.get(0).getListName().equals("Favorites")) {
                            mFavoritesListBottom.remove(0);
                        }
                    }

                    // List for holding spinner items
                    List<String> categoryNameList = new ArrayList<String>();

                    // List for holding spinner items
                    if (mFavoritesListBottom != null)
                        for (FavoritesList favoritesList : mFavoritesListBottom) {
                            categoryNameList.add(favoritesList.getListName());
                        }
                    // list_item for the spinner
                    mFavoritesBottomCategoryNamesList = new ArrayAdapter<String>(getContext(),
                            R.layout.support_simple_spinner_dropdown_item, categoryNameList);
                    mFooterCategoryMenu.setAdapter(mFavoritesBottomCategoryNamesList);
                }
                // The previous list's checks no longer apply, so select-all is cleared and the bar
                // returns to idle before reloading.
                mSelectAllButton.setChecked(false);
                setToDefault();
                // Narrows the search to the selected list's id, which later pages and
                // pull-to-refresh keep using.
                mSearchOption.setCategoryId(mFavoritesList.get(i).getId());
                requestTeachers(mSearchOption, 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when fewer than three rows lie beyond the last visible one.
                // For example, first = 10, visible = 8 and total = 20 gives 18 > 17, so it
                // fetches.
                if (!mIsLoading && mAdapter.hasNext() && firstVisibleItem + visibleItemCount > totalItemCount - 3) {
                    fetchNextPage();
                }
            }
        });
    }

    /**
     * Returns the bar to idle: add and delete are shown dimmed and disabled, every confirm control
     * is hidden and add mode is cleared.
     */
    private void setToDefault() {
        mAddButton.setAlpha(0.5f);
        mDeleteButton.setAlpha(0.5f);
        mAddButton.setEnabled(false);
        mDeleteButton.setEnabled(false);
        mAddButton.setVisibility(View.VISIBLE);
        mDeleteButton.setVisibility(View.VISIBLE);
        mAddModeFlag = false;
        mDeleteModeDeleteButton.setVisibility(View.GONE);
        mDeleteModeCancelButton.setVisibility(View.GONE);
        mDeleteConfirmMessage.setVisibility(View.GONE);
        mAddConfirmMessage.setVisibility(View.GONE);
        mFooterCategoryMenu.setVisibility(View.GONE);
        mAddModeAddButton.setVisibility(View.GONE);
    }

    /**
     * Dims and disables add and delete without changing their visibility, so the current state of
     * the bar is kept.
     */
    private void disableAddDelete() {
        mAddButton.setAlpha(0.5f);
        mDeleteButton.setAlpha(0.5f);
        mAddButton.setEnabled(false);
        mDeleteButton.setEnabled(false);
    }

    private void enableAddDelete() {
        mAddButton.setAlpha(1.0f);
        mDeleteButton.setAlpha(1.0f);
        mAddButton.setEnabled(true);
        mDeleteButton.setEnabled(true);
    }

    /**
     * Null-checked because the swipe layout is only bound partway through initViews.
     */
    private void showRefreshState(boolean isFetching) {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(isFetching);
        }
    }

    /**
     * Sends one search request. The callback replaces or extends the adapter's rows, records the
     * page, and resets every selection and the bar.
     */
    private void requestTeachers(final SearchOption searchOption, final int page) {
        // Restores the swipe layout, which an earlier empty result may have hidden, so its refresh
        // indicator can be shown.
        mSwipeRefresh.setVisibility(View.VISIBLE);
        mNoDataView.setVisibility(View.GONE);
        mIsLoading = true;
        if (mSwipeRefresh != null) showRefreshState(true);
        // Page and sort come from the arguments; the remaining request values are fixed for this
        // dialog.
        mNetworkHelper.requestTeachersSearch(page, searchOption.getSort(), searchOption.buildSearchOption(), "favorite", 2, 0, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                mIsLoading = false;
                mListView.smoothScrollToPosition(0);
                ArrayList<Teacher> teachers = Teacher.createTeacherList(jsonObject, Teacher.DataType.List);
                // Page 1 replaces the adapter's rows and any other page appends to them; has_next
                // defaults to false when missing.
                setFetchData(teachers, jsonObject.optBoolean("has_next"), page);
                // An empty response shows NoDataView in place of the list and hides the swipe
                // layout.
                mNoDataView.setVisibility(teachers.isEmpty() ? View.VISIBLE : View.GONE);
                mListView.setVisibility(teachers.isEmpty() ? View.GONE : View.VISIBLE);
                mSwipeRefresh.setVisibility(teachers.isEmpty() ? View.GONE : View.VISIBLE);
                mPage = page;
                if (mSwipeRefresh != null) showRefreshState(false);
                // Every successful load clears all checks, which also sends the bar back to its
                // disabled idle state.
                mSelectAllButton.setChecked(false);
                mAdapter.setDeselectAll();
                setToDefault();
            }

            @Override
            public void error(String errorCode, String msg) {
                // On failure only the loading flag and indicator are reset; rows and mPage stay as
                // they were.
                mIsLoading = false;
                if (mSwipeRefresh != null) showRefreshState(false);
            }
        });
    }

    public void fetchNextPage() {
        // Requests the page after the last one that loaded successfully.
        requestTeachers(mSearchOption, mPage + 1);
    }

    public void setFetchData(ArrayList<Teacher> teachersList, boolean hasNext, int page) {
        // A response that arrives after the fragment has detached is dropped.
        if (getActivity() == null) {
            return;
        }

        if (page == 1) {
            mAdapter.setTeachersList(teachersList);
        } else {
            mAdapter.addTeachersList(teachersList);
        }
        if (mSwipeRefresh != null) showRefreshState(false);

        mAdapter.setHasNext(hasNext);
        mAdapter.notifyDataSetChanged();
        // Redraws the rows already on screen so that they show the new data straight away.
        mListView.invalidateViews();

    }

    /**
     * Implemented by whoever shows the dialog; fetch is called when the dialog is closed outside
     * the add state.
     */
    public interface Callback {
        void fetch();
    }

    @Override
    public void setAddDeleteButtons(boolean checked) {
        if (checked) {
            enableAddDelete();
        } else {
            disableAddDelete();
        }
    }

    @Override
    public void showRefreshState() {
        showRefreshState(true);
    }

    @Override
    public void endRefreshState() {
        showRefreshState(false);
    }

    @Override
    public void refetchTeachersList(String title, boolean isDelete) {
        if (isDelete) {
            String categoryId = mFavoritesListBottom.get(mFooterCategoryMenu.getSelectedItemPosition()).getListName();
            // Switch the header to the category the teachers were added to
            if (categoryId != null) {
                // ArrayAdapter.getPosition matches by equals, so the first header entry with that
                // name is chosen.
                int categoryPosition = mFavoritesCategoryNamesList.getPosition(categoryId);
                mHeaderCategoryMenu.setSelection(categoryPosition);
            }
        } else {
            requestTeachers(mSearchOption, 1);
        }

        // Show success dialog
        CommonSuccessDialogFragment dialogue = new CommonSuccessDialogFragment();
        Bundle args = new Bundle();
        args.putString("success_dialog_title", title);
        dialogue.setArguments(args);
        dialogue.show(getFragmentManager(), "commonSuccessDialog");
    }
}
