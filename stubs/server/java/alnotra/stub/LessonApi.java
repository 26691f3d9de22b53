// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * lessons: start, the lesson room, chat, review
 * <p>
 * A lesson the server starts (lesson/start, avatar_start, counseling_start) is kept under
 * "lessons_on_air" in the shape of "past_lessons" (lesson_id, users_id, teacher_id, chathash,
 * lesson_number, datetime, lesson_type, minutes, connect_id, review..., chatlog), with what the
 * running lesson needs besides (onair_id, end_time, requested_lesson_time, the room's commands).
 * While it runs the teacher is in a lesson (status 3); when it ends (the teacher's
 * lessonDisconnect, the student leaving, force_terminate) it moves to "past_lessons", where
 * history, chat logs and the review find it, and the teacher is free again. The room itself is
 * LessonRoom; chat files go to the server's uploads (uploads/lesson/&lt;chat hash&gt;/), served
 * over TLS.
 * </p>
 * <p>
 * Also here: the avatar's and the counselor's pages, the counselor's calendar and reservation
 * (into ReservationsApi's "reservations", with the counseling sheet), the pages where the student
 * says what he wants from lessons (kept as the user's server "lesson_request"), the review (stars,
 * the teacher's new review) and the trouble report ("lesson_troubles").
 * </p>
 * "lesson" of the data file: the lesson length, how often the app reports the connection speed,
 * the video service's settings (twilio/servers), the useful phrases, the avatar page's poll period and how many one-star reviews a student may
 * give before the support page is asked for instead.
 */
public class LessonApi {

    private static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter NUMBER_DATE = DateTimeFormatter.ofPattern("yyMMdd", Locale.US);
    private static final DateTimeFormatter SLOT_KEY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);

    public static void register(StubServer server) {
        State state = server.state();

        // starting a lesson

        server.api("lesson/start", request -> {
            JSONObject user = state.requireUser(request);
            checkStatus(user, request);
            JSONObject teacher = TeachersApi.requireTeacher(state, request.integer("teachers_id", 0));
            boolean reserved = teacher.optInt("status") == 5 && teacher.optInt("reserved_users_id") == user.optInt("users_id");
            if (teacher.optInt("status") != 1 && !reserved) {
                throw new ApiError("teacher_not_available", "The teacher is not available now.");
            }
            return startFields(state, start(state, user, teacher, reserved ? 2 : 1, preselected(state, user)));
        });

        server.api("twilio/servers", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject video = settings(state).optJSONObject("video");
            long now = state.now() / 1000;
            return new JSONObject().put("is_using_skyway", video.optBoolean("is_using_skyway"))
                    .put("skyway_key", video.optString("skyway_key"))
                    .put("skyway_credentials", new JSONObject().put("timestamp", now)
                            .put("ttl", video.optLong("credential_ttl")).put("authToken", state.newToken()).toString())
                    .put("skyway_id", "student-" + user.optInt("users_id") + "-" + state.newCode(6))
                    .put("video_bandwidth", video.optInt("video_bandwidth")).put("audio_bandwidth", video.optInt("audio_bandwidth"));
        });

        // the lesson's clock, requests and textbook

        server.api("lesson/nowtime", request -> new JSONObject().put("nowtime", state.now() / 1000));

        server.api("lesson/endtime", request -> {
            JSONObject lesson = requireOwnLesson(state, request);
            return new JSONObject().put("end_time_stamp", lesson.optLong("end_time"));
        });

        server.api("lesson/useful_phrases", request -> {
            state.requireUser(request);
            return new JSONObject().put("phrases", settings(state).optJSONArray("useful_phrases"));
        });

        server.api("lesson/save_lesson_request", request -> {
            JSONObject lesson = onAir(state, state.requireUser(request));
            if (lesson == null) {
                throw new ApiError("no_lesson_on_air", "There is no lesson now.");
            }
            lesson.put("requested_lesson_time", request.integer("requested_lesson_time", 0));
            return new JSONObject().put("saved", true);
        });

        server.api("lesson/fetch_lesson_request", request -> {
            JSONObject lesson = requireOwnLesson(state, request);
            JSONObject wishes = State.server(state.requireUser(request)).optJSONObject("lesson_request");
            JSONObject lessonRequest = new JSONObject(wishes == null ? "{}" : wishes.toString());
            return new JSONObject().put("lesson_request", lessonRequest.put("lesson_time", lesson.optInt("requested_lesson_time")));
        });

        server.api("lesson/update_onair_textbooks", request -> {
            JSONObject lesson = requireOwnLesson(state, request);
            JSONObject[] found = TextbooksApi.find(state, request.integer("connect_id", 0));
            if (found == null) {
                throw new ApiError(ApiError.USER_VALIDATION_ERROR, "There is no such textbook.");
            }
            lesson.put("connect_id", found[2].optInt("connect_id"));
            return new JSONObject().put("jpn", found[0].optString("category_title") + " - " + found[2].optString("title"));
        });

        server.api("lesson/fetch_callan_progress", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject[] found = TextbooksApi.find(state, request.integer("connect_id", 0));
            boolean callan = found != null && found[2].optInt("textbook_category_type") == 2;
            JSONObject progress = State.server(user).optJSONObject("callan_progress");
            return new JSONObject().put("result", found != null).put("is_callan", callan)
                    .put("textbook", new JSONObject().put("callan_progress", progress == null ? new JSONObject() : progress));
        });

        server.api("lesson/save_connection_speed", request -> {
            JSONObject lesson = onAir(state, state.requireUser(request));
            JSONArray speeds = request.body.optJSONArray("connection_speed");
            if (lesson != null && speeds != null) {
                for (int i = 0; i < speeds.length(); i++) {
                    TeachersApi.list(lesson, "connection_speed").put(speeds.get(i));
                }
            }
            return new JSONObject().put("saved", lesson != null);
        });

        server.api("lesson/avatar_start", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject teacher = TeachersApi.avatar(state, request.integer("teachers_id", 0));
            if (teacher == null || teacher.optInt("status") != 1) {
                throw new ApiError("teacher_not_available", "The teacher is not available now.");
            }
            return startFields(state, start(state, user, teacher, 1, preselected(state, user)));
        });

        server.api("lesson/counseling_start", request -> {
            JSONObject user = state.requireUser(request);
            checkStatus(user, request);
            JSONObject counselor = TeachersApi.counselor(state);
            if (counselor == null || counselor.optInt("status") != 1) {
                throw new ApiError("teacher_not_available", "The counselor is not available now.");
            }
            JSONObject lesson = start(state, user, counselor, 1, preselected(state, user));
            return startFields(state, lesson).put("teacher_id", counselor.optInt("id")).put("connect_id", lesson.optInt("connect_id"));
        });

        // the avatar's and the counselor's pages, the counselor's calendar

        server.api("teachers/avatar_detail", request -> {
            JSONObject teacher = TeachersApi.avatar(state, request.integer("teachers_id", 0));
            if (teacher == null) {
                throw new ApiError("missing_teacher", "The teacher is not an avatar.");
            }
            return new JSONObject().put("teacher", TeachersApi.detailFields(state, request, teacher, state.optionalUser(request)))
                    .put("request_interval", settings(state).optInt("avatar_request_interval"));
        });

        server.api("teachers/counselor_detail", request -> {
            JSONObject counselor = TeachersApi.counselor(state);
            if (counselor == null) {
                throw new ApiError("missing_teacher", "There is no counselor.");
            }
            return new JSONObject().put("teacher", TeachersApi.detailFields(state, request, counselor, state.optionalUser(request)));
        });

        server.api("teachers/counselor_slot", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject counselor = TeachersApi.counselor(state);
            LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(state.now()), JAPAN);
            LocalDateTime start = now.toLocalDate().atStartOfDay();
            JSONObject states = new JSONObject();
            for (int i = 0; i < 7 * 48; i++) {
                LocalDateTime time = start.plusMinutes(30L * i);
                JSONObject taken = reservationAt(state, counselor.optInt("id"), null, time);
                JSONObject mine = reservationAt(state, 0, user, time);
                int slot = !time.isAfter(now) ? 6 : mine != null ? (mine == taken ? 1 : 3)
                        : !ReservationsApi.isOpen(counselor, time) ? 0 : taken != null ? 4 : 8;
                if (slot != 0) {
                    states.put(SLOT_KEY.format(time), new JSONObject().put("state", slot).put("open_counselor", slot == 8 ? 1 : 0));
                }
            }
            return new JSONObject().put("start_date", start.toLocalDate().toString()).put("states", states).put("show_caution_flg", 0);
        });

        server.api("reservations/couseling_create", request -> {
            JSONObject user = state.requireUser(request);
            checkStatus(user, request);
            JSONObject counselor = TeachersApi.counselor(state);
            JSONObject sheet = request.body.optJSONObject("questionnaire_items");
            if (sheet == null || sheet.length() == 0) {
                throw new ApiError("no_counseling_sheet", "The counseling sheet is missing.");
            }
            LocalDateTime begin;
            try {
                begin = LocalDateTime.parse(request.text("begin_at"), SERVER_TIME);
            } catch (RuntimeException e) {
                begin = null;
            }
            LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(state.now()), JAPAN);
            if (begin == null || !begin.isAfter(now) || !ReservationsApi.isOpen(counselor, begin)
                    || reservationAt(state, counselor.optInt("id"), null, begin) != null || reservationAt(state, 0, user, begin) != null) {
                throw new ApiError("teacher_not_available", "The slot is not open.");
            }
            int id = 0;
            JSONArray reservations = state.list("reservations");
            for (int i = 0; i < reservations.length(); i++) {
                id = Math.max(id, reservations.optJSONObject(i).optInt("reservation_id"));
            }
            reservations.put(new JSONObject().put("reservation_id", id + 1).put("users_id", user.optInt("users_id"))
                    .put("teachers_id", counselor.optInt("id")).put("begin_at", SERVER_TIME.format(begin))
                    .put("connect_id", preselected(state, user)).put("substitute_teacher_flg", 0).put("coin", 0)
                    .put("cancelled", false).put("questionnaire_items", sheet));
            return new JSONObject().put("created", true).put("teacher_id", counselor.optInt("id"));
        });

        // chat files

        server.api("lesson/upload_file_attachment", request -> {
            JSONObject lesson = onAir(state, state.requireUser(request));
            Request.FilePart file = request.files.get("attached_files[0]");
            if (lesson == null || file == null) {
                throw new ApiError(ApiError.USER_VALIDATION_ERROR, lesson == null ? "There is no lesson now." : "No file was sent.");
            }
            // named <lesson id>_<file name>: the app shows what follows the URL's first '_'
            String path = "uploads/lesson/" + lesson.optString("chathash") + "/" + lesson.optInt("lesson_id") + "_" + file.fileName;
            state.uploads().put(path, file.data);
            return new JSONObject().put("file", server.tlsHost() + "/" + path);
        });

        server.page("uploads/lesson/*", request -> {
            byte[] data = state.uploads().get(request.path.substring(1));
            return data == null ? StubServer.Reply.notFound() : StubServer.Reply.bytes("application/octet-stream", data);
        });

        // what the student wants from lessons (the web pages of Study and of the lesson start)

        for (String page : new String[]{"mobapp/request_lesson", "mobapp/request_lesson_inner"}) {
            server.page(page, request -> {
                JSONObject user = state.user(request.param("token"));
                if (user == null) {
                    return StubServer.Reply.html("Lesson requests", "<p>Please sign in.</p>");
                }
                JSONObject wishes = State.server(user).optJSONObject("lesson_request");
                StringBuilder form = new StringBuilder("<form method=\"post\" action=\"/mobapp/request_lesson/save?token="
                        + StubServer.escape(request.param("token")) + "&back=/" + page + "\">\n");
                for (String field : new String[]{"self_introduction", "incorrect_grammar", "other_request"}) {
                    form.append("<p><label>").append(field).append(" <input name=\"").append(field).append("\" value=\"")
                            .append(StubServer.escape(wishes == null ? "" : wishes.optString(field))).append("\"></label></p>\n");
                }
                return StubServer.Reply.html("Lesson requests", form.append("<button>Save</button></form>").toString());
            });
        }

        server.page("mobapp/request_lesson/save", request -> {
            JSONObject user = state.user(request.param("token"));
            if (user == null) {
                return StubServer.Reply.html("Lesson requests", "<p>Please sign in.</p>");
            }
            JSONObject wishes = new JSONObject();
            for (String field : new String[]{"self_introduction", "incorrect_grammar", "other_request"}) {
                wishes.put(field, request.param(field) == null ? "" : request.param(field));
            }
            State.server(user).put("lesson_request", wishes);
            return StubServer.Reply.redirect(request.param("back") + "?token=" + request.param("token"));
        });

        // ending a lesson

        server.api("lesson/force_terminate", request -> {
            JSONObject user = state.requireUser(request);
            int ended = 0;
            for (JSONObject lesson = onAir(state, user); lesson != null; lesson = onAir(state, user)) {
                finish(state, lesson);
                ended++;
            }
            return new JSONObject().put("terminated", ended);
        });

        server.api("lesson/force_terminate/disconnection_cancellation", request -> {
            JSONObject lesson = requireOwnLesson(state, request);
            if (!lesson.optBoolean("finished")) {
                lesson.put("cancelled_by_teacher", true);
                finish(state, lesson);
            }
            return new JSONObject().put("cancelled", lesson.optBoolean("cancelled_by_teacher"));
        });

        // after a lesson: the review and the trouble report

        server.api("lesson/review", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject lesson = requireOwnLesson(state, request);
            if (!lesson.optBoolean("finished", true) || lesson.optInt("review_button", 1) != 1) {
                throw new ApiError("the_lesson_has_a_review_already", "The lesson has a review already.");
            }
            if (request.integer("system_trouble_flg", 0) == 1) {
                lesson.put("review_button", 4).put("system_trouble_flg", 1);
                return new JSONObject().put("reviewed", true);
            }
            // the app sends the stars turned around: 0 for five stars, 4 for one
            int stars = 5 - request.integer("review", 0);
            if (stars == 1 && lowEvaluations(state, user) >= settings(state).optInt("low_evaluation_limit")) {
                throw new ApiError("many_low_evaluations", "Please tell us what happened.");
            }
            String comment = request.text("review_comment") == null ? "" : request.text("review_comment");
            lesson.put("review", stars).put("review_button", 2).put("review_comment", comment)
                    .put("system_trouble_flg", request.integer("system_trouble_flg", 0))
                    .put("textbook_review", request.integer("textbook_review", -1))
                    .put("textbook_review_comment", request.text("textbook_review_comment") == null ? "" : request.text("textbook_review_comment"));
            JSONObject teacher = TeachersApi.teacher(state, lesson.optInt("teacher_id"));
            if (teacher != null) {
                JSONArray ratings = TeachersApi.list(teacher, "ratings");
                ratings.put(stars - 1, ratings.optInt(stars - 1) + 1);
                int reviewId = 0;
                JSONArray teachers = state.list("teachers");
                for (int i = 0; i < teachers.length(); i++) {
                    JSONArray reviews = TeachersApi.list(teachers.optJSONObject(i), "reviews");
                    for (int j = 0; j < reviews.length(); j++) {
                        reviewId = Math.max(reviewId, reviews.optJSONObject(j).optInt("review_id"));
                    }
                }
                TeachersApi.list(teacher, "reviews").put(new JSONObject().put("review_id", reviewId + 1)
                        .put("users_id", user.optInt("users_id")).put("rating", stars).put("message", comment)
                        .put("date", SERVER_TIME.format(Instant.ofEpochMilli(state.now()).atZone(JAPAN)))
                        .put("gender", user.optInt("users_gender")).put("age", age(state, user))
                        .put("like_total", 0).put("votes", new JSONObject()));
            }
            return new JSONObject().put("reviewed", true);
        });

        server.api("slack/lesson_trouble", request -> {
            requireOwnLesson(state, request);
            state.list("lesson_troubles").put(new JSONObject().put("chat_hash", request.text("chat_hash"))
                    .put("contents", request.text("contents")).put("information", request.text("information")));
            return new JSONObject().put("posted", true);
        });
    }

    // lessons

    /** The lesson of this chat hash, on air or past, or null. */
    static JSONObject lesson(State state, String chatHash) {
        for (String list : new String[]{"lessons_on_air", "past_lessons"}) {
            JSONArray lessons = state.list(list);
            for (int i = 0; i < lessons.length(); i++) {
                if (lessons.optJSONObject(i).optString("chathash").equals(chatHash)) {
                    return lessons.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The user's lesson on air, or null. */
    static JSONObject onAir(State state, JSONObject user) {
        JSONArray lessons = state.list("lessons_on_air");
        for (int i = 0; i < lessons.length(); i++) {
            if (lessons.optJSONObject(i).optInt("users_id") == user.optInt("users_id")) {
                return lessons.optJSONObject(i);
            }
        }
        return null;
    }

    /** The request's chat_hash lesson of the request's user. */
    private static JSONObject requireOwnLesson(State state, Request request) {
        JSONObject user = state.requireUser(request);
        JSONObject lesson = lesson(state, request.text("chat_hash"));
        if (lesson == null || lesson.optInt("users_id") != user.optInt("users_id")) {
            throw new ApiError(ApiError.USER_VALIDATION_ERROR, "There is no such lesson.");
        }
        return lesson;
    }

    /** The app sends the account status it knows (user_status); another one is a mismatch. */
    private static void checkStatus(JSONObject user, Request request) {
        if (request.integer("user_status", -1) != user.optInt("account_status")) {
            throw new ApiError("status_mismatch_error", "The account status has changed.");
        }
    }

    /** A new lesson of the user with the teacher, on air from now. */
    static JSONObject start(State state, JSONObject user, JSONObject teacher, int lessonType, int connectId) throws JSONException {
        int id = 0;
        int count = 0;
        for (String list : new String[]{"lessons_on_air", "past_lessons"}) {
            JSONArray lessons = state.list(list);
            for (int i = 0; i < lessons.length(); i++) {
                id = Math.max(id, lessons.optJSONObject(i).optInt("lesson_id"));
                count += lessons.optJSONObject(i).optInt("users_id") == user.optInt("users_id") ? 1 : 0;
            }
        }
        Instant now = Instant.ofEpochMilli(state.now());
        int minutes = settings(state).optInt("minutes");
        JSONObject lesson = new JSONObject().put("lesson_id", id + 1).put("users_id", user.optInt("users_id"))
                .put("teacher_id", teacher.optInt("id")).put("chathash", state.newToken())
                .put("lesson_number", NUMBER_DATE.format(now.atZone(JAPAN)) + "-" + (id + 1))
                .put("datetime", SERVER_TIME.format(now.atZone(JAPAN))).put("lesson_type", lessonType)
                .put("minutes", minutes).put("connect_id", connectId).put("review", 0).put("review_button", 1)
                .put("review_comment", "").put("chatlog", new JSONArray())
                .put("onair_id", id + 1).put("lesson_count", count + 1).put("finished", false)
                .put("end_time", now.getEpochSecond() + minutes * 60L).put("teacher_status", teacher.optInt("status"));
        teacher.put("status", 3);
        state.list("lessons_on_air").put(lesson);
        return lesson;
    }

    /** What lesson/start and its kin answer. */
    private static JSONObject startFields(State state, JSONObject lesson) throws JSONException {
        return new JSONObject().put("chat_hash", lesson.optString("chathash")).put("onair_id", lesson.optInt("onair_id"))
                .put("lesson_count", lesson.optInt("lesson_count")).put("lesson_type", lesson.optInt("lesson_type"))
                .put("reserve_coin", 0).put("substitute_lesson", false)
                .put("lesson_connection_speed_interval", settings(state).optInt("connection_speed_interval"));
    }

    /** The user's textbook for the next lesson: the preselected one, else the default. */
    private static int preselected(State state, JSONObject user) {
        JSONObject textbooks = State.server(user).optJSONObject("textbooks");
        int connectId = textbooks == null ? 0 : textbooks.optInt("preselection");
        return connectId != 0 ? connectId : state.object("port_info").optInt("defaultTextbook");
    }

    /** A line of the lesson's chat log: member_type 1 the student, 2 the teacher, 5 the student's files. */
    static JSONObject chat(State state, JSONObject lesson, int memberType, String text) throws JSONException {
        JSONObject line = new JSONObject().put("member_type", memberType).put("text", text)
                .put("time", SERVER_TIME.format(Instant.ofEpochMilli(state.now()).atZone(JAPAN)));
        lesson.getJSONArray("chatlog").put(line);
        return line;
    }

    /** Ends a lesson on air: it becomes a past lesson and the teacher is free again. */
    static void finish(State state, JSONObject lesson) throws JSONException {
        JSONArray onAir = state.list("lessons_on_air");
        for (int i = 0; i < onAir.length(); i++) {
            if (onAir.optJSONObject(i) == lesson) {
                onAir.remove(i);
                lesson.put("finished", true);
                JSONObject teacher = TeachersApi.teacher(state, lesson.optInt("teacher_id"));
                if (teacher != null && teacher.optInt("status") == 3) {
                    teacher.put("status", lesson.optInt("teacher_status") == 5 ? 1 : lesson.optInt("teacher_status"));
                }
                state.list("past_lessons").put(lesson);
                return;
            }
        }
    }

    /** The user's one-star reviews. */
    private static int lowEvaluations(State state, JSONObject user) {
        int count = 0;
        for (JSONObject lesson : TextbooksApi.lessons(state, user)) {
            count += lesson.optInt("review_button") == 2 && lesson.optInt("review") == 1 ? 1 : 0;
        }
        return count;
    }

    private static int age(State state, JSONObject user) {
        try {
            return Period.between(LocalDate.parse(user.optString("users_birthday")),
                    Instant.ofEpochMilli(state.now()).atZone(JAPAN).toLocalDate()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The reservation (not cancelled) of the teacher, or of the user, at this time. */
    private static JSONObject reservationAt(State state, int teacherId, JSONObject user, LocalDateTime time) {
        JSONArray reservations = state.list("reservations");
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.optJSONObject(i);
            if (!reservation.optBoolean("cancelled") && reservation.optString("begin_at").equals(SERVER_TIME.format(time))
                    && (user != null ? reservation.optInt("users_id") == user.optInt("users_id")
                    : reservation.optInt("teachers_id") == teacherId)) {
                return reservation;
            }
        }
        return null;
    }

    private static JSONObject settings(State state) {
        return state.object("lesson");
    }
}
