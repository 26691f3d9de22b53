// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in for the app's server, on 127.0.0.1. JSON endpoints live under /api/ (the app's
 * NetworkHelper.SERVER_API), web pages under the other paths (SERVER_BASE + /mobapp/...).
 * <p>
 * Each area registers its routes in its own class (UsersApi, SmsApi, ..., WebPages); add one line
 * to the constructor for a new area. A handler reads the request, works on the shared State and
 * returns the object to send; it throws ApiError for the app's error object. Requests are handled
 * one at a time (under the State's lock).
 * </p>
 * <p>
 * A second listener serves the same paths over TLS, as the service serves its chat files (the app
 * puts https:// before them), with the self-signed certificate for 127.0.0.1 in KEY_STORE; a
 * device trusts the service's certificate, the test host trusts this one.
 * </p>
 */
public class StubServer {

    /** A JSON endpoint: the object to send back. */
    public interface Api {
        JSONObject handle(Request request) throws JSONException;
    }

    /**
     * A JSON endpoint answered with an array: the app's JsonArrayRequest (NetworkHelper's
     * createPostRequest with a JSONArray body, e.g. teachers/search/textbook_categories).
     */
    public interface ArrayApi {
        JSONArray handle(Request request) throws JSONException;
    }

    /** A web page or file. */
    public interface Page {
        Reply handle(Request request) throws JSONException;
    }

    /** What a page sends: HTML, a redirect, or bytes. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String location;

        private Reply(int status, String contentType, byte[] body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }

        /** A plain HTML page: the title as heading, then bodyHtml. */
        public static Reply html(String title, String bodyHtml) {
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                    + "</title></head>\n<body>\n<h1>" + escape(title) + "</h1>\n" + bodyHtml + "\n</body></html>\n";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
        }

        public static Reply redirect(String url) {
            return new Reply(302, "text/html; charset=utf-8", new byte[0], url);
        }

        public static Reply bytes(String contentType, byte[] data) {
            return new Reply(200, contentType, data, null);
        }

        public static Reply notFound() {
            return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private interface Handler {
        Object handle(Request request) throws JSONException;
    }

    /** The data file the state is loaded from unless -Dalnotra.stub.data names another. */
    public static final String DEFAULT_DATA_FILE = "stubs/server/data.json";
    /** The TLS listener's key and self-signed certificate (SAN ip:127.0.0.1), and its password. */
    public static final String KEY_STORE = "stubs/server/tls.p12";
    public static final String KEY_STORE_PASSWORD = "alnotra-stub";

    private final HttpServer mServer;
    private final HttpsServer mTlsServer;
    private final ExecutorService mExecutor;
    private final Path mDataFile;
    private State mState;
    /** The handler of each API path: a JSONObject or a JSONArray to send. */
    private final Map<String, Handler> mApis = new HashMap<>();
    private final Map<String, Page> mPages = new HashMap<>();
    private final LessonRoom mLessonRoom;

    private StubServer(int port, Path dataFile) throws IOException, JSONException {
        mDataFile = dataFile;
        registerAll();

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::dispatch);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
        mTlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            mTlsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        mTlsServer.createContext("/", this::dispatch);
        mTlsServer.setExecutor(mExecutor);
        mTlsServer.start();
        mLessonRoom = new LessonRoom(this);
    }

    /** Loads the state afresh from the data file, as the server holds it at start. */
    public void reset() throws IOException, JSONException {
        registerAll();
    }

    private synchronized void registerAll() throws IOException, JSONException {
        mState = State.load(mDataFile);
        mApis.clear();
        mPages.clear();
        PortApi.register(this);
        VersionApi.register(this);
        PagesApi.register(this);
        UsersApi.register(this);
        PaymentApi.register(this);
        SmsApi.register(this);
        TeachersApi.register(this);
        ReservationsApi.register(this);
        LessonApi.register(this);
        TextbooksApi.register(this);
        StudyApi.register(this);
        InboxApi.register(this);
        SystemApi.register(this);
        WebPages.register(this);
    }

    /** Starts on a free port with the data file. */
    public static StubServer start() throws IOException, JSONException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException, JSONException {
        return start(port, Paths.get(System.getProperty("alnotra.stub.data", DEFAULT_DATA_FILE)));
    }

    public static StubServer start(int port, Path dataFile) throws IOException, JSONException {
        return new StubServer(port, dataFile);
    }

    /** e.g. http://127.0.0.1:40123 */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The TLS listener, e.g. 127.0.0.1:40124: what the app puts https:// before. */
    public String tlsHost() {
        return "127.0.0.1:" + mTlsServer.getAddress().getPort();
    }

    /** KEY_STORE, loaded. */
    public static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
            store.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    public State state() {
        return mState;
    }

    /** The lesson room's socket.io server (port/info's signalPort). */
    public LessonRoom lessonRoom() {
        return mLessonRoom;
    }

    public void stop() {
        mServer.stop(0);
        mTlsServer.stop(0);
        mExecutor.shutdownNow();
        mLessonRoom.stop();
    }

    /** path relative to /api/, e.g. "users/login" */
    public void api(String path, Api handler) {
        mApis.put(path, handler::handle);
    }

    /** path relative to /api/, for an endpoint answered with an array */
    public void arrayApi(String path, ArrayApi handler) {
        mApis.put(path, handler::handle);
    }

    /**
     * path without the leading slash, e.g. "mobapp/register"; "uploads/profile/*" takes every path
     * below uploads/profile/.
     */
    public void page(String path, Page handler) {
        mPages.put(path, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            byte[] data;
            try (InputStream in = exchange.getRequestBody()) {
                data = in.readAllBytes();
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + port();
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), host,
                    exchange.getRequestHeaders().getFirst("Content-Type"), data);
            if (request.path.startsWith("/api/")) {
                Handler api = mApis.get(request.path.substring(5));
                if (api == null) {
                    send(exchange, Reply.notFound());
                    return;
                }
                Object response;
                try {
                    synchronized (mState) {
                        response = api.handle(request);
                    }
                } catch (ApiError error) {
                    response = new JSONObject().put("error",
                            new JSONObject().put("id", error.id).put("message", error.getMessage()));
                }
                send(exchange, new Reply(200, "application/json; charset=utf-8",
                        response.toString().getBytes(StandardCharsets.UTF_8), null));
            } else {
                Page page = findPage(request.path.substring(1));
                Reply reply;
                synchronized (mState) {
                    reply = page != null ? page.handle(request) : WebPages.plainPage(request);
                }
                send(exchange, reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, new Reply(500, "text/plain; charset=utf-8",
                    String.valueOf(e).getBytes(StandardCharsets.UTF_8), null));
        } finally {
            exchange.close();
        }
    }

    private Page findPage(String path) {
        Page page = mPages.get(path);
        for (String parent = path; page == null && parent.contains("/"); ) {
            parent = parent.substring(0, parent.lastIndexOf('/'));
            page = mPages.get(parent + "/*");
        }
        return page;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Starts the server (port and data file may be given) and prints its base URL. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }
}
