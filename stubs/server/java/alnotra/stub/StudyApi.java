// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

/**
 * self-study: speaking training, Versant, Callan, monthly test, videos (issue 17)
 */
public class StudyApi {

    public static void register(StubServer server) {
        State state = server.state();
    }
}
