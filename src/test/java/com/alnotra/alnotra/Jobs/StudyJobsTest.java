/*
 * Robolectric tests that drive the study screens as a person would and then check both what the
 * screens show and what the server side stored for the test account. setUp resets a static dialog
 * field, grants permissions, and fakes media playback and the microphone. Each test calls start()
 * first, then moves through tabs, taps, list rows and dialogs, waiting on conditions with
 * timeouts. Private helpers look up views on the top dialog, then the current Main fragment, then
 * the whole screen. Server state comes from the StubServer returned by Host.server(), which tests
 * also reconfigure to make requests fail or stall.
 */
package com.alnotra.alnotra.Jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioRecord;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.SpeakingTest.MonthlyTestActivity;
import com.alnotra.alnotra.Activity.SpeakingTest.MonthlyTestDiagnosisActivity;
import com.alnotra.alnotra.Activity.SpeakingTest.SpeakingTrainingActivity;
import com.alnotra.alnotra.CustomView.CustomBottomNavigation;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingPartListFragment;
import com.alnotra.alnotra.Host;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.curation.Main.FavoriteListFragment;
import com.alnotra.alnotra.curation.Main.StudyVideoFragment;
import com.alnotra.alnotra.curation.Video.VideoPlayerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import alnotra.stub.StubServer;

/**
 * The runner gives each test method its own application instance, so setUp runs against a fresh
 * app every time.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyJobsTest {

    /**
     * Expected dates and months are computed in this zone, so a result counts as "today" or "this
     * month" only as seen from that zone.
     */
    private static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");

    /**
     * Kept from setUp so tests can edit the server's state or replace its handlers before or
     * during a flow.
     */
    private StubServer mServer;

    /**
     * Runs before every test; the server handle, dialog reset, permissions and device fakes must
     * all be in place before start() launches the app.
     */
    @Before
    public void setUp() throws ReflectiveOperationException {
        // Host.server() supplies the server whose state the assertions read back through user().
        mServer = Host.server();
        // a new process: no network error dialog of an earlier start is known to be showing
        java.lang.reflect.Field errorDialog = com.alnotra.alnotra.Util.DialogUtils.class.getDeclaredField("sErrorDialog");
        // The field is reached by reflection, so setAccessible is needed before it can be written.
        errorDialog.setAccessible(true);
        // Passing null as the target writes the static field, clearing it for every instance.
        errorDialog.set(null, null);
        // Granting these up front lets screens that need the camera, microphone or settings
        // proceed without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
        // the device: every clip plays for 0.3 s, and the microphone hears 1.5 s of speech, then
        // silence, each time it is opened
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Each AudioRecord gets its own Voice, so every newly opened recorder starts again at
        // sample 0. Weak keys let released recorders drop out, and the synchronized wrapper guards
        // against access from several threads.
        Map<AudioRecord, Voice> voices = Collections.synchronizedMap(new WeakHashMap<>());
        // computeIfAbsent returns the same Voice on later reads from one recorder, so its sample
        // position carries over between reads.
        ShadowAudioRecord.setSourceProvider(record -> voices.computeIfAbsent(record, opened -> new Voice()));
    }

    @Test
    public void speakingTrainingScoresEachAnswerAndSavesTheExercise() {
        // Every test starts here: signed in, with no time-zone dialog left on top of the tabs.
        start();
        tab(2);
        tap(R.id.study_button_speaking_training_training);
        assertTrue(Host.waitFor(() -> shown(R.id.versant_training_button_practice).isEnabled(), 10000));
        tap(R.id.versant_training_button_practice);
        // listRows returns -1 while the list or its adapter is missing, so this keeps polling
        // until three rows are bound.
        assertTrue(Host.waitFor(() -> listRows(R.id.listView) == 3, 10000));
        // the part the server has closed is listed but can't be opened
        assertTrue(Host.shows("Part 2 Describe a picture"));
        // Position 2 is the third row, the closed part; the adapter reports it disabled, and
        // clickRow would refuse it.
        assertFalse(((ListView) shown(R.id.listView)).getAdapter().isEnabled(2));
        clickRow(R.id.listView, 1);
        assertTrue(Host.waitFor(() -> listRows(R.id.training_listView) == 3, 10000));
        // Row 1 of the exercise list is the exercise whose two sentences the loop below answers.
        clickRow(R.id.training_listView, 1);
        assertTrue(Host.waitFor(() -> Host.view(R.id.versant_start_dialog_button_start) != null, 10000));
        Host.click(R.id.versant_start_dialog_button_start);
        assertTrue(Host.waitFor(() -> Host.current() instanceof SpeakingTrainingActivity, 10000));
        // Each sentence is waited for by its text, so the loop also checks that the questions come
        // in this order.
        for (String sentence : new String[]{"Nice to meet you.", "How are you today?"}) {
            assertTrue(Host.waitFor(() -> Host.shows(sentence) && visible(R.id.monthly_test_button_skip), 10000));
            Host.click(R.id.monthly_test_button_skip);
            // the beep, then the answer: speak, and tap Next once it shows
            assertTrue(Host.waitFor(() -> visible(R.id.monthly_test_button_next), 10000));
            // Half a second lets the fake microphone feed speech samples before Next ends the
            // answer.
            Host.settle(500);
            Host.click(R.id.monthly_test_button_next);
            // Scoring can take longer than showing a screen, hence the 15 s wait.
            assertTrue(Host.waitFor(() -> visible(R.id.versant_practice_result_text_totalScore), 15000));
            assertTrue(Host.shows("Excellent"));
            // Only after the first sentence does Next lead to another question; after the last,
            // the result screen offers the part list button instead.
            if (sentence.startsWith("Nice")) {
                assertTrue(Host.waitFor(() -> visible(R.id.monthly_test_button_next), 10000));
                Host.click(R.id.monthly_test_button_next);
            }
        }
        Host.click(R.id.speaking_training_read_result_button_partlist);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity
                && ((MainActivity) Host.current()).getCurrentFragment() instanceof SpeakingTrainingPartListFragment, 10000));
        // Reads what the server stored for the account rather than what the screen shows.
        JSONArray results = user().optJSONObject("server").optJSONArray("training_results");
        assertEquals(1, results.length());
        assertEquals(101, results.optJSONObject(0).optInt("exercise_id"));
        JSONArray answers = results.optJSONObject(0).optJSONArray("questions");
        assertEquals(2, answers.length());
        // A score above 80 goes with the "Excellent" label the loop checked for each answer.
        assertTrue(answers.optJSONObject(0).optInt("overall_score") > 80);
        // the exercise list now counts the exercise as done once, today
        clickRow(R.id.listView, 1);
        // Reopening the exercise shows its last-done date, which must equal today's date in Tokyo.
        assertTrue(Host.waitFor(() -> Host.shows(LocalDate.now(JAPAN).toString()), 10000));
    }

    @Test
    public void kidsSpeakingTrainingStaysClosedWhileTheServerHasItOff() {
        start();
        tab(2);
        tap(R.id.study_button_speaking_training_kids);
        assertTrue(Host.waitFor(() -> Host.shows("Practise speaking for kids."), 10000));
        assertTrue(Host.shows("Kids speaking training"));
        // Two seconds give the server's answer time to arrive, so a disabled button here is not
        // just a screen still loading.
        Host.settle(2000);
        assertFalse(shown(R.id.versant_training_button_practice).isEnabled());
    }

    @Test
    public void versantOverviewShowsThePartsTheServerHasAndTheirMeasures() {
        start();
        tab(2);
        tap(R.id.study_button_speaking_training_training);
        tap(R.id.versant_training_button_oam);
        // Part B's button showing means the overview has built its part buttons from the server
        // data.
        assertTrue(Host.waitFor(() -> visible(R.id.versant_oam_button_part_b), 10000));
        assertTrue(visible(R.id.versant_oam_button_part_a) && visible(R.id.versant_oam_button_part_c)
                && visible(R.id.versant_oam_button_part_d) && visible(R.id.versant_oam_button_part_e));
        // The server offers parts A to E only, so no button appears for F.
        assertFalse(visible(R.id.versant_oam_button_part_f));
        tap(R.id.versant_oam_button_part_e);
        // The action bar title is compared only once it exists, because shown() can return null
        // while the page is changing.
        assertTrue(Host.waitFor(() -> shown(R.id.actionBar_textView_title) != null
                && "Part E: Story Retelling".contentEquals(((TextView) shown(R.id.actionBar_textView_title)).getText()), 10000));
        // Part A's page starts its practice: the part's first training and its questions
        for (int page = 4; page > 0; page--) {
            tap(R.id.versant_oam_button_prev);
        }
        tap(R.id.versant_oam_button_exercises);
        assertTrue(Host.waitFor(() -> Host.view(R.id.versant_start_dialog_button_start) != null, 10000));
        // The start dialog names the part, its first training and its question count, all taken
        // from the server data.
        assertTrue(Host.shows("Part 1") && Host.shows("Greetings") && Host.shows("2 question"));
        Host.click(R.id.versant_start_dialog_button_start);
        assertTrue(Host.waitFor(() -> Host.current() instanceof SpeakingTrainingActivity && Host.shows("Nice to meet you."), 10000));
    }

    @Test
    public void versantOverviewWithoutItsCourseOnTheServerShowsTheNetworkError() {
        // The course is removed before start(), so the overview's request cannot find it.
        mServer.state().object("versant").remove("1");
        start();
        tab(2);
        tap(R.id.study_button_speaking_training_training);
        tap(R.id.versant_training_button_oam);
        assertTrue(Host.waitFor(() -> networkErrorShows(), 10000));
    }

    @Test
    public void callanTrainingScoresAPpAndCompletesIt() {
        start();
        tab(2);
        // The button is enabled only once the screen has its data, so tapping earlier would do
        // nothing.
        assertTrue(Host.waitFor(() -> visible(R.id.study_button_callan_training) && shown(R.id.study_button_callan_training).isEnabled(), 10000));
        tap(R.id.study_button_callan_training);
        // The first list shows three stages; row 1 leads to a two-row list, and that list's row 1
        // leads to the PP list.
        assertTrue(Host.waitFor(() -> listRows(R.id.listView) == 3 && Host.shows("Stage 2"), 10000));
        clickRow(R.id.listView, 1);
        assertTrue(Host.waitFor(() -> listRows(R.id.listView) == 2, 10000));
        clickRow(R.id.listView, 1);
        assertTrue(Host.waitFor(() -> listRows(R.id.listView) == 3 && Host.shows("pp2"), 10000));
        // The third PP is locked, so its row is disabled.
        assertFalse(((ListView) shown(R.id.listView)).getAdapter().isEnabled(2));
        clickRow(R.id.listView, 1);
        // The start dialog belongs to the training activity, so the wait checks for both.
        assertTrue(Host.waitFor(() -> Host.current() instanceof SpeakingTrainingActivity && Host.view(R.id.versant_start_dialog_button_start) != null, 10000));
        Host.click(R.id.versant_start_dialog_button_start);
        for (String question : new String[]{"Is this a pen?", "Is the pen on the table?"}) {
            assertTrue(Host.waitFor(() -> Host.shows(question) && visible(R.id.callan_question_start_button), 10000));
            // Start, a 1 s pause and Stop record about a second of the fake voice, which lies
            // within its 1.5 s of speech.
            Host.click(R.id.callan_question_start_button);
            assertTrue(Host.waitFor(() -> visible(R.id.callan_question_stop_button), 10000));
            Host.settle(1000);
            Host.click(R.id.callan_question_stop_button);
            // The Next button appears only after the recording has been scored, hence the longer
            // wait.
            assertTrue(Host.waitFor(() -> visible(R.id.callan_question_next_button), 15000));
            Host.click(R.id.callan_question_next_button);
            assertTrue(Host.waitFor(() -> visible(R.id.versant_practice_result_text_totalScore), 10000));
            assertTrue(Host.shows("Good"));
            // Only the first question moves on with Next; after the second, Finish ends the PP.
            if (question.startsWith("Is this")) {
                Host.click(R.id.callan_training_button_next);
            }
        }
        Host.click(R.id.callan_training_button_finish);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity, 10000));
        JSONObject callan = user().optJSONObject("server").optJSONObject("callan");
        // The PP's id is stored once, as completed, on the server.
        assertEquals("[111]", callan.optJSONArray("completed_pps").toString());
        assertEquals(2, callan.optJSONArray("results").optJSONObject(0).optInt("question_count"));
        // back on the PP list, the PP has its medal
        assertTrue(Host.waitFor(() -> listRows(R.id.listView) == 3 && row(R.id.listView, 1).findViewById(R.id.training_medal).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void monthlyTestRecordsEachAnswerUploadsThemAndIsGraded() {
        start();
        tab(2);
        tap(R.id.study_button_monthly_test);
        // Start is enabled only when this month's test can be taken.
        assertTrue(Host.waitFor(() -> shown(R.id.monthly_button_start).isEnabled(), 10000));
        tap(R.id.monthly_button_start);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MonthlyTestActivity, 10000));
        assertTrue(Host.waitFor(() -> visible(R.id.monthly_test_button_next), 10000));
        // A one-second pause before the first Next, then the loop answers each question.
        Host.settle(1000);
        Host.click(R.id.monthly_test_button_next);
        for (String sentence : new String[]{"I usually take the train to work.", "My sister likes to cook on weekends."}) {
            assertTrue(Host.waitFor(() -> Host.shows(sentence) && visible(R.id.monthly_test_button_skip), 10000));
            Host.click(R.id.monthly_test_button_skip);
            // A one-slot array lets the polling lambda store the recorder it found, since a local
            // variable used in a lambda must be effectively final.
            AudioRecord[] recorder = new AudioRecord[1];
            // Polls until the test's fragment holds a recorder that is actually recording;
            // recorder() returns null until then.
            assertTrue(Host.waitFor(() -> (recorder[0] = recorder()) != null && recorder[0].getRecordingState() == AudioRecord.RECORDSTATE_RECORDING, 10000));
            // the microphone hands over its buffers while the person speaks
            for (int i = 0; i < 40; i++) {
                // Each call fires the recorder's periodic notification once, as the audio driver
                // would.
                deliverBuffer(recorder[0]);
            }
            assertTrue(Host.waitFor(() -> visible(R.id.monthly_test_button_next), 10000));
            Host.click(R.id.monthly_test_button_next);
        }
        assertTrue(Host.waitFor(() -> Host.dialog() != null && Host.shows("You have answered all the questions."), 10000));
        Host.click(R.id.monthly_dialog_button_ok);
        // Grading runs after upload, so up to 20 s are allowed for the dialog with the Back
        // button.
        assertTrue(Host.waitFor(() -> Host.dialog() != null && visible(R.id.monthly_dialog_button_back), 20000));
        Host.click(R.id.monthly_dialog_button_back);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity, 10000));
        JSONArray results = user().optJSONObject("server").optJSONArray("monthly_results");
        // The graded result is the last entry; earlier months stay ahead of it in the array.
        JSONObject graded = results.optJSONObject(results.length() - 1);
        // The month is formatted as year-month in Tokyo, the form the server's month field is
        // compared in.
        assertEquals(YearMonth.now(JAPAN).toString(), graded.optString("month"));
        assertTrue(graded.optInt("level") > 0 && graded.optInt("fluency") > 0 && graded.optInt("pronunciation") > 0);
        // this month's test is now taken
        tap(R.id.study_button_monthly_test);
        assertTrue(Host.waitFor(() -> Host.shows("Taken this month"), 10000));
        // With this month taken, Start stays disabled.
        assertFalse(shown(R.id.monthly_button_start).isEnabled());
    }

    @Test
    public void monthlyResultsShowTheScoresShareAnImageAndRecommendTextbooks() throws Exception {
        start();
        tab(2);
        tap(R.id.study_button_monthly_test);
        assertTrue(Host.waitFor(() -> shown(R.id.monthly_button_result_list).isEnabled(), 10000));
        tap(R.id.monthly_button_result_list);
        assertTrue(Host.waitFor(() -> visible(R.id.monthly_result_button_share), 10000));
        // The score and level come from the account's stored result on the server.
        assertEquals("35", ((TextView) shown(R.id.monthly_result_textView_score)).getText().toString());
        assertEquals("3", ((TextView) shown(R.id.monthly_result_textView_level)).getText().toString());
        tap(R.id.monthly_result_button_share);
        // The share tap leaves the app, so its intent is the newest one Host recorded going
        // outside.
        Intent chooser = Host.outsideIntents.get(Host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The image is handed over through the app's file provider rather than as a raw file path.
        assertEquals("com.alnotra.alnotra.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        tap(R.id.monthly_result_button_diagnosis);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MonthlyTestDiagnosisActivity, 10000));
        // Picks a category, confirms, and moves on to the textbook recommendation.
        Host.click(R.id.monthly_diagnosis_button_category_1);
        Host.click(R.id.monthly_diagnosis_button_category);
        Host.click(R.id.monthly_diagnosis_button_next);
        // level 3 and the first purpose's textbook categories: those of the level
        assertTrue(Host.waitFor(() -> "Daily Conversation".equals(textbook(R.id.monthly_diagnosis_layout_textbook_01)), 15000));
        assertEquals("Pronunciation", textbook(R.id.monthly_diagnosis_layout_textbook_02));
        // Only two categories are recommended, so the third slot stays invisible rather than gone.
        assertEquals(View.INVISIBLE, Host.view(R.id.monthly_diagnosis_layout_textbook_03).getVisibility());
        // a month taken meanwhile joins the list when the result comes back; May stays chosen
        user().optJSONObject("server").optJSONArray("monthly_results").put(new JSONObject()
                .put("test_type", 0).put("month", "2024-06").put("date_taken", "2024-06-20").put("level", 4));
        // Finishing saves the recommendation and returns to the result screen, which reloads its
        // month list.
        Host.click(R.id.monthly_diagnosis_button_finish);
        // the result now shows its recommended textbooks, and the diagnosis can be taken again
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity && visible(R.id.monthly_diagnosis_button_retry), 10000));
        Spinner months = (Spinner) shown(R.id.monthly_result_spinner_backLog);
        // The month added while the diagnosis was open makes the spinner hold two entries.
        assertTrue(Host.waitFor(() -> months.getCount() == 2, 10000));
        assertEquals(1, months.getSelectedItemPosition());
        assertEquals("Daily Conversation", textbook(R.id.monthly_result_layout_textbook_01));
        // The recommendation is stored on the earlier result, at index 0.
        assertEquals("[1,3]", user().optJSONObject("server").optJSONArray("monthly_results").optJSONObject(0).optJSONArray("recommended_textbook").toString());
        // a month whose result can't be had: the loading cover goes and the network error shows
        mServer.api("users/monthly_diagnosis_result", request -> {
            throw new alnotra.stub.ApiError("server_error", "The result is not available.");
        });
        // Choosing the other month asks for its result, which now fails.
        months.setSelection(0);
        assertTrue(Host.waitFor(() -> networkErrorShows(), 10000));
        // The loading cover must be removed even though the request failed.
        assertFalse(visible(R.id.monthly_result_view_loading));
    }

    @Test
    public void readingOpensEStationInTheBrowserAndListeningInTheApp() throws Exception {
        start();
        // the device has a browser
        ResolveInfo browser = new ResolveInfo();
        // ActivityInfo supplies the package and class the package manager returns for the browser.
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        // Registered for this exact URL only, so the package manager resolves the reading link to
        // this browser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(NetworkHelper.SERVER_BASE + "/mobapp/e-station?token=token-hanako")), browser);
        tab(2);
        tap(R.id.study_button_read);
        // A confirmation dialog appears before the page opens.
        assertTrue(Host.waitFor(() -> Host.view(R.id.okay_btn_dialog) != null, 10000));
        Host.click(R.id.okay_btn_dialog);
        // The reading page goes outside the app, so its intent is the last one Host recorded.
        Intent reading = Host.outsideIntents.get(Host.outsideIntents.size() - 1);
        assertEquals(NetworkHelper.SERVER_BASE + "/mobapp/e-station?token=token-hanako", reading.getDataString());

        tap(R.id.study_button_listen);
        assertTrue(Host.waitFor(() -> Host.view(R.id.okay_btn_dialog) != null, 10000));
        Host.click(R.id.okay_btn_dialog);
        // Listening instead loads inside the current fragment's web view.
        WebView web = webView();
        String url = shadowOf(web).getLastLoadedUrl();
        // startsWith allows more query parameters after the token.
        assertTrue(url.startsWith(NetworkHelper.SERVER_BASE + "/mobapp/e-station/listening-top?token=token-hanako"));
        // the page's first item is an alnotra://audio link, which the app plays itself
        String page = new String(new java.net.URL(url).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        // Cuts from the start of the custom link to the closing quote of its HTML attribute and
        // turns &amp; back into &.
        String link = page.substring(page.indexOf("alnotra://audio"), page.indexOf('"', page.indexOf("alnotra://audio"))).replace("&amp;", "&");
        // true means the web view client handles the link itself instead of loading it as a page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
    }

    @Test
    public void aHomeVideoPlaysInItsPlaylistAndGoesIntoTheFavorites() {
        start();
        // The thumbnail is found by its video id after homeVideo scrolls the Home list to it.
        homeVideo("vid-daily-1").performClick();
        // "1 / 3" is the video's position in its three-video playlist.
        assertTrue(Host.waitFor(() -> ((MainActivity) Host.current()).getCurrentFragment() instanceof VideoPlayerFragment
                && Host.shows("Greetings") && Host.shows("1 / 3"), 15000));
        tap(R.id.button_favorite);
        // The favorite request runs in the background, so the test waits a second before reading
        // the server.
        Host.settle(1000);
        JSONArray favorites = user().optJSONObject("server").optJSONArray("favorite_videos");
        // The tapped video is added after the one already among the favorites.
        assertEquals("[\"vid-daily-2\",\"vid-daily-1\"]", favorites.toString());
    }

    @Test
    public void allStudyVideosListTheCategoriesTheirPlaylistsAndTheFavorites() {
        start();
        openStudyVideos();
        assertTrue(Host.waitFor(() -> Host.shows("Everyday phrases") && Host.shows("Phrases for your trip"), 15000));
        assertTrue(Host.shows("Daily English") && Host.shows("Business English"));
        // the second tab holds the favorites
        ((androidx.viewpager.widget.ViewPager) shown(R.id.viewPager)).setCurrentItem(1);
        assertTrue(Host.waitFor(() -> Host.shows("Asking the way"), 10000));
    }

    @Test
    public void favoritesWhoseVideosCantBeHadStopTheSpinnerAndALateListIsDropped() throws Exception {
        start();
        // the videos' data can't be had: the favorites' spinner stops
        mServer.page("youtube/v3/videos", request -> StubServer.Reply.notFound());
        openStudyVideos();
        ((androidx.viewpager.widget.ViewPager) shown(R.id.viewPager)).setCurrentItem(1);
        // The favorites page must stop its refresh spinner even when the video data fails.
        assertTrue(Host.waitFor(() -> !((SwipeRefreshLayout) favorites().getView().findViewById(R.id.swipeRefresh)).isRefreshing(), 10000));
        back();

        // the favorites come once the person has left the list again
        CountDownLatch asked = new CountDownLatch(1);
        // Released only after the person has left the list, so the favorites reply arrives late.
        CountDownLatch left = new CountDownLatch(1);
        // The handler first signals that the favorites were asked for, then holds its reply for up
        // to 10 s until released.
        mServer.api("youtube_curation/favorites_list", request -> {
            asked.countDown();
            try {
                left.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            return new JSONObject().put("videos", new JSONArray());
        });
        openStudyVideos();
        // Waits until the request is in flight before leaving.
        assertTrue(Host.waitFor(() -> asked.getCount() == 0, 10000));
        back();
        // Releases the held reply now that the list screen is gone.
        left.countDown();
        Host.settle(2000);
        // The late reply must not bring the study video list back.
        assertFalse(((MainActivity) Host.current()).getCurrentFragment() instanceof StudyVideoFragment);
    }

    @Test
    public void aHomeVideoWhosePlaylistIsGoneShowsTheNetworkError() {
        start();
        // The thumbnail is found while its playlist still exists, so the Home row is bound before
        // the playlist is removed.
        View thumbnail = homeVideo("vid-biz-1");
        mServer.state().object("youtube").optJSONObject("playlists").remove("PLbiz1");
        // Opening the video now asks for a playlist the server no longer has.
        thumbnail.performClick();
        assertTrue(Host.waitFor(() -> networkErrorShows(), 15000));
        // The player must not open for a video whose playlist failed to load.
        assertFalse(((MainActivity) Host.current()).getCurrentFragment() instanceof VideoPlayerFragment);
    }

    // ---- the person's steps ----

    /**
     * Signs in, the campaign popup seen already, and answers what the start shows on top of the
     * tabs: it keeps the account's time zone.
     */
    private static void start() {
        // Host signs in the test account with the welcome campaign already marked as seen.
        Host.launchSignedInCampaignSeen("hanako@example.com");
        // The loop ends only after 2 s without a time-zone dialog; each click restarts the count.
        // For example, a click at 1.2 s keeps it running until about 3.2 s.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            Host.settle(200);
            // Only a dialog holding the time-zone button is answered; other dialogs are left open.
            if (Host.dialog() != null && Host.dialog().findViewById(R.id.dialog_button_timezone) != null) {
                Host.click(R.id.dialog_button_timezone);
                quietSince = System.currentTimeMillis();
            }
        }
        // Asserts after the loop so every test begins on the Main tabs.
        assertTrue(Host.current() instanceof MainActivity);
    }

    private static void tab(int index) {
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(index);
        // Half a second lets the tab's fragment attach and start loading.
        Host.settle(500);
    }

    private static boolean visible(int id) {
        View view = shown(id);
        // isShown also requires every ancestor to be visible, not only the view itself.
        return view != null && view.isShown();
    }

    /**
     * The view with this id on the top dialog, else on the screen the Main tabs show on top (a
     * pushed screen's own view first: the tabs below hold views with the same ids).
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(int id) {
        // A dialog on top takes precedence, since its ids can repeat those of the screen below.
        View view = Host.dialog() != null ? Host.dialog().findViewById(id) : null;
        if (view == null && Host.current() instanceof MainActivity) {
            CustomFragment top = ((MainActivity) Host.current()).getCurrentFragment();
            view = top != null && top.getView() != null ? top.getView().findViewById(id) : null;
        }
        // Falls back to a search of the whole screen, for activities other than MainActivity.
        return view != null ? (T) view : Host.view(id);
    }

    private static void tap(int id) {
        View view = shown(id);
        // The message names the current activity, so a failing tap shows which screen it hit.
        assertTrue("a view to tap on " + Host.current(), view != null);
        view.performClick();
        // Pumping runs the work the click posted before the test moves on.
        Host.pump();
    }

    private static int listRows(int id) {
        ListView list = shown(id);
        // -1 never equals a real row count, so waits comparing counts stay false until the list is
        // bound.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** The app's network error dialog is showing (possibly under a later one). */
    private static boolean networkErrorShows() {
        // The shadow's list can include dialogs already dismissed, hence the isShowing check
        // below.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (message != null && message.getText().toString().startsWith("A network error occurred.")) {
                return true;
            }
        }
        return false;
    }

    private static String textbook(int slot) {
        View view = shown(slot);
        // Returns null when the slot is missing or hidden, so equals checks in waits simply fail.
        return view == null || !view.isShown() ? null : ((TextView) view.findViewById(R.id.textbook_category_name)).getText().toString();
    }

    private static View row(int id, int position) {
        ListView list = shown(id);
        // A null convertView makes the adapter build a new row from its current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row of a list as a person does: only an enabled row reacts. */
    private static void clickRow(int id, int position) {
        ListView list = shown(id);
        // Matches a real tap, which does nothing on a disabled row.
        assertTrue("row " + position + " is enabled", list.getAdapter().isEnabled(position));
        // Passes the row view, position and id the way a real click reaches the list's item click
        // listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        Host.pump();
    }

    /** The thumbnail of a video in the Home row of study videos, scrolled to. */
    /** The device's back key. */
    private static void back() {
        // Sends the key release straight to the current activity.
        Host.current().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.settle(1000);
    }

    /** Home → the daily videos' "show list": all study videos. */
    private static void openStudyVideos() {
        // Scrolls Home until the daily video's thumbnail is bound, so it can be found by tag.
        homeVideo("vid-daily-1");
        RecyclerView home = Host.view(R.id.home_recyclerView_main);
        View row = home.findViewWithTag("vid-daily-1");
        // Walks up from the thumbnail to the ancestor that holds the section's show-list button.
        while (row.findViewById(R.id.home_button_showList) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.home_button_showList).performClick();
        assertTrue(Host.waitFor(() -> ((MainActivity) Host.current()).getCurrentFragment() instanceof StudyVideoFragment, 15000));
    }

    private static FavoriteListFragment favorites() {
        // The favorites page is a child fragment of the current Main fragment.
        for (Fragment fragment : ((MainActivity) Host.current()).getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof FavoriteListFragment) {
                return (FavoriteListFragment) fragment;
            }
        }
        throw new AssertionError("no favorites page");
    }

    private static View homeVideo(String videoId) {
        RecyclerView home = Host.view(R.id.home_recyclerView_main);
        // A one-slot array lets the lambda record the view it found.
        View[] found = new View[1];
        Host.waitFor(() -> {
            // RecyclerView binds only rows near the screen, so each position is scrolled to in
            // turn until the tag appears.
            for (int i = 0; i < home.getAdapter().getItemCount() && found[0] == null; i++) {
                home.scrollToPosition(i);
                Host.pump();
                found[0] = home.findViewWithTag(videoId);
            }
            return found[0] != null;
        }, 15000);
        // The wait's own result is ignored, so the find is asserted here instead.
        assertTrue("the Home row shows " + videoId, found[0] != null);
        return found[0];
    }

    private JSONObject user() {
        // Looks up the test account's record in the server's current state.
        return mServer.state().userByEmail("hanako@example.com");
    }

    private static WebView webView() {
        View root = ((MainActivity) Host.current()).getCurrentFragment().getView();
        // A breadth-first search of the fragment's views; the first web view found is returned.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof WebView) {
                return (WebView) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no web view");
    }

    /** The monthly test's recorder while the screen records. */
    private static AudioRecord recorder() {
        // Returning null outside the test activity lets waitFor keep polling.
        if (!(Host.current() instanceof MonthlyTestActivity)) {
            return null;
        }
        try {
            for (androidx.fragment.app.Fragment fragment : ((MonthlyTestActivity) Host.current()).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MonthlyTestFragment) {
                    // The recorder is a private field of the fragment, so it is read by
                    // reflection.
                    java.lang.reflect.Field field = MonthlyTestFragment.class.getDeclaredField("mAudioRecord");
                    field.setAccessible(true);
                    return (AudioRecord) field.get(fragment);
                }
            }
            // null also covers a fragment not yet attached, which keeps the wait polling.
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the audio driver does when a period of samples is recorded: the periodic notification. */
    private static void deliverBuffer(AudioRecord record) {
        try {
            // The method is private and static, so it is looked up by its full parameter list and
            // invoked on null.
            java.lang.reflect.Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
            post.setAccessible(true);
            // The recorder is passed wrapped in a WeakReference.
            post.invoke(null, new java.lang.ref.WeakReference<>(record), 3, 0, 0, null);
            // Pumping runs the listener the event posted to the main looper.
            Host.pump();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A microphone: 1.5 s of a 220 Hz voice at a speaking level, then silence. A read blocks for
     * the time its samples take, as the device's does.
     */
    private static class Voice implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts samples produced so far across reads; it is never reset, so each recorder hears
         * its speech once.
         */
        private int mSample;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, mSample++) {
                // At 16000 samples a second, 24000 samples last 1.5 s; an amplitude of 8000 stays
                // well inside the short range of ±32767.
                buffer[offset + i] = mSample < 24000 ? (short) (8000 * Math.sin(2 * Math.PI * 220 * mSample / 16000.0)) : 0;
            }
            try {
                // At 16 kHz, 16 samples take 1 ms, so a read of 1600 samples sleeps 100 ms.
                Thread.sleep(size / 16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Every read is filled in full, so the full size is returned.
            return size;
        }
    }
}
