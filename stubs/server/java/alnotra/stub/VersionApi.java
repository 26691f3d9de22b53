// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import org.json.JSONObject;

/**
 * version/show {device_type}: the store's latest version and the maintenance notice
 * (CustomActivity.fetchAppVersion, EnvCheckVersionFragment), from "app_versions" of the data file
 * by device type: Version, force (1 = the update is required), version_description, store_url,
 * current_version, is_maintenance, start_date, end_date.
 */
public class VersionApi {

    public static void register(StubServer server) {
        State state = server.state();

        server.api("version/show", request ->
                new JSONObject(state.appVersion(request.integer("device_type", 2)).toString()));
    }
}
