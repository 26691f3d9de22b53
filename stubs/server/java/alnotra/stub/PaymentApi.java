// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import org.json.JSONObject;

/**
 * payment/*: application_plan answers the user's app plan type (UserDataManager asks it for free
 * and failed-settlement accounts; "A" = the free trial is still unused, see AppPlanUtils).
 */
public class PaymentApi {

    public static void register(StubServer server) {
        State state = server.state();

        server.api("payment/application_plan", request -> {
            JSONObject user = state.requireUser(request);
            return new JSONObject().put("application_plan", State.server(user).opt("application_plan"));
        });
    }
}
