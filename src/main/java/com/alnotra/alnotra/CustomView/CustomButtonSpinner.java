/*
 * Button that skips normal click handling and instead opens a bottom sheet where the user picks a
 * choice and confirms it. The list adapter is the one given to setAdapter if there is one.
 * Otherwise it is built lazily from setListItems and honours the disable settings, or it is an
 * empty adapter. Tapping a row records its position and enables confirm. Confirm runs the button
 * listener and then dismisses. Dismissal clears the list reference and the selection, so
 * getSelectedItem only has a value while the sheet is open.
 */
package com.alnotra.alnotra.CustomView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alnotra.alnotra.R;

public class CustomButtonSpinner extends AppCompatButton {

    private String[] mItems;
    private ListView listView;
    private View.OnClickListener mViewClickListener;
    private AdapterView.OnItemClickListener mItemClickListener;
    private ArrayAdapter<String> mArrayAdapter;
    private ArrayAdapter<String> mGivenAdapter;
    private BottomSheetDialog dialog;
    /**
     * -1 means no row is picked in the current sheet.
     */
    private int selectedItem = -1;
    /**
     * Stored as the confirm button's tag when the sheet opens, so the button listener can read it
     * from the view it receives.
     */
    private int mDataId;

    public CustomButtonSpinner(Context context) {
        super(context);
    }

    public CustomButtonSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButtonSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes a showing sheet when the button leaves the window, so the sheet is not left open
        // after the button is gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Skips super.performClick, so an OnClickListener set on this button itself is never called;
     * every click only opens the sheet.
     */
    @Override
    public boolean performClick() {
        showDialog(getContext());
        return true;
    }

    public void setListItems(String[] strArray) {
        mItems = strArray;
    }

    /**
     * Kept in two fields. mArrayAdapter is the adapter in use, and mGivenAdapter survives
     * dismissal and is restored into mArrayAdapter on dismiss.
     */
    public void setAdapter(ArrayAdapter arrayAdapter) {
        mArrayAdapter = mGivenAdapter = arrayAdapter;
    }

    /**
     * Returns the cached adapter if there is one. Otherwise it builds one from mItems with the
     * custom row layout, or an empty simple list adapter when no items were given, and caches
     * whichever it made.
     */
    private ArrayAdapter<String> getAdapter(Context context) {
        if (mArrayAdapter != null) return mArrayAdapter;
        if (mItems != null) {
            return mArrayAdapter = new ArrayAdapter<String>(context, R.layout.custom_spinner_item, android.R.id.text1, mItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (!isEnabled(position)) {
                        view.setEnabled(false);
                    } else {
                        view.setEnabled(true);
                    }
                    return view;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Reads the disable fields on every call, so later calls to setDisabledItems
                    // or setDisableAll take effect at the next redraw. With mDisableItems set to
                    // {1, 3}, rows 1 and 3 return false.
                    if (mDisableAll) {
                        return false;
                    }
                    if (mDisableItems != null) {
                        for (int disabledItemPos : mDisableItems) {
                            if (position == disabledItemPos) {
                                return false;
                            }
                        }
                    }
                    return true;
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return !mDisableAll;
                }
            };
        } else {
            return mArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        }
    }

    public void showDialog(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new BottomSheetDialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // An adapter given to setAdapter is kept; otherwise a later showing rebuilds from
                // mItems.
                mArrayAdapter = mGivenAdapter;
                listView = null;
                selectedItem = -1;
            }
        });
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_select, null);
        dialog.setContentView(view);
        listView = dialog.findViewById(R.id.listView);
        final Button buttonConfirm = dialog.findViewById(R.id.button_decide);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        if (listView != null) {
            listView.setAdapter(getAdapter(context));
            listView.setDivider(null);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    view.setSelected(true);
                    // Records the tapped row when it differs from the current pick and enables
                    // confirm. The outer listener is forwarded every tap, repeated or not.
                    if (selectedItem == -1 || selectedItem != position) {
                        selectedItem = position;
                        if (buttonConfirm != null) {
                            buttonConfirm.setEnabled(true);
                        }
                    }

                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(parent, view, position, id);
                    }
                }
            });
        }
        if (buttonConfirm != null) {
            // Confirm stays disabled until a row is tapped.
            if (selectedItem == -1) {
                buttonConfirm.setEnabled(false);
            }
            buttonConfirm.setTag(getDataId());
            buttonConfirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button listener runs before dismiss, while listView and selectedItem are
                    // still set, so it can call getSelectedItem.
                    if (mViewClickListener != null) {
                        mViewClickListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    public void setListViewItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setButtonClickListener(OnClickListener listener) {
        mViewClickListener = listener;
    }

    /**
     * Reads through the list view, not the adapter. Returns null once the sheet has been dismissed
     * or when nothing is picked.
     */
    public Object getSelectedItem() {
        if (listView == null || selectedItem == -1) return null;
        return listView.getItemAtPosition(selectedItem);
    }

    public void setDataId(int id) {
        mDataId = id;
    }

    public int getDataId() {
        return mDataId;
    }

    public Dialog getDialog() {
        return dialog;
    }

    private int[] mDisableItems;

    public void setDisabledItems(int[] itemPos) {
        mDisableItems = itemPos;
    }

    /**
     * Needs the sheet to be open, because listView is null otherwise. If rows 4 to 9 are on screen
     * (first visible 4, six children), position 7 returns child 3. An off-screen position gets a
     * new view from the adapter that is not attached to the list.
     */
    public View getViewByPosition(int pos) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private int getListViewItemPosition(int originalPos) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (originalPos < firstListItemPosition || originalPos > lastListItemPosition) {
            return originalPos;
        } else {
            return originalPos - firstListItemPosition;
        }
    }

    private boolean mDisableAll = false;
    public void setDisableAll(boolean disable) {
        mDisableAll = disable;
    }

    /**
     * Clears both disable settings, so the next sheet, or the next redraw of the open one, shows
     * every row enabled.
     */
    public void reset() {
        mDisableAll = false;
        mDisableItems = null;
    }
}
