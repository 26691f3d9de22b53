// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;

/**
 * Textbooks and study records (Network/NetworkHelperSubs/TextBookNetworkHelper, the lesson
 * history, chat log and message calls of LessonNetworkHelper, WordbookNetworkHelper, the lesson
 * progress and goal of UsersNetworkHelper) and the textbook and store pages.
 * <p>
 * "textbook_categories" of the data file holds the categories in the form textbooks/all answers
 * (TextBookCategory): an entry with "course_title" is a course with "courses", the others are
 * categories with "categories"; each section has its "textbooks". A textbook's badge_id is its
 * category id, as the teachers' course_badge and the genres' textbook_list use them. The user's
 * own textbook state is under server.textbooks (preselection, last_viewed, favorites, opened),
 * the words under server.wordbooks, the daily goal under server.lesson_goal. "past_lessons" are
 * the finished lessons (teacher, textbook, review, the teacher's message, the chat log). A
 * category with "in_progress": false is left out of the lesson progress. "textbook_store" holds
 * what the store page sells; an order goes to server.textbook_orders (no payment is made), a
 * textbook report to "textbook_reports".
 * </p>
 */
public class TextbooksApi {

    private static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final int HISTORY_PAGE = 10;
    private static final int CHAT_PAGE = 20;
    private static final int LIST_PAGE = 20;

    public static void register(StubServer server) {
        State state = server.state();

        // textbooks

        server.api("textbooks/all", request -> {
            JSONObject user = state.optionalUser(request);
            JSONObject response = new JSONObject();
            if (user != null && request.integer("type", 0) == 3) {
                JSONArray favorites = new JSONArray();
                JSONArray categories = state.list("textbook_categories");
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = category(request, user, categories.optJSONObject(i), true);
                    if (category != null) {
                        favorites.put(category);
                    }
                }
                return response.put("favorites", favorites);
            }
            JSONArray categories = state.list("textbook_categories");
            response.put("category", new JSONArray()).put("course", new JSONArray());
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                response.optJSONArray(category.has("course_title") ? "course" : "category")
                        .put(category(request, user, category, false));
            }
            return response;
        });

        server.api("textbooks/info", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject mine = textbookState(user);
            JSONObject response = new JSONObject().put("callan_status", callanStatus(state, user));
            JSONObject preselection = textbook(state, request, user, mine.optInt("preselection", -1));
            JSONObject lastViewed = textbook(state, request, user, mine.optInt("last_viewed", -1));
            response.put("preselection_textbook", preselection != null ? preselection : JSONObject.NULL);
            response.put("last_viewed_textbook", lastViewed != null ? lastViewed : JSONObject.NULL);
            return response;
        });

        server.api("textbooks/update_preselection_textbook", request -> {
            JSONObject user = state.requireUser(request);
            int connectId = request.integer("connect_id", -1);
            if (find(state, connectId) == null) {
                return new JSONObject().put("result", false);
            }
            textbookState(user).put("preselection", connectId);
            return new JSONObject().put("result", true);
        });

        server.api("textbooks/update_viewed_page", request -> {
            JSONObject user = state.requireUser(request);
            int connectId = request.integer("connect_id", -1);
            if (find(state, connectId) == null) {
                return new JSONObject().put("result", false);
            }
            JSONObject mine = textbookState(user);
            mine.put("last_viewed", connectId);
            object(mine, "opened").put(String.valueOf(connectId), now(state));
            return new JSONObject().put("result", true);
        });

        server.api("textbooks/user_favorite", request -> {
            JSONObject user = state.requireUser(request);
            int connectId = request.integer("connect_id", -1);
            int type = request.integer("type", -1);
            if (find(state, connectId) == null || (type != 0 && type != 1)) {
                return new JSONObject().put("success", false);
            }
            JSONArray favorites = UsersApi.array(textbookState(user), "favorites");
            boolean favorite = contains(favorites, connectId);
            if (type == 1 && !favorite) {
                favorites.put(connectId);
            } else if (type == 0 && favorite) {
                for (int i = favorites.length() - 1; i >= 0; i--) {
                    if (favorites.optInt(i) == connectId) {
                        favorites.remove(i);
                    }
                }
            }
            return new JSONObject().put("success", true);
        });

        server.api("textbooks/user_report", request -> {
            JSONObject user = state.requireUser(request);
            int connectId = request.integer("connect_id", -1);
            String content = request.text("content");
            if (find(state, connectId) == null || content == null || content.trim().isEmpty()) {
                return new JSONObject().put("success", false);
            }
            state.list("textbook_reports").put(new JSONObject().put("users_id", user.optInt("users_id"))
                    .put("connect_id", connectId).put("content", content)
                    .put("device_type", request.integer("device_type", 0)).put("type", request.integer("type", 1)));
            return new JSONObject().put("success", true);
        });

        // lesson history, chat logs, messages

        server.api("lesson/history", request -> {
            JSONObject user = state.requireUser(request);
            String from = request.text("start_date");
            String to = request.text("end_date");
            int teacherId = request.integer("teachers_id", 0);
            boolean counselor = request.integer("is_counselor", 0) == 1;
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject lesson : lessons(state, user)) {
                String date = lesson.optString("datetime");
                JSONObject teacher = state.find("teachers", "id", lesson.optInt("teacher_id"));
                if ((from != null && !from.trim().isEmpty() && date.compareTo(from) < 0)
                        || (to != null && !to.trim().isEmpty() && date.compareTo(to) > 0)
                        || (teacherId != 0 && lesson.optInt("teacher_id") != teacherId)
                        || (counselor && (teacher == null || teacher.optInt("counseling_flg") != 1))) {
                    continue;
                }
                rows.add(historyRow(state, request, user, lesson, teacher));
            }
            if (request.integer("is_latest", 0) == 1 && rows.size() > 1) {
                rows = rows.subList(0, 1);
            }
            return page(rows, request.integer("pagination", 1), HISTORY_PAGE, "history");
        });

        server.api("lesson/historycount", request -> {
            JSONObject user = state.requireUser(request);
            Map<String, JSONObject> months = new LinkedHashMap<>();
            for (JSONObject lesson : lessons(state, user)) {
                String month = lesson.optString("datetime").substring(0, 7).replace('-', '/');
                JSONObject count = months.computeIfAbsent(month, key -> new JSONObject());
                count.put("time", month).put("count", count.optInt("count") + 1)
                        .put("total_lesson_time", count.optLong("total_lesson_time") + lesson.optLong("minutes") * 60000L);
            }
            return new JSONObject().put("lessonCount", new JSONArray(months.values()));
        });

        server.api("lesson/chatlog_list", request -> {
            JSONObject user = state.requireUser(request);
            Map<Integer, JSONObject> byTeacher = new LinkedHashMap<>();
            for (JSONObject lesson : lessons(state, user)) {
                JSONArray chat = lesson.optJSONArray("chatlog");
                if (chat == null || chat.length() == 0 || byTeacher.containsKey(lesson.optInt("teacher_id"))) {
                    continue;
                }
                JSONObject row = teacherFields(state, request, lesson.optInt("teacher_id"));
                JSONObject last = chat.optJSONObject(chat.length() - 1);
                row.put("chatlog_last_text", last.optString("text")).put("datetime", last.optString("time"));
                byTeacher.put(lesson.optInt("teacher_id"), row);
            }
            return page(new ArrayList<>(byTeacher.values()), request.integer("page", 1), LIST_PAGE, "chatlog_list");
        });

        server.api("lesson/chatlog", request -> {
            JSONObject user = state.requireUser(request);
            int teacherId = request.integer("teacher_id", 0);
            String chatHash = request.text("chat_hash");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject lesson : lessons(state, user)) {
                if (chatHash != null ? !chatHash.equals(lesson.optString("chathash")) : lesson.optInt("teacher_id") != teacherId) {
                    continue;
                }
                JSONArray chat = lesson.optJSONArray("chatlog");
                // newest first; the app turns each page around
                for (int i = chat == null ? -1 : chat.length() - 1; i >= 0; i--) {
                    rows.add(new JSONObject(chat.optJSONObject(i).toString()).put("lesson_number", lesson.optString("lesson_number")));
                }
            }
            return page(rows, request.integer("page", 1), CHAT_PAGE, "chatlog");
        });

        server.api("lesson/messages", request -> {
            JSONObject user = state.requireUser(request);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject lesson : lessons(state, user)) {
                if (lesson.optJSONObject("message") == null || lesson.optBoolean("message_hidden")) {
                    continue;
                }
                JSONObject row = teacherFields(state, request, lesson.optInt("teacher_id"));
                row.put("lesson_id", lesson.optInt("lesson_id")).put("chathash", lesson.optString("chathash"))
                        .put("lesson_number", lesson.optString("lesson_number")).put("created_date", lesson.optString("datetime"))
                        .put("is_read", lesson.optBoolean("message_read"))
                        .put("todays_lesson", lesson.optJSONObject("message").toString())
                        .put("blocked_by_teacher_flg", 0);
                rows.add(row);
            }
            return page(rows, request.integer("page", 1), LIST_PAGE, "messages");
        });

        server.api("lesson/messages_finish_read", request -> {
            JSONObject user = state.requireUser(request);
            String chatHash = request.text("chat_hash");
            boolean all = request.body.optBoolean("all_read_flg");
            int unread = 0;
            for (JSONObject lesson : lessons(state, user)) {
                if (lesson.optJSONObject("message") == null || lesson.optBoolean("message_hidden")) {
                    continue;
                }
                if (all || lesson.optString("chathash").equals(chatHash)) {
                    lesson.put("message_read", true);
                }
                unread += lesson.optBoolean("message_read") ? 0 : 1;
            }
            return new JSONObject().put("unread_message_count", unread);
        });

        server.api("lesson/manage_message_display", request -> {
            JSONObject user = state.requireUser(request);
            int lessonId = request.integer("lesson_id", 0);
            for (JSONObject lesson : lessons(state, user)) {
                if (lesson.optInt("lesson_id") == lessonId && lesson.optJSONObject("message") != null) {
                    lesson.put("message_hidden", true);
                    return new JSONObject().put("message", "The message was deleted.");
                }
            }
            throw new ApiError(ApiError.USER_VALIDATION_ERROR, "There is no such message.");
        });

        // the wordbook

        server.api("wordbooks/list", request -> {
            JSONArray words = UsersApi.array(State.server(state.requireUser(request)), "wordbooks");
            String text = request.text("text");
            List<JSONObject> rows = new ArrayList<>();
            for (int i = words.length() - 1; i >= 0; i--) {
                JSONObject word = words.optJSONObject(i);
                if (text == null || containsIgnoreCase(word.optString("words"), text) || containsIgnoreCase(word.optString("meaning"), text)) {
                    rows.add(word);
                }
            }
            return page(rows, request.integer("pagination", 1), LIST_PAGE, "wordbooks");
        });

        server.api("wordbooks/create", request -> {
            JSONObject user = state.requireUser(request);
            JSONArray words = UsersApi.array(State.server(user), "wordbooks");
            String word = required(request, "words");
            String meaning = required(request, "meaning");
            if (findWord(words, word, 0) != null) {
                throw new ApiError("words_already_exist", "The word is already in the wordbook.");
            }
            int id = 0;
            for (JSONObject each : allUsers(state)) {
                JSONArray list = State.server(each).optJSONArray("wordbooks");
                for (int i = 0; list != null && i < list.length(); i++) {
                    id = Math.max(id, list.optJSONObject(i).optInt("id"));
                }
            }
            words.put(new JSONObject().put("id", id + 1).put("words", word).put("meaning", meaning));
            return new JSONObject().put("created", true);
        });

        server.api("wordbooks/update", request -> {
            JSONArray words = UsersApi.array(State.server(state.requireUser(request)), "wordbooks");
            JSONObject entry = wordById(words, request.integer("id", 0));
            String word = required(request, "words");
            String meaning = required(request, "meaning");
            if (findWord(words, word, entry.optInt("id")) != null) {
                throw new ApiError("words_already_exist", "The word is already in the wordbook.");
            }
            entry.put("words", word).put("meaning", meaning);
            return new JSONObject().put("updated", true);
        });

        server.api("wordbooks/delete", request -> {
            JSONArray words = UsersApi.array(State.server(state.requireUser(request)), "wordbooks");
            JSONObject entry = wordById(words, request.integer("id", 0));
            for (int i = 0; i < words.length(); i++) {
                if (words.optJSONObject(i) == entry) {
                    words.remove(i);
                }
            }
            return new JSONObject().put("deleted", true);
        });

        // lesson progress and the daily goal

        server.api("users/lesson_progress", request -> progress(state, request, state.requireUser(request)));

        server.api("users/save_lesson_goal", request -> {
            JSONObject user = state.requireUser(request);
            int time = request.integer("users_goal_time", -1);
            if (!"day".equals(request.text("users_goal_unit")) || time < 0 || time > 24 * 60 * 60) {
                throw new ApiError(ApiError.USER_VALIDATION_ERROR, "The goal is invalid.");
            }
            State.server(user).put("lesson_goal", new JSONObject().put("unit", "day").put("time", time));
            return new JSONObject();
        });

        // pages

        server.page("mobapp/textbook/page/*", request -> {
            JSONObject[] found = find(state, parseInt(request.path.substring(request.path.lastIndexOf('/') + 1)));
            if (found == null) {
                return StubServer.Reply.notFound();
            }
            String title = found[0].optString(found[0].has("course_title") ? "course_title" : "category_title");
            return StubServer.Reply.html(found[2].optString("title"), "<p>" + StubServer.escape(title) + " / "
                    + StubServer.escape(found[1].optString(found[0].has("course_title") ? "course_name" : "category_name"))
                    + "</p>\n<p>Read the dialogue aloud with your teacher, then answer the questions.</p>");
        });

        // a category's picture: a plain square in a colour of its own
        server.page("images/textbooks/*", request -> {
            int id = parseInt(request.path.substring(request.path.lastIndexOf('/') + 1).replace(".png", ""));
            if (state.find("textbook_categories", "category_id", id) == null) {
                return StubServer.Reply.notFound();
            }
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.getHSBColor((id * 0.13f) % 1f, 0.5f, 0.8f));
            graphics.fillRect(0, 0, 16, 16);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return StubServer.Reply.bytes("image/png", png.toByteArray());
        });

        server.page("mobapp/store", request -> {
            JSONObject user = state.user(request.param("token"));
            if (user == null) {
                return StubServer.Reply.html("Textbook store", "<p>Please sign in to buy textbooks.</p>");
            }
            StringBuilder html = new StringBuilder("<ul>\n");
            JSONArray items = state.list("textbook_store");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                html.append("<li>").append(StubServer.escape(item.optString("title"))).append(" (")
                        .append(item.optInt("price")).append(" ").append(StubServer.escape(user.optString("currency_id")))
                        .append(") <a href=\"/mobapp/store/confirm?item_id=").append(item.optInt("item_id")).append("\">Buy</a></li>\n");
            }
            return StubServer.Reply.html("Textbook store", html.append("</ul>").toString());
        });

        server.page("mobapp/store/confirm", request -> {
            JSONObject item = state.find("textbook_store", "item_id", parseInt(request.param("item_id")));
            if (item == null || state.user(request.param("token")) == null) {
                return StubServer.Reply.redirect("/mobapp/store");
            }
            return StubServer.Reply.html("Confirm your order", "<form method=\"post\" action=\"/mobapp/store/complete\">"
                    + "<input type=\"hidden\" name=\"item_id\" value=\"" + item.optInt("item_id") + "\">"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + StubServer.escape(request.param("token")) + "\">"
                    + "<p>" + StubServer.escape(item.optString("title")) + ": " + item.optInt("price") + "</p>"
                    + "<p><input type=\"submit\" value=\"Order\"></p></form>");
        });

        server.page("mobapp/store/complete", request -> {
            JSONObject user = state.user(request.param("token"));
            JSONObject item = state.find("textbook_store", "item_id", parseInt(request.param("item_id")));
            if (user == null || item == null) {
                return StubServer.Reply.redirect("/mobapp/store");
            }
            // the store stand-in takes the order; no payment is made
            UsersApi.array(State.server(user), "textbook_orders").put(new JSONObject().put("item_id", item.optInt("item_id"))
                    .put("ordered_at", now(state)));
            return StubServer.Reply.html("Thank you for your order", "<p>" + StubServer.escape(item.optString("title")) + "</p>"
                    + "<p><a href=\"/mobapp/close?category_id=" + item.optInt("category_id") + "\">Open the textbook</a></p>"
                    + "<p><a href=\"/mobapp/close\">Close</a></p>");
        });
    }

    // textbooks

    /**
     * A category as textbooks/all answers it: with the user's favorites and opened dates, the
     * textbook pages as URLs of this server. With onlyFavorites, only the favorite textbooks and
     * null when there are none.
     */
    static JSONObject category(Request request, JSONObject user, JSONObject category, boolean onlyFavorites) throws JSONException {
        JSONObject copy = new JSONObject(category.toString());
        String sectionsKey = copy.has("course_title") ? "courses" : "categories";
        JSONArray sections = copy.optJSONArray(sectionsKey);
        JSONArray kept = new JSONArray();
        boolean hasFavorite = false;
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            JSONArray textbooks = section.optJSONArray("textbooks");
            JSONArray keptBooks = new JSONArray();
            for (int j = 0; textbooks != null && j < textbooks.length(); j++) {
                JSONObject textbook = userTextbook(request, user, textbooks.optJSONObject(j));
                hasFavorite |= textbook.optBoolean("favorite");
                if (!onlyFavorites || textbook.optBoolean("favorite")) {
                    keptBooks.put(textbook);
                }
            }
            if (!onlyFavorites || keptBooks.length() > 0) {
                kept.put(section.put("textbooks", keptBooks));
            }
        }
        if (onlyFavorites && kept.length() == 0) {
            return null;
        }
        copy.put("image_big", UsersApi.absolute(request, copy.optString("image_big")));
        return copy.put(sectionsKey, kept).put("has_favorite", hasFavorite);
    }

    private static JSONObject userTextbook(Request request, JSONObject user, JSONObject textbook) throws JSONException {
        JSONObject copy = new JSONObject(textbook.toString());
        copy.put("url", UsersApi.absolute(request, copy.optString("url")));
        if (user != null) {
            JSONObject mine = textbookState(user);
            String connectId = String.valueOf(copy.optInt("connect_id"));
            copy.put("favorite", contains(mine.optJSONArray("favorites"), copy.optInt("connect_id")));
            JSONObject opened = mine.optJSONObject("opened");
            copy.put("last_opened_at", opened != null && opened.has(connectId) ? opened.optString(connectId) : JSONObject.NULL);
        }
        return copy;
    }

    /** The textbook of this connect id as the app reads it (with its category's titles), or null. */
    static JSONObject textbook(State state, Request request, JSONObject user, int connectId) throws JSONException {
        JSONObject[] found = find(state, connectId);
        if (found == null) {
            return null;
        }
        JSONObject textbook = userTextbook(request, user, found[2]);
        boolean course = found[0].has("course_title");
        textbook.put("type", course ? "course" : "category");
        textbook.put(course ? "course_title" : "category_title", found[0].optString(course ? "course_title" : "category_title"));
        textbook.put(course ? "course_title_en" : "category_title_en", found[0].optString(course ? "course_title_en" : "category_title_en"));
        return textbook;
    }

    /** {category, section, textbook} of a connect id, or null. */
    static JSONObject[] find(State state, int connectId) {
        JSONArray categories = state.list("textbook_categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            JSONArray sections = category.optJSONArray(category.has("course_title") ? "courses" : "categories");
            for (int j = 0; sections != null && j < sections.length(); j++) {
                JSONArray textbooks = sections.optJSONObject(j).optJSONArray("textbooks");
                for (int k = 0; textbooks != null && k < textbooks.length(); k++) {
                    if (textbooks.optJSONObject(k).optInt("connect_id") == connectId) {
                        return new JSONObject[]{category, sections.optJSONObject(j), textbooks.optJSONObject(k)};
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject textbookState(JSONObject user) throws JSONException {
        return object(State.server(user), "textbooks");
    }

    /** 3 when the user has taken the Callan level check (chapter 2 of a Callan textbook), else 1. */
    private static int callanStatus(State state, JSONObject user) {
        for (JSONObject lesson : lessons(state, user)) {
            JSONObject[] found = find(state, lesson.optInt("connect_id"));
            if (found != null && found[2].optInt("textbook_category_type") == 2 && found[2].optInt("chapter_id") == 2) {
                return 3;
            }
        }
        return 1;
    }

    // past lessons

    /** The user's finished lessons, newest first. */
    static List<JSONObject> lessons(State state, JSONObject user) {
        List<JSONObject> lessons = new ArrayList<>();
        JSONArray all = state.list("past_lessons");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optInt("users_id") == user.optInt("users_id")) {
                lessons.add(all.optJSONObject(i));
            }
        }
        lessons.sort((a, b) -> b.optString("datetime").compareTo(a.optString("datetime")));
        return lessons;
    }

    /** The teacher fields of a row (Teacher.createTeacherFromMinimumData). */
    private static JSONObject teacherFields(State state, Request request, int teacherId) throws JSONException {
        JSONObject teacher = state.find("teachers", "id", teacherId);
        JSONObject row = new JSONObject().put("teacher_id", teacherId);
        if (teacher != null) {
            JSONObject images = teacher.optJSONObject("images");
            row.put("teacher_name_eng", teacher.optString("name_eng")).put("teacher_name", teacher.optString("name"))
                    .put("teacher_image", UsersApi.absolute(request, images != null ? images.optString("main") : ""))
                    .put("counseling_flg", teacher.optInt("counseling_flg")).put("avatar_flg", teacher.optInt("avatar_flg"))
                    .put("avatar_id", teacher.optInt("avatar_id"));
        }
        return row;
    }

    private static JSONObject historyRow(State state, Request request, JSONObject user, JSONObject lesson, JSONObject teacher) throws JSONException {
        JSONObject row = teacherFields(state, request, lesson.optInt("teacher_id"));
        JSONObject message = lesson.optJSONObject("message");
        JSONArray chat = lesson.optJSONArray("chatlog");
        row.put("chathash", lesson.optString("chathash")).put("datetime", lesson.optString("datetime"))
                .put("lesson_type", lesson.optInt("lesson_type")).put("lesson_number", lesson.optString("lesson_number"))
                .put("lesson_time", lesson.optLong("minutes") * 60000L)
                .put("message_flg", message != null ? 1 : 0).put("message", message != null ? message.toString() : JSONObject.NULL)
                .put("chatlog_flg", chat != null && chat.length() > 0 ? 1 : 0)
                .put("review", lesson.optInt("review")).put("review_button", lesson.optInt("review_button", 1))
                .put("review_comment", lesson.optString("review_comment"))
                .put("blocked_by_teacher_flg", 0).put("teacher_disable_flg", teacher == null ? 1 : 0);
        JSONObject textbook = textbook(state, request, user, lesson.optInt("connect_id"));
        if (textbook != null) {
            row.put("textbook", textbook.optString("title")).put("textbook_url", textbook.optString("url"))
                    .put("textbook_course_title", textbook.optString(textbook.optString("type") + "_title"))
                    .put("textbook_image", textbook.optString("image_url")).put("textbook_disable_flg", 0);
        } else {
            row.put("textbook_disable_flg", 1);
        }
        return row;
    }

    // lesson progress

    /**
     * users/lesson_progress from the past lessons: the totals, this week's time per day (seconds,
     * the week from Sunday in Japan time), the daily goal and the progress in each textbook
     * category and course that the user has taken (the share of its textbooks taken).
     */
    private static JSONObject progress(State state, Request request, JSONObject user) throws JSONException {
        LocalDate today = Instant.ofEpochMilli(state.now()).atZone(JAPAN).toLocalDate();
        LocalDate sunday = today.minusDays(today.getDayOfWeek().getValue() % 7);
        JSONObject perDay = new JSONObject();
        for (DayOfWeek day : DayOfWeek.values()) {
            perDay.put(day.name().toLowerCase(Locale.US), 0);
        }
        int total = 0;
        int weekly = 0;
        Map<Integer, List<JSONObject>> byCategory = new LinkedHashMap<>();
        for (JSONObject lesson : lessons(state, user)) {
            int seconds = lesson.optInt("minutes") * 60;
            total += seconds;
            LocalDate date = LocalDateTime.parse(lesson.optString("datetime"), SERVER_TIME).toLocalDate();
            if (!date.isBefore(sunday) && !date.isAfter(today)) {
                String day = date.getDayOfWeek().name().toLowerCase(Locale.US);
                perDay.put(day, perDay.optInt(day) + seconds);
                weekly += seconds;
            }
            JSONObject[] found = find(state, lesson.optInt("connect_id"));
            if (found != null) {
                byCategory.computeIfAbsent(found[0].optInt("category_id"), key -> new ArrayList<>()).add(lesson);
            }
        }
        JSONArray series = new JSONArray();
        JSONArray courses = new JSONArray();
        JSONObject excluded = new JSONObject().put("course", new JSONArray()).put("category", new JSONArray()).put("others", new JSONArray());
        JSONArray categories = state.list("textbook_categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            boolean course = category.has("course_title");
            String name = category.optString(course ? "course_title" : "category_title");
            if (!category.optBoolean("in_progress", true)) {
                excluded.optJSONArray(course ? "course" : "category").put(name);
                continue;
            }
            List<JSONObject> taken = byCategory.get(category.optInt("category_id"));
            if (taken == null) {
                continue;
            }
            List<Integer> books = new ArrayList<>();
            for (JSONObject lesson : taken) {
                if (!books.contains(lesson.optInt("connect_id"))) {
                    books.add(lesson.optInt("connect_id"));
                }
            }
            (course ? courses : series).put(new JSONObject().put("category_id", category.optInt("category_id"))
                    .put("category_name", name).put("image", UsersApi.absolute(request, category.optString("image_big")))
                    .put("last_lesson", taken.get(0).optString("datetime").substring(0, 10))
                    .put("percentage", Math.min(1.0, (double) books.size() / Math.max(1, category.optInt("lesson_count")))));
        }
        JSONObject goal = State.server(user).optJSONObject("lesson_goal");
        return new JSONObject().put("weekly_lesson_time", weekly).put("weekly_lesson_per_day", perDay)
                .put("total_lesson_time", total).put("total_lesson_count", lessons(state, user).size())
                .put("target_lesson_time", goal != null ? goal : JSONObject.NULL)
                .put("series", series).put("course", courses).put("exclude_in_progress", excluded);
    }

    // helpers

    /** One page (1-based) of rows under key, with has_next. */
    private static JSONObject page(List<JSONObject> rows, int page, int size, String key) throws JSONException {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        JSONArray array = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) {
            array.put(rows.get(i));
        }
        return new JSONObject().put(key, array).put("has_next", rows.size() > from + size);
    }

    private static String required(Request request, String key) {
        String value = request.text(key);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(ApiError.USER_VALIDATION_ERROR, "The " + key + " is required.");
        }
        return value.trim();
    }

    /** The entry with this word (ignoring case) other than the one with exceptId, or null. */
    private static JSONObject findWord(JSONArray words, String word, int exceptId) {
        for (int i = 0; i < words.length(); i++) {
            JSONObject entry = words.optJSONObject(i);
            if (entry.optInt("id") != exceptId && entry.optString("words").equalsIgnoreCase(word)) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject wordById(JSONArray words, int id) {
        for (int i = 0; i < words.length(); i++) {
            if (words.optJSONObject(i).optInt("id") == id) {
                return words.optJSONObject(i);
            }
        }
        throw new ApiError(ApiError.USER_VALIDATION_ERROR, "There is no such word.");
    }

    private static JSONObject object(JSONObject parent, String key) throws JSONException {
        JSONObject object = parent.optJSONObject(key);
        if (object == null) {
            object = new JSONObject();
            parent.put(key, object);
        }
        return object;
    }

    private static List<JSONObject> allUsers(State state) {
        List<JSONObject> users = new ArrayList<>();
        for (int i = 0; i < state.users().length(); i++) {
            users.add(state.users().optJSONObject(i));
        }
        return users;
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsIgnoreCase(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String now(State state) {
        return SERVER_TIME.format(Instant.ofEpochMilli(state.now()).atZone(JAPAN));
    }

    private static int parseInt(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
