/*
 * Stand-in for the operations-log server, for tests on the host only: it takes the checkpoint batches
 * (POST {base}/operations/checkpoints, a JSON array) and the error and crash reports (POST
 * {base}/operations/reports) that AeonOperationsLogsClient sends, keeps their bodies in memory for a test
 * to read, and answers 204. refuseReports(n) makes it answer 503 to the next n reports, as a server that is
 * down would. Register it with StandInServer.handle(PREFIX, ...).
 */
package com.ixravio.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class OperationsEndpoints implements HttpHandler {
    public static final String PREFIX = "/operations/";

    /** bodies of the checkpoint batches taken, oldest first */
    public final BlockingQueue<String> checkpoints = new LinkedBlockingQueue<>();
    /** bodies of the reports taken, oldest first */
    public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final AtomicInteger refusedReports = new AtomicInteger();

    public void refuseReports(int count) {
        refusedReports.set(count);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (path.endsWith(PREFIX + "checkpoints")) {
            checkpoints.add(body);
            status = 204;
        } else if (path.endsWith(PREFIX + "reports")) {
            if (refusedReports.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                status = 503;
            } else {
                reports.add(body);
                status = 204;
            }
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
