/*
 * Lets the user choose with a switch whether a substitute teacher is allowed, starting from the
 * is_allowed argument or true. The next button passes the reservation id and the switch state to
 * the Callback set through setCallback. It then steps back one screen through the main activity
 * callback; when hosted by an activity other than MainActivity, it sets RESULT_OK and finishes
 * that activity instead.
 */
package com.alnotra.alnotra.Fragment.Reservation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.R;

public class ReservationSubstituteTeacherFragment extends CustomFragment {

	SwitchCompat mSwitch;
	View mNextButton;
	ReservationDataManager mReservationDataManager;
	/**
	 * Marks the absence of a reservation id; createArguments omits the key for it, and initViews
	 * falls back to it.
	 */
	public static final int RESERVATION_ID_NONE = 0;
	int mReservationId;
	boolean mIsAllowed;

	Callback mCallback;

	public static Bundle createArguments(int reservationId, boolean isAllowed) {
		Bundle bundle = new Bundle();
		if (reservationId != RESERVATION_ID_NONE) {
			bundle.putInt("reservation_id", reservationId);
		}
		bundle.putBoolean("is_allowed", isAllowed);
		return bundle;
	}

	@Override
	protected View initViews(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_reservation_substitute_teacher, container, false);
		mSwitch = v.findViewById(R.id.reservation_switch_substitute);
		mNextButton = v.findViewById(R.id.reservation_substitute_button_next);
		mReservationDataManager = ReservationDataManager.getInstance();
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a registered callback the choice is not reported, though navigation
				// still happens.
				if (mCallback != null) {
					mCallback.setSubstituteTeachers(mReservationId, mSwitch.isChecked());
				}
				if (mMainActivityCallback != null) {
					mMainActivityCallback.backFragment(1, true);
				} else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
				    // ActivityからFragmentを立ち上げた場合
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
			}
		});

		// Defaults used when arguments are absent: no reservation id, and substitute allowed.
		mReservationId = RESERVATION_ID_NONE;
		mIsAllowed = true;

		// get data
		Bundle args = getArguments();
		if (args != null) {
			mReservationId = args.getInt("reservation_id", RESERVATION_ID_NONE);
			mIsAllowed = args.getBoolean("is_allowed", true);
		}

		mSwitch.setChecked(mIsAllowed);
		return v;
	}

	@Override
	protected void initActionBar(ViewGroup v) {
		super.initActionBar(v);
		if (v != null) {
			mActionBarTitleView.setText(R.string.activity_title_reservation_substitute);
		}
	}

	@Override
	public boolean onPushBackKey() {
		if (mMainActivityCallback != null) {
			// Back steps 2 screens when there is no reservation id and 1 otherwise; for example,
			// id 0 passes 2 and id 15 passes 1.
			mMainActivityCallback.backFragment(RESERVATION_ID_NONE == mReservationId ? 2 : 1 , true);
		}
		return true;
	}

	/**
	 * Receives the reservation id, possibly RESERVATION_ID_NONE, and the switch state when the
	 * next button is pressed.
	 */
	public interface Callback {
		void setSubstituteTeachers(int reservationId, boolean isAllowed);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}
}
