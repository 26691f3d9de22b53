/*
 * Drives the app under Robolectric against a stub server, whose state comes from
 * Host.server().state(), to check system-level flows: the device environment check, runtime
 * permission prompts, the order of start-up popups, the upload of saved connection speeds, push
 * tokens and notifications, and the review-to-share flow. Each test edits server or device state,
 * starts the app through Host, acts on views found by id or by whole text, and waits with
 * Host.waitFor for screens that arrive asynchronously. It then reads what reached the server
 * through State.server(user). The private helpers at the end act for the person or the system:
 * granting permissions, answering prompts, and returning from system screens. setUp must run
 * before each test so that mState points at the current server state and the default time zone is
 * reset.
 */
package com.alnotra.alnotra.Jobs;

import static com.alnotra.alnotra.Host.clickWholeText;
import static com.alnotra.alnotra.Host.findWhole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.alnotra.alnotra.Activity.LaunchActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.SpeakingTest.MonthlyTestActivity;
import com.alnotra.alnotra.Activity.Popup.ImageShareActivity;
import com.alnotra.alnotra.Activity.Popup.SmsAuthInputPhoneActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.CustomView.CustomBottomNavigation;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Dialog.MikePermissionDialogActivity;
import com.alnotra.alnotra.Dialog.PermissionDialogActivity;
import com.alnotra.alnotra.Dialog.VideoDialogActivity;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.EnvironmentCheck.EnvironmentCheckMainFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Handler.CameraPreviewHandler;
import com.alnotra.alnotra.Host;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Service.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.TimeZone;

import alnotra.stub.State;

/**
 * Robolectric runs the app's activities, fragments and services on the JVM, and its shadows
 * (reached through shadowOf) let the tests grant permissions, inspect cameras, video views, web
 * views and notifications, and register fake apps.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    /**
     * These are the three permissions the start-up prompt covers. Tests that grant them before
     * launch get past PermissionDialogActivity to the later popups, while the two permission tests
     * launch without them and meet the prompt.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS};

    /**
     * Tests edit users on this state before launching, so the stub server answers with those
     * values, and they read each user's server-side part afterwards to see what the app sent.
     */
    private State mState;

    @Before
    public void setUp() {
        mState = Host.server().state();
        // The default time zone is JVM-wide and outlives a test, so it is reset here. That reset
        // also undoes the New York override that two tests apply before launching.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @Test
    public void checkingTheDeviceRunsEachStepAndSendsTheResults() throws Exception {
        home("hanako@example.com");
        // a teacher's profile offers the check to one who hasn't done it
        openTeacher("Emily(エミリー)", "Emily");
        Host.click(R.id.proceed_env_check);
        // The check's main fragment hosts a ViewPager of step pages, and page() reads whichever of
        // them is showing.
        assertTrue(Host.waitFor(() -> current() instanceof EnvironmentCheckMainFragment, 5000));
        // The first three pages run their check on a button press and report success or failure in
        // their own layouts; later pages ask the person to answer yes or no instead.
        for (int step = 0; step < 3; step++) {
            // OS, app version (version/show), internet (the test image from the server)
            View page = page();
            page.findViewById(R.id.btn_check_container).performClick();
            // Each check finishes asynchronously, so the result layout is awaited before the
            // success layout is read. Wrapping the wait in assertTrue makes the test fail here
            // instead of reading a half-finished page.
            assertTrue(Host.waitFor(() -> page.findViewById(R.id.result_layout).getVisibility() == View.VISIBLE, 10000));
            assertEquals(View.VISIBLE, page.findViewById(R.id.success_layout).getVisibility());
            next(page);
        }
        // camera: the front camera's preview
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // The camera page puts its preview as the first child of the shared frame, so child 0
        // identifies what the page is showing.
        assertTrue(frame().getChildAt(0) instanceof CameraPreviewHandler);
        answerYes();
        // microphone: the level meter
        assertTrue(frame().findViewById(R.id.progress_audio).isShown());
        answerYes();
        // sound: the raw resource the code names by its number
        VideoView video = (VideoView) frame().getChildAt(0);
        assertEquals("android.resource://com.alnotra.alnotra/2131755016", shadowOf(video).getVideoURIString());
        assertEquals("raw", video.getResources().getResourceTypeName(2131755016));
        assertTrue(video.getResources().openRawResource(2131755016).read() >= 0);
        // START means start() was called on the view, not only that a URI was set.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        answerYes();
        assertTrue(Host.waitFor(() -> Host.shows("The environment check is finished."), 5000));
        // The results reach the server after the finish message, so they are awaited separately;
        // envCheck returns null until they arrive.
        assertTrue(Host.waitFor(() -> envCheck("hanako@example.com") != null, 5000));
        JSONObject results = envCheck("hanako@example.com");
        for (String key : new String[]{"os_support", "app_version", "internet_speed", "camera", "microphone", "audio"}) {
            // The key is passed as the assertion message, so a failure names the check whose
            // result was not 1.
            assertEquals(key, 1, results.getInt(key));
        }
        assertTrue(results.getString("user_agent").startsWith("Android "));
    }

    @Test
    public void aFailedCheckShowsItsAdviceAndSkippedStepsAreNotSent() throws Exception {
        // Raising the server's current version makes the app's own version fail the version step,
        // while the OS step still passes.
        mState.appVersion(2).put("current_version", "9.0.0");
        home("hanako@example.com");
        openEnvironmentCheck();
        View os = page();
        // The OS result is not awaited before moving on; the final assertion that os_support is 1
        // shows that it was recorded anyway.
        os.findViewById(R.id.btn_check_container).performClick();
        next(os);
        View version = page();
        version.findViewById(R.id.btn_check_container).performClick();
        assertTrue(Host.waitFor(() -> version.findViewById(R.id.fail_layout).getVisibility() == View.VISIBLE, 10000));
        // The failed page's advice button opens a pushed screen, so current() becomes that screen
        // until the back button below closes it.
        version.findViewById(R.id.ng_check).performClick();
        assertTrue(Host.waitFor(() -> Host.shows("Please update the app from Google Play."), 5000));
        current().getView().findViewById(R.id.actionBar_button_back).performClick();
        assertTrue(Host.waitFor(() -> current() instanceof EnvironmentCheckMainFragment, 5000));
        // The version page's view, captured earlier, is still attached after returning, so its
        // Next button moves the pager on.
        next(version);
        // The four skips cover internet, camera, microphone and sound. Only the skipped internet,
        // camera and sound results are checked as absent, together with the two answered steps.
        for (int step = 0; step < 4; step++) {
            View page = page();
            page.findViewById(R.id.btn_skip).performClick();
            // Each skip moves the pager, and the pause lets the new page attach before page()
            // looks it up.
            Host.settle(500);
        }
        assertTrue(Host.waitFor(() -> envCheck("hanako@example.com") != null, 5000));
        JSONObject results = envCheck("hanako@example.com");
        assertEquals(1, results.getInt("os_support"));
        assertEquals(0, results.getInt("app_version"));
        assertFalse(results.has("internet_speed") || results.has("camera") || results.has("audio"));
    }

    @Test
    public void grantingThePermissionsClosesThePromptAndTheStartGoesOn() {
        Host.launchSignedIn("hanako@example.com");
        // No permissions were granted before launch, so the prompt activity is expected on top.
        assertTrue(Host.waitFor(() -> Host.current() instanceof PermissionDialogActivity, 10000));
        Activity prompt = Host.current();
        Host.click(R.id.permission_button_camera);
        // Clicking only issues the runtime request; answerPermission then plays the system's
        // answer back into the activity.
        answerPermission(prompt, Manifest.permission.CAMERA, true);
        Host.click(R.id.permission_button_mike);
        answerPermission(prompt, Manifest.permission.RECORD_AUDIO, true);
        assertTrue(Host.shows("Camera allowed") && Host.shows("Microphone allowed"));
        // write settings: the system page, where the person allows it, then back
        Host.click(R.id.permission_button_network);
        Intent settings = lastOutsideIntent();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.alnotra.alnotra", settings.getDataString());
        grant(Manifest.permission.WRITE_SETTINGS);
        returnTo(prompt);
        // The prompt rechecks the permissions when it resumes, which is how the grant done outside
        // the app becomes visible to it.
        assertTrue(Host.shows("All permissions are granted."));
        // it closes by itself, and the main screen's prompts go on to the campaign popup
        assertTrue(Host.waitFor(() -> Host.current() instanceof CampaignDialogActivity, 10000));
    }

    @Test
    public void aDeniedPermissionLeadsToTheAppSettings() {
        Host.launchSignedIn("hanako@example.com");
        assertTrue(Host.waitFor(() -> Host.current() instanceof PermissionDialogActivity, 10000));
        Activity prompt = Host.current();
        Host.click(R.id.permission_button_mike);
        // A denial is reported with -1 in the results array, so the app shows its explanation
        // instead of the allowed state.
        answerPermission(prompt, Manifest.permission.RECORD_AUDIO, false);
        assertTrue(Host.shows("Allow microphone access in the app settings to speak in lessons."));
        // android.R.id.button1 is the positive button of a platform alert dialog.
        Host.click(android.R.id.button1);
        Intent details = lastOutsideIntent();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.alnotra.alnotra", details.getDataString());
        // The permission stays denied after the settings intent, so the prompt still offers to
        // allow the microphone.
        assertTrue(Host.shows("Allow microphone"));
    }

    @Test
    public void theMonthlyTestAsksForTheMicrophone() {
        home("hanako@example.com");
        // the person has turned the microphone off in the system settings since
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(2);
        current(R.id.study_button_monthly_test).performClick();
        // The start button is enabled only once the monthly test screen has loaded, so the wait
        // comes before the click.
        assertTrue(Host.waitFor(() -> current(R.id.monthly_button_start).isEnabled(), 10000));
        current(R.id.monthly_button_start).performClick();
        assertTrue(Host.waitFor(() -> Host.current() instanceof MikePermissionDialogActivity, 10000));
        Activity prompt = Host.current();
        // This prompt variant asks for the microphone only, so the camera and settings buttons
        // must not be shown.
        assertFalse(Host.view(R.id.permission_button_camera).isShown() || Host.view(R.id.permission_button_network).isShown());
        assertTrue(Host.shows("Allow microphone access to record your answers."));
        Host.click(R.id.permission_button_mike);
        answerPermission(prompt, Manifest.permission.RECORD_AUDIO, true);
        assertTrue(Host.shows("Microphone allowed"));
        assertTrue(Host.waitFor(() -> Host.current() instanceof MonthlyTestActivity, 5000));
    }

    @Test
    public void aNewUserIsOfferedATeacherFreeNow() {
        grant(PERMISSIONS);
        // The zone is set before launch so the app computes local times in it for the whole run;
        // setUp resets it for the next test.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Host.launchSignedIn("tom@example.com");
        // the important notice first, then the first recommendation
        assertTrue(Host.waitFor(() -> clickShown(R.id.important_button_ok), 10000));
        assertTrue(Host.waitFor(() -> dialogWith("Take your first lesson") != null, 10000));
        dialogWith("Take your first lesson").findViewById(android.R.id.button1).performClick();
        // Yuki (id 3): free now and the best rated, for a lesson at once; Tom's free account is
        // offered a plan first
        assertTrue(Host.waitFor(() -> current() instanceof TeacherDetailFragment, 10000));
        // The recommendation opens the teacher detail with arguments that name the teacher and
        // mark it as the first recommendation.
        assertEquals(3, current().getArguments().getInt("teacher_id"));
        assertTrue(current().getArguments().getBoolean("is_first_recommend"));
        // The plan dialog's title comes from the app's own string resource, so the test does not
        // depend on its wording.
        String plan = RuntimeEnvironment.getApplication().getString(R.string.sapuri_modal_resubscribe_title);
        assertTrue(Host.waitFor(() -> dialogWith(plan) != null, 10000));
    }

    @Test
    public void aJustRegisteredUserIsAskedToVerifyThePhone() {
        grant(PERMISSIONS);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // left by the registration's last page (RegisterWebViewActivity)
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreference", Context.MODE_PRIVATE).edit()
                .putBoolean(PreferencesManager.DIALOG_NAME_SMS_AUTH_MODAL, true).commit();
        Host.launchSignedIn("tom@example.com");
        assertTrue(Host.waitFor(() -> clickShown(R.id.important_button_ok), 10000));
        // smsAuth/isSmsAuthUser: Tom's number is not verified
        assertTrue(Host.waitFor(() -> Host.current() instanceof SmsAuthInputPhoneActivity, 10000));
    }

    @Test
    public void aFailedPaymentIsShownWithItsDateAndAmount() throws Exception {
        JSONObject hanako = mState.userByEmail("hanako@example.com");
        // These fields are set on the stub user before launch, so the user data the app fetches at
        // start-up carries the failed payment.
        hanako.put("fail_flg", 1).put("fail_date", "2025-06-01").put("fail_price", "¥3,980");
        grant(PERMISSIONS);
        Host.launchSignedIn("hanako@example.com");
        // The expected text is formatted from the same resource with the date and the amount in
        // that order, so the dialog must fill both placeholders.
        String message = RuntimeEnvironment.getApplication().getString(R.string.dialog_failed_payment_card_message, "2025-06-01", "¥3,980");
        assertTrue(Host.waitFor(() -> dialogWith(message) != null, 10000));
        clickShown(R.id.failed_payment_button_close);
        // then the campaign popup
        assertTrue(Host.waitFor(() -> Host.current() instanceof CampaignDialogActivity, 10000));
    }

    @Test
    public void aTrialUserWithoutCoinsIsOfferedARefillThenTheWalkthrough() throws Exception {
        // Changing the status and zeroing the coins on the stub user makes the campaign popup load
        // the coin refill page instead of another campaign.
        mState.userByEmail("hanako@example.com").put("account_status", 4).put("coin", 0);
        grant(PERMISSIONS);
        Host.launchSignedIn("hanako@example.com");
        assertTrue(Host.waitFor(() -> Host.current() instanceof CampaignDialogActivity, 10000));
        WebView popup = Host.view(R.id.dialog_campaign_webview);
        // Only the path is checked, so the host the app prefixes does not matter.
        assertTrue(shadowOf(popup).getLastLoadedUrl().contains("/mobapp/campaign/coin_refill_popup"));
        Host.click(R.id.share_button_close);
        // The walkthrough shows only after the refill popup closes.
        assertTrue(Host.waitFor(() -> clickShown(R.id.walkthrough_modal_close_button1), 10000));
    }

    @Test
    public void savedConnectionSpeedsAreUploaded() throws Exception {
        // what an earlier lesson measured and could not send (PreferencesManager.setUserConnectionSpeed)
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreference", Context.MODE_PRIVATE).edit().putString("user_connection_speed",
                "{\"1\":[{\"chat_hash\":\"abc123\",\"user_id\":1,\"download_speed\":2.5,\"upload_speed\":1.25}]}").commit();
        home("hanako@example.com");
        JSONObject serverPart = State.server(mState.userByEmail("hanako@example.com"));
        assertTrue(Host.waitFor(() -> serverPart.has("connection_speeds"), 10000));
        assertEquals("abc123", serverPart.getJSONArray("connection_speeds").getJSONObject(0).getString("chat_hash"));
        // The app clears the saved speeds once they are sent, so the local store ends empty.
        assertTrue(Host.waitFor(() -> PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).getUserConnectionSpeedAll().isEmpty(), 5000));
    }

    @Test
    public void theDeviceTokenReachesTheServerAndAPushShowsItsNotification() throws Exception {
        grant(PERMISSIONS);
        // The token is stored before launch so the app finds it at start-up and can both register
        // and subscribe it.
        giveTheDeviceAToken("fcm-token-1");
        home("hanako@example.com");
        JSONObject serverPart = State.server(mState.userByEmail("hanako@example.com"));
        // subscribed_tokens is awaited because it arrives last; device_tokens is then expected to
        // be present as well.
        assertTrue(Host.waitFor(() -> serverPart.optJSONArray("subscribed_tokens") != null, 10000));
        assertEquals("fcm-token-1", serverPart.getJSONArray("device_tokens").getString(0));
        assertEquals("fcm-token-1", serverPart.getJSONArray("subscribed_tokens").getString(0));

        // a message from FCM reaches the service
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Lesson reminder");
        data.putString("gcm.n.body", "Your lesson starts in 10 minutes.");
        // The service is created through Robolectric so that it has a context, and the message is
        // delivered directly, as the messaging library would deliver it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification(0) reads the notification posted with id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Lesson reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lesson starts in 10 minutes.", notification.extras.getString(Notification.EXTRA_TEXT));
        // a tap opens the app at its start
        assertEquals(LaunchActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aFiveStarReviewOffersTheStoreThenTheLessonRecordShare() throws Exception {
        // Registering apps for these intents lets the app's package manager queries find a store
        // and a sharing app.
        install("com.android.vending", new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alnotra.alnotra")));
        install("com.twitter.android", new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        home("hanako@example.com");
        TeacherDetailFragment teacher = openTeacher("Emily(エミリー)", "Emily");
        // the lesson is over and its review had five stars (LessonReviewActivity)
        PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setTeacherReviewStar(5);
        // The review result is delivered straight to the fragment, as if the review screen had
        // returned OK after the five stars stored above.
        teacher.onActivityResult(210, Activity.RESULT_OK, new Intent());
        // pump() runs the work that the result handler posted, so the textbook dialog can appear.
        Host.pump();
        // the textbook choice for the next lesson: keep it, then the store
        String keep = "Keep this textbook";
        assertTrue(Host.waitFor(() -> dialogWith(keep) != null, 5000));
        clickWholeText(dialogWith(keep), keep);
        Host.click(R.id.appReview_button_send);
        // The store button hands the listing URI to the outside app registered above.
        assertEquals("market://details?id=com.alnotra.alnotra", lastOutsideIntent().getDataString());
        // the after-lesson Twitter campaign opens the share screen; its image shows the minutes
        // of the latest month (May: 2 x 25)
        assertTrue(Host.waitFor(() -> Host.current() instanceof ImageShareActivity, 10000));
        ImageView image = Host.view(R.id.share_imageView_create);
        assertTrue(Host.waitFor(() -> image.getDrawable() != null, 10000));
        assertTrue(Host.shows("50 minutes"));
        Host.click(R.id.share_button_share);
        // The outside intent wraps the share intent in EXTRA_INTENT, as a chooser intent does, so
        // the inner intent is taken out to check its target app.
        Intent share = lastOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("50 minutes"));
        // Reading a byte through the content resolver proves that the shared image stream is
        // reachable and not empty.
        assertTrue(Host.current().getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)).read() >= 0);
        // Save asks for the storage and writes the image to Downloads
        Activity shareScreen = Host.current();
        Host.click(R.id.share_button_save);
        // The save waits for the storage permission, and the granted answer lets the write go
        // ahead within this call chain.
        answerPermission(shareScreen, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // The newest file is expected first in the Downloads listing, with the app's prefix and
        // some content.
        assertTrue(saved[0].getName().startsWith("exampleapp_") && saved[0].length() > 0);
        Host.click(R.id.share_button_detail);
        assertTrue(Host.waitFor(() -> Host.current() instanceof WebPopupActivity, 5000));
        // The popup's WebView is found by walking its window, because the test does not know its
        // view id.
        assertTrue(shadowOf(findWeb(Host.current().getWindow().getDecorView())).getLastLoadedUrl().contains("/mobapp/campaign/twitter"));
    }

    @Test
    public void aStudySapuriFirstSignInShowsTheIntroductionCoinsAndTeachers() {
        grant(PERMISSIONS);
        // Host.launch() starts signed out, so this test goes through the login screen with the
        // stub user's credentials.
        Host.launch();
        Host.click(R.id.main_button_login_register);
        Host.click(R.id.welcome_button_login);
        Host.type(R.id.login_editText_mail, "sora@example.com");
        Host.type(R.id.login_editText_password, "sora-pass");
        Host.click(R.id.login_button_login);
        assertTrue(Host.waitFor(() -> clickShown(R.id.important_button_ok), 10000));
        assertTrue(Host.waitFor(() -> Host.current() instanceof VideoDialogActivity, 10000));
        Host.click(R.id.dialog_button_close);
        // The coin and lesson counts come from the stub user's trial, and the message is awaited
        // because it follows the video dialog.
        assertTrue(Host.waitFor(() -> Host.shows("You have 2 lessons and 3000 coins."), 10000));
        assertTrue(Host.shows("the end of the free trial"));
        clickShown(R.id.dialog_button_close);
        // teachers/sapuri_recommend: those free now, Yuki first
        assertTrue(Host.waitFor(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.teacherList_textView_teacherName) != null, 10000));
        // The first row must be the top recommendation, which shows that the server's order was
        // kept.
        assertEquals("Yuki(ユキ)", ((TextView) Host.dialog().findViewById(R.id.teacherList_textView_teacherName)).getText().toString());
        Host.dialog().findViewById(R.id.reserve_button).performClick();
        assertTrue(Host.waitFor(() -> current() instanceof TeacherDetailFragment && findWhole(current().getView(), "Yuki") != null, 10000));
    }

    // what a person does

    private static void grant(String... permissions) {
        // Robolectric then reports these permissions as granted to the app's checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Starts signed in with the permissions given, the campaign popup seen already. */
    private static void home(String email) {
        grant(PERMISSIONS);
        // The launch marks the campaign popup as already seen, so start-up ends on the main screen
        // with no popup to dismiss.
        Host.launchSignedInCampaignSeen(email);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity, 10000));
    }

    /** Menu → Guide, whose page links to the check (alnotra://guide?environment_check), then Start. */
    private static void openEnvironmentCheck() {
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(4);
        // the Menu tab fetches the user afresh (users/show); the check keeps its results on that user
        Host.settle(1500);
        Host.click(R.id.menu_button_guide);
        WebView web = findWeb(current().getView());
        // The link is given to the guide page's WebViewClient directly, as a tap on it would be,
        // and the app's handler opens the check offer.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alnotra://guide?environment_check");
        Host.pump();
        Host.click(R.id.proceed_env_check);
        assertTrue(Host.waitFor(() -> current() instanceof EnvironmentCheckMainFragment, 5000));
    }

    private static void next(View page) {
        page.findViewById(R.id.btn_next).performClick();
        // The pager animates to the next page, so the pause lets that page attach before it is
        // looked up.
        Host.settle(500);
    }

    private static void answerYes() {
        View page = page();
        // The camera, microphone and sound pages take a yes or no answer in place of a check
        // button.
        page.findViewById(R.id.env_choices_radio_yes).performClick();
        next(page);
    }

    /** The page of the environment check that shows. */
    private static View page() {
        Fragment main = current();
        ViewPager pager = main.getView().findViewById(R.id.viewPager);
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so for position 3 the tag ends in ":3". The lookup goes through the child fragment
        // manager because the pages belong to the main fragment.
        return main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pager.getCurrentItem()).getView();
    }

    private static ViewGroup frame() {
        // The camera, microphone and sound pages place what they show inside this frame.
        return page().findViewById(R.id.env_check_frame);
    }

    private JSONObject envCheck(String email) {
        // optJSONObject returns null until the app has uploaded the results, which lets callers
        // poll it.
        return State.server(mState.userByEmail(email)).optJSONObject("environment_check");
    }

    private static Intent lastOutsideIntent() {
        // Host records intents that leave the app in order, so the last one is the one just sent;
        // an empty list makes get(-1) throw.
        return Host.outsideIntents.get(Host.outsideIntents.size() - 1);
    }

    /** An app on the device that answers the intent. */
    private static void install(String packageName, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // After this, package manager queries for a matching intent return this entry, as if the
        // app were installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The view of the screen that shows on top of the Main tabs (a pushed screen, else the tab). */
    private static View current(int id) {
        // Both current() and its view can be null during transitions, and the fallback then
        // searches the whole activity through Host.view.
        View view = current() != null && current().getView() != null ? current().getView().findViewById(id) : null;
        return view != null ? view : Host.view(id);
    }

    /** The person's answer to the system's permission prompt. */
    private static void answerPermission(Activity prompt, String permission, boolean allow) {
        // The assertion confirms that the app requested this permission first, before the answer
        // is played back.
        assertEquals(permission, shadowOf(prompt).getLastRequestedPermission().requestedPermissions[0]);
        if (allow) {
            // The grant comes before the callback so any permission check the app makes inside it
            // already sees the new state.
            grant(permission);
        }
        prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode, new String[]{permission},
                new int[]{allow ? 0 : -1});
        returnTo(prompt);
    }

    /** The system's screen over the activity (permission prompt, settings) closes. */
    private static void returnTo(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // Pausing and resuming matches what the activity goes through when a system screen over it
        // closes, so any logic in its resume hooks runs. pump() then runs what those hooks posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Host.pump();
    }

    /**
     * The token FCM gave this device: Firebase Instance ID keeps it in its store, from where
     * FirebaseInstanceId.getToken() reads it.
     */
    private static void giveTheDeviceAToken(String token) throws Exception {
        // getInstance() runs before the field is read; the store is a static field, so it is read
        // with a null receiver.
        FirebaseInstanceId.getInstance();
        java.lang.reflect.Field field = FirebaseInstanceId.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(null);
        java.lang.reflect.Method save = store.getClass().getMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // The token is saved in the store's own format, so the instance ID's lookup returns it as
        // the device's token.
        save.invoke(store, "", RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId), "*", token, "181");
    }

    private static TeacherDetailFragment openTeacher(String name, String englishName) {
        androidx.recyclerview.widget.RecyclerView rows = Host.view(R.id.home_recyclerView_main);
        // Rows are created only once scrolled into view, so the loop scrolls one position at a
        // time until the name appears or the items run out, waiting up to 1500 ms at each
        // position.
        for (int i = 0; i < rows.getAdapter().getItemCount() && findWhole(rows, name) == null; i++) {
            rows.scrollToPosition(i);
            Host.waitFor(() -> findWhole(rows, name) != null, 1500);
        }
        clickWholeText(rows, name);
        // teachers/detail is in
        assertTrue(Host.waitFor(() -> current() instanceof TeacherDetailFragment && findWhole(current().getView(), englishName) != null, 10000));
        return (TeacherDetailFragment) current();
    }

    private static CustomFragment current() {
        // Callers use this only while MainActivity is on top; with any other activity there the
        // cast throws.
        return ((MainActivity) Host.current()).getCurrentFragment();
    }

    /** Clicks the view on the newest shown dialog that has it; false when none has. */
    private static boolean clickShown(int id) {
        // Robolectric lists every dialog ever shown, including dismissed ones, so the loop skips
        // those that are not showing. It searches from the newest so the top dialog wins.
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null) {
                view.performClick();
                Host.pump();
                // Returning true only after a successful click lets waitFor keep polling until the
                // dialog is up.
                return true;
            }
        }
        return false;
    }

    /** The window of the newest shown dialog with this text, or null. */
    private static View dialogWith(String text) {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && findWhole(dialogs.get(i).getWindow().getDecorView(), text) != null) {
                // The decor view is returned so callers can find buttons anywhere in that dialog's
                // window.
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return null;
    }

    private static WebView findWeb(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The search is depth first in child order and returns the first WebView it finds; a view
        // that is not a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = findWeb(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

}
