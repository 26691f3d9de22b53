/*
 * Drives the app end to end under Robolectric, as the signed-in student would: opening a teacher,
 * avatar or counselor page, starting a lesson, chatting, sending files, changing the textbook,
 * reviewing and reserving. Each test works on the app's screens through Host and then checks what
 * the StubServer recorded in its State: lessons on air, their commands and chat logs, teachers,
 * past lessons, reservations and uploads. The private helpers are the person's steps, and they
 * assume an order: start() or Host.launch() first, then the page helpers, then lessonStartScreen()
 * before any lesson step. The teacher side is scripted through mServer.lessonRoom(). leaveTheApp()
 * resets what a test leaves running, because every test shares one JVM and one server.
 */
package com.alnotra.alnotra.Jobs;

import static com.alnotra.alnotra.Host.clickText;
import static com.alnotra.alnotra.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnotra.alnotra.Activity.Lesson.LessonActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonChatFileActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonReviewActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonStartActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonTextConfirmActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonTextSelectActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonMenu.LessonMenuInputMessageActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonMenu.LessonMenuTextSelectActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.Popup.TextInputPopupActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.CustomView.CustomBottomNavigation;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationCalendarFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationConfirmFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationCounselingFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationFinishFragment;
import com.alnotra.alnotra.Fragment.Study.ChatLogFragment;
import com.alnotra.alnotra.Fragment.Study.LessonHistoryListFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.CounselorDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Host;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import alnotra.stub.State;
import alnotra.stub.StubServer;

/**
 * Lessons, from a teacher's page to the review. The teacher's side of the lesson room is
 * the stand-in server's LessonRoom: the tests make the teacher chat and end the lesson.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonJobsTest {

    /**
     * Upper bound in milliseconds for every Host.waitFor in this class; the conditions are polled,
     * so a passing step usually returns well before this.
     */
    private static final long WAIT = 15000;

    /**
     * Shared server from Host; its State is the JSON store that the tests both assert on and
     * change directly to set up a case.
     */
    private StubServer mServer;
    private State mState;

    @Before
    public void setUp() {
        mServer = Host.server();
        mState = mServer.state();
        // The lesson screens need the camera and microphone. Granting them here keeps
        // runtime-permission prompts from blocking the lesson flows. Storage is granted
        // separately, and only by the file tests, through allowStorage().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_SETTINGS);
        // the device has a front camera
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Registered as camera 0 so the video lesson finds a front-facing camera. Without any
        // CameraInfo the shadowed Camera reports no cameras.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // frames come as the clock moves on: the lesson's endless animations (the help arrow)
        // would otherwise keep the looper busy for ever
        ShadowChoreographer.setPaused(true);
        // Hanako's device is set to her time zone
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Must follow setDefault: the app builds its zone from the device default at this call, so
        // reversing the two lines would leave the JVM's previous zone in place.
        AlnoTraApplication.createTimeZoneFromDevice();
    }

    /**
     * One JVM runs the tests of this class: what a test leaves running (the lesson room's
     * connection, the lesson screens' timers, requests on their way) ends before the next one.
     */
    @After
    public void leaveTheApp() throws Exception {
        // Any lesson still open on the server is ended from the teacher side. This way the app's
        // lesson room closes its own connection before the socket is dropped below.
        JSONArray onAir = mState.list("lessons_on_air");
        // Walks the list from last to first. If ending a lesson takes it out of lessons_on_air,
        // the indices still to visit stay valid.
        for (int i = onAir.length() - 1; i >= 0; i--) {
            mServer.lessonRoom().endLesson(onAir.getJSONObject(i).getString("chathash"));
        }
        // Gives the app time to react to the end-of-lesson messages before the socket closes.
        Host.settle(1000);
        SingletonCommon.closeSocket();
        // Finishes the screens on top one by one, pumping the looper after each so the next one
        // becomes current. The bound of ten keeps a screen that will not close from looping for
        // ever.
        for (int i = 0; i < 10 && Host.current() != null; i++) {
            Host.current().finish();
            Host.pump();
        }
        Host.settle(2000);
    }

    @Test
    public void takeALessonNowFromTheTeachersPage() throws Exception {
        // Emily is teacher id 1 on the server. The status checks below read that record before and
        // after the lesson.
        start();
        openTeacher("Emily(エミリー)");
        JSONObject lesson = lessonStartScreen(R.id.teacherDetail_button_lesson);
        assertTrue(Host.shows("Introducing yourself"));
        // While the start screen is up, the server already holds the teacher at status 3. The same
        // record reads 1 once the lesson has ended (checked at the end of this test).
        assertEquals(3, teacher(1).optInt("status"));

        Host.click(R.id.lesson_start_button_video_lesson);
        waitConnected();
        // Choosing the video lesson makes the app send callStudent into the room. commands()
        // returns the JSON text of the lesson's command list, so contains() matches the command
        // name.
        assertTrue(commands(lesson).contains("callStudent"));

        String hash = lesson.getString("chathash");
        mServer.lessonRoom().teacherSays(hash, "Nice to see you, Hanako!");
        assertTrue(Host.waitFor(() -> Host.shows("Nice to see you, Hanako!"), WAIT));

        mServer.lessonRoom().endLesson(hash);
        // The finish dialog appears only after the teacher side ends the lesson. button1 is its
        // positive button, which leads to the review screen.
        assertTrue(Host.waitFor(() -> Host.shows(string(R.string.dialog_lesson_finish_title)), WAIT));
        Host.click(android.R.id.button1);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonReviewActivity, WAIT));
        // The review screen must be for this lesson: it receives the same chat hash the server
        // gave the room.
        assertEquals(hash, Host.current().getIntent().getStringExtra("chat_hash"));
        assertEquals(1, teacher(1).optInt("status"));
        assertTrue(lesson.getBoolean("finished"));
        assertTrue(chat(lesson).contains("Nice to see you, Hanako!"));
    }

    @Test
    public void aTeacherWhoJustGotBusyOffersAReservation() throws Exception {
        start();
        openTeacher("Emily(エミリー)");
        // The status changes on the server after the page has loaded, so the lesson button is
        // still enabled. The app learns the teacher is busy only when it asks to start.
        teacher(1).put("status", 3);
        Host.click(R.id.teacherDetail_button_lesson);
        assertTrue(Host.waitFor(() -> Host.shows(string(R.string.dialog_failed_lesson_title)), WAIT));
        // A refused start leaves no lesson on air.
        assertEquals(0, mState.list("lessons_on_air").length());
        // button2 is the dialog's negative button; here it leads to the reservation calendar
        // instead of closing.
        Host.click(android.R.id.button2);
        assertTrue(Host.waitFor(() -> top() instanceof ReservationCalendarFragment, WAIT));
    }

    @Test
    public void changeTheTextbookBeforeAndDuringTheLesson() throws Exception {
        start();
        openTeacher("Emily(エミリー)");
        JSONObject lesson = lessonStartScreen(R.id.teacherDetail_button_lesson);
        Host.click(R.id.lesson_start_button_change_text);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonTextSelectActivity, WAIT));
        chooseTextbook("Daily Conversation", "Shopping");
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonTextConfirmActivity, WAIT));
        Host.click(R.id.button_decide_textbook);
        // Back on the start screen, the chosen textbook's title is shown, and the room was told
        // while the student was choosing.
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonStartActivity && Host.shows("Shopping"), WAIT));
        assertTrue(commands(lesson).contains("studentSelectingTextbook"));

        Host.click(R.id.lesson_start_button_voice_lesson);
        waitConnected();
        // connect_id in the server's lesson record moves from the textbook picked before the
        // lesson to 4 once the voice lesson connects. The later side-menu choice is expected to
        // give 5.
        assertTrue(Host.waitFor(() -> lesson.optInt("connect_id") == 4, WAIT));

        Host.click(R.id.lesson_menu_button_change_textbook);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonMenuTextSelectActivity, WAIT));
        chooseTextbook("Daily Conversation", "At a restaurant");
        // Choosing in the lesson's side menu returns to the lesson screen and updates connect_id
        // on the server to 5.
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonActivity && lesson.optInt("connect_id") == 5, WAIT));
        assertTrue(Host.waitFor(() -> commands(lesson).contains("studentSelectedSideMenuTextbook"), WAIT));
        // chatShows walks every list on the lesson screen, so the new textbook's title is found
        // wherever the chat places it.
        assertTrue(Host.waitFor(() -> chatShows("At a restaurant"), WAIT));
    }

    @Test
    public void chatWithTheTeacherInALesson() throws Exception {
        JSONObject lesson = lessonWithEmily();
        Host.click(R.id.lesson_button_chat);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonMenuInputMessageActivity, WAIT));
        Host.type(R.id.chat_editText_message, "Could you say that again?");
        Host.click(R.id.chat_button_send);
        // The typed line must reach the server's chat log, not only the screen, and the app must
        // return to the lesson screen after sending.
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonActivity && chat(lesson).contains("Could you say that again?"), WAIT));

        // a phrase from the list
        Host.click(R.id.lesson_button_chat);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonMenuInputMessageActivity, WAIT));
        Host.click(R.id.chat_button_phrase);
        assertTrue(Host.waitFor(() -> Host.shows("Nice to meet you."), WAIT));
        // The phrase list is part of the input screen's window, so the text is clicked through the
        // decor view rather than by id.
        clickText(Host.current().getWindow().getDecorView(), "Nice to meet you.");
        Host.click(R.id.chat_button_send);
        assertTrue(Host.waitFor(() -> chat(lesson).contains("Nice to meet you."), WAIT));

        // the teacher's line, translated
        mServer.lessonRoom().teacherSays(lesson.getString("chathash"), "Thank you");
        assertTrue(Host.waitFor(() -> Host.shows("Thank you"), WAIT));
        // translateButtonOf climbs from the line's text to the row holding its translate button.
        // The click is made directly and the looper pumped, because the button is inside the chat
        // pager, not a top-level id.
        translateButtonOf("Thank you").performClick();
        Host.pump();
        // The translated text is expected in one of the chat lists after the translate request
        // answers.
        assertTrue(Host.waitFor(() -> chatShows("ありがとう"), WAIT));
    }

    @Test
    public void sendAFileInTheChat() throws Exception {
        JSONObject lesson = lessonWithEmily();
        // Storage permission is needed before the picker flow; aFileOverTheLimitIsNotSent takes
        // the same step.
        allowStorage();
        // A 2048-byte PDF. Its size is checked again after it is saved to Downloads at the end of
        // this test.
        pickFile(document("notes.pdf", new byte[2048]));
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonChatFileActivity, WAIT));
        Host.click(R.id.file_action);
        // Upload key expected on the server: uploads/lesson/ + chat hash + / + lesson id +
        // _notes.pdf. For lesson id 7, for example, the last part reads 7_notes.pdf.
        String path = "uploads/lesson/" + lesson.optString("chathash") + "/" + lesson.optInt("lesson_id") + "_notes.pdf";
        assertTrue(Host.waitFor(() -> mState.uploads().containsKey(path), WAIT));
        // After the upload, a sendChat command must reach the room and the file name must appear
        // in the server's chat log.
        assertTrue(Host.waitFor(() -> commands(lesson).contains("sendChat") && chat(lesson).contains("notes.pdf"), WAIT));
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonActivity && chatShows("notes.pdf"), WAIT));
        // A 40×30 PNG built in memory. Its 4:3 shape is what the last check of this test tells
        // apart from a square image.
        pickFile(document("photo.png", png(40, 30)));
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonChatFileActivity, WAIT));
        Host.click(R.id.file_action);
        assertTrue(Host.waitFor(() -> chat(lesson).contains("photo.png"), WAIT));
        // after the lesson the file is in its chat log and opens from there
        mServer.lessonRoom().endLesson(lesson.getString("chathash"));
        assertTrue(Host.waitFor(() -> Host.shows(string(R.string.dialog_lesson_finish_title)), WAIT));
        // Closing the finish dialog's screen directly skips the review, then the app is started
        // again to reach the chat log from the Study tab.
        Host.current().finish();
        start();
        tab(2);
        tap(R.id.study_button_chat_log);
        // The list of chat logs must have loaded, which shows once a row reads Image Message; the
        // photo was the last file sent.
        assertTrue(Host.waitFor(() -> settled() && hasItem(R.id.listView, "Image Message"), WAIT));
        clickItem(R.id.listView, "Emily");
        assertTrue(Host.waitFor(() -> top() instanceof ChatLogFragment && Host.shows("notes.pdf"), WAIT));
        assertEquals("notes.pdf", Host.find(top().getView(), "notes.pdf").getText().toString().trim());
        clickText(top().getView(), "notes.pdf");
        // the file comes over TLS, as the app asks for it; Save writes it to Downloads
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonChatFileActivity, WAIT));
        // The file screen is opened with an https URL on the server's TLS host and the same upload
        // path, so the download goes through the TLS side of the server.
        assertEquals("https://" + mServer.tlsHost() + "/" + path,
                Host.current().getIntent().getStringExtra(LessonChatFileActivity.CHAT_ATTACHMENT_FILE_URL));
        assertEquals("notes.pdf", ((TextView) Host.view(R.id.chat_file_text_view)).getText().toString());
        Host.click(R.id.file_action);
        assertTrue(Host.waitFor(() -> "File saved to downloads".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Exactly one file in Downloads, a .pdf of 2048 bytes: the same bytes the picker handed
        // over.
        assertTrue(saved.length == 1 && saved[0].getName().endsWith(".pdf") && saved[0].length() == 2048);
        // the photo shows on the file screen (a 4:3 picture, not the square error image)
        Host.current().finish();
        Host.pump();
        // The chat log's last row is built through the adapter instead of read from the screen,
        // because it may be outside the visible area. Its image view is then clicked to open the
        // photo.
        StickyListHeadersListView log = top().getView().findViewById(R.id.listView);
        log.getAdapter().getView(log.getCount() - 1, null, log.getWrappedList()).findViewById(R.id.imageView_image).performClick();
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonChatFileActivity, WAIT));
        assertTrue(Host.waitFor(() -> {
            Drawable photo = ((ImageView) Host.view(R.id.chat_photo_view)).getDrawable();
            // Width × 3 equals height × 4 only for a 4:3 picture. 40 × 3 = 120 and 30 × 4 = 120,
            // while a square image of side s gives 3s against 4s.
            return photo instanceof BitmapDrawable && photo.getIntrinsicWidth() * 3 == photo.getIntrinsicHeight() * 4;
        }, WAIT));
    }

    @Test
    public void aFileOverTheLimitIsNotSent() throws Exception {
        lessonWithEmily();
        allowStorage();
        // 6 × 1024 × 1024 = 6,291,456 bytes. The test expects the size-limit message and no upload
        // at all.
        pickFile(document("talk.pdf", new byte[6 * 1024 * 1024]));
        assertTrue(Host.waitFor(() -> Host.shows(string(R.string.chat_file_size_limit_message)), WAIT));
        assertTrue(mState.uploads().isEmpty());
    }

    @Test
    public void askForWhatYouWantAndHowLong() throws Exception {
        start();
        tab(2);
        tap(R.id.study_button_demand);
        assertTrue(Host.waitFor(() -> top() instanceof WebFragment, WAIT));
        String page = shadowOf((WebView) top().getView().findViewById(R.id.webView)).getLastLoadedUrl();
        // The Study tab's request page is a web page, and its URL must carry the signed-in
        // student's token.
        assertTrue(page, page.contains("/mobapp/request_lesson?") && page.contains("token=token-hanako"));

        // The web fragment's own back button is clicked, returning to the tabs before going to
        // Home.
        top().getView().findViewById(R.id.actionBar_button_back).performClick();
        tab(0);
        openTeacher("Emily(エミリー)");
        JSONObject lesson = lessonStartScreen(R.id.teacherDetail_button_lesson);
        String inner = shadowOf((WebView) Host.view(R.id.webView)).getLastLoadedUrl();
        // The start screen embeds its own request page for the current textbook, with
        // textbook_connect_id=2 in the URL.
        assertTrue(inner, inner.contains("/mobapp/request_lesson_inner?") && inner.contains("textbook_connect_id=2"));
        ((SeekBar) Host.view(R.id.lesson_start_time_request)).setProgress(1);
        Host.click(R.id.lesson_start_button_voice_lesson);
        waitConnected();
        // SeekBar position 1 is expected to reach the server as requested_lesson_time 600.
        assertEquals(600, lesson.optInt("requested_lesson_time"));
        // The requests shown in the lesson come from the server's answer, not from anything typed
        // in this test.
        assertTrue(Host.waitFor(() -> Host.shows("Speak slowly") && Host.shows("Correct me every time"), WAIT));
    }

    @Test
    public void reviewAPastLessonFromTheHistory() throws Exception {
        // James is teacher id 2, and his past lesson is lesson_id 102; the assertions below read
        // both records.
        openReview("James");
        Host.click(R.id.review_network_button_good);
        Host.click(R.id.review_button_next);
        Host.click(R.id.review_textbook_button_good);
        Host.click(R.id.review_button_next);
        ((RatingBar) Host.view(R.id.review_ratingBar_star)).setRating(4);
        writeComment(R.id.review_teacher_button_input, "Clear explanations.");
        Host.click(R.id.review_button_next);
        assertTrue(Host.waitFor(() -> Host.shows(string(R.string.dialog_finish_send_review_title)), WAIT));
        Host.click(android.R.id.button2);
        // After a good network rating, a good textbook rating, four stars and a comment, the
        // server holds review 4 and review_button 2 for lesson 102.
        JSONObject lesson = pastLesson(102);
        assertEquals(4, lesson.optInt("review"));
        assertEquals(2, lesson.optInt("review_button"));
        JSONArray reviews = teacher(2).getJSONArray("reviews");
        // The comment is appended to the teacher's reviews, so the newest entry is checked.
        assertEquals("Clear explanations.", reviews.getJSONObject(reviews.length() - 1).getString("message"));
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity && top() instanceof LessonHistoryListFragment, WAIT));
    }

    @Test
    public void reportAProblemWithTheConnection() throws Exception {
        openReview("James");
        Host.click(R.id.review_network_button_bad);
        writeComment(R.id.review_network_button_input, "The video froze.");
        Host.click(R.id.review_button_next);
        assertTrue(Host.waitFor(() -> Host.shows(string(R.string.dialog_finish_send_review_title)), WAIT));
        // A bad network rating with a comment is recorded as a trouble report, and marks lesson
        // 102 with review_button 4.
        assertEquals("The video froze.", mState.list("lesson_troubles").getJSONObject(0).getString("contents"));
        assertEquals(4, pastLesson(102).optInt("review_button"));
    }

    @Test
    public void aLessonReviewedMeanwhileClosesTheReview() throws Exception {
        openReview("James");
        // The server is made to hold review_button 2 before the student submits, as if the lesson
        // had been reviewed from elsewhere.
        pastLesson(102).put("review_button", 2);
        Host.click(R.id.review_network_button_good);
        Host.click(R.id.review_button_next);
        Host.click(R.id.review_button_skip);
        ((RatingBar) Host.view(R.id.review_ratingBar_star)).setRating(5);
        Host.click(R.id.review_button_next);
        assertTrue(Host.waitFor(() -> !(Host.current() instanceof LessonReviewActivity), WAIT));
        // The five-star rating is not stored: review stays 0, and the review screen closes instead
        // of showing the send dialog.
        assertEquals(0, pastLesson(102).optInt("review"));
    }

    @Test
    public void manyLowEvaluationsLeadToSupport() throws Exception {
        // Two other past lessons already carry a rating of 1. This review's one star makes three
        // low ratings, which is expected to lead to support.
        pastLesson(101).put("review", 1);
        pastLesson(103).put("review", 1);
        openReview("James");
        Host.click(R.id.review_button_skip);
        Host.click(R.id.review_button_skip);
        ((RatingBar) Host.view(R.id.review_ratingBar_star)).setRating(1);
        writeComment(R.id.review_teacher_button_input, "He was late.");
        Host.click(R.id.review_button_next);
        assertTrue(Host.waitFor(() -> Host.current() instanceof WebPopupActivity, WAIT));
        String url = Host.current().getIntent().getStringExtra(CustomFragment.ArgumentsCode.WEB_URL);
        // The support page is opened with c=4 and the teacher's id in its URL, and lesson 102 gets
        // review_button 1.
        assertTrue(url, url.contains("c=4") && url.contains("teacher_id=2"));
        assertEquals(1, pastLesson(102).optInt("review_button"));
    }

    @Test
    public void takeALessonWithTheAvatarTeacher() throws Exception {
        start();
        openAvatar("Robo");
        // The search result opens the avatar's own page type, not the teacher page.
        assertTrue(top() instanceof AvatarDetailFragment);
        JSONObject lesson = lessonStartScreen(R.id.characterDetail_button_lesson);
        // The avatar teacher is id 6; its status is read back as 1 after the lesson.
        assertEquals(6, lesson.optInt("teacher_id"));
        Host.click(R.id.lesson_start_button_voice_lesson);
        waitConnected();
        mServer.lessonRoom().endLesson(lesson.getString("chathash"));
        assertTrue(Host.waitFor(() -> Host.shows(string(R.string.dialog_lesson_finish_title)), WAIT));
        Host.click(android.R.id.button1);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonReviewActivity, WAIT));
        assertEquals(1, teacher(6).optInt("status"));
    }

    @Test
    public void aSignedOutVisitorOpensTheAvatarsPageAndItsReviews() {
        // No sign-in: the app is launched as a visitor and the avatar page must load without the
        // network error dialog in the next two seconds.
        Host.launch();
        quiet();
        openAvatar("Robo");
        Host.settle(2000);
        assertFalse(Host.shows(string(R.string.dialog_network_error_message)));
    }

    @Test
    public void counselingNowFromTheStudyTab() throws Exception {
        openCounselor();
        JSONObject lesson = lessonStartScreen(R.id.counselorDetail_button_lesson);
        // The counselor is teacher id 584. The textbook cannot be changed for counseling, so that
        // button is disabled.
        assertEquals(584, lesson.optInt("teacher_id"));
        assertFalse(Host.view(R.id.lesson_start_button_change_text).isEnabled());
        Host.click(R.id.lesson_start_button_voice_lesson);
        waitConnected();
        assertTrue(Host.shows(string(R.string.counselor_name)));
        // it ends: back on the counselor's page, whose detail comes in under the review screen
        mServer.lessonRoom().endLesson(lesson.getString("chathash"));
        assertTrue(Host.waitFor(() -> Host.shows(string(R.string.dialog_lesson_finish_title)), WAIT));
        Host.click(android.R.id.button1);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonReviewActivity, WAIT));
        // The review screen is given time to finish loading before it is closed; then the
        // counselor page must again hold its video fragment.
        Host.settle(2000);
        Host.current().finish();
        assertTrue(Host.waitFor(() -> top() instanceof CounselorDetailFragment
                && top().getChildFragmentManager().findFragmentById(R.id.video_container) != null, WAIT));
    }

    @Test
    public void reserveCounselingWithTheSheet() throws Exception {
        openCounselor();
        Host.click(R.id.counselorDetail_button_reservation);
        assertTrue(Host.waitFor(() -> top() instanceof ReservationCounselingFragment && settled(), WAIT));
        // a goal ticked, then cancelled, is not sent
        tap(R.id.counseling_show_goal_dialog);
        // The goal dialog is a framework AlertDialog, so its list and negative button are worked
        // directly.
        android.app.AlertDialog goals = (android.app.AlertDialog) Host.dialog();
        goals.getListView().performItemClick(null, 0, 0);
        goals.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(R.id.counseling_button_confirm);
        // Day 1 of the calendar and the 10:00 cell. The wait includes hasOnClickListeners because
        // the cell exists before the day's slots are filled in and made clickable.
        assertTrue(Host.waitFor(() -> top() instanceof ReservationCalendarFragment && settled() && slot(1, R.id.resv_1000) != null
                && slot(1, R.id.resv_1000).hasOnClickListeners(), WAIT));
        slot(1, R.id.resv_1000).performClick();
        Host.pump();
        assertTrue(Host.waitFor(() -> top() instanceof ReservationConfirmFragment && settled(), WAIT));
        tap(R.id.reservation_confirm_button_ok);
        assertTrue(Host.waitFor(() -> top() instanceof ReservationFinishFragment, WAIT));
        JSONObject reservation = reservation(584);
        // The reservation is stored under teacher 584 and begins at 10:00:00, the cell chosen
        // above.
        assertTrue(reservation.getString("begin_at").endsWith(" 10:00:00"));
        assertTrue(reservation.getJSONObject("questionnaire_items").has("answer_main_target"));
        // only the goal the sheet starts with (hobby)
        assertEquals("[7]", reservation.getJSONObject("questionnaire_items").getJSONArray("answer_goal").toString());
    }

    // ---- the person's steps ----

    private static void start() {
        // Signs in with a campaign already marked as seen. quiet() then closes any time-zone
        // prompt, so the main screen is current.
        Host.launchSignedInCampaignSeen("hanako@example.com");
        quiet();
        assertTrue(Host.current() instanceof MainActivity);
    }

    /** Waits until the prompts of the start are over, closing them as a person does. */
    private static void quiet() {
        // The 4-second window restarts each time a time-zone prompt is closed, so the method
        // returns only after 4 quiet seconds, checked every 200 ms.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 4000) {
            Host.settle(200);
            if (Host.dialog() != null && Host.dialog().findViewById(R.id.dialog_button_timezone) != null) {
                Host.click(R.id.dialog_button_timezone);
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private static void tab(int index) {
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(index);
        Host.settle(500);
    }

    /** Taps a view of the screen on top of the tabs. */
    private static void tap(int id) {
        // The view is looked up first in the fragment on top of the tabs, then in the current
        // screen. The same id may exist in both, and the top fragment is the one the person sees.
        View view = top() != null && top().getView() != null ? top().getView().findViewById(id) : null;
        view = view != null ? view : Host.view(id);
        assertTrue(view != null);
        view.performClick();
        Host.pump();
    }

    /** Taps the teacher's cell on Home and waits for the teacher's page. */
    private static void openTeacher(String name) {
        RecyclerView rows = Host.view(R.id.home_recyclerView_main);
        boolean found = false;
        // Positions are scrolled to one at a time, and each is given up to 1.5 s for the row to
        // bind. The loop stops at the first position where the name appears.
        for (int i = 0; i < rows.getAdapter().getItemCount() && !found; i++) {
            rows.scrollToPosition(i);
            found = Host.waitFor(() -> find(rows, name) != null, 1500);
        }
        assertTrue(found);
        clickText(rows, name);
        quiet();
        // Either page type is accepted, because this helper serves both teacher and avatar rows.
        assertTrue(Host.waitFor(() -> top() instanceof TeacherDetailFragment || top() instanceof AvatarDetailFragment, WAIT));
    }

    /** Home → search by name → the avatar's cell: the avatar's page. */
    private static void openAvatar(String name) {
        Host.click(R.id.home_editText_search);
        assertTrue(Host.waitFor(() -> Host.current() instanceof TextInputPopupActivity, WAIT));
        Host.type(R.id.textInput_editText_main, name);
        Host.click(R.id.button_done);
        // The search results are ready when their page has settled and shows the avatar
        // description text; clicking that text opens the avatar.
        assertTrue(Host.waitFor(() -> settled() && find(top().getView(), string(R.string.avatar_description)) != null, WAIT));
        clickText(top().getView(), string(R.string.avatar_description));
        quiet();
        assertTrue(Host.waitFor(() -> top() instanceof AvatarDetailFragment, WAIT));
    }

    /** Study → Counseling → a lesson with the counselor: the counselor's page. */
    private static void openCounselor() {
        start();
        tab(2);
        tap(R.id.study_button_counseling);
        Host.settle(500);
        tap(R.id.lesson_consult_button);
        // The lesson button is enabled only after the counselor's detail has loaded, so the wait
        // checks both the page and the button.
        assertTrue(Host.waitFor(() -> top() instanceof CounselorDetailFragment
                && Host.view(R.id.counselorDetail_button_lesson).isEnabled(), WAIT));
        quiet();
    }

    /** Taps the page's lesson button: the lesson room opens and the start screen shows. */
    private JSONObject lessonStartScreen(int lessonButton) throws Exception {
        // The button must exist and be enabled, since it is disabled while the page's data loads.
        assertTrue(Host.waitFor(() -> Host.view(lessonButton) != null && Host.view(lessonButton).isEnabled(), WAIT));
        Host.click(lessonButton);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonStartActivity && Host.view(R.id.dialog_lesson_tutorial_ok) != null, WAIT));
        Host.click(R.id.dialog_lesson_tutorial_ok);
        // The tutorial must have been the only dialog; any other left open would take the clicks
        // that follow.
        assertNull(Host.dialog());
        // The first lesson on air is returned. Each test that calls this starts one lesson, and
        // leaveTheApp() ends them all after every test.
        return mState.list("lessons_on_air").getJSONObject(0);
    }

    /** A video lesson with Emily, connected. */
    private JSONObject lessonWithEmily() throws Exception {
        start();
        openTeacher("Emily(エミリー)");
        JSONObject lesson = lessonStartScreen(R.id.teacherDetail_button_lesson);
        Host.click(R.id.lesson_start_button_video_lesson);
        waitConnected();
        return lesson;
    }

    /** The lesson screen is up with the teacher's video: the connecting view is gone. */
    private static void waitConnected() {
        // The lesson is connected when the lesson screen is current and its loading overlay is
        // GONE; INVISIBLE would not pass.
        boolean connected = Host.waitFor(() -> Host.current() instanceof LessonActivity
                && Host.view(R.id.lesson_loading_overlay).getVisibility() == View.GONE, WAIT);
        // On failure the message tells the current screen, the peer and whether the app counts
        // itself in the foreground.
        assertTrue("not connected: on " + Host.current() + ", peer " + SingletonCommon._peer
                + ", in the foreground " + SingletonCommon.isForegroundMode, connected);
    }

    /** In a text select screen: the category, then the textbook. */
    private static void chooseTextbook(String category, String title) {
        // The category list loads from the server, so the helper waits for it. The textbook list
        // is filled after a category is chosen, hence the pause between the clicks.
        assertTrue(Host.waitFor(() -> hasItem(R.id.textSelect_listView_category, category), WAIT));
        clickItem(R.id.textSelect_listView_category, category);
        Host.settle(500);
        clickItem(R.id.textSelect_listView_textbook, title);
        Host.settle(500);
    }

    /** Study → lesson history → the teacher's lesson → rate: the review screen. */
    private static void openReview(String teacher) {
        start();
        tab(2);
        tap(R.id.study_button_lesson_history);
        assertTrue(Host.waitFor(() -> top() instanceof LessonHistoryListFragment && hasItem(R.id.listView, teacher), WAIT));
        AdapterView<?> list = top().getView().findViewById(R.id.listView);
        // Rows are built through the adapter, so a row outside the visible area is reached too.
        // Only the first row naming the teacher gets its rating button clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, teacher) != null) {
                row.findViewById(R.id.history_button_rating).performClick();
                Host.pump();
                break;
            }
        }
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonReviewActivity, WAIT));
        // The review screen is handed window focus before the tests click through it.
        focused();
    }

    /** The window of the current screen gets the focus, as on a device once it shows. */
    private static void focused() {
        Host.current().onWindowFocusChanged(true);
        Host.settle(500);
    }

    /** Opens the comment box of the button, writes and closes it. */
    private static void writeComment(int button, String text) {
        // The comment button opens a text input popup. Once done, the app must be back on the
        // review screen showing the text, or later clicks would miss.
        Host.click(button);
        assertTrue(Host.waitFor(() -> Host.current() instanceof TextInputPopupActivity, WAIT));
        Host.type(R.id.textInput_editText_main, text);
        Host.click(R.id.button_done);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonReviewActivity && Host.shows(text), WAIT));
    }

    /** The translate button of the chat line that shows the text (on the chat page). */
    private static View translateButtonOf(String text) {
        // Found by text inside the pager. The loop climbs parents until it reaches a view that
        // contains the translate button, which is taken to be the chat line holding that text.
        View line = find(Host.view(R.id.viewPager), text);
        while (line.findViewById(R.id.chat_message_button_translate) == null) {
            line = (View) line.getParent();
        }
        return line.findViewById(R.id.chat_message_button_translate);
    }

    /** The calendar cell of the day (0 today) and half hour. */
    private static TextView slot(int day, int cell) {
        ViewGroup days = top().getView().findViewById(R.id.layout_reservations);
        // Null while the calendar has not laid out enough days, so the waitFor conditions that
        // call this keep polling instead of throwing.
        return days == null || days.getChildCount() <= day ? null : days.getChildAt(day).findViewById(cell);
    }

    // ---- what the screen and the server show ----

    /** The screen on top of the tabs has come in (its opening animation is over). */
    private static boolean settled() {
        // A fragment still animating in may not yet take clicks in the right place, so the waits
        // pair the fragment type with settled().
        return top() != null && !top().isAnimating();
    }

    private static CustomFragment top() {
        // Casts the current screen to MainActivity, so calls are only valid while the tab host is
        // on top; screen() checks this first.
        return ((MainActivity) Host.current()).getCurrentFragment();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private JSONObject teacher(int id) {
        // Looks up records by field value in the server's State lists: teachers by id, past
        // lessons by lesson_id, reservations by teachers_id.
        return mState.find("teachers", "id", id);
    }

    private JSONObject pastLesson(int id) {
        return mState.find("past_lessons", "lesson_id", id);
    }

    private JSONObject reservation(int teacherId) {
        return mState.find("reservations", "teachers_id", teacherId);
    }

    /** The commands the teacher got in the room. */
    private String commands(JSONObject lesson) {
        synchronized (mState) {
            // Read under the State's monitor. If the server side holds the same lock while it
            // appends, this never reads a half-updated list. With no list yet, String.valueOf
            // gives "null", so contains() stays false.
            return String.valueOf(lesson.optJSONArray("commands"));
        }
    }

    /** The lesson's chat log as the server holds it. */
    private String chat(JSONObject lesson) {
        synchronized (mState) {
            return String.valueOf(lesson.optJSONArray("chatlog"));
        }
    }

    /** The chat's input → files → (the warning about files) → the picker hands the document back. */
    private static void pickFile(Uri document) {
        Host.click(R.id.lesson_button_chat);
        assertTrue(Host.waitFor(() -> Host.current() instanceof LessonMenuInputMessageActivity, WAIT));
        Activity input = Host.current();
        Host.click(R.id.chat_button_options);
        Host.click(R.id.chat_button_files);
        Host.click(android.R.id.button1);
        // The picker intent is the last intent the app sent outside itself. The result is
        // delivered to the input screen captured before the clicks, because that is the screen
        // that started the picker.
        Intent picker = Host.outsideIntents.get(Host.outsideIntents.size() - 1);
        shadowOf(input).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    private static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A PNG picture of the size, in black. */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image starts with all pixels zero, which is black; it is written in
        // PNG form.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A file of the device's documents app, as the file picker hands it back. */
    private static Uri document(String name, byte[] data) {
        // Static fields hold the file's name and size because Robolectric creates the provider
        // instance itself. They must be set before setupContentProvider.
        Documents.sName = name;
        Documents.sSize = data.length;
        Robolectric.setupContentProvider(Documents.class, "com.example.documents");
        Uri uri = Uri.parse("content://com.example.documents/document/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }

    /** The documents app's provider: what it tells of its one file. */
    public static class Documents extends ContentProvider {
        static String sName;
        static int sSize;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row is returned for any URI and projection, with the name and size set by
            // document().
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{sName, sSize});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type follows the file name only: .png is an image, and any other name is a PDF.
            return sName.endsWith(".png") ? "image/png" : "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Whether a chat list of the lesson screen has a line with the text. */
    private static boolean chatShows(String text) {
        // Searches the whole window, because the lesson screen's chat may sit in more than one
        // list.
        return chatShows(Host.current().getWindow().getDecorView(), text);
    }

    private static boolean chatShows(View view, String text) {
        // Only AdapterViews with id listView count as chat lists. Every row is built with getView,
        // so lines outside the visible area count too.
        if (view instanceof AdapterView && view.getId() == R.id.listView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (find(list.getAdapter().getView(i, null, list), text) != null) {
                    return true;
                }
            }
        }
        // Descends into each child, so a chat list nested at any depth is found. A View that is
        // not a ViewGroup has no children and returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (chatShows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The screen's views: the one on top of the Main tabs, else the current screen's. */
    private static View screen() {
        if (Host.current() instanceof MainActivity && top() != null && top().getView() != null) {
            return top().getView();
        }
        return Host.current().getWindow().getDecorView();
    }

    private static boolean hasItem(int listId, String text) {
        // Host.hasRow and clickRow are given a list looked up in screen(). With two lists of the
        // same id, the one in the fragment on top is used.
        return Host.hasRow(screen().findViewById(listId), text);
    }

    private static void clickItem(int listId, String text) {
        Host.clickRow(screen().findViewById(listId), text);
    }
}
