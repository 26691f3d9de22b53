/*
 * Shows the confirmation screen for a lesson reservation and sends the booking request. It reads
 * the teacher, date, textbook and substitute-teacher choice from the shared ReservationDataManager
 * singleton. On each resume, checkNeedSetting first opens textbook selection if a non-counselor
 * teacher has no textbook, then defaults the substitute flag, and only then calls fetch. fetch
 * refreshes the user and leads to updateView, which loads the price list and fills in coin cost,
 * shortage and purchase text. The confirm button chooses between card registration, a company-plan
 * shortage alert, a coin-refill campaign page, or a server request, and a successful request opens
 * ReservationFinishFragment.
 */
package com.alnotra.alnotra.Fragment.Reservation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.flurry.android.FlurryAgent;
import com.alnotra.alnotra.Activity.Login.RegisterWebViewActivity;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.PriceDataManager;
import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AdjustUtils;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import org.json.JSONObject;

public class ReservationConfirmFragment extends CustomFragment {
  private ReservationDataManager mReservationDataManager;
  private User mUser;
  private TextBook mTextBook;
  private Teacher mTeacher;

  private TextView mTeacherView;
  private TextView mDateView;
  private TextView mTextBookCategoryView;
  private TextView mTextBookTitleView;
  private TextView mCampaignNameView;
  private TextView mUseCoinView;
  private TextView mAvailableCoinView;
  private TextView mPossessionCoinView;
  private TextView mPurchaseView;
  private View mLoadingView;
  private TextView mReservationButton;
  private TextView mTitle;
  private TextView mDescriptionMessage;
  private LinearLayout mPurchaseViewContainer;
  private View mSubstituteViewContainer;

  /**
   * Coin cost of this lesson, set in updateView from the teacher's price and possibly zeroed or
   * halved for the textbook; it is also used to compute the balance passed to the finish screen.
   */
  private int mRequireCoin;
  /**
   * True when the user's current coin balance covers mRequireCoin; it decides the button text, the
   * purchase row and the confirm-button branch.
   */
  private boolean mEnoughCoin;
  /**
   * True only for PREMIUM_TRIAL users who are short of coins and have not already used their one
   * refill.
   */
  private boolean canCoinRefill;
  /**
   * Derived from the user's payment method, where -1 means no card or payment method is
   * registered.
   */
  private boolean mIsCardRegistered;
  private boolean mCanReserveNoCoin;


  @Override
  protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout is inflated without attaching it, because the returned view is handed back to the
    // caller.
    View view = inflater.inflate(R.layout.fragment_reservation_confirm, container, false);

    // This singleton carries the teacher, date, textbook and counseling sheet chosen on earlier
    // screens, and the code below reads it rather than fragment arguments.
    mReservationDataManager = ReservationDataManager.getInstance();

    mTeacherView = view.findViewById(R.id.reservation_confirm_textView_teacher);
    mDateView = view.findViewById(R.id.reservation_confirm_textView_date);
    mTextBookCategoryView = view.findViewById(R.id.reservation_confirm_textView_textbook_category);
    mTextBookTitleView = view.findViewById(R.id.reservation_confirm_textView_textbook);
    mCampaignNameView = view.findViewById(R.id.reservation_confirm_textView_campaign);
    mUseCoinView = view.findViewById(R.id.reservation_confirm_textView_use_coin);
    mAvailableCoinView = view.findViewById(R.id.reservation_confirm_textView_available_coin);
    mPossessionCoinView = view.findViewById(R.id.reservation_confirm_textView_possession_coin);
    mPurchaseView = view.findViewById(R.id.reservation_confirm_textView_purchase);
    mLoadingView = view.findViewById(R.id.reservation_confirm_loading);
    mReservationButton = view.findViewById(R.id.reservation_confirm_button_ok);
    mTitle = view.findViewById(R.id.reservation_confirm_title);
    mDescriptionMessage = view.findViewById(R.id.reservation_confirm_description);
    mPurchaseViewContainer = view.findViewById(R.id.reservation_confirm_textView_purchase_container);
    View campaignContainer = view.findViewById(R.id.reservation_confirm_layout_campaign);

    // Opens the same textbook picker that checkNeedSetting opens automatically when no textbook is
    // chosen.
    view.findViewById(R.id.reservation_confirm_button_change_textbook).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startTextbookSelect();
      }
    });

    // Counseling sessions use no textbook and no campaign, so both rows are hidden for a counselor
    // teacher.
    if (mReservationDataManager.getTeacher() != null && mReservationDataManager.getTeacher().isCounselor()) {
      view.findViewById(R.id.reservation_confirm_layout_textbook).setVisibility(View.GONE);
      view.findViewById(R.id.reservation_confirm_layout_campaign).setVisibility(View.GONE);
      campaignContainer.setVisibility(View.GONE);
    }

    // For this user type the campaign row is hidden regardless of the teacher.
    if (UserDataManager.getInstance().isSapuriUser()) {
      campaignContainer.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  protected void initActionBar(ViewGroup container) {
    super.initActionBar(container);

    // The title view is only set when a container exists, since without one the action bar is not
    // built here.
    if (container != null) {
      mActionBarTitleView.setText(R.string.dialog_reservation_confirm_title);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every resume, so coming back from textbook selection or from a started activity
    // re-checks the selections and reloads the data.
    checkNeedSetting();
  }

  /**
   * Checks run in a fixed order: a missing textbook for a non-counselor teacher wins and leaves
   * the screen, a missing substitute choice is defaulted, and only when both are settled does
   * fetch run. The recursive call re-runs the checks once the substitute flag has been set.
   */
  private void checkNeedSetting() {
    if (mReservationDataManager.getTextBook() == null && mReservationDataManager.getTeacher() != null && !mReservationDataManager.getTeacher().isCounselor()) {
      mIsAnimating = false;

      startTextbookSelect();

    } else if (mReservationDataManager.isAllowSubstituteTeacher() == null) {
      mIsAnimating = false;

      // When the user never chose, substitute teachers are allowed by default.
      mReservationDataManager.setAllowSubstituteTeacher(true);

      checkNeedSetting();

    } else {
      fetch();
    }
  }

  /**
   * Builds the textbook picker for the teacher held by the data manager and shows it in place of
   * this screen; the numeric arguments are passed as they stand.
   */
  private void startTextbookSelect() {
    TextBookSelectFragment fragment = new TextBookSelectFragment();
    fragment.setDisplayType(0);
    fragment.setArguments(TextBookSelectFragment.createArguments(mReservationDataManager.getTeacher(), 3, -1));
    showFragment(fragment, false);
  }

  /**
   * Without an activity or network helper nothing is loaded and the loading view keeps its current
   * state. On success the fresh user is stored in mUser before updateView runs, because updateView
   * reads the balance, account type and payment method from it.
   */
  private void fetch() {
    if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
      return;
    }

    // The overlay stays visible until updateView fades it out; on a failed user fetch it remains
    // shown behind the error dialog.
    mLoadingView.setVisibility(View.VISIBLE);

    final UserDataManager manager = UserDataManager.getInstance();

    manager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
      @Override
      public void finish(boolean success) {
        if (success) {
          mUser = manager.getUser();
          updateView();
        } else {
          // The callback can arrive after the fragment has left its activity, so no dialog is
          // shown in that case.
          if (getActivity() == null || !isAdded()) {
	          return;
          }
          DialogUtils.showNetworkErrorDialog(getActivity());
        }
      }
    });
  }

  /**
   * Works in two passes. If the price list is not cached yet, it is fetched and updateView calls
   * itself again from the callback; only the second pass fills the views. On a price fetch error
   * only the network dialog is shown.
   */
  private void updateView() {
    if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
      return;
    }

    SparseArray<String> priceList = PriceDataManager.getInstance().getPriceList();

    if (priceList == null) {
      PriceDataManager.getInstance().fetchPriceData(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
        @Override
        public void finish() {
          updateView();
        }

        @Override
        public void error(String id, String message) {
          if (getActivity() == null) {
	          return;
          }
          DialogUtils.showNetworkErrorDialog(getActivity());
        }
      });
      return;
    }

    // Fades the loading overlay out; it is set to GONE only when the animation ends, so it stays
    // visible for the whole fade.
    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);

    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mLoadingView.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });

    mLoadingView.startAnimation(anim);

    mTextBook = mReservationDataManager.getTextBook();
    mTeacher = mReservationDataManager.getTeacher();

    // All labels, the button listener and the button text are set only when a teacher is present;
    // without one the fields keep their layout defaults and the button has no listener.
    if (mTeacher != null) {
      mRequireCoin = mTeacher.getCoin();
      // Example: a teacher costing 200 coins and a user holding 150 gives mEnoughCoin false.
      mEnoughCoin = mRequireCoin <= mUser.getCoin();
      canCoinRefill = !mEnoughCoin && !mUser.isCoinRefilled() && mUser.getAccountType() == User.AccountType.PREMIUM_TRIAL;
      mIsCardRegistered = mUser.getPaymentMethod() != -1;
      mCanReserveNoCoin = mUser.canReserveNoCoin();

      if (mTextBook != null) {
        // A textbook with category type 2 and chapter id 2 makes the lesson cost nothing, so the
        // requirement is set to 0 and treated as covered.
        if (mTextBook.getCategoryType() == 2 && mTextBook.getChapterId() == 2) {
          mRequireCoin = 0;
          mEnoughCoin = true;

        } else if (mTeacher.isCallanDiscount() && mTextBook.isCallan()) {
          // Callan lessons cost half for teachers with the Callan discount
          mRequireCoin /= 2;

          // The balance check is redone with the halved cost. Example: 200 becomes 100, so a user
          // with 150 coins now has enough; odd prices round down, so 75 becomes 37.
          mEnoughCoin = mRequireCoin <= mUser.getCoin();
        }

        mTextBookCategoryView.setText(mTextBook.getCategoryName());
        mTextBookTitleView.setText(mTextBook.getTitle());

      } else if (mTeacher.isCounselor()) {
        mTextBookCategoryView.setText(R.string.common_number_none);
        mTextBookTitleView.setText(R.string.dialog_reservation_confirm_message_textbook_counseling);
      }

      mPossessionCoinView.setText(getString(R.string.reservation_confirm_my_coin_2, mUser.getCoin()));

      // The same reservation date is formatted with two different format ids and joined into one
      // two-line string.
      mDateView.setText(getString(R.string.common_text_2lines,
              AppDateUtils.getStringFromDate(mReservationDataManager.getDate(), AppDateUtils.FORMAT_ID_YMDE),
              AppDateUtils.getStringFromDate(mReservationDataManager.getDate(), AppDateUtils.FORMAT_ID_HM)));

      if (mReservationDataManager.getTeacher() != null) {
        if (mReservationDataManager.getTeacher().isCounselor()) {
          mTeacherView.setText(R.string.counselor_name);
        } else {
          mTeacherView.setText(mReservationDataManager.getTeacher().getEnglishName());
        }
      }

      // The campaign label is left as it is only for a counselor whose cost is above zero. The
      // beginner campaign is checked before the Callan discount, so a beginner teacher never shows
      // the Callan label.
      if (!mTeacher.isCounselor() || mRequireCoin <= 0) {
        if (mTeacher.isBeginner()) {
          mCampaignNameView.setText(R.string.reservation_confirm_campaign_beginner);
          mCampaignNameView.setTextColor(getResources().getColor(R.color.common_red));

        } else if (mTeacher.isCallanDiscount() && mTextBook != null && mTextBook.isCallan()) {
          mCampaignNameView.setText(R.string.reservation_confirm_campaign_callan);
          mCampaignNameView.setTextColor(getResources().getColor(R.color.common_red));

        } else {
          mCampaignNameView.setText(R.string.common_number_none);
          mCampaignNameView.setTextColor(getResources().getColor(R.color.common_gray));
        }
      }

      mUseCoinView.setText(getString(R.string.common_number_coin, mRequireCoin));

      // When coins are short, the purchase row shows the price stored in the price list under the
      // required coin count. Example: a 100-coin lesson shows the entry at key 100.
      if (mEnoughCoin) {
        mAvailableCoinView.setText(getString(R.string.common_number_coin, mRequireCoin));
        mPurchaseView.setText(R.string.common_number_none);
        mPurchaseView.setTextColor(getResources().getColor(R.color.common_gray));

      } else {
        mAvailableCoinView.setText(R.string.reservation_confirm_shortage_coin);
        mPurchaseView.setText(priceList.get(mRequireCoin));
        mPurchaseView.setTextColor(getResources().getColor(R.color.common_red));
      }

      // The first matching branch wins. Receivable-billing users without a card go to card
      // registration (request 400). Receivable-billing users with a card who may not book without
      // coins get the company-plan alert. Refill-eligible users open the campaign page (request
      // 330). Everyone else sends the reservation request.
      mReservationButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (!mEnoughCoin && !mIsCardRegistered && mUser.isReservationAccountsReceivable()) {
            Intent intent = new Intent(getCustomActivity(), RegisterWebViewActivity.class);
            intent.putExtra("intent_url", NetworkHelper.SERVER_BASE + "/mobapp/corporate_register_card");
            startActivityForResult(intent, 400);

          } else if (!mEnoughCoin && mIsCardRegistered && mUser.isReservationAccountsReceivable() && !mCanReserveNoCoin) {
            String title = getString(R.string.dialog_shortage_coin_company_plan_title);
            String message = getString(R.string.dialog_shortage_coin_company_plan_message);

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.common_ok, null)
                    .show();

          } else if (canCoinRefill && getActivity() != null) {
            Intent intent = new Intent(getActivity(), CampaignDialogActivity.class);
            intent.putExtra("web_url", NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin_refill_complete_popup");
            startActivityForResult(intent, 330);
            // Replaces the default activity transition with a fade-in, keeping this screen
            // unchanged underneath.
            getActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);

          } else if (mTeacher.isCounselor()) {
            makeCounselingReservation();

          } else {
            makeReservation();
          }
        }
      });

      // With enough coins the button simply confirms. Otherwise the button text and description
      // depend on refill eligibility, then on card state, and the price text reuses the same
      // price-list entry as the purchase row.
      if (mEnoughCoin) {
        mDescriptionMessage.setVisibility(View.GONE);
        mReservationButton.setText(R.string.dialog_reservation_confirm_ok);

      } else {
        if (canCoinRefill) {
          mReservationButton.setText(R.string.reservation_confirm_coin_refill_ok);
          mDescriptionMessage.setText(R.string.reservation_confirm_coin_refill_message_2);

        } else {
          if (!mIsCardRegistered && mUser.isReservationAccountsReceivable()) {
            mReservationButton.setText(R.string.input_card_information);
          } else {
            mReservationButton.setText(getString(R.string.dialog_reservation_confirm_ok_purchase, priceList.get(mRequireCoin)));
          }
          mDescriptionMessage.setText(R.string.dialog_reservation_confirm_message_main_shortage_2);
        }

        mDescriptionMessage.setVisibility(View.VISIBLE);
      }

      // A refill-eligible user sees the refill title and no purchase row, since the refill
      // replaces buying coins.
      mTitle.setText(canCoinRefill ? R.string.reservation_confirm_coin_refill_title : R.string.reservation_confirm_title);

      mPurchaseViewContainer.setVisibility(canCoinRefill ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Makes sure the user has been fetched first, retrying itself after the fetch succeeds. A
   * missing user or a free or failed-settlement account is sent back, either through the
   * main-activity callback or by finishing the activity, without any request being made.
   */
  public void makeReservation() {
    if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
      return;
    }

    final UserDataManager userDataManager = UserDataManager.getInstance();

    if (!userDataManager.isFetchedUser()) {
      final Dialog progressDialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
      progressDialog.show();

      userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
        @Override
        public void finish(boolean success) {
          progressDialog.dismiss();

          if (success) {
            makeReservation();
          } else {
            if (getActivity() == null) {
	            return;
            }
            DialogUtils.showNetworkErrorDialog(getActivity());
          }
        }
      });

      return;
    }

    final User user = UserDataManager.getInstance().getUser();

    if (user == null || user.getAccountType().isFree() || user.getAccountType().isFailedSettlement()) {
      if (mMainActivityCallback != null) {
        mMainActivityCallback.backFragment(2, true);

      } else {
        getCustomActivity().finish();
      }

      return;
    }

    FlurryAgent.logEvent("MakeReservation_Start");

    final Dialog progressDialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
    progressDialog.show();

    // Sends teacher id, date, textbook, substitute flag and account-type index; the progress
    // dialog is dismissed in both callbacks.
    getCustomActivity().getNetworkHelper().requestCreateReservation(mReservationDataManager.getTeacher().getId(), mReservationDataManager.getDate(),
            mReservationDataManager.getTextBook(), mReservationDataManager.isAllowSubstituteTeacher(), user.getAccountType().getIndex(),
            new NetworkHelper.NetworkCallback() {
              @Override
              public void finish(JSONObject content) {
                progressDialog.dismiss();

                // optBoolean yields false when the key is absent, so a response without "created"
                // is handled as a failed reservation.
                boolean created = content.optBoolean("created");

                if (created) {
                  ReproCustom.setStringUserProfile("予約経験の有無", "有り");

                  Repro.track("【完了】予約");
                  FlurryAgent.logEvent("MakeReservation_Success");

                  showFinishReservationDialog();

                } else {
                  FlurryAgent.logEvent("MakeReservation_Failure");

                  if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_failed_reserved_title)
                            .setMessage(R.string.dialog_failed_reserved_message)
                            .setNegativeButton(R.string.common_ok, null)
                            .show();
                  }
                }
              }

              @Override
              public void error(final String errorCode, String message) {
                FlurryAgent.logEvent("MakeReservation_Error");

                progressDialog.dismiss();

                // When purchases are usable, a plan-limit error or a SPECIAL_COMPLIMENTARY user
                // leads to the change-plan dialog instead of an error message.
                if (NetworkHelper.canUsePurchase() && (errorCode.equals("user_special_complimentary_plan_limit") || (mUser != null && mUser.getAccountType() == User.AccountType.SPECIAL_COMPLIMENTARY))) {
                  if (ReservationDataManager.getInstance().getTeacher() == null) {
	                  return;
                  }
                  boolean showMessage = ReservationDataManager.getInstance().getTeacher().getCoin() != 0;

                  // The reservation wording is used only for the plan-limit error with a teacher
                  // who charges coins. Example: with a teacher coin of 0, the purchase wording is
                  // shown even for that error.
                  int resId = errorCode.equals("user_special_complimentary_plan_limit") && showMessage ? R.string.dialog_require_change_plan_message_reservation : R.string.dialog_require_change_plan_message_purchase;
                  DialogUtils.showChangePlanDialog(getActivity(), ReservationConfirmFragment.this, resId);

                } else if (getActivity() != null) {
                  // Generic failure text is the default; the switch replaces it only for known
                  // error codes, so any other code keeps the generic dialog.
                  int titleId = R.string.dialog_failed_reserved_title;
                  int messageId = R.string.dialog_failed_reserved_message;

                  switch (errorCode) {
                    case "status_mismatch_error":
                      titleId = R.string.dialog_mismatch_account_status_title;
                      messageId = R.string.dialog_mismatch_account_status_message;
                      break;

                    case "the_all_reservation_limit_has_been_reached":
                      titleId = R.string.dialog_reservation_over_total_title;
                      messageId = R.string.dialog_reservation_over_total_message;
                      break;

                    case "the_each_teacher_reservation_limit_has_been_reached":
                      titleId = R.string.dialog_reservation_over_day_title;
                      messageId = R.string.dialog_reservation_over_day_message;
                      break;

                    case "you_do_not_have_enough_coins_for_reservation":
                      // Only company-plan users get the dedicated shortage text; others see the
                      // generic failure for this code.
                      if (mUser != null && mUser.getAccountType().isCompanyPlan()) {
                        titleId = R.string.dialog_shortage_coin_company_plan_title;
                        messageId = R.string.dialog_shortage_coin_company_plan_message;
                      }
                      break;

                    case "corporate_light_plan_lesson_limit_reached":
                      titleId = R.string.corporate_max_lessons_reached_title;
                      messageId = R.string.corporate_max_lessons_reached_message;
                      break;
                  }

                  new AlertDialog.Builder(getActivity())
                          .setTitle(titleId)
                          .setMessage(messageId)
                          .setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              // After a status mismatch, dismissing the dialog refetches the user
                              // so the locally held account status is updated; no callback is
                              // needed because nothing waits for the result.
                              if (errorCode.equals("status_mismatch_error") && getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                                userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), null);
                              }
                            }
                          })
                          .show();
                }
              }
            });
  }

  /**
   * Uses the same user fetch and account gate as makeReservation, but sends the date, account-type
   * index and stored counseling sheet without a teacher id. The counselor is taken from the
   * response instead.
   */
  public void makeCounselingReservation() {
    if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
      return;
    }

    final UserDataManager userDataManager = UserDataManager.getInstance();

    if (!userDataManager.isFetchedUser()) {
      final Dialog progressDialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
      progressDialog.show();

      userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
        @Override
        public void finish(boolean success) {
          progressDialog.dismiss();

          if (success) {
            makeCounselingReservation();
          } else {
            if (getCustomActivity() == null) {
	            return;
            }
            DialogUtils.showNetworkErrorDialog(getCustomActivity());
          }
        }
      });

      return;
    }

    final User user = UserDataManager.getInstance().getUser();

    if (user == null || user.getAccountType().isFree() || user.getAccountType().isFailedSettlement()) {
      if (mMainActivityCallback != null) {
        mMainActivityCallback.backFragment(2, true);

      } else {
        getCustomActivity().finish();
      }

      return;
    }

    FlurryAgent.logEvent("MakeReservation_Start");

    final Dialog progressDialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
    progressDialog.show();

    getCustomActivity().getNetworkHelper().requestCreateCounselorReservation(mReservationDataManager.getDate(),
            user.getAccountType().getIndex(), mReservationDataManager.getCounselingSheet(), new NetworkHelper.NetworkCallback() {
              @Override
              public void finish(JSONObject content) {
                progressDialog.dismiss();

                boolean created = content.optBoolean("created");

                if (created) {
                  Repro.track("【完了】カウンセリング予約");

                  // The shared teacher receives the id returned by the server, with 0 if the key
                  // is missing, and the saved counseling sheet is cleared so it is not reused.
                  mReservationDataManager.getTeacher().setId(content.optInt("teacher_id"));
                  PreferencesManager.getInstance(getCustomActivity()).setCounselingSheet(null);

                  showFinishReservationDialog();

                } else {
                  FlurryAgent.logEvent("MakeReservation_Failure");

                  if (getCustomActivity() != null) {
                    new AlertDialog.Builder(getCustomActivity())
                            .setTitle(R.string.dialog_failed_reserved_title)
                            .setMessage(R.string.dialog_failed_reserved_message)
                            .setNegativeButton(R.string.common_ok, null)
                            .show();
                  }
                }
              }

              @Override
              public void error(final String errorCode, String message) {
                progressDialog.dismiss();

                FlurryAgent.logEvent("MakeReservation_Error");

                // Unlike makeReservation, this checks only the account type and not the error
                // code, and it always uses the purchase wording.
                if (NetworkHelper.canUsePurchase() && mUser != null && mUser.getAccountType() == User.AccountType.SPECIAL_COMPLIMENTARY) {
                  DialogUtils.showChangePlanDialog(getActivity(), ReservationConfirmFragment.this, R.string.dialog_require_change_plan_message_purchase);

                } else if (getCustomActivity() != null) {
                  int titleId = R.string.dialog_failed_reserved_title;
                  int messageId = R.string.dialog_failed_reserved_message;

                  // Same error-code mapping as makeReservation except the corporate lesson-limit
                  // case, which falls back to the generic failure text here.
                  switch (errorCode) {
                    case "status_mismatch_error":
                      titleId = R.string.dialog_mismatch_account_status_title;
                      messageId = R.string.dialog_mismatch_account_status_message;
                      break;

                    case "the_all_reservation_limit_has_been_reached":
                      titleId = R.string.dialog_reservation_over_total_title;
                      messageId = R.string.dialog_reservation_over_total_message;
                      break;

                    case "the_each_teacher_reservation_limit_has_been_reached":
                      titleId = R.string.dialog_reservation_over_day_title;
                      messageId = R.string.dialog_reservation_over_day_message;
                      break;

                    case "you_do_not_have_enough_coins_for_reservation":
                      if (mUser != null && mUser.getAccountType().isCompanyPlan()) {
                        titleId = R.string.dialog_shortage_coin_company_plan_title;
                        messageId = R.string.dialog_shortage_coin_company_plan_message;
                      }
                      break;
                  }

                  new AlertDialog.Builder(getCustomActivity())
                          .setTitle(titleId)
                          .setMessage(messageId)
                          .setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              if (errorCode.equals("status_mismatch_error") && getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                                userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), null);
                              }
                            }
                          })
                          .show();
                }
              }
            });
  }

  /**
   * Runs only with an activity present, and also requires a network helper unless there is no
   * main-activity callback. It refetches the user without a callback so the stored balance catches
   * up with the server. The first-reservation event is sent once, guarded by a preference flag.
   */
  private void showFinishReservationDialog() {
    if (getCustomActivity() != null && (getCustomActivity().getNetworkHelper() != null || mMainActivityCallback == null)) {
      UserDataManager.getInstance().requestFetchUser(getCustomActivity().getNetworkHelper(), null);

      PreferencesManager preferences = PreferencesManager.getInstance(getCustomActivity());

      if (!preferences.isShowedScreen("first_reservation")) {
        AdjustUtils.trackEvent("ADJUST_EVENT_TOKEN");
        preferences.setShowedScreen("first_reservation");
      }

      ReservationFinishFragment fragment = new ReservationFinishFragment();
      // The remaining balance comes from the mUser loaded before booking, not from the refetch.
      // Example: 150 coins and a 100-coin lesson pass 50 and 0; when coins were short, the
      // required amount is passed as the second value.
      fragment.setArguments(ReservationFinishFragment.createArguments(mUser.getCoin() - mRequireCoin,
              mEnoughCoin ? 0 : mRequireCoin));
      showFragment(fragment, false);
    }
  }

  /**
   * The campaign page (330) re-runs the settings check whatever its result code, while card
   * registration (400) refreshes the view only when it returns RESULT_OK.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 330) {
      checkNeedSetting();
    }

    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 400:
          updateView();
          break;
      }
    }
  }
}
