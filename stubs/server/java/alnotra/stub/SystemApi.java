// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

/**
 * system jobs: environment check, permissions, prompts, push, app review, partner extras (issue 18)
 */
public class SystemApi {

    public static void register(StubServer server) {
        State state = server.state();
    }
}
