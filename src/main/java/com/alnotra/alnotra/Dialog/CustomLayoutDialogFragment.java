/*
 * Shows an AlertDialog whose layout, title and up to three buttons come from resource ids in the
 * arguments, usually built through createTutorialDialog, which also stores the click listener
 * shared by all buttons. When the layout holds the free-reservation text view, its text is filled
 * from PriceDataManager's price list, and prices are fetched first if the entry under key 500 is
 * missing.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.PriceDataManager;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

public class CustomLayoutDialogFragment extends DialogFragment {
    public static final String ARGS_LAYOUT_RESOURCE_ID = "args_layout_res_id";
    public static final String ARGS_LAYOUT_TITLE = "args_title";
    public static final String ARGS_LAYOUT_POSITIVE_BUTTON = "args_positive";
    public static final String ARGS_LAYOUT_NEGATIVE_BUTTON = "args_negative";
    public static final String ARGS_LAYOUT_NEUTRAL_BUTTON = "args_neutral";

    /**
     * One listener serves every button; it tells them apart by the which argument of
     * DialogInterface.OnClickListener.onClick.
     */
    private DialogInterface.OnClickListener mListener;
    private Dialog mDialog;
    TextView mFreeReservationTextView;

    public CustomLayoutDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A value of 0 means the resource was not given, and for buttons that leaves the button
        // out.
        int layoutResId = 0;
        int titleResId = 0;
        int positiveButtonResId = 0;
        int negativeButtonResId = 0;
        int neutralButtonResId = 0;
        if (getArguments() != null) {
            layoutResId = getArguments().getInt(ARGS_LAYOUT_RESOURCE_ID, 0);
            titleResId = getArguments().getInt(ARGS_LAYOUT_TITLE, 0);
            positiveButtonResId = getArguments().getInt(ARGS_LAYOUT_POSITIVE_BUTTON, 0);
            negativeButtonResId = getArguments().getInt(ARGS_LAYOUT_NEGATIVE_BUTTON, 0);
            neutralButtonResId = getArguments().getInt(ARGS_LAYOUT_NEUTRAL_BUTTON, 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(layoutResId, null);

        // Only layouts that contain this view get the price text; for other layouts findViewById
        // returns null and no prices are loaded.
        mFreeReservationTextView = view.findViewById(R.id.tutorial_reservation_textView_free);
        if (mFreeReservationTextView != null) {
            showCoinData();
        }

        builder.setView(view);
        builder.setTitle(titleResId);
        // Each button gets mListener as it stands at this moment, so setOnClickListener has to run
        // before the dialog is created.
        if (neutralButtonResId != 0) {
            builder.setNeutralButton(neutralButtonResId, mListener);
        }
        if (negativeButtonResId != 0) {
            builder.setNegativeButton(negativeButtonResId, mListener);
        }
        if (positiveButtonResId != 0) {
            builder.setPositiveButton(positiveButtonResId, mListener);
        }

        mDialog = builder.create();

        return mDialog;
    }

    /**
     * Formats the value under key 500 into dialog_tutorial_reservation_message4. If the list or
     * that entry is missing, the text is cleared and prices are fetched, and on success the method
     * runs again, which takes the formatting branch once the entry is there.
     */
    private void showCoinData() {
        SparseArray<String> priceList = PriceDataManager.getInstance().getPriceList();
        if (priceList == null || priceList.get(500, null) == null) {
            mFreeReservationTextView.setText("");
            final NetworkHelper helper = new NetworkHelper(getActivity());
            PriceDataManager.getInstance().fetchPriceData(helper, new DataManagerCallback() {
                @Override
                public void finish() {
                    // isAdded keeps getString from running after the fragment has been detached,
                    // where it would throw.
                    if (isAdded()) {
                        showCoinData();
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    mFreeReservationTextView.setText("");
                }
            });
        } else {
            mFreeReservationTextView.setText(getString(R.string.dialog_tutorial_reservation_message4, PriceDataManager.getInstance().getPriceList().get(500)));
        }
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Stores the five resource ids as fragment arguments and sets the listener directly on the
     * instance. Pass 0 for a button to leave it out.
     */
    public static CustomLayoutDialogFragment createTutorialDialog(int layoutResId, int titleResId,
                                                                  int positiveButtonResId,
                                                                  int negativeButtonResId,
                                                                  int neutralButtonResId,
                                                                  DialogInterface.OnClickListener listener) {
        Bundle args = new Bundle();
        args.putInt(CustomLayoutDialogFragment.ARGS_LAYOUT_RESOURCE_ID, layoutResId);
        args.putInt(CustomLayoutDialogFragment.ARGS_LAYOUT_TITLE, titleResId);
        args.putInt(CustomLayoutDialogFragment.ARGS_LAYOUT_POSITIVE_BUTTON, positiveButtonResId);
        args.putInt(CustomLayoutDialogFragment.ARGS_LAYOUT_NEGATIVE_BUTTON, negativeButtonResId);
        args.putInt(CustomLayoutDialogFragment.ARGS_LAYOUT_NEUTRAL_BUTTON, neutralButtonResId);

        CustomLayoutDialogFragment fragment = new CustomLayoutDialogFragment();
        fragment.setArguments(args);
        fragment.setOnClickListener(listener);
        return fragment;
    }
}
