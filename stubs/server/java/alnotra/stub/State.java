// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the server holds: the data file (stubs/server/data.json) loaded at start and changed by the
 * requests, plus what the requests leave behind (sent SMS codes, registered ad ids...). The areas
 * share one State; tests read it to see what the server now holds.
 * <p>
 * A user is one object of "users": at its top the fields users/show answers, under "server" what
 * only the server knows (password, api_token, users_status, sns links, sms, application_plan,
 * learning status, device tokens).
 * </p>
 */
public class State {

    private final JSONObject mData;
    private final SecureRandom mRandom = new SecureRandom();
    private long mClockOffsetMillis = 0;

    private final List<JSONObject> mSentSms = new ArrayList<>();
    private final List<JSONObject> mRegisteredAdIds = new ArrayList<>();
    private final List<JSONObject> mUniqueUserChecks = new ArrayList<>();
    private final List<String> mPasswordResetRequests = new ArrayList<>();
    private final Map<String, byte[]> mUploads = new HashMap<>();

    public State(JSONObject data) {
        mData = data;
    }

    public static State load(Path dataFile) throws IOException, JSONException {
        return new State(new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
    }

    /** The whole data, for areas whose part has no accessor of its own. */
    public JSONObject data() {
        return mData;
    }

    public JSONArray list(String key) {
        JSONArray array = mData.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            put(mData, key, array);
        }
        return array;
    }

    public JSONObject object(String key) {
        JSONObject object = mData.optJSONObject(key);
        if (object == null) {
            object = new JSONObject();
            put(mData, key, object);
        }
        return object;
    }

    /** The element of list whose field key has the value id, or null. */
    public JSONObject find(String list, String key, int id) {
        JSONArray array = list(list);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optInt(key, Integer.MIN_VALUE) == id) {
                return item;
            }
        }
        return null;
    }

    // users

    public JSONArray users() {
        return list("users");
    }

    /** The server-only part of a user. */
    public static JSONObject server(JSONObject user) {
        JSONObject server = user.optJSONObject("server");
        if (server == null) {
            server = new JSONObject();
            put(user, "server", server);
        }
        return server;
    }

    public JSONObject user(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (token.equals(server(user).optString("api_token"))) {
                return user;
            }
        }
        return null;
    }

    public JSONObject userByEmail(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (email.equalsIgnoreCase(user.optString("users_email"))) {
                return user;
            }
        }
        return null;
    }

    public JSONObject userById(int id) {
        return find("users", "users_id", id);
    }

    /** The user linked to the SNS account (sns_type 2 Facebook, 4 Google, 5 LINE), or null. */
    public JSONObject userBySns(int type, String authId) {
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            JSONArray links = server(user).optJSONArray("sns");
            for (int j = 0; links != null && j < links.length(); j++) {
                JSONObject link = links.optJSONObject(j);
                if (link.optInt("type") == type && link.optString("auth_id").equals(authId)) {
                    return user;
                }
            }
        }
        return null;
    }

    /** The user of the request's users_api_token; a missing or unknown token is the app's error. */
    public JSONObject requireUser(Request request) {
        String token = request.text("users_api_token");
        if (token == null || token.isEmpty()) {
            throw new ApiError(ApiError.NOT_SIGN_IN, "The users_api_token is required.");
        }
        JSONObject user = user(token);
        if (user == null) {
            throw new ApiError(ApiError.INVALID_API_TOKEN, "The users_api_token is invalid.");
        }
        return user;
    }

    /** Like requireUser for calls where the token is optional: null when the request has none. */
    public JSONObject optionalUser(Request request) {
        String token = request.text("users_api_token");
        return token == null || token.isEmpty() ? null : requireUser(request);
    }

    /**
     * A new temporary user made from "new_user" of the data file, with a new id and token. It
     * becomes a registered user when the registration pages are completed.
     */
    public JSONObject createUser(String email, String password, String language) throws JSONException {
        JSONObject user = new JSONObject(object("new_user").toString());
        int id = 0;
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            id = Math.max(id, users.optJSONObject(i).optInt("users_id"));
        }
        user.put("users_id", id + 1);
        user.put("users_email", email);
        if (language != null && !language.isEmpty()) {
            user.put("language", language);
        }
        String currency = currencyFor(user.optString("language"));
        user.put("currency_id", currency);
        user.put("currency", currency);
        JSONObject server = server(user);
        server.put("password", password);
        server.put("api_token", newToken());
        server.put("users_status", "temporary_user");
        users.put(user);
        return user;
    }

    public String newToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            token.append(String.format(Locale.US, "%02x", mRandom.nextInt(256)));
        }
        return token.toString();
    }

    /** A code of digits for SMS authentication. */
    public String newCode(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(mRandom.nextInt(10));
        }
        return code.toString();
    }

    // lookups

    /** The currency the server gives a visitor of this language ("currency_by_language"). */
    public String currencyFor(String language) {
        JSONObject map = object("currency_by_language");
        if (language != null && map.has(language)) {
            return map.optString(language);
        }
        return mData.optString("default_currency", "USD");
    }

    /** What a textbook category is answered with, e.g. as learning_status' recommended_textbook. */
    public JSONObject textbookCategory(int categoryId) {
        return find("textbook_categories", "category_id", categoryId);
    }

    /** version/show's answer for a device_type (2 Android, 3 Kindle). */
    public JSONObject appVersion(int deviceType) {
        JSONObject versions = object("app_versions");
        JSONObject version = versions.optJSONObject(String.valueOf(deviceType));
        return version != null ? version : versions.optJSONObject("2");
    }

    // the clock

    /** The server's time; tests move it with setClockOffsetMillis. */
    public long now() {
        return System.currentTimeMillis() + mClockOffsetMillis;
    }

    public void setClockOffsetMillis(long offset) {
        mClockOffsetMillis = offset;
    }

    // what the requests leave behind

    /** The SMS the server has sent: {"to": "+<country code><number>", "code": "1234", "users_id": n}. */
    public List<JSONObject> sentSms() {
        return mSentSms;
    }

    /** users/register_idfa calls: {"idfa", "device"}. */
    public List<JSONObject> registeredAdIds() {
        return mRegisteredAdIds;
    }

    /** users/check_unique_time calls: {"users_id" (when signed in), "device_type", "time"}. */
    public List<JSONObject> uniqueUserChecks() {
        return mUniqueUserChecks;
    }

    /** E-mail addresses that asked for a password reset on /mobapp/forgot. */
    public List<String> passwordResetRequests() {
        return mPasswordResetRequests;
    }

    /** Uploaded files by their path on the server, e.g. "uploads/profile/1-1.jpg". */
    public Map<String, byte[]> uploads() {
        return mUploads;
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
