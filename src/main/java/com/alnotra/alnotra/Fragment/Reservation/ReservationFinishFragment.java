/*
 * Shows the finished-reservation screen using the reservation held in the shared
 * ReservationDataManager, plus a coin or purchase amount passed in the arguments. initViews binds
 * the views. It fills the coin or purchase section through showCoinData and the teacher, date and
 * textbook row through showReservationData. It also offers buttons to help pages, a calendar app,
 * the reservation list, coin or payment history, and reserving again. Each button click first
 * calls setCloseReservationFlag, so when the user later comes back here, onResume fades the
 * background and calls closeReservation. The back key calls closeReservation directly, with
 * animation.
 */
package com.alnotra.alnotra.Fragment.Reservation;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.PriceDataManager;
import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.TeacherList.ReservationListFragment;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.List;

// 予約【完了画面】
public class ReservationFinishFragment extends CustomFragment {

	private TextView mCoinOrPurchaseView;
	private TextView mCoinTextView;
	private TextView mPurchaseTextView;
	private ImageView mTeacherImageView;
	private TextView mTeacherNameView;
	private TextView mLessonDateView;
	private TextView mLessonIdView;
	private ImageView mTextBookImageView;
	private TextView mTextBookView;
	private TextView mReservationDetail;
	private View mHowToLessonButton;
	private View mGoogleCalenderButton;
	private View mReservationListButton;
	private View mCoinHistoryButton;
	private View mPaymentHistoryButton;
	private View mReservationAgainButton;
	private View mSatusapuBtnContainer;
	private View mSatusapuBtn;

	/**
	 * Set by setCloseReservationFlag on any handled button click and read in onResume; once true,
	 * coming back to this screen closes it instead of showing it again.
	 */
	private boolean mCloseReservationFlag = false;

	private ReservationDataManager mReservationDataManager;

	/**
	 * The keys written here must match the ones read in initViews; a purchase greater than zero
	 * makes the screen show the purchase instead of the coin amount.
	 */
	public static Bundle createArguments(int coin, int purchase) {
		Bundle bundle = new Bundle();
		bundle.putInt("coin", coin);
		bundle.putInt("purchased_coins", purchase);
		return bundle;
	}

	@Override
	protected View initViews(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_reservation_finish, container, false);

		mReservationDataManager = ReservationDataManager.getInstance();
		// With no reservation date there is nothing to show, so the screen closes at once and the
		// view is returned without bindings or listeners; mCloseReservationFlag is still false, so
		// onResume touches none of the unbound fields.
		if (mReservationDataManager.getDate() == null) {
			closeReservation(false);
			return v;
		}

		mCoinOrPurchaseView = v.findViewById(R.id.reservation_finish_textView_coin_or_purchase);
		mCoinTextView = v.findViewById(R.id.reservation_finish_textView_coin);
		mPurchaseTextView = v.findViewById(R.id.reservation_finish_textView_purchase);

		mTeacherImageView = v.findViewById(R.id.teacherRow_image_teacherImage);
		mTeacherNameView = v.findViewById(R.id.teacherRow_text_teacherName);
		mLessonDateView = v.findViewById(R.id.teacherRow_text_lessonDate);
		mLessonIdView = v.findViewById(R.id.teacherRow_text_lessonId);
		mTextBookImageView = v.findViewById(R.id.teacherRow_image_textbook);
		mTextBookView = v.findViewById(R.id.teacherRow_text_textBookName);
		mReservationDetail = v.findViewById(R.id.reservation_finish_textView_details);

		mHowToLessonButton = v.findViewById(R.id.reservation_finish_button_how_to_lesson);
		mGoogleCalenderButton = v.findViewById(R.id.reservation_finish_button_google_calendar);
		mReservationListButton = v.findViewById(R.id.reservation_finish_button_reservation_list);
		mCoinHistoryButton = v.findViewById(R.id.reservation_finish_button_coin_history);
		mPaymentHistoryButton = v.findViewById(R.id.reservation_finish_button_payment_history);
		mReservationAgainButton = v.findViewById(R.id.reservation_finish_button_reserve_again);
		mSatusapuBtnContainer = v.findViewById(R.id.satusapu_btn_container);
		mSatusapuBtn = v.findViewById(R.id.satusapu_btn);

		// get data
		Bundle args = getArguments();
		// Without arguments the coin section keeps its layout defaults; missing keys default to 0,
		// which selects the coin branch with a count of 0.
		if (args != null) {
			int purchase = args.getInt("purchased_coins", 0);
			showCoinData(args.getInt("coin", 0), purchase);
		}

		// set event listener.
		mHowToLessonButton.setOnClickListener(mOnClickListener);
		mGoogleCalenderButton.setOnClickListener(mOnClickListener);
		mReservationListButton.setOnClickListener(mOnClickListener);
		mCoinHistoryButton.setOnClickListener(mOnClickListener);
		mPaymentHistoryButton.setOnClickListener(mOnClickListener);
		mReservationAgainButton.setOnClickListener(mOnClickListener);

		//Googleカレンダーの追加
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);

		// The intent is built here only to test whether some app can handle a calendar insert; the
		// click handler builds the same intent again when the button is pressed.
		intent.putExtra(CalendarContract.Events.TITLE, getString(R.string.schedule_title));
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, AppDateUtils.getAppTimezoneDate(mReservationDataManager.getDate()).getTime());
		// The event ends 26 minutes after it starts: 26*60*1000 = 1,560,000 milliseconds are added
		// to the start time converted to the app time zone.
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, AppDateUtils.getAppTimezoneDate(mReservationDataManager.getDate()).getTime() + 26*60*1000);
		// The description stays empty when the teacher is null, or when a non-counselor
		// reservation has no textbook.
		String description = "";
		if(mReservationDataManager.getTeacher() != null && mReservationDataManager.getTeacher().isCounselor()) {
			description = getString(R.string.schedule_message, getString(R.string.counselor_name), getString(R.string.dialog_reservation_confirm_message_textbook_counseling));
		} else if (mReservationDataManager.getTeacher() != null && mReservationDataManager.getTextBook() != null){
			description = getString(R.string.schedule_message, mReservationDataManager.getTeacher().getName(), mReservationDataManager.getTextBook().getTitle());
		}
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT);
		intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);

		// When no installed activity resolves the insert intent, the calendar button is removed
		// from the layout entirely.
		if (!checkImplicitIntent(intent)) {
			mGoogleCalenderButton.setVisibility(View.GONE);
		}

		showReservationData();
		// This runs after showCoinData, so for these users it overrides the history-button
		// visibility chosen there. The satusapu container and the details text take the place of
		// the history and reserve-again buttons.
		if (UserDataManager.getInstance().isSapuriUser()) {
			mCoinHistoryButton.setVisibility(View.GONE);
			mPaymentHistoryButton.setVisibility(View.GONE);
			mReservationAgainButton.setVisibility(View.GONE);
			mSatusapuBtnContainer.setVisibility(View.VISIBLE);
			mReservationDetail.setVisibility(View.VISIBLE);
			mSatusapuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skips navigation when the fragment is no longer attached to a context.
					if (getContext() != null) {
						WebFragment fragment = new WebFragment();
						Bundle args = WebFragment.createUrlArguments("https://go.onelink.me/9WXH/168c3d3f");
						fragment.setArguments(args);
						showFragment(fragment, v, false);
					}
				}
			});
		}
		return v;
	}

	@Override
	protected void initActionBar(ViewGroup v) {
		super.initActionBar(v);
		// The title is set only when an action bar view is given.
		if (v != null) {
			mActionBarTitleView.setText(R.string.dialog_finish_reserved_title);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();

		// check background animation for closing configuration.
		if (mCloseReservationFlag) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mRootContainerView.setVisibility(View.GONE);
					closeReservation(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			// When there is no background view the animation never starts, so the end listener and
			// closeReservation do not run.
			if (null != mAnimateBackground) {
				mAnimateBackground.startAnimation(animation);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// Event listeners
	// ------------------------------------------------------------------------------------------------------------------------
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores clicks while detached, before the close flag is set, so a click that cannot
			// navigate changes nothing.
			if (null == getActivity()) {
				return;
			}

			// Set before navigating for every button, including the calendar one that opens
			// another app, so returning here closes this screen.
			setCloseReservationFlag();

			switch (v.getId()) {
				case R.id.reservation_finish_button_how_to_lesson: {
					// レッスン予約の使い方へ。
					WebFragment fragment = new WebFragment();
					Bundle args = WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/usage/lesson_reservation");
					fragment.setArguments(args);
					showFragment(fragment, v, false);
				} break;
				case R.id.reservation_finish_button_google_calendar: {
					//Googleカレンダーの追加
					Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);

					intent.putExtra(CalendarContract.Events.TITLE, getString(R.string.schedule_title));
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, AppDateUtils.getAppTimezoneDate(mReservationDataManager.getDate()).getTime());
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, AppDateUtils.getAppTimezoneDate(mReservationDataManager.getDate()).getTime() + 26*60*1000);
					String description = "";
					if(mReservationDataManager.getTeacher() != null && mReservationDataManager.getTeacher().isCounselor()) {
						description = getString(R.string.schedule_message, getString(R.string.counselor_name), getString(R.string.dialog_reservation_confirm_message_textbook_counseling));
					} else if (mReservationDataManager.getTeacher() != null && mReservationDataManager.getTextBook() != null){
						description = getString(R.string.schedule_message, mReservationDataManager.getTeacher().getName(), mReservationDataManager.getTextBook().getTitle());
					}
					intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
					intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT);
					intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
					// This check comes after the intent is built; if the activity is finishing, no
					// calendar app is opened and no dialog is shown, though the close flag is
					// already set.
					if(getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					// If no app handles the intent at click time, the network error dialog is
					// shown instead of opening the calendar.
					if(AppUtils.hasIntent(getActivity(), intent)) {
						startActivity(intent);
					} else {
						DialogUtils.showNetworkErrorDialog(getActivity());
					}
				} break;
				case R.id.reservation_finish_button_reservation_list: {
					// 予約一覧へ。
					ReservationListFragment fragment = new ReservationListFragment();
					showFragment(fragment, v, false);
				} break;
				case R.id.reservation_finish_button_coin_history: {
					// コイン履歴へ。
					WebFragment fragment = new WebFragment();
					Bundle args = WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/point");
					fragment.setArguments(args);
					showFragment(fragment, v, false);
				} break;
				case R.id.reservation_finish_button_payment_history: {
					// 購入履歴へ。
					WebFragment fragment = new WebFragment();
					Bundle args = WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/payment_history");
					fragment.setArguments(args);
					showFragment(fragment, v, false);
				} break;
				case R.id.reservation_finish_button_reserve_again: {
					// Without an activity callback this click only sets the close flag.
					if (mMainActivityCallback != null) {
						// レッスン予約へ。
						mMainActivityCallback.backFragment(2, true);
					}
				} break;
			}
		}
	};

	// ------------------------------------------------------------------------------------------------------------------------
	// User events
	// ------------------------------------------------------------------------------------------------------------------------
	private void showCoinData(int coin, final int purchase) {
		// A purchase above zero wins over the coin count. For coin 3 and purchase 1, the purchase
		// label, the purchase text and the payment history button are shown, while the coin text
		// and coin history are hidden.
		if (0 < purchase) {
			// 課金
			if (PriceDataManager.getInstance().getPriceList() == null && getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
				PriceDataManager.getInstance().fetchPriceData(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
					@Override
					public void finish() {
						// Looks up the purchased amount in the freshly fetched price list, keyed
						// by the purchase value.
						mPurchaseTextView.setText(PriceDataManager.getInstance().getPriceList().get(purchase));
					}

					@Override
					public void error(String title, String errorMessage) {
						mPurchaseTextView.setText(R.string.common_error);
					}
				});
			} else {
				// Reached when the price list is already cached, or when no activity or network
				// helper is available to fetch it.
				mPurchaseTextView.setText(PriceDataManager.getInstance().getPriceList().get(purchase));
			}

			mCoinOrPurchaseView.setText(R.string.reservation_finish_purchase);
			mCoinTextView.setVisibility(View.GONE); // コインは非表示。
			mPurchaseTextView.setVisibility(View.VISIBLE); // 購入を表示。
			mCoinHistoryButton.setVisibility(View.GONE); // コイン履歴非表示。
			mPaymentHistoryButton.setVisibility(View.VISIBLE); // 購入履歴表示。

		} else {
			// コイン
			mCoinOrPurchaseView.setText(R.string.reservation_finish_coin);
			// Shows the coin count through the common integer format string.
			mCoinTextView.setText(getString(R.string.common_number_int, coin));
			mPurchaseTextView.setVisibility(View.GONE); // 購入を非表示。
			mCoinTextView.setVisibility(View.VISIBLE); // コインは表示。
			mCoinHistoryButton.setVisibility(View.VISIBLE); // コイン履歴表示。
			mPaymentHistoryButton.setVisibility(View.GONE); // 購入履歴非表示。
		}
	}

	private void showReservationData() {
		// Leaves the row untouched while detached, since image loading needs the activity.
		if (getActivity() == null) {
			return;
		}

		String dateStr;

		// Counselor reservations show fixed counselor and counseling texts instead of the
		// teacher's name and textbook. They use the teacher icon for both images, and the second
		// load gets 2 dip converted to pixels and the no-image textbook drawable.
		if (mReservationDataManager.getTeacher() != null && mReservationDataManager.getTeacher().isCounselor()) {
			mTeacherNameView.setText(R.string.counselor_name);
			mTextBookView.setText(R.string.dialog_reservation_confirm_message_textbook_counseling);

			if (mReservationDataManager.getDate() != null) {
				dateStr = AppDateUtils.getStringFromDate(mReservationDataManager.getDate(), AppDateUtils.FORMAT_ID_YMDEHM);
				mLessonDateView.setText(dateStr);
			}

			NetworkHelper.loadCacheableImage(getActivity(), mReservationDataManager.getTeacher().getIconImageUrl(), mTeacherImageView);
			NetworkHelper.loadCacheableImage(getActivity(), mReservationDataManager.getTeacher().getIconImageUrl(),
											 mTextBookImageView, (int)ScreenUtils.dipToPixel(getActivity(), 2), R.drawable.img_no_image_textbook);
		} else {
			if (mReservationDataManager.getTeacher() != null) {
				mTeacherNameView.setText(mReservationDataManager.getTeacher().getName());
				NetworkHelper.loadCacheableImage(getActivity(), mReservationDataManager.getTeacher().getIconImageUrl(), mTeacherImageView);
			}

			if (mReservationDataManager.getDate() != null) {
				dateStr = AppDateUtils.getStringFromDate(mReservationDataManager.getDate(), AppDateUtils.FORMAT_ID_YMDEHM);
				mLessonDateView.setText(dateStr);
			}

			if (mReservationDataManager.getTextBook() != null) {
				// The textbook text combines the category name and the title through a two-line
				// format string.
				mTextBookView.setText(getString(R.string.common_text_2lines, mReservationDataManager.getTextBook().getCategoryName(), mReservationDataManager.getTextBook().getTitle()));

				String imageUrl = mReservationDataManager.getTextBook().getIconImageUrl();
				// Each fallback runs only while the URL is still null or empty, so a textbook icon
				// found by connect id skips the category lookup.
				if (imageUrl == null || imageUrl.equals("")) {
					// アイコンが未指定の場合、教材一覧を検索してアイコンを設定する。
					TextBook textBook = TextBookDataManager.getInstance().getTextBookFromId(mReservationDataManager.getTextBook().getConnectId());
					if (textBook != null) {
						imageUrl = textBook.getIconImageUrl();
					}
				}
				if (imageUrl == null || imageUrl.equals("")) {
					// それでも未指定の場合、教材カテゴリを検索してアイコンを設定する。
					TextBookCategory textBookCategory = TextBookDataManager.getInstance().getTextBookCategoryFromId(mReservationDataManager.getTextBook().getCategoryId());
					if (textBookCategory != null) {
						imageUrl = textBookCategory.getIconImageUrl();
					}
				}
				// Loads the resolved URL, which may still be null or empty after both lookups,
				// together with the no-image textbook drawable.
				NetworkHelper.loadCacheableImage(getActivity(), imageUrl, mTextBookImageView, (int)ScreenUtils.dipToPixel(getActivity(), 2), R.drawable.img_no_image_textbook);
			}
		}
	}

	/**
	 * Prepares the screen for closing: it shows the animated background and root container and
	 * hides the transition image and shadow, so onResume can fade them out later.
	 */
	private void setCloseReservationFlag() {
		// ダイアログを閉じるアニメーションを事前に設定
		if (null != mAnimateBackground) {
			mAnimateBackground.setVisibility(View.VISIBLE);
		}
		mCloseReservationFlag = true;
		mRootContainerView.setVisibility(View.VISIBLE);
		mTransitionItemImageView.setVisibility(View.GONE);
		mShadowView.setVisibility(View.GONE);
		AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit).setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mRootContainerView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Counselor reservations pass 4 to backFragment and all others pass 3. A null data manager or
	 * teacher takes the 3 case, and nothing happens without an activity callback.
	 */
	private void closeReservation(boolean animated) {
		if (mMainActivityCallback != null) {
			// カウンセリングの場合は戻る画面数が異なる。
			if (mReservationDataManager != null && mReservationDataManager.getTeacher() != null && mReservationDataManager.getTeacher().isCounselor()) {
				mMainActivityCallback.backFragment(4, animated);
			} else {
				mMainActivityCallback.backFragment(3, animated);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// Activity events
	// ------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onPushBackKey() {
		// The back key closes the reservation flow with animation and always reports the key as
		// handled.
		closeReservation(true);
		return true;
	}


	/**
	 * Intentに対応するアプリがあるかどうか
	 * @return 対応するアプリがあるか
	 */
	public boolean checkImplicitIntent(Intent intent) {
		// Reports no handler while detached, so initViews hides the calendar button in that case.
		if(getActivity() == null) {
			return false;
		}
		// The query uses flags 0, so no extra match flags narrow or widen the result.
		List<ResolveInfo> resolveInfoList = getActivity()
				.getPackageManager()
				.queryIntentActivities(intent, 0);
		return resolveInfoList.size() > 0;
	}
}
