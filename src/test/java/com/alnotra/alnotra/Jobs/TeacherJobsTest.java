/*
 * Robolectric tests that drive the app's teacher screens against a stub server: the home feed,
 * keyword, filter, day and genre searches, rankings, profiles, reviews, favorites, hiding, reports
 * and notes. Each test reads and edits the server's in-memory State. It edits that data to steer
 * what the server answers, and reads it back through State.server(user) to check what the app
 * sent. setUp resets the process-wide pieces: the image loader, the time zone and the permissions.
 * The private helpers act as the user: they launch signed in as Hanako, scroll the feed, tap views
 * and dialogs, and poll with Host.waitFor until the screen or the server data matches.
 */
package com.alnotra.alnotra.Jobs;

import static com.alnotra.alnotra.Host.clickWholeText;
import static com.alnotra.alnotra.Host.findWhole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Activity.Popup.TextInputPopupActivity;
import com.alnotra.alnotra.Activity.Popup.PhotoPopupActivity;
import com.alnotra.alnotra.Activity.Popup.VideoPopupActivity;
import com.alnotra.alnotra.Dialog.ReportTeacherDialogActivity;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherReviewFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.DaySearchOptionFragment;
import com.alnotra.alnotra.Fragment.TeacherList.TeacherListRankingFragment;
import com.alnotra.alnotra.Fragment.TeacherList.TeacherListTopFragment;
import com.alnotra.alnotra.Fragment.Top.FavoriteFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Host;
import com.alnotra.alnotra.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import alnotra.stub.State;
import alnotra.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TeacherJobsTest {

    /**
     * Taken from Host, so the test and the app use the same stub; the report test also reads its
     * base URL to post a form straight to it.
     */
    private StubServer mServer;
    /**
     * The stub server's data. The waits assume that edits made before or during a test, such as
     * removing a teacher or changing a status, show up in what the app gets from its later
     * requests.
     */
    private State mState;

    @Before
    public void setUp() {
        mServer = Host.server();
        mState = mServer.state();
        // the image loader is the library's singleton: a new process starts it afresh
        ImageLoader.getInstance().destroy();
        // destroy comes first because the library skips an init on an instance that is already
        // configured, so the new configuration would not take.
        AlnoTraApplication.initImageLoader(RuntimeEnvironment.getApplication());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // The default zone is set before the app reads it, so the dates it derives, such as which
        // day and hour the day search means, are the same on any machine.
        AlnoTraApplication.createTimeZoneFromDevice();
        // Code that checks these permissions then finds them granted instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void homeShowsTheFeedFromTheServer() {
        home();
        // Each scrollHomeUntil starts again from row 0, so these checks pass in any order as long
        // as each text is somewhere in the feed.
        RecyclerView rows = Host.view(R.id.home_recyclerView_main);
        assertTrue(scrollHomeUntil(rows, "Coin campaign"));
        assertTrue(scrollHomeUntil(rows, "Yuki(ユキ)"));
        assertTrue(scrollHomeUntil(rows, "Native speakers available now"));
        // teachers/search with the native speaker flag: Emily and James
        assertTrue(scrollHomeUntil(rows, "Show all (2)"));
        assertTrue(scrollHomeUntil(rows, "Five phrases for your first lesson"));
    }

    @Test
    public void pullingHomeToRefreshEndsForAUserWhoseLanguageIsNotJapanese() throws Exception {
        Host.launchSignedInCampaignSeen("tom@example.com");
        // Waiting on the language too means the pulls below run only after the app has taken up
        // Tom's English setting, not just after the activity shows.
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity && "en".equals(AlnoTraApplication.getLanguage()), 20000));
        // The feed's direct parent is the refresh layout; the cast fails if the layout nests it
        // differently.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) Host.view(R.id.home_recyclerView_main).getParent();
        // what the layout does at the end of a pull (its animation runs only where it is drawn)
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // twice: a refresh that never ended would also keep the second pull from starting one
        for (int pull = 0; pull < 2; pull++) {
            // Refreshing is turned on first, so the wait below passes only if the app's own
            // listener turns it off; without this step it would already be false.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            // Each pull must end within ten seconds, or the loop stops at that pull.
            assertTrue(Host.waitFor(() -> !swipe.isRefreshing(), 10000));
        }
    }

    @Test
    public void searchByKeywordListsTheMatchingTeachers() {
        home();
        Host.click(R.id.home_editText_search);
        assertTrue(Host.current() instanceof TextInputPopupActivity);
        // The keyword goes back from the text popup and opens the search list; with the server's
        // data only James matches "london".
        Host.type(R.id.textInput_editText_main, "london");
        Host.click(R.id.button_done);
        // One poll checks both the screen and the list, because the fragment can be on top before
        // its rows arrive.
        assertTrue(Host.waitFor(() -> fragment() instanceof TeacherListTopFragment && listed("James"), 10000));
        assertFalse(listed("Emily"));
    }

    @Test
    public void filterSaveApplyAndDeleteASearchCondition() throws Exception {
        home();
        openSearchList();
        tap(R.id.teacherList_button_filter);
        // Before any filter, two teachers match and "United Kingdom" is one of the choices;
        // choosing "Male" below narrows the count to 1.
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "United Kingdom") && shows(fragmentView(), "Show 2 teachers"), 10000));
        clickWholeText(fragmentView(), "Male");
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "Show 1 teachers"), 10000));
        // save it: the server holds two conditions now
        tap(R.id.searchOption_button_save_search);
        // The user already had one saved condition, so a successful save makes two; the new one is
        // at index 1.
        assertTrue(Host.waitFor(() -> list(user(), "saved_search_conditions").length() == 2, 10000));
        // The gender choice made on screen ("Male") is stored as 1 in the saved conditions.
        assertEquals(1, list(user(), "saved_search_conditions").getJSONObject(1).getJSONObject("conditions").getInt("teachers_gender"));
        // Dismisses the dialog that follows the save before the saved list is opened.
        clickDialog(R.id.nowrap);
        // apply the older one (native speakers) from the saved list
        tap(R.id.searchOption_button_saved_search);
        // Tapping this part of the row applies the condition; pump runs the posted work so the
        // count can refresh.
        savedRow("Highest rating").findViewById(R.id.shadow_bottom).performClick();
        Host.pump();
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "Show 2 teachers"), 10000));
        // Applying the native-speaker condition gives back the two-teacher count, and the list
        // shows both teachers.
        clickWholeText(fragmentView(), "Show 2 teachers");
        assertTrue(Host.waitFor(() -> listed("James") && listed("Emily"), 10000));
        // and delete it
        tap(R.id.teacherList_button_filter);
        tap(R.id.searchOption_button_saved_search);
        // This part of the same row deletes it; the dialog that follows must be confirmed before
        // the server drops it.
        savedRow("Highest rating").findViewById(R.id.default_state_button_linear_layout).performClick();
        clickDialog(R.id.nowrap);
        assertTrue(Host.waitFor(() -> list(user(), "saved_search_conditions").length() == 1, 10000));
        // What remains is the condition saved earlier in this test, with id 2, so the deleted one
        // was the older row.
        assertEquals(2, list(user(), "saved_search_conditions").getJSONObject(0).getInt("id"));
    }

    @Test
    public void savingWhenTheSavedListIsFullOpensTheList() throws Exception {
        // A limit of 1 means the user's one existing saved condition already fills the list before
        // the save is tried.
        mState.data().put("saved_search_conditions_max", 1);
        home();
        openSearchList();
        tap(R.id.teacherList_button_filter);
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "Saved searches 1"), 10000));
        tap(R.id.searchOption_button_save_search);
        // The save is refused with a message, and confirming it opens the saved list instead
        // (checked below).
        assertTrue(Host.waitFor(() -> Host.shows("No room for more saved searches"), 10000));
        clickDialog(R.id.nowrap);
        assertTrue(Host.waitFor(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.favorite_edit_names_category_list) != null, 5000));
        // The refused save added nothing on the server.
        assertEquals(1, list(user(), "saved_search_conditions").length());
    }

    @Test
    public void searchByDayAndTimeListsTeachersWithOpenSlots() {
        // Emily gives lessons at 10:00 and 10:30, James in the evening (lesson_hours)
        home();
        openSearchList();
        tap(R.id.teacherList_button_day);
        // With no day chosen, both teachers count.
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "Show 2 teachers"), 10000));
        // ID_DAY holds the ids of the day buttons; the taps below switch between two days and
        // back.
        tap(DaySearchOptionFragment.ID_DAY[1]);
        // a day tapped again after another one stays chosen
        tap(DaySearchOptionFragment.ID_DAY[2]);
        tap(DaySearchOptionFragment.ID_DAY[1]);
        assertTrue(((RadioButton) fragmentView().findViewById(DaySearchOptionFragment.ID_DAY[1])).isChecked());
        // Lets the requests from the three taps above run before the count is read.
        Host.settle(1000);
        // the whole day's count answers first: the last answer to arrive is the one shown
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "Show 2 teachers"), 10000));
        // tomorrow from 10:00 to 11:00
        SeekBar start = fragmentView().findViewById(R.id.searchOption_seekBar_startTime);
        SeekBar end = fragmentView().findViewById(R.id.searchOption_seekBar_endTime);
        // The bars work in half-hour steps from 0:00, so 20 × 30 min = 10:00 and 22 × 30 min =
        // 11:00; end is set before start.
        end.setProgress(22);
        start.setProgress(20);
        // setProgress does not call the listener, so the end of a drag is sent by hand on the
        // start bar; the count that follows covers both bars' values.
        shadowOf(start).getOnSeekBarChangeListener().onStopTrackingTouch(start);
        // Only Emily has a slot between 10:00 and 11:00, so the count drops to 1.
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "Show 1 teachers"), 10000));
        clickWholeText(fragmentView(), "Show 1 teachers");
        assertTrue(Host.waitFor(() -> listed("Emily") && !listed("James"), 10000));
    }

    @Test
    public void findTeachersForAGenreTextbook() {
        home();
        // "Business English" is a genre cell of the feed; its textbook, then a chapter, leads to a
        // count of matching teachers.
        clickWholeText(Host.view(R.id.home_recyclerView_main), "Business English");
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "Presentations"), 10000));
        clickWholeText(fragmentView(), "Presentations");
        clickWholeText(fragmentView(), "Opening a talk");
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "Find teachers (1)"), 10000));
        clickWholeText(fragmentView(), "Find teachers (1)");
        assertTrue(Host.waitFor(() -> fragment() instanceof TeacherListTopFragment && listed("James"), 10000));
        assertFalse(listed("Emily"));
        // The app also sends the chosen textbook to the server. The wait covers that request
        // finishing after the list already shows; the value it expects is 15.
        assertTrue(Host.waitFor(() -> State.server(user()).optJSONObject("textbooks").optInt("preselection") == 15, 5000));
    }

    @Test
    public void rankingListsTeachersByTheChosenType() throws Exception {
        // Teacher 2 is James; giving him 5000 lessons puts him first once "Most lessons" is
        // chosen, while Yuki leads the default ranking.
        mState.find("teachers", "id", 2).put("lessons", 5000);
        home();
        RecyclerView rows = Host.view(R.id.home_recyclerView_main);
        assertTrue(scrollHomeUntil(rows, "Ranking"));
        showAllOfRow(rows, "Ranking");
        assertTrue(Host.waitFor(() -> fragment() instanceof TeacherListRankingFragment && firstTeacher() != null, 10000));
        assertEquals("Yuki", firstTeacher().getEnglishName());
        // "Most lessons"
        ((Spinner) fragmentView().findViewById(R.id.ranking_spinner_type)).setSelection(1);
        assertTrue(Host.waitFor(() -> firstTeacher() != null && "James".equals(firstTeacher().getEnglishName()), 10000));
        // getRanking gives the place shown on the row, so the first row reads 1.
        assertEquals(1, firstTeacher().getRanking());
        // the half before the latest ranking has its own: Yuki gave the most lessons then
        GregorianCalendar latest = NetworkHelper.getCalendarForTheMostRecentlyRanking();
        // half is 1 or 2. The period before half 2 is half 1 of the same month; the period before
        // half 1 is half 2 of the month before, hence the step back a month.
        int half = NetworkHelper.getRankingHalfFromDay(latest.get(Calendar.DAY_OF_MONTH));
        if (half == 1) {
            latest.add(Calendar.MONTH, -1);
        }
        tap(R.id.ranking_button_date);
        assertTrue(Host.waitFor(() -> Host.dialog() != null, 5000));
        pick(R.id.ranking_picker_year, latest.get(Calendar.YEAR));
        // Calendar months count from 0 and the picker's from 1, hence the + 1.
        pick(R.id.ranking_picker_month, latest.get(Calendar.MONTH) + 1);
        // 3 - half swaps 1 and 2, which picks the other half as worked out above.
        pick(R.id.ranking_picker_half, 3 - half);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> firstTeacher() != null && "Yuki".equals(firstTeacher().getEnglishName()), 10000));
    }

    @Test
    public void profileShowsTheTeacherHerAlbumAndTheLessonsWithHer() {
        openProfile("Emily(エミリー)");
        // Profile text from the server's data: the native-speaker line and Emily's stored note.
        assertTrue(shows(fragmentView(), "• Native speaker"));
        assertTrue(shows(fragmentView(), "Practice the R sound."));
        // the lesson with her (past_lessons) and its history dialog
        assertTrue(Host.waitFor(() -> fragmentView().findViewById(R.id.teacher_lesson_history_detail_btn).getVisibility() == View.VISIBLE, 10000));
        tap(R.id.teacher_lesson_history_detail_btn);
        assertTrue(Host.waitFor(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.teacher_lesson_history_list) != null, 5000));
        clickDialog(R.id.dialog_button_close);
        // the album: a photo opens in the photo popup
        ViewPager album = fragmentView().findViewById(R.id.teacherDetail_viewPager_album);
        // Moving to page 1 makes the pager create the photo page. The loop below looks through
        // every page built so far and clicks the first photo with a click listener, since
        // neighbouring pages are built too.
        album.setCurrentItem(1);
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < album.getChildCount(); i++) {
                View photo = album.getChildAt(i).findViewById(R.id.album_ImageView);
                if (photo.hasOnClickListeners()) {
                    photo.performClick();
                    return true;
                }
            }
            return false;
        }, 10000));
        assertTrue(Host.waitFor(() -> Host.current() instanceof PhotoPopupActivity, 5000));
        // The popup gets the album's image list as an extra, and it must include Emily's photo.
        assertTrue(Host.current().getIntent().getStringArrayListExtra("images").contains("emily-intro"));
        // her video, the album's first page, opens in the video popup
        Host.current().finish();
        album.setCurrentItem(0);
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < album.getChildCount(); i++) {
                if (album.getChildAt(i).findViewById(R.id.album_button_play).getVisibility() == View.VISIBLE) {
                    // The page whose play button shows is the video. performClick returns false
                    // while no listener is set, so the wait keeps trying until the click really
                    // runs.
                    return album.getChildAt(i).findViewById(R.id.album_ImageView).performClick();
                }
            }
            return false;
        }, 10000));
        assertTrue(Host.waitFor(() -> Host.current() instanceof VideoPopupActivity, 5000));
    }

    @Test
    public void reservingATeacherWhoCancelsOftenShowsHerCancellationRate() {
        openProfile("James(ジェームズ)");
        tap(R.id.teacherDetail_button_reservation);
        assertTrue(Host.waitFor(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.this_month_cancellation_rate) != null, 10000));
        // The rate shown in the reservation dialog comes from James's data on the server; only the
        // figure 12 is checked.
        assertTrue(((TextView) Host.view(R.id.this_month_cancellation_rate)).getText().toString().contains("12"));
        // Closes the dialog without making a reservation.
        clickDialog(R.id.cancel_button);
    }

    @Test
    public void aTeacherWhoIsGoneShowsTheUnavailableMessage() {
        home();
        RecyclerView rows = Host.view(R.id.home_recyclerView_main);
        assertTrue(scrollHomeUntil(rows, "Emily(エミリー)"));
        JSONArray teachers = mState.list("teachers");
        // Removes the first teacher from the server after her row is already on screen, so the
        // profile request that follows no longer finds her; the app must show the blocked message.
        teachers.remove(0);
        clickWholeText(rows, "Emily(エミリー)");
        assertTrue(Host.waitFor(() -> Host.shows(RuntimeEnvironment.getApplication().getString(R.string.dialog_blocked_by_teacher_message)), 10000));
    }

    @Test
    public void reviewsCanBeReadVotedOnAndTranslated() throws Exception {
        openProfile("Emily(エミリー)");
        clickWholeText(fragmentView(), "Show all 2 reviews");
        assertTrue(Host.waitFor(() -> fragment() instanceof TeacherReviewFragment && shows(fragmentView(), "Good lesson, a bit fast."), 10000));
        View row = rowOf(fragmentView(), "Good lesson, a bit fast.");
        row.findViewById(R.id.reviewList_button_good).performClick();
        // Emily is teacher 1; index 1 of her reviews is the one voted on.
        JSONObject review = mState.find("teachers", "id", 1).getJSONArray("reviews").getJSONObject(1);
        assertTrue(Host.waitFor(() -> review.optInt("like_total") == 1, 10000));
        // The vote shows up in two places on the server: like_total becomes 1, and the votes
        // object holds 2 under key "1".
        assertEquals(2, review.getJSONObject("votes").getInt("1"));
        // The row is looked up again because the list may have rebuilt its rows after the vote.
        rowOf(fragmentView(), "Good lesson, a bit fast.").findViewById(R.id.reviewList_button_translate).performClick();
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "良いレッスンですが、少し速いです。"), 10000));
        // a review the translation does not know
        mState.object("translations").put("ja", new JSONObject());
        rowOf(fragmentView(), "Very kind and easy to understand.").findViewById(R.id.reviewList_button_translate).performClick();
        assertTrue(Host.waitFor(() -> Host.shows("A network error occurred. Check your connection and try again."), 10000));
    }

    @Test
    public void favoriteAndUnfavoriteATeacher() {
        openProfile("James(ジェームズ)");
        tap(R.id.teacherDetail_button_favorite);
        // The user's favorite_teachers now holds James's id 2, and his favorite_count on the
        // server becomes 151.
        assertTrue(Host.waitFor(() -> contains(list(user(), "favorite_teachers"), 2), 10000));
        assertEquals(151, mState.find("teachers", "id", 2).optInt("favorite_count"));
        // A second tap removes him, but only after the confirmation dialog is accepted.
        tap(R.id.teacherDetail_button_favorite);
        clickDialog(R.id.common_selection_dialog_confirm);
        assertTrue(Host.waitFor(() -> !contains(list(user(), "favorite_teachers"), 2), 10000));
        assertTrue(Host.waitFor(() -> Host.shows(RuntimeEnvironment.getApplication().getString(R.string.favorite_menu_deleted_from_the_list)), 5000));
    }

    @Test
    public void favoritesTabShowsFavoritesTheirListsAndLiveStatus() throws Exception {
        home();
        ((MainActivity) Host.current()).selectTab(1);
        assertTrue(Host.waitFor(() -> favoriteTeacher("Emily") != null && favoriteTeacher("Yuki") != null, 10000));
        assertFalse(favoriteTeacher("James") != null);
        // Emily goes offline: the status file tells the tab
        mState.find("teachers", "id", 1).put("status", 4);
        assertTrue(Host.waitFor(() -> favoriteTeacher("Emily").getState() == Teacher.State.OFFLINE, 15000));
        // the list "Morning" holds Emily alone
        Spinner lists = favoritesView().findViewById(R.id.favoriteList_spinner_type);
        // Item 1 of the spinner is the list "Morning", which holds Emily alone.
        lists.setSelection(1);
        assertTrue(Host.waitFor(() -> favoriteTeacher("Emily") != null && favoriteTeacher("Yuki") == null, 10000));
        // a new list
        favoritesView().findViewById(R.id.favorite_menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow hands back the listener the app set on the menu; calling it with the create
        // item acts as tapping that item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.favorite_menu_create_list));
        // Runs the posted work so the name dialog is open before typing.
        Host.pump();
        Host.type(R.id.favorite_create_list_input_field, "Evening");
        clickDialog(R.id.favorites_create_list_okay);
        assertTrue(Host.waitFor(() -> list(user(), "favorite_categories").length() == 2, 10000));
        // The new list comes after the user's existing one, at index 1.
        assertEquals("Evening", list(user(), "favorite_categories").getJSONObject(1).getString("category_name"));
    }

    @Test
    public void hideATeacherAndShowHerAgainFromTheHiddenList() {
        openProfile("Yuki(ユキ)");
        tap(R.id.teacherDetail_button_hidden);
        // Confirms hiding; Yuki's id 3 then appears in hidden_teachers, and a second dialog
        // follows that is closed next.
        clickDialog(android.R.id.button1);
        assertTrue(Host.waitFor(() -> contains(list(user(), "hidden_teachers"), 3), 10000));
        clickDialog(android.R.id.button1);
        ((MainActivity) Host.current()).onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((MainActivity) Host.current()).selectTab(1);
        ((ViewPager) favoritesView().findViewById(R.id.viewPager)).setCurrentItem(1);
        assertTrue(Host.waitFor(() -> shows(favoritesView(), "ユキ"), 10000));
        View row = rowOf(favoritesView(), "ユキ");
        // This row button puts Yuki back; the confirmation that follows must be accepted before
        // the server drops her id.
        row.findViewById(R.id.blockList_button_change_parent).performClick();
        clickDialog(android.R.id.button1);
        assertTrue(Host.waitFor(() -> !contains(list(user(), "hidden_teachers"), 3), 10000));
    }

    @Test
    public void aTeacherWithAReservationCannotBeHidden() {
        // Hanako has a reservation with James (the data's reservations)
        openProfile("James(ジェームズ)");
        tap(R.id.teacherDetail_button_hidden);
        clickDialog(android.R.id.button1);
        // The server refuses to hide a teacher who has a reservation, so the app shows the failure
        // message.
        assertTrue(Host.waitFor(() -> Host.shows(RuntimeEnvironment.getApplication().getString(R.string.dialog_hidden_failed_message)), 10000));
        // James's id 2 is not in the hidden list after the refusal.
        assertFalse(contains(list(user(), "hidden_teachers"), 2));
    }

    @Test
    public void reportATeacherThroughTheReportPage() throws Exception {
        openProfile("Emily(エミリー)");
        tap(R.id.teacherDetail_button_report);
        assertTrue(Host.current() instanceof ReportTeacherDialogActivity);
        WebView page = Host.current().findViewById(R.id.dialog_report_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The dialog opens the report page with the teacher's id and the user's token in the
        // query.
        assertTrue(url.startsWith(mServer.baseUrl() + "/mobapp/report_teacher?"));
        assertTrue(url.contains("teacher_id=1") && url.contains("token=token-hanako"));
        // the person sends the page's form; the server answers with the page that closes it
        HttpURLConnection form = (HttpURLConnection) new URL(mServer.baseUrl() + "/mobapp/report_teacher/send").openConnection();
        // Redirects are not followed, so the Location header can be read.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write("token=token-hanako&teacher_id=1&content=She+was+late".getBytes(StandardCharsets.UTF_8));
        // Reading a header sends the request; writing to the output stream alone only stages the
        // body.
        String next = form.getHeaderField("Location");
        // The redirect target is handed to the page's WebViewClient as if the page had started
        // loading it. Reaching that address closes the report activity and returns to
        // MainActivity.
        shadowOf(page).getWebViewClient().onPageStarted(page, next, null);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity, 5000));
        // The server stored the posted content, decoded from the form's plus signs.
        assertEquals("She was late", mState.list("teacher_reports").getJSONObject(0).getString("content"));
    }

    @Test
    public void keepAndChangeANoteOnATeacher() throws Exception {
        openProfile("Emily(エミリー)");
        assertTrue(Host.waitFor(() -> shows(fragmentView(), "Practice the R sound."), 10000));
        tap(R.id.memo_history_detail_btn);
        // The history dialog's edit button opens the text popup with the current note.
        clickDialog(R.id.memo_history_edit_btn);
        assertTrue(Host.current() instanceof TextInputPopupActivity);
        Host.type(R.id.textInput_editText_main, "Watch the TH sound.");
        Host.click(R.id.button_done);
        // The same object is polled below, so the wait passes only if the server changes this
        // stored memo rather than replacing it.
        JSONObject memo = list(user(), "memos").getJSONObject(0);
        assertTrue(Host.waitFor(() -> "Watch the TH sound.".equals(memo.optString("text")), 10000));
        // The history dialog stays open and shows the new text.
        assertTrue(Host.waitFor(() -> shows(Host.dialog().getWindow().getDecorView(), "Watch the TH sound."), 5000));
        // an empty note deletes it
        clickDialog(R.id.memo_history_edit_btn);
        // A lone space is typed. The test expects the memo to be deleted, so a note of only
        // whitespace counts as empty.
        Host.type(R.id.textInput_editText_main, " ");
        Host.click(R.id.button_done);
        assertTrue(Host.waitFor(() -> list(user(), "memos").length() == 0, 10000));
    }

    @Test
    public void aFirstNoteOnATeacherBelongsToTheLastLessonWithHer() throws Exception {
        openProfile("Yuki(ユキ)");
        tap(R.id.memo_history_detail_btn);
        clickDialog(R.id.memo_history_edit_btn);
        Host.type(R.id.textInput_editText_main, "Ask about Kyoto.");
        Host.click(R.id.button_done);
        // The user already has Emily's memo, so the new one is the second, at index 1.
        assertTrue(Host.waitFor(() -> list(user(), "memos").length() == 2, 10000));
        JSONObject memo = list(user(), "memos").getJSONObject(1);
        // It is tied to lesson 103, the last lesson with Yuki in the data, and is marked to keep.
        assertEquals(103, memo.getInt("lesson_id"));
        assertTrue(memo.getBoolean("keep_memo"));
    }

    // helpers: what a person does on these screens

    private void openProfile(String cell) {
        // cell is the whole feed text, such as "Emily(エミリー)". The wait checks the part before "(",
        // here "Emily", plus "Memo" and an enabled favorite button, so the profile has loaded
        // before the test taps it. A cell with no "(" makes substring throw.
        home();
        RecyclerView rows = Host.view(R.id.home_recyclerView_main);
        assertTrue(scrollHomeUntil(rows, cell));
        clickWholeText(rows, cell);
        assertTrue(Host.waitFor(() -> fragment() instanceof TeacherDetailFragment
                && shows(fragmentView(), cell.substring(0, cell.indexOf('('))) && shows(fragmentView(), "Memo")
                && fragmentView().findViewById(R.id.teacherDetail_button_favorite).isEnabled(), 10000));
    }

    private static void showAllOfRow(RecyclerView rows, String title) {
        // findWhole returns null when the title is absent, which fails here. The loop climbs to
        // the direct child of the RecyclerView so the show-all button found belongs to this row
        // and not another.
        View row = findWhole(rows, title);
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.home_button_showAll).performClick();
        Host.pump();
    }

    /** Whether the list on the screen holds the teacher (also below what is in view). */
    private static boolean listed(String name) {
        // Reads the adapter's items rather than the child views, so rows not laid out still count.
        // Items that are not teachers, such as headers, are skipped, and a missing list gives
        // false.
        ListView list = fragmentView().findViewById(R.id.listView);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Teacher && name.equals(((Teacher) list.getItemAtPosition(i)).getEnglishName())) {
                return true;
            }
        }
        return false;
    }

    private static Teacher firstTeacher() {
        // Returns the first Teacher in adapter order, skipping other kinds of items, or null when
        // there is none.
        ListView list = fragmentView().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Teacher) {
                return (Teacher) list.getItemAtPosition(i);
            }
        }
        return null;
    }

    /** A teacher on the favorites tab's list, or null. */
    private static Teacher favoriteTeacher(String name) {
        // Reads the list on the pager's first child view; a missing list gives null, as does a
        // name not found.
        ViewPager pages = favoritesView().findViewById(R.id.viewPager);
        ListView list = pages.getChildAt(0).findViewById(R.id.listView);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Teacher && name.equals(((Teacher) item).getEnglishName())) {
                return (Teacher) item;
            }
        }
        return null;
    }

    /** The list row that shows the text. */
    private static View rowOf(View root, String text) {
        // Climbs from the matched text until its parent is the list, so the view returned is the
        // whole row and its buttons can be found by id.
        View view = findWhole(root, text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static boolean contains(JSONArray array, int value) {
        // A null array counts as not containing the value.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    /** The row of the open saved-search list that shows this condition. */
    private static View savedRow(String condition) {
        // Pump lets the dialog's list lay out its rows before they are read. Rows match on text
        // containing the condition, and a missing one fails the test with its name.
        AdapterView<?> rows = Host.dialog().findViewById(R.id.favorite_edit_names_category_list);
        Host.pump();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.select_dialog_listview);
            if (text.getText().toString().contains(condition)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no saved search with " + condition);
    }

    /** Starts signed in as Hanako, who has seen the campaign popup already. */
    private void home() {
        // The wait covers the launch only; screens that load later are waited on by the tests
        // themselves.
        Host.launchSignedInCampaignSeen("hanako@example.com");
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity, 10000));
    }

    private void openSearchList() {
        RecyclerView rows = Host.view(R.id.home_recyclerView_main);
        // The "show all" of this feed row opens the search list filtered to English first-language
        // teachers, which holds Emily.
        assertTrue(scrollHomeUntil(rows, "Teachers whose first language is English"));
        showAllOfRow(rows, "Teachers whose first language is English");
        assertTrue(Host.waitFor(() -> fragment() instanceof TeacherListTopFragment && listed("Emily"), 10000));
    }

    private static boolean scrollHomeUntil(RecyclerView rows, String text) {
        // The item count is read on each pass, so rows the feed adds while scrolling are still
        // visited.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Scrolls one position at a time, because rows are only built once they come into
            // view.
            rows.scrollToPosition(i);
            final int row = i;
            // The first wait gets five seconds while the feed loads; each later row gets 1.5
            // seconds. Returns false once every row has been tried.
            if (Host.waitFor(() -> shows(rows, text), row == 0 ? 5000 : 1500)) {
                return true;
            }
        }
        return false;
    }

    private static com.alnotra.alnotra.Fragment.CustomFragment fragment() {
        // The cast fails if another activity, such as a popup, is on top.
        return ((MainActivity) Host.current()).getCurrentFragment();
    }

    /** Taps a button of the dialog on top once it shows. */
    private static void clickDialog(int id) {
        // Waits until a dialog is on top and holds that id, so a click is never sent to a dialog
        // that has not appeared yet.
        assertTrue(Host.waitFor(() -> Host.dialog() != null && Host.dialog().findViewById(id) != null, 10000));
        Host.click(id);
    }

    /** Turns a number picker of the dialog shown to the value, as a person's swipe does. */
    private static void pick(int id, int value) {
        NumberPicker picker = Host.dialog().findViewById(id);
        int old = picker.getValue();
        // setValue does not call the change listener, so it is called by hand with the old and new
        // values, as a swipe would.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Taps a view of the screen shown (the fragment on top). */
    private static void tap(int id) {
        View view = fragmentView().findViewById(id);
        // performClick returns false when the view has no click listener, so tapping a dead view
        // fails the test; pump then runs the work the click posted.
        assertTrue(view != null && view.performClick());
        Host.pump();
    }

    /** The favorites tab (tab 1). */
    private static View favoritesView() {
        // Returns null while the favorites tab has not been created yet.
        for (Fragment tab : ((MainActivity) Host.current()).getSupportFragmentManager().getFragments()) {
            if (tab instanceof FavoriteFragment) {
                return tab.getView();
            }
        }
        return null;
    }

    private static View fragmentView() {
        return fragment().getView();
    }

    private JSONObject user() {
        return mState.userByEmail("hanako@example.com");
    }

    /**
     * optJSONArray gives null when the user has no such key; contains accepts that null, but
     * length() on it throws.
     */
    private static JSONArray list(JSONObject user, String key) {
        return State.server(user).optJSONArray(key);
    }

    private static boolean shows(View root, String text) {
        // Matches a view whose whole text equals the given text, anywhere under root.
        return findWhole(root, text) != null;
    }

}
