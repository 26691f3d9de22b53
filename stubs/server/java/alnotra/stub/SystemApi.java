// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The system jobs: the environment check (users/environment_check, and the test image that
 * InternetSpeedTask downloads from the speed-check site this server stands in for), the prompts
 * of the main screen (teachers/first_recommend, lesson/create_failure_rate) and the partner-app
 * extras (teachers/sapuri_recommend). Teachers are those of "teachers" in the data file.
 * <p>
 * The user's "server.environment_check" holds the last results sent (1 passed, 0 failed, and the
 * user_agent), "server.connection_speeds" the lesson connection speeds uploaded.
 * </p>
 */
public class SystemApi {

    /** The environment check's results (EnvCheck*Fragment), each 1 or 0. */
    private static final String[] ENV_CHECK_KEYS = {"os_support", "app_version", "internet_speed", "camera", "microphone", "audio"};

    /** User.AccountType: STUDY_SAPURI_BIZ_PLAN_PAID (17) to STUDY_SAPURI_EVERYDAY_PLAN_FREE (20). */
    private static final int[] SAPURI_PLANS = {17, 20};

    private static byte[] sSpeedTestImage;

    public static void register(StubServer server) {
        State state = server.state();

        server.api("users/environment_check", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject results = new JSONObject();
            for (String key : ENV_CHECK_KEYS) {
                if (request.body.has(key)) {
                    int value = request.integer(key, -1);
                    if (value != 0 && value != 1) {
                        throw new ApiError(ApiError.USER_VALIDATION_ERROR, "The value of " + key + " is invalid.");
                    }
                    results.put(key, value);
                }
            }
            results.put("user_agent", request.text("user_agent"));
            State.server(user).put("environment_check", results);
            return new JSONObject();
        });

        // InternetSpeedTask's download (EnvCheckInternetFragment)
        server.page("Support/BatchImage/HPIM0050w800.JPG", request -> StubServer.Reply.bytes("image/jpeg", speedTestImage()));

        // the teacher offered to a user who has had no lesson yet: one free now (type 2, a lesson at
        // once), else the counselor (type 1, a reservation)
        server.api("teachers/first_recommend", request -> {
            JSONObject user = state.requireUser(request);
            if (user.optInt("first_lesson_flg") != 1) {
                return new JSONObject().put("recommend", 0);
            }
            List<JSONObject> free = freeTeachers(state);
            if (!free.isEmpty()) {
                return new JSONObject().put("recommend", 1).put("id", free.get(0).optInt("id")).put("recommend_teacher_type", 2);
            }
            JSONObject counselor = state.find("teachers", "counseling_flg", 1);
            if (counselor == null) {
                return new JSONObject().put("recommend", 0);
            }
            return new JSONObject().put("recommend", 1).put("id", counselor.optInt("id")).put("recommend_teacher_type", 1);
        });

        // the teachers offered to a Study Sapuri user: those free now, best rated first
        server.api("teachers/sapuri_recommend", request -> {
            JSONObject user = state.requireUser(request);
            int plan = user.optInt("account_status");
            if (plan < SAPURI_PLANS[0] || plan > SAPURI_PLANS[1]) {
                throw new ApiError(ApiError.USER_VALIDATION_ERROR, "This is not a Study Sapuri account.");
            }
            JSONArray teachers = new JSONArray();
            for (JSONObject teacher : freeTeachers(state)) {
                JSONObject residence = teacherCountry(state, teacher.optInt("residence_id"));
                teachers.put(new JSONObject().put("id", teacher.optInt("id")).put("name", teacher.optString("name"))
                        .put("name_eng", teacher.optString("name_eng")).put("status", teacher.optInt("status"))
                        .put("rating", teacher.optDouble("rating", 0)).put("lessons", teacher.optInt("lessons"))
                        .put("image_main", UsersApi.absolute(request, teacher.optJSONObject("images").optString("main")))
                        .put("residence_name", residence != null ? residence.optString("name") : "")
                        .put("residence_image", residence != null ? UsersApi.absolute(request, residence.optString("country_image")) : ""));
            }
            return new JSONObject().put("teachers", teachers);
        });

        server.api("lesson/create_failure_rate", request -> {
            JSONObject user = state.requireUser(request);
            JSONArray speeds = request.body.optJSONArray("connection_speed");
            if (speeds == null || speeds.length() == 0) {
                throw new ApiError("create_or_update_lesson_connection_speed_detail_failed", "No connection speeds were sent.");
            }
            for (int i = 0; i < speeds.length(); i++) {
                JSONObject speed = speeds.optJSONObject(i);
                if (speed == null || speed.optString("chat_hash").isEmpty()) {
                    throw new ApiError("create_or_update_lesson_connection_speed_detail_failed", "A connection speed has no lesson.");
                }
            }
            JSONArray saved = UsersApi.array(State.server(user), "connection_speeds");
            for (int i = 0; i < speeds.length(); i++) {
                saved.put(speeds.get(i));
            }
            return new JSONObject().put("created", true);
        });
    }

    /** Teachers free for a lesson now (status 1), best rated first; no avatars or counselors. */
    private static List<JSONObject> freeTeachers(State state) {
        List<JSONObject> free = new ArrayList<>();
        JSONArray all = state.list("teachers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject teacher = all.optJSONObject(i);
            if (teacher.optInt("status") == 1 && teacher.optInt("avatar_flg") == 0 && teacher.optInt("counseling_flg") == 0) {
                free.add(teacher);
            }
        }
        free.sort(Comparator.comparingDouble((JSONObject teacher) -> teacher.optDouble("rating", 0)).reversed());
        return free;
    }

    /** A country of "teacher_regions" (with its flag image). */
    private static JSONObject teacherCountry(State state, int id) {
        JSONArray regions = state.list("teacher_regions");
        for (int i = 0; i < regions.length(); i++) {
            JSONArray countries = regions.optJSONObject(i).optJSONArray("country_list");
            for (int j = 0; countries != null && j < countries.length(); j++) {
                if (countries.optJSONObject(j).optInt("id") == id) {
                    return countries.optJSONObject(j);
                }
            }
        }
        return null;
    }

    private static synchronized byte[] speedTestImage() {
        if (sSpeedTestImage == null) {
            // a plain black 800 x 600 picture
            BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            sSpeedTestImage = out.toByteArray();
        }
        return sSpeedTestImage;
    }
}
