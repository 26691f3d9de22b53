// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The site's pages the app shows in its web views. Every path without a page of its own gets a
 * plain page that names it and shows the query it got. The pages below do the work whose result
 * the app handles: registration (RegisterWebViewActivity reads the token from
 * /mobapp/register/user_info?token=, /mobapp/register/notice_to_user?token= and
 * corporate_registration_complete?token=, sets the SMS prompt on register_complete and closes on
 * /mobapp/close?sign_up), the SNS sign-in pages of the login screen and of the landing page (they
 * end in alnotra://view/sns?..., which CustomActivity.snsHandling handles), the forgotten-password
 * page, and the uploaded images.
 */
public class WebPages {

    /** CustomActivity.SNSCode: sns_type by page, and the actions of alnotra://view/sns. */
    private static final String[][] SNS_PAGES = {{"facebook", "2"}, {"google", "4"}, {"line", "5"}};
    private static final int ACTION_REGISTER = 1;
    private static final int ACTION_REGISTER_NICKNAME = 2;
    private static final int ACTION_LOGIN = 5;

    public static void register(StubServer server) {
        State state = server.state();

        server.page("mobapp/home", request -> {
            StringBuilder links = new StringBuilder("<p><a href=\"" + StubServer.escape("/mobapp/register" + query(request, "la", "currency"))
                    + "\">Sign up</a></p>");
            for (String[] sns : SNS_PAGES) {
                links.append("<p><a href=\"").append(StubServer.escape("/mobapp/register-using-" + sns[0] + query(request, "la")))
                        .append("\">Sign up with ").append(sns[0]).append("</a></p>");
            }
            return StubServer.Reply.html("mobapp/home", links.toString());
        });

        server.page("mobapp/register", request -> registerForm(request, null));
        server.page("mobapp/inputEmailPass", request -> registerForm(request, null));

        server.page("mobapp/register/create", request -> {
            String email = request.param("users_email");
            String password = request.param("users_password");
            String authId = request.param("auth_id");
            int snsType = parseInt(request.param("sns_type"));
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return registerForm(request, "Enter a valid e-mail address.");
            }
            if (password == null || password.isEmpty()) {
                return registerForm(request, "Enter a password.");
            }
            if (state.userByEmail(email) != null) {
                return registerForm(request, "This e-mail address is already registered.");
            }
            boolean withSns = authId != null && !authId.isEmpty() && snsType > 0;
            if (withSns && state.userBySns(snsType, authId) != null) {
                return registerForm(request, "This account is already registered. Please log in.");
            }
            JSONObject user = state.createUser(email, password, request.param("la"));
            String name = request.param("name");
            if (name != null && !name.isEmpty()) {
                user.put("users_username", name);
            }
            JSONObject serverPart = State.server(user);
            if (withSns) {
                UsersApi.array(serverPart, "sns").put(new JSONObject().put("type", snsType).put("auth_id", authId));
                user.put("is_with_password", true);
            }
            String corpId = request.param("corp_id");
            if (corpId != null && !corpId.isEmpty()) {
                serverPart.put("corp_id", corpId);
            }
            // the token first and alone: the app takes it up to the first "&"
            return StubServer.Reply.redirect("/mobapp/register/user_info?token=" + serverPart.optString("api_token"));
        });

        server.page("mobapp/register/temporary", request -> {
            JSONObject user = state.user(request.param("token"));
            if (user == null || !UsersApi.STATUS_TEMPORARY.equals(State.server(user).optString("users_status"))) {
                return StubServer.Reply.html("mobapp/register/temporary", "<p>There is no registration to continue.</p>");
            }
            return StubServer.Reply.redirect("/mobapp/register/user_info?token=" + request.param("token"));
        });

        server.page("mobapp/register/user_info", request -> userInfoForm(state, request, null));

        server.page("mobapp/register/save_user_info", request -> {
            String token = request.param("token");
            JSONObject user = state.user(token);
            String nickname = request.param("users_username");
            if (user == null) {
                return userInfoForm(state, request, null);
            }
            if (nickname == null || nickname.trim().isEmpty()) {
                return userInfoForm(state, request, "Enter a nickname.");
            }
            user.put("users_username", nickname.trim());
            JSONObject serverPart = State.server(user);
            serverPart.put("users_status", UsersApi.STATUS_REGISTERED);
            serverPart.put("signed_in", true);
            if (serverPart.has("corp_id")) {
                return StubServer.Reply.redirect("/mobapp/corporate_registration_complete?token=" + token);
            }
            return StubServer.Reply.redirect("/mobapp/register/notice_to_user?token=" + token);
        });

        server.page("mobapp/register/notice_to_user", request -> StubServer.Reply.html("mobapp/register/notice_to_user",
                "<p>Your registration is complete.</p><p><a href=\"/mobapp/register/register_complete\">Next</a></p>"));

        server.page("mobapp/register/register_complete", request -> StubServer.Reply.html("mobapp/register/register_complete",
                "<p><a href=\"/mobapp/close?sign_up\">Start</a></p>"));

        server.page("mobapp/corporate_registration_complete", request -> StubServer.Reply.html("mobapp/corporate_registration_complete",
                "<p>Your registration is complete.</p><p><a href=\"/mobapp/close?sign_up\">Start</a></p>"));

        // the same sign-in with the SNS account from the login screen and from the registration pages
        for (String[] sns : SNS_PAGES) {
            for (String path : new String[]{"mobapp/login-using-" + sns[0], "mobapp/register-using-" + sns[0]}) {
                int snsType = Integer.parseInt(sns[1]);
                server.page(path, request -> StubServer.Reply.html(path,
                        "<form method=\"post\" action=\"/" + path + "/callback\">"
                                + hidden("la", request.param("la"))
                                + "<p>" + sns[0] + " account: <input name=\"auth_id\"></p>"
                                + "<p>Name: <input name=\"name\"></p>"
                                + "<p><input type=\"submit\" value=\"Sign in\"></p></form>"));
                server.page(path + "/callback", request -> snsCallback(state, request, snsType));
            }
        }

        server.page("mobapp/forgot", request -> StubServer.Reply.html("mobapp/forgot",
                "<form method=\"post\" action=\"/mobapp/forgot/send\"><p>E-mail: <input name=\"users_email\"></p>"
                        + "<p><input type=\"submit\" value=\"Send\"></p></form>"));

        server.page("mobapp/forgot/send", request -> {
            JSONObject user = state.userByEmail(request.param("users_email"));
            if (user != null) {
                state.passwordResetRequests().add(user.optString("users_email"));
            }
            return StubServer.Reply.html("mobapp/forgot/send",
                    "<p>If the address is registered, a mail to reset the password has been sent to it.</p>");
        });

        server.page("uploads/profile/*", request -> {
            byte[] data = state.uploads().get(request.path.substring(1));
            return data != null ? StubServer.Reply.bytes("image/jpeg", data) : StubServer.Reply.notFound();
        });
    }

    /** A page with no work of its own: its name and the query it got. */
    public static StubServer.Reply plainPage(Request request) {
        StringBuilder html = new StringBuilder("<ul>\n");
        for (Map.Entry<String, String> param : request.query.entrySet()) {
            html.append("<li>").append(StubServer.escape(param.getKey())).append(" = ")
                    .append(StubServer.escape(param.getValue())).append("</li>\n");
        }
        html.append("</ul>");
        if (request.rawQuery != null && request.query.isEmpty()) {
            // a bare query such as /mobapp/close?sign_up
            html.append("<p>").append(StubServer.escape(request.rawQuery)).append("</p>");
        }
        return StubServer.Reply.html(request.path.substring(1), html.toString());
    }

    /**
     * The end of an SNS sign-in: a linked, registered account signs in (action 5 with its token),
     * a linked account whose registration is unfinished goes on with it (action 2), an unknown
     * account goes to the registration with its name and id (action 1), and no account at all is
     * a failed sign-in (err_code).
     */
    private static StubServer.Reply snsCallback(State state, Request request, int snsType) {
        String authId = request.param("auth_id");
        if (authId == null || authId.isEmpty()) {
            return StubServer.Reply.redirect("alnotra://view/sns?err_code=log_failed&sns_type=" + snsType);
        }
        JSONObject user = state.userBySns(snsType, authId);
        if (user == null) {
            return StubServer.Reply.redirect("alnotra://view/sns?action=" + ACTION_REGISTER
                    + "&la=" + encode(request.param("la")) + "&name=" + encode(request.param("name"))
                    + "&auth_id=" + encode(authId) + "&sns_type=" + snsType);
        }
        JSONObject server = State.server(user);
        int action = UsersApi.STATUS_TEMPORARY.equals(server.optString("users_status")) ? ACTION_REGISTER_NICKNAME : ACTION_LOGIN;
        if (action == ACTION_LOGIN) {
            try {
                UsersApi.signIn(user);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return StubServer.Reply.redirect("alnotra://view/sns?action=" + action + "&token=" + server.optString("api_token")
                + "&la=" + encode(user.optString("language")) + "&sns_type=" + snsType);
    }

    private static StubServer.Reply registerForm(Request request, String error) {
        String path = request.path.substring(1);
        return StubServer.Reply.html(path, (error != null ? "<p class=\"error\">" + StubServer.escape(error) + "</p>" : "")
                + "<form method=\"post\" action=\"/mobapp/register/create\">"
                + hidden("la", request.param("la")) + hidden("name", request.param("name"))
                + hidden("auth_id", request.param("auth_id")) + hidden("sns_type", request.param("sns_type"))
                + hidden("corp_id", request.param("corp_id"))
                + "<p>E-mail: <input name=\"users_email\" value=\"" + StubServer.escape(request.param("users_email")) + "\"></p>"
                + "<p>Password: <input type=\"password\" name=\"users_password\"></p>"
                + "<p><input type=\"submit\" value=\"Create an account\"></p></form>");
    }

    private static StubServer.Reply userInfoForm(State state, Request request, String error) {
        JSONObject user = state.user(request.param("token"));
        if (user == null) {
            return StubServer.Reply.html("mobapp/register/user_info", "<p class=\"error\">The token is invalid.</p>");
        }
        return StubServer.Reply.html("mobapp/register/user_info",
                (error != null ? "<p class=\"error\">" + StubServer.escape(error) + "</p>" : "")
                        + "<form method=\"post\" action=\"/mobapp/register/save_user_info\">" + hidden("token", request.param("token"))
                        + "<p>Nickname: <input name=\"users_username\" value=\"" + StubServer.escape(user.optString("users_username")) + "\"></p>"
                        + "<p><input type=\"submit\" value=\"Next\"></p></form>");
    }

    /** "?la=..&currency=.." of the request's values that are present, or "". */
    private static String query(Request request, String... keys) {
        StringBuilder query = new StringBuilder();
        for (String key : keys) {
            String value = request.param(key);
            if (value != null) {
                query.append(query.length() == 0 ? "?" : "&").append(key).append("=").append(encode(value));
            }
        }
        return query.toString();
    }

    private static String hidden(String name, String value) {
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + StubServer.escape(value) + "\">";
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
