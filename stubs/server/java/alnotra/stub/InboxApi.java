// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Inbox and Menu tabs: announcements and important notices (announcement/*,
 * /mobapp/announcements), the coin box (users/check_unreceived_coins, /mobapp/coin/box), support
 * (/mobapp/menu_inquiry, /mobapp/cs, /mobapp/cs/history), push settings
 * (users/notification_setting*), the password page (/mobapp/change_pass), the coin history pages
 * (/mobapp/point, /mobapp/points/expiration_list), the invitation page and the guide pages.
 * <p>
 * "announcements" of the data file are shared; under a user's "server" part: read_announcements
 * and finished_important (ids), inquiries [{id, subject, message, answer, answer_read}], coin_box
 * [{id, title, coin, received}], coin_history [{date, title, coin, expires}] and
 * notification_setting (absent until the first update).
 * </p>
 */
public class InboxApi {

    private static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");
    /** The guide pages and the alnotra://guide?... word that tells the app each one was seen. */
    private static final String[][] GUIDES = {{"usage/service", "nc"}, {"usage/price", "fee"}, {"counseling", "counseling"},
            {"reserveguide", "reservation"}, {"guide", "feature"}, {"callan/index", "callan"}};

    public static void register(StubServer server) {
        State state = server.state();

        server.api("announcement/info_count", request -> {
            JSONObject serverPart = State.server(state.requireUser(request));
            JSONArray read = UsersApi.array(serverPart, "read_announcements");
            int announcement = 0;
            JSONArray all = state.list("announcements");
            for (int i = 0; i < all.length(); i++) {
                if (!contains(read, all.optJSONObject(i).optInt("id"))) {
                    announcement++;
                }
            }
            int inquiry = 0;
            JSONArray inquiries = UsersApi.array(serverPart, "inquiries");
            for (int i = 0; i < inquiries.length(); i++) {
                JSONObject item = inquiries.optJSONObject(i);
                if (!item.isNull("answer") && !item.optBoolean("answer_read")) {
                    inquiry++;
                }
            }
            return new JSONObject().put("announcement", announcement).put("inquiry", inquiry);
        });

        server.api("announcement/important_info", request -> {
            JSONArray finished = UsersApi.array(State.server(state.requireUser(request)), "finished_important");
            JSONArray announces = new JSONArray();
            JSONArray all = state.list("announcements");
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.optJSONObject(i);
                if (item.optBoolean("important") && !contains(finished, item.optInt("id"))) {
                    announces.put(new JSONObject().put("id", item.optInt("id")).put("title", item.optString("title"))
                            .put("contents", item.optString("contents")));
                }
            }
            return new JSONObject().put("announces", announces);
        });

        server.api("announcement/info_finish_read", request -> {
            JSONObject user = state.requireUser(request);
            int id = request.integer("id", -1);
            if (state.find("announcements", "id", id) == null) {
                throw new ApiError(ApiError.USER_VALIDATION_ERROR, "The announcement is unknown.");
            }
            JSONArray finished = UsersApi.array(State.server(user), "finished_important");
            if (!contains(finished, id)) {
                finished.put(id);
            }
            return new JSONObject();
        });

        server.api("users/check_unreceived_coins", request -> {
            JSONArray box = UsersApi.array(State.server(state.requireUser(request)), "coin_box");
            int unreceived = 0;
            for (int i = 0; i < box.length(); i++) {
                if (!box.optJSONObject(i).optBoolean("received")) {
                    unreceived = 1;
                }
            }
            return new JSONObject().put("unreceived_coins", unreceived);
        });

        // monthly_speaking_mail_flg is null until the settings exist; the first update makes them
        server.api("users/notification_setting", request -> {
            JSONObject setting = State.server(state.requireUser(request)).optJSONObject("notification_setting");
            return setting != null ? new JSONObject(setting.toString())
                    : new JSONObject().put("reservation_notif_flg", JSONObject.NULL)
                    .put("reservation_cancel_notif_flg", JSONObject.NULL).put("monthly_speaking_mail_flg", JSONObject.NULL);
        });

        server.api("users/notification_setting_update", request -> {
            JSONObject serverPart = State.server(state.requireUser(request));
            JSONObject setting = serverPart.optJSONObject("notification_setting");
            if (setting == null) {
                setting = new JSONObject().put("reservation_notif_flg", 1).put("reservation_cancel_notif_flg", 1)
                        .put("monthly_speaking_mail_flg", 1);
            }
            for (String flag : new String[]{"reservation_notif_flg", "reservation_cancel_notif_flg"}) {
                if (request.body.has(flag)) {
                    int value = request.integer(flag, -1);
                    if (value != 0 && value != 1) {
                        throw new ApiError(ApiError.USER_VALIDATION_ERROR, "The " + flag + " is invalid.");
                    }
                    setting.put(flag, value);
                }
            }
            serverPart.put("notification_setting", setting);
            return new JSONObject().put("updated", true);
        });

        // pages

        server.page("mobapp/announcements", request -> {
            JSONObject user = state.user(request.param("token"));
            StringBuilder html = new StringBuilder();
            JSONArray all = state.list("announcements");
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.optJSONObject(i);
                html.append("<h2>").append(StubServer.escape(item.optString("title"))).append("</h2><p>")
                        .append(StubServer.escape(item.optString("date"))).append("</p>").append(item.optString("contents"));
                if (user != null && !contains(UsersApi.array(State.server(user), "read_announcements"), item.optInt("id"))) {
                    UsersApi.array(State.server(user), "read_announcements").put(item.optInt("id"));
                }
            }
            return StubServer.Reply.html("News", html.toString());
        });

        server.page("mobapp/coin/box", request -> {
            JSONObject user = state.user(request.param("token"));
            if (user == null) {
                return signInFirst("Coin box");
            }
            StringBuilder html = new StringBuilder("<ul>");
            JSONArray box = UsersApi.array(State.server(user), "coin_box");
            for (int i = 0; i < box.length(); i++) {
                JSONObject item = box.optJSONObject(i);
                html.append("<li>").append(StubServer.escape(item.optString("title"))).append(": ").append(item.optInt("coin"))
                        .append(" coins ").append(item.optBoolean("received") ? "(received)"
                                : "<a href=\"/mobapp/coin/box/receive?id=" + item.optInt("id") + "&token=" + request.param("token") + "\">Receive</a>")
                        .append("</li>");
            }
            return StubServer.Reply.html("Coin box", html.append("</ul>").toString());
        });

        server.page("mobapp/coin/box/receive", request -> {
            JSONObject user = state.user(request.param("token"));
            if (user == null) {
                return signInFirst("Coin box");
            }
            JSONArray box = UsersApi.array(State.server(user), "coin_box");
            for (int i = 0; i < box.length(); i++) {
                JSONObject item = box.optJSONObject(i);
                if (item.optInt("id") == parseInt(request.param("id")) && !item.optBoolean("received")) {
                    item.put("received", true);
                    user.put("coin", user.optInt("coin") + item.optInt("coin"));
                    UsersApi.array(State.server(user), "coin_history").put(new JSONObject().put("date", today(state).toString())
                            .put("title", item.optString("title")).put("coin", item.optInt("coin")).put("expires", today(state).plusMonths(6).toString()));
                }
            }
            return StubServer.Reply.redirect("/mobapp/coin/box?token=" + request.param("token"));
        });

        server.page("mobapp/menu_inquiry", request -> StubServer.Reply.html("Help",
                "<ul><li><a href=\"/mobapp/faq\">FAQ</a></li><li><a href=\"/mobapp/cs\">Contact us</a></li>"
                        + "<li><a href=\"/mobapp/cs/history\">Your inquiries</a></li></ul>"));

        server.page("mobapp/cs", request -> inquiryForm(request, null));

        server.page("mobapp/cs/send", request -> {
            JSONObject user = state.user(request.param("token"));
            String message = request.param("message");
            if (user == null) {
                return signInFirst("Contact us");
            }
            if (message == null || message.trim().isEmpty()) {
                return inquiryForm(request, "Enter your message.");
            }
            JSONArray inquiries = UsersApi.array(State.server(user), "inquiries");
            int id = 1;
            for (int i = 0; i < inquiries.length(); i++) {
                id = Math.max(id, inquiries.optJSONObject(i).optInt("id") + 1);
            }
            StringBuilder device = new StringBuilder();
            for (String key : new String[]{"model", "os", "country", "carrier", "appVersion"}) {
                device.append(key).append('=').append(request.param(key) == null ? "" : request.param(key)).append(' ');
            }
            inquiries.put(new JSONObject().put("id", id).put("subject", request.param("subject") == null ? "" : request.param("subject"))
                    .put("message", message.trim()).put("device", device.toString().trim()).put("answer", JSONObject.NULL));
            return StubServer.Reply.redirect("/mobapp/cs/history?token=" + request.param("token"));
        });

        server.page("mobapp/cs/history", request -> {
            JSONObject user = state.user(request.param("token"));
            if (user == null) {
                return signInFirst("Your inquiries");
            }
            StringBuilder html = new StringBuilder();
            JSONArray inquiries = UsersApi.array(State.server(user), "inquiries");
            for (int i = 0; i < inquiries.length(); i++) {
                JSONObject item = inquiries.optJSONObject(i);
                html.append("<h2>").append(StubServer.escape(item.optString("subject"))).append("</h2><p>")
                        .append(StubServer.escape(item.optString("message"))).append("</p><p>")
                        .append(item.isNull("answer") ? "Not answered yet." : "Answer: " + StubServer.escape(item.optString("answer"))).append("</p>");
                if (!item.isNull("answer")) {
                    item.put("answer_read", true);
                }
            }
            return StubServer.Reply.html("Your inquiries", html.toString());
        });

        server.page("mobapp/change_pass", request -> passwordForm(request, null));

        server.page("mobapp/change_pass/save", request -> {
            JSONObject user = state.user(request.param("token"));
            String password = request.param("new_password");
            if (user == null) {
                return signInFirst("Change password");
            }
            if (!State.server(user).optString("password").equals(request.param("current_password"))) {
                return passwordForm(request, "The current password is incorrect.");
            }
            if (password == null || password.length() < 6 || !password.equals(request.param("new_password_again"))) {
                return passwordForm(request, "Enter the new password (6 characters or more) twice.");
            }
            State.server(user).put("password", password);
            return StubServer.Reply.html("Change password", "<p>Your password has been changed.</p><p><a href=\"/mobapp/close\">Close</a></p>");
        });

        server.page("mobapp/point", request -> coinPage(state, request, "Coin history", false));

        server.page("mobapp/points/expiration_list", request -> coinPage(state, request, "Coin expiry", true));

        server.page("mobapp/invite_friends", request -> {
            JSONObject user = state.user(request.param("token"));
            if (user == null) {
                return StubServer.Reply.html("Invite friends", "<p>Sign in to get your invitation link.</p>");
            }
            String link = request.baseUrl() + "/mobapp/register?invite=" + user.optInt("users_id");
            return StubServer.Reply.html("Invite friends", "<p>Your invitation link: " + StubServer.escape(link)
                    + "</p><p><button id=\"btn_copy_invite_id\">Copy</button></p>");
        });

        server.page("mobapp/menu-guide", request -> {
            StringBuilder html = new StringBuilder("<ul>");
            for (String[] guide : GUIDES) {
                html.append("<li><a href=\"/mobapp/").append(guide[0]).append("\">").append(guide[0]).append("</a></li>");
            }
            return StubServer.Reply.html("Guide", html.append("</ul>").toString());
        });

        for (String[] guide : GUIDES) {
            // a guide page tells the app it was seen, with the link the app handles
            server.page("mobapp/" + guide[0], request -> StubServer.Reply.html(guide[0],
                    "<script>location.href='alnotra://guide?" + guide[1] + "';</script>"));
        }
    }

    private static StubServer.Reply signInFirst(String title) {
        return StubServer.Reply.html(title, "<p>Please sign in.</p>");
    }

    private static StubServer.Reply inquiryForm(Request request, String error) {
        StringBuilder hidden = new StringBuilder();
        for (String key : new String[]{"token", "model", "os", "country", "carrier", "appVersion", "c"}) {
            if (request.param(key) != null) {
                hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                        .append(StubServer.escape(request.param(key))).append("\">");
            }
        }
        return StubServer.Reply.html("Contact us", (error != null ? "<p class=\"error\">" + StubServer.escape(error) + "</p>" : "")
                + "<form method=\"post\" action=\"/mobapp/cs/send\">" + hidden
                + "<p>Subject: <input name=\"subject\"></p><p>Message: <textarea name=\"message\"></textarea></p>"
                + "<p><input type=\"submit\" value=\"Send\"></p></form>");
    }

    private static StubServer.Reply passwordForm(Request request, String error) {
        return StubServer.Reply.html("Change password", (error != null ? "<p class=\"error\">" + StubServer.escape(error) + "</p>" : "")
                + "<form method=\"post\" action=\"/mobapp/change_pass/save\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + StubServer.escape(request.param("token")) + "\">"
                + "<p>Current password: <input type=\"password\" name=\"current_password\"></p>"
                + "<p>New password: <input type=\"password\" name=\"new_password\"></p>"
                + "<p>New password again: <input type=\"password\" name=\"new_password_again\"></p>"
                + "<p><input type=\"submit\" value=\"Change\"></p></form>");
    }

    /** The coins got (history), or those that are still to expire with their dates. */
    private static StubServer.Reply coinPage(State state, Request request, String title, boolean expiry) throws JSONException {
        JSONObject user = state.user(request.param("token"));
        if (user == null) {
            return signInFirst(title);
        }
        StringBuilder html = new StringBuilder("<p>Balance: " + user.optInt("coin") + " coins</p><ul>");
        JSONArray history = UsersApi.array(State.server(user), "coin_history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (!expiry) {
                html.append("<li>").append(item.optString("date")).append(' ').append(StubServer.escape(item.optString("title")))
                        .append(": ").append(item.optInt("coin")).append("</li>");
            } else if (!item.isNull("expires") && item.optInt("coin") > 0 && !LocalDate.parse(item.optString("expires")).isBefore(today(state))) {
                html.append("<li>").append(item.optInt("coin")).append(" coins expire on ").append(item.optString("expires")).append("</li>");
            }
        }
        return StubServer.Reply.html(title, html.append("</ul>").toString());
    }

    private static LocalDate today(State state) {
        return Instant.ofEpochMilli(state.now()).atZone(JAPAN).toLocalDate();
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optInt(i, Integer.MIN_VALUE) == value) {
                return true;
            }
        }
        return false;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
