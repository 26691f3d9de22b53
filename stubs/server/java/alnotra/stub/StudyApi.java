// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Self-study (Network/NetworkHelperSubs/SpeakingTestNetworkHelper, LearningVideoNetworkHelper,
 * curation/Network/NetworkHelper): speaking training, the Versant overview, Callan training, the
 * monthly speaking test with its results and recommended textbooks, the E-Station pages and the
 * curated videos with the YouTube Data API requests the app makes for them.
 * <p>
 * The data file holds the courses ("speaking_trainings", "versant", "callan", "monthly_tests",
 * "e_station", "youtube_curation", "youtube"); what a user did is kept in the user's "server"
 * part: "training_results", "versant_progress", "callan" (status, hide_flg, completed_pps,
 * results), "monthly_results" and "favorite_videos". Audio and image paths of the data are
 * answered as URLs on this server (the audio files themselves are not served).
 * </p>
 * <p>
 * The monthly test is graded from the recordings themselves: each answer's WAV is cut into 20 ms
 * frames, a frame counting as speech when it is loud enough; fluency is the share of the answer
 * time spoken, pronunciation the mean loudness of the speech, grammar and vocabulary the share of
 * answers with at least a second of speech.
 * </p>
 */
public class StudyApi {

    private static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyy-MM", Locale.US);
    private static final String ALREADY_ATTENDED = "error.test_data_already_exist";
    private static final String NOT_FOUND = "data_not_found";

    public static void register(StubServer server) {
        State state = server.state();
        registerTrainings(server, state);
        registerCallan(server, state);
        registerMonthlyTest(server, state);
        registerVideos(server, state);

        server.api("users/versant_progress_count", request -> {
            JSONObject progress = child(State.server(state.requireUser(request)), "versant_progress");
            String type = String.valueOf(request.integer("type", 0));
            JSONArray parts = new JSONArray();
            JSONArray data = state.object("versant").optJSONArray(type);
            if (data == null) {
                throw new ApiError(NOT_FOUND, "There is no such course.");
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject part = data.optJSONObject(i);
                JSONArray exercises = new JSONArray();
                JSONArray list = part.optJSONArray("exercises_list");
                for (int j = 0; j < list.length(); j++) {
                    JSONObject exercise = copy(list.optJSONObject(j));
                    exercise.put("progress_count", progress.optInt(type + "-" + part.optInt("part") + "-" + exercise.optInt("exercise_number")));
                    exercises.put(exercise);
                }
                parts.put(new JSONObject().put("part", part.optInt("part")).put("exercises_list", exercises));
            }
            return new JSONObject().put("training_data_list", parts);
        });

        // E-Station: the reading page (opened in the browser) and the listening page, whose items
        // are alnotra://audio links that the app's web view plays
        server.page("mobapp/e-station", request -> {
            if (state.user(request.param("token")) == null) {
                return StubServer.Reply.html("E-Station", "<p>Sign in to read E-Station.</p>");
            }
            StringBuilder html = new StringBuilder("<ul>\n");
            JSONArray articles = state.object("e_station").optJSONArray("reading");
            for (int i = 0; articles != null && i < articles.length(); i++) {
                JSONObject article = articles.optJSONObject(i);
                html.append("<li><h2>").append(StubServer.escape(article.optString("title"))).append("</h2><p>")
                        .append(StubServer.escape(article.optString("text"))).append("</p></li>\n");
            }
            return StubServer.Reply.html("E-Station", html.append("</ul>").toString());
        });
        server.page("mobapp/e-station/listening-top", request -> {
            if (state.user(request.param("token")) == null) {
                return StubServer.Reply.html("Listening", "<p>Sign in to listen.</p>");
            }
            StringBuilder html = new StringBuilder("<ul>\n");
            JSONArray items = state.object("e_station").optJSONArray("listening");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String link = "alnotra://audio?url=" + java.net.URLEncoder.encode(UsersApi.absolute(request, item.optString("audio")), java.nio.charset.StandardCharsets.UTF_8);
                html.append("<li><a href=\"").append(StubServer.escape(link)).append("\">")
                        .append(StubServer.escape(item.optString("title"))).append("</a></li>\n");
            }
            return StubServer.Reply.html("Listening", html.append("</ul>").toString());
        });
    }

    // ---- speaking training ----

    private static void registerTrainings(StubServer server, State state) {
        server.api("users/trainings_list", request -> {
            state.requireUser(request);
            JSONArray list = new JSONArray();
            JSONArray trainings = state.list("speaking_trainings");
            for (int i = 0; i < trainings.length(); i++) {
                JSONObject training = trainings.optJSONObject(i);
                list.put(new JSONObject().put("training_id", training.optInt("training_id"))
                        .put("training_title", training.optString("training_title"))
                        .put("training_status", training.optInt("training_status")));
            }
            return new JSONObject().put("training_list", list);
        });

        server.api("users/trainings_data_list", request -> {
            state.requireUser(request);
            JSONObject training = training(state, request);
            JSONArray parts = new JSONArray();
            JSONArray list = training.optJSONArray("parts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject part = copy(list.optJSONObject(i));
                part.remove("exercises");
                part.put("training_id", training.optInt("training_id"));
                parts.put(part);
            }
            return new JSONObject().put("training_data_list", parts);
        });

        server.api("users/trainings_exercises_list", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject training = training(state, request);
            JSONObject part = byId(training.optJSONArray("parts"), "id", request.integer("training_data_id", -1), "training data");
            JSONArray results = UsersApi.array(State.server(user), "training_results");
            JSONArray exercises = new JSONArray();
            JSONArray list = part.optJSONArray("exercises");
            for (int i = 0; i < list.length(); i++) {
                JSONObject exercise = copy(list.optJSONObject(i));
                exercise.remove("questions");
                int count = 0;
                String last = "";
                for (int j = 0; j < results.length(); j++) {
                    JSONObject result = results.optJSONObject(j);
                    if (result.optInt("training_id") == training.optInt("training_id") && result.optInt("exercise_id") == exercise.optInt("exercise_id")) {
                        count++;
                        last = result.optString("end_time").substring(0, 10);
                    }
                }
                exercise.put("training_id", training.optInt("training_id")).put("training_data_id", part.optInt("id"))
                        .put("progress_count", count).put("last_date_taken", last);
                exercises.put(exercise);
            }
            return new JSONObject().put("exercises_list", exercises);
        });

        server.api("users/trainings_questions_list", request -> {
            state.requireUser(request);
            JSONObject training = training(state, request);
            JSONObject part = byId(training.optJSONArray("parts"), "id", request.integer("training_data_id", -1), "training data");
            JSONObject exercise = byId(part.optJSONArray("exercises"), "exercise_id", request.integer("exercise_id", -1), "exercise");
            JSONArray questions = new JSONArray();
            JSONArray list = exercise.optJSONArray("questions");
            for (int i = 0; i < list.length(); i++) {
                questions.put(withUrls(request, list.optJSONObject(i)));
            }
            return new JSONObject().put("question_list", questions);
        });

        server.api("users/trainings_save_result", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject training = training(state, request);
            JSONObject exercise = null;
            JSONArray parts = training.optJSONArray("parts");
            for (int i = 0; i < parts.length() && exercise == null; i++) {
                exercise = find(parts.optJSONObject(i).optJSONArray("exercises"), "exercise_id", request.integer("exercise_id", -1));
            }
            JSONArray questions = request.body.optJSONArray("questions");
            if (exercise == null || questions == null || questions.length() == 0) {
                throw new ApiError(ApiError.USER_VALIDATION_ERROR, "The exercise or its answers are missing.");
            }
            UsersApi.array(State.server(user), "training_results").put(new JSONObject()
                    .put("training_id", training.optInt("training_id")).put("exercise_id", exercise.optInt("exercise_id"))
                    .put("exercise_number", request.integer("exercise_number", 0)).put("format", request.integer("format", 0))
                    .put("start_time", time(request.text("start_time"), state)).put("end_time", time(request.text("end_time"), state))
                    .put("questions", questions));
            return new JSONObject();
        });
    }

    private static JSONObject training(State state, Request request) {
        return byId(state.list("speaking_trainings"), "training_id", request.integer("training_id", -1), "training");
    }

    // ---- Callan ----

    private static void registerCallan(StubServer server, State state) {
        server.api("users/chivox_callan_status", request -> {
            JSONObject callan = callan(state.requireUser(request));
            return new JSONObject().put("status", callan.optInt("status")).put("hide_flg", callan.optInt("hide_flg"));
        });

        server.api("users/chivox_callan_stages", request -> {
            JSONArray done = UsersApi.array(callan(state.requireUser(request)), "completed_pps");
            JSONObject data = state.object("callan");
            JSONObject response = new JSONObject();
            for (String key : new String[]{"score_perfect_to", "score_excellent_to", "score_good_to", "score_keeptrying_to",
                    "word_point_o_from", "word_point_x_from", "word_point_blank_from"}) {
                response.put(key, data.optInt(key));
            }
            JSONArray stages = new JSONArray();
            JSONArray list = data.optJSONArray("stages");
            for (int i = 0; i < list.length(); i++) {
                JSONObject stage = list.optJSONObject(i);
                boolean complete = true;
                JSONArray lessons = stage.optJSONArray("lessons");
                for (int j = 0; j < lessons.length(); j++) {
                    complete &= complete(lessons.optJSONObject(j), done);
                }
                stages.put(new JSONObject().put("id", stage.optInt("id")).put("complete_flg", complete));
            }
            return response.put("callan_stages", stages);
        });

        server.api("users/chivox_callan_lessons", request -> {
            JSONArray done = UsersApi.array(callan(state.requireUser(request)), "completed_pps");
            JSONObject stage = stage(state, request);
            JSONArray lessons = new JSONArray();
            JSONArray list = stage.optJSONArray("lessons");
            for (int i = 0; i < list.length(); i++) {
                JSONObject lesson = copy(list.optJSONObject(i));
                lesson.remove("pps");
                lessons.put(lesson.put("status", 1).put("complete_flg", complete(list.optJSONObject(i), done)));
            }
            return new JSONObject().put("callan_stage", stage.optInt("id")).put("callan_lessons", lessons);
        });

        server.api("users/chivox_callan_pps", request -> {
            JSONArray done = UsersApi.array(callan(state.requireUser(request)), "completed_pps");
            JSONObject stage = stage(state, request);
            JSONObject lesson = byId(stage.optJSONArray("lessons"), "id", request.integer("chivox_callan_lesson_id", -1), "lesson");
            JSONArray pps = new JSONArray();
            JSONArray list = lesson.optJSONArray("pps");
            for (int i = 0; i < list.length(); i++) {
                JSONObject pp = list.optJSONObject(i);
                pps.put(new JSONObject().put("id", pp.optInt("id")).put("number", pp.optInt("number")).put("status", 1)
                        .put("no_reading_flg", pp.optBoolean("no_reading_flg")).put("complete_flg", contains(done, pp.optInt("id"))));
            }
            return new JSONObject().put("callan_stage", stage.optInt("id"))
                    .put("chivox_callan_lesson_id", lesson.optInt("id")).put("callan_pps", pps);
        });

        server.api("users/chivox_callan_questions", request -> {
            state.requireUser(request);
            JSONObject stage = stage(state, request);
            JSONObject lesson = byId(stage.optJSONArray("lessons"), "id", request.integer("chivox_callan_lesson_id", -1), "lesson");
            JSONObject pp = byId(lesson.optJSONArray("pps"), "id", request.integer("chivox_callan_pp_id", -1), "PP");
            JSONArray questions = new JSONArray();
            JSONArray list = pp.optJSONArray("questions");
            for (int i = 0; i < list.length(); i++) {
                questions.put(withUrls(request, list.optJSONObject(i)).put("status", 1));
            }
            return new JSONObject().put("callan_stage", stage.optInt("id")).put("chivox_callan_lesson_id", lesson.optInt("id"))
                    .put("chivox_callan_pp_id", pp.optInt("id")).put("callan_questions", questions);
        });

        server.api("users/chivox_callan_save_result", request -> {
            JSONObject callan = callan(state.requireUser(request));
            JSONObject stage = stage(state, request);
            JSONObject lesson = byId(stage.optJSONArray("lessons"), "id", request.integer("chivox_callan_lesson_id", -1), "lesson");
            JSONObject pp = byId(lesson.optJSONArray("pps"), "id", request.integer("chivox_callan_pp_id", -1), "PP");
            int count = request.integer("question_count", 0);
            if (count <= 0) {
                throw new ApiError(ApiError.USER_VALIDATION_ERROR, "No question was answered.");
            }
            UsersApi.array(callan, "results").put(new JSONObject().put("pp_id", pp.optInt("id")).put("question_count", count)
                    .put("time", SERVER_TIME.format(Instant.ofEpochMilli(state.now()).atZone(JAPAN))));
            // a PP is completed once all its questions were answered
            JSONArray done = UsersApi.array(callan, "completed_pps");
            if (count >= pp.optJSONArray("questions").length() && !contains(done, pp.optInt("id"))) {
                done.put(pp.optInt("id"));
            }
            return new JSONObject();
        });
    }

    private static JSONObject callan(JSONObject user) {
        return child(State.server(user), "callan");
    }

    private static JSONObject stage(State state, Request request) {
        return byId(state.object("callan").optJSONArray("stages"), "id", request.integer("callan_stage", -1), "stage");
    }

    private static boolean complete(JSONObject lesson, JSONArray done) {
        JSONArray pps = lesson.optJSONArray("pps");
        for (int i = 0; i < pps.length(); i++) {
            if (!contains(done, pps.optJSONObject(i).optInt("id"))) {
                return false;
            }
        }
        return true;
    }

    // ---- monthly speaking test ----

    private static void registerMonthlyTest(StubServer server, State state) {
        server.api("users/monthly_diagnosis_status", request -> {
            JSONObject user = state.requireUser(request);
            int type = request.integer("test_type", 0);
            String month = currentMonth(state);
            JSONObject test = monthlyTest(state, type);
            JSONObject latest = latestResult(user, type);
            boolean attended = latest != null && latest.optString("month").equals(month);
            return new JSONObject().put("status", attended ? 2 : 1).put("date", month)
                    .put("required_time", test.optInt("required_time"))
                    .put("has_new_result", latest != null && !latest.optBoolean("seen"))
                    .put("has_new_test", !attended)
                    .put("last_level_acquired", latest != null ? latest.optInt("level") : 0);
        });

        server.api("users/monthly_diagnosis_question", request -> {
            state.requireUser(request);
            int type = request.integer("test_type", 0);
            String month = request.text("test_date");
            if (!currentMonth(state).equals(month)) {
                throw new ApiError(NOT_FOUND, "There is no test for " + month + ".");
            }
            JSONArray questions = new JSONArray();
            JSONArray list = monthlyTest(state, type).optJSONArray("questions");
            for (int i = 0; i < list.length(); i++) {
                questions.put(withUrls(request, list.optJSONObject(i)));
            }
            return new JSONObject().put("test_id", testId(month, type)).put("questions", questions);
        });

        // the multipart upload of AudioUploadTask: "audiofile_<user>_<format>_<question>_wav" parts;
        // answers missing from the upload are asked for again (fail_audio), those already received
        // are kept, and once all are in the test is graded
        server.api("users/monthly_diagnosis_save_test_data", request -> {
            JSONObject user = state.requireUser(request);
            int testId = request.integer("test_id", 0);
            int type = testId % 10;
            String month = String.format(Locale.US, "%04d-%02d", testId / 1000, testId / 10 % 100);
            JSONObject test = monthlyTest(state, type);
            if (request.integer("test_type", -1) != type || !currentMonth(state).equals(month)) {
                throw new ApiError(NOT_FOUND, "The test is unknown.");
            }
            JSONObject latest = latestResult(user, type);
            if (latest != null && latest.optString("month").equals(month)) {
                throw new ApiError(ALREADY_ATTENDED, "This month's test has already been taken.");
            }
            JSONObject received = child(child(State.server(user), "monthly_uploads"), String.valueOf(testId));
            String prefix = "audiofile_" + user.optInt("users_id") + "_";
            JSONArray questions = test.optJSONArray("questions");
            JSONObject missing = null;
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.optJSONObject(i);
                String name = prefix + question.optInt("format_number") + "_" + question.optInt("question_number");
                Request.FilePart file = request.files.get(name + "_wav");
                if (file != null && file.data.length > 44) {
                    String path = "uploads/monthly/" + testId + "/" + name + ".wav";
                    state.uploads().put(path, file.data);
                    received.put(name, path);
                }
                if (missing == null && !received.has(name)) {
                    missing = new JSONObject().put("format_number", question.optInt("format_number"))
                            .put("question_number", question.optInt("question_number"));
                }
            }
            if (missing != null) {
                return new JSONObject().put("result", false).put("fail_audio", missing);
            }
            JSONObject result = grade(state, questions, received, prefix);
            result.put("test_type", type).put("month", month).put("test_id", testId)
                    .put("date_taken", LocalDate.ofInstant(Instant.ofEpochMilli(state.now()), JAPAN).toString())
                    .put("start_time", time(request.text("start_time"), state)).put("end_time", time(request.text("end_time"), state))
                    .put("seen", false);
            UsersApi.array(State.server(user), "monthly_results").put(result);
            State.server(user).optJSONObject("monthly_uploads").remove(String.valueOf(testId));
            return new JSONObject().put("result", true);
        });

        server.api("users/monthly_diagnosis_result", request -> {
            JSONObject user = state.requireUser(request);
            int type = request.integer("test_type", 0);
            JSONArray results = UsersApi.array(State.server(user), "monthly_results");
            JSONObject chosen = null;
            JSONArray dates = new JSONArray();
            String month = null;
            if (request.integer("first_load_flg", 0) != 1 && request.text("date") != null && request.text("date").length() >= 7) {
                month = request.text("date").substring(0, 7);
            }
            for (int i = results.length() - 1; i >= 0; i--) {
                JSONObject result = results.optJSONObject(i);
                if (result.optInt("test_type") != type) {
                    continue;
                }
                dates.put(result.optString("date_taken"));
                if (chosen == null && (month == null || month.equals(result.optString("month")))) {
                    chosen = result;
                }
            }
            JSONObject response = new JSONObject().put("date_taken", dates);
            JSONObject learning = State.server(user).optJSONObject("learning");
            if (learning != null) {
                response.put("diagnosis_total_level", learning.optInt("diagnosis_total_level"));
            }
            if (chosen == null) {
                return response.put("level", 0);
            }
            chosen.put("seen", true);
            for (String key : new String[]{"level", "total_score", "pronunciation", "fluency", "grammar", "vocabulary"}) {
                response.put(key, chosen.optInt(key));
            }
            JSONArray textbooks = recommendedTextbooks(state, chosen.optJSONArray("recommended_textbook"));
            if (textbooks.length() > 0) {
                response.put("recommended_textbook", textbooks);
            }
            return response;
        });

        // the diagnosis: the textbooks of the chosen purpose and kind that fit the level of the
        // month's result; they are kept with the result and shown with it
        server.api("users/monthly_diagnosis_recommended_textbook", request -> {
            JSONObject user = state.requireUser(request);
            JSONArray results = UsersApi.array(State.server(user), "monthly_results");
            String date = request.text("date");
            JSONObject result = null;
            for (int i = results.length() - 1; i >= 0 && result == null; i--) {
                JSONObject candidate = results.optJSONObject(i);
                if (date == null || date.length() < 7 || candidate.optString("month").equals(date.substring(0, 7))) {
                    result = candidate;
                }
            }
            JSONObject purposes = state.object("monthly_tests").optJSONObject("recommendations");
            JSONObject purpose = purposes.optJSONObject(String.valueOf(request.integer("purpose_id", 0)));
            JSONArray ids = purpose == null ? null : purpose.optJSONArray(String.valueOf(request.integer("textbook_type", 0)));
            if (result == null || ids == null) {
                throw new ApiError(NOT_FOUND, "There is nothing to recommend.");
            }
            JSONArray chosen = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject category = state.textbookCategory(ids.optInt(i));
                if (category != null && containsLevel(category, result.optInt("level"))) {
                    chosen.put(ids.optInt(i));
                }
            }
            if (chosen.length() == 0) {
                chosen = ids;
            }
            result.put("recommended_textbook", chosen);
            return new JSONObject().put("recommended_textbook", recommendedTextbooks(state, chosen));
        });
    }

    private static JSONObject monthlyTest(State state, int type) {
        JSONObject test = state.object("monthly_tests").optJSONObject(String.valueOf(type));
        if (test == null) {
            throw new ApiError(NOT_FOUND, "There is no such test.");
        }
        return test;
    }

    private static String currentMonth(State state) {
        return MONTH.format(YearMonth.from(Instant.ofEpochMilli(state.now()).atZone(JAPAN)));
    }

    /** yyyyMM and the type in one number, e.g. 2025-06 business: 2025061. */
    private static int testId(String month, int type) {
        return Integer.parseInt(month.replace("-", "")) * 10 + type;
    }

    private static JSONObject latestResult(JSONObject user, int type) throws JSONException {
        JSONArray results = UsersApi.array(State.server(user), "monthly_results");
        for (int i = results.length() - 1; i >= 0; i--) {
            if (results.optJSONObject(i).optInt("test_type") == type) {
                return results.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject grade(State state, JSONArray questions, JSONObject received, String prefix) throws JSONException {
        double spoken = 0;
        double answerTime = 0;
        double loudness = 0;
        int speechFrames = 0;
        int answered = 0;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            byte[] wav = state.uploads().get(received.optString(prefix + question.optInt("format_number") + "_" + question.optInt("question_number")));
            double seconds = 0;
            for (int at = 44; at + 640 <= wav.length; at += 640) {
                double sum = 0;
                for (int j = at; j < at + 640; j += 2) {
                    double sample = (short) ((wav[j] & 0xff) | (wav[j + 1] << 8));
                    sum += sample * sample;
                }
                double rms = Math.sqrt(sum / 320);
                if (rms > 500) {
                    seconds += 0.02;
                    speechFrames++;
                    loudness += Math.min(1, 20 * Math.log10(rms / 500) / 30);
                }
            }
            spoken += Math.min(seconds, question.optInt("answer_time"));
            answerTime += question.optInt("answer_time");
            answered += seconds >= 1 ? 1 : 0;
        }
        int fluency = (int) Math.round(100 * spoken / Math.max(1, answerTime));
        int pronunciation = speechFrames == 0 ? 0 : (int) Math.round(100 * loudness / speechFrames);
        int content = 100 * answered / Math.max(1, questions.length());
        int total = (fluency + pronunciation + 2 * content) / 4;
        return new JSONObject().put("fluency", fluency).put("pronunciation", pronunciation).put("grammar", content)
                .put("vocabulary", content).put("total_score", total).put("level", Math.min(10, 1 + total / 10));
    }

    private static JSONArray recommendedTextbooks(State state, JSONArray ids) throws JSONException {
        JSONArray textbooks = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject category = state.textbookCategory(ids.optInt(i));
            if (category != null) {
                textbooks.put(copy(category));
            }
        }
        return textbooks;
    }

    private static boolean containsLevel(JSONObject category, int level) {
        JSONArray levels = category.optJSONArray("level_id");
        for (int i = 0; levels != null && i < levels.length(); i++) {
            if (levels.optInt(i) == level) {
                return true;
            }
        }
        return false;
    }

    // ---- curated videos and the YouTube Data API ----

    private static void registerVideos(StubServer server, State state) {
        JSONObject curation = state.object("youtube_curation");

        // GET: Volley sends no body with a GET, so these need no token
        server.api("youtube_curation/categories", request -> {
            JSONArray categories = curation.optJSONArray("categories");
            return new JSONObject().put("categories", categories).put("has_category", categories.length() > 0 ? 1 : 0);
        });

        server.api("youtube_curation/home_video_list", request -> {
            JSONArray videos = new JSONArray();
            JSONArray home = curation.optJSONArray("home_videos");
            for (int i = 0; i < home.length(); i++) {
                String playlist = playlistOf(state, home.optString(i));
                if (playlist != null) {
                    videos.put(new JSONObject().put("video_id", home.optString(i)).put("playlist_id", playlist));
                }
            }
            return new JSONObject().put("videos", videos).put("has_category", curation.optJSONArray("categories").length() > 0 ? 1 : 0);
        });

        server.api("youtube_curation/video_list", request -> {
            state.optionalUser(request);
            int category = request.integer("category_id", 0);
            JSONArray videos = new JSONArray();
            JSONArray playlists = curation.optJSONArray("playlists");
            for (int i = 0; i < playlists.length(); i++) {
                JSONObject playlist = copy(playlists.optJSONObject(i));
                if (category == 0 || playlist.optInt("category_id") == category) {
                    JSONObject owner = find(curation.optJSONArray("categories"), "id", playlist.optInt("category_id"));
                    videos.put(playlist.put("category_name", owner == null ? "" : owner.optString("category_name")));
                }
            }
            return new JSONObject().put("videos", videos);
        });

        server.api("youtube_curation/favorites_list", request -> {
            JSONArray favorites = UsersApi.array(State.server(state.requireUser(request)), "favorite_videos");
            JSONArray videos = new JSONArray();
            for (int i = 0; i < favorites.length(); i++) {
                videos.put(new JSONObject().put("video_id", favorites.optString(i)));
            }
            return new JSONObject().put("videos", videos);
        });

        server.api("youtube_curation/favorites", request -> {
            JSONArray favorites = UsersApi.array(State.server(state.requireUser(request)), "favorite_videos");
            String videoId = request.text("video_id");
            if (video(state, videoId) == null) {
                throw new ApiError(NOT_FOUND, "The video is unknown.");
            }
            if (request.integer("add_favorites", 0) == 1) {
                if (!UsersApi.contains(favorites, videoId)) {
                    favorites.put(videoId);
                }
            } else {
                UsersApi.remove(favorites, videoId);
            }
            return new JSONObject();
        });

        // the YouTube Data API v3 (any key is taken): a playlist's items page by page, and videos
        server.page("youtube/v3/playlistItems", request -> {
            JSONArray ids = state.object("youtube").optJSONObject("playlists").optJSONArray(request.query.get("playlistId"));
            if (request.query.get("key") == null || ids == null) {
                // A missing key gets code 403 and an unknown playlist gets 404, but only inside
                // the body (see youtubeError). The reply itself is HTTP 200.
                return youtubeError(request.query.get("key") == null ? 403 : 404, "playlistNotFound");
            }
            // The page token here is a plain start index. A token that is not a number quietly
            // restarts at the first page, whereas the YouTube Data API rejects an invalid page
            // token with an error.
            int start = parse(request.query.get("pageToken"), 0);
            // The YouTube Data API accepts maxResults from 0 to 50 and defaults to 5. This stub
            // turns 0 (or a negative value) into 1 and has no upper limit, so maxResults=80
            // returns up to 80 items. Text that is not a number falls back to 5 instead of giving
            // an error.
            int max = Math.max(1, parse(request.query.get("maxResults"), 5));
            JSONArray items = new JSONArray();
            for (int i = start; i < Math.min(ids.length(), start + max); i++) {
                JSONObject video = video(state, ids.optString(i));
                JSONObject snippet = snippet(request, video).put("position", i)
                        .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", ids.optString(i)));
                items.put(new JSONObject().put("kind", "youtube#playlistItem").put("snippet", snippet));
            }
            JSONObject page = new JSONObject().put("kind", "youtube#playlistItemListResponse").put("items", items)
                    .put("pageInfo", new JSONObject().put("totalResults", ids.length()).put("resultsPerPage", max));
            // Only nextPageToken is ever set. For example, with 7 ids and maxResults 5, the first
            // page answers with token "5", and page "5" holds items 5 and 6 with no token. The
            // real API also sends prevPageToken on later pages, which this stub never does.
            if (start + max < ids.length()) {
                page.put("nextPageToken", String.valueOf(start + max));
            }
            return json(page);
        });

        // the thumbnails the app loads from i.ytimg.com, of the curation videos and of the teachers'
        // videos (youtube_tag): a plain image in a colour of its own per video
        server.page("vi/*", request -> {
            String id = request.path.split("/")[2];
            if (video(state, id) == null && !isTeacherVideo(state, id)) {
                return StubServer.Reply.notFound();
            }
            // Every file name under a video's path gets the same 320x180 image. The hqdefault.jpg
            // that snippet links to is 480x360 on i.ytimg.com.
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 180, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = image.createGraphics();
            graphics.setColor(java.awt.Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.5f, 0.7f));
            graphics.fillRect(0, 0, 320, 180);
            graphics.dispose();
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(image, "jpg", jpeg);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return StubServer.Reply.bytes("image/jpeg", jpeg.toByteArray());
        });

        server.page("youtube/v3/videos", request -> {
            // The part parameter is never read. contentDetails and statistics always come with the
            // snippet, and a request without part still succeeds. The YouTube Data API returns
            // only the parts asked for and refuses a request that has no part.
            if (request.query.get("key") == null) {
                return youtubeError(403, "forbidden");
            }
            JSONArray items = new JSONArray();
            String ids = request.query.get("id");
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                JSONObject video = video(state, id);
                if (video != null) {
                    items.put(new JSONObject().put("kind", "youtube#video").put("id", id).put("snippet", snippet(request, video))
                            .put("contentDetails", new JSONObject().put("duration", video.optString("duration")))
                            .put("statistics", new JSONObject().put("viewCount", video.optString("viewCount"))
                                    .put("likeCount", video.optString("likeCount")).put("dislikeCount", video.optString("dislikeCount"))));
                }
            }
            return json(new JSONObject().put("kind", "youtube#videoListResponse").put("items", items)
                    .put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", items.length())));
        });
    }

    private static JSONObject video(State state, String id) {
        JSONArray videos = state.object("youtube").optJSONArray("videos");
        for (int i = 0; id != null && i < videos.length(); i++) {
            if (id.equals(videos.optJSONObject(i).optString("id"))) {
                return videos.optJSONObject(i);
            }
        }
        return null;
    }

    /** Whether a teacher's video (youtube_tag) is this one. */
    private static boolean isTeacherVideo(State state, String id) {
        JSONArray teachers = state.list("teachers");
        for (int i = 0; i < teachers.length(); i++) {
            if (!teachers.optJSONObject(i).isNull("youtube_tag") && id.equals(teachers.optJSONObject(i).optString("youtube_tag"))) {
                return true;
            }
        }
        return false;
    }

    private static String playlistOf(State state, String videoId) {
        JSONObject playlists = state.object("youtube").optJSONObject("playlists");
        for (java.util.Iterator<String> keys = playlists.keys(); keys.hasNext(); ) {
            String playlist = keys.next();
            if (UsersApi.contains(playlists.optJSONArray(playlist), videoId)) {
                return playlist;
            }
        }
        return null;
    }

    private static JSONObject snippet(Request request, JSONObject video) throws JSONException {
        String thumbnail = request.baseUrl() + "/vi/" + video.optString("id") + "/hqdefault.jpg";
        return new JSONObject().put("title", video.optString("title")).put("description", video.optString("description"))
                .put("publishedAt", video.optString("publishedAt")).put("channelId", video.optString("channelId"))
                .put("channelTitle", video.optString("channelTitle"))
                .put("thumbnails", new JSONObject().put("high", new JSONObject().put("url", thumbnail)));
    }

    private static StubServer.Reply youtubeError(int code, String reason) throws JSONException {
        // Unlike a YouTube Data API error, this one has no errors list, and the reason (such as
        // "playlistNotFound") is put where the real API puts a readable message. It is also sent
        // through Reply.bytes with HTTP status 200, whereas the real API answers with the matching
        // 4xx status.
        return json(new JSONObject().put("error", new JSONObject().put("code", code).put("message", reason)));
    }

    private static StubServer.Reply json(JSONObject object) {
        return StubServer.Reply.bytes("application/json; charset=UTF-8", object.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    /** A copy with the audio and image paths of this server as URLs. */
    private static JSONObject withUrls(Request request, JSONObject item) throws JSONException {
        JSONObject copy = copy(item);
        for (java.util.Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if ((key.contains("audio") || key.equals("image")) && item.opt(key) instanceof String) {
                copy.put(key, UsersApi.absolute(request, item.optString(key)));
            }
        }
        return copy;
    }

    /** The app's times ("yyyy-MM-dd HH:mm:ss"), or the server's time when one is missing or invalid. */
    private static String time(String text, State state) {
        try {
            return SERVER_TIME.format(LocalDateTime.parse(text.trim(), SERVER_TIME));
        } catch (RuntimeException e) {
            return SERVER_TIME.format(Instant.ofEpochMilli(state.now()).atZone(JAPAN));
        }
    }

    private static JSONObject byId(JSONArray list, String key, int id, String what) {
        JSONObject item = find(list, key, id);
        if (item == null) {
            throw new ApiError(NOT_FOUND, "The " + what + " is unknown.");
        }
        return item;
    }

    private static JSONObject find(JSONArray list, String key, int id) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optInt(key, Integer.MIN_VALUE) == id) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray list, int value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject child(JSONObject parent, String key) {
        JSONObject child = parent.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            State.put(parent, key, child);
        }
        return child;
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int parse(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
