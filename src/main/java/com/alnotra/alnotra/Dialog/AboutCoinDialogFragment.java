/*
 * Shows a dialog with coin price details taken from the shared price list. When that list has too
 * few entries, it loads the list first and fills the two text views once it arrives.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.app.Dialog;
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

public class AboutCoinDialogFragment extends DialogFragment {

	TextView mCoinTextView;
	TextView mReservationTextView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_about_coin, null);

		mCoinTextView = view.findViewById(R.id.about_coin_textView_price);
		mReservationTextView = view.findViewById(R.id.about_coin_textView_reservation);

		// Runs before the view is attached to the dialog. The text views are already found, so it
		// can set the prices or a loading message directly.
		showCoinData();

		builder.setView(view);
		builder.setTitle(null);   // ダイアログのタイトル

		builder.setPositiveButton(R.string.common_ok,null);

		return builder.create();
	}

	private void showCoinData() {
		SparseArray priceList = PriceDataManager.getInstance().getPriceList();

		// A list with one entry or none counts as not loaded, because the display needs at least
		// index 1.
		if (priceList == null || priceList.size() <= 1) {
			mCoinTextView.setText(R.string.dialog_loading);
			mReservationTextView.setText(R.string.dialog_loading);
			NetworkHelper helper = new NetworkHelper(getActivity());
			PriceDataManager.getInstance().fetchPriceData(helper, new DataManagerCallback() {
				@Override
				public void finish() {
					// The reply may arrive after the dialog has closed, so isAdded guards
					// getString and the views. Calling showCoinData again takes the else branch if
					// the list now has two or more entries.
					if (isAdded()) {
						showCoinData();
					}
				}

				@Override
				public void error(String message, String errorMessage) {
					if (!isAdded()) {
						return;
					}
					mCoinTextView.setText(getString(R.string.dialog_about_coin_detail_2, "error", "error", 0, 0));
					mReservationTextView.setText(getString(R.string.dialog_about_coin_reservation_message, "error"));
				}
			});

		} else {
			// Index 0 is skipped. SparseArray keys are sorted ascending, so with keys 0, 100 and
			// 500, startCoin is 100 and endCoin is 500, and their matching values are shown beside
			// them.
			int startCoin = priceList.keyAt(1);
			int endCoin  = priceList.keyAt(priceList.size()-1);
			mCoinTextView.setText(getString(R.string.dialog_about_coin_detail_2, priceList.get(startCoin),priceList.get(endCoin),startCoin,endCoin));
			mReservationTextView.setText(getString(R.string.dialog_about_coin_reservation_message, priceList.get(startCoin)));
		}

	}
}
