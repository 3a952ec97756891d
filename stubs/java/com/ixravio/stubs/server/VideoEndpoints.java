/*
 * Stand-in of the video service's endpoints (an HttpHandler for StandInServer, on 127.0.0.1). It holds
 * conferences, each with the names of those in it (given, then the participants registered):
 *   POST conferences/{id}/participants    registers a participant in the conference: {"id", "registration": {...}}
 *   GET  conferences/{id}/participants    the conference's participant-list page; its button posts the JS
 *                                         message video/close-participant-panel through window.Android,
 *                                         and it reloads on the app's video/refresh-participant-list
 *   POST registrations/{id}/endpoints     links the native client's endpoint: {"uuid"} gives {"id"}
 * An unknown conference is not found. Register it for "/conferences/" and "/registrations/".
 */
package com.ixravio.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoEndpoints implements HttpHandler {
    private static final Pattern PARTICIPANTS = Pattern.compile("/conferences/([^/]+)/participants");
    private static final Pattern ENDPOINTS = Pattern.compile("/registrations/([^/]+)/endpoints");

    /** conference id to the names of those in it, in order */
    private final Map<String, List<String>> conferences = new ConcurrentHashMap<>();
    private final AtomicInteger registrations = new AtomicInteger();
    /** Endpoint uuids linked, in order. */
    public final List<String> endpoints = new CopyOnWriteArrayList<>();

    /** @param conferencesAndNames conference id, the name of one in it (the clinician), conference id, name, ... */
    public VideoEndpoints(String... conferencesAndNames) {
        for (int i = 0; i + 1 < conferencesAndNames.length; i += 2) {
            conferences.put(conferencesAndNames[i], new CopyOnWriteArrayList<>(List.of(conferencesAndNames[i + 1])));
        }
    }

    /** The names of those in a conference, in order (none for an unknown one). */
    public List<String> participants(String conference) {
        return List.copyOf(conferences.getOrDefault(conference, List.of()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher participantsPath = PARTICIPANTS.matcher(path);
        Matcher endpointsPath = ENDPOINTS.matcher(path);
        List<String> participants = participantsPath.matches() ? conferences.get(participantsPath.group(1)) : null;
        if (participantsPath.matches() && participants == null) {
            send(exchange, 404, "application/json", "{\"error\":\"no such conference\"}");
        } else if (participantsPath.matches() && method.equals("POST")) {
            JsonObject body = readJson(exchange);
            if (body == null || !body.has("name")) {
                send(exchange, 400, "application/json", "{\"error\":\"name required\"}");
                return;
            }
            participants.add(body.get("name").getAsString());
            String conference = participantsPath.group(1);
            int n = registrations.incrementAndGet();
            send(exchange, 201, "application/json", "{\"id\":\"participant-" + n + "\",\"registration\":{"
                    + "\"id\":\"registration-" + n + "\",\"username\":\"guest-" + n + "\",\"access_key\":\"key-" + n + "\","
                    + "\"room\":{\"location_tag\":\"" + conference + "\","
                    + "\"manager\":{\"identity\":\"manager\",\"address\":\"127.0.0.1\",\"port\":\"17992\"},"
                    + "\"portal\":{\"address\":\"127.0.0.1\",\"version\":\"3.4\"}}}}");
        } else if (participantsPath.matches() && method.equals("GET")) {
            String items = "";
            for (String name : participants) {
                items += "<li>" + name.replace("<", "&lt;") + "</li>";
            }
            send(exchange, 200, "text/html", "<!DOCTYPE html><html><body><h1>Participants</h1><ul>" + items + "</ul>"
                    + "<button onclick=\"Android.sendMessage(JSON.stringify({messageType:'video/close-participant-panel'}))\">"
                    + "Close</button><script>window.ionClient = {messaging: {sendMessage: function (message) {"
                    + "if (message.messageType == 'video/refresh-participant-list') location.reload();}}};</script>"
                    + "</body></html>");
        } else if (endpointsPath.matches() && method.equals("POST")) {
            JsonObject body = readJson(exchange);
            if (body == null || !body.has("uuid") || body.get("uuid").isJsonNull()) {
                send(exchange, 400, "application/json", "{\"error\":\"uuid required\"}");
                return;
            }
            endpoints.add(body.get("uuid").getAsString());
            send(exchange, 201, "application/json", "{\"id\":\"endpoint-" + endpoints.size() + "\"}");
        } else {
            send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }

    private static JsonObject readJson(HttpExchange exchange) {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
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
