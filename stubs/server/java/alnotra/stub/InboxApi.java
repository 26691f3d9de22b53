// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

/**
 * inbox and menu jobs (issue 18)
 */
public class InboxApi {

    public static void register(StubServer server) {
        State state = server.state();
    }
}
