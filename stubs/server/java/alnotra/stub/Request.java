// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request as the handlers see it. The body is the JSON the app sends (also with GET, see
 * NetworkHelper.createGetRequest); form fields and the text parts of a multipart upload are put
 * into the same object, and the file parts into files.
 */
public class Request {

    /** A file part of a multipart body. */
    public static class FilePart {
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        FilePart(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final String method;
    /** The decoded path, e.g. "/api/users/login" or "/mobapp/register". */
    public final String path;
    /** The raw query string, or null. */
    public final String rawQuery;
    public final Map<String, String> query;
    public final JSONObject body;
    /** A JSON array body (NetworkHelper.createPostRequest with a JSONArray), else null. */
    public final JSONArray bodyArray;
    public final Map<String, FilePart> files = new HashMap<>();
    /** The Host header, e.g. "127.0.0.1:8080". */
    public final String host;

    Request(String method, String path, String rawQuery, String host, String contentType, byte[] data) throws JSONException {
        this.method = method;
        this.path = path;
        this.rawQuery = rawQuery;
        this.host = host;
        this.query = parseForm(rawQuery);
        String type = contentType == null ? "" : contentType.toLowerCase();
        String text = new String(data, StandardCharsets.UTF_8).trim();
        bodyArray = type.startsWith("application/json") && text.startsWith("[") ? new JSONArray(text) : null;
        if (bodyArray != null) {
            body = new JSONObject();
        } else if (type.startsWith("multipart/")) {
            body = new JSONObject();
            parseMultipart(contentType, data);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            body = new JSONObject();
            for (Map.Entry<String, String> field : parseForm(text).entrySet()) {
                body.put(field.getKey(), field.getValue());
            }
        } else {
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    /** "http://" + the host the client reached, for the URLs the server hands out. */
    public String baseUrl() {
        return "http://" + host;
    }

    /** The host name alone, without the port. */
    public String hostName() {
        int colon = host.lastIndexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    /** A body value as text, or null when it is missing or JSON null. */
    public String text(String key) {
        return body.isNull(key) ? null : body.optString(key);
    }

    /** A body value as a number, or fallback when it is missing, JSON null or not a number. */
    public int integer(String key, int fallback) {
        return body.isNull(key) ? fallback : body.optInt(key, fallback);
    }

    /** A form or query value: the body first (form posts), then the query string. */
    public String param(String key) {
        String value = text(key);
        return value != null ? value : query.get(key);
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private void parseMultipart(String contentType, byte[] data) throws JSONException {
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                boundary = param.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int next = indexOf(data, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd < end) {
                String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(data, headerEnd + 4, end - (headerEnd + 4));
                addPart(headers, content.toByteArray());
            }
            pos = next;
        }
    }

    private void addPart(String headers, byte[] content) throws JSONException {
        String name = null;
        String fileName = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = attribute(line, "name");
                fileName = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring(13).trim();
            }
        }
        if (name == null) {
            return;
        }
        if (fileName != null) {
            files.put(name, new FilePart(fileName, type, content));
        } else {
            body.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String line, String key) {
        for (String part : line.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
