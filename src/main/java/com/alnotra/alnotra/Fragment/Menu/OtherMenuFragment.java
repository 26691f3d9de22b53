package com.alnotra.alnotra.Fragment.Menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;

import jp.studyplus.android.sdk.service.auth.AccessTokenNotFound;
import jp.studyplus.android.sdk.service.auth.AuthTransit;
import jp.studyplus.android.sdk.service.auth.CertificationStore;

/**
 * One fragment serves three menu pages: about, external apps and help. The layout resource from
 * createArguments picks the page, and only that page's views are bound.
 */
public class OtherMenuFragment extends CustomFragment {
    private int mLayoutResId;
    private int mInquiryUnreadCount;

    /**
     * The layout id chosen here decides both the inflated layout and which init branch runs.
     */
    public static Bundle createArguments(int layoutResId) {
        Bundle args = new Bundle();
        args.putInt("layout_res_id", layoutResId);
        return args;
    }

    /**
     * For the help page: the unread count is shown on its inquiry row.
     */
    public static Bundle createArguments(int layoutResId, int inquiryUnreadCount) {
        Bundle args = createArguments(layoutResId);
        args.putInt("inquiry_unread_count", inquiryUnreadCount);
        return args;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the arguments or the key are missing, the about layout is used.
        if (getArguments() != null) {
            mLayoutResId = getArguments().getInt("layout_res_id", R.layout.fragment_menu_about);
            mInquiryUnreadCount = getArguments().getInt("inquiry_unread_count", 0);
        } else {
            mLayoutResId = R.layout.fragment_menu_about;
        }
        View view = inflater.inflate(mLayoutResId, container, false);

        switch (mLayoutResId) {
            case R.layout.fragment_menu_external_app: {
                initExternalAppViews(view);
                break;
            }
            case R.layout.fragment_menu_help: {
                initHelpViews(view);
                break;
            }
            case R.layout.fragment_menu_about:
            default: {
                initAboutViews(view);
                break;
            }
        }

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);

        if (mActionBarTitleView != null) {
            switch (mLayoutResId) {
                case R.layout.fragment_menu_about: {
                    mActionBarTitleView.setText(R.string.other_menu_title_about);
                    break;
                }
                case R.layout.fragment_menu_external_app: {
                    mActionBarTitleView.setText(R.string.other_menu_title_external_app);
                    break;
                }
                case R.layout.fragment_menu_help: {
                    mActionBarTitleView.setText(R.string.other_menu_title_help);
                    break;
                }
                default: {

                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A redirect to the support page (MainActivity target page 1) opens the inquiry page once.
        if (mLayoutResId == R.layout.fragment_menu_help && isNavigateToPage()) {
            if (getNavigatePage() == 1) {
                openWebView(NetworkHelper.URL_WEB_INQUIRY, null);
            }
            setNavigateToPage(false);
        }

        if (mLayoutResId == R.layout.fragment_menu_external_app) {
            updateStudyplusStatus();
        }
    }

    /**
     * About
     */
    private void initAboutViews(View view) {
        view.findViewById(R.id.about_button_terms).setOnClickListener(mWebButtonClickListener);
        view.findViewById(R.id.about_button_privacy).setOnClickListener(mWebButtonClickListener);
        view.findViewById(R.id.about_button_license).setOnClickListener(mWebButtonClickListener);

        TextView versionTextView = view.findViewById(R.id.about_textView_version);
        versionTextView.setText(getString(R.string.settings_version) + " " + AlnoTraApplication.getVersion());
    }

    /**
     * External apps
     */
    private TextView mStudyplusStatusTextView;

    private void initExternalAppViews(View view) {
        mStudyplusStatusTextView = view.findViewById(R.id.external_textView_studyplus_status);

        view.findViewById(R.id.external_button_studyplus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity, so MainActivity receives the result and forwards it to
                // onActivityResult here.
                if (getActivity() != null) {
                    AuthTransit.start(getActivity(), CustomActivity.IntentCode.STUDYPLUS);
                }
            }
        });
    }

    /**
     * Linked means a Studyplus access token is stored; returnTeacherDetailActivity posts each
     * lesson to Studyplus with it.
     */
    private void updateStudyplusStatus() {
        if (mStudyplusStatusTextView == null || getActivity() == null) {
            return;
        }

        boolean isLinked = false;
        try {
            String accessToken = CertificationStore.create(getActivity()).getDefault().getAccessToken();
            isLinked = accessToken != null && !accessToken.equals("");
        } catch (AccessTokenNotFound accessTokenNotFound) {
            DebugLog.d("Studyplus: not linked");
        }
        mStudyplusStatusTextView.setText(isLinked ? R.string.other_menu_studyplus_linked : R.string.other_menu_studyplus_not_linked);
    }

    /**
     * Help
     */
    private void initHelpViews(View view) {
        view.findViewById(R.id.help_button_faq).setOnClickListener(mWebButtonClickListener);
        view.findViewById(R.id.help_button_contact).setOnClickListener(mWebButtonClickListener);
        view.findViewById(R.id.help_button_inquiry).setOnClickListener(mWebButtonClickListener);

        TextView inquiryBadge = view.findViewById(R.id.help_textView_inquiry_badge);
        if (mInquiryUnreadCount > 0) {
            inquiryBadge.setText(String.valueOf(mInquiryUnreadCount));
            inquiryBadge.setVisibility(View.VISIBLE);
        } else {
            inquiryBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Sapuri users get their own FAQ and contact pages.
     */
    private View.OnClickListener mWebButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isSapuri = UserDataManager.getInstance().isSapuriUser();
            String url = "";
            switch (v.getId()) {
                case R.id.about_button_terms:
                    url = NetworkHelper.URL_TERMS_OF_SERVICE;
                    break;
                case R.id.about_button_privacy:
                    url = NetworkHelper.URL_PRIVACY_POLICY;
                    break;
                case R.id.about_button_license:
                    url = NetworkHelper.URL_LICENSE;
                    break;
                case R.id.help_button_faq:
                    url = isSapuri ? NetworkHelper.URL_FAQ_SAPURI : NetworkHelper.URL_FAQ;
                    break;
                case R.id.help_button_contact:
                    if (isSapuri) {
                        url = NetworkHelper.URL_CONTACT_US_SAPURI;
                    } else if (getActivity() != null) {
                        url = NetworkHelper.getCsUrl(getActivity());
                    }
                    break;
                case R.id.help_button_inquiry:
                    url = NetworkHelper.URL_WEB_INQUIRY;
                    break;
            }
            openWebView(url, v);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CustomActivity.IntentCode.STUDYPLUS) {
            if (resultCode == Activity.RESULT_OK && getActivity() != null) {
                CertificationStore.create(getActivity()).update(data);
            }
            updateStudyplusStatus();
        }
    }

    private void openWebView(String url, View v) {
        WebFragment webFragment = new WebFragment();
        webFragment.setArguments(WebFragment.createUrlArguments(url));
        showFragment(webFragment, v, false);
    }
}
