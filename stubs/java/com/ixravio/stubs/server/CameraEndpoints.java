/*
 * Stand-in for the ION server's clinical-image endpoints, for tests on the host only: the media content
 * types (GET {base}/contentTypes?actionFilter=ADD), the multipart image upload (POST
 * {base}/{contentType}/store, parts media_content and media_attributes) and the patient banner page
 * (GET {base}/patients/{patientId}/banner.html). Uploads are kept in memory with their type and notes,
 * so a test can check what was stored. Register it with StandInServer.handle for each of prefixes().
 */
package com.ixravio.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraEndpoints implements HttpHandler {

    /** An image the upload endpoint stored. */
    public static class StoredImage {
        public final String identifier;
        /** the content type named in the path */
        public final String pathContentType;
        public final String contentTypeKey;
        /** the notes */
        public final String name;
        public final String personId;
        public final String encounterId;
        public final byte[] image;

        StoredImage(String identifier, String pathContentType, JsonObject attributes, byte[] image) {
            this.identifier = identifier;
            this.pathContentType = pathContentType;
            this.contentTypeKey = text(attributes, "contentTypeKey");
            this.name = text(attributes, "name");
            this.personId = text(attributes, "personId");
            this.encounterId = text(attributes, "encounterId");
            this.image = image;
        }

        private static String text(JsonObject o, String key) {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
        }
    }

    /** content type key to display name, in the order given */
    private final Map<String, String> contentTypes = new LinkedHashMap<>();
    public final List<StoredImage> stored = new CopyOnWriteArrayList<>();

    /** @param keysAndDisplays key, display name, key, display name, ... */
    public CameraEndpoints(String... keysAndDisplays) {
        for (int i = 0; i + 1 < keysAndDisplays.length; i += 2) {
            contentTypes.put(keysAndDisplays[i], keysAndDisplays[i + 1]);
        }
    }

    /**
     * The path prefixes to register this handler under (one per content type for the uploads), each
     * also with a doubled slash, as a base URL ending in "/" gives them.
     */
    public List<String> prefixes() {
        List<String> paths = new ArrayList<>(Arrays.asList("/contentTypes", "/patients/"));
        for (String key : contentTypes.keySet()) {
            paths.add("/" + key + "/store");
        }
        List<String> prefixes = new ArrayList<>(paths);
        for (String path : paths) {
            prefixes.add("/" + path);
        }
        return prefixes;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String method = exchange.getRequestMethod();
            if (path.endsWith("/contentTypes") && method.equals("GET")) {
                contentTypes(exchange);
            } else if (path.endsWith("/store") && method.equals("POST")) {
                store(exchange, path);
            } else if (path.matches(".*/patients/[^/]+/banner\\.html") && method.equals("GET")) {
                banner(exchange, path);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void contentTypes(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("{\"ContentType\":[");
        String separator = "";
        for (Map.Entry<String, String> type : contentTypes.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("display", type.getValue());
            o.addProperty("key", type.getKey());
            json.append(separator).append(o);
            separator = ",";
        }
        send(exchange, 200, "application/json", json.append("]}").toString());
    }

    private void store(HttpExchange exchange, String path) throws IOException {
        String[] segments = path.split("/");
        String pathType = URLDecoder.decode(segments[segments.length - 2], "UTF-8");
        if (!contentTypes.containsKey(pathType)) {
            send(exchange, 404, "text/plain", "unknown content type");
            return;
        }
        String requestType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = requestType == null ? -1 : requestType.indexOf("boundary=");
        if (at < 0 || !requestType.startsWith("multipart/form-data")) {
            send(exchange, 400, "text/plain", "multipart/form-data expected");
            return;
        }
        Map<String, Part> parts = parse(readAll(exchange), requestType.substring(at + 9).trim());
        Part content = parts.get("media_content");
        Part attributes = parts.get("media_attributes");
        if (content == null || attributes == null || content.body.length == 0) {
            send(exchange, 400, "text/plain", "media_content and media_attributes expected");
            return;
        }
        JsonObject attributeJson = new Gson().fromJson(new String(attributes.body, StandardCharsets.UTF_8), JsonObject.class);
        String identifier = "media-" + (stored.size() + 1);
        stored.add(new StoredImage(identifier, pathType, attributeJson, content.body));
        JsonObject reply = new JsonObject();
        reply.addProperty("identifier", identifier);
        send(exchange, 201, "application/json", reply.toString());
    }

    private void banner(HttpExchange exchange, String path) throws IOException {
        String[] segments = path.split("/");
        String patientId = segments[segments.length - 2];
        String query = exchange.getRequestURI().getQuery();
        String encounterId = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("encounter_id=")) {
                    encounterId = pair.substring("encounter_id=".length());
                }
            }
        }
        String html = "<!DOCTYPE html><html><body><div class=\"banner\">Patient " + patientId
                + (encounterId == null ? "" : ", encounter " + encounterId) + "</div>"
                + "<script>if (window.Android) { Android.sendMessage(JSON.stringify({messageType: \"httpStatusReceived\","
                + " metaData: {statusCode: 200}})); }</script></body></html>";
        send(exchange, 200, "text/html", html);
    }

    private static class Part {
        byte[] body;
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static Map<String, Part> parse(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            Part part = new Part();
            String name = null;
            for (String header : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    int n = header.indexOf("name=\"");
                    name = header.substring(n + 6, header.indexOf('"', n + 6));
                }
            }
            // the part's data ends before the CRLF that precedes the next delimiter
            part.body = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (name != null) {
                parts.put(name, part);
            }
            start = next;
        }
        return parts;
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

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
