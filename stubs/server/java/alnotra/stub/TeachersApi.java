// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;

/**
 * teachers: search, profiles, reviews, favorites, hidden teachers, notes; also the Home
 * feed's banners and blog RSS, the teachers' live-status files, the translation of lesson/translate
 * and the memos (Network/NetworkHelperSubs/TeacherNetworkHelper, MemoNetworkHelper,
 * AnnouncementNetworkHelper.requestBanner, FetchRssTask, NetworkHelper.requestTeacherStatus).
 * <p>
 * "teachers" of the data file holds each teacher with its own figures (status 1 standby,
 * 2 preparing, 3 lesson, 4 offline, 5 reserved; the flags the search filters on; course_badge as
 * textbook category ids; images; reviews with their votes; the ranking figures favorite_count,
 * lessons and reserves, and past_rankings for the earlier halves), "teacher_regions" the countries the
 * search offers (nationality_id), "teacher_features" the feature flags; the day search asks
 * ReservationsApi which half hours are open. The user's part is under
 * server: favorite_teachers, favorite_categories, hidden_teachers, saved_search_conditions, memos.
 * A translation is a lookup in "translations" (target language, then the phrase): a stand-in for a
 * translation engine.
 * </p>
 */
public class TeachersApi {

    private static final int PAGE = 20;
    private static final int REVIEW_PAGE = 20;
    private static final int HIDDEN_PAGE = 20;
    private static final int MEMO_PAGE = 20;
    private static final int JAPAN_ID = 98;
    private static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);

    public static void register(StubServer server) {
        State state = server.state();

        // the Home feed

        server.api("announcement/banner", request -> {
            JSONArray banners = new JSONArray();
            JSONArray list = state.list("banners");
            for (int i = 0; i < list.length(); i++) {
                JSONObject banner = new JSONObject(list.optJSONObject(i).toString());
                for (String key : new String[]{"image", "new_image", "url"}) {
                    banner.put(key, UsersApi.absolute(request, banner.optString(key)));
                }
                banners.put(banner);
            }
            return new JSONObject().put("banners", banners);
        });

        server.page("blog/rss", request -> {
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                    + "<title>Blog</title><link>" + request.baseUrl() + "/blog</link>\n");
            JSONArray posts = state.list("blog_posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                rss.append("<item><title>").append(StubServer.escape(post.optString("title")))
                        .append("</title><link>").append(StubServer.escape(UsersApi.absolute(request, post.optString("link"))))
                        .append("</link><description>").append(StubServer.escape(post.optString("description")))
                        .append("</description><pubDate>").append(StubServer.escape(post.optString("pub_date")))
                        .append("</pubDate><enclosure url=\"").append(StubServer.escape(UsersApi.absolute(request, post.optString("image"))))
                        .append("\" type=\"image/png\"/></item>\n");
            }
            rss.append("</channel></rss>\n");
            return StubServer.Reply.bytes("application/rss+xml; charset=utf-8", rss.toString().getBytes(StandardCharsets.UTF_8));
        });

        // nc-teacher-status/<id>-PROD/<id>.dat: "0" offline, "1" standby, "2" preparing, "3" lesson,
        // or the id of the user a reserved teacher waits for
        server.page("nc-teacher-status/*", request -> {
            String file = request.path.substring(request.path.lastIndexOf('/') + 1);
            JSONObject teacher = file.endsWith(".dat") ? statusTeacher(state, parseInt(file.substring(0, file.length() - 4))) : null;
            if (teacher == null) {
                return StubServer.Reply.notFound();
            }
            return StubServer.Reply.bytes("text/plain; charset=utf-8", liveStatus(teacher).getBytes(StandardCharsets.UTF_8));
        });

        // the teachers' photos, the flags, banner and blog pictures: a plain placeholder, one
        // solid colour per picture
        for (String folder : new String[]{"teachers", "flags", "banners", "blog"}) {
            server.page("images/" + folder + "/*", request -> placeholder(request.path));
        }

        // search

        server.api("teachers/search/categories", request -> {
            JSONArray badges = new JSONArray();
            JSONArray categories = state.list("textbook_categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                badges.put(new JSONObject().put("id", category.optInt("category_id"))
                        .put("name", category.optString("category_title", category.optString("course_title"))));
            }
            List<Integer> coins = new ArrayList<>();
            JSONArray teachers = state.list("teachers");
            for (int i = 0; i < teachers.length(); i++) {
                int coin = teachers.optJSONObject(i).optInt("coin");
                if (coin > 0 && !coins.contains(coin)) {
                    coins.add(coin);
                }
            }
            coins.sort(null);
            return new JSONObject().put("nationality", state.list("teacher_regions"))
                    .put("feature", state.list("teacher_features"))
                    .put("textbook_category", badges)
                    .put("coin", new JSONArray(coins));
        });

        server.api("teachers/search", request -> {
            JSONObject user = state.optionalUser(request);
            List<JSONObject> found = search(state, request, user);
            int limit = request.integer("limit", PAGE);
            int page = Math.max(1, request.integer("pagination", 1));
            JSONArray teachers = new JSONArray();
            for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
                teachers.put(listFields(state, request, found.get(i), user));
            }
            return new JSONObject().put("teachers", teachers).put("has_next", found.size() > page * limit)
                    .put("search_hit_count", found.size());
        });

        server.api("teachers/search_count", request ->
                new JSONObject().put("search_hit_count", search(state, request, state.optionalUser(request)).size()));

        server.api("teachers/search/saved_conditions/list", request -> {
            JSONArray saved = State.server(state.requireUser(request)).optJSONArray("saved_search_conditions");
            JSONArray list = new JSONArray();
            for (int i = saved == null ? -1 : saved.length() - 1; i >= 0; i--) {
                list.put(saved.optJSONObject(i));
            }
            return new JSONObject().put("saved_conditions", list);
        });

        server.api("teachers/search/saved_conditions/create", request -> {
            JSONArray saved = list(state.requireUser(request), "saved_search_conditions");
            if (saved.length() >= state.data().optInt("saved_search_conditions_max", 5)) {
                // the app's CommonDialogCallback: 2 is "the list is full"
                throw new ApiError("2", "No more search conditions can be saved.");
            }
            int id = 0;
            for (int i = 0; i < saved.length(); i++) {
                id = Math.max(id, saved.optJSONObject(i).optInt("id"));
            }
            JSONObject conditions = request.body.optJSONObject("conditions");
            saved.put(new JSONObject().put("id", id + 1).put("order", request.integer("order", 1))
                    .put("conditions", conditions != null ? conditions : new JSONObject()));
            return new JSONObject().put("id", id + 1);
        });

        server.api("teachers/search/saved_conditions/delete", request -> {
            JSONArray saved = list(state.requireUser(request), "saved_search_conditions");
            int index = indexOf(saved, "id", request.integer("saved_condition_id", 0));
            if (index >= 0) {
                saved.remove(index);
            }
            return new JSONObject().put("deleted", index >= 0);
        });

        // a teacher

        server.api("teachers/detail", request -> {
            JSONObject user = state.optionalUser(request);
            JSONObject teacher = requireTeacher(state, request.integer("teachers_id", 0));
            return new JSONObject().put("teacher", detailFields(state, request, teacher, user));
        });

        server.api("teachers/reviews", request ->
                reviews(state, request, requireTeacher(state, request.integer("teachers_id", 0))));
        server.api("teachers/avatar_reviews", request -> {
            JSONObject avatar = avatar(state, request.integer("teachers_id", 0));
            if (avatar == null) {
                throw new ApiError("missing_teacher", "The teacher is not an avatar.");
            }
            return reviews(state, request, avatar);
        });
        server.api("teachers/counselor_reviews", request -> reviews(state, request, counselor(state)));

        server.api("teachers/vote_review", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject review = findReview(state, request.integer("review_id", 0));
            if (review == null) {
                throw new ApiError("missing_review", "The review does not exist.");
            }
            JSONObject votes = review.optJSONObject("votes");
            if (votes == null) {
                votes = new JSONObject();
                review.put("votes", votes);
            }
            String key = String.valueOf(user.optInt("users_id"));
            int before = votes.optInt(key, 0);
            int vote = request.integer("vote", 0) == 2 ? 2 : 0;
            votes.put(key, vote);
            review.put("like_total", review.optInt("like_total") + (vote == 2 ? 1 : 0) - (before == 2 ? 1 : 0));
            return new JSONObject().put("voted", vote);
        });

        server.api("lesson/translate", request -> {
            JSONObject user = state.requireUser(request);
            String phrase = request.text("phrase");
            JSONObject table = state.object("translations").optJSONObject("ja".equals(user.optString("language")) ? "ja" : "en");
            String translated = phrase == null || table == null ? null : table.optString(phrase.trim(), null);
            JSONObject response = new JSONObject().put("translated", translated != null).put("phrase", translated != null ? translated : phrase);
            if (request.text("temp_id") != null) {
                response.put("temp_id", request.text("temp_id"));
            }
            return response;
        });

        // favorites

        server.api("teachers/favorite", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject teacher = requireTeacher(state, request.integer("teachers_id", 0));
            JSONArray favorites = list(user, "favorite_teachers");
            int id = teacher.optInt("id");
            int index = indexOf(favorites, id);
            boolean favorited = request.integer("favorited", 0) == 1;
            if (favorited && index < 0) {
                favorites.put(id);
                teacher.put("favorite_count", teacher.optInt("favorite_count") + 1);
            } else if (!favorited && index >= 0) {
                favorites.remove(index);
                teacher.put("favorite_count", Math.max(0, teacher.optInt("favorite_count") - 1));
                JSONArray categories = list(user, "favorite_categories");
                for (int i = 0; i < categories.length(); i++) {
                    JSONArray members = categories.optJSONObject(i).optJSONArray("teachers");
                    int at = members == null ? -1 : indexOf(members, id);
                    if (at >= 0) {
                        members.remove(at);
                    }
                }
            }
            return new JSONObject().put("favorited", favorited ? 1 : 0);
        });

        server.api("teachers/favorite_category/list", request -> {
            JSONArray categories = list(state.requireUser(request), "favorite_categories");
            JSONArray list = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                list.put(new JSONObject().put("id", category.optInt("id")).put("category_name", category.optString("category_name")));
            }
            return new JSONObject().put("category_list", list);
        });

        server.api("teachers/favorite_category/add", request -> {
            JSONArray categories = list(state.requireUser(request), "favorite_categories");
            String name = categoryName(request);
            int id = 0;
            for (int i = 0; i < categories.length(); i++) {
                id = Math.max(id, categories.optJSONObject(i).optInt("id"));
                if (categories.optJSONObject(i).optString("category_name").equals(name)) {
                    throw new ApiError("favorite_category_name_already_exists", "A list with this name exists.");
                }
            }
            categories.put(new JSONObject().put("id", id + 1).put("category_name", name).put("teachers", new JSONArray()));
            return new JSONObject().put("created", true).put("id", id + 1);
        });

        server.api("teachers/favorite_category/edit", request -> {
            JSONObject category = requireCategory(state.requireUser(request), request);
            category.put("category_name", categoryName(request));
            return new JSONObject().put("updated", true);
        });

        server.api("teachers/favorite_category/delete", request -> {
            JSONObject user = state.requireUser(request);
            requireCategory(user, request);
            JSONArray categories = list(user, "favorite_categories");
            categories.remove(indexOf(categories, "id", request.integer("favorite_category_id", 0)));
            return new JSONObject().put("deleted", true);
        });

        // manage_type 1 adds the teachers to the list, 0 takes them out, 2 moves them into it
        server.api("teachers/favorite_category/teacher_manage", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject category = requireCategory(user, request);
            JSONArray ids = request.body.optJSONArray("teacher_id");
            int type = request.integer("manage_type", 1);
            JSONArray categories = list(user, "favorite_categories");
            JSONArray favorites = list(user, "favorite_teachers");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject teacher = teacherOrAvatar(state, ids.optInt(i));
                int id = teacher == null ? ids.optInt(i) : teacher.optInt("id");
                if (type == 2) {
                    for (int j = 0; j < categories.length(); j++) {
                        JSONArray members = categories.optJSONObject(j).optJSONArray("teachers");
                        if (members != null && indexOf(members, id) >= 0) {
                            members.remove(indexOf(members, id));
                        }
                    }
                }
                JSONArray members = list(category, "teachers");
                int at = indexOf(members, id);
                if (type == 0 && at >= 0) {
                    members.remove(at);
                } else if (type != 0 && at < 0 && indexOf(favorites, id) >= 0) {
                    members.put(id);
                }
            }
            return new JSONObject().put("result", true);
        });

        // ranking: sort 1 most favorites, 2 most lessons, 3 most reservations, of the half month
        // asked for (year, month, month_part); a period that has not begun yet has no ranking. The
        // latest ranking (the last half that is over, a day ending at 3:00) and any later one
        // count the teachers' figures, an earlier half those of their "past_rankings" (the half
        // before the latest first); a teacher with none for that half isn't in it
        server.api("teachers/ranking", request -> {
            JSONObject user = state.optionalUser(request);
            int year = request.integer("year", 0);
            int month = request.integer("month", 1);
            LocalDate start = year == 0 ? null : LocalDate.of(year, Math.max(1, Math.min(12, month)), request.integer("month_part", 1) == 2 ? 16 : 1);
            JSONObject response = new JSONObject();
            if (start != null && start.isAfter(Instant.ofEpochMilli(state.now()).atZone(JAPAN).toLocalDate())) {
                return response;
            }
            LocalDate day = Instant.ofEpochMilli(state.now()).atZone(JAPAN).minusHours(3).toLocalDate();
            LocalDate latest = day.getDayOfMonth() < 16 ? day.minusMonths(1).withDayOfMonth(16) : day.withDayOfMonth(1);
            int ago = start == null ? 0 : half(latest) - half(start);
            String key = new String[]{"favorite_count", "lessons", "reserves"}[Math.max(1, Math.min(3, request.integer("sort", 1))) - 1];
            List<JSONObject> teachers = visible(state, user);
            teachers.removeIf(teacher -> teacher.optInt("counseling_flg") == 1 || figures(teacher, ago) == null);
            teachers.sort(Comparator.comparingInt((JSONObject teacher) -> -figures(teacher, ago).optInt(key)));
            for (int i = 0; i < teachers.size(); i++) {
                response.put(String.valueOf(i + 1), rankingFields(state, request, teachers.get(i), user));
            }
            return response;
        });

        // hidden teachers

        server.api("teachers/change_hidden_flg", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject teacher = requireTeacher(state, request.integer("teachers_id", 0));
            int id = teacher.optInt("id");
            JSONArray hidden = list(user, "hidden_teachers");
            boolean hide = request.integer("hidden_flg", 0) == 1;
            if (hide && indexOf(hidden, id) < 0) {
                if (hasReservation(state, user, id)) {
                    throw new ApiError("can_not_add_hidden_list_due_to_ongoing_reservation", "The teacher has a reservation with you.");
                }
                hidden.put(id);
            } else if (!hide && indexOf(hidden, id) >= 0) {
                hidden.remove(indexOf(hidden, id));
            }
            return new JSONObject().put("hidden_flg", hide ? 1 : 0);
        });

        server.api("teachers/hidden_list", request -> {
            JSONArray hidden = list(state.requireUser(request), "hidden_teachers");
            int page = Math.max(1, request.integer("pagination", 1));
            JSONArray teachers = new JSONArray();
            for (int i = (page - 1) * HIDDEN_PAGE; i < hidden.length() && i < page * HIDDEN_PAGE; i++) {
                JSONObject teacher = teacher(state, hidden.optInt(i));
                if (teacher != null) {
                    teachers.put(new JSONObject().put("id", teacher.optInt("id")).put("name", teacher.optString("name"))
                            .put("name_eng", teacher.optString("name_eng"))
                            .put("image_main", UsersApi.absolute(request, teacher.optJSONObject("images").optString("main")))
                            .put("hidden_flg", 1).put("avatar_flg", teacher.optInt("avatar_flg")));
                }
            }
            return new JSONObject().put("teachers", teachers).put("has_next", hidden.length() > page * HIDDEN_PAGE ? 1 : 0);
        });

        // reporting a teacher: the form, and its answer closes the page
        server.page("mobapp/report_teacher", request -> {
            JSONObject teacher = teacher(state, parseInt(request.param("teacher_id")));
            if (state.user(request.param("token")) == null || teacher == null) {
                return StubServer.Reply.html("mobapp/report_teacher", "<p class=\"error\">This teacher cannot be reported.</p>");
            }
            return StubServer.Reply.html("mobapp/report_teacher", "<form method=\"post\" action=\"/mobapp/report_teacher/send\">"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + StubServer.escape(request.param("token")) + "\">"
                    + "<input type=\"hidden\" name=\"teacher_id\" value=\"" + teacher.optInt("id") + "\">"
                    + "<p>Report " + StubServer.escape(teacher.optString("name_eng")) + "</p>"
                    + "<p><textarea name=\"content\"></textarea></p><p><input type=\"submit\" value=\"Send\"></p></form>");
        });

        server.page("mobapp/report_teacher/send", request -> {
            JSONObject user = state.user(request.param("token"));
            JSONObject teacher = teacher(state, parseInt(request.param("teacher_id")));
            String content = request.param("content");
            if (user == null || teacher == null || content == null || content.trim().isEmpty()) {
                return StubServer.Reply.html("mobapp/report_teacher", "<p class=\"error\">Please write what happened.</p>");
            }
            state.list("teacher_reports").put(new JSONObject().put("users_id", user.optInt("users_id"))
                    .put("teacher_id", teacher.optInt("id")).put("content", content.trim()).put("created", now(state)));
            return StubServer.Reply.redirect(request.baseUrl() + "/mobapp/close?reported=1");
        });

        // memos: a memo belongs to a lesson (lesson_id); the kept one is shown on the teacher

        server.api("memos/list", request -> {
            JSONObject user = state.requireUser(request);
            String text = request.text("text");
            JSONArray memos = list(user, "memos");
            List<JSONObject> found = new ArrayList<>();
            for (int i = memos.length() - 1; i >= 0; i--) {
                JSONObject memo = memos.optJSONObject(i);
                if (text == null || memo.optString("text").toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                    found.add(memo);
                }
            }
            int page = Math.max(1, request.integer("pagination", 1));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * MEMO_PAGE; i < found.size() && i < page * MEMO_PAGE; i++) {
                JSONObject memo = found.get(i);
                JSONObject teacher = memo.optBoolean("is_counselor") ? counselor(state) : teacher(state, memo.optInt("teacher_id"));
                list.put(new JSONObject().put("lesson_id", memo.optInt("lesson_id")).put("user", user.optString("users_username"))
                        .put("teacher", teacher != null ? teacher.optString("name_eng") : "").put("created", memo.optString("created"))
                        .put("modified", memo.optString("modified")).put("text", memo.optString("text"))
                        .put("keep_memo", memo.optBoolean("keep_memo")));
            }
            return new JSONObject().put("memos", list).put("has_next", found.size() > page * MEMO_PAGE);
        });

        server.api("memos/create", request -> {
            JSONObject user = state.requireUser(request);
            String text = request.text("text");
            if (text == null || text.trim().isEmpty()) {
                throw new ApiError("memo_is_empty", "The memo is empty.");
            }
            boolean counselor = request.body.optBoolean("is_counselor", false);
            // the Study memo screen sends the text alone (MemoNetworkHelper.createMemo(queue, text, ..)): a memo of no teacher
            int teacherId = counselor || !request.body.has("teacher_id") ? 0 : requireTeacher(state, request.integer("teacher_id", 0)).optInt("id");
            boolean keep = request.body.optBoolean("keep_memo", false);
            JSONArray memos = list(user, "memos");
            if (keep) {
                JSONObject kept = keptMemo(memos, teacherId, counselor);
                if (kept != null) {
                    kept.put("keep_memo", false);
                }
            }
            int lessonId = newMemoLessonId(state, user, memos, teacherId, counselor);
            JSONObject memo = new JSONObject().put("lesson_id", lessonId).put("teacher_id", teacherId).put("is_counselor", counselor)
                    .put("text", text).put("keep_memo", keep).put("created", now(state)).put("modified", now(state));
            memos.put(memo);
            return new JSONObject().put("created", true).put("lesson_id", lessonId).put("memo", text);
        });

        server.api("memos/update", request -> {
            JSONObject memo = requireMemo(list(state.requireUser(request), "memos"), request.integer("lesson_id", 0));
            String text = request.text("text");
            if (text == null || text.trim().isEmpty()) {
                throw new ApiError("memo_is_empty", "The memo is empty.");
            }
            memo.put("text", text).put("modified", now(state));
            return new JSONObject().put("updated", true);
        });

        server.api("memos/delete", request -> {
            JSONArray memos = list(state.requireUser(request), "memos");
            requireMemo(memos, request.integer("lesson_id", 0));
            memos.remove(indexOf(memos, "lesson_id", request.integer("lesson_id", 0)));
            return new JSONObject().put("deleted", true);
        });

        server.api("memos/keep_memo", request -> {
            JSONObject user = state.requireUser(request);
            boolean counselor = request.body.optBoolean("is_counselor", false);
            JSONObject kept = keptMemo(list(user, "memos"), counselor ? 0 : request.integer("teacher_id", 0), counselor);
            JSONObject memo = kept == null ? new JSONObject()
                    : new JSONObject().put("lesson_id", kept.optInt("lesson_id")).put("text", kept.optString("text"));
            return new JSONObject().put("memo", memo);
        });
    }

    private static StubServer.Reply placeholder(String path) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.75f));
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return StubServer.Reply.bytes("image/png", png.toByteArray());
    }

    // teachers

    static JSONObject teacher(State state, int id) {
        return state.find("teachers", "id", id);
    }

    /** The teacher by its id, or the avatar by its avatar_id, the id an avatar's page was opened with. */
    static JSONObject teacherOrAvatar(State state, int id) {
        JSONObject teacher = teacher(state, id);
        return teacher != null ? teacher : state.find("teachers", "avatar_id", id);
    }

    static JSONObject requireTeacher(State state, int id) {
        JSONObject teacher = teacherOrAvatar(state, id);
        if (teacher == null) {
            throw new ApiError("missing_teacher", "The teacher does not exist.");
        }
        return teacher;
    }

    /**
     * The avatar the avatar's page names: by its avatar_id, as the reservation list, the lesson
     * notice and the lesson history send it, or by its teacher id, as the search and favorite
     * lists do; null when no avatar has it.
     */
    static JSONObject avatar(State state, int id) {
        JSONObject avatar = state.find("teachers", "avatar_id", id);
        if (avatar == null || avatar.optInt("avatar_flg") != 1) {
            avatar = teacher(state, id);
        }
        return avatar != null && avatar.optInt("avatar_flg") == 1 ? avatar : null;
    }

    /** The teacher a status file is named by: its id, or an avatar's teacher_child_id. */
    private static JSONObject statusTeacher(State state, int id) {
        JSONObject teacher = teacher(state, id);
        return teacher != null ? teacher : state.find("teachers", "teacher_child_id", id);
    }

    static JSONObject counselor(State state) {
        return state.find("teachers", "counseling_flg", 1);
    }

    /** What the teacher's status file holds. */
    static String liveStatus(JSONObject teacher) {
        switch (teacher.optInt("status", 4)) {
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            case 5:
                return teacher.has("reserved_users_id") ? String.valueOf(teacher.optInt("reserved_users_id")) : "3";
            default:
                return "0";
        }
    }

    /** The half months counted from year 0: the first half of a month, then its second. */
    private static int half(LocalDate start) {
        return start.getYear() * 24 + (start.getMonthValue() - 1) * 2 + (start.getDayOfMonth() < 16 ? 0 : 1);
    }

    /** A teacher's ranking figures of the half that many halves before the latest ranking, or null. */
    private static JSONObject figures(JSONObject teacher, int ago) {
        JSONArray past = teacher.optJSONArray("past_rankings");
        return ago <= 0 ? teacher : past == null ? null : past.optJSONObject(ago - 1);
    }

    /** The teachers a user may see: all but the hidden ones. */
    private static List<JSONObject> visible(State state, JSONObject user) {
        JSONArray hidden = user == null ? null : State.server(user).optJSONArray("hidden_teachers");
        List<JSONObject> teachers = new ArrayList<>();
        JSONArray all = state.list("teachers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject teacher = all.optJSONObject(i);
            if (hidden == null || indexOf(hidden, teacher.optInt("id")) < 0) {
                teachers.add(teacher);
            }
        }
        return teachers;
    }

    /**
     * teachers/search and search_count: the teachers that meet the conditions, src_view and
     * avatar_flg (0 all, 1 avatars, 2 no avatars), in the requested order.
     */
    private static List<JSONObject> search(State state, Request request, JSONObject user) throws JSONException {
        JSONObject conditions = request.body.optJSONObject("conditions");
        if (conditions == null) {
            conditions = new JSONObject();
        }
        String view = request.query.getOrDefault("src_view", "");
        int avatars = request.integer("avatar_flg", 0);
        JSONArray favorites = user == null ? new JSONArray() : list(user, "favorite_teachers");
        JSONArray category = null;
        if (conditions.optInt("favorite_category_id", 0) != 0) {
            JSONObject found = user == null ? null : find(list(user, "favorite_categories"), "id", conditions.optInt("favorite_category_id"));
            category = found != null ? list(found, "teachers") : new JSONArray();
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject teacher : visible(state, user)) {
            int id = teacher.optInt("id");
            boolean avatar = teacher.optInt("avatar_flg") == 1;
            // the counselor is reached through counseling, not through the search
            if (teacher.optInt("counseling_flg") == 1 || (avatars == 1 && !avatar) || (avatars == 2 && avatar)) {
                continue;
            }
            if (view.equals("home_native_now") && teacher.optInt("native_now_flg") != 1) {
                continue;
            }
            if (conditions.optInt("favorite", 0) == 1 && indexOf(favorites, id) < 0) {
                continue;
            }
            if (category != null && indexOf(category, id) < 0) {
                continue;
            }
            if (matches(teacher, conditions) && openBetween(state, teacher, conditions)) {
                found.add(teacher);
            }
        }
        sort(found, request.integer("order", 1));
        return found;
    }

    private static boolean matches(JSONObject teacher, JSONObject conditions) {
        String text = conditions.optString("text", "").trim().toLowerCase(Locale.ROOT);
        if (!text.isEmpty() && !(teacher.optString("name_eng") + " " + teacher.optString("name") + " "
                + teacher.optString("message") + " " + teacher.optString("message_translation")).toLowerCase(Locale.ROOT).contains(text)) {
            return false;
        }
        String name = conditions.optString("teacher_name_text", "").trim().toLowerCase(Locale.ROOT);
        if (!name.isEmpty() && !(teacher.optString("name_eng") + " " + teacher.optString("name")).toLowerCase(Locale.ROOT).contains(name)) {
            return false;
        }
        int status = conditions.optInt("status", 0);
        // 1: can take a lesson now; 3: online (anything but offline)
        if ((status == 1 && teacher.optInt("status") != 1) || (status == 3 && teacher.optInt("status", 4) == 4)) {
            return false;
        }
        // age 2 is the teens, 3 the twenties ... 6 fifty and over
        int age = conditions.optInt("age", 0);
        if (age > 1) {
            int decade = teacher.optInt("age") / 10;
            if (age < 6 ? decade != age - 1 : decade < 5) {
                return false;
            }
        }
        int gender = conditions.optInt("teachers_gender", 0);
        if (gender != 0 && teacher.optInt("gender") != gender) {
            return false;
        }
        int course = conditions.optInt("lesson_course", -1);
        if (course > 0 && indexOf(list(teacher, "course_badge"), course) < 0) {
            return false;
        }
        JSONArray nationality = conditions.optJSONArray("nationality");
        if (nationality != null && nationality.length() > 0 && indexOf(nationality, teacher.optInt("nationality_id")) < 0) {
            return false;
        }
        JSONObject features = conditions.optJSONObject("features");
        if (features != null) {
            for (Iterator<String> flags = features.keys(); flags.hasNext(); ) {
                String flag = flags.next();
                if (features.optInt(flag) == 1 && teacher.optInt(flag) != 1) {
                    return false;
                }
            }
        }
        JSONArray coins = conditions.optJSONArray("coin");
        if (coins != null && coins.length() > 0 && indexOf(coins, teacher.optInt("coin")) < 0) {
            return false;
        }
        return true;
    }

    /**
     * The day search (lesson_from, lesson_to: "yyyy-MM-dd HH:mm"): the teacher has a half hour
     * still to come in the window that is open (ReservationsApi.isOpen) and not reserved.
     */
    private static boolean openBetween(State state, JSONObject teacher, JSONObject conditions) {
        String from = conditions.optString("lesson_from", "").trim();
        String to = conditions.optString("lesson_to", "").trim();
        if (from.length() < 16 || to.length() < 16) {
            return true;
        }
        LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(state.now()), JAPAN);
        LocalDateTime end = LocalDateTime.parse(to.substring(0, 16), MINUTE);
        for (LocalDateTime time = LocalDateTime.parse(from.substring(0, 16), MINUTE); time.isBefore(end); time = time.plusMinutes(30)) {
            if (time.isAfter(now) && ReservationsApi.isOpen(teacher, time) && ReservationsApi.holder(state, teacher, time) == null) {
                return true;
            }
        }
        return false;
    }

    /** order 1 recommended (standby first, then rating), 2 rating, 3 lessons, 4 favorites, 5 coins. */
    private static void sort(List<JSONObject> teachers, int order) {
        Comparator<JSONObject> rating = Comparator.comparingDouble((JSONObject teacher) -> -teacher.optDouble("rating", 0));
        switch (order) {
            case 2:
                teachers.sort(rating);
                break;
            case 3:
                teachers.sort(Comparator.comparingInt((JSONObject teacher) -> -teacher.optInt("lessons")));
                break;
            case 4:
                teachers.sort(Comparator.comparingInt((JSONObject teacher) -> -teacher.optInt("favorite_count")));
                break;
            case 5:
                teachers.sort(Comparator.comparingInt((JSONObject teacher) -> teacher.optInt("coin")));
                break;
            default:
                teachers.sort(Comparator.comparingInt((JSONObject teacher) -> teacher.optInt("status") == 1 ? 0 : 1).thenComparing(rating));
                break;
        }
    }

    /** The fields both the list and the ranking answer with (Teacher.createTeacherFromList/Ranking). */
    private static JSONObject commonFields(State state, Request request, JSONObject teacher) throws JSONException {
        JSONObject country = country(state, teacher.optInt("nationality_id"));
        return new JSONObject().put("id", teacher.optInt("id")).put("name", teacher.optString("name"))
                .put("name_eng", teacher.optString("name_eng")).put("status", teacher.optInt("status", 4))
                .put("rating", teacher.optDouble("rating", 0)).put("lessons", teacher.optInt("lessons"))
                .put("favorite_count", teacher.optInt("favorite_count"))
                .put("image_main", UsersApi.absolute(request, teacher.optJSONObject("images").optString("main")))
                .put("nationality_id", teacher.optInt("nationality_id")).put("residence_id", teacher.optInt("residence_id"))
                .put("youtube_tag", teacher.isNull("youtube_tag") ? JSONObject.NULL : teacher.optString("youtube_tag"))
                .put("coin_min", teacher.optInt("coin")).put("coin_max", teacher.optInt("coin") + teacher.optInt("coin_callan"))
                .put("age", teacher.optInt("age")).put("evaluation_count", reviewCount(teacher))
                .put("message_eng", teacher.optString("message")).put("message", teacher.optString("message_translation"))
                .put("avatar_flg", teacher.optInt("avatar_flg")).put("avatar_type", teacher.optInt("avatar_type"))
                .put("avatar_id", teacher.optInt("avatar_id"))
                .put("country_name", country != null ? country.optString("name") : "")
                .put("country_image", country != null ? UsersApi.absolute(request, country.optString("country_image")) : "");
    }

    private static JSONObject listFields(State state, Request request, JSONObject teacher, JSONObject user) throws JSONException {
        JSONObject residence = country(state, teacher.optInt("residence_id"));
        JSONObject fields = commonFields(state, request, teacher)
                .put("favorite", isFavorite(user, teacher) ? 1 : 0)
                .put("callan_discount_flg", teacher.optInt("callan_halfprice_flg") == 1)
                .put("coin", teacher.optInt("coin")).put("coin_callan", teacher.optInt("coin_callan"))
                .put("teacher_child_id", teacher.optInt("teacher_child_id"))
                .put("residence_name", residence != null ? residence.optString("name") : "")
                .put("residence_image", residence != null ? UsersApi.absolute(request, residence.optString("country_image")) : "");
        for (String flag : new String[]{"beginner_teacher_flg", "native_speaker_flg", "suitable_for_children_flg", "counseling_flg", "native_now_flg"}) {
            fields.put(flag, teacher.optInt(flag));
        }
        return fields;
    }

    private static JSONObject rankingFields(State state, Request request, JSONObject teacher, JSONObject user) throws JSONException {
        return commonFields(state, request, teacher).put("favorite", isFavorite(user, teacher))
                .put("reserves", teacher.optInt("reserves")).put("blocked_by_teacher_flg", 0);
    }

    /** teachers/detail's teacher (Teacher.createTeacherFromDetail). */
    static JSONObject detailFields(State state, Request request, JSONObject teacher, JSONObject user) throws JSONException {
        JSONObject fields = listFields(state, request, teacher, user);
        JSONObject country = country(state, teacher.optInt("nationality_id"));
        fields.put("favorite", isFavorite(user, teacher));
        fields.put("message", teacher.optString("message")).put("message_translation", teacher.optString("message_translation"))
                .put("staff_message", teacher.optString("staff_message"))
                .put("staff_message_translation", teacher.optString("staff_message_translation"));
        fields.remove("message_eng");
        fields.put("country_name", country != null ? country.optString("name") : "");
        fields.put("state_button", buttonState(teacher, user));
        for (String key : new String[]{"course_badge", "hobbies", "choosen_for_age", "ratings"}) {
            fields.put(key, list(teacher, key));
        }
        JSONArray features = new JSONArray();
        JSONArray all = state.list("teacher_features");
        for (int i = 0; i < all.length(); i++) {
            if (teacher.optInt(all.optJSONObject(i).optString("param_name")) == 1) {
                features.put(all.optJSONObject(i).optString("name"));
            }
        }
        fields.put("features", features);
        JSONObject images = teacher.optJSONObject("images");
        JSONArray album = new JSONArray();
        for (int i = 0; i < list(images, "album").length(); i++) {
            album.put(UsersApi.absolute(request, list(images, "album").optString(i)));
        }
        fields.put("images", new JSONObject().put("main", UsersApi.absolute(request, images.optString("main"))).put("album", album));
        JSONArray reviews = list(teacher, "reviews");
        int own = 0;
        int comments = 0;
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject review = reviews.optJSONObject(i);
            comments += review.optString("message").isEmpty() ? 0 : 1;
            own += user != null && review.optInt("users_id") == user.optInt("users_id") ? 1 : 0;
        }
        fields.put("evaluation", new JSONObject().put("count", reviews.length()).put("comment_count", comments).put("self_comment_count", own));
        fields.put("review", reviews.length() > 0 ? reviewFields(newestReviews(teacher).get(0), user) : JSONObject.NULL);
        fields.put("instructor_history", teacher.optString("instructor_history"));
        if (teacher.has("reserve_and_cancel")) {
            fields.put("reserve_and_cancel", teacher.optJSONObject("reserve_and_cancel"));
        }
        fields.put("show_cancellation_alert_flg", teacher.optBoolean("show_cancellation_alert_flg", false));
        fields.put("reservation_lesson_count", teacher.optInt("reserves"));
        fields.put("lesson_now_count", Math.max(0, teacher.optInt("lessons") - teacher.optInt("reserves")));
        // the user's own lessons with the teacher ("past_lessons")
        int selfLessons = 0;
        String last = null;
        JSONArray lessons = state.list("past_lessons");
        for (int i = 0; user != null && i < lessons.length(); i++) {
            JSONObject lesson = lessons.optJSONObject(i);
            if (lesson.optInt("users_id") == user.optInt("users_id") && lesson.optInt("teacher_id") == teacher.optInt("id")) {
                selfLessons++;
                last = last == null || lesson.optString("datetime").compareTo(last) > 0 ? lesson.optString("datetime") : last;
            }
        }
        fields.put("self_lesson_count", selfLessons);
        if (last != null) {
            fields.put("selfDaysPast", ChronoUnit.DAYS.between(LocalDateTime.parse(last, SERVER_TIME).toLocalDate(),
                    Instant.ofEpochMilli(state.now()).atZone(JAPAN).toLocalDate()));
        }
        fields.put("hidden_flg", user != null && indexOf(list(user, "hidden_teachers"), teacher.optInt("id")) >= 0 ? 1 : 0);
        if (teacher.has("open_reservations")) {
            fields.put("open_reservations", teacher.optJSONArray("open_reservations"));
        }
        return fields;
    }

    /** Teacher.ButtonState's id: NO_SIGN_IN without a user, else the teacher's state. */
    private static int buttonState(JSONObject teacher, JSONObject user) {
        if (user == null) {
            return 1;
        }
        switch (teacher.optInt("status", 4)) {
            case 1:
                return teacher.optInt("counseling_flg") == 1 ? 11 : 2;
            case 2:
                return 4;
            case 3:
                return 5;
            case 5:
                return teacher.optInt("reserved_users_id") == user.optInt("users_id") ? 3 : 5;
            default:
                return 6;
        }
    }

    private static boolean isFavorite(JSONObject user, JSONObject teacher) {
        return user != null && indexOf(list(user, "favorite_teachers"), teacher.optInt("id")) >= 0;
    }

    private static JSONObject country(State state, int id) {
        JSONArray regions = state.list("teacher_regions");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject country = find(list(regions.optJSONObject(i), "country_list"), "id", id);
            if (country != null) {
                return country;
            }
        }
        return null;
    }

    /**
     * A reservation of the user with the teacher that is still to come ("reservations" of the
     * data, kept by ReservationsApi: users_id, teachers_id, begin_at, cancelled).
     */
    private static boolean hasReservation(State state, JSONObject user, int teacherId) {
        JSONArray reservations = state.list("reservations");
        String now = now(state);
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.optJSONObject(i);
            if (reservation.optInt("users_id") == user.optInt("users_id")
                    && reservation.optInt("teachers_id") == teacherId
                    && !reservation.optBoolean("cancelled") && reservation.optString("begin_at").compareTo(now) > 0) {
                return true;
            }
        }
        return false;
    }

    // reviews

    private static int reviewCount(JSONObject teacher) {
        return list(teacher, "reviews").length();
    }

    private static List<JSONObject> newestReviews(JSONObject teacher) {
        List<JSONObject> reviews = new ArrayList<>();
        JSONArray all = list(teacher, "reviews");
        for (int i = 0; i < all.length(); i++) {
            reviews.add(all.optJSONObject(i));
        }
        reviews.sort(Comparator.comparing((JSONObject review) -> review.optString("date")).reversed());
        return reviews;
    }

    /** order 0 newest, 1 highest rating, 2 lowest rating; selfReviews_flg: the user's own only. */
    private static JSONObject reviews(State state, Request request, JSONObject teacher) throws JSONException {
        JSONObject user = state.optionalUser(request);
        if (teacher == null) {
            throw new ApiError("missing_teacher", "The teacher does not exist.");
        }
        List<JSONObject> reviews = newestReviews(teacher);
        boolean own = request.body.optBoolean("selfReviews_flg", false);
        int selfCount = 0;
        for (JSONObject review : reviews) {
            selfCount += user != null && review.optInt("users_id") == user.optInt("users_id") ? 1 : 0;
        }
        if (own) {
            reviews.removeIf(review -> user == null || review.optInt("users_id") != user.optInt("users_id"));
        }
        int order = request.integer("order", 0);
        if (order == 1) {
            reviews.sort(Comparator.comparingInt((JSONObject review) -> -review.optInt("rating")));
        } else if (order == 2) {
            reviews.sort(Comparator.comparingInt((JSONObject review) -> review.optInt("rating")));
        }
        int page = Math.max(1, request.integer("pagination", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * REVIEW_PAGE; i < reviews.size() && i < page * REVIEW_PAGE; i++) {
            list.put(reviewFields(reviews.get(i), user));
        }
        return new JSONObject().put("reviews", list).put("has_next", reviews.size() > page * REVIEW_PAGE)
                .put("comment_count", reviewCount(teacher)).put("self_comment_count", selfCount);
    }

    private static JSONObject reviewFields(JSONObject review, JSONObject user) throws JSONException {
        JSONObject votes = review.optJSONObject("votes");
        int voted = user == null || votes == null ? 0 : votes.optInt(String.valueOf(user.optInt("users_id")), 0);
        return new JSONObject().put("review_id", review.optInt("review_id")).put("rating", review.optInt("rating"))
                .put("message", review.optString("message")).put("date", review.optString("date"))
                .put("age", review.optInt("age", -1)).put("gender", review.optInt("gender"))
                .put("like_total", review.optInt("like_total")).put("voted", voted);
    }

    private static JSONObject findReview(State state, int reviewId) {
        JSONArray teachers = state.list("teachers");
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject review = find(list(teachers.optJSONObject(i), "reviews"), "review_id", reviewId);
            if (review != null) {
                return review;
            }
        }
        return null;
    }

    // favorite lists

    private static String categoryName(Request request) {
        String name = request.text("favorite_category_name");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError("favorite_category_name_is_required", "The list needs a name.");
        }
        return name.trim();
    }

    private static JSONObject requireCategory(JSONObject user, Request request) {
        JSONObject category = find(list(user, "favorite_categories"), "id", request.integer("favorite_category_id", 0));
        if (category == null) {
            throw new ApiError("missing_favorite_category", "The list does not exist.");
        }
        return category;
    }

    // memos

    private static JSONObject keptMemo(JSONArray memos, int teacherId, boolean counselor) {
        for (int i = 0; i < memos.length(); i++) {
            JSONObject memo = memos.optJSONObject(i);
            if (memo.optBoolean("keep_memo") && memo.optBoolean("is_counselor") == counselor
                    && (counselor || memo.optInt("teacher_id") == teacherId)) {
                return memo;
            }
        }
        return null;
    }

    private static JSONObject requireMemo(JSONArray memos, int lessonId) {
        JSONObject memo = find(memos, "lesson_id", lessonId);
        if (memo == null) {
            throw new ApiError("missing_memo", "The memo does not exist.");
        }
        return memo;
    }

    /**
     * The lesson a new memo belongs to: the user's latest lesson with the teacher that has no memo
     * yet ("past_lessons"), else a new id after all lessons and memos.
     */
    private static int newMemoLessonId(State state, JSONObject user, JSONArray memos, int teacherId, boolean counselor) {
        JSONArray lessons = state.list("past_lessons");
        int lessonId = 0;
        String latest = "";
        int max = 0;
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject lesson = lessons.optJSONObject(i);
            max = Math.max(max, lesson.optInt("lesson_id"));
            if (!counselor && lesson.optInt("users_id") == user.optInt("users_id") && lesson.optInt("teacher_id") == teacherId
                    && find(memos, "lesson_id", lesson.optInt("lesson_id")) == null && lesson.optString("datetime").compareTo(latest) > 0) {
                lessonId = lesson.optInt("lesson_id");
                latest = lesson.optString("datetime");
            }
        }
        for (int i = 0; i < memos.length(); i++) {
            max = Math.max(max, memos.optJSONObject(i).optInt("lesson_id"));
        }
        return lessonId != 0 ? lessonId : max + 1;
    }

    // small helpers

    /** The array under key (in a user: under its server part), made when missing. */
    static JSONArray list(JSONObject object, String key) {
        JSONObject holder = object.has("server") && object.has("users_id") ? State.server(object) : object;
        JSONArray array = holder.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            State.put(holder, key, array);
        }
        return array;
    }

    private static JSONObject find(JSONArray array, String key, int id) {
        int index = indexOf(array, key, id);
        return index < 0 ? null : array.optJSONObject(index);
    }

    private static int indexOf(JSONArray array, String key, int id) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optInt(key, Integer.MIN_VALUE) == id) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOf(JSONArray array, int value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optInt(i, Integer.MIN_VALUE) == value) {
                return i;
            }
        }
        return -1;
    }

    private static String now(State state) {
        return Instant.ofEpochMilli(state.now()).atZone(JAPAN).format(SERVER_TIME);
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
