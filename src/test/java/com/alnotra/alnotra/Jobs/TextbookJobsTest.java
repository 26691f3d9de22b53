/*
 * Drives the Study tab end to end under Robolectric against a stub server, then checks both what
 * the screens show and what the server's state recorded. Each test gets to its screen through
 * studyTab, or through openTextbook or openMessage, which begin with it, then moves on with Host
 * clicks, types and waits and reads the current screen through top(). The State taken in setUp is
 * edited before a step to set up a case and read afterwards to confirm that the app's requests
 * reached the server. List contents are compared as text: rows() renders adapter rows and flattens
 * their TextViews into one string for the assertions to search.
 */
package com.alnotra.alnotra.Jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.Popup.TextInputPopupActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.CustomView.CustomBottomNavigation;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Dialog.ProgressDialog;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Study.ChatLogFragment;
import com.alnotra.alnotra.Fragment.Study.LessonGoalSettingsFragment;
import com.alnotra.alnotra.Fragment.Study.MessageDetailFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookConfirmFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Host;
import com.alnotra.alnotra.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import alnotra.stub.State;
import alnotra.stub.StubServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Textbooks and the study records, from the Study tab. */
@RunWith(RobolectricTestRunner.class)
public class TextbookJobsTest {

    /**
     * The test user's email, used to sign in and to look up that user's record in the stub state.
     */
    private static final String HANAKO = "hanako@example.com";
    /**
     * Passed as the time limit to Host.waitFor in every test.
     */
    private static final long WAIT = 10000;
    /**
     * The stub server from Host; its baseUrl is used to build the store pages fetched by hand.
     */
    private StubServer mServer;
    /**
     * The server's shared state: tests edit it to set up a case and read it to check what requests
     * changed.
     */
    private State mState;

    /**
     * Runs before each test, so every test begins with an empty campaign list, the Tokyo zone and
     * the granted permissions.
     */
    @Before
    public void setUp() throws Exception {
        mServer = Host.server();
        mState = mServer.state();
        // Empties the server's campaign list before any screen asks for it.
        mState.data().put("campaigns", new JSONArray());
        // the person's device is set to their own time zone (Hanako's: Asia/Tokyo)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Runs after setDefault so the application derives its zone from the zone just set.
        AlnoTraApplication.createTimeZoneFromDevice();
        // Camera, audio and settings permissions are granted up front, so screens that check them
        // find them already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void chooseTheNextLessonsTextbook() {
        // The helper ends with the textbook's page loaded in the confirm screen.
        openTextbook("Daily Conversation", "Shopping");
        WebView page = Host.view(R.id.webView);
        // Robolectric's web view records the requested URL rather than rendering it, so the test
        // checks the page path in that URL.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/mobapp/textbook/page/4"));

        Host.click(R.id.button_decide);
        assertTrue(Host.waitFor(() -> "Shopping".contentEquals(((TextView) Host.view(R.id.study_textView_textbook_next)).getText()), WAIT));
        // The server's textbook record stores the number of the chosen page, 4, matching the
        // loaded page path.
        assertEquals(4, textbooks().optInt("preselection"));
    }

    @Test
    public void aWithdrawnTextbookCannotBeChosen() throws Exception {
        openTextbook("Daily Conversation", "Shopping");
        // The textbook list is reached in the server state by path: the first group, its second
        // category, then its textbooks.
        JSONArray books = mState.list("textbook_categories").getJSONObject(0).getJSONArray("categories").getJSONObject(1).getJSONArray("textbooks");
        // Removing the first textbook after its page has opened means the decide request refers to
        // a textbook the server no longer lists.
        books.remove(0);

        Host.click(R.id.button_decide);
        assertTrue(Host.waitFor(() -> Host.shows("A network error occurred"), WAIT));
        // The server keeps a preselection of 2 rather than 4, so the failed choice changed
        // nothing.
        assertEquals(2, textbooks().optInt("preselection"));
    }

    @Test
    public void favoriteATextbookAndListTheFavorites() {
        openTextbook("Grammar", "Present perfect");
        Host.click(R.id.actionBar_image_menu);
        assertTrue(Host.shows("Add to favorites"));
        Host.click(R.id.dialog_textbook_favorite);
        // Waits for the server's favorites array to hold the value 10; contains treats a missing
        // array as not found.
        assertTrue(Host.waitFor(() -> contains(textbooks().optJSONArray("favorites"), 10), WAIT));

        // The first back press returns from the textbook page to the selection screen.
        top().getView().findViewById(R.id.actionBar_button_back).performClick();
        assertTrue(Host.waitFor(() -> top() instanceof TextBookSelectFragment, WAIT));
        top().getView().findViewById(R.id.actionBar_button_back).performClick();
        // The second back press leaves the chosen category; waiting for no open dialog keeps the
        // filter tap from landing behind one.
        assertTrue(Host.waitFor(() -> !((TextBookSelectFragment) top()).isSelectedCategory() && Host.dialog() == null, WAIT));
        Host.click(R.id.textbook_button_filter);
        ((ViewGroup) Host.view(R.id.searchOption_layout_category)).getChildAt(2).performClick();
        Host.settle(1000);
        Host.click(R.id.searchOption_button_search);
        Host.settle(500);
        String favorites = rows(R.id.textSelect_listView_category);
        // The failure message is the list text itself, so a mismatch shows what was listed.
        assertTrue(favorites, favorites.contains("Grammar") && favorites.contains("Daily Conversation") && !favorites.contains("First Steps"));
    }

    @Test
    public void reportATextbookProblem() throws Exception {
        openTextbook("Daily Conversation", "Greetings");
        Host.click(R.id.actionBar_image_menu);
        Host.click(R.id.dialog_textbook_report);
        assertFalse(Host.view(R.id.report_button).isEnabled());

        Host.type(R.id.textbook_edit_textview, "The audio of line 3 does not play.");
        Host.click(R.id.report_button);
        assertTrue(Host.waitFor(() -> Host.view(R.id.textbook_thanks_report_close_button) != null, WAIT));
        JSONObject report = mState.list("textbook_reports").getJSONObject(0);
        assertEquals(1, report.getInt("connect_id"));
        assertEquals("The audio of line 3 does not play.", report.getString("content"));
    }

    @Test
    public void buyATextbookInTheStore() throws Exception {
        studyTab(HANAKO);
        Host.click(R.id.study_button_textbook_buy);
        WebView store = Host.view(R.id.webView);
        String url = shadowOf(store).getLastLoadedUrl();
        // The store URL must carry the signed-in user's token, token-hanako.
        assertTrue(url, url.contains("/mobapp/store?") && url.contains("token=token-hanako"));

        // the person buys on the page: it ends on the completion page, whose link opens the textbook
        String complete = fetch(mServer.baseUrl() + "/mobapp/store/complete?item_id=1&token=token-hanako");
        // Reading the page is enough to record the order on the server, and the first order holds
        // item 1.
        assertEquals(1, State.server(mState.userByEmail(HANAKO)).getJSONArray("textbook_orders").getJSONObject(0).getInt("item_id"));
        assertTrue(complete.contains("/mobapp/close?category_id=1"));
        // Reporting the close URL to the web view's own client stands in for the page navigating
        // there, which makes the app leave the store.
        shadowOf(store).getWebViewClient().onPageStarted(store, mServer.baseUrl() + "/mobapp/close?category_id=1", null);
        // The app is expected to switch to the textbook selection screen with Daily Conversation
        // listed.
        assertTrue(Host.waitFor(() -> top() instanceof TextBookSelectFragment && rows(R.id.textSelect_listView_category).contains("Daily Conversation"), WAIT));
    }

    @Test
    public void aComplimentaryUserIsAskedToChangePlanBeforeTheStore() throws Exception {
        // With this account status value set, tapping buy must show the change-plan dialog instead
        // of opening the store.
        mState.userByEmail(HANAKO).put("account_status", 12);
        studyTab(HANAKO);
        Host.click(R.id.study_button_textbook_buy);
        assertTrue(Host.shows(Host.current().getString(R.string.dialog_require_change_plan_message_purchase)));
        // The store page must not have opened behind the dialog.
        assertFalse(top() instanceof WebFragment);
    }

    @Test
    public void lessonHistoryByMonth() {
        studyTab(HANAKO);
        Host.click(R.id.study_button_lesson_history);
        // The first month shown is May 2024 with two lessons; the wait also requires the rows to
        // be rendered.
        assertTrue(Host.waitFor(() -> Host.shows("May 2024 (2 lessons)") && rows(R.id.listView).contains("Greetings"), WAIT));
        String may = rows(R.id.listView);
        assertTrue(may, may.contains("Emily") && may.contains("James") && may.contains("Greetings") && !may.contains("Yuki"));

        Spinner months = top().getView().findViewById(R.id.lessonHistory_spinner_date);
        // Moving the spinner alone is not relied on: the listener is called by hand with position
        // 1 so the second month is loaded now.
        months.setSelection(1);
        months.getOnItemSelectedListener().onItemSelected(months, null, 1, 1);
        assertTrue(Host.waitFor(() -> rows(R.id.listView).contains("Past continuous"), WAIT));
        // After the switch the rows hold only that month's lessons: Yuki's lesson appears and the
        // Greetings lesson does not.
        assertTrue(rows(R.id.listView).contains("Yuki") && !rows(R.id.listView).contains("Greetings"));
        clickItem(R.id.listView, "Past continuous");
        // Tapping a past lesson opens its textbook page in the same confirm screen used for
        // choosing textbooks.
        assertTrue(top() instanceof TextBookConfirmFragment);
        assertTrue(shadowOf((WebView) Host.view(R.id.webView)).getLastLoadedUrl().contains("/mobapp/textbook/page/11"));
    }

    @Test
    public void readTheChatLogOfAPastLesson() {
        studyTab(HANAKO);
        Host.click(R.id.study_button_chat_log);
        assertTrue(Host.waitFor(() -> Host.shows("Please repeat: How have you been?"), WAIT));
        clickItem(R.id.listView, "Emily");
        assertTrue(Host.waitFor(() -> top() instanceof ChatLogFragment && Host.shows("Hello! Let's start with greetings."), WAIT));
        String chat = rows(R.id.listView);
        // Only the chosen lesson's log is shown, so a line from a different lesson must be absent.
        assertTrue(chat, chat.contains("Nice to meet you.") && !chat.contains("I work at a bank."));
    }

    @Test
    public void readATeacherMessage() throws Exception {
        // Adds a second translatable part, keyed message_10, to the first lesson's message before
        // the app fetches it.
        lesson(101).optJSONObject("message").put("message_10", "Hello");
        openMessage();
        // Opening the message is expected to mark it read on the server.
        assertTrue(Host.waitFor(() -> lesson(101).optBoolean("message_read"), WAIT));

        // The row showing the translate label is tapped, translating the part already in the
        // message.
        clickItem(R.id.listView, Host.current().getString(R.string.common_translate));
        // rows() searches the list that shows the message greeting, so text from another list
        // cannot satisfy the check.
        assertTrue(Host.waitFor(() -> rows(R.id.listView, "Great job today").contains("「right」のRに気をつけましょう。"), WAIT));
        // opened again, the message's other translatable part gets its own translation
        openMessage();
        // Translates the added Hello part by tapping the button in the row that shows it.
        translate("Hello");
        assertTrue(Host.waitFor(() -> rows(R.id.listView, "Great job today").contains("こんにちは"), WAIT));
    }

    @Test
    public void messagesOpenedFromTheLessonHistoryEachShowTheirOwnTranslation() throws Exception {
        // Gives the second lesson its own translatable part so the two messages can be told apart.
        lesson(102).optJSONObject("message").put("message_4", "Great Callan lesson.");
        studyTab(HANAKO);
        Host.click(R.id.study_button_lesson_history);
        // The history row is found by its lesson number text and its message button is tapped.
        openHistoryMessage("240520-101");
        translate("Watch the R");
        assertTrue(Host.waitFor(() -> rows(R.id.listView, "Great job today").contains("「right」のRに気をつけましょう。"), WAIT));
        // Goes back to the history list before opening the second lesson's message.
        top().getView().findViewById(R.id.actionBar_button_back).performClick();
        openHistoryMessage("240510-102");
        translate("Great Callan lesson.");
        // The second message must show its own translation, not the one shown for the first
        // message.
        assertTrue(Host.waitFor(() -> rows(R.id.listView, "Thank you for the lesson").contains("素晴らしいカランのレッスンです。"), WAIT));
    }

    @Test
    public void deleteAMessageAndMarkTheRestRead() throws Exception {
        // Marks the second lesson's message unread so the mark-all-read step has something to
        // change.
        lesson(102).put("message_read", false);
        studyTab(HANAKO);
        Host.click(R.id.study_button_teacher_message);
        assertTrue(Host.waitFor(() -> Host.shows("Introducing yourself"), WAIT));
        AdapterView<?> list = top().getView().findViewById(R.id.listView);
        // Calls the list's long-click listener directly for the first row, which opens the popup
        // with the delete action.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The popup's content view is tapped as its delete action.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        assertTrue(Host.waitFor(() -> !Host.shows("Greetings"), WAIT));
        // Deleting hides the message on the server rather than removing the lesson.
        assertTrue(lesson(101).optBoolean("message_hidden"));

        Host.click(R.id.message_button_all_read);
        ((androidx.appcompat.app.AlertDialog) Host.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> lesson(102).optBoolean("message_read"), WAIT));
    }

    @Test
    public void writeAMemoAndSearchIt() {
        studyTab(HANAKO);
        Host.click(R.id.study_button_memo);
        // The create button stays disabled until text has been entered.
        assertFalse(Host.view(R.id.memo_button_create).isEnabled());
        Host.click(R.id.memo_editText_new);
        // Tapping the new memo field opens a separate text input activity.
        assertTrue(Host.current() instanceof TextInputPopupActivity);
        Host.type(R.id.textInput_editText_main, "Review the past tense");
        Host.click(R.id.button_done);
        // The wait requires both the return to MainActivity and the text reaching the create
        // button's state, which enables it.
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity && Host.view(R.id.memo_button_create).isEnabled(), WAIT));
        Host.click(R.id.memo_button_create);
        assertTrue(Host.waitFor(() -> Host.shows("Review the past tense"), WAIT));

        EditText search = Host.view(R.id.memo_edit_search_keyword);
        search.setText("past");
        // The search runs on the keyboard's search action, not on each typed character.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A memo without the keyword must drop out of the results.
        assertTrue(Host.waitFor(() -> Host.shows("Review the past tense") && !Host.shows("Practice the R sound."), WAIT));
    }

    @Test
    public void addEditAndDeleteWords() throws Exception {
        studyTab(HANAKO);
        Host.click(R.id.study_button_word_list);
        assertTrue(Host.waitFor(() -> Host.shows("greeting"), WAIT));
        Host.click(R.id.memo_button_add);
        Host.type(R.id.dialog_editText_word, "weather");
        Host.type(R.id.dialog_editText_meaning, "天気");
        Host.click(R.id.dialog_button_ok);
        assertTrue(Host.waitFor(() -> Host.shows("weather") && Host.shows("天気"), WAIT));
        // The new word is the third entry, index 2, after the user's two existing words.
        assertEquals("weather", words().getJSONObject(2).getString("words"));

        clickItem(R.id.listView, "weather");
        Host.click(R.id.wordbook_button_edit);
        Host.type(R.id.dialog_editText_meaning, "天候");
        Host.click(R.id.dialog_button_ok);
        assertTrue(Host.waitFor(() -> Host.shows("天候"), WAIT));
        // Editing updates the same entry in place rather than adding one.
        assertEquals("天候", words().getJSONObject(2).getString("meaning"));

        clickItem(R.id.listView, "greeting");
        Host.click(R.id.wordbook_button_delete);
        ((androidx.appcompat.app.AlertDialog) Host.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> !Host.shows("greeting"), WAIT));
        // Deleting greeting brings the count back from three to two.
        assertEquals(2, words().length());
    }

    @Test
    public void aWordMustBeFilledAndNewToTheWordbook() throws Exception {
        studyTab(HANAKO);
        Host.click(R.id.study_button_word_list);
        assertTrue(Host.waitFor(() -> Host.shows("greeting"), WAIT));
        Host.click(R.id.memo_button_add);
        Host.type(R.id.dialog_editText_word, "greeting");
        Host.click(R.id.dialog_button_ok);
        // A word with an empty meaning is refused in the dialog with a field error, before any
        // request.
        assertTrue(((EditText) Host.view(R.id.dialog_editText_meaning)).getError() != null);

        Host.type(R.id.dialog_editText_meaning, "あいさつ");
        Host.click(R.id.dialog_button_ok);
        // A word already in the wordbook is refused with a message, and the server still holds two
        // words.
        assertTrue(Host.waitFor(() -> Host.shows("already"), WAIT));
        assertEquals(2, words().length());
    }

    @Test
    public void lessonProgressAndTheDailyGoal() throws Exception {
        // a lesson taken today
        String now = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(ZonedDateTime.now(ZoneId.of("Asia/Tokyo")));
        // Copies the first lesson as a new lesson 104 dated now in Tokyo time, so it falls on
        // today.
        mState.list("past_lessons").put(new JSONObject(lesson(101).toString()).put("lesson_id", 104).put("datetime", now).put("connect_id", 3));
        studyTab(HANAKO);
        Host.click(R.id.study_button_lesson_progress);
        // Waits for the chart's center text to read 25 and the screen to have its lessons label.
        assertTrue(Host.waitFor(() -> Host.shows("lessons") && "25".contentEquals(((TextView) Host.view(R.id.lesson_progress_chart_center_text_minutes)).getText()), WAIT));
        assertEquals("4", ((TextView) Host.view(R.id.lesson_progress_lesson_count)).getText().toString());
        // 3 of the 5 Daily Conversation textbooks, 1 of the 2 Grammar ones; the excluded list's header
        String progress = rows(R.id.listView);
        // texts() returns a List, and appending it gives its toString form, so each row reads like
        // "[Grammar, ..., 50]".
        assertTrue(progress, progress.contains("[Daily Conversation, ") && progress.contains(", 60]")
                && progress.contains("[Grammar, 2024-04-15, 50]") && !progress.contains("%1$s"));

        Host.click(R.id.lesson_progress_goal_set_button);
        assertTrue(top() instanceof LessonGoalSettingsFragment);
        Host.settle(1000); // the screen has come in
        Host.click(R.id.lesson_goal_25min_button);
        Host.click(R.id.lesson_goal_confirm_button);
        assertTrue(Host.waitFor(() -> !(top() instanceof LessonGoalSettingsFragment), WAIT));
        // The 25-minute choice is stored as 1500, which is 25 × 60.
        assertEquals(1500, State.server(mState.userByEmail(HANAKO)).getJSONObject("lesson_goal").getInt("time"));
        // The weekly goal figure is checked after returning to the progress screen.
        assertTrue(Host.waitFor(() -> "55".contentEquals(((TextView) Host.view(R.id.lesson_progress_weekly_goal_minutes)).getText()), WAIT));
    }

    // ---- helpers ----

    /** Signs in, closes what the start shows on top (its prompts) and opens the Study tab. */
    private static void studyTab(String email) {
        Host.launchSignedIn(email);
        // The condition always returns false, so the wait runs its full 3000 limit and each check
        // closes whatever prompt is showing.
        Host.waitFor(() -> {
            if (Host.current() instanceof CampaignDialogActivity) {
                Host.click(R.id.share_button_close);
            }
            Dialog dialog = Host.dialog();
            // Progress dialogs are left alone; any other dialog is dismissed.
            if (dialog != null && !(dialog instanceof ProgressDialog)) {
                dialog.dismiss();
            }
            return false;
        }, 3000);
        ((CustomBottomNavigation) Host.view(R.id.main_bottomNavigation_mobile)).setCurrentItem(2);
        Host.settle(500);
    }

    /** Study → Messages from teachers → the "Greetings" lesson: its message. */
    private static void openMessage() {
        studyTab(HANAKO);
        Host.click(R.id.study_button_teacher_message);
        // Waits for the message list to show the Greetings lesson before tapping it.
        assertTrue(Host.waitFor(() -> Host.shows("Greetings"), WAIT));
        clickItem(R.id.listView, "Greetings");
        assertTrue(Host.waitFor(() -> Host.shows("Great job today, Hanako!"), WAIT));
    }

    /** On the lesson history, the message of the lesson with this number. */
    private static void openHistoryMessage(String lessonNumber) {
        // Waits until some list on the top screen has a row with this number, then takes that
        // list.
        assertTrue(Host.waitFor(() -> list(R.id.listView, lessonNumber) != null, WAIT));
        AdapterView<?> list = list(R.id.listView, lessonNumber);
        // Each row is rebuilt from the adapter, so rows not on screen are checked too; every
        // matching row gets its message button tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Host.find(row, lessonNumber) != null) {
                row.findViewById(R.id.history_text_message).performClick();
            }
        }
        // Passes only when the message detail screen has opened.
        assertTrue(Host.waitFor(() -> top() instanceof MessageDetailFragment, WAIT));
    }

    /** Taps the translate button of the message part that shows the text. */
    private static void translate(String text) {
        // Uses the list that holds a row with the text; if none does, list() returns null and
        // getAdapter fails.
        AdapterView<?> list = list(R.id.listView, text);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Host.find(row, text) != null) {
                // Taps the translate button of every row whose views show the text.
                row.findViewById(R.id.message_item_button_translate).performClick();
            }
        }
        // Host.pump runs after the taps, before the caller waits for the translation.
        Host.pump();
    }

    /** Study → Choose a textbook → the category → the textbook: its page. */
    private static void openTextbook(String category, String title) {
        studyTab(HANAKO);
        Host.click(R.id.study_button_textbook_show);
        assertTrue(Host.waitFor(() -> top() instanceof TextBookSelectFragment && Host.shows("First Steps"), WAIT));
        clickItem(R.id.textSelect_listView_category, category);
        Host.settle(500);
        clickItem(R.id.textSelect_listView_textbook, title);
        assertTrue(Host.waitFor(() -> top() instanceof TextBookConfirmFragment, WAIT));
        Host.settle(1000); // the page has come in
    }

    private static CustomFragment top() {
        // Fails with a cast error if an activity other than MainActivity is current, such as the
        // text input popup.
        return ((MainActivity) Host.current()).getCurrentFragment();
    }

    /** The list with this id on the top screen that has a row showing the text. */
    private static AdapterView<?> list(int id, String text) {
        // Several views on one screen can share an id, so all of them are gathered and tried in
        // order.
        List<View> views = new ArrayList<>();
        collect(top().getView(), id, views);
        for (View view : views) {
            // A sticky-header list is unwrapped to its inner list, which carries the adapter.
            AdapterView<?> list = view instanceof StickyListHeadersListView ? ((StickyListHeadersListView) view).getWrappedList() : (AdapterView<?>) view;
            if (Host.hasRow(list, text)) {
                return list;
            }
        }
        // Returns null when no list with this id shows the text.
        return null;
    }

    private static void collect(View view, int id, List<View> views) {
        // Depth first: the view is checked before its children, so outer matches come first.
        if (view.getId() == id) {
            views.add(view);
        }
        // The loop condition stops at leaf views, which are not ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, views);
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            // Text is taken at each level, so a TextView's text comes before any text from its
            // children.
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The texts of all rows of the list on the top screen (the one showing the text). */
    private static String rows(int listId, String text) {
        AdapterView<?> list = list(listId, text);
        // Gives an empty string when no matching list exists, so contains checks fail instead of
        // throwing.
        return list == null ? "" : rows(list);
    }

    private static String rows(int listId) {
        View view = top().getView().findViewById(listId);
        // The sticky-header list is unwrapped the same way as in list().
        return rows(view instanceof StickyListHeadersListView ? ((StickyListHeadersListView) view).getWrappedList() : (AdapterView<?>) view);
    }

    private static String rows(AdapterView<?> list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is newly built from the adapter with no recycled view, then its texts list
            // is appended with a newline.
            rows.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return rows.toString();
    }

    private JSONObject textbooks() {
        // Reads the textbook data the server keeps for the test user.
        return State.server(mState.userByEmail(HANAKO)).optJSONObject("textbooks");
    }

    private JSONArray words() {
        // The word entries the server keeps for the test user, in the order words are indexed by
        // the tests.
        return State.server(mState.userByEmail(HANAKO)).optJSONArray("wordbooks");
    }

    private JSONObject lesson(int id) {
        // Looks up a past lesson in the shared state by lesson_id; tests edit it in place.
        return mState.find("past_lessons", "lesson_id", id);
    }

    private static boolean contains(JSONArray array, int value) {
        // A null array is treated as empty and gives false.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    /** What the page's web view would load from the server. */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole response body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void clickItem(int listId, String text) {
        // Finds the list showing the text and has Host tap the row with that text.
        Host.clickRow(list(listId, text), text);
    }
}
