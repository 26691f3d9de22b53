/*
 * Shows a paged, searchable list of the user's word and meaning entries loaded from the server
 * through mNetworkHelper, and lets the user add, edit and delete entries through
 * WordbookDialogFragment and confirmation dialogs. Every search load goes through fetch or
 * reloadData. Both share the mIsLoading flag, so only one search request runs at a time, and both
 * store the loaded page in mPage, from which the scroll listener asks for the next page. Tapping a
 * row toggles the adapter's selected position, and the edit and delete buttons on that row act on
 * whatever that position holds. When a load ends, fetchIfQueryChanged starts a new page-1 load if
 * the search text changed while the request ran.
 */
package com.alnotra.alnotra.Activity.Lesson.LessonMenu;

import android.app.Activity;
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
import android.widget.AbsListView;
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
import com.alnotra.alnotra.Model.Wordbook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Receives addWordbook, editWordbook and onCancelUpdateWordbook as the WordbookDialogFragment
 * callback.
 */
public class LessonMenuWordBookActivity extends LessonMenuBaseActivity implements WordbookDialogFragment.Callback {

    /**
     * Null until initViews builds it; the scroll listener tests for null before use.
     */
    private WordbooksAdapter mAdapter = null;
    private ListView mListView;
    private NoDataView mNoDataView;
    private SwipeRefreshLayout mSwipeRefresh;
    private EditText mSearchTextEditView;
    /**
     * Query sent with every search request. It is null until the user searches or clears, and it
     * is the value fetchIfQueryChanged compares against the query a request started with.
     */
    private String mSearchText;
    private View mTextClearButton;
    private View mKeyboardCloseButton;
    /**
     * Set when a search request is sent and cleared in both its finish and error callbacks, so a
     * second load is dropped rather than run in parallel.
     */
    private boolean mIsLoading = false;
    /**
     * Last page loaded successfully; the scroll listener requests mPage + 1.
     */
    private int mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_menu_wordbook);

        initViews();

        // Page 1 makes fetch replace the adapter's list rather than append to it.
        mPage = 1;
        fetch(mPage, true);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mSearchTextEditView = findViewById(R.id.lessonMenu_wordbook_editText_search);
        mTextClearButton = findViewById(R.id.lessonMenu_wordbook_button_clear);
        // The IME search action commits the typed text as the query; other actions return false so
        // the editor handles them as usual.
        mSearchTextEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchText = mSearchTextEditView.getText().toString();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Page 1 so the results replace the current list. If a load is already
                    // running, fetch returns at once, and fetchIfQueryChanged in that load's
                    // callback picks up the new mSearchText.
                    fetch(1, true);
                    return true;
                } else {
                    return false;
                }
            }
        });
        mSearchTextEditView.addTextChangedListener(mTextWatcher);
        mTextClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchTextEditView.setText("");
                // Clearing sets the query to the empty string, not null, so after a first search
                // from onCreate, where the query was null, fetchIfQueryChanged treats the cleared
                // query as a change.
                mSearchText = "";
                mTextClearButton.setVisibility(View.GONE);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                fetch(1, true);
            }
        });

        mKeyboardCloseButton = findViewById(R.id.lessonMenu_wordbook_button_close_keyboard);
        DetectableKeyboardEventLayout detectableKeyboardEventLayout = findViewById(R.id.detectableKeyboardEventLayout);
        // The close-keyboard button is visible only while the soft keyboard is up; height changes
        // are ignored.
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
            public void onLayoutHeightChanged(int newBottomInset) {

            }
        });
        mKeyboardCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mSearchTextEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        mListView = findViewById(R.id.lessonMenu_wordbook_listView);
        mSwipeRefresh = findViewById(R.id.lessonMenu_wordbook_pullToRefresh);

        mListView.setOnScrollListener(mScrollListener);
        mAdapter = new WordbooksAdapter(this);
        mListView.setAdapter(mAdapter);

        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Pull-to-refresh goes through reloadData, which empties the list first and also stops the
        // refresh spinner.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LessonMenuWordBookActivity.this.reloadData();
            }
        });

        // Tapping a row toggles its selection, so a second tap on the same row clears it to -1;
        // the redraw shows or hides the edit and delete buttons on that row.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                mAdapter.setSelectedPosition(position);
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }
        });

        mNoDataView = findViewById(R.id.lessonMenu_noDataView);
        // Tapping the empty-state view retries page 1 with the current query.
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetch(1, true);
            }
        });

        findViewById(R.id.lessonMenu_wordbook_button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No arguments are set, unlike mEditButtonListener, which passes the id, word and
                // meaning of the selected entry.
                WordbookDialogFragment wordbookDialogFragment = new WordbookDialogFragment();
                wordbookDialogFragment.show(getSupportFragmentManager(), "wordbook");
            }
        });
    }

    /**
     * Loads one page of search results: page 1 replaces the adapter's list, which also clears the
     * selection, and any other page is appended. The progress bar is visible for the length of the
     * request.
     */
    private void fetch(final int page, boolean showLoading) {
        // A call made while a load runs is dropped, not queued; a changed query is recovered by
        // fetchIfQueryChanged once the running load ends.
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;
        mProgressBar.setVisibility(View.VISIBLE);
        // Snapshot of the query this request is for, compared after the response to see whether
        // the user searched again meanwhile.
        final String query = mSearchText;
        mNetworkHelper.requestWordbookSearch(mSearchText, page, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject resultObject) {
                if (page == 1) {
                    mAdapter.setWordList(Wordbook.createWordbookList(resultObject));
                } else {
                    mAdapter.addWordList(Wordbook.createWordbookList(resultObject));
                }
                // A true has_next makes getCount add one footer row, so a loading row appears at
                // the end. optBoolean gives false when the key is missing.
                mAdapter.setHasNext(resultObject.optBoolean("has_next"));
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
                // mPage advances only on success: if page 3 fails, mPage stays 2, and the next
                // scroll to the bottom asks for page 3 again.
                mPage = page;
                mIsLoading = false;
                mProgressBar.setVisibility(View.GONE);
                // The count includes the footer row when has_next is true.
                mNoDataView.updateDataCount(mAdapter.getCount());
                fetchIfQueryChanged(query);
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // On error the list keeps what it had; only the loading state is reset before the
                // error dialog.
                mIsLoading = false;
                mProgressBar.setVisibility(View.GONE);
                DialogUtils.showNetworkErrorDialog(LessonMenuWordBookActivity.this);
                mNoDataView.updateDataCount(mAdapter.getCount());
                fetchIfQueryChanged(query);
            }
        });
    }

    /**
     * Reloads page 1 for pull-to-refresh. Unlike fetch, it empties the list and removes the footer
     * before the request, and it uses the swipe spinner instead of mProgressBar.
     */
    private void reloadData() {
        if (mIsLoading) {
            // The swipe gesture has already started the spinner, so it must be stopped when
            // another load is running, or it would keep spinning.
            mSwipeRefresh.setRefreshing(false);
            return;
        }
        // With an empty list and hasNext false, the scroll listener sees no next page while this
        // request runs.
        mAdapter.setWordList(new ArrayList<Wordbook>());
        mAdapter.setHasNext(false);
        mAdapter.notifyDataSetChanged();
        mListView.invalidateViews();

        mIsLoading = true;
        final String query = mSearchText;
        mNetworkHelper.requestWordbookSearch(mSearchText, 1, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject resultObject) {
                mAdapter.setWordList(Wordbook.createWordbookList(resultObject));
                mAdapter.setHasNext(resultObject.optBoolean("has_next"));
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
                mSwipeRefresh.setRefreshing(false);
                mIsLoading = false;
                // Paging restarts, so the next scroll to the end requests page 2.
                mPage = 1;
                mNoDataView.updateDataCount(mAdapter.getCount());
                fetchIfQueryChanged(query);
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                mSwipeRefresh.setRefreshing(false);
                mIsLoading = false;
                DialogUtils.showNetworkErrorDialog(LessonMenuWordBookActivity.this);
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
        // query is the value captured when the request was sent. Objects.equals handles null on
        // either side and treats null and the empty string as different.
        if (!Objects.equals(query, mSearchText)) {
            fetch(1, true);
        }
    }

    @Override
    public void addWordbook(String word, String meaning) {
        // The progress dialog covers the request and is dismissed first in both callbacks.
        final Dialog progressDialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
        progressDialog.show();
        mNetworkHelper.createWordbook(word, meaning, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject resultObject) {
                progressDialog.dismiss();
                // Success is read from the response's created flag; a response without it counts
                // as failure.
                if (resultObject.optBoolean("created")) {
                    // The new entry is not inserted locally. Reloading page 1 shows it wherever
                    // the server places it, but if a load is already running, reloadData returns
                    // without reloading.
                    reloadData();
                    Snackbar snackbar = Snackbar.make(mRootView, R.string.dialog_wordbook_finish_add, Snackbar.LENGTH_SHORT);
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    DialogUtils.showNetworkErrorDialog(LessonMenuWordBookActivity.this);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                progressDialog.dismiss();
                // The duplicate-entry error code gets its own message; every other error shows the
                // generic network dialog.
                if (errorCode.equals("words_already_exist")) {
                    new AlertDialog.Builder(LessonMenuWordBookActivity.this)
                            .setMessage(R.string.words_already_exist)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                } else {
                    DialogUtils.showNetworkErrorDialog(LessonMenuWordBookActivity.this);
                }
            }
        });
    }

    @Override
    public void editWordbook(int id, final String word, final String meaning) {
        final Dialog progressDialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
        progressDialog.show();
        mNetworkHelper.updateWordbook(id, word, meaning, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject resultObject) {
                progressDialog.dismiss();
                if (resultObject.optBoolean("updated")) {
                    // The row is found through the current selection, not the id, so the selection
                    // must still point at the edited entry, as it did when mEditButtonListener
                    // opened the dialog.
                    mAdapter.updateWord(mAdapter.getSelectedPosition(), word, meaning);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();

                    Snackbar snackbar = Snackbar.make(mRootView, R.string.dialog_wordbook_finish_edit, Snackbar.LENGTH_SHORT);
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    DialogUtils.showNetworkErrorDialog(LessonMenuWordBookActivity.this);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                progressDialog.dismiss();
                DialogUtils.showNetworkErrorDialog(LessonMenuWordBookActivity.this);
            }
        });
    }

    @Override
    public void onCancelUpdateWordbook() {
        // mNoDataView is assigned in initViews.
        if (mNoDataView != null) {
            mNoDataView.hideProgress();
        }
    }

    /**
     * Deletes the selected entry on the server, then removes it from the local list and clears the
     * selection so no row shows its buttons. A row must be selected, since the id is read from the
     * selected item.
     */
    private void deleteWordbook() {
        final Dialog progressDialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
        progressDialog.show();
        mNetworkHelper.deleteWordbook(mAdapter.getItem(mAdapter.getSelectedPosition()).getId(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject resultObject) {
                progressDialog.dismiss();
                if (resultObject.optBoolean("deleted")) {
                    // The selection is read again after the response, so the removed row is
                    // whichever one is selected at that moment.
                    mAdapter.deleteWord(mAdapter.getSelectedPosition());
                    mAdapter.setSelectedPosition(-1);
                    mAdapter.notifyDataSetChanged();
                    mListView.invalidateViews();

                    Snackbar snackbar = Snackbar.make(mRootView, R.string.dialog_wordbook_finish_delete, Snackbar.LENGTH_SHORT);
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    DialogUtils.showNetworkErrorDialog(LessonMenuWordBookActivity.this);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                progressDialog.dismiss();
                DialogUtils.showNetworkErrorDialog(LessonMenuWordBookActivity.this);
            }
        });
    }

    /**
     * Shows the clear button only while the box has text; the query itself changes only on search
     * or clear.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            Log.d("alnotra", "after:" + s.toString());
            if (s.toString().length() == 0) {
                mTextClearButton.setVisibility(View.GONE);
            } else {
                mTextClearButton.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Opens the dialog pre-filled with the selected entry under the keys id, word and meaning. The
     * button is visible only on the selected row, so the selection matches the row that was
     * tapped.
     */
    private View.OnClickListener mEditButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Wordbook selectedWordbook = mAdapter.getItem(mAdapter.getSelectedPosition());
            WordbookDialogFragment wordbookDialogFragment = new WordbookDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("id", selectedWordbook.getId());
            bundle.putString("word", selectedWordbook.getWord());
            bundle.putString("meaning", selectedWordbook.getMeaning());
            wordbookDialogFragment.setArguments(bundle);
            wordbookDialogFragment.show(getSupportFragmentManager(), "wordbook");

        }
    };

    /**
     * Asks for confirmation first: only OK calls deleteWordbook, and cancel just closes the
     * dialog.
     */
    private View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            new AlertDialog.Builder(LessonMenuWordBookActivity.this)
                    .setTitle(R.string.common_check)
                    .setMessage(R.string.dialog_wordbook_sure_delete)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteWordbook();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        }
    };

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last row, footer included, is on screen. With 20 entries plus the
            // footer, totalItemCount is 21; with the first visible row at 14 and 7 rows visible,
            // the sum is 21, so page mPage + 1 is requested. Repeat calls during the load are
            // dropped by fetch.
            if (mAdapter != null && mAdapter.hasNext() && (totalItemCount == firstVisibleItem + visibleItemCount)) {
                fetch(mPage + 1, false);
            }
        }
    };

    /**
     * Holds the loaded entries plus one trailing footer row while the server reports more pages.
     * Two view types keep entry rows and the footer from being recycled into each other.
     */
    private class WordbooksAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;
        private ArrayList<Wordbook> mWordList = null;
        private boolean mHasNext;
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
         * Replacing the list clears the selection, since positions in the old list do not carry
         * over to the new one.
         */
        public void setWordList(ArrayList<Wordbook> wordList) {
            mWordList = wordList;
            mSelectedPosition = -1;
        }

        /**
         * Appending keeps the selection, because existing positions do not move.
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

        public void setSelectedPosition(int position) {
            // Toggle: tapping row 2 twice goes to 2 and then to -1, and tapping row 5 afterwards
            // selects 5.
            mSelectedPosition = mSelectedPosition == position ? -1 : position;
        }

        public int getSelectedPosition() {
            return mSelectedPosition;
        }

        public void deleteWord(int position) {
            mWordList.remove(position);
        }

        public void updateWord(int position, String word, String meaning) {
            Wordbook wordbook = mWordList.get(position);
            wordbook.setWordAndMeaning(word, meaning);
            mWordList.set(position, wordbook);
        }

        @Override
        public int getCount() {
            // One extra row for the footer while more pages exist: 20 entries with has_next gives
            // 21.
            return mWordList.size() + (mHasNext ? 1 : 0);
        }

        @Override
        public Wordbook getItem(int position) {
            // The footer position has no entry, so null is returned for it.
            if (position >= mWordList.size()) {
                return null;
            }
            return mWordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // -1 marks the footer position, which getItemViewType uses to choose the footer type.
            if (position >= mWordList.size()) {
                return -1;
            }
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is an entry row and type 1 the footer; both values must stay below
            // getViewTypeCount.
            if (getItemId(position) != -1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Footer rows return before getItem, which would give null for them.
            if (getItemViewType(position) == 1) {
                return getFooterView(convertView, parent);
            }

            final Wordbook wordbook = getItem(position);
            ViewHolder mViewHolder;
            // New rows get the shared edit and delete listeners once; recycled rows reuse the
            // holder stored as the tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_wordbook, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.wordTextView = convertView.findViewById(R.id.wordbook_text_word);
                mViewHolder.meaningTextView = convertView.findViewById(R.id.wordbook_text_meaning);
                mViewHolder.editButton = convertView.findViewById(R.id.wordbook_button_edit);
                mViewHolder.deleteButton = convertView.findViewById(R.id.wordbook_button_delete);
                mViewHolder.editButton.setOnClickListener(mEditButtonListener);
                mViewHolder.deleteButton.setOnClickListener(mDeleteButtonListener);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            mViewHolder.wordTextView.setText(wordbook.getWord());
            mViewHolder.meaningTextView.setText(wordbook.getMeaning());

            // Both branches set visibility because a recycled view keeps the button state from the
            // row it last showed.
            if (mSelectedPosition == position) {
                mViewHolder.editButton.setVisibility(View.VISIBLE);
                mViewHolder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.editButton.setVisibility(View.GONE);
                mViewHolder.deleteButton.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * The footer is a plain loading row with no data, so a recycled footer view is returned as
         * it is.
         */
        public View getFooterView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_loading, parent, false);
            }

            return convertView;
        }

    }

    /**
     * Caches a row's child views so getView does not look them up again when a row is recycled.
     */
    private static class ViewHolder {
        TextView wordTextView;
        TextView meaningTextView;
        View editButton;
        View deleteButton;
    }
}
