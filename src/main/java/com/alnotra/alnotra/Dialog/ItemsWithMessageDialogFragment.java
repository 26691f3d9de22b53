/*
 * Shows an alert with a title, a message and a vertical list of buttons, one per string item. Each
 * button stores its index as a tag, and a shared click handler forwards that index to the
 * DialogInterface.OnClickListener before dismissing. A cancel index can be given so that
 * cancelling the dialog is reported to the same listener as a click on that index.
 */
package com.alnotra.alnotra.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;

import java.util.ArrayList;

public class ItemsWithMessageDialogFragment extends DialogFragment {

    public static final String ARGS_TITLE = "title";
    public static final String ARGS_MESSAGE = "message";
    public static final String ARGS_ITEMS = "items";
    public static final String ARGS_CANCEL_INDEX = "cancelIndex";

    private int mCancelIndex = -1;
    private String mTitle;
    private String mMessage;
    private ArrayList<String> mItems;

    private Dialog mDialog;
    private DialogInterface.OnClickListener mListener;

    /**
     * The listener is kept in a field while the other values go into the arguments bundle; pass -1
     * as cancelIndex to leave cancel unreported.
     */
    public static ItemsWithMessageDialogFragment createDialog(String title, String message, ArrayList<String> items, DialogInterface.OnClickListener listener, int cancelIndex) {
        final ItemsWithMessageDialogFragment dialog = new ItemsWithMessageDialogFragment();
        dialog.setOnClickListener(listener);
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_MESSAGE, message);
        args.putStringArrayList(ARGS_ITEMS, items);
        args.putInt(ARGS_CANCEL_INDEX, cancelIndex);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppTheme_AlertDialog);
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_items_with_message,null);
        LinearLayout listView = view.findViewById(R.id.list);

        if(getArguments()!=null){
            mTitle = getArguments().getString(ARGS_TITLE);
            mMessage = getArguments().getString(ARGS_MESSAGE);
            mItems = getArguments().getStringArrayList(ARGS_ITEMS);
            // The default of -1 means cancel is not mapped to any item.
            mCancelIndex = getArguments().getInt(ARGS_CANCEL_INDEX,-1);
        }

        // A null item list becomes empty, so the dialog shows only the title and message.
        if(mItems == null) {
            mItems = new ArrayList<>();
        }

        for(int i=0;i<mItems.size();i++){
            // Inflating with attachToRoot false keeps the layout params from listView; the button
            // is added explicitly below.
            Button temp = (Button)inflater.inflate(R.layout.view_dialog_item,listView,false);
            // The index tag is what mOnClickListener reads to identify the item.
            temp.setTag(i);
            temp.setText(mItems.get(i));
            temp.setOnClickListener(mOnClickListener);

            // Only the first button gets the separator background; the others keep the one from
            // view_dialog_item.
            if(i==0){
                temp.setBackgroundResource(R.drawable.bg_separator_top_bottom);
            }
            listView.addView(temp);
        }

        builder.setView(view);
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);

        mDialog = builder.create();

        return mDialog;
    }

    /**
     * When a listener and cancel index are set, cancelling is reported as a click on that index
     * instead of calling super. For example, with cancelIndex 2 a back press calls
     * onClick(mDialog, 2).
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        DebugLog.d("onCancel");
        if(mListener != null && mCancelIndex != -1) {
            DebugLog.d("OnCancelListener: "+mCancelIndex);
            mListener.onClick(mDialog,mCancelIndex);
        }else {
            super.onCancel(dialog);
        }
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener){
        mListener = listener;
    }

    /**
     * Reads the Integer tag and, when it is valid, notifies the listener and then dismisses.
     * Tapping the third button gives tag 2, so the listener gets onClick(mDialog, 2).
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = -1;
            // A tag of any other type leaves index at -1, so the click is ignored and the dialog
            // stays open.
            if(v.getTag().getClass().equals(Integer.class)){
                index = (int)v.getTag();
            }
            if(index!=-1) {
                if (mListener != null) {
                    mListener.onClick(mDialog,index);
                }
                mDialog.dismiss();
            }
        }
    };
}
