// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * smsAuth*: phone-number verification (Network/NetworkHelperSubs/SmsAuthNetworkHelper). The phone
 * screen registers the number (inputPhoneNumber) and has a code sent to it (smsAuth); the code
 * screen checks it (smsAuth/check). No SMS leaves the machine: each code sent is kept in
 * State.sentSms() and printed on the server's output. Errors are those the screens handle: nexmo_error (the SMS service refused the
 * number, or the code is wrong) and this_number_is_already_in_use.
 * <p>
 * The user's "server.sms": {"phone_number", "country_code"} = the number entered,
 * "code" = the code last sent, "verified" = true once a code was checked, with the number
 * verified in "verified_phone".
 * </p>
 */
public class SmsApi {

    public static void register(StubServer server) {
        State state = server.state();

        server.api("smsAuth/isSmsAuthUser", request -> {
            JSONObject sms = sms(state.requireUser(request));
            return new JSONObject().put("isSmsAuthUser", sms.optBoolean("verified"));
        });

        server.api("smsAuth/inputPhoneNumber", request -> {
            JSONObject user = state.requireUser(request);
            String countryCode = digits(request.text("country_code"));
            String phone = digits(request.text("phone_number"));
            if (countryCode == null || phone == null || phone.length() < 6 || phone.length() > 15) {
                throw new ApiError(ApiError.NEXMO_ERROR, "The phone number is invalid.");
            }
            if (verifiedByOther(state, user, "+" + countryCode + phone)) {
                throw new ApiError(ApiError.THIS_NUMBER_IS_ALREADY_IN_USE, "This phone number is already in use.");
            }
            JSONObject sms = sms(user);
            sms.put("country_code", countryCode);
            sms.put("phone_number", phone);
            sms.remove("code");
            return new JSONObject();
        });

        server.api("smsAuth", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject sms = sms(user);
            if (sms.isNull("phone_number")) {
                throw new ApiError(ApiError.NEXMO_ERROR, "No phone number has been entered.");
            }
            String code = state.newCode(4);
            sms.put("code", code);
            state.sentSms().add(new JSONObject().put("to", number(sms)).put("code", code)
                    .put("users_id", user.optInt("users_id")));
            System.out.println("SMS to " + number(sms) + ": code " + code);
            return new JSONObject();
        });

        server.api("smsAuth/check", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject sms = sms(user);
            String code = request.text("code");
            if (sms.isNull("code") || code == null || !code.trim().equals(sms.optString("code"))) {
                throw new ApiError(ApiError.NEXMO_ERROR, "The code is incorrect.");
            }
            if (verifiedByOther(state, user, number(sms))) {
                throw new ApiError(ApiError.THIS_NUMBER_IS_ALREADY_IN_USE, "This phone number is already in use.");
            }
            sms.remove("code");
            sms.put("verified", true);
            sms.put("verified_phone", number(sms));
            return new JSONObject();
        });
    }

    static JSONObject sms(JSONObject user) {
        JSONObject server = State.server(user);
        JSONObject sms = server.optJSONObject("sms");
        if (sms == null) {
            sms = new JSONObject();
            State.put(server, "sms", sms);
        }
        return sms;
    }

    private static String number(JSONObject sms) {
        return "+" + sms.optString("country_code") + sms.optString("phone_number");
    }

    /** The digits of a number as typed ("+81", "090-1234-5678"), or null when there are none or other characters. */
    private static String digits(String text) {
        if (text == null) {
            return null;
        }
        String digits = text.replaceAll("[\\s+()-]", "");
        return digits.matches("[0-9]+") ? digits.replaceFirst("^0+(?=.)", "") : null;
    }

    private static boolean verifiedByOther(State state, JSONObject user, String number) {
        JSONArray users = state.users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject other = users.optJSONObject(i);
            if (other != user && number.equals(sms(other).optString("verified_phone", null))) {
                return true;
            }
        }
        return false;
    }
}
