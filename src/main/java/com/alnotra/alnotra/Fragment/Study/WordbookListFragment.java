/*
 * Shows the user's word entries in a paged, searchable list and lets them add, edit and delete
 * entries. Every load goes through fetch, which asks the shared NetworkHelper for one page of
 * search results and either replaces or extends the adapter's list. The fields mIsLoading, mPage
 * and mSearchText are shared by the search box, pull-to-refresh, paging and the mutation
 * callbacks, so only one load runs at a time and each later page continues from the last loaded
 * one. WordbookDialogFragment reports back through the Callback methods because this fragment is
 * set as its target. The adapter's selected row decides which entry the edit and delete buttons
 * act on.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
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
import com.alnotra.alnotra.CustomView.DetectableKeyboardEventLayout;
import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.Dialog.WordbookDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.Wordbook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Hosts the list and also receives the add and edit results from WordbookDialogFragment, which
 * reaches it as the dialog's target fragment.
 */
public class WordbookListFragment extends CustomFragment implements WordbookDialogFragment.Callback {
    private View mRootView;
    private ListView mListView;
    private WordbooksAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * True from the moment fetch sends a request until its finish or error callback runs; while it
     * is set, fetch returns at once and the request is dropped.
     */
    private boolean mIsLoading = false;
    /**
     * Number of the last page loaded successfully; fetchNextPage asks for mPage + 1, and fetch
     * updates it only in finish, so a failed page can be requested again.
     */
    private int mPage;

    private NoDataView mNoDataView;

    /**
     * Query sent with every fetch; it changes only on a search key press or the clear button,
     * never while typing.
     */
    private String mSearchText;
    private EditText mSearchTextEditView;
    private View mTextClearButton;
    private View mKeyboardCloseButton;

    @Override
    protected void init() {
        // fetch reads mSwipeRefresh and mAdapter, so this initial load depends on initViews having
        // already built them.
        mPage = 1;
        fetch(1);
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_word_list, container, false);

        mRootView = v.findViewById(R.id.rootView);

        DetectableKeyboardEventLayout detectableKeyboardEventLayout = v.findViewById(R.id.detectableKeyboardEventLayout);
        // The close button is shown only while the soft keyboard is up, so the user can dismiss it
        // without submitting a search.
        detectableKeyboardEventLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                mKeyboardCloseButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyboardHidden() {
                mKeyboardCloseButton.setVisibility(View.GONE);
            }

            @Override
            public void onLayoutHeightChanged(int newHeight) {

            }
        });

        mKeyboardCloseButton = v.findViewById(R.id.memo_button_close);
        mKeyboardCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final InputMethodManager imm = (InputMethodManager) (getCustomActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        mListView = v.findViewById(R.id.listView);
        mSwipeRefresh = v.findViewById(R.id.swipeRefresh);

        mAdapter = new WordbooksAdapter(getCustomActivity());
        mListView.setAdapter(mAdapter);

        // Registers the list with CustomFragment as the scrolling view; fetchNextPage below is the
        // hook that the scroll handling calls.
        setScrollableView(mListView);

        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from page 1 with the current query, which
                // replaces the list rather than appending to it.
                fetch(1);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the selection, so tapping the selected row again clears it; redrawing
                // shows the edit and delete buttons only on the newly selected row.
                mAdapter.setSelectedPosition(position);
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }
        });

        mNoDataView = v.findViewById(R.id.noDataView);
        // The empty-state view doubles as an "add" button, opening the same dialog as the toolbar
        // add button.
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWord();
            }
        });
        mNoDataView.setIcon(getCustomActivity(), R.drawable.ic_no_data_words);
        mNoDataView.setTitle(R.string.no_data_wordbook_title);
        mNoDataView.setDetail(R.string.no_data_wordbook_detail);
        mNoDataView.setButtonTitle(R.string.no_data_button_new);

        return v;
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);

        // The search box and its buttons live in the action bar container, not in the fragment
        // layout inflated by initViews.
        mSearchTextEditView = container.findViewById(R.id.memo_edit_search_keyword);
        mTextClearButton = container.findViewById(R.id.memo_button_clear);

        mSearchTextEditView.setHint(R.string.wordbook_search_hint);
        mSearchTextEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the search action submits a query; returning true consumes it, and other
                // actions return false so normal handling goes on.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchText = mSearchTextEditView.getText().toString();

                    InputMethodManager imm = (InputMethodManager) getCustomActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // If a load is already running this call is dropped, but fetchIfQueryChanged
                    // starts page 1 for the new text once that load ends.
                    fetch(1);

                    return true;
                }
                return false;
            }
        });
        mSearchTextEditView.addTextChangedListener(mTextWatcher);

        mTextClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text to empty also fires mTextWatcher, which hides the clear button
                // as well.
                mSearchTextEditView.setText("");
                mSearchText = "";
                mTextClearButton.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getCustomActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                fetch(1);
            }
        });

        View addButton = container.findViewById(R.id.memo_button_add);
        // The add button is looked up in the action bar container and may be absent there, so it
        // is wired only when found.
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addWord();
                }
            });
        }
    }

    /**
     * Opens the dialog without arguments, which WordbookDialogFragment ends with addWordbook; the
     * edit listener uses the same dialog with id, word and meaning filled in.
     */
    public void addWord() {
        WordbookDialogFragment dialog = new WordbookDialogFragment();
        dialog.setTargetFragment(WordbookListFragment.this, 0);
        if (getFragmentManager() != null)
            dialog.show(getFragmentManager(), "wordbook");
    }

    /**
     * Loads one page; page 1 replaces the list and resets the selection, and any higher page is
     * appended.
     */
    private void fetch(final int page) {
        if (mIsLoading)
            return;

        // Runs only after the loading check, so a request already in flight is never cancelled by
        // a second call.
        getCustomActivity().getNetworkHelper().cancelAll();

        mIsLoading = true;
        mSwipeRefresh.setRefreshing(true);
        // The query is captured before sending so the callbacks can compare it with mSearchText
        // and notice a search made during the load.
        final String query = mSearchText;
        getCustomActivity().getNetworkHelper().requestWordbookSearch(mSearchText, page, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // Page 1 replaces the adapter's list, which also drops the row selection; later
                // pages are appended and keep the selection.
                if (page == 1) {
                    mAdapter.setWordList(Wordbook.createWordbookList(result));
                } else {
                    mAdapter.addWordList(Wordbook.createWordbookList(result));
                }

                // When has_next is true the adapter shows one extra loading row at the end; a
                // missing key reads as false, so no loading row is added.
                mAdapter.setHasNext(result.optBoolean("has_next"));
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();

                // Set only on success, e.g. after page 2 arrives mPage becomes 2 and the next
                // scroll to the end asks for page 3.
                mPage = page;
                mIsLoading = false;

                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }

                // The count passed here includes the loading row, so while more pages remain it is
                // at least 1 even with no entries loaded.
                mNoDataView.updateDataCount(mAdapter.getCount());
                fetchIfQueryChanged(query);
            }

            @Override
            public void error(String errorId, String errorMessage) {
                // The list keeps whatever it already showed; only the loading flag and spinner are
                // reset before the error dialog.
                mIsLoading = false;

                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }

                DialogUtils.showNetworkErrorDialog(getCustomActivity());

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
        if (isAdded() && !Objects.equals(query, mSearchText)) {
            fetch(1);
        }
    }

    @Override
    public void fetchNextPage() {
        super.fetchNextPage();
        // mAdapter is null until initViews has run, and with no further pages nothing is
        // requested.
        if (mAdapter != null && mAdapter.hasNext()) {
            fetch(mPage + 1);
        }
    }

    @Override
    public void addWordbook(String word, String meaning) {
        // The progress dialog is shown over the screen until the create request returns with
        // either finish or error.
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();

        getCustomActivity().getNetworkHelper().createWordbook(word, meaning, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                dialog.dismiss();
                // On creation the list reloads from page 1, so the new entry appears wherever the
                // server sorts it.
                if (result.optBoolean("created")) {
                    // Records a completion event with Repro before the list is reloaded.
                    Repro.track("【完了】単語帳作成");
                    fetch(1);
                    Snackbar snackbar = Snackbar.make(mRootView, R.string.dialog_wordbook_finish_add, Snackbar.LENGTH_SHORT);
                    ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }

            @Override
            public void error(String errorId, String errorMessage) {
                dialog.dismiss();
                // The server reports a duplicate entry with this error id, which gets its own
                // message; any other error shows the generic network error dialog.
                if (errorId.equals("words_already_exist")) {
                    new AlertDialog.Builder(getCustomActivity())
                            .setMessage(R.string.words_already_exist)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                } else {
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }
        });
    }

    @Override
    public void editWordbook(int id, final String word, final String meaning) {
        Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();

        getCustomActivity().getNetworkHelper().updateWordbook(id, word, meaning, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                dialog.dismiss();
                if (result.optBoolean("updated")) {
                    // Uses the selection as it stands when the response arrives; the edit button
                    // is only visible on the selected row, so that row is the one the dialog was
                    // opened from.
                    mAdapter.updateWord(mAdapter.getSelectedPosition(), word, meaning);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                    Snackbar snackbar = Snackbar.make(mRootView, R.string.dialog_wordbook_finish_edit, Snackbar.LENGTH_SHORT);
                    ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }

            @Override
            public void error(String errorId, String errorMessage) {
                dialog.dismiss();
                DialogUtils.showNetworkErrorDialog(getCustomActivity());
            }
        });
    }

    @Override
    public void onCancelUpdateWordbook() {
        if (mNoDataView != null) {
            mNoDataView.hideProgress();
        }
    }

    /**
     * Deletes the entry at the selected position; it is reached only from the delete button, which
     * is visible only on the selected row.
     */
    private void deleteWordbook() {
        Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();

        getCustomActivity().getNetworkHelper().deleteWordbook(mAdapter.getItem(mAdapter.getSelectedPosition()).getId(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                dialog.dismiss();
                if (result.optBoolean("deleted")) {
                    mAdapter.deleteWord(mAdapter.getSelectedPosition());
                    // The selected row is gone, so the selection is cleared to -1 rather than
                    // moving onto the entry that took its place.
                    mAdapter.setSelectedPosition(-1);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();
                    mNoDataView.updateDataCount(mAdapter.getCount());
                    // Server pages are numbered, so while more remain the list reloads from page 1.
                    if (mAdapter.hasNext())
                        fetch(1);
                    Snackbar snackbar = Snackbar.make(mRootView, R.string.dialog_wordbook_finish_delete, Snackbar.LENGTH_SHORT);
                    ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }

            @Override
            public void error(String errorId, String errorMessage) {
                dialog.dismiss();
                DialogUtils.showNetworkErrorDialog(getCustomActivity());
            }
        });
    }

    /**
     * Caches one list row's child views in the row's tag so a recycled row is filled without
     * looking its views up again.
     */
    private static class ViewHolder {
        TextView wordTextView;
        TextView meaningTextView;
        View editButton;
        View deleteButton;
    }

    /**
     * Backs the list with the loaded entries plus, while more pages remain, one trailing loading
     * row, and keeps the single selected position that drives the edit and delete buttons.
     */
    private class WordbooksAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater = null;
        private ArrayList<Wordbook> mWordList = null;
        private boolean mHasNext;
        /**
         * -1 means no row is selected; every valid selection is an index into mWordList.
         */
        private int mSelectedPosition;

        public WordbooksAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mHasNext = false;
            mSelectedPosition = -1;

            if (mWordList == null) {
                mWordList = new ArrayList<>();
            }
        }

        /**
         * Replaces the list outright and clears the selection, since the old index may point at a
         * different entry in the new list.
         */
        public void setWordList(ArrayList<Wordbook> wordList) {
            mWordList = wordList;
            mSelectedPosition = -1;
        }

        /**
         * Appends a further page; if no list is set yet, the given list becomes the adapter's
         * list.
         */
        public void addWordList(ArrayList<Wordbook> wordList) {
            if (mWordList != null) {
                mWordList.addAll(wordList);
            } else {
                mWordList = wordList;
            }
        }

        public void setHasNext(boolean hasNext) {
            mHasNext = hasNext;
        }

        public boolean hasNext() {
            return mHasNext;
        }

        // Selecting the already selected row clears the selection
        public void setSelectedPosition(int selectedPosition) {
            // Example: with row 3 selected, passing 3 gives -1 and passing 5 gives 5.
            mSelectedPosition = mSelectedPosition == selectedPosition ? -1 : selectedPosition;
        }

        public int getSelectedPosition() {
            return mSelectedPosition;
        }

        public void deleteWord(int position) {
            mWordList.remove(position);
        }

        public void updateWord(int position, String word, String meaning) {
            Wordbook oldWordbook = mWordList.get(position);
            oldWordbook.setWordAndMeaning(word, meaning);
            // setWordAndMeaning already changed the stored object, so putting it back at the same
            // index leaves the list's contents the same.
            mWordList.set(position, oldWordbook);
        }

        @Override
        public int getCount() {
            // Example: 20 entries with more pages gives 21 rows, the last one being the loading
            // row.
            return mWordList.size() + (mHasNext ? 1 : 0);
        }

        @Override
        public Wordbook getItem(int position) {
            // Positions past the loaded entries belong to the loading row, which has no entry
            // behind it.
            if (position >= mWordList.size()) {
                return null;
            }

            return mWordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // -1 marks the loading row; getItemViewType relies on this to tell the two row kinds
            // apart.
            if (position >= mWordList.size()) {
                return -1;
            }

            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is an entry row and type 1 the loading row; ListView recycles views by type,
            // so each branch of getView only receives its own kind of convertView.
            if (getItemId(position) != -1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two types returned by getItemViewType, or ListView could hand a
            // loading view to the entry branch.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1) {
                return getFooterView(convertView, parent);
            } else {
                ViewHolder holder;
                Wordbook wordbook = getItem(position);
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.list_wordbook, parent, false);
                    holder = new ViewHolder();
                    holder.wordTextView = convertView.findViewById(R.id.wordbook_text_word);
                    holder.meaningTextView = convertView.findViewById(R.id.wordbook_text_meaning);
                    holder.editButton = convertView.findViewById(R.id.wordbook_button_edit);
                    holder.deleteButton = convertView.findViewById(R.id.wordbook_button_delete);
                    // The shared listeners are attached once, when a row is inflated; they read
                    // the selected position instead of the row they sit in.
                    holder.editButton.setOnClickListener(mEditButtonListener);
                    holder.deleteButton.setOnClickListener(mDeleteButtonListener);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.wordTextView.setText(wordbook.getWord());
                holder.meaningTextView.setText(wordbook.getMeaning());

                // Only the selected row shows its buttons; every other row hides them, including a
                // recycled view that showed them before.
                if (mSelectedPosition ==  position) {
                    holder.editButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.editButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.GONE);
                }

                return convertView;
            }
        }

        /**
         * The loading row has no data to bind, so a recycled view is returned unchanged and a new
         * one is inflated only when none is given.
         */
        public View getFooterView(View view, ViewGroup parent) {
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_loading, parent, false);
            }

            return view;
        }
    }

    private View.OnClickListener mEditButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button exists only on the selected row, so the selected position names the entry
            // it belongs to.
            Wordbook wordbook = mAdapter.getItem(mAdapter.getSelectedPosition());
            WordbookDialogFragment dialog = new WordbookDialogFragment();
            Bundle args = new Bundle();
            // These arguments make WordbookDialogFragment report the result through editWordbook
            // rather than addWordbook.
            args.putInt("id", wordbook.getId());
            args.putString("word", wordbook.getWord());
            args.putString("meaning", wordbook.getMeaning());
            dialog.setArguments(args);
            dialog.setTargetFragment(WordbookListFragment.this, 0);
            if (getFragmentManager() != null)
                dialog.show(getFragmentManager(), "wordbook");
        }
    };

    private View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Asks for confirmation first; deleteWordbook runs only on OK, and cancel simply
            // closes the dialog.
            new AlertDialog.Builder(getCustomActivity())
                    .setTitle(R.string.common_check)
                    .setMessage(R.string.dialog_wordbook_sure_delete)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteWordbook();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        }
    };

    /**
     * Only shows or hides the clear button as the text changes; a search runs on the search key or
     * the clear button, not while typing.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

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
}
