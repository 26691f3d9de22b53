/*
 * Backs a dialog list where each row shows a favorites list name that the user can rename in place
 * or delete. Each row's state lives in two Boolean lists kept index-aligned with the list of
 * FavoritesList items: one marks rows in edit mode, the other marks rows that should show a
 * just-confirmed name. setCategoryNames must run before the first getView, because it creates
 * those flag lists. Click and key handlers change the flags and call notifyDataSetChanged, and the
 * next getView pass applies them. Renames and deletes go to NetworkHelper, and their results are
 * reported through Callback.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class FavoriteListEditDialogAdapter extends BaseAdapter {

    protected Activity mActivity;
    private Callback mCallback;
    private LayoutInflater mLayoutInflater = null;
    private ArrayList<FavoritesList> mCategoryFavoritesObjectList;
    /**
     * Per-row edit-mode flags, same size and order as mCategoryFavoritesObjectList; getView reads
     * them to swap the text label for the input field.
     */
    private ArrayList<Boolean> mEditFlagArray;
    private NetworkHelper mNetworkHelper;
    /**
     * Set while a delete request is pending; getView then disables the delete button on every row,
     * not just the one being deleted.
     */
    private boolean mDisableDeleteFlag = false;
    /**
     * One shared value for the last confirmed name; getView copies it into whichever row has its
     * mTempNameFlag set.
     */
    private String mTempName;
    /**
     * Per-row flags meaning "show mTempName on the next redraw", index-aligned with the data list.
     */
    private ArrayList<Boolean> mTempNameFlag;

    public FavoriteListEditDialogAdapter(Activity activity) {
        mActivity = activity;
        mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNetworkHelper = new NetworkHelper(mActivity);
    }

    public interface Callback {
        void deleteCategoryName();
        void confirmEditCategoryName();
        void confirmEditCategoryFail(String failText);
        void hideKeyboard();
        void showKeyboard();
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public int getCount() {
        if(mCategoryFavoritesObjectList == null) {
            return 0;
        } else {
            return mCategoryFavoritesObjectList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return mCategoryFavoritesObjectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids shift after a delete.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        FavoritesListCategoryHolder holder;
        View v = convertView;

        // Inflates and caches child views only for new rows; recycled views reuse the holder
        // stored in the tag.
        if (v == null) {
            holder = new FavoritesListCategoryHolder();
            v = mLayoutInflater.inflate(R.layout.favorites_teacher_list_name_category, parent, false);
            holder.mCategoryName = v.findViewById(R.id.favorite_edit_names_category_input_field);
            holder.mCategoryNameText = v.findViewById(R.id.favorite_edit_names_category_name_text);
            holder.mEditButton = v.findViewById(R.id.favorite_list_edit_category_button);
            holder.mDeleteButton = v.findViewById(R.id.favorite_list_delete_category_button);
            holder.mConfirmButton = v.findViewById(R.id.favorite_list_confirm_category_button);

            v.setTag(holder);
        } else {
            holder = (FavoritesListCategoryHolder) v.getTag();
        }

        if(mCategoryFavoritesObjectList != null) {
            holder.mCategoryNameText.setText(mCategoryFavoritesObjectList.get(position).getListName());
        }

        holder.mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only marks the row; the redraw triggered next makes the input field visible and
                // focused.
                mEditFlagArray.set(position,true);

                notifyDataSetChanged();
            }
        });

        holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Redraw before the request so every delete button is disabled while the request
                // is in flight.
                mDisableDeleteFlag = true;
                notifyDataSetChanged();

                mNetworkHelper.deleteTeacherList(mCategoryFavoritesObjectList.get(position).getId(), new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject response) {
                        if (mCallback != null) {
                            mCallback.deleteCategoryName();
                        }
                        // The item and both flag lists are removed at the same index so the three
                        // lists stay aligned. For example, deleting index 1 of three rows leaves
                        // two entries in each list.
                        if (mCategoryFavoritesObjectList != null) {
                            mCategoryFavoritesObjectList.remove(position);
                            mEditFlagArray.remove(position);
                            mTempNameFlag.remove(position);
                        }

                        // The flag is cleared and the list redrawn on success and on error alike,
                        // so the delete buttons are enabled again either way.
                        mDisableDeleteFlag = false;
                        notifyDataSetChanged();
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        mDisableDeleteFlag = false;
                        notifyDataSetChanged();
                    }
                });
            }
        });

        final FavoritesListCategoryHolder holder2 = holder;
        holder.mCategoryName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed first, so a blank or whitespace-only entry such as "  " has
                // length 0 and disables the confirm button.
                if(s.toString().trim().length() == 0) {
                    holder2.mConfirmButton.setAlpha(0.5f);
                    holder2.mConfirmButton.setEnabled(false);
                } else {
                    holder2.mConfirmButton.setAlpha(1.0f);
                    holder2.mConfirmButton.setEnabled(true);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });


        holder.mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(mCallback != null) {
                    mCallback.hideKeyboard();
                }

                // The typed name is kept in the shared field so that the redraw below can show it
                // before the server answers.
                mTempName = holder2.mCategoryName.getText().toString();

                ArrayList<String> nameList = new ArrayList<>();

                // Collects the current names so a name that matches an existing list is not shown
                // optimistically.
                for(FavoritesList favoritesList : mCategoryFavoritesObjectList) {
                    nameList.add(favoritesList.getListName());
                }

                // Leaving edit mode before the redraw hides the input field and restores the label
                // and buttons.
                mEditFlagArray.set(position, false);

                // Only a name not already in the list sets the row's temp flag. For example, with
                // names ["A","B"], typing "C" sets it, while typing "B" leaves the old label on
                // screen.
                if (!nameList.contains(mTempName)) {
                    mTempNameFlag.set(position, true);
                }
                notifyDataSetChanged();

                // The typed text is compared with the label's current text to decide whether to
                // send an update request.
                if(!holder2.mCategoryName.getText().toString().equals(holder2.mCategoryNameText.getText())) {
                    mNetworkHelper.updateTeachersList(holder2.mCategoryName.getText().toString(), mCategoryFavoritesObjectList.get(position).getId(), new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject response) {
                            if (mCallback != null) {
                                mCallback.confirmEditCategoryName();
                            }

                            // After success the temp flag is cleared. The name stays on screen
                            // only if the redraw has already written it into the label.
                            mTempNameFlag.set(position, false);
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            if (mCallback != null) {
                                // Any error is reported to the callback with the fixed "name
                                // already exists" message; the error code is not examined.
                                mCallback.confirmEditCategoryFail(mActivity.getString(R.string.favorite_menu_existing_message_list));
                            }
                        }
                    });
                }
            }
        });

        holder.mCategoryName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter is handled, so the matching key-up does not run
                // this a second time. Returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {

                    if(mCallback != null) {
                        mCallback.hideKeyboard();
                    }
                    // Enter leaves edit mode without saving; no update request is sent here.
                    mEditFlagArray.set(position, false);

                    notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });

        // The temp flag is used once and then cleared, so the confirmed name is written into the
        // label on a single redraw only.
        if (mTempNameFlag.get(position)) {
            mTempNameFlag.set(position, false);
            holder.mCategoryNameText.setText(mTempName);
            holder.mCategoryName.setText(mTempName);
        } else {
            holder.mCategoryName.setText(holder.mCategoryNameText.getText());
        }

        // Applied on every redraw, so every row's delete button follows the shared pending-delete
        // flag.
        holder.mDeleteButton.setEnabled(!mDisableDeleteFlag);

        // The input field is always reset to the label's text here, so a name written by the
        // branch above reaches the field through the label.
        holder.mCategoryName.setText(holder.mCategoryNameText.getText());
        holder.mCategoryNameText.setVisibility(mEditFlagArray.get(position) ? View.GONE: View.VISIBLE);
        holder.mCategoryName.setVisibility(mEditFlagArray.get(position) ? View.VISIBLE: View.GONE);
        // Touch focus is allowed only in edit mode, so rows that are not being edited cannot be
        // typed into.
        holder.mCategoryName.setFocusableInTouchMode(mEditFlagArray.get(position));

        // An editing row gets the cursor placed after the last character, takes focus and asks the
        // callback to show the keyboard.
        if(mEditFlagArray.get(position)) {

            holder.mCategoryName.setEnabled(mEditFlagArray.get(position));
            holder.mCategoryName.setSelection(holder.mCategoryName.getText().length());
            holder.mCategoryName.requestFocus();

            if(mCallback != null) {
                mCallback.showKeyboard();
            }
        }

        // Runs only while some row is in edit mode, and then always passes false, which makes the
        // edit button of each row drawn unclickable.
        if(mEditFlagArray.contains(true)) {
            holder.mEditButton.setClickable(!mEditFlagArray.contains(true));
        }

        // In edit mode the edit and delete buttons are hidden and the confirm button is shown;
        // otherwise the reverse.
        holder.mEditButton.setVisibility(mEditFlagArray.get(position) ? View.GONE: View.VISIBLE);
        holder.mDeleteButton.setVisibility(mEditFlagArray.get(position) ? View.GONE: View.VISIBLE);
        holder.mConfirmButton.setVisibility(mEditFlagArray.get(position) ? View.VISIBLE: View.GONE);

        return v;
    }

    private class FavoritesListCategoryHolder {
        // カテゴリ名
        TextInputEditText mCategoryName;
        TextView mCategoryNameText;
        // 編集ボタン
        ImageButton mEditButton;
        // 削除ボタン
        ImageButton mDeleteButton;
        // 確定ボタン
        ImageButton mConfirmButton;
    }

    /**
     * Resets both flag lists and replaces the data source. It must run before getView, since
     * getView reads the flag lists without a null check.
     */
    public void setCategoryNames(ArrayList<FavoritesList> favoritesObjectListArrayList) {
        mEditFlagArray = new ArrayList<>();
        mTempNameFlag = new ArrayList<>();
        mCategoryFavoritesObjectList = new ArrayList<>();

        if(favoritesObjectListArrayList != null) favoritesObjectListArrayList.remove(0);    // 先頭の要素を取り除く

        // The caller's list object is stored as-is, so its first element has already been removed
        // and later deletes change that same list.
        mCategoryFavoritesObjectList = favoritesObjectListArrayList;

        // One false flag per remaining item keeps both flag lists the same length as the data
        // list.
        for(int i = 0; i < mCategoryFavoritesObjectList.size(); i++) {
            mTempNameFlag.add(false);
            mEditFlagArray.add(false);
        }
    }
}
