// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

/**
 * teachers: search, profiles, reviews, favorites, hidden teachers, notes (issue 13)
 */
public class TeachersApi {

    public static void register(StubServer server) {
        State state = server.state();
    }
}
