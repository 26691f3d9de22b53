/*
 * Drives the app's account flows end to end under Robolectric: web-page registration and profile
 * setup, sign-in by e-mail or SNS, password reset, SMS verification, sign-out, forced logout,
 * update and maintenance notices, and the device-clock check. Tests seed server state through
 * mServer, move through screens with Host, then check the screens, the app's stored token and
 * user, and what the server recorded. The WebView is played by hand: tapLink and pageStarts hand
 * URLs to the app's WebViewClient, and submit posts a page's form over HTTP with redirects off and
 * returns the Location the WebView would follow next. waitFor wraps Host.waitFor so that
 * announcement dialogs and campaign screens met on the way are closed before the condition is
 * checked. setUp fixes the device time zone and grants permissions before each test, and tearDown
 * empties and stops the app's shared Volley queue.
 */
package com.alnotra.alnotra.Jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alnotra.alnotra.Activity.Login.LoginActivity;
import com.alnotra.alnotra.Activity.Login.ProfileSettingActivity;
import com.alnotra.alnotra.Activity.Login.RegisterWebViewActivity;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.Popup.SmsAuthInputCodeActivity;
import com.alnotra.alnotra.Activity.Popup.SmsAuthInputPhoneActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.Activity.Popup.WrongDatePopupActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.CustomView.CustomBottomNavigation;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Dialog.ImportantAnnouncementDialogFragment;
import com.alnotra.alnotra.Dialog.MaintenanceDialogFragment;
import com.alnotra.alnotra.Dialog.NewVersionDialogFragment;
import com.alnotra.alnotra.Host;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.android.volley.RequestQueue;

import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import alnotra.stub.State;
import alnotra.stub.StubServer;

/**
 * The account jobs from the app's start against the stand-in server. Web
 * pages: the test plays the WebView, which loads nothing under Robolectric: it hands the app's
 * WebViewClient the links a person taps and the pages that start, and posts the pages' forms to the
 * server as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Root of every URL the tests post to or compare against; submit also puts it in front of a
     * Location header that starts with "/".
     */
    private static final String BASE = NetworkHelper.SERVER_BASE;
    /**
     * Fetched again in each setUp; tests write users and versions into its state() and read back
     * users, uploads, password resets and sent SMS.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = Host.server();
        // the person's phone is set to Japan's time, as the service's
        setDeviceTimeZone("Asia/Tokyo");
        // Granted before any screen opens, so the app's checks for camera, audio, settings and
        // storage access already pass in every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The app's process ends with the test: the requests still under way are dropped, not answered to the next test. */
    @After
    public void tearDown() {
        RequestQueue queue = AlnoTraApplication.getRequestQueue();
        // The predicate matches every request, so all queued and running requests are cancelled
        // before stop halts the queue's dispatchers.
        queue.cancelAll(request -> true);
        queue.stop();
    }

    @Test
    public void registerAnAccountFromTheWelcomeGate() throws Exception {
        // the server can't take the phone's ad id now: the app tries it five times more, then stops
        AtomicInteger adIdUpdates = new AtomicInteger();
        // Each call is counted and then answered with a server_error, so every attempt the app
        // makes at users/update fails.
        mServer.api("users/update", request -> {
            adIdUpdates.incrementAndGet();
            throw new alnotra.stub.ApiError("server_error", "The ad id can't be saved now.");
        });
        register("aiko@example.com", "Aiko");

        // Registration lands on the profile setup screen.
        ok(Host.current() instanceof ProfileSettingActivity);
        JSONObject user = mServer.state().userByEmail("aiko@example.com");
        assertEquals("Aiko", user.optString("users_username"));
        assertEquals("registered_user", State.server(user).optString("users_status"));
        // The token the app now sends must be the one the server issued to this new user.
        assertEquals(State.server(user).optString("api_token"), NetworkHelper.getApiToken());
        Host.settle(3000);
        // Six calls: the first attempt plus the five retries; the three seconds of settle give the
        // retries time to run.
        assertEquals(6, adIdUpdates.get());
    }

    @Test
    public void setUpTheProfileAfterRegistering() throws Exception {
        register("aiko@example.com", "Aiko");
        // a photo from the gallery, cropped square
        Host.click(R.id.register_button_change_image);
        ListView choices = ((AlertDialog) Host.dialog()).getListView();
        // Clicks the entry at position 1, the second in the list, with id 1: the gallery choice.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        Host.pump();
        // The gallery never runs here; its intent is caught as the last one that left the app, and
        // its answer is delivered at the next lines.
        Intent gallery = Host.outsideIntents.get(Host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(Host.current().getCacheDir(), "photo.jpg");
        writeJpeg(photo, 800, 600);
        // Answers the gallery intent as if an 800 by 600 picture had been picked.
        shadowOf(Host.current()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the crop library's screen opens; it is played here: it writes the square and returns it
        ok(waitFor(() -> Host.current() instanceof CropImageActivity));
        Activity crop = Host.current();
        // The crop screen names in its intent the Uri it expects the cropped image at; a 600 by
        // 600 file makes it square.
        Uri square = crop.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(square.getPath()), 600, 600);
        crop.setResult(Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, square));
        crop.finish();
        ok(waitFor(() -> Host.current() instanceof ProfileSettingActivity));
        Host.click(R.id.profile_setting_button_next);

        Host.click(R.id.radioButton_female);
        Host.click(R.id.profile_setting_button_next);
        ((DatePicker) Host.view(R.id.datePicker)).updateDate(1995, 6, 20);
        // DatePicker months count from zero, so updateDate(1995, 6, 20) is July 20, which the
        // server later stores as "1995-07-20".
        Host.click(R.id.profile_setting_button_next);
        // Waits for the residence spinner's adapter, since a selection made before the country
        // list is in place has nothing to select.
        ok(waitFor(() -> ((Spinner) Host.view(R.id.registerUser_country_spinner_residence)).getAdapter() != null));
        ((Spinner) Host.view(R.id.registerUser_country_spinner_nationality)).setSelection(1);
        ((Spinner) Host.view(R.id.registerUser_country_spinner_residence)).setSelection(0);
        // Ticking hide is what makes the server's residence_show_flg 0 below.
        Host.click(R.id.registerUser_residence_checkBox_hide);
        Host.click(R.id.profile_setting_button_next);
        // The summary page shows the choices: nationality entry 1 as "American" and the female
        // button as "Female".
        ok(waitFor(() -> Host.shows("American")));
        ok(Host.shows("Female"));
        Host.click(R.id.profile_setting_button_next);

        JSONObject user = mServer.state().userByEmail("aiko@example.com");
        // Nationality entry 1 arrives on the server as nationality_id 2, and residence entry 0 as
        // residence_id 1.
        ok(waitFor(() -> user.optInt("nationality_id") == 2));
        assertEquals(2, user.optInt("users_gender"));
        assertEquals("1995-07-20", user.optString("users_birthday"));
        assertEquals(1, user.optInt("residence_id"));
        assertEquals(0, user.optInt("residence_show_flg"));
        ok(waitFor(() -> user.optString("profile_image").startsWith("/uploads/profile/")));
        // profile_image is a path with a leading "/"; substring(1) drops it to give the key of the
        // stored upload, which must hold bytes.
        assertTrue(mServer.state().uploads().get(user.optString("profile_image").substring(1)).length > 0);
        // the main screen comes next, and right after a registration it asks for the SMS verification
        ok(waitFor(() -> Host.current() instanceof SmsAuthInputPhoneActivity));
    }

    @Test
    public void signInWithEmailAndPassword() {
        Host.launch();
        Host.click(R.id.main_button_login_register);
        ok(Host.current() instanceof WelcomeActivity);
        // Later returns to the main screen still signed out, so the login/register button stays
        // visible.
        Host.click(R.id.welcome_button_later);
        ok(Host.current() instanceof MainActivity);
        assertEquals(View.VISIBLE, Host.view(R.id.main_button_login_register).getVisibility());

        Host.click(R.id.main_button_login_register);
        Host.click(R.id.welcome_button_login);
        Host.type(R.id.login_editText_mail, "tom@example.com");
        Host.type(R.id.login_editText_password, "tom-pass");
        Host.click(R.id.login_button_login);

        // Both must hold: the main screen is on top and the user's data has been fetched.
        ok(waitFor(() -> Host.current() instanceof MainActivity && UserDataManager.getInstance().isFetchedUser()));
        assertEquals("Tom", UserDataManager.getInstance().getUser().getNickName());
        assertEquals("token-tom", PreferencesManager.getInstance(Host.current()).getApiToken());
        assertEquals("tom@example.com", PreferencesManager.getInstance(Host.current()).getEMailAddress());
        // Once signed in, the login/register button is gone.
        assertEquals(View.GONE, Host.view(R.id.main_button_login_register).getVisibility());
        ok(State.server(mServer.state().userByEmail("tom@example.com")).optBoolean("signed_in"));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        openLogin();
        Host.type(R.id.login_editText_mail, "tom@example.com");
        Host.type(R.id.login_editText_password, "wrong");
        Host.click(R.id.login_button_login);

        EditText password = Host.view(R.id.login_editText_password);
        // The server's message is set as the password field's error, word for word.
        ok(waitFor(() -> password.getError() != null));
        assertEquals("The e-mail address or the password is incorrect.", password.getError().toString());
        ok(Host.current() instanceof LoginActivity);
        assertFalse(NetworkHelper.isUserLoggedIn());
    }

    @Test
    public void signInWithGoogle() throws Exception {
        openLogin();
        Host.click(R.id.login_button_google);
        ok(Host.current() instanceof WebPopupActivity);
        // The Google button opens the popup on the server's Google login page in English.
        ok(loadedUrl().startsWith(BASE + "/mobapp/login-using-google?la=en"));

        // The callback redirects to an alnotra: link carrying action=5 and the user's token.
        String back = submit("/mobapp/login-using-google/callback", "auth_id", "google-hanako", "name", "Hanako");
        ok(back.startsWith("alnotra://view/sns?action=5&token=token-hanako"));
        // The app's WebViewClient takes the alnotra: link, so no page starts; the link goes out as
        // an intent.
        tapLink(back);
        // the page's link leaves the web view for the app's own deep link
        openInApp(Host.outsideIntents.get(Host.outsideIntents.size() - 1));

        ok(waitFor(() -> Host.current() instanceof MainActivity && UserDataManager.getInstance().isFetchedUser()));
        assertEquals("Hanako", UserDataManager.getInstance().getUser().getNickName());
        assertEquals("token-hanako", NetworkHelper.getApiToken());
    }

    @Test
    public void signUpWithLineFromTheRegistrationPages() throws Exception {
        openRegistration();
        // Here the registration page's LINE link is tapped instead of a login button.
        tapLink(BASE + "/mobapp/register-using-line?la=en");
        String back = submit("/mobapp/register-using-line/callback", "auth_id", "line-new", "name", "Ken", "la", "en");
        // A sign-up comes back as action=1, a login as action=5.
        ok(back.startsWith("alnotra://view/sns?action=1"));
        tapLink(back);

        // the registration goes on with the LINE account's name and id
        ok(waitFor(() -> loadedUrl() != null && loadedUrl().contains("auth_id=line-new")));
        // The registration page is reopened with the LINE name, auth_id and sns_type=5 in its
        // query.
        ok(loadedUrl().startsWith(BASE + "/mobapp/register?la=en&name=Ken&auth_id=line-new&sns_type=5"));
        // The form repeats those query values, so the account created is tied to the LINE id.
        String userInfo = submit("/mobapp/register/create", "users_email", "ken@example.com", "users_password", "ken-pass",
                "la", "en", "name", "Ken", "auth_id", "line-new", "sns_type", "5");
        finishRegistration(userInfo, "Ken");

        ok(waitFor(() -> Host.current() instanceof ProfileSettingActivity));
        // Looking the user up by the LINE id or by e-mail gives the same server user.
        assertEquals(mServer.state().userBySns(5, "line-new"), mServer.state().userByEmail("ken@example.com"));
    }

    @Test
    public void aFailedSnsSignInShowsItsError() throws Exception {
        openLogin();
        Host.click(R.id.login_button_facebook);
        // An empty auth_id makes the callback fail; its redirect still reaches the app, which must
        // show the error.
        String back = submit("/mobapp/login-using-facebook/callback", "auth_id", "");
        tapLink(back);
        openInApp(Host.outsideIntents.get(Host.outsideIntents.size() - 1));

        // This error uses the platform AlertDialog, not the AppCompat one the other tests check.
        ok(waitFor(() -> Host.current() instanceof LoginActivity && Host.dialog() instanceof android.app.AlertDialog));
        // The message is the sns_login_failed string filled in with "Facebook".
        ok(Host.shows(RuntimeEnvironment.getApplication().getString(R.string.sns_login_failed, "Facebook")));
        assertFalse(NetworkHelper.isUserLoggedIn());
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        openLogin();
        Host.click(R.id.login_button_forgot_password);
        ok(Host.current() instanceof WebPopupActivity);
        ok(loadedUrl().startsWith(BASE + "/mobapp/forgot?la=en"));

        // The redirect is not needed; what matters is the request the server recorded.
        submit("/mobapp/forgot/send", "users_email", "tom@example.com");
        assertEquals("tom@example.com", mServer.state().passwordResetRequests().get(0));
        // The action bar's sub button closes the popup and returns to login.
        Host.click(R.id.actionBar_button_sub);
        ok(Host.current() instanceof LoginActivity);
    }

    @Test
    public void verifyThePhoneNumberBySms() {
        openSmsVerification();
        Host.type(R.id.sms_editText_country_code, "81");
        // The number is typed with its leading 0 and dashes; the server receives "+81" +
        // "9077778888", i.e. "+819077778888".
        Host.type(R.id.sms_editText_phone, "090-7777-8888");
        Host.click(R.id.sms_button_send_phone);
        ok(waitFor(() -> Host.current() instanceof SmsAuthInputCodeActivity));

        JSONObject sms = mServer.state().sentSms().get(0);
        assertEquals("+819077778888", sms.optString("to"));
        // The code is read from the SMS the server recorded, as the person reads it on the phone.
        Host.type(R.id.sms_editText_code, sms.optString("code"));
        Host.click(R.id.sms_button_send_code);
        // Success shows a dialog whose positive button goes on to the main screen.
        ok(waitFor(() -> Host.dialog() instanceof AlertDialog));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ok(waitFor(() -> Host.current() instanceof MainActivity));
        JSONObject tom = mServer.state().userByEmail("tom@example.com");
        ok(State.server(tom).optJSONObject("sms").optBoolean("verified"));
    }

    @Test
    public void aNumberInUseOrAWrongCodeIsRefused() {
        openSmsVerification();
        Host.type(R.id.sms_editText_country_code, "81");
        // This number already belongs to a user in the server state, so the server refuses it and
        // the error appears on the phone field.
        Host.type(R.id.sms_editText_phone, "9011112222");
        Host.click(R.id.sms_button_send_phone);
        EditText phone = Host.view(R.id.sms_editText_phone);
        ok(waitFor(() -> phone.getError() != null));
        assertEquals("This phone number is already in use.", phone.getError().toString());

        Host.type(R.id.sms_editText_phone, "9055556666");
        Host.click(R.id.sms_button_send_phone);
        ok(waitFor(() -> Host.current() instanceof SmsAuthInputCodeActivity));
        String code = mServer.state().sentSms().get(0).optString("code");
        // Always sends a code other than the real one: "0000", or "1111" when "0000" is the code
        // sent.
        Host.type(R.id.sms_editText_code, code.equals("0000") ? "1111" : "0000");
        Host.click(R.id.sms_button_send_code);
        EditText codeEdit = Host.view(R.id.sms_editText_code);
        ok(waitFor(() -> codeEdit.getError() != null));
        assertEquals(Host.current().getString(R.string.dialog_sms_auth_finish_failed), codeEdit.getError().toString());
        // After the refused code the server still has the number unverified.
        assertFalse(State.server(mServer.state().userByEmail("tom@example.com")).optJSONObject("sms").optBoolean("verified"));
    }

    @Test
    public void signOutFromTheMenu() {
        Host.launchSignedIn("hanako@example.com");
        ok(waitFor(() -> UserDataManager.getInstance().isFetchedUser()));
        // a person looks at the main screen a moment: its prompts have run
        waitFor(() -> false, 5000);
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(4);
        // setCurrentItem(4) selects the fifth tab, the one holding the sign-out button; pump lets
        // it show.
        Host.pump();
        Host.click(R.id.menu_button_signout);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ok(waitFor(() -> Host.current() instanceof WelcomeActivity));
        assertFalse(NetworkHelper.isUserLoggedIn());
        // Signing out leaves an empty token in the preferences.
        assertEquals("", PreferencesManager.getInstance(Host.current()).getApiToken());
    }

    @Test
    public void aForcedLogoutRelaunchesTheApp() throws Exception {
        // Set before launch so the first user fetch already carries the flag.
        mServer.state().userByEmail("hanako@example.com").put("force_logout_flg", 1);
        Host.launchSignedIn("hanako@example.com");

        // the app starts again, signed out
        ok(waitFor(() -> !NetworkHelper.isUserLoggedIn() && Host.current() instanceof MainActivity
                && Host.view(R.id.main_button_login_register).getVisibility() == View.VISIBLE));
        assertEquals("", PreferencesManager.getInstance(Host.current()).getApiToken());
    }

    @Test
    public void aRequiredUpdateSendsToTheStore() throws Exception {
        // force=1 makes the update required: the notice has no Later button.
        mServer.state().appVersion(2).put("Version", "9.0.0").put("force", 1).put("version_description", "A new lesson room.");
        // Without a resolvable store activity the market intent would have nowhere to go.
        installStore();

        Host.launch();
        ok(waitFor(() -> dialogFragment() instanceof NewVersionDialogFragment));
        assertEquals(View.GONE, Host.view(R.id.new_version_button_later).getVisibility());
        Host.click(R.id.new_version_button_ok);
        // OK sends the person to the app's store page.
        assertEquals("market://details?id=com.alnotra.alnotra", Host.outsideIntents.get(Host.outsideIntents.size() - 1).getDataString());
    }

    @Test
    public void anOptionalUpdateCanWaitAndTheStartGoesOn() throws Exception {
        // Without force the update is optional and Later is offered.
        mServer.state().appVersion(2).put("Version", "9.0.0");
        installStore();

        Host.launch();
        ok(waitFor(() -> dialogFragment() instanceof NewVersionDialogFragment));
        // Kept so reopen can pause and resume this same screen after the trip to the store.
        Activity launch = Host.current();
        Host.click(R.id.new_version_button_ok);
        assertEquals("market://details?id=com.alnotra.alnotra", Host.outsideIntents.get(Host.outsideIntents.size() - 1).getDataString());
        // back from the store without updating: the notice again, and Later goes on
        reopen(launch);
        ok(waitFor(() -> dialogFragment() instanceof NewVersionDialogFragment));
        Host.click(R.id.new_version_button_later);
        ok(waitFor(() -> Host.current() instanceof MainActivity));
    }

    @Test
    public void aMaintenanceNoticeStaysUntilTheMaintenanceEnds() throws Exception {
        // A maintenance window the server reports for the version entry the app reads.
        mServer.state().appVersion(2).put("is_maintenance", true).put("start_date", "2030-01-01 10:00:00").put("end_date", "2030-01-01 12:00:00");
        Host.launch();
        ok(waitFor(() -> dialogFragment() instanceof MaintenanceDialogFragment));

        clickInDialog(R.id.maintenance_button_ok);
        // Two seconds for the app to ask the server again; the notice must still be there.
        Host.settle(2000);
        ok(dialogFragment() instanceof MaintenanceDialogFragment);

        // Ending maintenance on the server lets the next OK continue the start.
        mServer.state().appVersion(2).put("is_maintenance", false);
        clickInDialog(R.id.maintenance_button_ok);
        ok(waitFor(() -> Host.current() instanceof MainActivity && dialogFragment() == null));
    }

    @Test
    public void aWrongDeviceClockIsShownUntilItIsFixed() {
        // the device runs 8 hours ahead of the server
        mServer.state().setClockOffsetMillis(-8 * 3600 * 1000L);
        // With the server's clock 8 hours behind, the device is 8 hours ahead of it.
        Host.launch();
        ok(waitFor(() -> Host.current() instanceof WrongDatePopupActivity));
        Activity popup = Host.current();

        // Coming back to the popup makes the app check the time again; while still wrong, the
        // popup stays.
        reopen(popup);
        Host.settle(3000);
        assertFalse(popup.isFinishing());

        mServer.state().setClockOffsetMillis(0);
        // With the clocks agreeing, the next return lets the start go on to the main screen.
        reopen(popup);
        ok(waitFor(() -> Host.current() instanceof MainActivity));

        // wrong again at the next start: back twice, the second press while the first one's toast
        // shows, closes the app
        mServer.state().setClockOffsetMillis(-8 * 3600 * 1000L);
        Host.launch();
        ok(waitFor(() -> Host.current() instanceof WrongDatePopupActivity));
        Host.backTwice(Host.current());
        // No activity remains after the second back press.
        assertEquals(null, Host.current());
    }

    // ---- the paths and the web pages ----

    /** The store app is on the device. */
    private static void installStore() {
        // A match for the market intent, so the package manager resolves it to this store
        // activity.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alnotra.alnotra"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
    }

    private static void openLogin() {
        Host.launch();
        Host.click(R.id.main_button_login_register);
        Host.click(R.id.welcome_button_login);
        ok(Host.current() instanceof LoginActivity);
    }

    /** Welcome gate, register: the registration pages start on the landing page. */
    private static void openRegistration() {
        Host.launch();
        Host.click(R.id.main_button_login_register);
        // Waits for the welcome gate's register text before tapping register.
        ok(waitFor(() -> Host.shows("Create an account")));
        Host.click(R.id.welcome_button_regist);
        ok(waitFor(() -> Host.current() instanceof RegisterWebViewActivity));
        // The landing page is loaded with the language, the currency and the device's time zone in
        // its query.
        ok(loadedUrl().startsWith(BASE + "/mobapp/home?la=en&currency=USD&timezone="));
    }

    private static void register(String email, String nickname) throws Exception {
        openRegistration();
        tapLink(BASE + "/mobapp/register?la=en&currency=USD");
        // The password is "pass-" followed by the nickname, e.g. "pass-Aiko".
        String userInfo = submit("/mobapp/register/create", "users_email", email, "users_password", "pass-" + nickname, "la", "en");
        finishRegistration(userInfo, nickname);
        ok(waitFor(() -> Host.current() instanceof ProfileSettingActivity));
    }

    /** From the user-info page: the nickname, the notice, the completion page and its close link. */
    private static void finishRegistration(String userInfoUrl, String nickname) throws Exception {
        // The create form must have redirected to the user-info page with a token.
        ok(userInfoUrl.startsWith(BASE + "/mobapp/register/user_info?token="));
        pageStarts(userInfoUrl);
        // indexOf finds the start of "token=", and + 6 skips its six characters, so
        // ".../user_info?token=abc" gives "abc".
        String token = userInfoUrl.substring(userInfoUrl.indexOf("token=") + 6);
        // The nickname form's redirect is started as the next page.
        pageStarts(submit("/mobapp/register/save_user_info", "token", token, "users_username", nickname));
        // Waits for the app to have fetched the new user before the completion page starts.
        ok(waitFor(() -> UserDataManager.getInstance().isFetchedUser()));
        pageStarts(BASE + "/mobapp/register/register_complete");
        // The close link on the completion page ends the web registration and returns the app to
        // its screens.
        tapLink(BASE + "/mobapp/close?sign_up");
    }

    /** Tom, signed in right after his registration: the main screen asks for the SMS verification. */
    private static void openSmsVerification() {
        // what the registration's last page leaves on the phone (PreferencesManager.setUserSMSAuth)
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreference", Context.MODE_PRIVATE).edit()
                .putBoolean(PreferencesManager.DIALOG_NAME_SMS_AUTH_MODAL, true).commit();
        // Replaces setUp's Tokyo zone for the SMS tests.
        setDeviceTimeZone("America/New_York");
        Host.launchSignedIn("tom@example.com");
        // With the flag stored above, the main screen opens the phone-number step of the SMS
        // verification.
        ok(waitFor(() -> Host.current() instanceof SmsAuthInputPhoneActivity));
    }

    /**
     * Waits for the condition; an important announcement or a campaign that the main screen shows on
     * the way is read and closed, as a person does (a notice on top of the campaign comes first).
     */
    private static boolean waitFor(BooleanSupplier condition) {
        // Waits up to 60 seconds.
        return waitFor(condition, 60000);
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) {
        // On each poll, first closes an announcement or campaign in the way, then checks the
        // condition.
        return Host.waitFor(() -> {
            DialogFragment shown = dialogFragment();
            // The announcement is checked first; a campaign screen is closed only when no dialog
            // fragment shows, so a notice over a campaign goes first.
            if (shown instanceof ImportantAnnouncementDialogFragment) {
                shown.getDialog().findViewById(R.id.important_button_ok).performClick();
            } else if (shown == null && Host.current() instanceof CampaignDialogActivity) {
                Host.current().findViewById(R.id.share_button_close).performClick();
            }
            return condition.getAsBoolean();
        }, millis);
    }

    private static void setDeviceTimeZone(String id) {
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        // The app reads the device's zone anew after the default has changed.
        AlnoTraApplication.createTimeZoneFromDevice();
    }

    private static void clickInDialog(int id) {
        // Expects a dialog fragment to be showing; with none, dialogFragment() returns null and
        // this call throws.
        dialogFragment().getDialog().findViewById(id).performClick();
        Host.pump();
    }

    private static DialogFragment dialogFragment() {
        Activity activity = Host.current();
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        Fragment fragment = ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("dialog");
        // Only a fragment tagged "dialog" whose dialog exists and is showing counts; a dismissed
        // one gives null.
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing() ? (DialogFragment) fragment : null;
    }

    /** The person leaves the screen (to the device's settings) and comes back to it. */
    private static void reopen(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming runs the screen's resume work again, as a return from
        // elsewhere does.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        Host.pump();
    }

    /** assertTrue, failing with what the screen shows. */
    private static void ok(boolean condition) {
        if (!condition) {
            // The message names the activity, the WebView's last URL and the texts on screen, to
            // show where the flow stopped.
            throw new AssertionError("on " + Host.current() + " (" + loadedUrl() + "): " + Host.texts());
        }
    }

    private static void writeJpeg(File file, int width, int height) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank bitmap of the given size, saved as JPEG at quality 90.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The WebView of the current screen. */
    private static WebView webView() {
        // Searches from the window's root view.
        return find(Host.current().getWindow().getDecorView());
    }

    /**
     * Depth first: returns the first WebView found in child order, or null when there is none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String loadedUrl() {
        WebView webView = webView();
        // Null when the screen has no WebView, otherwise the last URL given to loadUrl.
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /** A page starts loading in the WebView. */
    private static void pageStarts(String url) {
        WebView webView = webView();
        // Calls the app's client the way a starting page would, with no favicon, then lets the
        // main looper run.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        Host.pump();
    }

    /** The person taps a link: the app's WebViewClient decides, and the page it lets load starts. */
    private static void tapLink(String url) {
        WebView webView = webView();
        String before = shadowOf(webView).getLastLoadedUrl();
        // Asks the app's client whether it takes the link; it may load another URL or send an
        // intent out of the app.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        String after = shadowOf(webView).getLastLoadedUrl();
        // Not taken: the WebView would load the link itself, so that page starts.
        if (!handled) {
            pageStarts(url);
        } else if (after != null && !after.equals(before) && !after.startsWith("alnotra:")) {
            pageStarts(after);
        } else {
            Host.pump();
        }
    }

    /** A page's form is sent: where the server sends the WebView next. */
    private static String submit(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Fields come in name, value pairs; only values are URL-encoded, so "auth_id", "" gives
        // "auth_id=", and an odd count throws.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so the Location can be returned as the WebView's next page.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status sends the request and waits for the answer before its headers are
        // read.
        connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // Null when the server did not redirect; "/mobapp/x" becomes BASE + "/mobapp/x", and a
        // full or alnotra: URL is kept as is.
        return location == null ? null : location.startsWith("/") ? BASE + location : location;
    }

    /** A link to alnotra://view/... left the web view: the system opens the app's activity for it. */
    private static void openInApp(Intent link) {
        Application app = RuntimeEnvironment.getApplication();
        // The link is resolved against the app's manifest; with no match the test fails here.
        ResolveInfo info = app.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity for " + link, info);
        // Started from the application context with an explicit component, so NEW_TASK is
        // required.
        app.startActivity(new Intent(link).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.pump();
    }
}
