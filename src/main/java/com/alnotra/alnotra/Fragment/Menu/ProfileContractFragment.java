/*
 * Drives five account menu screens (profile, contract, coin, settings and notification) from one
 * fragment, picking the screen by the layout resource id passed in its arguments. initViews
 * inflates that layout and wires only its views, and onResume or a pull-to-refresh calls fetch,
 * which takes the user from UserDataManager's cache or the server and hands it to showUserDetail.
 * showUserDetail then runs the renderer for the same layout id. Edits open dialog fragments that
 * target this fragment and report back through the ProfileUpdateCallback methods, each of which
 * updates the server, copies the refreshed user into mUser and renders again. A profile photo
 * passes through an image chooser, a square crop and an upload, with the picked URI held over if
 * the result arrives before resume.
 */
package com.alnotra.alnotra.Fragment.Menu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.LaunchActivity;
import com.alnotra.alnotra.Activity.Login.AdmissionActivity;
import com.alnotra.alnotra.Activity.Login.RegisterWebViewActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.DataManager.CountryDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.HomeDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.PriceDataManager;
import com.alnotra.alnotra.DataManager.SearchOptionDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.BirthDayDialogFragment;
import com.alnotra.alnotra.Dialog.CountryDialogFragment;
import com.alnotra.alnotra.Dialog.FailedPaymentDialogFragment;
import com.alnotra.alnotra.Dialog.GenderDialogFragment;
import com.alnotra.alnotra.Dialog.NicknameDialogFragment;
import com.alnotra.alnotra.Dialog.PassChangeDialogFragment;
import com.alnotra.alnotra.Dialog.ProfileUpdateCallback;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Model.AppTimeZone;
import com.alnotra.alnotra.Model.Gender;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.AppPermissionUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ImageChooser;
import com.alnotra.alnotra.Util.ImageUtils;
import com.alnotra.alnotra.Util.LocaleUtils;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Implements ProfileUpdateCallback so that the nickname, gender, birthday, country and mail
 * dialogs, which get this fragment as their target, can deliver their results here. mUser holds
 * the last user copied from UserDataManager and is null until a fetch succeeds or an update
 * callback sets it.
 */
public class ProfileContractFragment extends CustomFragment implements ProfileUpdateCallback {
    /**
     * Set to true in onResume and read only when an image chooser result arrives; nothing in this
     * class sets it back to false.
     */
    private boolean mIsResumed = false;
    /**
     * Chosen once in initViews and then used by initViews, initActionBar and showUserDetail to
     * pick the same screen, so all three must list the same layout ids.
     */
    private int mLayoutResId;

    /**
     * Builds the arguments that select the screen, for example
     * createArguments(R.layout.fragment_menu_coin) produces a fragment that shows the coin view.
     * The key must match the one read in initViews.
     */
    public static Bundle createArguments(int layoutResId) {
        Bundle args = new Bundle();
        args.putInt("layout_res_id", layoutResId);
        return args;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments, or arguments without the key, the profile layout is used.
        if (getArguments() != null) {
            mLayoutResId = getArguments().getInt("layout_res_id", R.layout.fragment_menu_profile);
        } else {
            mLayoutResId = R.layout.fragment_menu_profile;
        }
        // Inflated with attachToRoot false because the fragment machinery adds the returned view
        // to the container itself.
        View view = inflater.inflate(mLayoutResId, container, false);
        // Reset for each new view, so the failed-payment dialog can appear at most once per
        // created view and not once per fetch.
        mShowedFailedPaymentDialog = false;
        // Must be set before the init methods run, because initCoinViews and initSettings call
        // isSapuriUser and the time zone getters on it.
        mUserDataManager = UserDataManager.getInstance();
        // Only the chosen screen's views are looked up, so the fields for the other screens stay
        // null. The renderers in showUserDetail are therefore dispatched on this same id, and an
        // unknown id is handled as the profile screen.
        switch (mLayoutResId) {
            case R.layout.fragment_menu_coin: {
                initCoinViews(view);
                break;
            }
            case R.layout.fragment_menu_contract: {
                initContractViews(view);
                break;
            }
            case R.layout.fragment_menu_notification: {
                initNotificationView(view);
                break;
            }
            case R.layout.fragment_menu_profile: {
                initProfileViews(view);
                break;
            }
            case R.layout.fragment_menu_settings: {
                initSettings(view);
                break;
            }
            default:
                initProfileViews(view);
                break;
        }

        // Looked up no matter which screen is shown, so every one of these layouts has to contain
        // this id. A pull calls fetch(true), which skips the cached user and asks the server
        // again.
        mSwipeRefresh = view.findViewById(R.id.profile_constract_pullToRefresh);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetch(true);
            }
        });

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        // Lets the base class set up the action bar and its title view first; the title text is
        // then replaced according to the screen.
        super.initActionBar(container);

        if (mActionBarTitleView != null) {
            switch (mLayoutResId) {
                case R.layout.fragment_menu_profile: {
                    mActionBarTitleView.setText(R.string.menu_row_profile);
                    break;
                }
                case R.layout.fragment_menu_contract: {
                    mActionBarTitleView.setText(R.string.menu_row_contract);
                    break;
                }
                case R.layout.fragment_menu_coin: {
                    mActionBarTitleView.setText(R.string.menu_row_coin);
                    break;
                }
                case R.layout.fragment_menu_settings: {
                    mActionBarTitleView.setText(R.string.menu_row_settings);
                    break;
                }
                case R.layout.fragment_menu_notification: {
                    mActionBarTitleView.setText(R.string.menu_row_notification);
                    break;
                }
                // An unknown layout id leaves whatever title the base class set.
                default: {

                }
            }
        }
    }

    /**
     * Coin screen views; they are assigned only when the coin layout is inflated.
     */
    private TextView mCoinCountTextView;
    private View mCoinExpirationButton;
    private View mCoinHistoryButton;

    //MyProfileLayout
    private ImageView mIconImageView;
    private TextView mNickNameTextView;
    private TextView mGenderTextView;
    private TextView mBirthDayTextView;
    private TextView mMailAddressTextView;
    private TextView mIdTextView;
    private TextView mNationalityTextView;
    private View mNationalityBadge;
    private TextView mResidenceTextView;
    private View mResidenceBadge;

    /**
     * The user currently shown. It is replaced from UserDataManager after each successful fetch or
     * update, and several listeners wait or return while it is still null.
     */
    private User mUser;
    private UserDataManager mUserDataManager;

    /**
     * All eight profile rows share mOnclickListener, which tells them apart by view id, so a new
     * row needs both a listener line here and a case there.
     */
    private void initProfileViews(View view) {
        mIconImageView = view.findViewById(R.id.profile_imageView_profile);
        mNickNameTextView = view.findViewById(R.id.profile_textView_nickname);
        mGenderTextView = view.findViewById(R.id.profile_textView_gender);
        mBirthDayTextView = view.findViewById(R.id.profile_textView_birthday);
        mMailAddressTextView = view.findViewById(R.id.profile_textview_mailAddress);
        mIdTextView = view.findViewById(R.id.profile_textview_id);
        mNationalityTextView = view.findViewById(R.id.profile_textView_nationality);
        mResidenceTextView = view.findViewById(R.id.profile_textView_residence);
        mNationalityBadge = view.findViewById(R.id.other_badge_nationality);
        mResidenceBadge = view.findViewById(R.id.other_badge_residence);

        view.findViewById(R.id.profile_button_nickname).setOnClickListener(mOnclickListener);
        view.findViewById(R.id.profile_button_image).setOnClickListener(mOnclickListener);
        view.findViewById(R.id.profile_button_gender).setOnClickListener(mOnclickListener);
        view.findViewById(R.id.profile_button_birthday).setOnClickListener(mOnclickListener);
        view.findViewById(R.id.profile_button_mail).setOnClickListener(mOnclickListener);
        view.findViewById(R.id.profile_button_password).setOnClickListener(mOnclickListener);
        view.findViewById(R.id.profile_button_nationality).setOnClickListener(mOnclickListener);
        view.findViewById(R.id.profile_button_residence).setOnClickListener(mOnclickListener);
    }

    //Contract
    private TextView mAccountTypeTextView;
    private TextView mExpirationDateView;
    private TextView mNextPaymentTextView;
    private TextView mRemainingLessonTextView;
    private TextView mPaymentMethodTextView;
    private TextView mAdmissionTextView;
    private View mForFreeUserView;
    private View mForPremiumUserView;
    private View mNextPaymentButton;
    private View mReceiptButton;
    private View mRecessButton;
    private View mPaymentMethodButton;
    private View mAccountSection;

    private boolean mShowedFailedPaymentDialog;

    /**
     * Receipt, certificate and the versant_tin button open fixed web pages through
     * mWebButtonClickListener, while admission, payment and recess need user-dependent choices and
     * go through mOnclickListener. The next-payment button gets no listener and is only shown or
     * hidden by showContract.
     */
    private void initContractViews(View view) {
        mAccountTypeTextView = view.findViewById(R.id.contract_textview_memberType);
        mExpirationDateView = view.findViewById(R.id.contract_textView_contract_expiration_date);
        mRemainingLessonTextView = view.findViewById(R.id.contract_textView_remaining_lesson);
        mAdmissionTextView = view.findViewById(R.id.contract_textView_admission);
        mNextPaymentTextView = view.findViewById(R.id.contract_textview_nextPayment);
        mPaymentMethodTextView = view.findViewById(R.id.contract_textView_payment_method);
        mForFreeUserView = view.findViewById(R.id.contract_layout_free);
        mForPremiumUserView = view.findViewById(R.id.contract_layout_premium);
        mNextPaymentButton = view.findViewById(R.id.contract_button_nextPayment);
        mReceiptButton = view.findViewById(R.id.contract_button_receipt);
        mRecessButton = view.findViewById(R.id.contract_button_recess);
        mPaymentMethodButton = view.findViewById(R.id.contract_button_payment);
        mAccountSection = view.findViewById(R.id.contract_section_account);
        mVersantTinButton = view.findViewById(R.id.contract_versant_tin);

        view.findViewById(R.id.contract_button_admission).setOnClickListener(mOnclickListener);
        mPaymentMethodButton.setOnClickListener(mOnclickListener);
        mReceiptButton.setOnClickListener(mWebButtonClickListener);
        view.findViewById(R.id.contract_button_certificate).setOnClickListener(mWebButtonClickListener);
        mRecessButton.setOnClickListener(mOnclickListener);
        mVersantTinButton.setOnClickListener(mWebButtonClickListener);
        // When purchases are not available the whole settlement block is hidden, and showContract
        // still sets its inner views, which are simply not visible.
        if (!NetworkHelper.canUsePurchase()) {
            View settlementContainer = view.findViewById(R.id.settlement_information_container);
            settlementContainer.setVisibility(View.GONE);
        }
    }

    private void initCoinViews(View view) {
        mCoinCountTextView = view.findViewById(R.id.coin_textView_coins);
        mCoinExpirationButton = view.findViewById(R.id.coin_button_coin_expiration);
        mCoinHistoryButton = view.findViewById(R.id.coin_button_coin_history);
        // For isSapuriUser both coin buttons are hidden and get no listeners, so only the coin
        // count is shown.
        if (mUserDataManager.isSapuriUser()) {
            mCoinHistoryButton.setVisibility(View.GONE);
            mCoinExpirationButton.setVisibility(View.GONE);
        } else {
            mCoinHistoryButton.setOnClickListener(mOnclickListener);
            mCoinExpirationButton.setOnClickListener(mWebButtonClickListener);
        }
    }

    private TextView mLanguageTextView;
    private Spinner mLanguageSpinner;
    private TextView mTimezoneTextView;
    private Spinner mTimezoneSpinner;
    private TextView mCurrencyTextView;
    private View mCurrencyContainer;

    /**
     * The language spinner's items are built in the order of User.SUPPORTED_LANGUAGE, which lets
     * the selection listener turn a spinner position straight back into a language code with the
     * same index.
     */
    private void initSettings(View view) {
        mLanguageTextView = view.findViewById(R.id.settings_textView_language);
        mLanguageSpinner = view.findViewById(R.id.settings_spinner_language);
        mTimezoneTextView = view.findViewById(R.id.settings_textView_timezone);
        mTimezoneSpinner = view.findViewById(R.id.settings_spinner_timezone);

        // Create the scrollable list for language selection
        List<String> locales = new ArrayList<>();
        for (String item : User.SUPPORTED_LANGUAGE) {
            Locale locale = LocaleUtils.getLocale(item);
            locales.add(LocaleUtils.getLocaleDisplayName(locale,getContext()));
        }

        List<String> timezones = new ArrayList<>();
        // If time zones have not been fetched yet the spinner gets an empty adapter;
        // updateSettings later fetches the list and replaces the adapter.
        if (mUserDataManager.isFetchedTimeZone()) {
            for (AppTimeZone appTimeZone : mUserDataManager.getTimeZoneList()) {
                timezones.add(getString(R.string.dialog_different_timezone_list, appTimeZone.getCityName(), appTimeZone.getUtcOffset()));
            }
        }

        // Adapters need an activity context, so without one the spinners are left without
        // adapters.
        if (getActivity() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.view_settings_spinner_transparent, locales);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLanguageSpinner.setAdapter(adapter);
            ArrayAdapter<String> timeZoneAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_simple_navy, timezones);
            timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mTimezoneSpinner.setAdapter(timeZoneAdapter);
        }

        // Set up the click listener
        mLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 1 selects User.SUPPORTED_LANGUAGE[1], because the display list was
                // built in that order.
                final String newLanguage = User.SUPPORTED_LANGUAGE[position];

                DebugLog.d("onItemSelected: locale=" + newLanguage);

                if (!newLanguage.equals(AlnoTraApplication.getLanguage())
                        && getCustomActivity() != null
                        && getCustomActivity().getNetworkHelper() != null) {
                    // A language change needs confirmation because updateLanguage relaunches the
                    // app on success.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.common_check)
                            .setMessage(R.string.dialog_change_language_message)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface diag, int which) {
                                    updateLanguage(newLanguage);
                                }
                            })
                            .setNegativeButton(R.string.dialog_change_language_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface diag, int which) {
                                    // Cancelling calls updateSettings, which moves the spinner
                                    // back to the language currently stored.
                                    updateSettings();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Set up the click listener
        mTimezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection goes to updateTimeZone, which itself returns without a request
                // when the chosen city equals the user's current one.
                updateTimeZone(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mCurrencyTextView = view.findViewById(R.id.settings_textView_currency);
        mCurrencyContainer = view.findViewById(R.id.settings_currency_container);
        // The currency row is shown only when purchases are available and the user is not
        // isSapuriUser, and isSapuriUser also disables the language spinner.
        mCurrencyContainer.setVisibility(NetworkHelper.canUsePurchase()&&!mUserDataManager.isSapuriUser() ? View.VISIBLE : View.GONE);
        mLanguageSpinner.setEnabled(!mUserDataManager.isSapuriUser());
    }

    /**
     * Runs the language change in two requests: the server update, then a user refetch. Once the
     * refetch reports back, whatever its result, the app language is applied, several managers'
     * cached data is cleared, the Repro profile gets the locale, and LaunchActivity is started in
     * a cleared task. If the first request fails, an error dialog appears and the spinner is
     * reset.
     */
    private void updateLanguage(String newLanguage) {
        final String selectedLocale = newLanguage;
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        // The helper and activity are captured before the requests start, so the inner callback
        // does not need getActivity after the fragment may have been detached.
        final NetworkHelper helper = getCustomActivity().getNetworkHelper();
        final Activity activity = getActivity();
        mUserDataManager.updateLanguage(getCustomActivity().getNetworkHelper(), newLanguage,
            new UserDataManager.Callback() {
                @Override
                public void finish(boolean result) {
                    if (result) {
                        mUserDataManager.requestFetchUser(helper,
                        new UserDataManager.Callback() {
                            @Override
                            public void finish(boolean result) {
                                dialog.dismiss();
                                AlnoTraApplication.setLanguage(selectedLocale);
                                // These managers' cached data is cleared so that it is loaded
                                // again after the relaunch rather than reused.
                                PriceDataManager.getInstance().clearAllData();
                                SearchOptionDataManager.getInstance().clearAllData();
                                HomeDataManager.getInstance().clearAllData();
                                TextBookDataManager.getInstance().clearTextBookData();
                                // set language to custom keyword.
                                ReproCustom.setStringUserProfile("言語", selectedLocale);
                                Intent intent = new Intent(activity, LaunchActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes the existing
                                // activities from the task, so LaunchActivity starts alone with
                                // the new language in place.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("relaunch_flag", true);
                                activity.startActivity(intent);
                            }
                        });
                    } else {
                        // Without an activity, the method returns before showing the error dialog
                        // or resetting the spinner.
                        if (getActivity() == null){
                            return;
                        }
                        dialog.dismiss();
                        DialogUtils.showNetworkErrorDialog(getActivity());
                        updateSettings();
                    }
                }
            });
    }

    /**
     * Sends a time zone change only when the selected entry's city differs from the user's current
     * one. For example, if the user's id maps to city A and the chosen position holds city B, the
     * server is updated; choosing city A again does nothing. On success the app time zone and two
     * preference values are updated and the label is redrawn.
     */
    private void updateTimeZone(int position) {
        // Before the first successful fetch there is no user to compare against, so selections are
        // ignored.
        if (mUser == null) {
            return;
        }
        NetworkHelper helper = getCustomActivity().getNetworkHelper();
        AppTimeZone currentTimeZone = mUserDataManager.getTimeZoneFromId(mUser.getTimeZoneId());
        // Starts as an empty string so the comparison still works when the user's id is not in the
        // list; in that case any named city counts as a change.
        String currentCityName = "";
        if (currentTimeZone != null) {
            currentCityName = currentTimeZone.getCityName();
        }
        final AppTimeZone newTimeZone = mUserDataManager.getTimeZoneList().get(position);

        if (mUserDataManager.isFetchedUser()
                && mUserDataManager.isFetchedTimeZone()
                && mUserDataManager.getTimeZoneList().size() >= position
                && !currentCityName.equals(newTimeZone.getCityName())) {
            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), helper);
            dialog.show();
            mUserDataManager.updateTimeZone(helper, newTimeZone.getId(), new UserDataManager.Callback() {
                @Override
                public void finish(boolean result) {
                    dialog.dismiss();
                    if (getActivity() != null) {
                        if (result) {
                            AlnoTraApplication.setAppTimeZone(newTimeZone);
                            // Records the device's current default zone id and the chosen city, so
                            // later code can compare them with the current device zone and user
                            // zone.
                            PreferencesManager.getInstance(getActivity()).setPrevDeviceTimeZone(TimeZone.getDefault().getID());
                            PreferencesManager.getInstance(getActivity()).setPrevUserTimeZone(newTimeZone.getCityName());
                            String a = "%1$s (UTC%2$s)";
                            // The label takes the form city followed by the offset in brackets,
                            // for example city "Paris" and offset "+01:00" produce "Paris
                            // (UTC+01:00)". Locale.US is passed so the format does not change with
                            // the device locale.
                            String timeZoneString = String.format(Locale.US, a, AlnoTraApplication.getAppTimeZone().getCityName(), AlnoTraApplication.getAppTimeZone().getUtcOffset());
                            mTimezoneTextView.setText(timeZoneString);
                        } else {
                            DialogUtils.showNetworkErrorDialog(getActivity());
                        }
                    }
                }
            });
        }
    }

    //Notification
    private View mLoadingView;
    private SwitchCompat mMailMagazineSwitch;
    private SwitchCompat mMailReservationSwitch;
    private SwitchCompat mMailCancelSwitch;
    SwitchCompat mPushReservationSwitch;
    private SwitchCompat mPushCancelSwitch;
    private SwitchCompat mMailMagazineSwitchSapuri;

    /**
     * The switches use click listeners and not checked-change listeners, so the setChecked calls
     * in updateNotification do not send anything to the server and only real taps do. Exactly one
     * of the two mail magazine switches is visible, chosen by isSapuriUser.
     */
    private void initNotificationView(View view) {
        mLoadingView = view.findViewById(R.id.menu_notification_layout_loading);
        mMailMagazineSwitch = view.findViewById(R.id.profile_switch_mail_magazine);
        mMailReservationSwitch = view.findViewById(R.id.profile_switch_mail_reservation);
        mMailCancelSwitch = view.findViewById(R.id.profile_switch_mail_cancel);
        mPushReservationSwitch = view.findViewById(R.id.profile_switch_push_reservation);
        mPushCancelSwitch = view.findViewById(R.id.profile_switch_push_cancel);
        mMailMagazineSwitchSapuri = view.findViewById(R.id.profile_switch_mail_magazine_sapuri);

        mMailMagazineSwitch.setOnClickListener(mOnSwitchChangedListener);
        mMailReservationSwitch.setOnClickListener(mOnSwitchChangedListener);
        mMailCancelSwitch.setOnClickListener(mOnSwitchChangedListener);
        mPushReservationSwitch.setOnClickListener(mOnSwitchChangedListener);
        mPushCancelSwitch.setOnClickListener(mOnSwitchChangedListener);
        mMailMagazineSwitchSapuri.setOnClickListener(mOnSwitchChangedListener);
        mMailMagazineSwitchSapuri.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.VISIBLE : View.GONE);
        mMailMagazineSwitch.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
    }

    /**
     * Assigned and wired in initContractViews; it stays null on the other screens.
     */
    private View mVersantTinButton;

    /**
     * Shows FailedPaymentDialogFragment once per created view when purchases are available, the
     * user has been fetched, the user has a failed payment, and the account type is not a
     * company-card failed settlement. For example, a fetched user with isFailedPayment true and a
     * normal card sees the dialog on the first contract render, and later refreshes skip it
     * because the flag is then true.
     */
    protected void checkFailedPayment() {
        if (!NetworkHelper.canUsePurchase()) {
            return;
        }

        UserDataManager manager = UserDataManager.getInstance();
        if (!mShowedFailedPaymentDialog
                && manager.isFetchedUser()
                && !manager.getUser().getAccountType().isCompanyCardFailedSettlement()
                && manager.getUser().isFailedPayment()) {
            FailedPaymentDialogFragment fragment = new FailedPaymentDialogFragment();
            // Uses the child fragment manager, so the dialog belongs to this fragment and not to
            // the activity.
            fragment.show(getChildFragmentManager(), "failed");
            mShowedFailedPaymentDialog = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created again on every start and used to build the camera or gallery intents and to read
        // their result, so it has to exist before any chooser result is handled.
        mImageChooser = new ImageChooser(getCustomActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.d("onResume : " + mActivityResultUriTemp);

        mIsResumed = true;
        // Only the notification screen forces a server fetch each time it is resumed, so its
        // switches show current values; the other screens use the cached user if there is one.
        fetch(mLayoutResId == R.layout.fragment_menu_notification);

        // A chooser result that arrived while the fragment was not resumed left its URI here; the
        // crop is started now, and launchCropActivity clears the field so it runs once.
        if (mActivityResultUriTemp != null) {
            DebugLog.d("Activity Result Uri Temp");
            launchCropActivity(mActivityResultUriTemp);
        }
    }

    /**
     * Logged-out users skip the network and render with the current mUser. A fetched user with
     * force false is rendered from the cache. Otherwise the refresh spinner runs while the user is
     * requested, and on success the result is rendered and the home data cache is cleared; on
     * failure an error dialog is shown.
     */
    private void fetch(boolean force) {
        if (!NetworkHelper.isUserLoggedIn()) {
            mSwipeRefresh.setRefreshing(false);
            showUserDetail();
            return;
        }

        if (mUserDataManager.isFetchedUser() && !force) {
            mUser = mUserDataManager.getUser();
            showUserDetail();
        } else {
            // fetch user from server.
            mSwipeRefresh.setRefreshing(true);
            mUserDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(),
                new UserDataManager.Callback() {
                    @Override
                    public void finish(boolean result) {
                        // The account type is updated from the manager before the result is
                        // checked, so it runs after failed fetches too.
                        mUserDataManager.updateAccountType(getActivity());
                        mSwipeRefresh.setRefreshing(false);
                        DebugLog.d("finish");
                        if (result) {
                            mUser = mUserDataManager.getUser();
                            showUserDetail();
                            HomeDataManager.getInstance().clearAllData();
                        } else {
                            DialogUtils.showNetworkErrorDialog(getCustomActivity());
                        }
                    }
                });
        }
    }

    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * The common exit of fetch and the update callbacks. It returns when the fragment has lost its
     * activity or been detached, because the renderers touch views and resources. It then calls
     * the renderer that matches the views wired in initViews.
     */
    private void showUserDetail() {
        if (getCustomActivity() == null || isDetached()) {
            return;
        }
        switch (mLayoutResId) {
            case R.layout.fragment_menu_profile: {
                showProfile();
                break;
            }
            case R.layout.fragment_menu_contract: {
                showContract();
                // Runs after showContract so the failed-payment dialog appears over a contract
                // screen that is already filled in.
                checkFailedPayment();
                break;
            }
            case R.layout.fragment_menu_coin: {
                updateCoin();
                break;
            }
            case R.layout.fragment_menu_settings: {
                updateSettings();
                break;
            }
            case R.layout.fragment_menu_notification: {
                updateNotification();
                break;
            }
            default: {
                showProfile();
                break;
            }
        }
    }

    /**
     * Fills the profile rows from mUser. Gender reads "unselected" for Gender.UNDEFINED, otherwise
     * the gender name, which is wrapped in the profile_detail_hide text when the user hides it
     * from others. Birthday follows the same rule, with a null date or the fixed placeholder
     * string compared below counting as unselected. The mail address is also saved to preferences
     * before the country rows and the Repro profile are updated.
     */
    private void showProfile() {
        if (getCustomActivity() == null || getCustomActivity().isDestroyed()) {
            return;
        }
        // Checks first that the activity still exists, since image loading and string lookups need
        // it.
        NetworkHelper.loadCacheableImage(getCustomActivity(), mUser.getIconImageUrl(), mIconImageView);

        mNickNameTextView.setText(mUser.getNickName());
        if (mUser.getGender() == Gender.UNDEFINED) {
            mGenderTextView.setText(R.string.profile_detail_unselected);
        } else {
            if (mUser.isGenderShow()) {
                mGenderTextView.setText(mUser.getGender().getName(getCustomActivity()));
            } else {
                mGenderTextView.setText(getString(R.string.profile_detail_hide, mUser.getGender().getName(getCustomActivity())));
            }
        }
        if (mUser.getBirthDay() != null
                && !AppDateUtils.getStringFromDate(mUser.getBirthDay(), AppDateUtils.FORMAT_ID_YMD, false).equals("1900/01/01")) {
            if (mUser.isBirthDayShow()) {
                mBirthDayTextView.setText(AppDateUtils.getStringFromDate(mUser.getBirthDay(), AppDateUtils.FORMAT_ID_YMD, false));
            } else {
                mBirthDayTextView.setText(getString(R.string.profile_detail_hide,  AppDateUtils.getStringFromDate(mUser.getBirthDay(), AppDateUtils.FORMAT_ID_YMD, false)));
            }
        } else {
            mBirthDayTextView.setText(R.string.profile_detail_unselected);
        }
        mMailAddressTextView.setText(mUser.getEmail());
        // The id is formatted with common_number_int rather than set as a raw int, because
        // setText(int) would treat the number as a resource id.
        mIdTextView.setText(getString(R.string.common_number_int, mUser.getUserId()));
        PreferencesManager.getInstance(getCustomActivity()).setEMailAddress(mUser.getEmail());
        showCountryData();
        mUserDataManager.updateReproProfile();
    }

    /**
     * Needs two lists from CountryDataManager. If either is missing it starts that fetch and
     * returns, and the fetch's finish calls this method again, so a first display can take up to
     * three passes: country list, nationality list, then the render. A fetch error sets both rows
     * to the error text and hides both badges.
     */
    private void showCountryData() {
        CountryDataManager mCountryDataManager = CountryDataManager.getInstance();
        // Checked on every pass because later passes come from asynchronous callbacks that may
        // arrive after the fragment is removed.
        if (!isAdded()) {
            return;
        }
        if (mCountryDataManager.getCountryDataList() == null) {
            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                mCountryDataManager.fetchCountryDataList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                    @Override
                    public void finish() {
                        showCountryData();
                    }

                    @Override
                    public void error(String errorCode, String reason) {
                        mNationalityTextView.setText(R.string.common_error);
                        mNationalityBadge.setVisibility(View.GONE);
                        mResidenceTextView.setText(R.string.common_error);
                        mResidenceBadge.setVisibility(View.GONE);
                    }
                });
            }
            return;
        }
        if (mCountryDataManager.getNationalityDataList() == null) {
            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                mCountryDataManager.fetchNationalityDataList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                    @Override
                    public void finish() {
                        showCountryData();
                    }

                    @Override
                    public void error(String errorCode, String reason) {
                        mNationalityTextView.setText(R.string.common_error);
                        mNationalityBadge.setVisibility(View.GONE);
                        mResidenceTextView.setText(R.string.common_error);
                        mResidenceBadge.setVisibility(View.GONE);
                    }
                });
            }
            return;
        }
        // The badge is shown only when nationality is unset (-1) or its id is not in the
        // nationality list; a known id hides it whether or not the value is shown to others.
        if (mUser.getNationality() == -1 || !mCountryDataManager.hasNationality(mUser.getNationality())){
            mNationalityTextView.setText(R.string.profile_detail_unselected);
            mNationalityBadge.setVisibility(View.VISIBLE);
        } else {
            if (mUser.isNationalityShow()) {
                mNationalityTextView.setText(mCountryDataManager.getNationalityNameFromId(mUser.getNationality()));
                mNationalityBadge.setVisibility(View.GONE);
            } else {
                mNationalityTextView.setText(getString(R.string.profile_detail_hide, mCountryDataManager.getNationalityNameFromId(mUser.getNationality())));
                mNationalityBadge.setVisibility(View.GONE);
            }
        }
        // Residence is checked against the country list, not the nationality list, with the same
        // badge rule as nationality.
        if (mUser.getResidence() == -1 || !mCountryDataManager.hasCountry(mUser.getResidence())) {
            mResidenceTextView.setText(R.string.profile_detail_unselected);
            mResidenceBadge.setVisibility(View.VISIBLE);
        } else {
            if (mUser.isResidenceShow()) {
                mResidenceTextView.setText(mCountryDataManager.getCountryNameFromId(mUser.getResidence()));
                mResidenceBadge.setVisibility(View.GONE);
            } else {
                mResidenceTextView.setText(getString(R.string.profile_detail_hide, mCountryDataManager.getCountryNameFromId(mUser.getResidence())));
                mResidenceBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the contract screen in layers. First come the account type label and next payment
     * text. Then one of three branches sets visibility: free or failed settlement,
     * SPECIAL_COMPLIMENTARY, or paying. Last, the company-plan and receivable-reservation rules
     * override some of those choices, so those two blocks have to stay after the branches.
     */
    private void showContract() {
        if (getCustomActivity() == null || getCustomActivity().isDestroyed()) {
            return;
        }

        String[] accountTypeArray = getResources().getStringArray(R.array.contract_account_type);
        // The account type index selects a label from the string array only when it is within
        // bounds. With five entries, index 2 shows entry 2 and index 7 shows common_error.
        if (mUser.getAccountType().getIndex() >= 0 && mUser.getAccountType().getIndex() < accountTypeArray.length) {
            mAccountTypeTextView.setText(accountTypeArray[mUser.getAccountType().getIndex()]);
        } else {
            mAccountTypeTextView.setText(R.string.common_error);
        }

        if (mUser.getNextChargeDate() != null) {
            // Formatted once and captured, so both price callbacks below use the same date text.
            final String nextPaymentDate = AppDateUtils.getStringFromDate(mUser.getNextChargeDate(), 1, true);
            // Only the two company individual types add the monthly amount. Its text appears after
            // the price fetch, and the date alone appears if the fetch fails.
            if (mUser.getAccountType() == User.AccountType.COMPANY_STANDARD_INDIVIDUAL
                    || mUser.getAccountType() == User.AccountType.COMPANY_PREMIUM_INDIVIDUAL) {
                PriceDataManager.getInstance().fetchPriceData(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                    @Override
                    public void finish() {
                        int price = PriceDataManager.getInstance().getMonthlyPrice();
                        String coinString = getString(R.string.next_settlement_amount_due, price);
                        mNextPaymentTextView.setText(nextPaymentDate + " " + coinString);
                    }

                    @Override
                    public void error(String errorCode, String reason) {
                        mNextPaymentTextView.setText(nextPaymentDate);
                    }
                });
            } else {
                mNextPaymentTextView.setText(nextPaymentDate);
            }
        } else {
            mNextPaymentTextView.setText(R.string.common_none);
        }

        // Free and failed-settlement users share the free layout without receipt, expiration or
        // remaining lessons.
        if (mUser.getAccountType().isFree() || mUser.getAccountType().isFailedSettlement()) {
            mForFreeUserView.setVisibility(View.VISIBLE);
            mForPremiumUserView.setVisibility(View.GONE);
            mReceiptButton.setVisibility(View.GONE);
            mExpirationDateView.setVisibility(View.GONE);
            mRemainingLessonTextView.setVisibility(View.GONE);
            // The admission label reads "paid" once the free trial has been used and "free"
            // otherwise.
            if (mUserDataManager.userIsAlreadyUsedFreeTrial()) {
                mAdmissionTextView.setText(R.string.contract_admission_paid);
            } else {
                mAdmissionTextView.setText(R.string.contract_admission_free);
            }

            DebugLog.d("accounttype : " + mUser.getAccountType().getIndex());
            // Recess and the account section appear only for a failed settlement that is not the
            // company-card kind.
            if (mUser.getAccountType().isFailedSettlement()
                    && !mUser.getAccountType().isCompanyCardFailedSettlement()) {
                DebugLog.d("accounttype : show");
                mRecessButton.setVisibility(View.VISIBLE);
                mAccountSection.setVisibility(View.VISIBLE);
            } else {
                DebugLog.d("accounttype : hide");
                mRecessButton.setVisibility(View.GONE);
                mAccountSection.setVisibility(View.GONE);
            }

        } else if(mUser.getAccountType() == User.AccountType.SPECIAL_COMPLIMENTARY) {
            mForFreeUserView.setVisibility(View.VISIBLE);
            mForPremiumUserView.setVisibility(View.VISIBLE);
            mNextPaymentButton.setVisibility(View.VISIBLE);
            mReceiptButton.setVisibility(View.GONE);

            // A payment method of -1 is treated as none; any other value is used directly as an
            // index into contract_payment_type.
            if (mUser.getPaymentMethod() != -1){
                String[] paymentTypeArray = getResources().getStringArray(R.array.contract_payment_type);
                mPaymentMethodTextView.setText(paymentTypeArray[mUser.getPaymentMethod()]);
            }

            mAdmissionTextView.setText(R.string.contract_account_detail_button_change_plan);
            mRecessButton.setVisibility(View.VISIBLE);
            mAccountSection.setVisibility(View.VISIBLE);
            mPaymentMethodButton.setVisibility(View.GONE);

            DebugLog.d("this account is special complimentary plan");
            mExpirationDateView.setText(getString(R.string.contract_account_detail_expiration_date, AppDateUtils.getStringFromDate(mUser.getExpirationDate(), 1)));
            mRemainingLessonTextView.setText(getString(R.string.contract_account_detail_remaining_lesson, mUser.getRemainingLessonCount()));
            mExpirationDateView.setVisibility(View.VISIBLE);
            mRemainingLessonTextView.setVisibility(View.VISIBLE);

            // A negative remaining count hides the lesson row; zero or more shows it.
            if (mUser.getRemainingLessonCount() < 0) {
                mRemainingLessonTextView.setVisibility(View.GONE);
            }

    } else {
            mForFreeUserView.setVisibility(View.GONE);
            mForPremiumUserView.setVisibility(UserDataManager.getInstance().isSapuriUser()?View.GONE:View.VISIBLE);
            mNextPaymentButton.setVisibility(View.VISIBLE);
            mReceiptButton.setVisibility(View.VISIBLE);

            if (mUser.getPaymentMethod() != -1){
                String[] paymentTypeArray = getResources().getStringArray(R.array.contract_payment_type);
                mPaymentMethodTextView.setText(paymentTypeArray[mUser.getPaymentMethod()]);
            }

            mRecessButton.setVisibility(UserDataManager.getInstance().isSapuriUser()?View.GONE:View.VISIBLE);
            mAccountSection.setVisibility(UserDataManager.getInstance().isSapuriUser()?View.GONE:View.VISIBLE);

            mPaymentMethodButton.setVisibility(View.VISIBLE);
            mExpirationDateView.setVisibility(View.GONE);
            mRemainingLessonTextView.setVisibility(View.GONE);
        }

        // Company plans not in failed settlement show next payment only when a payment method is
        // set. Non-individual company plans then also lose the payment, recess and account
        // controls that the branch above may have shown.
        if (mUser.getAccountType().isCompanyPlan() && !mUser.getAccountType().isFailedSettlement()) {
            mNextPaymentButton.setVisibility(mUser.getPaymentMethod() != -1 ? View.VISIBLE : View.GONE);
            if (!mUser.getAccountType().isCompanyIndividual()) {
                mPaymentMethodButton.setVisibility(View.GONE);
                mRecessButton.setVisibility(View.GONE);
                mAccountSection.setVisibility(View.GONE);
            }
        }
        // Runs last, so a reservation receivable with a payment method shows the payment button
        // even after the company rule hid it.
        if (mUser.isReservationAccountsReceivable() && mUser.getPaymentMethod() != -1) {
            mPaymentMethodButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateCoin() {
        // The count is formatted with common_number_int, since setText with a bare int would be
        // taken as a resource id.
        mCoinCountTextView.setText(getString(R.string.common_number_int, mUser.getCoin()));
    }

    /**
     * Mail switches come straight from mUser; push switches come from a server request and default
     * to off when a flag is missing, because optInt returns 0. If the response has a null
     * monthly_speaking_mail_flg, an update with both push values null is sent and, on success, the
     * whole method runs again. Failures disable the push switches. Each of these paths calls
     * showNotification except the one where no helper and no activity are present.
     */
    final void updateNotification(){
        mMailMagazineSwitchSapuri.setChecked(mUser.isReceivedMailMagazine());
        mMailMagazineSwitch.setChecked(mUser.isReceivedMailMagazine());
        mMailReservationSwitch.setChecked(mUser.isReceivedReservationNotification());
        mMailCancelSwitch.setChecked(mUser.isReceivedCancelNotification());

        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            return;
        }

        getCustomActivity().getNetworkHelper().requestNotificationSetting(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // Only a value of exactly 1 counts as on, so 0, a missing key or any other number
                // leaves the switch off.
                mPushReservationSwitch.setChecked(jsonObject.optInt("reservation_notif_flg") == 1);
                mPushCancelSwitch.setChecked(jsonObject.optInt("reservation_cancel_notif_flg") ==1);
                mPushReservationSwitch.setEnabled(true);
                mPushCancelSwitch.setEnabled(true);

                if (jsonObject.isNull("monthly_speaking_mail_flg")) {
                    if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                        getCustomActivity().getNetworkHelper().updateNotificationSetting(null, null, new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(JSONObject jsonObject) {
                                updateNotification();
                            }

                            @Override
                            public void error(String errorCode, String message) {
                                if (getActivity() != null) {
                                    DialogUtils.showNetworkErrorDialog(getActivity());
                                    mPushReservationSwitch.setEnabled(false);
                                    mPushCancelSwitch.setEnabled(false);
                                }
                                showNotification();
                            }
                        });
                    } else {
                        if (getActivity() != null) {
                            DialogUtils.showNetworkErrorDialog(getActivity());
                            mPushReservationSwitch.setEnabled(false);
                            mPushCancelSwitch.setEnabled(false);
                            showNotification();
                        }
                    }
                } else {
                    showNotification();
                }
            }

            @Override
            public void error(String errorCode, String message) {
                if (getActivity() != null) {
                    DialogUtils.showNetworkErrorDialog(getActivity());
                    mPushReservationSwitch.setEnabled(false);
                    mPushCancelSwitch.setEnabled(false);
                }
                showNotification();
            }
        });
    }

    /**
     * Fades out the loading cover over the notification screen after a delay of 250 milliseconds.
     * It acts only while the cover is visible, so repeated calls after the first fade do nothing.
     * The cover is hidden at the end of the animation only if the fragment is still attached.
     */
    private void showNotification() {
        if (getActivity() != null) {
            if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE) {
                Animation alphaAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
                alphaAnimation.setStartOffset(250);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (getActivity() != null && isAdded()) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mLoadingView.startAnimation(alphaAnimation);
            }
        }
    }

    /**
     * Has two parts. For the time zone, with a fetched list and an app time zone, it chooses the
     * user's zone id, or the app zone's id when mUser is null, and sets the spinner and label.
     * Without them, it fetches the list behind a progress dialog, rebuilds the adapter and calls
     * itself again. For the language and currency rows, it uses the app language for a logged-out
     * user and mUser's values otherwise.
     */
    private void updateSettings() {
        if (mUserDataManager.isFetchedTimeZone() && AlnoTraApplication.getAppTimeZone() != null) {
            if (getActivity() != null) {
                int id;
                if (mUser != null) {
                    id = mUser.getTimeZoneId();
                } else {
                    id = AlnoTraApplication.getAppTimeZone().getId();
                }
                // The app zone's city and offset are the fallback; if the chosen id is in the
                // fetched list, the list entry's values are used instead. For example, with id 5
                // missing from the list the label shows the app zone.
                String cityName = AlnoTraApplication.getAppTimeZone().getCityName();
                String utcName = AlnoTraApplication.getAppTimeZone().getUtcOffset();

                if (mUserDataManager.getTimeZoneFromId(id) != null) {
                    cityName = mUserDataManager.getTimeZoneFromId(id).getCityName();
                    utcName = mUserDataManager.getTimeZoneFromId(id).getUtcOffset();
                }
                // Setting the selection fires the spinner listener; updateTimeZone then sees the
                // same city as the user's stored zone and sends nothing, provided the position
                // matches that zone.
                mTimezoneSpinner.setSelection(mUserDataManager.getTimeZonePosition(id));
                String a = "%1$s (UTC%2$s)";
                String timeZone = String.format(Locale.US, a, cityName, utcName);
                mTimezoneTextView.setText(timeZone);
            }
        } else if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
            final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
            dialog.show();
            mUserDataManager.requestFetchTimeZone(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
                @Override
                public void finish(boolean result) {
                    dialog.dismiss();
                    if (result) {
                        if (getActivity() != null) {
                            List<String> timezones = new ArrayList<>();
                            for (AppTimeZone appTimeZone : mUserDataManager.getTimeZoneList()) {
                                timezones.add(getString(R.string.dialog_different_timezone_list, appTimeZone.getCityName(), appTimeZone.getUtcOffset()));
                            }
                            ArrayAdapter<String> timeZoneAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_simple_navy, timezones);
                            timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            mTimezoneSpinner.setAdapter(timeZoneAdapter);
                        }
                        // Called again once the list is loaded, so the first branch can set the
                        // selection and label.
                        updateSettings();
                    } else {
                        if (getCustomActivity() != null) {
                            DialogUtils.showNetworkErrorDialog(getCustomActivity());
                        }
                    }
                }
            });
        }

        // Logged-out users have no mUser, so the language comes from the app setting, currency
        // shows "none", and the method returns before mUser is read.
        if(!NetworkHelper.isUserLoggedIn() ){
            mCurrencyTextView.setText(R.string.common_none);
            List<String> locales = Arrays.asList(User.SUPPORTED_LANGUAGE);
            if (locales.contains(AlnoTraApplication.getLanguage())) {
                DebugLog.d("onItemSelected: locale index =" + locales.indexOf(AlnoTraApplication.getLanguage()));
                mLanguageSpinner.setSelection(locales.indexOf(AlnoTraApplication.getLanguage()));
            }

            Locale userLocale = LocaleUtils.getLocale(AlnoTraApplication.getLanguage());
            mLanguageTextView.setText(LocaleUtils.getLocaleDisplayName(userLocale,getContext()));

            return ;
        }

        List<String> locales = Arrays.asList(User.SUPPORTED_LANGUAGE);
        // A language code not in SUPPORTED_LANGUAGE leaves the spinner where it is, but the text
        // row still shows that code's display name.
        if (locales.contains(mUser.getLanguageId())) {
            mLanguageSpinner.setSelection(locales.indexOf(mUser.getLanguageId()));
        }

        Locale userLocale = LocaleUtils.getLocale(mUser.getLanguageId());
        mLanguageTextView.setText(LocaleUtils.getLocaleDisplayName(userLocale, getContext()));

        mCurrencyTextView.setText(mUser.getCurrencyName());
    }

    /**
     * Handles the profile, coin and contract buttons by view id. Dialog fragments opened here get
     * this fragment as their target so their results return through the ProfileUpdateCallback
     * methods.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.profile_button_nickname: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getCustomActivity());
                    builder.setTitle(R.string.dialog_change_name_title);
                    // 法人はニックネームが変更できない
                    if (mUser.getAccountType().isCompanyPlan()) {
                        builder.setMessage(R.string.corporate_change_nickname_alert_message);
                        builder.setNegativeButton(R.string.common_close, null);
                        builder.show();
                    } else if (UserDataManager.getInstance().isSapuriUser()) {
                        TextView title = new TextView(getCustomActivity());
                        title.setText(R.string.dialog_error_account_change_nickname_title);
                        // The horizontal padding is converted from 20 dp, while the vertical 50 is
                        // passed as raw pixels.
                        title.setPadding((int) ScreenUtils.dipToPixel(getCustomActivity(), 20), 50, (int) ScreenUtils.dipToPixel(getCustomActivity(), 20), 50);
                        title.setTextColor(getResources().getColor(R.color.common_black));
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        builder.setMessage(R.string.dialog_error_account_change_nickname_details)
                                .setNegativeButton(R.string.common_cancel, null)
                                .setCustomTitle(title)
                                .setPositiveButton(R.string.go_to_inquiry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (getCustomActivity() == null) return;
                                        String address = NetworkHelper.getCsUrl(getCustomActivity()) + "&c=14";
                                        WebPopupActivity.startActivity(getCustomActivity(), address);
                                    }
                                });
                        builder.show();
                    }else{
                        NicknameDialogFragment dialogFragment = new NicknameDialogFragment();
                        Bundle args = new Bundle();
                        // The dialog gets the current nickname and the next allowed change date
                        // taken from mUser.
                        args.putString("default_nickname", mUser.getNickName());
                        args.putString("default_next_nickname_change_date", mUser.getNicknameNextChangeDate());
                        dialogFragment.setArguments(args);
                        dialogFragment.setTargetFragment(ProfileContractFragment.this, 0);
                        if (getFragmentManager() != null) {
                            dialogFragment.show(getFragmentManager(), "nickname");
                        }
                    }
                    break;
                }
                case R.id.profile_button_image: {
                    // Item 0 is the camera and item 1 the gallery; the indexes must match the
                    // which values handled in the switch below.
                    String[] imageDialogItems = new String[2];
                    imageDialogItems[0] = getString(R.string.dialog_image_camera);
                    imageDialogItems[1] = getString(R.string.dialog_image_gallery);
                    SelectDialogBuilder.createDialog(getCustomActivity(), null, imageDialogItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    // true means a missing permission is requested from the user;
                                    // the request's result comes back to onActivityResult, which
                                    // checks again without prompting.
                                    checkCameraPermission(true);
                                    break;
                                }
                                case 1: {
                                    checkGalleryPermission(true);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }).show();
                    break;
                }
                case R.id.profile_button_gender: {
                    GenderDialogFragment dialogFragment = new GenderDialogFragment();

                    Bundle args = new Bundle();
                    // The dialog starts from the gender's index and the current visibility flag;
                    // setGender later turns the returned index back into a Gender.
                    args.putInt("default_gender", mUser.getGender().getIndex());
                    args.putBoolean("default_isShow", mUser.isGenderShow());

                    dialogFragment.setArguments(args);
                    dialogFragment.setTargetFragment(ProfileContractFragment.this, 0);
                    if (getFragmentManager() != null) {
                        dialogFragment.show(getFragmentManager(), "gender");
                    }
                    break;
                }
                case R.id.profile_button_birthday: {
                    BirthDayDialogFragment dialogFragment = new BirthDayDialogFragment();
                    Bundle args = new Bundle();
                    // The birthday is passed as a formatted string, since Bundle arguments here
                    // carry strings and not Date objects.
                    String birthdayString = AppDateUtils.getDateJsonString(mUser.getBirthDay(), AppDateUtils.FORMAT_ID_YMD);
                    args.putString("default_birthday", birthdayString);
                    args.putBoolean("default_isShow", mUser.isBirthDayShow());

                    dialogFragment.setArguments(args);
                    dialogFragment.setTargetFragment(ProfileContractFragment.this, 0);
                    if (getFragmentManager() != null) {
                        dialogFragment.show(getFragmentManager(), "birthday");
                    }
                    break;
                }
                case R.id.profile_button_mail: {
                    // 法人はメールアドレスを変更できない
                    if (mUser.getAccountType().isCompanyPlan()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getCustomActivity());
                        builder.setTitle(R.string.dialog_change_email_title)
                                .setMessage(R.string.corporate_change_profile_alert_message)
                                .setNegativeButton(R.string.common_close, null)
                                .show();
                    } else {
                        PassChangeDialogFragment dialogFragment = new PassChangeDialogFragment();
                        Bundle args = new Bundle();
                        args.putInt("edit_type", 33);
                        args.putInt("item_name_res_id", R.string.profile_row_mail);
                        args.putInt("edit_id", 1);
                        args.putInt("pleasePassResId", R.string.dialog_please_password);

                        dialogFragment.setArguments(args);
                        dialogFragment.setTargetFragment(ProfileContractFragment.this, 0);
                        if (getFragmentManager() != null) {
                            dialogFragment.show(getFragmentManager(), "mail");
                        }
                    }
                    break;
                }
                case R.id.profile_button_password: {
                    // change_pass
                    openWebView(NetworkHelper.SERVER_BASE + "/mobapp/change_pass", v);
                    break;
                }
                case R.id.profile_button_nationality: {
                    CountryDataManager countryDataManager = CountryDataManager.getInstance();
                    CountryDialogFragment dialogFragment = new CountryDialogFragment();
                    Bundle args = new Bundle();
                    if (mUser != null) {
                        // The default selection is filled in only when the nationality list is
                        // loaded; isSapuriUser preselects by name and others by the user's stored
                        // id. country_type 0 marks the nationality dialog and 1 the residence one.
                        if (countryDataManager.getNationalityDataList() != null) {
                            if (UserDataManager.getInstance().isSapuriUser()) {
                                args.putInt("default_country", countryDataManager.getNationalityIndexFromName("Japanese"));
                            } else {
                                args.putInt("default_country", countryDataManager.getNationalityIndexFromId(mUser.getNationality())); // need fetch data at first.
                            }
                        }
                        args.putBoolean("default_isShow", mUser.isNationalityShow());
                    }
                    args.putInt("country_type", 0);
                    dialogFragment.setArguments(args);
                    dialogFragment.setTargetFragment(ProfileContractFragment.this, 0);
                    if (getFragmentManager() != null) {
                        dialogFragment.show(getFragmentManager(), "nationality");
                    }
                    break;
                }
                case R.id.profile_button_residence: {
                    CountryDataManager countryDataManager = CountryDataManager.getInstance();
                    CountryDialogFragment dialogFragment = new CountryDialogFragment();
                    Bundle args = new Bundle();
                    if (mUser != null) {
                        // Same as nationality, using the country list and the user's residence id.
                        if (countryDataManager.getCountryDataList() != null) {
                            if (UserDataManager.getInstance().isSapuriUser()) {
                                args.putInt("default_country", countryDataManager.getCountryIndexFromName("Japan"));
                            } else {
                                args.putInt("default_country", countryDataManager.getCountryIndexFromId(mUser.getResidence())); // need fetch data at first.
                            }
                        }
                        args.putBoolean("default_isShow", mUser.isResidenceShow());
                    }
                    args.putInt("country_type", 1);
                    dialogFragment.setArguments(args);
                    dialogFragment.setTargetFragment(ProfileContractFragment.this, 0);
                    if (getFragmentManager() != null) {
                        dialogFragment.show(getFragmentManager(), "residence");
                    }
                    break;
                }
                case R.id.coin_button_coin_history: {
                    String url = NetworkHelper.SERVER_BASE + "/mobapp/point";
                    openWebView(url, v);
                    break;
                }
                case R.id.contract_button_admission: {
                    // SPECIAL_COMPLIMENTARY users open the coupon plan change page, and everyone
                    // else opens AdmissionActivity. Both request codes lead to a forced fetch in
                    // onActivityResult when the result is not a cancel.
                    if (mUser!=null && mUser.getAccountType() == User.AccountType.SPECIAL_COMPLIMENTARY) {
                        Intent intent = new Intent(getCustomActivity(), RegisterWebViewActivity.class);
                        String url = NetworkHelper.SERVER_BASE + "/mobapp/notice/coupon_code_plan_change";
                        intent.putExtra("intent_url", url);
                        startActivityForResult(intent, 400);
                        break;
                    }

                    Intent intent = new Intent(getCustomActivity(), AdmissionActivity.class);
                    startActivityForResult(intent, 220);
                    getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                    break;
                }
                case R.id.contract_button_payment: {
                    // FAMILY_PLAN users and users with payment method 0 get a message only; others
                    // open the card change page, which is told whether the user has the old
                    // payment method.
                    if (mUser.getAccountType() == User.AccountType.FAMILY_PLAN) {
                        new AlertDialog.Builder(getCustomActivity())
                                .setMessage(R.string.dialog_card_change_message_from_familyplan_user)
                                .setPositiveButton(R.string.common_ok, null)
                                .show();
                    } else if (mUser.getPaymentMethod() == 0) {
                        new AlertDialog.Builder(getCustomActivity())
                                .setTitle(R.string.dialog_card_change_telecom_title)
                                .setMessage(R.string.dialog_card_change_telecom_message)
                                .setPositiveButton(R.string.common_ok, null)
                                .setCancelable(true)
                                .show();
                    } else {
                        Intent intent = new Intent(getCustomActivity(), RegisterWebViewActivity.class);
                        String url = NetworkHelper.SERVER_BASE + "/mobapp/payment/credit_change";
                        intent.putExtra("intent_url", url);
                        intent.putExtra("intent_change_old_payment", mUser.isOldPaymentMethod());
                        startActivityForResult(intent, 400);
                    }
                    break;
                }
                case R.id.contract_button_recess: {
                    String url = NetworkHelper.SERVER_BASE + "/mobapp/deactivation";
                    openWebView(url, v);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Sends a flag to the server only when a switch's checked state differs from the value stored
     * in mUser; XOR is true exactly when the two differ. For example, switch checked true and
     * stored false gives true, so the update is sent, while true and true sends nothing. With no
     * user yet, it fetches one and replays the same click.
     */
    private View.OnClickListener mOnSwitchChangedListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mUser == null) {
                if (getCustomActivity() != null) {
                    mUserDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(),
                            new UserDataManager.Callback() {
                                @Override
                                public void finish(boolean result) {
                                    if (result) {
                                        mUser = mUserDataManager.getUser();
                                        // Replays the original click once the user is available;
                                        // if the fetch fails the tap is dropped.
                                        mOnSwitchChangedListener.onClick(v);
                                    }
                                }
                            });
                }
                return;
            }
            switch (v.getId()) {
                case R.id.profile_switch_mail_magazine:
                case R.id.profile_switch_mail_magazine_sapuri: {
                    // Two mail magazine switches exist and only one is visible, so the switch that
                    // was tapped is the one read.
                    if (v.getId() == R.id.profile_switch_mail_magazine_sapuri) {
                        if (mMailMagazineSwitchSapuri.isChecked() ^ mUser.isReceivedMailMagazine()) {
                            setMailMagazineFlag(mMailMagazineSwitchSapuri.isChecked());
                        }
                    } else {
                        if (mMailMagazineSwitch.isChecked() ^ mUser.isReceivedMailMagazine()) {
                            setMailMagazineFlag(mMailMagazineSwitch.isChecked());
                        }
                    }
                    break;
                }
                case R.id.profile_switch_mail_reservation: {
                    if (mMailReservationSwitch.isChecked() ^ mUser.isReceivedReservationNotification()) {
                        setReservationNoticeFlag(mMailReservationSwitch.isChecked());
                    }
                    break;
                }
                case R.id.profile_switch_mail_cancel: {
                    if (mMailCancelSwitch.isChecked() ^ mUser.isReceivedCancelNotification()) {
                        setCancelNoticeFlag(mMailCancelSwitch.isChecked());
                    }
                    break;
                }
                case R.id.profile_switch_push_reservation:
                case R.id.profile_switch_push_cancel:{
                    if (getCustomActivity() != null) {
                        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
                        dialog.show();
                        // Both push switches are sent together in one call, so tapping either one
                        // also sends the other's current state. A response without updated set to
                        // true is treated as an error.
                        getCustomActivity().getNetworkHelper().updateNotificationSetting(mPushReservationSwitch.isChecked(), mPushCancelSwitch.isChecked(), new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(JSONObject jsonObject) {
                                dialog.dismiss();
                                if (!jsonObject.optBoolean("updated", false)) {
                                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                                }
                            }

                            @Override
                            public void error(String errorCode, String message) {
                                dialog.dismiss();
                                if (getCustomActivity() != null) {
                                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                                }
                            }
                        });
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            DebugLog.d("changed switch");
        }
    };

    /**
     * Maps each web button to its page URL and records the URL in preferences with setShowedScreen
     * before opening it.
     */
    private View.OnClickListener mWebButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = "";
            switch (v.getId()) {
                case R.id.coin_button_coin_expiration:
                    url = NetworkHelper.SERVER_BASE + "/mobapp/points/expiration_list";
                    break;
                case R.id.contract_button_receipt:
                    url = NetworkHelper.SERVER_BASE + "/mobapp/payment_history";
                    break;
                case R.id.contract_button_certificate:
                    url = NetworkHelper.SERVER_BASE + "/mobapp/certificate";
                    break;
                case R.id.contract_versant_tin:
                    url = NetworkHelper.SERVER_BASE + "/mobapp/versant_tin";
                    break;
            }
            if (getCustomActivity() != null) {
                PreferencesManager.getInstance(getCustomActivity()).setShowedScreen(url);
            }
            openWebView(url, v);
        }
    };

    /**
     * Holds a chooser result received while the fragment was not resumed, until onResume or
     * launchCropActivity uses it.
     */
    private Uri mActivityResultUriTemp;
    private ImageChooser mImageChooser;

    /**
     * The order of checks matters. Code 520 refetches before the cancel check, so even a cancelled
     * result refetches. Permission request codes retry without prompting. A cancel then stops
     * everything else. Codes 400, 430 and 220 refetch. A chooser result is cropped, or kept for
     * onResume if the fragment is not resumed, and a crop result is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.d("onActivityResult");
        if (requestCode == 520) {
            fetch(true);
            return;
        }

        if (requestCode == CustomActivity.IntentCode.PERMISSION_CAMERA) {
            checkCameraPermission(false);
        }

        if (requestCode == CustomActivity.IntentCode.PERMISSION_GALLERY) {
            checkGalleryPermission(false);
        }

        // Placed after the permission checks, so a cancelled result still lets them retry.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if (requestCode == 400) {
            fetch(true);
            return;
        }

        // Code 430 has no return, but a result with this code matches none of the later branches.
        if (requestCode == 430) {
            fetch(true);
        }

        if (requestCode == 220) {
            fetch(true);
            return;
        } else if (requestCode == CustomActivity.IntentCode.IMAGE_CHOOSER) {
            Uri imageUri = mImageChooser.getUriOnActivityResult(getCustomActivity(), requestCode, resultCode, data);

            // Starting the crop activity is put off until onResume when this fragment is not yet
            // resumed.
            if (!mIsResumed) {
                DebugLog.d("activity is not resumed ");
                mActivityResultUriTemp = imageUri;
                return;
            }

            launchCropActivity(imageUri);
        } else if (requestCode == Crop.REQUEST_CROP) {
            DebugLog.d("try update image");
            Bitmap bitmap = null;
            // Reads the cropped image, scales it to 720 by 720 without filtering, and uploads it;
            // the square crop keeps this scale free of stretching. Any exception, including a
            // missing output, shows a generic error dialog.
            try {
                Uri croppedUri = Crop.getOutput(data);
                bitmap = MediaStore.Images.Media.getBitmap(getCustomActivity().getContentResolver(), croppedUri);
                bitmap = Bitmap.createScaledBitmap(bitmap, 720, 720, false);

                uploadProfileImage(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                if (getCustomActivity() != null) {
                    new AlertDialog.Builder(getCustomActivity())
                            .setMessage(R.string.common_error)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                }
            }
        }
    }

    /**
     * Needs camera and write storage permission. With fromUser true a missing permission is
     * requested; with false, as on the retry from onActivityResult, nothing is requested and the
     * chooser opens only if both permissions are already granted.
     */
    final void checkCameraPermission(boolean fromUser) {
        String[] PERMISSIONS = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        if (!AppPermissionUtils.hasPermissions(getCustomActivity(), PERMISSIONS)) {
            if (fromUser) {
                ActivityCompat.requestPermissions(getCustomActivity(), PERMISSIONS, CustomActivity.IntentCode.PERMISSION_CAMERA);
            }
        } else {
            Intent intent = mImageChooser.getCameraChooserIntent();
            startActivityForResult(intent, CustomActivity.IntentCode.IMAGE_CHOOSER);
        }
    }

    /**
     * Same flow as the camera check, with read storage permission only and the gallery intent.
     */
    private void checkGalleryPermission(boolean fromUser) {
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        if (!AppPermissionUtils.hasPermissions(getCustomActivity(), PERMISSIONS)) {
            if (fromUser) {
                ActivityCompat.requestPermissions(getCustomActivity(), PERMISSIONS, CustomActivity.IntentCode.PERMISSION_GALLERY);
            }
        } else {
            Intent intent = mImageChooser.getGalleryChooserIntent();
            startActivityForResult(intent, CustomActivity.IntentCode.IMAGE_CHOOSER);
        }
    }

    /**
     * Loads a reduced copy of the picked image, writes it to a temporary file and starts a square
     * crop whose output is the fixed cache file "cropped", overwritten on every crop. The crop
     * result returns to this fragment with Crop.REQUEST_CROP.
     */
    private void launchCropActivity(Uri fromUri) {
        DebugLog.d("launch Crop Activity");

        Uri tempUri = Uri.fromFile(new File(getCustomActivity().getCacheDir(), "cropped"));

        Bitmap reductionBitmap = ImageUtils.loadReductionBitmap(getCustomActivity(), fromUri);
        File tempFile = ImageUtils.saveTempBitmap(getCustomActivity(), reductionBitmap);
        // Cleared before the crop starts, so the next onResume does not start it a second time.
        mActivityResultUriTemp = null;
        Crop.of(Uri.fromFile(tempFile), tempUri).asSquare().start(getCustomActivity(), this);
    }

    /**
     * On success the uploaded bitmap is trimmed to a circle and shown directly, without reloading
     * the image from the server.
     */
    private void uploadProfileImage(final Bitmap bitmap) {
        DebugLog.d("update image");

        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.uploadProfileImage(getCustomActivity().getNetworkHelper(),
            bitmap,
            new UserDataManager.Callback() {
                @Override
                public void finish(boolean result) {
                    dialog.dismiss();
                    if (result) {
                        mIconImageView.setImageBitmap(ImageUtils.trimCircleBitmap(bitmap));
                    } else {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }
                }
            });
    }

    @Override
    public void setNickname(String nickname) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.updateNickname(getCustomActivity().getNetworkHelper(), nickname, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                    fetch(true);
                } else {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }
                }
            }
        });
    }

    @Override
    public void setBirthDay(Date birthDay, boolean isShow) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();

        mUserDataManager.updateBirthDay(getCustomActivity().getNetworkHelper(), birthDay, isShow, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                } else {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }                }
            }
        });
    }

    @Override
    public void setGender(int gender, boolean isShow) {
        // The dialog returns a gender index, which is turned back into the Gender value the
        // manager takes.
        Gender genderEnum = Gender.fromIndex(gender);
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.updateGender(getCustomActivity().getNetworkHelper(), genderEnum, isShow, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                } else {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }                }
            }
        });
    }

    @Override
    public void setNationality(int country, boolean isShow) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.updateNationality(getCustomActivity().getNetworkHelper(), country, isShow, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                } else {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }                }
            }
        });
    }

    @Override
    public void setResidence(int country, boolean isShow) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.updateResidence(getCustomActivity().getNetworkHelper(), country, isShow, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                } else {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }                }
            }
        });
    }

    @Override
    public void setMailAddress(String mailAddress) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.updateMailAddress(getCustomActivity().getNetworkHelper(), mailAddress, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                } else {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }                }
            }
        });
    }

    @Override
    public void setPassword(String password) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.updatePassword(getCustomActivity().getNetworkHelper(), password, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                } else {
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            }

        });
    }

    /**
     * Called by the switch listener only when the switch differs from the stored flag; the redraw
     * sets both mail magazine switches from the updated user.
     */
    public void setMailMagazineFlag(boolean isOn) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.updateMailMagazineFlag(getCustomActivity().getNetworkHelper(), isOn, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                } else {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }                }
            }
        });
    }

    /**
     * Sent only when the mail reservation switch differs from the stored flag; on success
     * updateNotification runs again through showUserDetail, which also asks the server for the
     * push settings again.
     */
    public void setReservationNoticeFlag(boolean isOn) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.updateReservationNoticeFlag(getCustomActivity().getNetworkHelper(), isOn, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                } else {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }                }
            }
        });
    }

    /**
     * Works like setReservationNoticeFlag, for the cancellation mail flag.
     */
    public void setCancelNoticeFlag(boolean isOn) {
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mUserDataManager.updateCancelNoticeFlag(getCustomActivity().getNetworkHelper(), isOn, new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                dialog.dismiss();
                if (result) {
                    mUser = mUserDataManager.getUser();
                    showUserDetail();
                } else {
                    if (getCustomActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getCustomActivity());
                    }
                }
            }
        });
    }

    /**
     * Opens the URL in a WebFragment that is shown through the base class's showFragment, with the
     * tapped view passed along.
     */
    private void openWebView(String url, View v) {
        WebFragment webFragment = new WebFragment();
        webFragment.setArguments(WebFragment.createUrlArguments(url));
        showFragment(webFragment, v,false);
    }
}
