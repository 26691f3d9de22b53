// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

/**
 * reservations: slots, reserve, list, cancel, change, notices (issue 14)
 */
public class ReservationsApi {

    public static void register(StubServer server) {
        State state = server.state();
    }
}
