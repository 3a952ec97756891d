/*
 * STAND-IN, not product code: the browser's part of a sign-in page (the app's login web view or the
 * Custom Tab) for runs where no real web engine is there: it posts the page's form the way the page
 * would and returns where the server sends the browser next and the cookie it sets.
 */
package com.ixravio.stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class StandInBrowser {

    /** Where the server sent the browser (Location), and the cookie it set ("name=value"), if any. */
    public final String location;
    public final String cookie;
    public final int status;

    private StandInBrowser(int status, String location, String cookie) {
        this.status = status;
        this.location = location;
        this.cookie = cookie;
    }

    /** Fills in the sign-in form of the page at url and submits it. */
    public static StandInBrowser signIn(String url, String username, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + StandInServer.encode(username) + "&password=" + StandInServer.encode(password))
                    .getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String cookie = connection.getHeaderField("Set-Cookie");
        StandInBrowser result = new StandInBrowser(status, connection.getHeaderField("Location"),
                cookie == null ? null : cookie.split(";")[0]);
        connection.disconnect();
        return result;
    }
}
