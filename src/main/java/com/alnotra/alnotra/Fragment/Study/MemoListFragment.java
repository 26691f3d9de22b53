/*
 * Shows the server's memos as a paged, searchable list and lets the user create, edit and delete
 * memos through one bottom text field. Loading always goes through fetch, which asks the
 * activity's NetworkHelper for a page, replaces or extends the adapter's list, and afterwards
 * reloads page 1 if the search text changed while it ran. Tapping a row opens a menu whose choice
 * copies mTappedIndex into mSelectedIndex; that index then decides whether the create button saves
 * or creates and what the back key does. endEditMemo resets this shared state. fetch touches
 * mSwipeRefresh, mAdapter and mNoDataView, so it relies on initViews having run first.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonMenu.LessonMenuMemoActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.Popup.TextInputPopupActivity;
import com.alnotra.alnotra.CustomView.DetectableKeyboardEventLayout;
import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.Memo;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class MemoListFragment extends CustomFragment {
    private ListView mListView;
    private MemosAdapter mAdapter;
    /**
     * Set at the start of fetch and cleared in both callbacks; while true, any further fetch call
     * returns at once, so at most one page request is in flight from here.
     */
    private boolean mIsLoading = false;
    private SwipeRefreshLayout mSwipeRefresh;
    private EditText mSearchTextEditView;
    private EditText mNewMemoEditView;
    private NoDataView mNoDataView;
    private View mShadowBottomView;
    /**
     * Last page that loaded successfully; fetchNextPage asks for mPage + 1, and because it changes
     * only in the success callback, a failed load is retried with the same page number.
     */
    private int mPage;

    /**
     * Query sent to the server, changed only by the search action or the clear button, never per
     * keystroke; it starts as null, so the first fetch sends null.
     */
    private String mSearchText;
    /**
     * -1 means no existing memo is being edited; otherwise the adapter position of the memo being
     * edited or deleted. A non-negative value makes the create button call saveMemo and makes the
     * back key ask before discarding.
     */
    private int mSelectedIndex = -1;
    /**
     * Adapter position of the memo whose menu is open; copied to mSelectedIndex only when edit or
     * delete is chosen.
     */
    private int mTappedIndex = -1;
    /**
     * True only when the keyboard opened on the memo field with no memo selected; it lets the back
     * key and a hidden keyboard leave an unsaved new memo.
     */
    private boolean mIsCreateMode = false;

    private View mNewMemoCreateButton;
    private View mKeyboardCloseButton;
    private View mTextClearButton;
    private View mMemoEditLayout;

    /**
     * Enables the create button only while the memo field has text, so an empty memo can neither
     * be created nor saved.
     */
    private TextWatcher mMemoEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.d("alnotra", "after:" + editable.toString());
            String text = editable.toString();
            mNewMemoCreateButton.setEnabled(text.length() > 0);
        }
    };

    /**
     * Only shows or hides the clear button; typing here does not search, the IME search action
     * does.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.d("alnotra", "after:" + editable.toString());

            if (editable.toString().length() == 0) {
                mTextClearButton.setVisibility(View.GONE);
            } else {
                mTextClearButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Row child views cached in the row's tag, so recycled rows in getView skip findViewById.
     */
    private static class ViewHolder {
        TextView teacherNameView;
        TextView textDetailView;
        TextView createDateView;
        TextView memoTagView;
    }

    /**
     * which is the menu index built in onClickMemo: 0 edit, 1 delete, 2 cancel. Cancel matches no
     * case, so mSelectedIndex stays unchanged.
     */
    private DialogInterface.OnClickListener mFinishDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                {
                    // 編集する
                    mSelectedIndex = mTappedIndex;
                    // From here mSelectedIndex is non-negative, so the create button saves this
                    // memo and the back key compares against its original text.
                    Memo currentMemo = mAdapter.getItem(mSelectedIndex);

                    mNewMemoEditView.requestFocus();
                    mNewMemoEditView.setText(currentMemo.getText());
                    // Puts the cursor after the copied text so typing appends to it.
                    mNewMemoEditView.setSelection(mNewMemoEditView.getText().length());

                    // Requests the keyboard 250 ms later instead of in the same pass as the focus
                    // and text changes.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager = (InputMethodManager) getCustomActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(mNewMemoEditView, 0);
                        }
                    }, 250);

                    break;
                }
                case 1:
                {
                    // Deletion starts straight from the menu; no confirmation is asked.
                    mSelectedIndex = mTappedIndex;
                    deleteMemo();
                    break;
                }
            }
        }
    };

    @Override
    protected void init() {
        mShowFailedTimeZoneDialog = true;

        // Page numbering starts at 1; fetch(1) also replaces any list the adapter holds.
        mPage = 1;
        fetch(1);
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.activity_memo_list, container, false);

        mKeyboardCloseButton = root.findViewById(R.id.memo_button_close_keyboard);

        DetectableKeyboardEventLayout detectableKeyboardEventLayout = root.findViewById(R.id.detectableKeyboardEventLayout);
        // Keeps the two text fields apart: while the memo field has the keyboard the search field
        // is disabled, and while the search field has it the memo edit layout is hidden.
        detectableKeyboardEventLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                if (mNewMemoEditView.isFocused()) {
                    mSearchTextEditView.setEnabled(false);
                    // An existing memo chosen for editing keeps mSelectedIndex instead; only an
                    // unselected field counts as creating.
                    if (mSelectedIndex == -1) {
                        mIsCreateMode = true;
                    }
                } else if (mSearchTextEditView.isFocused()) {
                    mMemoEditLayout.setVisibility(View.GONE);
                }
                // The close button is shown for the memo field only; the search field closes its
                // keyboard through its own search action.
                if (!mSearchTextEditView.isFocused()) {
                    mKeyboardCloseButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onKeyboardHidden() {
                // After searching, the memo layout comes back. Otherwise, a new memo with no text
                // ends silently, so hiding the keyboard over an empty field leaves create mode
                // without a dialog.
                if (mSearchTextEditView.isFocused()) {
                    mMemoEditLayout.setVisibility(View.VISIBLE);
                    mKeyboardCloseButton.setVisibility(View.GONE);
                } else {
                    if (mIsCreateMode && mNewMemoEditView.getText().length() == 0) {
                        endEditMemo();
                    }
                }
            }

            @Override
            public void onLayoutHeightChanged(int heightDiff) {

            }
        });

        // Hides the keyboard using the search field's window token, the same call endEditMemo and
        // the search action use.
        mKeyboardCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) getCustomActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        mListView = root.findViewById(R.id.listView);
        mSwipeRefresh = root.findViewById(R.id.swipeRefresh);
        mNewMemoEditView = root.findViewById(R.id.memo_editText_new);
        mNewMemoCreateButton = root.findViewById(R.id.memo_button_create);
        mShadowBottomView = root.findViewById(R.id.shadow_bottom_view);
        mMemoEditLayout = root.findViewById(R.id.memo_layout_edit);

        mNewMemoEditView.addTextChangedListener(mMemoEditTextWatcher);

        // Starts disabled; mMemoEditTextWatcher turns it on once the field has text.
        mNewMemoCreateButton.setEnabled(false);
        mNewMemoCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mSelectedIndex decides between updating the selected memo and creating a new one
                // from the same field.
                if (mSelectedIndex != -1) {
                    saveMemo();
                } else {
                    createMemo();
                }
            }
        });

        // Inside MainActivity the memo field takes no typing; a tap opens TextInputPopupActivity
        // with the current text, and the result returns through onActivityResult into this field.
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                mNewMemoEditView.setFocusable(false);
                mNewMemoEditView.setKeyListener(null);
                mNewMemoEditView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), TextInputPopupActivity.class);

                        intent.putExtra("default_text", mNewMemoEditView.getText().toString());
                        intent.putExtra("max_count", -1);

                        startActivityForResult(intent, CustomActivity.IntentCode.TEXT_INPUT);
                        getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                    }
                });
            }
        }

        // The adapter starts with an empty list and no footer until the first fetch answers.
        mAdapter = new MemosAdapter(getCustomActivity());
        mListView.setAdapter(mAdapter);

        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 1; if a load is already running, fetch drops this
                // request.
                fetch(1);
            }
        });

        // During a lesson inside LessonMenuMemoActivity the list loses its top margin and bottom
        // shadow; initActionBarViews checks the same condition to take the search views from the
        // activity.
        if (LessonDataManager.getInstance().isDuringLesson() && getActivity() instanceof LessonMenuMemoActivity) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mSwipeRefresh.getLayoutParams();
            marginLayoutParams.topMargin = 0;

            mShadowBottomView.setVisibility(View.GONE);
        }

        // Row taps go to onClickMemo, which ignores the loading footer.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClickMemo(position);
            }
        });

        setScrollableView(mListView);

        mNoDataView = root.findViewById(R.id.noDataView);
        // Tapping the empty-state view moves focus to the search field.
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchTextEditView.requestFocusFromTouch();
            }
        });

        return root;
    }

    /**
     * Binds the search field and clear button from the activity's layout during a lesson in
     * LessonMenuMemoActivity, hiding this fragment's own action bar; otherwise they come from the
     * fragment's action bar container.
     */
    protected void initActionBarViews(ViewGroup container) {
        if (LessonDataManager.getInstance().isDuringLesson() && getActivity() instanceof LessonMenuMemoActivity) {
            mSearchTextEditView = getActivity().findViewById(R.id.memo_edit_search_keyword);
            mTextClearButton = getActivity().findViewById(R.id.memo_button_clear);

            View actionBarView = container.findViewById(R.id.actionBar_container);
            actionBarView.setVisibility(View.GONE);
        } else {
            mSearchTextEditView = container.findViewById(R.id.memo_edit_search_keyword);
            mTextClearButton = container.findViewById(R.id.memo_button_clear);
        }
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);

        initActionBarViews(container);

        // On the IME search action, stores the query, closes the keyboard, brings the memo layout
        // back and loads page 1; other actions return false so default handling runs.
        mSearchTextEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchText = mSearchTextEditView.getText().toString();
                    InputMethodManager inputMethodManager = (InputMethodManager) getCustomActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    mMemoEditLayout.setVisibility(View.VISIBLE);
                    fetch(1);
                    return true;
                }
                return false;
            }
        });

        mSearchTextEditView.addTextChangedListener(mTextWatcher);

        // Clearing sets mSearchText to "" rather than null. Example: a first load runs with null,
        // the user clears, fetch(1) is dropped because mIsLoading is true; when the load ends,
        // fetchIfQueryChanged sees null differ from "" and loads page 1.
        mTextClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchTextEditView.setText("");
                mSearchText = "";
                mTextClearButton.setVisibility(View.GONE);
                mMemoEditLayout.setVisibility(View.VISIBLE);

                InputMethodManager inputMethodManager = (InputMethodManager) getCustomActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                fetch(1);
            }
        });
    }

    @Override
    public void reload() {
        fetch(1);
    }

    /**
     * Page 1 replaces the adapter's list and later pages append; calls are dropped, not queued,
     * while a load runs.
     */
    private void fetch(final int page) {
        if (mIsLoading)
            return;

        getCustomActivity().getNetworkHelper().cancelAll();

        mIsLoading = true;

        // Only page 1 shows the pull-to-refresh spinner; later pages show the adapter's loading
        // footer row instead.
        if (page == 1) {
            mSwipeRefresh.setRefreshing(true);
        }

        // Captures the query sent, so the callback can tell whether mSearchText changed during the
        // request.
        final String query = mSearchText;
        getCustomActivity().getNetworkHelper().requestMemoSearch(mSearchText,
                page, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                if (page == 1) {
                    mAdapter.setMemoList(Memo.createMemoList(result));
                } else {
                    mAdapter.addMemoList(Memo.createMemoList(result));
                }
                // A response without has_next gives false, which removes the footer row and stops
                // fetchNextPage.
                mAdapter.setHasNext(result.optBoolean("has_next"));
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();

                // mPage and mIsLoading change only here and in error, after the list is updated.
                mPage = page;
                mIsLoading = false;
                mSwipeRefresh.setRefreshing(false);
                // The count passed to the empty-state view includes the footer row when more pages
                // remain.
                mNoDataView.updateDataCount(mAdapter.getCount());
                fetchIfQueryChanged(query);
            }

            @Override
            public void error(String code, String message) {
                mIsLoading = false;
                mSwipeRefresh.setRefreshing(false);
                DialogUtils.showNetworkErrorDialog(getCustomActivity());
                // On error the list keeps what it had; only the spinner stops and the count is
                // refreshed.
                mNoDataView.updateDataCount(mAdapter.getCount());
                fetchIfQueryChanged(query);
            }
        });
    }

    /**
     * A search or clear made while a load ran was dropped by fetch; page 1 of the new query is
     * loaded now.
     */
    private void fetchIfQueryChanged(String query) {
        // isAdded stops a callback that arrives after the fragment left its activity from starting
        // another load.
        if (isAdded() && !Objects.equals(query, mSearchText)) {
            fetch(1);
        }
    }

    /**
     * Loads the next page only while the adapter reports more; if a load is running, fetch drops
     * this call.
     */
    @Override
    public void fetchNextPage() {
        super.fetchNextPage();

        if (mAdapter != null && mAdapter.hasNext()) {
            fetch(mPage + 1);
        }
    }

    /**
     * The footer row has no memo, so getItem returns null and the tap is ignored. Menu order must
     * match the switch in mFinishDialogClickListener.
     */
    private void onClickMemo(int position) {
        if (mAdapter.getItem(position) == null) {
            return;
        }
        mTappedIndex = position;

        String[] menus = new String[] {
                getString(R.string.common_edit),  // 編集する
                getString(R.string.common_delete),
                getString(R.string.common_cancel)
        };

        SelectDialogBuilder.createDialog(getActivity(), null, menus, mFinishDialogClickListener).show();
    }

    /**
     * Closes the keyboard whatever the result; on RESULT_OK the returned text fills the memo field
     * and enables the button. mSelectedIndex is left as is, so text returned while editing is
     * later saved to that memo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 530: memo text entered in TextInputPopupActivity
        if (requestCode == CustomActivity.IntentCode.TEXT_INPUT) {
            InputMethodManager inputMethodManager = (InputMethodManager) getCustomActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            if (resultCode == Activity.RESULT_OK) {
                String memo = data.getStringExtra("result_text");
                mNewMemoEditView.setText(memo);
                mNewMemoCreateButton.setEnabled(memo.length() > 0);
            }
        }
    }

    /**
     * Returns true when it handled the back key itself: an edit in progress is checked first, then
     * a create; otherwise false.
     */
    @Override
    public boolean onPushBackKey() {
        if (mSelectedIndex != -1) {
            DebugLog.d("onPushBackKey: IsEditMode");

            checkEndEdit();

            return true;
        } else {
            if (mIsCreateMode) {
                DebugLog.d("onPushBackKey: IsCreateMode");

                checkEndCreate();

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Unchanged text ends editing quietly; changed text, or a selected index with no memo, asks
     * before discarding. Cancel leaves the edit open.
     */
    public void checkEndEdit() {
        DebugLog.d("old: " + (mAdapter.getItem(mSelectedIndex) != null ? mAdapter.getItem(mSelectedIndex).getText() : null) + ", new: " + mNewMemoEditView.getText().toString());
        if (mAdapter.getItem(mSelectedIndex) != null && mAdapter.getItem(mSelectedIndex).getText().equals(mNewMemoEditView.getText().toString())) {
            endEditMemo();
        } else {
            new AlertDialog.Builder(getCustomActivity())
                    .setTitle(R.string.common_check)
                    .setMessage(R.string.dialog_memo_discard_changes)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            endEditMemo();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        }
    }
    /**
     * An empty field ends create mode at once; any typed text first asks whether to discard it.
     */
    public void checkEndCreate() {
        if (mNewMemoEditView.getText().length() == 0) {
            endEditMemo();
        } else {
            new AlertDialog.Builder(getCustomActivity())
                    .setTitle(R.string.common_check)
                    .setMessage(R.string.dialog_memo_discard_changes)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            endEditMemo();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        }
    }

    /**
     * Ends both edit and create mode; clearing the text also lets mMemoEditTextWatcher disable the
     * create button.
     */
    private void endEditMemo() {
        mNewMemoEditView.setText("");
        mSelectedIndex = -1;
        mIsCreateMode = false;
        mSearchTextEditView.setEnabled(true);

        mKeyboardCloseButton.setVisibility(View.GONE);

        InputMethodManager inputMethodManager = (InputMethodManager) getCustomActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Shows a progress dialog while sending. On created true it leaves create mode and reloads
     * page 1 so the new memo appears in server order; otherwise the typed text stays for another
     * try.
     */
    public void createMemo() {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();

        final String text = mNewMemoEditView.getText().toString();

        getCustomActivity().getNetworkHelper().createMemo(text, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                dialog.dismiss();

                if (result.optBoolean("created")) {
                    Repro.track("【完了】メモ作成");

                    endEditMemo();
                    fetch(1);
                } else {
                    // エラー表示
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }

            @Override
            public void error(String code, String message) {
                dialog.dismiss();

                DialogUtils.showNetworkErrorDialog(getCustomActivity());
            }
        });
    }

    public void saveMemo() {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();

        final String updateText = mNewMemoEditView.getText().toString();

        // The memo id is read from mSelectedIndex when the request is sent, and the callback uses
        // the same index to update the row.
        getCustomActivity().getNetworkHelper().updateMemo(mAdapter.getItem(mSelectedIndex).getId(), updateText, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                dialog.dismiss();

                // On success the row is changed in place instead of reloading, so the list keeps
                // its pages and scroll.
                if (result.optBoolean("updated")) {
                    Snackbar snackbar = Snackbar.make(mListView, R.string.dialog_memo_finish_save, Snackbar.LENGTH_SHORT);
                    // Sets the snackbar message text to white.
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                    mAdapter.updateMemo(mSelectedIndex, updateText);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();

                    mSelectedIndex = -1;

                    endEditMemo();
                } else {
                    // エラー表示
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }

            @Override
            public void error(String code, String message) {
                dialog.dismiss();

                DialogUtils.showNetworkErrorDialog(getCustomActivity());
            }
        });
    }

    public void deleteMemo() {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();

        // The id is taken from the row at mSelectedIndex; every outcome below resets
        // mSelectedIndex to -1.
        getCustomActivity().getNetworkHelper().deleteMemo(mAdapter.getItem(mSelectedIndex).getId(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                dialog.dismiss();

                if (result.optBoolean("deleted")) {
                    Snackbar snackbar = Snackbar.make(mListView, R.string.dialog_memo_finish_delete, Snackbar.LENGTH_SHORT);
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    // The snackbar text view is styled only if found.
                    if (textView != null) {
                        textView.setTextColor(Color.WHITE);
                    }
                    snackbar.show();
                    // Removes the row locally, which also refreshes the empty-state count.
                    mAdapter.deleteMemo(mSelectedIndex);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();

                    mSelectedIndex = -1;
                    // Server pages are numbered, so while more remain the list reloads from page 1.
                    if (mAdapter.hasNext())
                        fetch(1);
                } else {
                    mSelectedIndex = -1;
                    // エラー表示
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }

            @Override
            public void error(String code, String message) {
                dialog.dismiss();

                mSelectedIndex = -1;
                DialogUtils.showNetworkErrorDialog(getCustomActivity());
            }
        });
    }

    /**
     * Holds the memo list plus one footer row while mHasNext is true. Example: 20 memos with
     * has_next gives getCount 21; position 20 returns a null item, id -1 and view type 1, so it
     * draws the loading footer.
     */
    private class MemosAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater = null;
        private ArrayList<Memo> mMemoList = null;
        private boolean mHasNext;

        public MemosAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mHasNext = false;

            // The field initializer leaves mMemoList null here, so every adapter starts with an
            // empty list.
            if (mMemoList == null) {
                mMemoList = new ArrayList<>();
            }
        }

        public void setMemoList(ArrayList<Memo> memoList) {
            mMemoList = memoList;
        }

        /**
         * Appends the next page to the list; if there is no list yet, the page becomes the list.
         */
        public void addMemoList(ArrayList<Memo> memoList) {
            if (mMemoList != null) {
                mMemoList.addAll(memoList);
            } else {
                mMemoList = memoList;
            }
        }

        public void setHasNext(boolean hasNext) {
            mHasNext = hasNext;
        }

        public boolean hasNext() {
            return mHasNext;
        }

        /**
         * Rows after the removed one move up a position, so indexes stored earlier no longer match
         * them.
         */
        public void deleteMemo(int selectedIndex) {
            mMemoList.remove(selectedIndex);

            mNoDataView.updateDataCount(mAdapter.getCount());
        }

        /**
         * Changes the text of the stored Memo; set writes back that same object.
         */
        public void updateMemo(int selectedIndex, String text) {
            Memo memo = mMemoList.get(selectedIndex);
            memo.setText(text);
            mMemoList.set(selectedIndex, memo);
        }

        @Override
        public int getCount() {
            // Adds one footer row while more pages exist.
            return mMemoList.size() + (mHasNext ? 1 : 0);
        }

        @Override
        public Memo getItem(int position) {
            if (position >= mMemoList.size()) {
                return null;
            } else {
                return mMemoList.get(position);
            }
        }

        /**
         * Uses the position as the id and -1 for the footer, which getItemViewType uses to tell
         * the two apart.
         */
        @Override
        public long getItemId(int position) {
            if (position >= mMemoList.size()) {
                return -1;
            } else {
                return position;
            }
        }

        /**
         * Two view types keep recycled footer views from reaching memo binding, and memo rows from
         * being used as footers.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemId(position) != -1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Footer positions return before any Memo is read, since getItem is null there.
            if (getItemViewType(position) == 1) {
                return getFooterView(convertView, parent);
            }

            ViewHolder viewHolder;
            View view = convertView;
            Memo memo = getItem(position);

            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_memo, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.teacherNameView = view.findViewById(R.id.memo_text_teacherName);
                viewHolder.textDetailView = view.findViewById(R.id.memo_text_detail);
                viewHolder.createDateView = view.findViewById(R.id.memo_text_date);
                viewHolder.memoTagView = view.findViewById(R.id.memo_tag);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // With a teacher name, a keep memo shows that name alone and other memos show user and
            // teacher through memo_name_with_teacher; without one, only the user name.
            if (memo.getTeacherName() != null) {
                if (memo.isKeepMemo()) {
                    viewHolder.teacherNameView.setText(memo.getTeacherName());
                } else {
                    viewHolder.teacherNameView.setText(getString(R.string.memo_name_with_teacher, memo.getUserName(), memo.getTeacherName()));
                }
            } else {
                viewHolder.teacherNameView.setText(memo.getUserName());
            }
            viewHolder.textDetailView.setText(memo.getText());
            // The date shown is the memo's last modification time, formatted by AppDateUtils.
            viewHolder.createDateView.setText(AppDateUtils.getStringFromDate(memo.getModifiedAt(), AppDateUtils.FORMAT_ID_YMDHM));

            // The keep-memo tag takes precedence over the teacher-message tag; with neither, the
            // tag is hidden so a recycled row drops its old tag.
            if (memo.isKeepMemo()) {
                viewHolder.memoTagView.setVisibility(View.VISIBLE);
                viewHolder.memoTagView.setText(R.string.teacher_keep_memo);
            } else if (memo.isFromTeacherMsg()) {
                viewHolder.memoTagView.setVisibility(View.VISIBLE);
                viewHolder.memoTagView.setText(R.string.teacherDetail_data_message);
            } else {
                viewHolder.memoTagView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * The loading footer is inflated once and then reused through convertView.
         */
        public View getFooterView(View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_loading, parent, false);
            }
            return view;
        }
    }
}
