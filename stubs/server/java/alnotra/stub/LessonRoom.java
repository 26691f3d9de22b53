// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The lesson room: the socket.io side of the server (the app's NetworkHelper.SOCKET_URL, which
 * port/info's signalHost and signalPort name), playing the teacher's part of each lesson as the
 * app's SingletonCommon expects it.
 * <p>
 * The student joins with common.connectToRoom {chatHash, ...}: the teacher, waiting for the
 * lesson the server started (LessonApi), answers roomConnected and startLesson. Every other
 * message is a room.generalCommand {command, content, mode}; the lesson keeps each one under
 * "commands". The student's sendChat goes into the lesson's chat log, callStudent makes the
 * teacher's peer call the student's (the io.skyway.Peer stand-in, in this process), and
 * studentLessonDisconnectOthers ends the lesson. The teacher's own doings (a chat line, ending
 * the lesson, any other command) are the methods below, which the tests call.
 * </p>
 * The same server can take other listeners (e.g. the Chivox line socket's chivox.register).
 */
public class LessonRoom {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final StubServer mServer;
    private final SocketIOServer mSocket;
    private final int mPort;

    LessonRoom(StubServer server) throws IOException {
        mServer = server;
        try (ServerSocket free = new ServerSocket(0)) {
            mPort = free.getLocalPort();
        }
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(mPort);
        // long-polling alone: the client's upgrade to websocket waits for its last poll to
        // return, which this server may hold open with nothing to send, and every emit then stays
        // in the client's buffer
        configuration.setTransports(Transport.POLLING);
        mSocket = new SocketIOServer(configuration);
        mSocket.addEventListener("common.connectToRoom", Map.class, (client, data, ack) -> joined(client, toJson(data)));
        mSocket.addEventListener("room.generalCommand", Map.class, (client, data, ack) -> command(client, toJson(data)));
        mSocket.start();
    }

    public int port() {
        return mPort;
    }

    public void stop() {
        mSocket.stop();
    }

    // what the teacher does

    /** The teacher writes a chat line to the student. */
    public void teacherSays(String chatHash, String text) throws JSONException {
        synchronized (mServer.state()) {
            JSONObject lesson = LessonApi.lesson(mServer.state(), chatHash);
            LessonApi.chat(mServer.state(), lesson, 2, text);
        }
        send(chatHash, "sendChat", new JSONObject().put("chatHash", chatHash).put("params",
                new JSONObject().put("info", new JSONObject().put("memberType", "teacher")).put("message", text)));
    }

    /** The teacher ends the lesson: the server closes it and the student gets lessonDisconnect. */
    public void endLesson(String chatHash) throws JSONException {
        synchronized (mServer.state()) {
            LessonApi.finish(mServer.state(), LessonApi.lesson(mServer.state(), chatHash));
        }
        send(chatHash, "lessonDisconnect", new JSONObject().put("chatHash", chatHash));
    }

    /** Any other command of the teacher's to the student, e.g. toggleCamera. */
    public void send(String chatHash, String command, JSONObject content) throws JSONException {
        mSocket.getRoomOperations(chatHash).sendEvent("room.generalCommand",
                toMap(new JSONObject().put("command", command).put("content", content).put("mode", "to")));
    }

    // what the student sends

    private void joined(SocketIOClient client, JSONObject config) throws JSONException {
        String chatHash = config.optString("chatHash");
        synchronized (mServer.state()) {
            JSONObject lesson = LessonApi.lesson(mServer.state(), chatHash);
            if (lesson == null || lesson.optBoolean("finished")
                    || lesson.optInt("users_id") != config.optInt("userID", lesson.optInt("users_id"))) {
                return;
            }
            lesson.put("student_socket", client.getSessionId().toString());
        }
        client.joinRoom(chatHash);
        // the teacher is waiting in the room: once for each connection of the student
        if (client.get("chatHash") == null) {
            client.set("chatHash", chatHash);
            send(chatHash, "roomConnected", new JSONObject().put("chatHash", chatHash));
            send(chatHash, "startLesson", new JSONObject().put("chatHash", chatHash));
        }
    }

    private void command(SocketIOClient client, JSONObject message) throws JSONException {
        String chatHash = client.get("chatHash");
        String command = message.optString("command");
        JSONObject content = message.optJSONObject("content");
        if (chatHash == null || content == null) {
            return;
        }
        synchronized (mServer.state()) {
            JSONObject lesson = LessonApi.lesson(mServer.state(), chatHash);
            if (lesson == null) {
                return;
            }
            JSONArray commands = lesson.optJSONArray("commands");
            if (commands == null) {
                commands = new JSONArray();
                lesson.put("commands", commands);
            }
            commands.put(new JSONObject().put("command", command).put("content", content));
            switch (command) {
                case "sendChat":
                    JSONObject params = content.optJSONObject("params");
                    JSONObject info = params == null ? null : params.optJSONObject("info");
                    if (info != null && "student".equals(info.optString("memberType"))) {
                        String text = params.optString("message");
                        JSONObject line = LessonApi.chat(mServer.state(), lesson, 1, text);
                        // the textbook the student chose comes in both languages: {"eng", "jpn"}
                        Object both = text.startsWith("{") ? new JSONTokener(text).nextValue() : null;
                        if (both instanceof JSONObject) {
                            line.put("text", ((JSONObject) both).optString("eng")).put("text_ja", ((JSONObject) both).optString("jpn"));
                        }
                    } else if (info != null && "student_file".equals(info.optString("memberType"))) {
                        // the student's files, {"file": [...]}, as the chat log keeps them
                        LessonApi.chat(mServer.state(), lesson, 5, params.optString("message"));
                    }
                    break;
                case "callStudent":
                    callPeer("teacher-" + lesson.optInt("teacher_id"), content.optString("peerID"));
                    break;
                case "studentLessonDisconnectOthers":
                case "studentLessonDisconnect":
                    LessonApi.finish(mServer.state(), lesson);
                    break;
                default:
                    break;
            }
        }
    }

    /** The teacher's peer calls the student's: io.skyway.Peer.Peer.call of the stand-in. */
    private static void callPeer(String fromId, String toId) {
        try {
            java.lang.reflect.Method call = Class.forName("io.skyway.Peer.Peer").getDeclaredMethod("call", String.class, String.class);
            call.setAccessible(true);
            call.invoke(null, fromId, toId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject toJson(Map<?, ?> data) {
        return new JSONObject(data);
    }

    private static Map<?, ?> toMap(JSONObject object) {
        try {
            return JSON.readValue(object.toString(), Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
