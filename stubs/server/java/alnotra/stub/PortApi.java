// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import org.json.JSONObject;

/**
 * port/info: where the lesson socket is (signalHost, signalPort), the default textbook and the
 * site lists the web views check (NetworkHelper.requestPortInfo). The values are "port_info" of
 * the data file; without a signalHost the host the app reached is given, and the port is the
 * lesson room's (LessonRoom).
 */
public class PortApi {

    public static void register(StubServer server) {
        State state = server.state();

        server.api("port/info", request -> {
            JSONObject info = new JSONObject(state.object("port_info").toString());
            if (info.isNull("signalHost")) {
                info.put("signalHost", request.hostName());
            }
            info.put("signalPort", server.lessonRoom().port());
            return info;
        });
    }
}
