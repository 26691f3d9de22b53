// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

/**
 * textbooks and study records (issue 16)
 */
public class TextbooksApi {

    public static void register(StubServer server) {
        State state = server.state();
    }
}
