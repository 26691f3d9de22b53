/*
 * Robolectric tests that drive the app's reservation screens against a stub server state and check
 * both what the screens show and what the state holds afterwards. Each test first seeds or edits
 * the shared `State` JSON, then starts the app signed in or signed out and walks the screens
 * through the private helpers at the end. Those helpers tap views, wait for the expected fragment
 * on top of `MainActivity`, and read rows, calendar cells and dialog buttons. Coin and reservation
 * checks read the same `State` the app talks to, so a change the app makes shows up there
 * directly.
 */
package com.alnotra.alnotra.Jobs;

import static com.alnotra.alnotra.Host.clickText;
import static com.alnotra.alnotra.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.CustomView.CustomBottomNavigation;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationCalendarFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationConfirmFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationFinishFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationSubstituteTeacherFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.AvatarDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherList.ReservationListFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookConfirmFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Host;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import alnotra.stub.ReservationsApi;
import alnotra.stub.State;

@RunWith(RobolectricTestRunner.class)
public class ReservationJobsTest {

    private static final String HANAKO = "hanako@example.com";
    private static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");

    /**
     * Server-side data for the current test, taken fresh from `Host.server()` before each test, so
     * edits made here are what the app reads over its API.
     */
    private State mState;

    @Before
    public void setUp() throws Exception {
        mState = Host.server().state();
        // Empties the campaigns list, so `home()` can count on no campaign popup covering the
        // screens.
        mState.data().put("campaigns", new JSONArray());
        // Hanako's device is set to her own time zone (Asia/Tokyo)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Must run after `setDefault` above, so the app rebuilds its time zone from the Tokyo
        // default rather than the one it held before.
        AlnoTraApplication.createTimeZoneFromDevice();
        // Granted up front, so the app finds these permissions already held when a screen checks
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void reserveASlotTakesItAndItsCoins() throws Exception {
        // 5000 coins is enough to pay for the lesson, so the confirmation offers a plain
        // reservation and not "Buy coins and reserve".
        hanako().put("coin", 5000);
        Intent insert = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        // Registers an activity for the calendar insert intent, so the finish screen's calendar
        // button has an app to send it to, and `Host.outsideIntents` records it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(insert, calendarApp());
        home();
        // Day 1 is tomorrow (day 0 is today), which matches `tomorrow("10:00:00")` checked below.
        confirmReservation("Emily(エミリー)", 1, R.id.resv_1000);
        assertTrue(Host.shows("Beginner campaign") && Host.shows("Your coins: 5000"));
        Host.click(R.id.reservation_confirm_button_ok);
        assertTrue(Host.waitFor(() -> top() instanceof ReservationFinishFragment, 5000));
        Host.settle(500);
        // 5000 coins minus the 1900 the lesson costs leaves 3100, both on the finish screen and on
        // the server.
        assertEquals("3100", text(R.id.reservation_finish_textView_coin));
        // The new reservation is expected to get id 2, after the seeded reservation 1.
        JSONObject reservation = mState.find("reservations", "reservation_id", 2);
        assertEquals(tomorrow("10:00:00"), reservation.getString("begin_at"));
        assertEquals(1, reservation.getInt("teachers_id"));
        assertEquals(1, reservation.getInt("connect_id"));
        assertEquals(3100, hanako().getInt("coin"));

        // add it to the device's calendar
        Host.click(R.id.reservation_finish_button_google_calendar);
        Intent event = Host.outsideIntents.get(Host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        // Turns the server's "yyyy-MM-dd HH:mm:ss" text into ISO form by replacing the space with
        // 'T', reads it as Tokyo local time, and compares its epoch milliseconds with the begin
        // time put into the calendar intent.
        assertEquals(LocalDateTime.parse(tomorrow("10:00:00").replace(' ', 'T')).atZone(JAPAN).toInstant().toEpochMilli(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // reserve again: the slot is now Hanako's and can't be taken again
        Host.click(R.id.reservation_finish_button_reserve_again);
        // The 10:00 cell that was just booked must have lost its click listener, while the 10:30
        // cell next to it still has one.
        assertTrue(Host.waitFor(() -> top() instanceof ReservationCalendarFragment && slot(1, R.id.resv_1000) != null
                && !slot(1, R.id.resv_1000).hasOnClickListeners() && slot(1, R.id.resv_1030).hasOnClickListeners(), 10000));
    }

    @Test
    public void aReservationNeedsTheCoinsAndTheCurrentPlan() throws Exception {
        home();
        confirmReservation("Emily(エミリー)", 1, R.id.resv_1000);
        // 120 coins: the lesson has to be paid
        assertTrue(Host.shows("Buy coins and reserve (¥1,900)"));
        Host.click(R.id.reservation_confirm_button_ok);
        assertTrue(Host.waitFor(() -> Host.shows("Reservation failed"), 5000));
        Host.dialog().dismiss();
        // Still a single reservation, the seeded one: the failed attempt created nothing and took
        // no coins.
        assertEquals(1, mState.list("reservations").length());
        assertEquals(120, hanako().getInt("coin"));

        // meanwhile the plan changed on another device and coins were bought
        hanako().put("account_status", 5).put("coin", 2000);
        Host.click(R.id.reservation_confirm_button_ok);
        // The server reports the account change, and the app shows "Account updated" instead of
        // booking.
        assertTrue(Host.waitFor(() -> Host.shows("Account updated"), 5000));
        button(DialogInterface.BUTTON_NEGATIVE);
        // OK fetches the account again
        assertTrue(Host.waitFor(() -> UserDataManager.getInstance().getUser().getAccountType() == User.AccountType.APP_PLAN, 5000));
        Host.click(R.id.reservation_confirm_button_ok);
        assertTrue(Host.waitFor(() -> top() instanceof ReservationFinishFragment, 5000));
        // 2000 coins minus the 1900-coin lesson leaves 100.
        assertEquals(100, hanako().getInt("coin"));
    }

    @Test
    public void upcomingReservationsAreListed() throws Exception {
        // Seeds an active reservation with teacher 6, the avatar, so the list shows a "Robo" row
        // next to James' seeded reservation.
        mState.list("reservations").put(new JSONObject().put("reservation_id", 2).put("users_id", 1).put("teachers_id", 6)
                .put("begin_at", tomorrow("19:00:00")).put("connect_id", 1).put("coin", 300).put("cancelled", false));
        reservationList();
        View row = row("James(ジェームズ)");
        assertTrue(find(row, "Business English") != null && find(row, "Phone calls") != null && find(row, "Reserved") != null);
        // The row is built from begin_at 19:00, yet the test expects it to show 20:00, so the
        // displayed time is not the stored text as written.
        assertTrue(((TextView) row.findViewById(R.id.teacherRow_text_lessonDate)).getText().toString().contains("20:00"));
        // the avatar's row opens the avatar's page
        row("Robo").findViewById(R.id.teacherRow_button_teacher).performClick();
        assertTrue(Host.waitFor(() -> top() instanceof AvatarDetailFragment && Host.shows("I am an avatar teacher."), 10000));
        // its heart and hide button act on the avatar (teacher 6), which a reservation keeps shown
        Host.settle(500);
        Host.click(R.id.characterDetail_button_favorite);
        // Favouriting adds the avatar's id 6 after 1 and 3, giving [1,3,6] on the server.
        assertTrue(Host.waitFor(() -> State.server(hanako()).optJSONArray("favorite_teachers").toString().equals("[1,3,6]"), 5000));
        Host.click(R.id.characterDetail_button_hidden);
        button(DialogInterface.BUTTON_POSITIVE);
        // Hiding fails with the app's own failure message, because the avatar has a reservation.
        assertTrue(Host.waitFor(() -> Host.shows(Host.current().getString(R.string.dialog_hidden_failed_message)), 5000));
        // The failed hide leaves hidden_teachers as it was, holding only 4.
        assertEquals("[4]", State.server(hanako()).optJSONArray("hidden_teachers").toString());
    }

    @Test
    public void theReservationListIsForSignedInPeople() {
        // Plain launch without signing in, so the reservation list button has to send the user to
        // the welcome screen.
        Host.launch();
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity, 10000));
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(2);
        Host.settle(500);
        Host.click(R.id.study_button_reservation_list);
        assertTrue(Host.waitFor(() -> Host.current() instanceof WelcomeActivity, 5000));
    }

    @Test
    public void cancelAReservationReturnsTheCoinsAndFreesTheSlot() throws Exception {
        reservationList();
        choose(row("James(ジェームズ)"), "Cancel reservation");
        assertTrue(Host.waitFor(() -> Host.shows("Cancel the lesson with James(ジェームズ)"), 5000));
        button(DialogInterface.BUTTON_POSITIVE);
        // The row disappearing together with "No reservations" shows that reservation 1 was
        // Hanako's only active booking.
        assertTrue(Host.waitFor(() -> row("James(ジェームズ)") == null && find(top().getView(), "No reservations") != null, 5000));
        assertTrue(mState.find("reservations", "reservation_id", 1).getBoolean("cancelled"));
        // The full 2500 coins paid for James' lesson come back on top of the 120 she started with.
        assertEquals(120 + 2500, hanako().getInt("coin"));

        // James' slot is open again
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(0);
        Host.settle(500);
        openTeacher("James(ジェームズ)");
        Host.click(R.id.teacherDetail_button_reservation);
        // James' cancellation rate is shown first
        assertTrue(Host.waitFor(() -> Host.view(R.id.proceed_reservation_button) != null, 5000));
        Host.click(R.id.proceed_reservation_button);
        // Day 2 at 20:00, the cancelled lesson's slot, is clickable again.
        assertTrue(Host.waitFor(() -> top() instanceof ReservationCalendarFragment && slot(2, R.id.resv_2000) != null
                && slot(2, R.id.resv_2000).hasOnClickListeners(), 10000));
    }

    @Test
    public void aFourthCancellationInADayIsRefused() throws Exception {
        // Same "yyyy-MM-dd HH:mm:ss" form the server uses, in Tokyo time, so the three seeded
        // cancellations count as made today.
        String now = LocalDateTime.now(JAPAN).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Three user cancellations seeded with ids 10 to 12, so cancelling reservation 1 would be
        // the fourth of the day.
        for (int i = 0; i < 3; i++) {
            mState.list("reservations").put(new JSONObject().put("reservation_id", 10 + i).put("users_id", 1).put("teachers_id", 3)
                    .put("begin_at", tomorrow("09:00:00")).put("connect_id", 1).put("coin", 0)
                    .put("cancelled", true).put("cancelled_by", "user").put("cancelled_at", now));
        }
        reservationList();
        choose(row("James(ジェームズ)"), "Cancel reservation");
        assertTrue(Host.waitFor(() -> Host.shows("Cancel the lesson with James(ジェームズ)"), 5000));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> Host.shows("Too late to cancel"), 5000));
        // The refused cancel leaves reservation 1 active and the 120 coins untouched.
        assertFalse(mState.find("reservations", "reservation_id", 1).getBoolean("cancelled"));
        assertEquals(120, hanako().getInt("coin"));
    }

    @Test
    public void changeTheTextbookOfAReservation() throws Exception {
        reservationList();
        choose(row("James(ジェームズ)"), "Change textbook");
        chooseTextbook("Business English", "Meetings");
        Host.click(R.id.button_decide);
        assertTrue(Host.waitFor(() -> row("James(ジェームズ)") != null && find(row("James(ジェームズ)"), "Meetings") != null, 5000));
        // Choosing "Meetings" switches the reservation's connect_id from 12 to 13.
        assertEquals(13, mState.find("reservations", "reservation_id", 1).getInt("connect_id"));
    }

    @Test
    public void aReservationCannotBeChangedToCallan() throws Exception {
        reservationList();
        choose(row("James(ジェームズ)"), "Change textbook");
        chooseTextbook("Callan Method", "Level check");
        Host.click(R.id.button_decide);
        // Fixed wait instead of `waitFor`: the test checks that nothing happens, so it has no
        // condition to wait on.
        Host.settle(1500);
        assertTrue(top() instanceof TextBookConfirmFragment);
        assertTrue(Host.view(R.id.button_decide).isEnabled());
        // The reservation keeps connect_id 12, and the confirm screen stays open with its button
        // still enabled.
        assertEquals(12, mState.find("reservations", "reservation_id", 1).getInt("connect_id"));
    }

    @Test
    public void turnOffTheSubstituteTeacherOfAReservation() throws Exception {
        reservationList();
        choose(row("James(ジェームズ)"), "Substitute teacher");
        assertTrue(Host.waitFor(() -> top() instanceof ReservationSubstituteTeacherFragment, 5000));
        Host.settle(500);
        SwitchCompat allowed = Host.view(R.id.reservation_switch_substitute);
        // The switch starts on, so the single click turns substitutes off.
        assertTrue(allowed.isChecked());
        allowed.performClick();
        Host.click(R.id.reservation_substitute_button_next);
        // Waits until the server record's substitute_teacher_flg reads 0.
        assertTrue(Host.waitFor(() -> mState.find("reservations", "reservation_id", 1).optInt("substitute_teacher_flg") == 0, 5000));
        assertTrue(Host.waitFor(() -> top() instanceof ReservationListFragment, 5000));
    }

    @Test
    public void aTeachersCancellationIsToldOnceWithTheCoinsReturned() throws Exception {
        // Marks reservation 1 as cancelled by the teacher, and the dialog below shows 100 apology
        // coins.
        ReservationsApi.teacherCancels(mState, 1, 100);
        home();
        assertTrue(Host.waitFor(() -> Host.shows("Your lesson was cancelled"), 10000));
        assertTrue(Host.shows("Teacher: James") && Host.shows("Returned coins: 2500") && Host.shows("Apology coins: 100"));
        button(DialogInterface.BUTTON_POSITIVE);
        // 120 + 2500 returned + 100 apology = 2720 coins after the notice is confirmed.
        assertEquals(120 + 2500 + 100, hanako().getInt("coin"));
        // The notice is flagged as notified, which keeps it from being shown again.
        assertTrue(mState.find("reservations", "reservation_id", 1).getJSONObject("notice").getBoolean("notified"));
    }

    @Test
    public void cancelALessonTakenOverByASubstitute() throws Exception {
        ReservationsApi.substituteTakesOver(mState, 1, 3);
        home();
        assertTrue(Host.waitFor(() -> Host.shows("Teacher: James → Yuki"), 10000));
        // The negative button takes the user to the cancellation prompt for the substituted
        // lesson.
        button(DialogInterface.BUTTON_NEGATIVE);
        // the reservation list opens on the Study tab and asks to cancel that lesson
        assertTrue(Host.waitFor(() -> top() instanceof ReservationListFragment && Host.shows("Cancel this lesson with the substitute teacher?"), 10000));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> mState.find("reservations", "reservation_id", 1).optBoolean("cancelled"), 5000));
        // Cancelling here gives back the full 2500 coins, the same as an ordinary cancel.
        assertEquals(120 + 2500, hanako().getInt("coin"));
    }

    @Test
    public void theLessonStartingNowIsAnnounced() throws Exception {
        // Seconds set to 00 and one minute back, so the lesson has begun within the last minute
        // and counts as starting now.
        String begin = LocalDateTime.now(JAPAN).minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:00"));
        mState.list("reservations").put(new JSONObject().put("reservation_id", 2).put("users_id", 1).put("teachers_id", 1)
                .put("begin_at", begin).put("connect_id", 1).put("coin", 1900).put("cancelled", false));
        home();
        assertTrue(Host.waitFor(() -> Host.shows("Your lesson is starting") && Host.shows("Emily(エミリー)"), 10000));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> top() instanceof TeacherDetailFragment, 5000));
        // The opened detail page belongs to teachers_id 1, the teacher in the seeded reservation.
        assertEquals(1, top().getArguments().getInt("teacher_id"));
    }

    @Test
    public void theAvatarsLessonStartingNowOpensItsPage() throws Exception {
        String begin = LocalDateTime.now(JAPAN).minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:00"));
        mState.list("reservations").put(new JSONObject().put("reservation_id", 2).put("users_id", 1).put("teachers_id", 6)
                .put("begin_at", begin).put("connect_id", 1).put("coin", 300).put("cancelled", false));
        home();
        assertTrue(Host.waitFor(() -> Host.shows("Your lesson is starting") && Host.shows("Robo"), 10000));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> top() instanceof AvatarDetailFragment && Host.shows("I am an avatar teacher."), 10000));
    }

    // ---- helpers: what a person does on these screens ----

    private JSONObject hanako() {
        // The live user record in the stub state, so writing to it here changes what the server
        // answers.
        return mState.userByEmail(HANAKO);
    }

    /** Tomorrow (JST) at the time, as the server writes it. */
    private static String tomorrow(String time) {
        // `LocalDate` prints as yyyy-MM-dd, so `tomorrow("10:00:00")` gives tomorrow's Tokyo date,
        // a space, then "10:00:00".
        return LocalDate.now(JAPAN).plusDays(1) + " " + time;
    }

    /** An app on the device that adds calendar events. */
    private static ResolveInfo calendarApp() {
        // An activity entry with only a package and class name, enough to make the insert intent
        // resolvable.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.calendar";
        info.activityInfo.name = "com.example.calendar.EditEvent";
        return info;
    }

    /** Teacher detail → Reserve → the slot (day 0 today) → a textbook (Daily Conversation, Greetings) → the confirmation. */
    private static void confirmReservation(String teacher, int day, int cell) {
        // Fails through `openTeacher`'s assertion if the teacher never appears on Home.
        openTeacher(teacher);
        Host.click(R.id.teacherDetail_button_reservation);
        // The cell needs to be both present and clickable, since booked or unavailable slots have
        // no click listener.
        assertTrue(Host.waitFor(() -> top() instanceof ReservationCalendarFragment && slot(day, cell) != null && slot(day, cell).hasOnClickListeners(), 10000));
        slot(day, cell).performClick();
        Host.pump();
        // the confirmation asks for the textbook first
        chooseTextbook("Daily Conversation", "Greetings");
        Host.click(R.id.button_decide);
        // Waiting for the OK button's listener ensures the confirm screen has finished loading
        // before a test taps it.
        assertTrue(Host.waitFor(() -> top() instanceof ReservationConfirmFragment && Host.view(R.id.reservation_confirm_button_ok).hasOnClickListeners(), 5000));
    }

    private static void chooseTextbook(String category, String title) {
        // The category list fills in asynchronously, so the category is only tapped once its row
        // is there.
        assertTrue(Host.waitFor(() -> top() instanceof TextBookSelectFragment && hasItem(R.id.textSelect_listView_category, category), 5000));
        clickItem(R.id.textSelect_listView_category, category);
        // Gives the textbook list time to load the chosen category's titles.
        Host.settle(500);
        clickItem(R.id.textSelect_listView_textbook, title);
        assertTrue(Host.waitFor(() -> top() instanceof TextBookConfirmFragment, 3000));
    }

    /** Hanako starts the app signed in (no campaign popup today). */
    private static void home() {
        // Signs Hanako in by email and starts the app.
        Host.launchSignedIn(HANAKO);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity, 10000));
        Host.settle(500);
    }

    /** Study → Reservations. */
    private static void reservationList() {
        home();
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(2);
        Host.settle(500);
        Host.click(R.id.study_button_reservation_list);
        // Also waits for James' row, so every test built on this helper relies on his seeded
        // reservation being listed.
        assertTrue(Host.waitFor(() -> top() instanceof ReservationListFragment && row("James(ジェームズ)") != null, 10000));
    }

    /** The list row of the teacher's reservation, or null. */
    private static View row(String teacher) {
        AdapterView<?> list = top().getView().findViewById(R.id.listView);
        // Stops at once when the list view is missing, which lets `waitFor` conditions call this
        // before the fragment has built its list.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter with no recycled view, so rows that are off screen
            // can be found too.
            View row = list.getAdapter().getView(i, null, list);
            // Only rows carrying the change-and-cancel button count, so any other row that shows
            // the same name is skipped.
            if (row.findViewById(R.id.teacherRow_button_change_and_cancel) != null && find(row, teacher) != null) {
                return row;
            }
        }
        return null;
    }

    /** The row's "change or cancel" button, then the action. */
    private static void choose(View row, String action) {
        row.findViewById(R.id.teacherRow_button_change_and_cancel).performClick();
        Host.pump();
        // The options dialog has to be an AppCompat `AlertDialog`; any other dialog type throws
        // `ClassCastException` here.
        android.widget.ListView items = ((androidx.appcompat.app.AlertDialog) Host.dialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Compares the string form of each item with the action label exactly.
            if (action.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getChildAt(i), i, i);
                Host.pump();
                return;
            }
        }
        // Fails the test when the menu has no such action.
        throw new AssertionError("no action " + action);
    }

    /** Taps the button of the dialog on top, once it has settled. */
    private static void button(int which) {
        Host.settle(500);
        android.app.Dialog dialog = Host.dialog();
        // Handles AppCompat and framework alert dialogs alike; any other dialog type throws
        // `ClassCastException` in the cast.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        Host.pump();
    }

    private static String text(int id) {
        return ((TextView) Host.view(id)).getText().toString();
    }

    /** Taps the teacher on Home. */
    private static void openTeacher(String name) {
        RecyclerView rows = Host.view(R.id.home_recyclerView_main);
        // Scrolls one position at a time until the name is rendered, waiting up to 1.5 s per step;
        // the loop ends once the name is found or the items run out.
        for (int i = 0; i < rows.getAdapter().getItemCount() && find(rows, name) == null; i++) {
            rows.scrollToPosition(i);
            Host.waitFor(() -> find(rows, name) != null, 1500);
        }
        clickText(rows, name);
        // Also waits for the reserve button, which the callers tap next.
        assertTrue(Host.waitFor(() -> top() instanceof TeacherDetailFragment && Host.view(R.id.teacherDetail_button_reservation) != null, 10000));
        Host.settle(1000);
    }

    /** The calendar cell of the day (0 today) and half hour. */
    private static TextView slot(int day, int cell) {
        ViewGroup days = top().getView().findViewById(R.id.layout_reservations);
        // Returns null while the calendar is missing or has fewer days than asked, so callers can
        // poll it inside `waitFor`.
        return days == null || days.getChildCount() <= day ? null : days.getChildAt(day).findViewById(cell);
    }

    private static CustomFragment top() {
        // Assumes the current activity is `MainActivity`; on any other activity the cast throws.
        return ((MainActivity) Host.current()).getCurrentFragment();
    }

    private static boolean hasItem(int listId, String text) {
        // Looks up the list in the top fragment's view and passes it to `Host.hasRow`.
        return Host.hasRow(top().getView().findViewById(listId), text);
    }

    private static void clickItem(int listId, String text) {
        // Taps the row whose text matches, in the named list of the top fragment.
        Host.clickRow(top().getView().findViewById(listId), text);
    }
}
