// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

/**
 * lessons: start, the lesson room, chat, review (issue 15)
 */
public class LessonApi {

    public static void register(StubServer server) {
        State state = server.state();
    }
}
