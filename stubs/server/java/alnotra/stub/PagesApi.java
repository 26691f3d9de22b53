// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import org.json.JSONObject;

/**
 * pages/welcome: the texts of the welcome screen's register button in the app's language
 * (PageStringDataManager), from "welcome_pages" of the data file, English when the language has
 * none.
 */
public class PagesApi {

    public static void register(StubServer server) {
        State state = server.state();

        server.api("pages/welcome", request -> {
            JSONObject pages = state.object("welcome_pages");
            String language = request.text("user_language");
            JSONObject page = language != null ? pages.optJSONObject(language) : null;
            return new JSONObject((page != null ? page : pages.optJSONObject("en")).toString());
        });
    }
}
