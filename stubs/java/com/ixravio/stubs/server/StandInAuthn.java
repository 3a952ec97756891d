/*
 * STAND-IN, not product code: the authentication endpoints of the stand-in server (StandInServer):
 * the classic login page and session (authn/...), the SSO login pages, session and token exchange
 * (api/v2/authn/...), the SSO authorization server (session-api/v2/...) and the PIN service.
 * Sign-in pages finish by redirecting: the classic page to ion-native-login://success, the SSO pages
 * to the app's own scheme (its appId) at authn/finish, authn/joined or authn/logout, which the app's
 * redirect activity turns into FINISH_ACTION / JOINED_ACTION / the force-logout result. A tenant
 * that signs out in the browser (browserLogout) has its SSO sessions ended on the stand-in's logout
 * page: session DELETE and slo answer with that page, and the session ends when the browser opens it.
 */
package com.ixravio.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import static com.ixravio.stubs.server.StandInServer.Reply;
import static com.ixravio.stubs.server.StandInServer.Session;
import static com.ixravio.stubs.server.StandInServer.Tenant;

final class StandInAuthn {

    static final String NATIVE_LOGIN_DONE = "ion-native-login://success";
    static final String REDIRECT_HOST = "authn";

    private StandInAuthn() {
    }

    static Reply route(StandInServer s, HttpExchange ex, String method, String path, String[] p) throws IOException {
        Session session = s.session(ex);
        // ---- classic
        if (p.length == 3 && p[0].equals("authn") && p[2].equals("session")) {
            return classicLoginPage(s, ex, method, s.tenants.get(StandInServer.decode(p[1])));
        }
        switch (method + " " + path) {
            case "GET /authn/session/details":
                return session == null ? unauthorized() : Reply.json(200, authnResponse(s, session));
            case "GET /authn/session":
                if (session == null) {
                    return unauthorized();
                }
                JsonObject check = new JsonObject();
                check.add("user", user(s, session, false));
                return Reply.json(200, check);
            case "DELETE /authn/session":
            case "DELETE /api/v2/authn/session":
                if (session != null && browserLogout(s, session)) {
                    JsonObject followUp = new JsonObject();
                    followUp.addProperty("follow_up_url", logoutPageUrl(s, session));
                    return Reply.json(200, followUp);
                }
                if (session != null) {
                    s.sessions.remove(session.id);
                }
                return Reply.empty(204).header("Set-Cookie", StandInServer.SESSION_COOKIE + "=; Path=/; Max-Age=0");
            // ---- PIN service
            case "POST /authn/pin_create":
            case "POST /api/v2/authn/pin/create":
                return createPin(s, session, StandInServer.jsonBody(ex));
            case "DELETE /authn/pin":
            case "DELETE /api/v2/authn/pin":
                if (session == null) {
                    return unauthorized();
                }
                s.pins.remove(pinKey(session));
                return Reply.empty(204);
            case "POST /authn/pin_validation":
                // the classic app validates and unlocks through the same path
                return checkPin(s, session, StandInServer.jsonBody(ex), true);
            case "POST /api/v2/authn/pin/validate":
                return checkPin(s, session, StandInServer.jsonBody(ex), false);
            case "POST /api/v2/authn/session/pin/unlock":
                return checkPin(s, session, StandInServer.jsonBody(ex), true);
            // ---- SSO session
            case "POST /api/v2/authn/session/create":
                return createSsoSession(s, StandInServer.jsonBody(ex));
            case "GET /api/v2/authn/session":
                return Reply.json(200, ssoSessionCheck(s, session));
            case "POST /api/v2/authn/session/lock":
                if (session == null) {
                    return unauthorized();
                }
                session.locked = true;
                return Reply.json(200, new JsonObject());
            case "POST /api/v2/authn/session/unlock": {
                if (session == null) {
                    return unauthorized();
                }
                Map<String, String> form = StandInServer.form(StandInServer.body(ex));
                if (session.unlockSecret == null || !session.unlockSecret.equals(form.get("secret"))) {
                    return unauthorized();
                }
                session.locked = false;
                session.lastActivity = System.currentTimeMillis();
                return Reply.json(200, new JsonObject());
            }
            case "GET /api/v2/authn/session/abdicate":
            case "POST /api/v2/authn/session/abdicate": {
                if (session != null) {
                    s.sessions.remove(session.id);
                }
                Map<String, String> query = StandInServer.form(ex.getRequestURI().getRawQuery());
                return Reply.redirect(appRedirect(query, "logout", "success=true"));
            }
            case "GET /api/v2/authn/login":
            case "POST /api/v2/authn/login":
                return ssoLoginPage(s, ex, method, null, "joined");
            // ---- SSO authorization server
            case "POST /session-api/v2/activity":
                return activity(s, StandInServer.jsonBody(ex));
            case "POST /session-api/v2/slo": {
                JsonObject body = StandInServer.jsonBody(ex);
                Session ending = body.has("session_id") ? s.sessions.get(body.get("session_id").getAsString()) : null;
                if (ending == null) {
                    return unauthorized();
                }
                JsonObject result = new JsonObject();
                if (browserLogout(s, ending)) {
                    result.addProperty("result", "browser_required");
                    result.addProperty("logout_url", logoutPageUrl(s, ending));
                } else {
                    s.sessions.remove(ending.id);
                    result.addProperty("result", "logged_out");
                }
                return Reply.json(200, result);
            }
            case "GET /api/v2/authn/sso/logout": {
                // the logout page in the browser: ends the session it names
                Session ending = s.sessions.remove(StandInServer.form(ex.getRequestURI().getRawQuery()).getOrDefault("session", ""));
                return ending == null ? Reply.html(404, StandInPages.logoutPage("No session to sign out of."))
                        : Reply.html(200, StandInPages.logoutPage("Signed out of " + s.tenants.get(ending.tenantId).display + "."));
            }
            default:
                break;
        }
        if (p.length == 6 && path.startsWith("/api/v2/authn/sso/inquiry/") && method.equals("GET")) {
            Tenant tenant = s.tenants.get(StandInServer.decode(p[5]));
            if (tenant == null) {
                return Reply.json(404, StandInServer.error("unknown tenant"));
            }
            JsonObject inquiry = new JsonObject();
            inquiry.addProperty("ssoEnabled", tenant.sso);
            return Reply.json(200, inquiry);
        }
        if (p.length == 5 && (path.startsWith("/api/v2/authn/login/") || path.startsWith("/api/v2/authn/reauth/"))) {
            return ssoLoginPage(s, ex, method, s.tenants.get(StandInServer.decode(p[4])), "finish");
        }
        return null;
    }

    // ---- classic login page ---------------------------------------------------------------------

    static Reply classicLoginPage(StandInServer s, HttpExchange ex, String method, Tenant tenant) throws IOException {
        if (tenant == null) {
            return Reply.redirect("ion-native-login://404");
        }
        String action = StandInServer.path(ex) + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        if (method.equals("GET")) {
            Map<String, String> query = StandInServer.form(ex.getRequestURI().getRawQuery());
            return Reply.html(200, StandInPages.loginPage(tenant.display, action, query.get("username"), null));
        }
        Map<String, String> form = StandInServer.form(StandInServer.body(ex));
        StandInSignIn.User user = s.signIn.signIn(form.get("username"), form.get("password"));
        if (user == null) {
            return Reply.html(200, StandInPages.loginPage(tenant.display, action, form.get("username"), "Incorrect user name or password."));
        }
        Session session = newSession(s, user.username, tenant, false);
        return Reply.redirect(NATIVE_LOGIN_DONE).header("Set-Cookie", sessionCookie(session));
    }

    // ---- SSO login pages (Custom Tab) -------------------------------------------------------------

    static Reply ssoLoginPage(StandInServer s, HttpExchange ex, String method, Tenant tenant, String finish) throws IOException {
        Map<String, String> query = StandInServer.form(ex.getRequestURI().getRawQuery());
        boolean joinAny = finish.equals("joined");
        if (!joinAny && tenant == null) {
            return Reply.json(404, StandInServer.error("unknown tenant"));
        }
        if (!joinAny && !tenant.sso) {
            return Reply.redirect(appRedirect(query, "finish", "disableSSO=true"));
        }
        String action = StandInServer.path(ex) + "?" + (ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        String title = joinAny ? "Ixravio" : tenant.display;
        if (method.equals("GET")) {
            return Reply.html(200, StandInPages.loginPage(title, action, query.get("username"), null));
        }
        Map<String, String> form = StandInServer.form(StandInServer.body(ex));
        StandInSignIn.User user = s.signIn.signIn(form.get("username"), form.get("password"));
        if (user == null) {
            return Reply.html(200, StandInPages.loginPage(title, action, form.get("username"), "Incorrect user name or password."));
        }
        if (joinAny) {
            tenant = s.tenants.get(user.tenantId);
            if (tenant == null || !tenant.sso) {
                return Reply.json(404, StandInServer.error("no SSO tenant for " + user.username));
            }
        }
        String code = StandInServer.newId();
        String reauthSession = null;
        String sessionId = query.get("assize");
        if (StandInServer.path(ex).contains("/reauth/") && sessionId != null) {
            Session session = s.sessions.get(sessionId);
            if (session == null || !user.username.equalsIgnoreCase(session.username)) {
                return Reply.html(200, StandInPages.loginPage(title, action, form.get("username"), "Sign in as the user of the locked session."));
            }
            session.locked = false;
            session.lastActivity = System.currentTimeMillis();
            reauthSession = session.id;
        }
        s.oneTimeCodes.put(code, new String[] {user.username, tenant.tenantId, reauthSession});
        String params = "code=" + code;
        if (joinAny) {
            params += "&tenantId=" + StandInServer.encode(tenant.tenantId) + "&idsp=" + StandInServer.encode(tenant.idsp)
                    + "&principalUri=" + StandInServer.encode(user.globalId);
        }
        return Reply.redirect(appRedirect(query, finish, params));
    }

    static Reply createSsoSession(StandInServer s, JsonObject body) {
        String code = body.has("code") ? body.get("code").getAsString() : null;
        String[] grant = code == null ? null : s.oneTimeCodes.remove(code);
        if (grant == null) {
            return unauthorized();
        }
        Tenant tenant = s.tenants.get(grant[1]);
        String tenantId = body.has("tenant_id") ? body.get("tenant_id").getAsString() : null;
        if (tenant == null || (tenantId != null && !tenantId.equals(tenant.tenantId))) {
            return unauthorized();
        }
        Session session = grant[2] != null ? s.sessions.get(grant[2]) : null;
        if (session == null) {
            session = newSession(s, grant[0], tenant, true);
        }
        session.shared = body.has("shared") && "true".equals(body.get("shared").getAsString());
        return Reply.json(200, ssoAuthnResponse(s, session)).header("Set-Cookie", sessionCookie(session));
    }

    static JsonObject ssoSessionCheck(StandInServer s, Session session) {
        JsonObject check = new JsonObject();
        if (session == null) {
            check.addProperty("status", "logged_off");
            return check;
        }
        lockIfIdle(s, session);
        check.addProperty("userHasPin", s.pins.containsKey(pinKey(session)));
        check.addProperty("unlockRestrictionMode", "enabled");
        check.addProperty("timeRemainingForUnlock", 31);
        check.addProperty("status", session.locked ? "locked" : "unlocked");
        return check;
    }

    static Reply activity(StandInServer s, JsonObject body) {
        Session session = body.has("session_id") ? s.sessions.get(body.get("session_id").getAsString()) : null;
        if (session == null) {
            return unauthorized();
        }
        if (!body.has("csrf_token") || !session.csrf.equals(body.get("csrf_token").getAsString())) {
            return Reply.json(403, StandInServer.error("csrf token does not match"));
        }
        long elapsedSeconds = body.has("elapsed_time") ? body.get("elapsed_time").getAsLong() : 0;
        session.lastActivity = System.currentTimeMillis() - elapsedSeconds * 1000;
        lockIfIdle(s, session);
        JsonObject reply = new JsonObject();
        reply.addProperty("unlock_by_secret", "enabled");
        reply.addProperty("unlock_by_secret_allowed_duration_seconds", 31);
        return Reply.json(200, reply);
    }

    // ---- PIN service --------------------------------------------------------------------------

    static Reply createPin(StandInServer s, Session session, JsonObject body) {
        if (session == null) {
            return unauthorized();
        }
        String pin = body.has("pin") ? body.get("pin").getAsString() : "";
        if (!pin.matches("\\d{4,}")) {
            return Reply.json(422, errorKey("PIN_INVALID"));
        }
        if (obvious(pin)) {
            return Reply.json(422, errorKey("PIN_BLACKLISTED"));
        }
        StandInServer.Pin stored = new StandInServer.Pin();
        stored.pin = pin;
        s.pins.put(pinKey(session), stored);
        return Reply.empty(204);
    }

    /** 204 right PIN; 403 wrong; 404 PIN_ATTEMPTS_EXCEEDED at the last allowed miss; 429 after; 401 no session. */
    static Reply checkPin(StandInServer s, Session session, JsonObject body, boolean unlock) {
        if (session == null) {
            return unauthorized();
        }
        StandInServer.Pin stored = s.pins.get(pinKey(session));
        if (stored == null) {
            return Reply.empty(404);
        }
        if (stored.failures >= StandInServer.MAX_PIN_ATTEMPTS) {
            return Reply.json(429, errorKey("PIN_ATTEMPTS_EXCEEDED"));
        }
        String pin = body.has("pin") ? body.get("pin").getAsString() : "";
        if (!stored.pin.equals(pin)) {
            stored.failures++;
            return stored.failures >= StandInServer.MAX_PIN_ATTEMPTS
                    ? Reply.json(404, errorKey("PIN_ATTEMPTS_EXCEEDED"))
                    : Reply.json(403, errorKey("PIN_INCORRECT"));
        }
        stored.failures = 0;
        if (unlock) {
            session.locked = false;
            session.lastActivity = System.currentTimeMillis();
        }
        return Reply.empty(204);
    }

    /** Four or more equal digits, or a run up or down ("1234", "9876"). */
    static boolean obvious(String pin) {
        boolean same = true, up = true, down = true;
        for (int i = 1; i < pin.length(); i++) {
            int step = pin.charAt(i) - pin.charAt(i - 1);
            same &= step == 0;
            up &= step == 1;
            down &= step == -1;
        }
        return same || up || down;
    }

    // ---- sessions and the JSON the app reads ----------------------------------------------------

    static Session newSession(StandInServer s, String username, Tenant tenant, boolean sso) {
        Session session = new Session();
        session.id = StandInServer.newId();
        session.username = username;
        session.tenantId = tenant.tenantId;
        session.sso = sso;
        session.csrf = StandInServer.newId();
        session.unlockSecret = StandInServer.newId();
        s.sessions.put(session.id, session);
        return session;
    }

    static void lockIfIdle(StandInServer s, Session session) {
        Tenant tenant = s.tenants.get(session.tenantId);
        if (tenant != null && System.currentTimeMillis() - session.lastActivity >= tenant.lockSeconds * 1000L) {
            session.locked = true;
        }
    }

    static String sessionCookie(Session session) {
        return StandInServer.SESSION_COOKIE + "=" + session.id + "; Path=/";
    }

    static String pinKey(Session session) {
        return session.tenantId + "|" + session.username;
    }

    static String appRedirect(Map<String, String> query, String what, String params) {
        String appId = query.getOrDefault("appId", "com.ixravio.android.orion");
        return appId + "://" + REDIRECT_HOST + "/" + what + "?" + params;
    }

    /** Whether the session's tenant signs out in the browser, on the logout page. */
    static boolean browserLogout(StandInServer s, Session session) {
        return session.sso && s.tenants.get(session.tenantId).browserLogout;
    }

    static String logoutPageUrl(StandInServer s, Session session) {
        return s.baseUrl() + "api/v2/authn/sso/logout?session=" + session.id;
    }

    static JsonObject user(StandInServer s, Session session, boolean sso) {
        StandInSignIn.User signedIn = s.signIn.user(session.username);
        Tenant tenant = s.tenants.get(session.tenantId);
        JsonObject user = new JsonObject();
        user.addProperty("username", session.username);
        user.addProperty("firstName", signedIn != null ? signedIn.firstName : "");
        user.addProperty("lastName", signedIn != null ? signedIn.lastName : "");
        user.addProperty("openId", signedIn != null ? signedIn.globalId : null);
        user.addProperty("globalId", signedIn != null ? signedIn.globalId : null);
        user.addProperty("hasPin", s.pins.containsKey(pinKey(session)));
        StandInServer.Pin pin = s.pins.get(pinKey(session));
        user.addProperty("exceededMaxAttempts", pin != null && pin.failures >= StandInServer.MAX_PIN_ATTEMPTS);
        user.addProperty("sharedProvision", session.shared);
        user.addProperty("idsp", tenant.idsp);
        JsonArray emails = new JsonArray();
        String email = session.username + "@" + tenant.domain;
        if (sso) {
            JsonObject address = new JsonObject();
            address.addProperty("type", "work");
            address.addProperty("value", email);
            address.addProperty("primary", true);
            address.addProperty("display", email);
            emails.add(address);
        } else {
            user.addProperty("pinServiceDown", false);
            emails.add(email);
        }
        user.add("emailAddresses", emails);
        return user;
    }

    static JsonObject authnResponse(StandInServer s, Session session) {
        Tenant tenant = s.tenants.get(session.tenantId);
        JsonObject response = new JsonObject();
        response.add("user", user(s, session, session.sso));
        JsonObject capabilities = new JsonObject();
        capabilities.addProperty("authn/inactivity_session_lock_max_sec", (double) tenant.lockSeconds);
        capabilities.addProperty("authn/enable_screen_capture", true);
        capabilities.addProperty("tenant", tenant.tenantId);
        capabilities.addProperty("utc", true);
        response.add("capabilities", capabilities);
        JsonObject features = new JsonObject();
        features.addProperty("authn/android/enable_biometric_unlock", true);
        response.add("features", features);
        response.addProperty("tenant", tenant.tenantId);
        response.addProperty("authzURI", s.baseUrl());
        response.addProperty("csrfToken", session.csrf);
        response.addProperty("status", session.locked ? "locked" : "unlocked");
        response.addProperty("sessionId", session.id);
        response.addProperty("badgeColor", tenant.color);
        response.addProperty("idspDescription", tenant.idspDescription);
        response.addProperty("unlockRestrictionMode", "enabled");
        response.addProperty("unlockSecret", session.unlockSecret);
        response.addProperty("isSSOSession", session.sso);
        return response;
    }

    static JsonObject ssoAuthnResponse(StandInServer s, Session session) {
        JsonObject response = authnResponse(s, session);
        response.addProperty("timeRemainingForUnlock", 31);
        return response;
    }

    static JsonObject errorKey(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return body;
    }

    static Reply unauthorized() {
        return Reply.json(401, StandInServer.error("no valid session"));
    }
}
