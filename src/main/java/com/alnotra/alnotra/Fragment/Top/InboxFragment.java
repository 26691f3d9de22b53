/*
 * Shows an inbox menu with buttons for teacher messages, news, campaign, customer-support history
 * and a coin box, each with its own badge. On every resume the message, news and support badges
 * are hidden, and if the user is logged in fetch sends three requests whose callbacks set the
 * badges again from the server's counts. Every button is enabled or disabled by login state. A tap
 * opens a child fragment for that button, or sends a logged-out user to WelcomeActivity instead.
 * The static updateBadge decides one bottom-tab badge by chaining requests (info counts, then
 * messages, then unreceived coins), stopping at the first one that finds something.
 */
package com.alnotra.alnotra.Fragment.Top;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Study.MessageListFragment;
import com.alnotra.alnotra.Model.Message;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import io.repro.android.Repro;

import org.json.JSONObject;

/**
 * 受信箱タブ
 */
public class InboxFragment extends TopFragment {

    private TextView mMessageBadgeView;
    private TextView mNewsBadgeView;
    private TextView mCampaignBadgeView;
    private TextView mCSBadgeView;
    private View mMessageButton;
    private View mNewsButton;
    private View mCampaignButton;
    private View mCsButton;
    private View mCoinInboxButton;
    private View mInboxViewCoin;
    private View mCampaignButtonView;
    private View mActionButtonMargin;
    private View mCoinInboxBadge;
    private ScrollView mScrollView;

    /**
     * Set in init only when getCustomActivity() is non-null; fetch uses it without a null check,
     * so fetch depends on init having found the activity.
     */
    private NetworkHelper mNetworkHelper;
    private PreferencesManager mPreferencesManager;

    /**
     * Cleared on every resume and passed unchanged into the message list arguments when the
     * message button is tapped.
     */
    private String mMessageListJsonString;

    @Override
    protected void init() {
        if (getCustomActivity() != null) {
            mPreferencesManager = PreferencesManager.getInstance(getActivity());
            mNetworkHelper = getCustomActivity().getNetworkHelper();
        }
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_top_inbox, container, false);

        mScrollView = view.findViewById(R.id.inbox_scrollView);

        mMessageBadgeView = view.findViewById(R.id.inbox_badge_message);
        mNewsBadgeView = view.findViewById(R.id.inbox_badge_news);
        mCampaignBadgeView = view.findViewById(R.id.inbox_badge_campaign);
        mCSBadgeView = view.findViewById(R.id.inbox_badge_cs);
        mCoinInboxBadge = view.findViewById(R.id.inbox_badge_coin);

        mMessageButton = view.findViewById(R.id.inbox_button_teacher_message);
        mNewsButton = view.findViewById(R.id.inbox_button_news);
        mCampaignButton = view.findViewById(R.id.inbox_button_campaign);
        mCsButton = view.findViewById(R.id.inbox_button_cs);
        mCoinInboxButton = view.findViewById(R.id.inbox_button_coin);
        mInboxViewCoin = view.findViewById(R.id.inbox_view_coin);
        mCampaignButtonView = view.findViewById(R.id.inbox_view_campaign);
        mActionButtonMargin = view.findViewById(R.id.inbox_view_margin_actionButton);

        mMessageButton.setOnClickListener(mListener);
        mNewsButton.setOnClickListener(mListener);
        mCampaignButton.setOnClickListener(mListener);
        mCsButton.setOnClickListener(mListener);
        mCoinInboxButton.setOnClickListener(mListener);

        // When isSapuriUser is true, both the coin section and the campaign section are hidden.
        if (UserDataManager.getInstance().isSapuriUser()) {
            mInboxViewCoin.setVisibility(View.GONE);
            mCampaignButtonView.setVisibility(View.GONE);
        }

        // The campaign section is also hidden for a loaded user whose language is not Japanese;
        // with no user loaded it stays visible.
        if (UserDataManager.getInstance().getUser() != null && !UserDataManager.getInstance().isJapaneseLang()) {
            mCampaignButtonView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mMessageListJsonString = null;

        // These badges stay hidden until the fetch callbacks decide whether to show them.
        mMessageBadgeView.setVisibility(View.GONE);
        mNewsBadgeView.setVisibility(View.GONE);
        mCSBadgeView.setVisibility(View.GONE);

        // Logged-out users send no requests, so these badges stay hidden.
        if (NetworkHelper.isUserLoggedIn()) {
            fetch();
        }

        // The margin view appears only when logged out; every button's enabled state follows the
        // same login check.
        mActionButtonMargin.setVisibility(NetworkHelper.isUserLoggedIn() ? View.GONE : View.VISIBLE);
        changeEnabled(mMessageButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mNewsButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mCampaignButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mCsButton, NetworkHelper.isUserLoggedIn());
        changeEnabled(mCoinInboxButton, NetworkHelper.isUserLoggedIn());
    }

    View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (getActivity() == null) {
                return;
            }

            CustomFragment nextFragment = null;

            // An id not listed below leaves nextFragment null.
            switch (v.getId()) {
                case R.id.inbox_button_teacher_message:
                    Repro.track("【タップ】メッセージ");
                    nextFragment = new MessageListFragment();
                    // Uses the message JSON held in the field, which onResume resets to null.
                    nextFragment.setArguments(MessageListFragment.createArguments(mMessageListJsonString));
                    break;
                case R.id.inbox_button_news:
                    nextFragment = new WebFragment();
                    // Each web page URL is SERVER_BASE plus a path, with the API token added. News
                    // alone uses the overload with two extra flags (false, true).
                    nextFragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.addApiTokenToUrl(NetworkHelper.SERVER_BASE + "/mobapp/announcements"), false, true));
                    break;
                case R.id.inbox_button_campaign:
                    nextFragment = new WebFragment();
                    nextFragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.addApiTokenToUrl(NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin")));
                    break;
                case R.id.inbox_button_cs:
                    nextFragment = new WebFragment();
                    nextFragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.addApiTokenToUrl(NetworkHelper.SERVER_BASE + "/mobapp/cs/history")));
                    break;
                case R.id.inbox_button_coin:
                    nextFragment = new WebFragment();
                    nextFragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.addApiTokenToUrl(NetworkHelper.SERVER_BASE + "/mobapp/coin/box")));
                    break;
            }

            // Login is checked after the fragment is built; a logged-out user gets WelcomeActivity
            // with request code LOGIN_OR_REGISTER and the popup animation, and nextFragment is
            // dropped.
            if (getActivity() != null && !NetworkHelper.isUserLoggedIn()) {
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                startActivityForResult(intent, CustomActivity.IntentCode.LOGIN_OR_REGISTER);
                getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            } else {
                showFragment(nextFragment, v, true);
            }
        }
    };

    @Override
    public void reloadData() {
        // Unlike onResume, this fetches without checking login state.
        fetch();
    }

    @Override
    public void moveToTop(boolean smooth) {
        if (mScrollView != null) {
            if (smooth) {
                mScrollView.smoothScrollTo(0, 0);
            } else {
                mScrollView.scrollTo(0, 0);
            }
        }
    }

    public static void updateBadge(final Activity activity, final NetworkHelper networkHelper, final int tabPosition) {
        // Stops at the first signal. A positive announcement or inquiry count sets the badge, then
        // unread messages, then unreceived coins. Only the last step can set the badge to false,
        // and any request error leaves the badge unchanged.
        networkHelper.requestInfoCount(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject object) {
                // A missing key counts as 0, so an empty response goes on to the message check.
                int announcement = object.optInt("announcement", 0);
                int inquiry = object.optInt("inquiry", 0);

                if (announcement > 0 || inquiry > 0) {
                    // Activities that do not implement TabBadgeCallback are skipped rather than
                    // cast.
                    if (activity instanceof CustomActivity.TabBadgeCallback) {
                        ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabPosition, true);
                    }
                } else {
                    // Checks the messages returned for argument 1, and a single unread message is
                    // enough to show the badge.
                    networkHelper.requestMessages(1, new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject response) {
                            boolean hasUnrededMessage = false;
                            for (Message message : Message.createMessageList(response)) {
                                if (!message.isRead()) {
                                    hasUnrededMessage = true;
                                    break;
                                }
                            }

                            if (hasUnrededMessage) {
                                if (activity instanceof CustomActivity.TabBadgeCallback) {
                                    ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabPosition, hasUnrededMessage);
                                }
                            } else {
                                networkHelper.checkUnreceivedCoins(new NetworkHelper.NetworkCallback() {
                                    @Override
                                    public void finish(JSONObject response) {
                                        // Only a value of exactly 1 shows the badge; 0 or a
                                        // missing key clears it.
                                        boolean shownCoinBadge = response.optInt("unreceived_coins", 0) == 1;
                                        if (activity instanceof CustomActivity.TabBadgeCallback) {
                                            ((CustomActivity.TabBadgeCallback) activity).setTabBadge(tabPosition, shownCoinBadge);
                                        }
                                    }

                                    @Override
                                    public void error(String code, String message) {
                                    }
                                });
                            }
                        }

                        @Override
                        public void error(String code, String message) {

                        }
                    });
                }
            }

            @Override
            public void error(String code, String message) {

            }
        });
    }

    private void fetch() {
        // Three independent requests whose responses may arrive in any order; each callback
        // updates only its own badge.
        mNetworkHelper.requestUnreadMessageCount(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // The response can arrive after the fragment is detached, so views and getString
                // are used only while it is still added.
                if (isAdded()) {
                    int unreadMessageCount = response.optInt("unread_message_count", 0);
                    if (unreadMessageCount > 0) {
                        mMessageBadgeView.setVisibility(View.VISIBLE);
                        // Example: a count of 3 shows the badge with the count formatted by
                        // common_number_int.
                        mMessageBadgeView.setText(getString(R.string.common_number_int, unreadMessageCount));
                    } else {
                        mMessageBadgeView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void error(String code, String errorMessage) {
            }
        });

        mNetworkHelper.requestInfoCount(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                if (isAdded()) {
                    int announcement = response.optInt("announcement", 0);
                    if (announcement > 0) {
                        mNewsBadgeView.setVisibility(View.VISIBLE);
                        mNewsBadgeView.setText(getString(R.string.common_number_int, announcement));
                    } else {
                        mNewsBadgeView.setVisibility(View.GONE);
                    }

                    // Announcements and inquiries come in one response but drive two separate
                    // badges, news and support.
                    int inquiry = response.optInt("inquiry", 0);
                    if (inquiry > 0) {
                        mCSBadgeView.setVisibility(View.VISIBLE);
                        mCSBadgeView.setText(getString(R.string.common_number_int, inquiry));
                    } else {
                        mCSBadgeView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void error(String code, String errorMessage) {

            }
        });

        mNetworkHelper.checkUnreceivedCoins(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                if (!isAdded()) return;

                // As in updateBadge, only the value 1 shows the coin badge.
                boolean unreadCoins = response.optInt("unreceived_coins", 0) == 1;
                int visible = unreadCoins ? View.VISIBLE : View.GONE;
                mCoinInboxBadge.setVisibility(visible);
            }

            @Override
            public void error(String code, String message) {
                // Unlike the other two requests, an error here hides the coin badge rather than
                // leaving it as it was.
                if (!isAdded()) return;
                mCoinInboxBadge.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onShow() {
        super.onShow();
        // Each time the tab is shown, all three badges are refreshed through reloadData.
        reloadData();
    }

    @Override
    public void cancelAll() {
    }
}
