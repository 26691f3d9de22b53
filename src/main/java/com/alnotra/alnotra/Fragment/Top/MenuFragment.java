/*
 * Builds the app's top-level menu tab and sends each tap on a menu row to a sub-screen:
 * ProfileContractFragment or OtherMenuFragment, or a WebFragment that opens a server page. Which
 * rows are shown or enabled depends on login state and the account type held by UserDataManager.
 * The badges come from PreferencesManager "showed screen" flags and from a server count of help
 * inquiries. onResume, reloadData and onShow refresh these views, and a static helper works out
 * the menu tab's own badge. setUserVisibleHint, onResume and navigateToPage share mIsVisible so
 * that a redirect to the help page only runs while this tab is on screen.
 */
package com.alnotra.alnotra.Fragment.Top;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Menu.OtherMenuFragment;
import com.alnotra.alnotra.Fragment.Menu.ProfileContractFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

import org.json.JSONObject;

/**
 * The button and badge fields are null until initViews runs. That is why moveToTop,
 * updateGuideBadge, fetchInfo and clickHelpButton check for null first.
 */
public class MenuFragment extends TopFragment {
    private View mProfileButton;
    private View mContractButton;
    private View mCoinButton;
    private View mSettingsButton;
    private View mInviteButton;
    private View mFriendButton;
    private View mDiscountButton;
    private View mLogoutButton;
    private View mAboutButton;
    private View mGuideButton;
    private View mHelpButton;
    private View mFamilyPlanButton;
    private View mFamilyPlanSettingButton;
    private View mMessageBoardButton;
    private View mExternalAppsButton;

    private View mCampaignMenuContainer;

    private View mProfileBadge;
    private View mContractBadge;
    private View mGuideBadge;
    private View mCampaignBadge;
    private View mHelpBadge;

    private View mActionButtonMargin;

    private ScrollView mScrollView;

    private NetworkHelper mNetworkHelper;
    private PreferencesManager mPreferencesManager;

    /**
     * Passed to OtherMenuFragment with the help layout. The code shown never assigns it, so it
     * stays 0.
     */
    private int mInquiryUnreadCount = 0;

    /**
     * True while the tab is taken to be on screen, as set in setUserVisibleHint. The help-page
     * redirects in onResume and navigateToPage only run while this is true.
     */
    private boolean mIsVisible = false;

    /**
     * Lets exactly one "visible but not yet resumed" call to setUserVisibleHint count as visible.
     * After that first time the flag is cleared.
     */
    private boolean mIsFirstInstance = true;

    /**
     * Failed user fetches in a row; the count goes back to 0 after success or the fifth retry.
     */
    private int mFetchUserRetryCount = 0;

    /**
     * Logout
     */

    private View.OnClickListener mLogoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logout();
        }
    };


    /**
     * Handles the profile, contract, coin, settings and notification rows. Each row opens the same
     * ProfileContractFragment class, and only the layout passed in its arguments differs.
     */
    private View.OnClickListener mProfileAndContractClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Check Login
            if (getActivity() != null && !NetworkHelper.isUserLoggedIn()) {

                // A logged-out user goes to the welcome screen with the popup animation, and no
                // menu page opens.
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                return;
            }

            // Nothing happens when the host activity does not implement MainActivityCallback.
            if (getActivity() instanceof MainActivityCallback) {

                final MainActivityCallback callback = (MainActivityCallback) getActivity();

                ProfileContractFragment fragment = new ProfileContractFragment();

                switch (view.getId()) {

                    case R.id.menu_button_profile: {

                        fragment.setArguments(ProfileContractFragment.createArguments(R.layout.fragment_menu_profile));

                        break;
                    }
                    case R.id.menu_button_lesson_contract: {

                        fragment.setArguments(ProfileContractFragment.createArguments(R.layout.fragment_menu_contract));

                        break;
                    }
                    case R.id.menu_button_coin: {

                        fragment.setArguments(ProfileContractFragment.createArguments(R.layout.fragment_menu_coin));

                        break;
                    }
                    case R.id.menu_button_settings: {

                        fragment.setArguments(ProfileContractFragment.createArguments(R.layout.fragment_menu_settings));

                        break;
                    }
                    // The field mInviteButton is bound to this notification id in initViews, so
                    // that button opens the notification layout.
                    case R.id.menu_button_notification: {

                        fragment.setArguments(ProfileContractFragment.createArguments(R.layout.fragment_menu_notification));

                        break;
                    }
                }

                callback.showFragment(fragment, view, true);
            }
        }
    };

    /**
     * Handles the About, Help and external-apps rows. Each one opens an OtherMenuFragment whose
     * arguments name the layout to show.
     */
    private View.OnClickListener mOtherMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (getActivity() instanceof MainActivityCallback) {

                final MainActivityCallback callback = (MainActivityCallback) getActivity();

                OtherMenuFragment fragment = new OtherMenuFragment();

                switch (view.getId()) {

                    case R.id.menu_button_about: {

                        fragment.setArguments(OtherMenuFragment.createArguments(R.layout.fragment_menu_about));

                        break;
                    }
                    case R.id.menu_button_help: {

                        // Passes a pending redirect on to the help screen it opens. The call below
                        // then gets !isNavigateToPage(), so that argument is false while a
                        // redirect is pending.
                        if (isNavigateToPage()) {
                            fragment.setNavigateToPage(true, getNavigatePage());
                        }

                        fragment.setArguments(OtherMenuFragment.createArguments(R.layout.fragment_menu_help, mInquiryUnreadCount));

                        break;
                    }
                    case R.id.menu_button_external_apps: {

                        fragment.setArguments(OtherMenuFragment.createArguments(R.layout.fragment_menu_external_app));

                        break;
                    }
                }

                callback.showFragment(fragment, view, true, !isNavigateToPage());
            }
        }
    };

    /**
     * Handles rows that open a server page in a WebFragment. The page is chosen by the row's view
     * id. The URL is saved as a "showed screen" before it opens, which clears any badge that
     * depends on it.
     */
    private View.OnClickListener mWebButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String url = "";

            PreferencesManager preferencesManager = PreferencesManager.getInstance(getActivity());

            switch (view.getId()) {

                case R.id.menu_button_invite: {

                    url = NetworkHelper.SERVER_BASE + "/mobapp/invite_friends";

                    break;
                }
                case R.id.menu_button_discount: {

                    // After this URL is saved, onResume hides mCampaignBadge and updateBadge stops
                    // counting the coin campaign.
                    url = NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin";

                    break;
                }
                case R.id.menu_button_message_board: {

                    url = NetworkHelper.SERVER_BASE + "/mobapp/message-board";
                    break;
                }
                case R.id.menu_button_family: {

                    // A logged-in complimentary user on a device where purchase can be used gets
                    // the change-plan dialog, and no page opens.
                    if (NetworkHelper.isUserLoggedIn()) {

                        if (NetworkHelper.canUsePurchase()) {

                            if (UserDataManager.getInstance().isComplimentaryUser()) {
                                DialogUtils.showChangePlanDialog(getActivity(), MenuFragment.this, R.string.dialog_require_change_plan_message_purchase);
                                return;
                            }
                        }

                    } else {
                        // 未ログイン時
                        MainActivity.setIsFromMenu(true);
                        url = NetworkHelper.SERVER_BASE + "/mobapp/plan/family";
                        break;
                    }

                }
                case R.id.menu_button_family_setting: {
                    url = NetworkHelper.SERVER_BASE + "/mobapp/family";
                    break;
                }
                case R.id.menu_button_help: {
                    url = NetworkHelper.SERVER_BASE + "/mobapp/menu_inquiry";
                    break;
                }
            }

            preferencesManager.setShowedScreen(url);

            WebFragment fragment;
            fragment = new WebFragment();
            fragment.setArguments(WebFragment.createUrlArguments(url));
            showFragment(fragment, view, true);

        }
    };

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_top_menu, container, false);

        // Used for this fragment's user and info-count requests.
        mNetworkHelper = new NetworkHelper(getActivity());

        mPreferencesManager = PreferencesManager.getInstance(getContext());

        mFamilyPlanButton = view.findViewById(R.id.menu_button_family);

        mFamilyPlanSettingButton = view.findViewById(R.id.menu_button_family_setting);

        mMessageBoardButton = view.findViewById(R.id.menu_button_message_board);

        mScrollView = view.findViewById(R.id.scrollView);

        mLogoutButton = view.findViewById(R.id.menu_button_signout);

        mExternalAppsButton = view.findViewById(R.id.menu_button_external_apps);

        mProfileButton = view.findViewById(R.id.menu_button_profile);
        mContractButton = view.findViewById(R.id.menu_button_lesson_contract);
        mCoinButton = view.findViewById(R.id.menu_button_coin);
        mSettingsButton = view.findViewById(R.id.menu_button_settings);
        // The field names and view ids are crossed here. mInviteButton holds the notification row
        // and mFriendButton holds the invite row.
        mInviteButton = view.findViewById(R.id.menu_button_notification);
        mFriendButton = view.findViewById(R.id.menu_button_invite);
        mDiscountButton = view.findViewById(R.id.menu_button_discount);
        mHelpButton = view.findViewById(R.id.menu_button_help);
        mAboutButton = view.findViewById(R.id.menu_button_about);
        mGuideButton = view.findViewById(R.id.menu_button_guide);

        mCampaignMenuContainer = view.findViewById(R.id.campaign_menu_container);

        mActionButtonMargin = view.findViewById(R.id.menu_view_margin_actionButton);

        mProfileButton.setOnClickListener(mProfileAndContractClickListener);
        mContractButton.setOnClickListener(mProfileAndContractClickListener);
        mCoinButton.setOnClickListener(mProfileAndContractClickListener);
        mSettingsButton.setOnClickListener(mProfileAndContractClickListener);
        mInviteButton.setOnClickListener(mProfileAndContractClickListener);


        // The guide page URL is built by NetworkHelper.addUserMenuBadges and saved as shown before
        // it opens.
        mGuideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String url = NetworkHelper.addUserMenuBadges(NetworkHelper.SERVER_BASE + "/mobapp/menu-guide", getActivity());

                PreferencesManager.getInstance(getCustomActivity()).setShowedScreen(url);

                final WebFragment fragment = new WebFragment();
                fragment.setArguments(WebFragment.createUrlArguments(url));

                // When the guide page closes, the guide badge is checked again. The tab badge at
                // index 4 is also recomputed, but only if the activity can take tab badges,
                // because updateBadge casts to TabBadgeCallback without a check.
                fragment.setCloseCallback(new CloseCallback() {

                    @Override
                    public void onClose() {

                        updateGuideBadge();

                        if (getCustomActivity() instanceof CustomActivity.TabBadgeCallback) {
                            MenuFragment.updateBadge(getCustomActivity(), 4);
                        }
                    }
                });
                showFragment(fragment, view, false);
            }
        });
        mFriendButton.setOnClickListener(mWebButtonClickListener);
        mDiscountButton.setOnClickListener(mWebButtonClickListener);
        // Help uses the web listener, so a tap on it, including one from clickHelpButton, opens
        // /mobapp/menu_inquiry.
        mHelpButton.setOnClickListener(mWebButtonClickListener);

        mAboutButton.setOnClickListener(mOtherMenuClickListener);

        mExternalAppsButton.setOnClickListener(mOtherMenuClickListener);
        mFamilyPlanButton.setOnClickListener(mWebButtonClickListener);
        mFamilyPlanSettingButton.setOnClickListener(mWebButtonClickListener);
        mMessageBoardButton.setOnClickListener(mWebButtonClickListener);

        mLogoutButton.setOnClickListener(mLogoutClickListener);

        /**
         * Badge
         */
        mProfileBadge = view.findViewById(R.id.menu_badge_profile);
        mContractBadge = view.findViewById(R.id.menu_badge_contract);
        mGuideBadge = view.findViewById(R.id.menu_badge_guide);
        mCampaignBadge = view.findViewById(R.id.menu_badge_discount);
        mHelpBadge = view.findViewById(R.id.menu_badge_help);

        // Only this null check guards getInstance here. The Sapuri check further down calls
        // getInstance() without one.
        User user = null;
        if (UserDataManager.getInstance() != null) {
            user = UserDataManager.getInstance().getUser();
        }

        // Where purchase cannot be used, both family rows are hidden. The contract row is also
        // hidden for company-plan users and for free users other than FREE_ERROR. For example, a
        // FREE_ERROR user keeps the contract row.
        if (!NetworkHelper.canUsePurchase()) {

            mFamilyPlanButton.setVisibility(View.GONE);
            mFamilyPlanSettingButton.setVisibility(View.GONE);

            // Google Play限定版ユーザー対応：マイレッスン契約ボタン非表示
            if ((
                    user != null
                            && (
                            (user.getAccountType().isFree() && user.getAccountType() != User.AccountType.FREE_ERROR)
                                    || user.getAccountType().isCompanyPlan()
                    )
            )) {
                mContractButton.setVisibility(View.GONE);
            }
        }

        // Company-plan users have their version of the price page marked as seen at once, so it
        // never counts toward the guide badge.
        if (user != null && user.getAccountType().isCompanyPlan()) {

            mPreferencesManager.setShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1company");
        }

        // サプリユーザーはキャンペーンメニュー、掲示板、外部アプリを非表示
        if (UserDataManager.getInstance().isSapuriUser()) {
            mCampaignMenuContainer.setVisibility(View.GONE);
            mMessageBoardButton.setVisibility(View.GONE);
            mExternalAppsButton.setVisibility(View.GONE);
        }

        if (user != null) {
            // The discount row is shown only when isJapaneseLang() is true and the user is not on
            // a company plan. With no user loaded, the row keeps its layout visibility.
            mDiscountButton.setVisibility((UserDataManager.getInstance().isJapaneseLang() && !user.getAccountType().isCompanyPlan()) ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    /**
     * The checks run in order and the first match wins. If purchase cannot be used, both rows are
     * hidden. A family-plan user or one with a child sees only the settings row. Company plan or
     * bit 0 of getItemShowFlag() being clear hides both. For example, a FAMILY_PLAN user whose
     * flag is 0 still gets the settings row, because the second check comes first.
     */
    private void initFamilyPlanButton(User user) {
        // enable products デフォルト非表示
        if (!NetworkHelper.canUsePurchase()) {
            mFamilyPlanButton.setVisibility(View.GONE);
            mFamilyPlanSettingButton.setVisibility(View.GONE);
        } else if (user != null && (user.getAccountType() == User.AccountType.FAMILY_PLAN || user.hasChild())) {
            mFamilyPlanButton.setVisibility(View.GONE);
            mFamilyPlanSettingButton.setVisibility(View.VISIBLE);
        // 法人プラン、またはファミリープラン表示フラグ無しでは非表示
        } else if (user != null && (user.getAccountType().isCompanyPlan() || (User.getItemShowFlag() & 1) == 0)) {
            mFamilyPlanButton.setVisibility(View.GONE);
            mFamilyPlanSettingButton.setVisibility(View.GONE);
        } else {
            mFamilyPlanButton.setVisibility(View.VISIBLE);
            mFamilyPlanSettingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Logout is shown only for a loaded user whose account type is neither APP_PLAN nor
     * APP_PLAN_TRIAL. With a null user it is hidden.
     */
    private void initLogoutButton(User user) {

        if (user != null && user.getAccountType() != User.AccountType.APP_PLAN && user.getAccountType() != User.AccountType.APP_PLAN_TRIAL) {
            mLogoutButton.setVisibility(View.VISIBLE);
        } else {
            mLogoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An expired complimentary plan turns off every row that changeEnabled touches. The rows
        // tied to an account also need a login.
        User user = UserDataManager.getInstance().getUser();

        boolean isExpiredComplimentary = false;
        if (user != null) {
            isExpiredComplimentary = user.isExpiredComplimentaryPlan();
        }
        changeEnabled(mGuideButton, !isExpiredComplimentary);
        changeEnabled(mFriendButton, !isExpiredComplimentary);
        changeEnabled(mDiscountButton, !isExpiredComplimentary);
        changeEnabled(mAboutButton, !isExpiredComplimentary);
        changeEnabled(mHelpButton, !isExpiredComplimentary);

        changeEnabled(mFamilyPlanSettingButton, !isExpiredComplimentary);
        changeEnabled(mFamilyPlanButton, !isExpiredComplimentary);
        changeEnabled(mProfileButton, NetworkHelper.isUserLoggedIn() && !isExpiredComplimentary);
        changeEnabled(mContractButton, NetworkHelper.isUserLoggedIn() && !isExpiredComplimentary);
        changeEnabled(mCoinButton, NetworkHelper.isUserLoggedIn() && !isExpiredComplimentary);
        changeEnabled(mSettingsButton, NetworkHelper.isUserLoggedIn() && !isExpiredComplimentary);
        changeEnabled(mInviteButton, NetworkHelper.isUserLoggedIn() && !isExpiredComplimentary);
        changeEnabled(mMessageBoardButton, NetworkHelper.isUserLoggedIn() && !isExpiredComplimentary);
        changeEnabled(mExternalAppsButton, NetworkHelper.isUserLoggedIn() && !isExpiredComplimentary);

        // This spacer is shown exactly when the account rows above are disabled. That happens when
        // the user is logged out or the complimentary plan has expired.
        mActionButtonMargin.setVisibility(NetworkHelper.isUserLoggedIn() && !isExpiredComplimentary ? View.GONE : View.VISIBLE);

        AlnoTraApplication.getLanguage();

        if (NetworkHelper.isUserLoggedIn()) {

            if (UserDataManager.getInstance().getUser() != null) {
                UserDataManager.getInstance().getUser().getLanguageId();
            }

            // Starts the retrying fetchUser chain only when the user has not been fetched yet.
            if (!UserDataManager.getInstance().isFetchedUser()) {
                fetchUser();
            }
        }

        PreferencesManager preferencesManager = PreferencesManager.getInstance(getActivity());

        // 集団プラン
        user = UserDataManager.getInstance().getUser();
        // Company-plan users who are logged in are tracked against the "1company" price URL, and
        // everyone else against the plain one. If that page has not been seen, its fee badge state
        // is reset.
        String URL_PRICE = (NetworkHelper.isUserLoggedIn() && user != null && user.getAccountType().isCompanyPlan()) ? NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1company" : NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1";
        if (!preferencesManager.isShowedScreen(URL_PRICE)) {
            preferencesManager.resetAboutFeeBadge(URL_PRICE);
        }

        updateGuideBadge();

        if (getActivity() != null) {

            mCampaignBadge.setVisibility(NetworkHelper.isUserLoggedIn() && !preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin") ? View.VISIBLE : View.GONE);
        }

        // Runs on every resume, so the help badge follows the latest inquiry count.
        fetchInfo();

        if (NetworkHelper.isUserLoggedIn()) {

            final UserDataManager userDataManager = UserDataManager.getInstance();

            // With the user already fetched, the family row, logout row and profile badge are set
            // at once. A nationality or residence of -1 turns on the profile badge.
            if (userDataManager.isFetchedUser()) {

                initFamilyPlanButton(userDataManager.getUser());

                initLogoutButton(userDataManager.getUser());

                User _user = userDataManager.getUser();

                mProfileBadge.setVisibility((_user.getNationality() == -1 || _user.getResidence() == -1) ? View.VISIBLE : View.GONE);

            } else {

                // This request is separate from the fetchUser chain above, and both may be
                // running. This one only updates views: on failure it hides the family-plan row,
                // the logout row and the profile badge.
                userDataManager.requestFetchUser(mNetworkHelper, new UserDataManager.Callback() {

                    @Override
                    public void finish(boolean isSuccessful) {

                        if (isSuccessful) {

                            initFamilyPlanButton(userDataManager.getUser());
                            initLogoutButton(userDataManager.getUser());

                            User user = userDataManager.getUser();

                            mProfileBadge.setVisibility((user.getNationality() == -1 || user.getResidence() == -1) ? View.VISIBLE : View.GONE);

                        } else {
                            // enable products デフォルト非表示
                            mFamilyPlanButton.setVisibility((View.GONE));
                            mLogoutButton.setVisibility(View.GONE);

                            mProfileBadge.setVisibility(View.GONE);
                        }
                    }

                });
            }
        } else {

            // enable products デフォルト非表示
            mFamilyPlanButton.setVisibility(
                    ((User.getItemShowFlag() & 1) == 0 || !NetworkHelper.canUsePurchase()) ? View.GONE : View.VISIBLE
            );
            mFamilyPlanSettingButton.setVisibility(View.GONE);

            mLogoutButton.setVisibility(View.GONE);
            mProfileBadge.setVisibility(View.GONE);
        }

        // A redirect from another page is carried out here only while the tab is visible.
        // Otherwise setUserVisibleHint runs it later.
        if (mIsVisible) {
            // 他ページからリダイレクトされてきた場合
            if (isNavigateToPage()) {
                navigateToPage(getNavigatePage());
            }
        }
    }

    /**
     * The guide badge hides only when all six guide pages have been seen: service, price (the
     * variant for the account type), counseling, reserve guide, guide and callan index. If any one
     * of them is still unseen, the badge shows.
     */
    private void updateGuideBadge() {

        if (mGuideBadge == null) {
            return;
        }

        PreferencesManager preferencesManager = PreferencesManager.getInstance(getActivity());

        User user = UserDataManager.getInstance().getUser();

        String URL_PRICE = (NetworkHelper.isUserLoggedIn() && user != null && user.getAccountType().isCompanyPlan()) ? NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1company" : NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1";

        boolean result = preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/usage/service") &&
                preferencesManager.isShowedScreen(URL_PRICE) &&
                preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/counseling") &&
                preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/reserveguide") &&
                preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/guide") &&
                preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/callan/index");
        mGuideBadge.setVisibility(result ? View.GONE : View.VISIBLE);
    }

    /**
     * Unlike onResume, this always fetches the user again when logged in. It only updates the
     * family row: a failed fetch hides the family-plan button and leaves the settings row as it
     * was.
     */
    @Override
    public void reloadData() {

        if (NetworkHelper.isUserLoggedIn()) {

            final UserDataManager userDataManager = UserDataManager.getInstance();
            userDataManager.requestFetchUser(mNetworkHelper, new UserDataManager.Callback() {

                @Override
                public void finish(boolean isSuccessful) {

                    if (isSuccessful) {
                        initFamilyPlanButton(userDataManager.getUser());

                    } else {
                        // enable products デフォルト非表示
                        mFamilyPlanButton.setVisibility((View.GONE));

                    }
                }

            });
        }

        updateGuideBadge();

        fetchInfo();
    }

    @Override
    public void moveToTop(boolean isAnimated) {

        if (mScrollView != null) {

            if (isAnimated) {

                mScrollView.smoothScrollTo(0, 0);

            } else {
                mScrollView.scrollTo(0, 0);
            }
        }

    }

    /**
     * Turns the tab badge on when a logged-in user has not seen the coin campaign, or when any of
     * the six guide pages is unseen. If neither holds, a logged-in user with nationality or
     * residence -1 also turns it on. In every other case it is turned off. The activity must
     * implement TabBadgeCallback, or the cast throws.
     */
    public static void updateBadge(Activity activity, int tabIndex) {

        PreferencesManager preferencesManager = PreferencesManager.getInstance(activity);

        User priceUser = UserDataManager.getInstance().getUser();
        String URL_PRICE = (NetworkHelper.isUserLoggedIn() && priceUser != null && priceUser.getAccountType().isCompanyPlan()) ? NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1company" : NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1";

        boolean result = (NetworkHelper.isUserLoggedIn() &&
                !preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin")) ||
                (
                        !preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/usage/service") ||
                                !preferencesManager.isShowedScreen(URL_PRICE) ||
                                !preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/counseling") ||
                                !preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/reserveguide") ||
                                (!preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/guide"))
                                ||
                                !preferencesManager.isShowedScreen(NetworkHelper.SERVER_BASE + "/mobapp/callan/index")
                );

        if (result) {
            ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabIndex, true);
            return;
        }

        if (NetworkHelper.isUserLoggedIn()) {

            User user = UserDataManager.getInstance().getUser();

            if (user != null) {

                if (user.getNationality() == -1 || user.getResidence() == -1) {
                    ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabIndex, true);
                    return;
                }
            }
        }

        ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabIndex, false);
    }


    /**
     * Each failed attempt calls this method again at once, with no delay. A run of failures
     * therefore makes at most six requests in total, the first one plus five retries.
     */
    private void fetchUser() {

        final UserDataManager userDataManager = UserDataManager.getInstance();
        userDataManager.requestFetchUser(mNetworkHelper, new UserDataManager.Callback() {

            @Override
            public void finish(boolean isSuccessful) {

                // The account type is updated after every attempt, whether it succeeded or not. A
                // failed fetch is retried at once, up to 5 times.
                userDataManager.updateAccountType(getActivity());

                if (!isSuccessful && mFetchUserRetryCount < 5) {
                    mFetchUserRetryCount++;
                    fetchUser();
                } else {
                    mFetchUserRetryCount = 0;
                }
            }

        });
    }

    /**
     * The dialog can only be closed with its buttons. OK sets the trial walkthrough dialog flag
     * before the activity logs the user out, and Cancel only dismisses the dialog.
     */
    private void logout() {

        if (getActivity() != null) {

            new AlertDialog.Builder(getActivity())

                    .setTitle(R.string.common_check)
                    .setMessage(R.string.dialog_logout_message)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (getCustomActivity() != null) {

                                PreferencesManager.getInstance(getActivity()).setShowTrialWalkThroughDialog(true);

                                getCustomActivity().logOut();
                            }

                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .setCancelable(false)
                    .show();

        }

    }

    /**
     * Simulates a tap on the help row, which routes through its click listener. It returns early
     * if the view does not exist yet.
     */
    public void clickHelpButton() {

        if (mHelpButton == null) {
            return;
        }
        mHelpButton.performClick();
    }

    private void fetchInfo() {

        // Skipped when the fragment is not attached or initViews has not run, so the callback
        // never touches a missing badge.
        if (!isAdded() || mHelpBadge == null) {
            return;
        }

        if (NetworkHelper.isUserLoggedIn()) {
            mNetworkHelper.requestInfoCount(new NetworkHelper.NetworkCallback() {

                // An error leaves the help badge as it was.
                @Override
                public void error(String errorMessage, String errorCode) {


                }

                @Override
                public void finish(JSONObject jsonObject) {

                    // The help badge shows when the "inquiry" count is above 0. A missing key
                    // counts as 0.
                    int inquiryInfo = jsonObject.optInt("inquiry", 0);

                    if (inquiryInfo > 0) {
                        mHelpBadge.setVisibility(View.VISIBLE);
                    } else {
                        mHelpBadge.setVisibility(View.GONE);
                    }

                }
            });
        } else {

            mHelpBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        // Each time the tab is shown, the user, guide badge and help badge are refreshed.
        reloadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // ページ表示時
        if (isVisibleToUser && isResumed()) {
            // 他ページで表示中の状況からのリダイレクトを許可する

            mIsVisible = true;

            // 初回タブ以下の分岐からのリダイレクトを許可する
        } else if (isVisibleToUser && !isResumed() && mIsFirstInstance) {
            mIsVisible = true;
            mIsFirstInstance = false;

            // タブ移動などでページ非表示
        } else {
            mIsVisible = false;
        }

        // メインタブ移動済み && 他ページで表示中の状態からのタブ移動 && メインメニューからのリダイレクトの有無を確認
        if (mIsVisible && isResumed() && isNavigateToPage()) {
            navigateToPage(getNavigatePage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void navigateToPage(int i) {
        super.navigateToPage(i);

        // ヘルプへ移動
        if (i == 1) {

            // ヘルプボタンのロード完了を待って処理する
            if (mHelpButton.getWidth() == 0) {
                mHelpButton.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsVisible) {
                            clickHelpButton();
                            // リダイレクト完了後に状態をクリアする
                            setNavigateToPage(false);
                        }
                    }
                });
            } else {
                clickHelpButton();
                // リダイレクト完了後に状態をクリアする
                setNavigateToPage(false);
            }
        }
    }
}
