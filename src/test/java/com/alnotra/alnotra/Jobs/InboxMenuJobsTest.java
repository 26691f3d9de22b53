/*
 * Robolectric tests that drive the app's Inbox and Menu screens through the Host helper while a
 * stub server records what the app sends. Each test first signs in or launches, then switches the
 * bottom navigation to a tab, clicks a button and checks one of three things: the URL the shadow
 * WebView was asked to load, the page the stub server returns for that URL (fetched directly by
 * browse), or the user JSON in the server State, polled with Host.waitFor because the app's
 * requests finish asynchronously. mState and mBase are reset from the shared server before each
 * test, and mMain holds the activity from the latest sign-in. The helpers must run in order:
 * signIn before tab or openMenuOf, and webUrl only once a WebFragment is showing.
 */
package com.alnotra.alnotra.Jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.alnotra.alnotra.Activity.LaunchActivity;
import com.alnotra.alnotra.Activity.Login.AdmissionActivity;
import com.alnotra.alnotra.Activity.Login.RegisterWebViewActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.CustomView.CustomBottomNavigation;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Menu.OtherMenuFragment;
import com.alnotra.alnotra.Fragment.Menu.ProfileContractFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Host;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

import alnotra.stub.State;
import alnotra.stub.StubServer;

/**
 * The Inbox and Menu jobs: the Inbox and Menu tabs, the profile, settings, notification,
 * plan, coin, About and other-apps screens, and the server's pages they open.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxMenuJobsTest {

    /**
     * Server-side user records, read after UI actions to confirm what the app actually saved.
     */
    private State mState;
    /**
     * Base URL of the stub server; every expected web address is built from it, so the checks do
     * not depend on the port it runs on.
     */
    private String mBase;

    /**
     * Runs before each test. Granting these permissions up front lets the app's permission checks
     * pass without a system prompt, which would otherwise block the camera and storage flows.
     */
    @Before
    public void setUp() {
        StubServer server = Host.server();
        mState = server.state();
        mBase = server.baseUrl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device is where Hanako lives
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    /**
     * Index 3 of the bottom navigation holds the inbox buttons; the news badge appears only once
     * the unread count has loaded, so it is polled for up to 5 s and expected to read "1".
     */
    @Test
    public void readingTheNewsClearsItsBadge() {
        signIn("hanako@example.com");
        tab(3);
        TextView badge = Host.view(R.id.inbox_badge_news);
        assertTrue(Host.waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000));
        assertEquals("1", badge.getText().toString());

        Host.click(R.id.inbox_button_news);
        String url = webUrl();
        // The page URL carries the user's token as a query parameter; startsWith is used because
        // more parameters may follow it.
        assertTrue(url, url.startsWith(mBase + "/mobapp/announcements?token=token-hanako"));
        assertTrue(browse(url, null).contains("New business textbooks"));
        // Leaving the web page is what makes the app refresh its badges, so the badge must end up
        // GONE, not just INVISIBLE.
        pressBack();
        assertTrue(Host.waitFor(() -> badge.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void anImportantNoticeShowsUntilDontShowAgain() {
        // Overrides the zone set in setUp before signing in the second seeded user, because the
        // notice is shown after sign-in.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        signIn("tom@example.com");
        // The notice opens by itself after start-up, so this waits up to 10 s instead of 5 s.
        assertTrue(Host.waitFor(() -> Host.shows("Scheduled maintenance"), 10000));
        Host.click(R.id.important_button_dont_ask_again);
        assertFalse(Host.shows("Scheduled maintenance"));
        // The server's finished_important list must gain the notice; finished() checks that its
        // first entry is 1.
        assertTrue(Host.waitFor(() -> finished(mState.userByEmail("tom@example.com")), 5000));
    }

    @Test
    public void receivingTheCoinBoxGiftAddsItsCoins() {
        signIn("hanako@example.com");
        tab(3);
        View badge = Host.view(R.id.inbox_badge_coin);
        assertTrue(Host.waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000));

        Host.click(R.id.inbox_button_coin);
        String page = browse(webUrl(), null);
        // Cuts the receive link out of the page HTML, starting at its path and ending at the
        // closing quote before the "Receive" text; the path is relative, so mBase is put in front
        // of it below.
        String receive = page.substring(page.indexOf("/mobapp/coin/box/receive"), page.indexOf("\">Receive"));
        assertTrue(browse(mBase + receive, null).contains("(received)"));
        // The coin count the server stores must reach 170 once the gift is received.
        assertEquals(170, mState.userByEmail("hanako@example.com").optInt("coin"));
        pressBack();
        assertTrue(Host.waitFor(() -> badge.getVisibility() == View.GONE, 5000));

        Host.click(R.id.inbox_button_campaign);
        assertTrue(webUrl().startsWith(mBase + "/mobapp/campaign/coin?token=token-hanako"));
    }

    /**
     * Tab 4 holds the menu buttons. The help badge and the inbox inquiry badge both come from the
     * same answered inquiry, and only reading it on the inbox page clears the inbox badge.
     */
    @Test
    public void readingTheAnswerToAnInquiryClearsTheHelpBadges() {
        signIn("hanako@example.com");
        tab(4);
        View helpBadge = Host.view(R.id.menu_badge_help);
        assertTrue(Host.waitFor(() -> helpBadge.getVisibility() == View.VISIBLE, 5000));
        Host.click(R.id.menu_button_help);
        assertTrue(browse(webUrl(), null).contains("/mobapp/cs/history"));
        pressBack();

        tab(3);
        TextView csBadge = Host.view(R.id.inbox_badge_cs);
        assertTrue(Host.waitFor(() -> csBadge.getVisibility() == View.VISIBLE, 5000));
        Host.click(R.id.inbox_button_cs);
        String url = webUrl();
        assertTrue(url, url.startsWith(mBase + "/mobapp/cs/history?token=token-hanako"));
        assertTrue(browse(url, null).contains("reserve two 25-minute lessons"));
        pressBack();
        assertTrue(Host.waitFor(() -> csBadge.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void editingTheProfileSavesEachChange() {
        openMenu(R.id.menu_button_profile);
        Host.click(R.id.profile_button_nickname);
        // The dialog is kept because its success button is clicked after the change has been
        // saved.
        Dialog nickname = Host.dialog();
        Host.type(R.id.nickname_input_field, "Hana");
        Host.click(R.id.nickname_change_button);
        Host.click(R.id.nickname_confirm_change_button);
        JSONObject hanako = mState.userByEmail("hanako@example.com");
        assertTrue(Host.waitFor(() -> hanako.optString("users_username").equals("Hana"), 5000));
        nickname.findViewById(R.id.success_ok_button).performClick();
        // The new nickname is a prefix of the old one, so shows("Hana") alone would already pass
        // before the change; the negative check is what proves the old name is gone.
        assertTrue(Host.waitFor(() -> Host.shows("Hana") && !Host.shows("Hanako"), 5000));

        Host.click(R.id.profile_button_gender);
        Host.click(R.id.radioButton_none);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> hanako.optInt("users_gender") == 3, 5000));

        Host.click(R.id.profile_button_residence);
        Spinner countries = Host.view(R.id.change_user_country_spinner_list);
        // Spinner position 3 is saved as residence_id 4 and is shown by its country name.
        countries.setSelection(3);
        Host.click(R.id.dialog_button_ok);
        assertTrue(Host.waitFor(() -> hanako.optInt("residence_id") == 4, 5000));
        assertTrue(Host.waitFor(() -> Host.shows("Thailand"), 5000));
    }

    @Test
    public void anEmptyNicknameIsNotSent() {
        openMenu(R.id.menu_button_profile);
        Host.click(R.id.profile_button_nickname);
        // With an empty field, the change button only shows the inline error and sends nothing, so
        // the server keeps the old name.
        Host.type(R.id.nickname_input_field, "");
        Host.click(R.id.nickname_change_button);
        assertEquals(View.VISIBLE, Host.view(R.id.nickname_blank_error).getVisibility());
        assertEquals("Hanako", mState.userByEmail("hanako@example.com").optString("users_username"));
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedAndUploaded() throws Exception {
        MainActivity main = openMenu(R.id.menu_button_profile);
        Host.click(R.id.profile_button_image);
        ListView items = ((AlertDialog) Host.dialog()).getListView();
        // Item 0 of the picture-source list is the camera option; performItemClick needs a view
        // for the row, so one is built from the adapter.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // Runs queued work so that the camera intent has been recorded in Host.outsideIntents
        // before the last one is read.
        Host.pump();
        Intent camera = Host.outsideIntents.get(Host.outsideIntents.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // the camera app writes the picture to the app's content:// file and returns no data
        Uri picture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera app: it writes a blank 400x300 JPEG with the JVM's ImageIO
        // into the content URI the app passed as EXTRA_OUTPUT.
        try (java.io.OutputStream out = main.getContentResolver().openOutputStream(picture)) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // The result has no data intent, so the app must read the picture from its own output URI
        // to reach the crop screen.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(Host.waitFor(() -> Host.current() instanceof com.soundcloud.android.crop.CropImageActivity, 5000));
        // The crop frame is ready once the library's "please wait" dialog goes.
        assertTrue(Host.waitFor(() -> Host.dialog() == null, 5000));
        // Confirms the crop, which uploads the image; the server then stores a path beginning with
        // /uploads/profile/1-.
        Host.click(com.soundcloud.android.crop.R.id.btn_done);
        JSONObject hanako = mState.userByEmail("hanako@example.com");
        assertTrue(Host.waitFor(() -> hanako.optString("profile_image").startsWith("/uploads/profile/1-"), 10000));
        assertTrue(Host.current() instanceof MainActivity);
        // Exactly one upload is recorded, so the crop result was sent once.
        assertEquals(1, mState.uploads().size());
    }

    @Test
    public void changingTheEmailAddressChecksThePasswordFirst() {
        openMenu(R.id.menu_button_profile);
        assertTrue(Host.waitFor(() -> Host.shows("hanako@example.com"), 5000));
        Host.click(R.id.profile_button_mail);
        Dialog mail = Host.dialog();
        TextView password = mail.findViewById(R.id.dialog_editText_please_pass);
        // A wrong current password must set an error on that field and leave the address
        // unchanged; the same dialog is then reused with the right password.
        password.setText("wrong-pass");
        ((TextView) mail.findViewById(R.id.dialog_editText_new_item)).setText("hana@example.com");
        ((TextView) mail.findViewById(R.id.dialog_editText_new_item_again)).setText("hana@example.com");
        mail.findViewById(R.id.dialog_button_ok).performClick();
        assertTrue(Host.waitFor(() -> password.getError() != null, 5000));
        assertNull(mState.userByEmail("hana@example.com"));

        password.setText("hanako-pass");
        mail.findViewById(R.id.dialog_button_ok).performClick();
        assertTrue(Host.waitFor(() -> mState.userByEmail("hana@example.com") != null, 5000));
        assertTrue(Host.waitFor(() -> Host.shows("hana@example.com"), 5000));
    }

    @Test
    public void changingThePasswordOnItsPage() {
        openMenu(R.id.menu_button_profile);
        Host.click(R.id.profile_button_password);
        String url = webUrl();
        assertTrue(url, url.startsWith(mBase + "/mobapp/change_pass?token=token-hanako"));
        assertTrue(browse(url, null).contains("current_password"));
        // Posts the page's form directly, because the shadow WebView does not submit forms.
        String done = browse(mBase + "/mobapp/change_pass/save",
                "token=token-hanako&current_password=hanako-pass&new_password=hanako-new&new_password_again=hanako-new");
        // On success the server answers with a page that points to /mobapp/close, which the app
        // treats as the signal to close the web page.
        assertTrue(done, done.contains("/mobapp/close"));
        assertEquals("hanako-new", mState.userByEmail("hanako@example.com").optJSONObject("server").optString("password"));

        WebView web = webView();
        // Calls the WebViewClient's page-start hook by hand for the close URL, because the shadow
        // does not navigate; the app should then return to the profile screen.
        shadowOf(web).getWebViewClient().onPageStarted(web, mBase + "/mobapp/close", null);
        assertTrue(Host.waitFor(() -> detail() instanceof ProfileContractFragment, 5000));
    }

    @Test
    public void changingTheLanguageRelaunchesTheAppInIt() {
        openMenu(R.id.menu_button_settings);
        Spinner languages = Host.view(R.id.settings_spinner_language);
        // Position 0 is the starting selection, which must load before the change so that the app
        // does not see the initial value as a user choice.
        assertTrue(Host.waitFor(() -> languages.getSelectedItemPosition() == 0, 5000));
        languages.setSelection(Arrays.asList(User.SUPPORTED_LANGUAGE).indexOf("en"));
        // Picking a language first asks for confirmation; the positive button starts the relaunch.
        assertTrue(Host.waitFor(() -> Host.dialog() instanceof AlertDialog, 5000));
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A relaunch means a new MainActivity instance, different from the one kept by signIn.
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity && Host.current() != mMain, 10000));
        assertEquals("en", mState.userByEmail("hanako@example.com").optString("language"));
        assertEquals("en", AlnoTraApplication.getLanguage());
    }

    @Test
    public void choosingAnotherTimeZoneSavesIt() {
        openMenu(R.id.menu_button_settings);
        Spinner zones = Host.view(R.id.settings_spinner_timezone);
        // Waits until the list holds more than three zones so that selecting position 3 is valid.
        assertTrue(Host.waitFor(() -> zones.getAdapter() != null && zones.getAdapter().getCount() > 3, 5000));
        zones.setSelection(3);
        JSONObject hanako = mState.userByEmail("hanako@example.com");
        // Position 3 is saved as timezone_id 4, and its label is then shown with its UTC offset.
        assertTrue(Host.waitFor(() -> hanako.optInt("timezone_id") == 4, 5000));
        assertTrue(Host.waitFor(() -> Host.shows("Asia/Bangkok (UTC+07:00)"), 5000));
    }

    @Test
    public void switchingNotificationsOffSavesEachSetting() {
        openMenu(R.id.menu_button_notification);
        SwitchCompat magazine = Host.view(R.id.profile_switch_mail_magazine);
        SwitchCompat push = Host.view(R.id.profile_switch_push_reservation);
        assertTrue(Host.waitFor(() -> magazine.isChecked() && push.isChecked() && push.isEnabled(), 5000));
        JSONObject hanako = mState.userByEmail("hanako@example.com");

        magazine.performClick();
        // Turning the newsletter off is stored as magazine_flg 2 on this server.
        assertTrue(Host.waitFor(() -> hanako.optInt("magazine_flg") == 2, 5000));
        push.performClick();
        assertTrue(Host.waitFor(() -> hanako.optJSONObject("server").optJSONObject("notification_setting").optInt("reservation_notif_flg") == 0, 5000));
        // The cancel-notification flag stays 1, so each switch saves only its own setting.
        assertEquals(1, hanako.optJSONObject("server").optJSONObject("notification_setting").optInt("reservation_cancel_notif_flg"));
    }

    @Test
    public void firstNotificationSettingsAreMadeOnTheServer() {
        // Signs in the second seeded user and dismisses the important notice if it appears.
        // openMenuOf is used because openMenu would sign in the other user.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        signIn("tom@example.com");
        closeNotice();
        openMenuOf(R.id.menu_button_notification);
        SwitchCompat push = Host.view(R.id.profile_switch_push_reservation);
        assertTrue(Host.waitFor(() -> push.isChecked(), 5000));
        JSONObject setting = mState.userByEmail("tom@example.com").optJSONObject("server").optJSONObject("notification_setting");
        // The server created the user's notification settings, with this flag on, when the screen
        // first asked for them.
        assertEquals(1, setting.optInt("monthly_speaking_mail_flg"));
    }

    @Test
    public void thePlanScreenOpensThePaymentPagesWithoutAPurchase() {
        openMenu(R.id.menu_button_lesson_contract);
        Host.click(R.id.contract_button_receipt);
        assertTrue(webUrl().startsWith(mBase + "/mobapp/payment_history?token=token-hanako"));
        pressBack();

        Host.click(R.id.contract_button_admission);
        assertTrue(Host.current() instanceof AdmissionActivity);
        Host.click(R.id.admission_button_register);
        assertTrue(Host.current() instanceof RegisterWebViewActivity);
        // The admission screen passes the credit-registration page to the web activity through the
        // intent_url extra.
        assertEquals(mBase + "/mobapp/payment/credit_register", Host.current().getIntent().getStringExtra("intent_url"));
        // the start fetched the currency for the signed-in user too (users/get_currency)
        String page = shadowOf((WebView) Host.view(R.id.webView)).getLastLoadedUrl();
        // The page actually loaded adds the language and the currency fetched for the user as
        // query parameters.
        assertTrue(page, page.startsWith(mBase + "/mobapp/payment/credit_register?la=ja&currency=JPY"));
        // Opening the payment pages does not change the account status, which stays 3.
        assertEquals(3, mState.userByEmail("hanako@example.com").optInt("account_status"));
    }

    @Test
    public void theCoinScreenShowsTheBalanceAndItsHistory() {
        openMenu(R.id.menu_button_coin);
        // The coin screen shows a balance of 120 once it has loaded.
        assertTrue(Host.waitFor(() -> Host.shows("120"), 5000));
        Host.click(R.id.coin_button_coin_history);
        String url = webUrl();
        assertTrue(url, url.startsWith(mBase + "/mobapp/point?token=token-hanako"));
        assertTrue(browse(url, null).contains("Review bonus: 20"));
        pressBack();
        Host.click(R.id.coin_button_coin_expiration);
        assertTrue(browse(webUrl(), null).contains("100 coins expire on 2030-11-01"));
    }

    @Test
    public void theInvitationPageShowsTheInvitationLink() {
        openMenu(R.id.menu_button_invite);
        String url = webUrl();
        assertTrue(url, url.startsWith(mBase + "/mobapp/invite_friends?token=token-hanako"));
        assertTrue(browse(url, null).contains("/mobapp/register?invite=1"));
        pressBack();
        Host.click(R.id.menu_button_message_board);
        assertTrue(webUrl().startsWith(mBase + "/mobapp/message-board"));

        // a shared link to /friends opens the app on the same page
        Activity main = Host.current();
        // Opens a shared /friends link through LaunchActivity, as a browser would.
        main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mBase + "/friends"), main, LaunchActivity.class));
        // The link starts a new MainActivity instance, which should open on the invitation page.
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity && Host.current() != main, 10000));
        assertTrue(webUrl().startsWith(mBase + "/mobapp/invite_friends?token=token-hanako"));
    }

    @Test
    public void aSignedOutPersonIsAskedToSignInOnTheInvitationPage() {
        // Launches without signing in, so the invitation page has no session.
        Host.launch();
        tab(4);
        Host.click(R.id.menu_button_invite);
        WebView web = webView();
        // Reports the page as finished by hand, since the shadow WebView does not load it; this is
        // what makes the app show its sign-in prompt.
        shadowOf(web).getWebViewClient().onPageFinished(web, webUrl());
        assertTrue(Host.shows(RuntimeEnvironment.getApplication().getString(R.string.login_modal_text)));
    }

    @Test
    public void readingEveryGuideClearsTheGuideBadge() {
        signIn("hanako@example.com");
        tab(4);
        View badge = Host.view(R.id.menu_badge_guide);
        // The guide badge is visible straight after sign-in, without waiting for a load.
        assertEquals(View.VISIBLE, badge.getVisibility());
        Host.click(R.id.menu_button_guide);
        String url = webUrl();
        // The guide URL tells the page which guides have been read; here each flag is still 0.
        assertTrue(url, url.contains("/mobapp/menu-guide?viewed_about_nc=0&viewed_about_fee=0"));
        WebView web = webView();
        for (String guide : new String[]{"nc", "fee", "counseling", "reservation", "feature", "callan"}) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alnotra://guide?" + guide));
        }
        pressBack();
        assertTrue(Host.waitFor(() -> badge.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void aboutShowsTheVersionAndTheLicences() {
        openMenu(R.id.menu_button_about);
        assertTrue(detail() instanceof OtherMenuFragment);
        assertTrue(Host.shows(AlnoTraApplication.getVersion()));
        Host.click(R.id.about_button_license);
        // The licences are a page bundled in the app's assets, not a page from the server.
        assertTrue(webUrl().startsWith("file:///android_asset/license.html"));
    }

    @Test
    public void linkingStudyplusThroughItsApp() {
        MainActivity main = openMenu(R.id.menu_button_external_apps);
        TextView status = Host.view(R.id.external_textView_studyplus_status);
        assertEquals(main.getString(R.string.other_menu_studyplus_not_linked), status.getText().toString());
        Host.click(R.id.external_button_studyplus);
        // With no app installed to handle the link request, nothing is sent outside the app.
        assertTrue(Host.outsideIntents.isEmpty());

        // the Studyplus app is installed: it answers with its access token
        Intent auth = new Intent("jp.studyplus.android.app.AUTH");
        // Registers an activity for the auth intent so the package manager resolves it, making the
        // app believe the external app is installed.
        ResolveInfo studyplus = new ResolveInfo();
        studyplus.activityInfo = new ActivityInfo();
        studyplus.activityInfo.packageName = "jp.studyplus.android.app";
        studyplus.activityInfo.name = "AuthActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(auth, studyplus);
        Host.click(R.id.external_button_studyplus);
        // The list was empty before this click, so entry 0 is the auth request just sent.
        Intent sent = Host.outsideIntents.get(0);
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("access_token", "sp-token"));
        // Runs the queued result handling before the status text is read.
        Host.pump();
        assertEquals(main.getString(R.string.other_menu_studyplus_linked), status.getText().toString());
    }

    // ---- what a person does ----

    private MainActivity mMain;

    /** Starts signed in, having seen the campaign popup already. */
    private MainActivity signIn(String email) {
        // Host.settle gives the start-up work a second to run. mMain is kept so that later tests
        // can tell when the activity has been replaced.
        Host.launchSignedInCampaignSeen(email);
        Host.settle(1000);
        mMain = (MainActivity) Host.current();
        return mMain;
    }

    /**
     * Always signs in the first seeded user; openMenuOf is the variant for a user who is already
     * signed in.
     */
    private MainActivity openMenu(int button) {
        signIn("hanako@example.com");
        return openMenuOf(button);
    }

    private MainActivity openMenuOf(int button) {
        tab(4);
        Host.click(button);
        // The short settle lets the clicked menu screen attach before the activity is returned.
        Host.settle(300);
        return (MainActivity) Host.current();
    }

    private static void closeNotice() {
        // Waits up to 3 s for the notice and clicks OK only if it appeared, so callers work
        // whether or not a notice is shown.
        if (Host.waitFor(() -> Host.view(R.id.important_button_ok) != null, 3000)) {
            Host.click(R.id.important_button_ok);
        }
    }

    private static void tab(int index) {
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(index);
        Host.settle(300);
    }

    private static CustomFragment detail() {
        // The fragment now shown in the main activity's detail area; the web-page checks depend on
        // it being a WebFragment.
        return ((MainActivity) Host.current()).getCurrentFragment();
    }

    private static WebView webView() {
        // The wait's result is ignored; if the fragment is not a web page within 3 s, the lookup
        // below fails instead.
        Host.waitFor(() -> detail() instanceof WebFragment, 3000);
        return detail().getView().findViewById(R.id.webView);
    }

    private static String webUrl() {
        // The last URL handed to the WebView; the page itself is not loaded by the shadow.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private static void pressBack() {
        long now = SystemClock.uptimeMillis();
        // Delivers only a key-up event straight to the current activity, with the same down and
        // event time, which is enough to trigger its back handling; the settle then lets the
        // previous screen return.
        Host.current().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        Host.settle(500);
    }

    private static boolean finished(JSONObject user) {
        // The array is checked for null first, because users who have never closed a notice have
        // no finished_important list.
        return user.optJSONObject("server").optJSONArray("finished_important") != null
                && user.optJSONObject("server").optJSONArray("finished_important").optInt(0) == 1;
    }

    /** What the web view would get for the url: a GET, or a form POST when form is given. */
    private static String browse(String url, String form) {
        // With a form, the connection becomes a urlencoded POST because output is enabled; without
        // one it is a plain GET.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Wraps I/O failures in an AssertionError so that callers fail the test without having
            // to declare the exception.
            throw new AssertionError(e);
        }
    }
}
