/*
 * Shows the user's favorite teachers as a list that can be narrowed to one saved category, with
 * buttons for date, filter and sort options. Every option change goes through setSearchOption,
 * which fetches page 1, refreshes the button labels and reloads the category spinner from the
 * server. While the fragment is resumed and the favorites tab is showing, a Handler timer polls
 * each listed teacher's status every 5 seconds. It does this with a chain of requests, one teacher
 * at a time, and writes the results back into the shared teacher list. Create, rename and organize
 * dialogs report back through the Callback methods, which reload the categories.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.CustomView.CheckableTextView;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.CommonSuccessDialogFragment;
import com.alnotra.alnotra.Dialog.FavoriteListCreateDialogFragment;
import com.alnotra.alnotra.Dialog.FavoriteListEditDialogFragment;
import com.alnotra.alnotra.Dialog.FavoriteListOrganizeDialogFragment;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Fragment.Top.FavoriteFragment;
import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherListFavoriteFragment extends TeacherListFragment implements TeacherListTopAdapter.Callback, TeacherListFragment.Callback, FavoriteListCreateDialogFragment.Callback, FavoriteListEditDialogFragment.Callback, FavoriteListOrganizeDialogFragment.Callback, TeacherListTopAdapter.RequestCallbackError {

    /**
     * Option buttons; their labels and checked states are rewritten by updateSearchOption after
     * each option change.
     */
    private CheckableTextView mDayOptionButton;
    private CheckableTextView mFilterOptionButton;
    private CheckableTextView mSortOptionButton;
    private ImageButton mFavoriteMenu;
    private Spinner mFavoriteLists;
    /**
     * Current search option of Favorite type; the spinner, sort dialog and clear action all change
     * this one instance before a refetch.
     */
    private SearchOption mSearchOption;
    /**
     * Category entries behind the spinner; index 0 is always the local "all favorites" entry with
     * id 0, added in getFavoriteLists before the server categories.
     */
    ArrayList<FavoritesList> mFavoritesArray;
    /**
     * Backing list of the spinner adapter; it must stay index-aligned with mFavoritesArray, which
     * is why both are cleared and rebuilt together.
     */
    ArrayList<String> mFavoritesListNames;
    ArrayAdapter<String> mSpinnerAdapter;
    /**
     * Guards startTimer so that repeated resumes never put a second copy of the runnable in the
     * handler queue.
     */
    private boolean isAlreadyStart = false;
    /**
     * Created on the thread that builds the fragment, so the polling runnable runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Set by updateCategoryNameList so that the next category reload also re-resolves the selected
     * category and refetches.
     */
    private boolean mFetchOnDeleteListFlag = false;

    /**
     * Stays true until the first onCreateView finishes, which keeps setUserVisibleHint from
     * fetching before the view exists.
     */
    private boolean isFirstLoad = true;

    //タイマースレッド
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // Returning here also skips the repost below, so polling stops until error(false)
            // posts the runnable again.
            if (mIsError) {
                return;
            }

            //お気に入りタブの表示中だけは、お気に入り講師のステータスを5秒間隔で取得し直す
            if (FavoriteFragment.isShowNow) {
                fetchTeacherStatusList();
            }

            //自分に5秒後のRunnableジョブを登録
            handler.postDelayed(runnable, 5000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in an inherited field; initView reads it and returns early when it is null.
        mContainerView = inflater.inflate(R.layout.fragment_teacher_list_favorite, container, false);

        mNetworkHelper = new NetworkHelper(getActivity());
        mIsLoggedIn = NetworkHelper.isUserLoggedIn();
        mSearchOption = new SearchOption(SearchOption.SearchType.Favorite);

        mPage = 0;
        mShowTopButtonItemCount = 3; //1日 / 絞り込み / ソート
        mTeacherFilter = 2; //お気に入りタブ専用の設定

        initView();

        initAdapter();

        mListView.setAdapter(mAdapter);

        updateNoDataView();

        // Bottom navigation offset of 56dp converted to pixels; it is forced to 0 below when the
        // activity reports a tablet layout.
        mBottomNavigationSize = (int) (ScreenUtils.dipToPixel(getActivity(), 56));
        if (getActivity() instanceof CustomFragment.MainActivityCallback) {
            if (((CustomFragment.MainActivityCallback) getActivity()).isTabletLayout()) {
                mBottomNavigationSize = 0;
            }
        }

        // mCallback is assigned in onResume, so this first fetch runs only when a callback is
        // already set by the time the view is created.
        if (mCallback != null) {
            fetch(1, mCallback.getSearchOption(), true);
        }

        // From here on, setUserVisibleHint is allowed to trigger fetches.
        this.isFirstLoad = false;

        return mContainerView;
    }

    @Override
    public void onResume() {
        // Set before super.onResume so that it is already in place when the inherited resume logic
        // runs.
        mCallback = this;
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending poll so that no status requests are sent while the fragment is
        // paused.
        stopTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void initView() {

        // After onDestroyView nulls the container, a late call finds no views to bind and does
        // nothing.
        if (mContainerView == null) {
            return;
        }

        /**
         * 日時設定ボタンを設定
         */
        mDayOptionButton = mContainerView.findViewById(R.id.teacherList_button_day);
        mDayOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDaySearchOption();
            }
        });

        /**
         * 絞り込み設定ボタンを設定
         */
        mFilterOptionButton = mContainerView.findViewById(R.id.teacherList_button_filter);
        mFilterOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterSearchOption();
            }
        });

        /**
         * ソート設定ボタンを設定
         */
        mSortOptionButton = mContainerView.findViewById(R.id.teacherList_button_sort);
        mSortOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSortSearchOption();
            }
        });

        /**
         * お気に入りリストのメニューボタン
         */
        mFavoriteMenu = mContainerView.findViewById(R.id.favorite_menu_button);

        /**
         * お気に入りリスト切り替えのスピナー
         */
        mFavoriteLists = mContainerView.findViewById(R.id.favoriteList_spinner_type);
        //お気に入りリストを初期化
        mFavoritesArray = new ArrayList<>();
        mFavoritesListNames = new ArrayList<>();
        mSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item,
                mFavoritesListNames);
        mFavoriteLists.setAdapter(mSpinnerAdapter);
        // Picking an entry swaps the category id and goes through setSearchOption, which refetches
        // the list and reloads the spinner.
        mFavoriteLists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With an ArrayAdapter the id equals the position, so id 0 is the "all favorites"
                // entry and category 0 means no category filter.
                if (id == 0) {
                    mSearchOption.setCategoryId(0);
                } else {
                    mSearchOption.setCategoryId(mFavoritesArray.get(position).getId());
                }
                setSearchOption(mSearchOption);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The popup menu is built once per initView; each tap on the menu button only re-registers
        // its listener and shows it.
        PopupMenu favoriteMenu = new PopupMenu(getContext(), mFavoriteMenu);
        Menu menu = favoriteMenu.getMenu();
        // Reflection turns on icons in the popup menu; if the hidden method is missing, the error
        // is printed and the menu is shown without icons.
        try {
            Method method = favoriteMenu.getMenu().getClass().getDeclaredMethod(
                    "setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            method.invoke(favoriteMenu.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        favoriteMenu.getMenuInflater().inflate(R.menu.favorite_list_menu, menu);

        mFavoriteMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Bundle bundle = new Bundle();
                        switch (item.getItemId()) {
                            case R.id.favorite_menu_create_list:
                                FavoriteListCreateDialogFragment favoriteListCreate = new FavoriteListCreateDialogFragment();
                                favoriteListCreate.setTargetFragment(TeacherListFavoriteFragment.this, 0);
                                favoriteListCreate.setCancelable(false);
                                favoriteListCreate.show(getFragmentManager(), "favoriteListCreate");
                                break;
                            case R.id.favorite_menu_edit_list:
                                // The edit dialog gets the current category array, including the
                                // "all favorites" entry at index 0.
                                bundle.putSerializable("favorites_category_names_edit_list", mFavoritesArray);
                                FavoriteListEditDialogFragment favoriteListEdit = new FavoriteListEditDialogFragment();
                                favoriteListEdit.setArguments(bundle);
                                favoriteListEdit.setTargetFragment(TeacherListFavoriteFragment.this, 0);
                                favoriteListEdit.setCancelable(false);
                                favoriteListEdit.show(getFragmentManager(), "favoriteListEdit");
                                break;
                            case R.id.favorite_menu_organize_list:
                                // The organize dialog gets a new default Favorite option, not the
                                // fragment's current one, so the filters now in use are not passed
                                // on.
                                SearchOption searchOption = new SearchOption(SearchOption.SearchType.Favorite);
                                bundle.putSerializable("favorites_category_names_edit_list", mFavoritesArray);
                                bundle.putSerializable("favorites_search_option", searchOption);
                                FavoriteListOrganizeDialogFragment favoriteListOrganize = new FavoriteListOrganizeDialogFragment();
                                favoriteListOrganize.setArguments(bundle);
                                favoriteListOrganize.setTargetFragment(TeacherListFavoriteFragment.this, 0);
                                favoriteListOrganize.setCancelable(false);
                                favoriteListOrganize.show(getFragmentManager(), "favoriteListOrganize");
                                break;
                        }
                        return true;
                    }
                });
                favoriteMenu.show();
            }
        });

        // Called before super.initView; it also starts the first category load.
        updateSearchOption();

        super.initView();
    }

    /**
     * Reloads the categories from the server and rebuilds both spinner lists, with the menu button
     * and spinner disabled while the request runs.
     */
    private void getFavoriteLists() {
        // On error the callback does nothing, so these controls stay disabled until a later reload
        // succeeds.
        mFavoriteMenu.setEnabled(false);
        mFavoriteMenu.setAlpha(0.5f);
        mFavoriteLists.setEnabled(false);

        mNetworkHelper.requestTeacherList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {

                // Both lists are cleared before the context check, so a detached fragment is left
                // with empty lists and disabled controls.
                mFavoritesArray.clear();
                mFavoritesListNames.clear();
                if (getContext() == null)
                    return;
                mFavoritesArray.add(new FavoritesList(0, getString(R.string.favorite_header_tab_favorite)));
                JSONArray jsonArray = response.optJSONArray("category_list");
                if (jsonArray != null) {
                    // Entries that fail to parse are skipped; a missing id becomes 0 and a missing
                    // name becomes an empty string, through optInt and optString.
                    for(int i = 0; i < jsonArray.length(); i++){
                        try {

                            JSONObject json = jsonArray.getJSONObject(i);
                            int id = json.optInt("id");
                            String categoryName = json.optString("category_name");

                            mFavoritesArray.add(new FavoritesList(id, categoryName));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


                // Rebuilt only after mFavoritesArray is complete, so a name and its entry share
                // the same index.
                getFavoritesNameList();
                mFavoriteMenu.setEnabled(true);
                mFavoriteMenu.setAlpha(1);
                mFavoriteLists.setEnabled(true);
                mFavoriteLists.setAlpha(1);
                mSpinnerAdapter.notifyDataSetChanged();
                if (mFetchOnDeleteListFlag) {
                    mFetchOnDeleteListFlag = false;
                    if (mFavoritesArray != null) {
                        // Handles a deleted category: if the list shrank below the selected
                        // position, the previous entry is used. For example, with 4 entries and
                        // position 3 selected, deleting one leaves size 3 (last index 2), and 3 >
                        // 2 selects index 2.
                        if (mFavoriteLists.getSelectedItemPosition() > (mFavoritesArray.size() - 1)) {
                            mSearchOption.setCategoryId(mFavoritesArray.get(mFavoriteLists.getSelectedItemPosition() - 1).getId());
                        } else {
                            mSearchOption.setCategoryId(mFavoritesArray.get(mFavoriteLists.getSelectedItemPosition()).getId());
                        }
                    } else {
                        mFavoriteLists.setSelection(0, true);
                    }

                    // Refetches with the re-resolved category; this starts one more category
                    // reload, and since the flag is already cleared it does not loop.
                    setSearchOption(mSearchOption);
                }
            }

            @Override
            public void error(String code, String message) {

            }
        });
    }

    /**
     * Appends names to mFavoritesListNames, which the caller has already cleared, and then sizes
     * the spinner's dropdown.
     */
    private void getFavoritesNameList() {
        if (this.mFavoritesArray != null)
            for(FavoritesList favoritesList : this.mFavoritesArray) {
                this.mFavoritesListNames.add(favoritesList.getListName());
            }

        // With more than 5 entries, counting the "all favorites" one, the dropdown height is fixed
        // at 1000 px so it scrolls; otherwise it wraps its content.
        if (this.mFavoritesArray.size() > 5) {
            try{
                // Reads the Spinner's private popup field; if the field is missing or is not a
                // ListPopupWindow, the exception is printed and the height is left as it was.
                Field popup = Spinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);

                android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(mFavoriteLists);
                popupWindow.setHeight(1000);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try{
                Field popup = Spinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);

                android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(mFavoriteLists);
                popupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 検索条件に変更があったとき、設定ボタンの状態を反映させる
     */
    private void updateSearchOption() {

        // Each option change also reloads the category list, so spinner names follow server-side
        // edits.
        this.getFavoriteLists();

        /**
         * 日時設定ボタン状態を更新
         */
        if (this.mSearchOption.getState() == 1) {
            this.mDayOptionButton.setText(R.string.teacherSearch_header_date_now);
            this.mDayOptionButton.setChecked(true);

        } else if (this.mSearchOption.getBeginAt() != null && this.mSearchOption.getFinishAt() != null) {
            this.mDayOptionButton.setText(
                    getString(R.string.teacherSearch_header_date_on,
                            AppDateUtils.getStringFromDate(this.mSearchOption.getBeginAt(), AppDateUtils.FORMAT_ID_MD),
                            AppDateUtils.getStringFromDate(this.mSearchOption.getBeginAt(), AppDateUtils.FORMAT_ID_HM),
                            AppDateUtils.getStringFromDate(AppDateUtils.addDate(this.mSearchOption.getFinishAt(), -5 * 60 * 1000L), AppDateUtils.FORMAT_ID_HM)
                    )
            );
            this.mDayOptionButton.setChecked(true);
        } else {
            this.mDayOptionButton.setText(R.string.teacherSearch_header_date);
            this.mDayOptionButton.setChecked(false);
        }

        /**
         * 絞り込み設定ボタン状態を更新
         */
        int changeDataCount = mSearchOption.getChangeDataCount();
        if (changeDataCount > 0) {
            this.mFilterOptionButton.setText(getString(R.string.teacherSearch_header_filter_on, changeDataCount));
            this.mFilterOptionButton.setChecked(true);
        } else {
            this.mFilterOptionButton.setText(R.string.teacherSearch_header_filter);
            this.mFilterOptionButton.setChecked(false);
        }

        /**
         * ソート設定ボタン状態を設定
         */
        String[] sortItems = this.getResources().getStringArray(R.array.search_option_sort_list);
        // Sort values are 1-based while the array is 0-based, so sort 1 shows the first label;
        // openSortSearchOption keeps this by storing which + 1.
        this.mSortOptionButton.setText(sortItems[this.mSearchOption.getSort() - 1]);
    }

    @Override
    protected void initAdapter() {

        // Starts with an empty list; setFetchData later replaces it with fetched or status-updated
        // teachers.
        TeacherListFavoriteAdapter adapter = new TeacherListFavoriteAdapter(this.getActivity());
        adapter.setTeacherList(new ArrayList<Teacher>());
        adapter.setCallback(this);
        adapter.setHeaderId(R.layout.list_teacher_header_favorite);
        // Uses the child fragment manager, so fragments the adapter shows belong to this fragment.
        adapter.setFragmentManager(getChildFragmentManager());

        this.mAdapter = adapter;

    }

    /**
     * お気に入り画面でのソート設定を設定する
     */
    private void openSortSearchOption() {
        String[] sortItems = this.getResources().getStringArray(R.array.search_option_sort_list);

        DialogInterface.OnClickListener itemCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Dialog item index 0 becomes sort 1, matching the lookup in updateSearchOption.
                mSearchOption.setSort(which + 1);

                fetch(1, mSearchOption, true);

                // Relabels the buttons after the fetch is started; it also reloads the categories,
                // as setSearchOption would.
                updateSearchOption();
            }
        };

        SelectDialogBuilder.createDialog(getCustomActivity(), null, sortItems, itemCallback).show();
    }

    /**
     * 検索設定の絞り込み画面を開く
     */
    private void openFilterSearchOption() {
        // Filter and date screens are hosted by MainActivity; with any other host activity the tap
        // does nothing.
        if (this.getActivity() instanceof MainActivity)
            ((MainActivity) this.getActivity()).openFilterSearchOption();
    }

    /**
     * 検索設定の日時設定画面を開く
     */
    private void openDaySearchOption() {
        if (this.getActivity() == null)
            return;

        if (this.getActivity() instanceof MainActivity)
            ((MainActivity) this.getActivity()).openDaySearchOption();
    }

    /**
     * データなしのViewを更新する
     */
    private void updateNoDataView() {
        // With no changed conditions, the empty view says there are no favorites and has no
        // button; with filters applied, it offers a clear button.
        if (this.mSearchOption != null) {
            if (this.mSearchOption.getChangeDataCount() == 0) {
                this.mNoDataView.setTitle(R.string.no_data_favorite_title);
                this.mNoDataView.setDetail(R.string.no_data_favorite_detail);
                this.mNoDataView.setButtonTitle(null);
            } else {
                this.mNoDataView.setTitle(R.string.no_data_teacher_list_title);
                this.mNoDataView.setDetail(R.string.no_data_teacher_list_detail);
                this.mNoDataView.setButtonTitle(R.string.no_data_button_clear);
            }
        } else {
            this.mNoDataView.setTitle(R.string.no_data_favorite_title);
            this.mNoDataView.setDetail(R.string.no_data_favorite_detail);
            this.mNoDataView.setButtonTitle(null);
        }
    }

    /**
     * Starts a new status round for the current favorite teachers; does nothing when that list is
     * null or empty.
     */
    public void fetchTeacherStatusList() {
        if (mFavoriteTeacherList != null && mFavoriteTeacherList.size() > 0) {

            ArrayList<Integer> favoriteIds = new ArrayList<>();
            for (Teacher t : mFavoriteTeacherList) {
                // Avatar teachers are polled by their avatar child id and all others by their own
                // id.
                favoriteIds.add(t.isAvatar() ? t.getAvatarChildId() : t.getId());
            }

            //講師ステータスリストを問い合わせる
            mTeacherStatusList =null;
            // A new list instance marks a new round; a request chain still running holds the old
            // instance and stops at its identity check.
            mTeacherStatusList = new ArrayList<>();
            fetchTeacherStatus(favoriteIds, 0);
        }
    }

    /**
     * Requests one teacher's status, appends it, and then recurses with index + 1, so statuses
     * arrive in list order. updateTeacherStatus runs only after the last one.
     */
    private void fetchTeacherStatus(final ArrayList<Integer> teacherIdList, final int index) {
        if (getCustomActivity() == null) {
            return;
        }

        // Captured so the callback can tell whether a newer round has replaced the list since this
        // request was sent.
        final Object statusList = mTeacherStatusList;
        getCustomActivity().getNetworkHelper().requestTeacherStatus(teacherIdList.get(index), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // A newer chain has replaced the list; this chain ends here.
                if (statusList != mTeacherStatusList) {
                    return;
                }
                //お気に入りIDの講師のステータスをリストに追加

                mTeacherStatusList.add(response.optString("response"));

                //残りの処理を再帰的に実行
                if (teacherIdList.size() > index + 1) {
                    fetchTeacherStatus(teacherIdList, index + 1);
                } else {
                    //お気に入り講師リストと講師ステータスリストが完成したらUIを更新
                    updateTeacherStatus();
                }
            }

            // An error ends this chain; the list stays shorter than the teacher list, so no UI
            // update happens until the next poll.
            @Override
            public void error(String code, String message) {

            }
        });
    }

    /**
     * Turns the collected status strings into Teacher states by index and then redraws the list.
     */
    public void updateTeacherStatus() {
        if (mFavoriteTeacherList == null || mTeacherStatusList == null) {
            return;
        }

        // Pairing is by index, so a teacher list that changed size during the round skips the
        // whole update.
        if (mFavoriteTeacherList.size() != mTeacherStatusList.size()) {
            return;
        }

        //ステータスをもとにすべての講師のステータスを更新
        for (int i = 0; i < mFavoriteTeacherList.size(); i++) {
            if (mTeacherStatusList.get(i) == null || mFavoriteTeacherList.get(i) == null) {
                continue;
            }

            int status = -1;
            // Only the exact strings "0" to "3" map to states 0 to 3; any other value keeps -1 and
            // goes to the default branch.
            switch(mTeacherStatusList.get(i)) {
                case "0" : status = 0; break;
                case "1" : status = 1; break;
                case "2" : status = 2; break;
                case "3" : status = 3; break;
            }

            switch(status) {

                //OFFLINE
                case 0 :
                    mFavoriteTeacherList.get(i).setState(Teacher.State.OFFLINE);
                    break;

                //STANDBY
                case 1 :
                    mFavoriteTeacherList.get(i).setState(Teacher.State.STANDBY);
                    break;

                //PREPARING
                case 2 :
                    mFavoriteTeacherList.get(i).setState(Teacher.State.PREPARING);
                    break;

                //LESSON
                case 3 :
                    mFavoriteTeacherList.get(i).setState(Teacher.State.LESSON);
                    break;

                default:
                    // An empty string, such as a missing response, leaves the teacher's state
                    // unchanged.
                    if(mTeacherStatusList.get(i).length() > 0 ){
                        //ステータスの3文字目以降はユーザーID
                        int statusId = Integer.parseInt(mTeacherStatusList.get(i).substring(2));

                        //ステータスのユーザーIDがログイン中のユーザーの場合
                        if(UserDataManager.getInstance().getUser() != null
                                && UserDataManager.getInstance().getUser().getUserId() == statusId ){
                            // A status that carries the logged-in user's id is shown as STANDBY;
                            // one that carries anyone else's id is shown as LESSON.
                            mFavoriteTeacherList.get(i).setState(Teacher.State.STANDBY);
                        }
                        else{
                            mFavoriteTeacherList.get(i).setState(Teacher.State.LESSON);
                        }
                    }
                    break;
            }
        }

        //状態を更新
        this.setFetchData(mFavoriteTeacherList, false, 1);
    }


    @Override
    public void setFetchData(ArrayList<Teacher> teacherArray, boolean hasNext, int length) {
        // Inherited handling runs first, even when the activity is gone and the adapter update
        // below is skipped.
        super.setFetchData(teacherArray, hasNext, length);

        //Activityが存在しなければreturn
        if (this.getActivity() == null)
            return;

        this.mAdapter.setTeacherList(teacherArray);
        this.mAdapter.setHasNext(hasNext);
        this.mAdapter.notifyDataSetChanged();

        // Forces visible rows to rebind, so state changes show up even when the list instance is
        // the same.
        this.mListView.invalidateViews();

        // Gives the empty view the new row count, which decides whether the no-data message is
        // shown.
        this.mNoDataView.updateDataCount(teacherArray.size());
    }

    @Override
    public void clearSearchOption() {
        // Only resets the option and the empty-view text; the list is fetched again only when a
        // caller later sets or applies the option.
        this.mSearchOption.clearAll();

        this.updateNoDataView();
    }

    @Override
    public void clearSearchTeacherName() {

    }

    @Override
    public boolean isShowingSearchOptionView() {
        // The favorites screen never reports an open search-option panel.
        return false;
    }

    @Override
    public SearchOption getSearchOption() {
        return this.mSearchOption;
    }

    @Override
    public void selectTeacher(Teacher teacher, View view) {

        if (teacher.isAvatar()) {
            // An avatar counts as live while PREPARING or in LESSON, and that flag is passed to
            // its detail screen.
            boolean isLive = (teacher.getState() == Teacher.State.PREPARING || teacher.getState() == Teacher.State.LESSON);

            AvatarDetailFragment fragment = new AvatarDetailFragment();
            TextBook tb = null;
            // The textbook condition of the current search, if any, goes to the detail screen;
            // null means none.
            if(mSearchOption != null){
                tb = mSearchOption.getTextbook();
            }
            fragment.setArguments(AvatarDetailFragment.createArguments(teacher, false, tb, isLive));
            showFragment(fragment, view, true);
        }
        else {
            TeacherDetailFragment fragment = new TeacherDetailFragment();
            TextBook tb = null;
            if(mSearchOption != null){
                tb = mSearchOption.getTextbook();
            }
            fragment.setArguments(TeacherDetailFragment.createArguments(teacher, false, tb));
            showFragment(fragment, view, true);
        }
    }

    /**
     * Single entry point for option changes: it stores the option, fetches page 1 and then
     * refreshes the buttons and categories.
     */
    public void setSearchOption(SearchOption searchOption) {
        this.mSearchOption = searchOption;
        this.fetch(1, this.mSearchOption, true);

        this.updateSearchOption();
    }

    public void stopTimer() {
        // Clearing the flag lets the next startTimer post again, and removing callbacks drops any
        // pending poll.
        this.isAlreadyStart = false;
        handler.removeCallbacks(runnable);
    }

    public void startTimer() {
        if (!this.isAlreadyStart) {
            this.isAlreadyStart = true;
            // The first poll runs 5 seconds after start, and the runnable keeps rescheduling
            // itself from then on.
            handler.postDelayed(runnable, 5000);
        }
    }

    @Override
    public void updateFavoritesCategoryList() {
        getFavoriteLists();
    }

    @Override
    public void onOkayButton(final String newListName) {
        // Names longer than 50 characters are rejected in the app with an error dialog, and no
        // request is sent.
        if (newListName.length() > 50) {
            CommonSuccessDialogFragment commonSuccessFragment = new CommonSuccessDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("success_dialog_title", getString(R.string.favorite_menu_create_list_error));
            commonSuccessFragment.setArguments(bundle);
            commonSuccessFragment.show(getFragmentManager(), "commonSuccessDialog");
        } else {
            new NetworkHelper(getActivity()).createTeacherList(newListName, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject response) {
                    // The categories are reloaded so the new list shows in the spinner before the
                    // success message is shown.
                    getFavoriteLists();
                    CommonSuccessDialogFragment commonSuccessFragment = new CommonSuccessDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("success_dialog_title", getString(R.string.favorite_menu_create_list_success, newListName));
                    commonSuccessFragment.setArguments(bundle);
                    commonSuccessFragment.show(getFragmentManager(), "commonSuccessDialog");
                }

                @Override
                public void error(String code, String message) {
                    CommonSuccessDialogFragment commonSuccessFragment = new CommonSuccessDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("success_dialog_title", getString(R.string.favorite_menu_existing_message_list));
                    commonSuccessFragment.setArguments(bundle);
                    commonSuccessFragment.show(getFragmentManager(), "commonSuccessDialog");
                }
            });
        }
    }

    @Override
    public void updateCategoryNameList() {
        // The flag is set right after the request is issued and is read in that request's finish
        // callback, which re-resolves the selection.
        getFavoriteLists();
        mFetchOnDeleteListFlag = true;
    }

    @Override
    public void fetch() {
        // Reapplies the current option, which refetches page 1 and reloads the categories.
        setSearchOption(mSearchOption);
    }

    @Override
    public void error(boolean isError) {
        super.error(isError);

        // Also read by the polling runnable, which stops rescheduling while this is true.
        mIsError = isError;

        // On recovery the pending poll is replaced with a fresh 5-second one, which restarts
        // polling that the error had stopped.
        if (!mIsError) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 5000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later initView calls become no-ops until the view is created again.
        mContainerView = null;
    }

    /**
     * Becomes false when the fragment is hidden and true only when a visibility change also starts
     * a fetch.
     */
    private boolean mIsVisible = true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fetches again only when the fragment becomes visible while resumed and after the first
        // view creation, and marks it visible then.
        if (isVisibleToUser && this.isResumed() && !this.isFirstLoad) {
            fetch(1, mSearchOption, true);
            mIsVisible = true;
        } else {
            mIsVisible = false;
        }
    }

    public boolean isVisibleFragment() {
        return mIsVisible;
    }
}
