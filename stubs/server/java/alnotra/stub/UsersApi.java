// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * users/*: sign-in, the user's data and its changes, the lists the profile screens choose from,
 * time zones and the server time, currency, campaigns, push-notification tokens and the launch
 * counters (Network/NetworkHelperSubs/UsersNetworkHelper, NetworkHelper.requestSignIn/socialLogin).
 */
public class UsersApi {

    static final String STATUS_TEMPORARY = "temporary_user";
    static final String STATUS_INCORRECT_PASSWORD_TEMPORARY = "incorrect_password_temporary_user";
    static final String STATUS_REGISTERED = "registered_user";

    private static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static void register(StubServer server) {
        State state = server.state();

        server.api("users/login", request -> {
            JSONObject user = state.userByEmail(request.text("users_email"));
            String password = request.text("users_password");
            boolean matches = user != null && password != null
                    && password.equals(State.server(user).optString("password"));
            if (user != null && STATUS_TEMPORARY.equals(State.server(user).optString("users_status"))) {
                // the registration was not finished: the pages go on with the token
                if (!matches) {
                    return new JSONObject().put("users_status", STATUS_INCORRECT_PASSWORD_TEMPORARY);
                }
                return new JSONObject().put("users_status", STATUS_TEMPORARY)
                        .put("users_api_token", State.server(user).optString("api_token"));
            }
            if (!matches) {
                throw new ApiError(ApiError.EMAIL_AND_PASSWORD_IS_INCORRECT, "The e-mail address or the password is incorrect.");
            }
            return signIn(user);
        });

        server.api("users/sns_login", request -> {
            JSONObject user = state.userBySns(request.integer("sns_auth_type", 0), request.text("sns_auth_id"));
            if (user == null) {
                throw new ApiError("user_not_found", "No account is linked with this SNS account.");
            }
            if (STATUS_TEMPORARY.equals(State.server(user).optString("users_status"))) {
                return new JSONObject().put("users_status", STATUS_TEMPORARY)
                        .put("users_api_token", State.server(user).optString("api_token"));
            }
            return signIn(user);
        });

        server.api("users/show", request -> publicFields(state.requireUser(request), request));

        server.api("users/learning_status", request -> {
            JSONObject learning = State.server(state.requireUser(request)).optJSONObject("learning");
            JSONObject response = new JSONObject();
            if (learning != null) {
                response.put("level", learning.optInt("level"));
                response.put("diagnosis_total_level", learning.optInt("diagnosis_total_level"));
                JSONObject textbook = state.textbookCategory(learning.optInt("recommended_textbook", -1));
                if (textbook != null) {
                    response.put("recommended_textbook", new JSONObject(textbook.toString()));
                }
            }
            return response;
        });

        server.api("users/update", request -> {
            JSONObject user = state.requireUser(request);
            Request.FilePart image = request.files.get("profile_image");
            if (image != null) {
                saveProfileImage(state, user, image);
            } else {
                updateProfile(state, user, request);
            }
            return new JSONObject().put("updated", true).put("profile_image", absolute(request, user.optString("profile_image")));
        });

        server.api("users/timezones", request -> {
            Instant now = Instant.ofEpochMilli(state.now());
            JSONArray zones = new JSONArray();
            JSONArray list = state.list("timezones");
            for (int i = 0; i < list.length(); i++) {
                JSONObject zone = new JSONObject(list.optJSONObject(i).toString());
                int minutes = ZoneId.of(zone.optString("city_name")).getRules().getOffset(now).getTotalSeconds() / 60;
                zone.put("utc_offset", String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
                zone.put("jp_time_diff", minutes - 9 * 60);
                zones.put(zone);
            }
            return new JSONObject().put("timezone", zones).put("current_jp_time", SERVER_TIME.format(now.atZone(JAPAN)));
        });

        server.api("users/nationality_list", request -> new JSONObject().put("nationality_list", state.list("nationalities")));

        server.api("users/country_list", request -> new JSONObject().put("country_list", state.list("countries")));

        server.api("users/get_currency", request -> new JSONObject().put("currency", state.currencyFor(request.text("user_language"))));

        server.api("users/campaign", request -> {
            JSONObject user = state.optionalUser(request);
            String currency = user != null ? user.optString("currency_id") : request.text("currency");
            JSONArray campaigns = new JSONArray();
            JSONArray list = state.list("campaigns");
            for (int i = 0; i < list.length(); i++) {
                JSONObject campaign = new JSONObject(list.optJSONObject(i).toString());
                // a campaign may be limited to some currencies
                JSONArray currencies = (JSONArray) campaign.remove("currencies");
                if (currencies != null && !contains(currencies, currency)) {
                    continue;
                }
                campaign.put("webview_url", absolute(request, campaign.optString("webview_url")));
                campaigns.put(campaign);
            }
            return new JSONObject().put("campaigns", campaigns);
        });

        server.api("users/register_notification_token", request -> {
            JSONObject user = state.requireUser(request);
            String deviceToken = request.text("device_token");
            if (deviceToken == null || deviceToken.isEmpty()) {
                return new JSONObject().put("created", false).put("endpoint_created", false);
            }
            JSONArray tokens = array(State.server(user), "device_tokens");
            if (!contains(tokens, deviceToken)) {
                tokens.put(deviceToken);
            }
            return new JSONObject().put("created", true).put("endpoint_created", true);
        });

        server.api("users/subscribe", request -> {
            JSONObject serverPart = State.server(state.requireUser(request));
            String deviceToken = request.text("device_token");
            boolean known = contains(array(serverPart, "device_tokens"), deviceToken);
            JSONArray subscribed = array(serverPart, "subscribed_tokens");
            if (known && !contains(subscribed, deviceToken)) {
                subscribed.put(deviceToken);
            }
            return new JSONObject().put("subscribe", known);
        });

        server.api("users/unsubscribe", request -> {
            JSONArray subscribed = array(State.server(state.requireUser(request)), "subscribed_tokens");
            boolean removed = remove(subscribed, request.text("device_token"));
            return new JSONObject().put("unsubscribe", removed);
        });

        server.api("users/check_unique_time", request -> {
            JSONObject user = state.optionalUser(request);
            JSONObject check = new JSONObject().put("device_type", request.integer("device_type", 0))
                    .put("time", SERVER_TIME.format(Instant.ofEpochMilli(state.now()).atZone(JAPAN)));
            if (user != null) {
                check.put("users_id", user.optInt("users_id"));
            }
            state.uniqueUserChecks().add(check);
            return new JSONObject();
        });

        server.api("users/register_idfa", request -> {
            String idfa = request.text("idfa");
            if (idfa == null || idfa.isEmpty()) {
                throw new ApiError(ApiError.USER_VALIDATION_ERROR, "The idfa is required.");
            }
            state.registeredAdIds().add(new JSONObject().put("idfa", idfa).put("device", request.integer("device", 0)));
            return new JSONObject();
        });
    }

    /**
     * The answer of a sign-in. first_login_flg is 1 on the account's first sign-in; a forced
     * sign-out is over once the user signs in again.
     */
    static JSONObject signIn(JSONObject user) throws JSONException {
        JSONObject server = State.server(user);
        boolean first = !server.optBoolean("signed_in");
        server.put("signed_in", true);
        user.put("force_logout_flg", 0);
        return new JSONObject().put("users_status", server.optString("users_status", STATUS_REGISTERED))
                .put("users_api_token", server.optString("api_token"))
                .put("first_login_flg", first ? 1 : 0);
    }

    /** users/show: the user without the server's part, with absolute URLs. */
    static JSONObject publicFields(JSONObject user, Request request) throws JSONException {
        JSONObject fields = new JSONObject(user.toString());
        fields.remove("server");
        fields.put("profile_image", absolute(request, fields.optString("profile_image")));
        return fields;
    }

    /** A path on this server ("/uploads/...") as a URL the app can load; other values stay. */
    static String absolute(Request request, String url) {
        return url.startsWith("/") ? request.baseUrl() + url : url;
    }

    /**
     * The profile fields users/update sends (UsersNetworkHelper.updateUser): each one present is
     * checked, and only when all are valid are they stored.
     */
    private static void updateProfile(State state, JSONObject user, Request request) throws JSONException {
        JSONObject changes = new JSONObject();
        JSONObject body = request.body;

        String nickname = request.text("users_username");
        if (nickname != null) {
            if (nickname.trim().isEmpty()) {
                throw invalid("Enter a nickname.");
            }
            changes.put("users_username", nickname.trim());
        }
        if (body.has("users_gender")) {
            int gender = request.integer("users_gender", -1);
            if (gender < 0 || gender > 3) {
                throw invalid("The gender is invalid.");
            }
            changes.put("users_gender", gender);
        }
        String birthday = request.text("users_birthday");
        if (birthday != null) {
            try {
                LocalDate date = LocalDate.parse(birthday.trim());
                if (date.isAfter(LocalDate.now(JAPAN))) {
                    throw invalid("The birthday is in the future.");
                }
                changes.put("users_birthday", date.toString());
            } catch (DateTimeParseException e) {
                throw invalid("The birthday is invalid.");
            }
        }
        String email = request.text("users_email");
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw invalid("The e-mail address is invalid.");
            }
            JSONObject owner = state.userByEmail(email);
            if (owner != null && owner != user) {
                throw invalid("This e-mail address is already in use.");
            }
            changes.put("users_email", email);
        }
        String password = request.text("users_password");
        if (password != null && password.isEmpty()) {
            throw invalid("Enter a password.");
        }
        if (body.has("nationality_id")) {
            int id = request.integer("nationality_id", -1);
            if (state.find("nationalities", "id", id) == null) {
                throw invalid("The nationality is invalid.");
            }
            changes.put("nationality_id", id);
        }
        if (body.has("residence_id")) {
            int id = request.integer("residence_id", -1);
            if (state.find("countries", "id", id) == null) {
                throw invalid("The country of residence is invalid.");
            }
            changes.put("residence_id", id);
        }
        String language = request.text("users_language");
        if (language != null) {
            if (language.isEmpty()) {
                throw invalid("The language is invalid.");
            }
            changes.put("language", language);
        }
        if (body.has("users_timezone_id")) {
            int id = request.integer("users_timezone_id", -1);
            if (state.find("timezones", "id", id) == null) {
                throw invalid("The time zone is invalid.");
            }
            changes.put("timezone_id", id);
        }
        // show flags 1 = shown; mail flags 1 = on, 2 = off
        for (String flag : new String[]{"users_gender_show_flg", "users_birthday_show_flg", "nationality_show_flg",
                "residence_show_flg", "magazine_flg", "reservation_mail_flg", "reservation_cancel_mail_flg"}) {
            if (body.has(flag)) {
                changes.put(flag, request.integer(flag, 0));
            }
        }

        // 0 = the Study Sapuri coin gift has been shown: users/show stops offering it
        if (body.has("sapuri_coin_flg") && request.integer("sapuri_coin_flg", 1) == 0) {
            user.remove("sapuri_coin_show");
        }
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            user.put(key, changes.get(key));
        }
        if (password != null) {
            State.server(user).put("password", password);
            user.put("is_with_password", true);
        }
        String idfa = request.text("idfa");
        if (idfa != null) {
            State.server(user).put("idfa", idfa);
        }
    }

    /** The multipart users/update of IconImageUploadTask: the image becomes the profile image. */
    private static void saveProfileImage(State state, JSONObject user, Request.FilePart image) throws JSONException {
        if (image.data.length == 0) {
            throw invalid("The image is empty.");
        }
        JSONObject server = State.server(user);
        int count = server.optInt("uploaded_images") + 1;
        server.put("uploaded_images", count);
        String path = "uploads/profile/" + user.optInt("users_id") + "-" + count + ".jpg";
        state.uploads().put(path, image.data);
        user.put("profile_image", "/" + path);
    }

    private static ApiError invalid(String message) {
        return new ApiError(ApiError.USER_VALIDATION_ERROR, message);
    }

    static JSONArray array(JSONObject object, String key) throws JSONException {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            object.put(key, array);
        }
        return array;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; value != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    static boolean remove(JSONArray array, String value) {
        for (int i = 0; value != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }
}
