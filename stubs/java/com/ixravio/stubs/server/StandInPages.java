/*
 * STAND-IN, not product code: the HTML pages of the stand-in server: the sign-in form (classic
 * login page in the app's web view, SSO pages in the Custom Tab), the SSO logout page and the tenant's web start page,
 * whose script talks to the app through the bridge IonWebView adds (Android.sendMessage) and takes
 * the app's answers on window.ionClient.messaging.sendMessage.
 */
package com.ixravio.stubs.server;

final class StandInPages {

    private StandInPages() {
    }

    static String loginPage(String title, String action, String username, String error) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Sign in</title></head><body>"
                + "<h1>" + escape(title) + "</h1>"
                + (error == null ? "" : "<p id=\"error\" style=\"color:#B00020\">" + escape(error) + "</p>")
                + "<form method=\"post\" action=\"" + escape(action) + "\">"
                + "<label>User name <input name=\"username\" value=\"" + escape(username == null ? "" : username) + "\""
                + " onfocus=\"if (window.LoginActivity) LoginActivity.showKeyboard()\"></label><br>"
                + "<label>Password <input name=\"password\" type=\"password\"></label><br>"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
    }

    static String logoutPage(String message) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign out</title></head><body>"
                + "<p id=\"result\">" + escape(message) + "</p></body></html>";
    }

    static String startPage(StandInServer server, StandInServer.Session session) {
        StandInServer.Tenant tenant = session == null ? null : server.tenants.get(session.tenantId);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Start</title></head><body>"
                + "<h1>" + escape(tenant == null ? "Ixravio" : tenant.display) + "</h1>"
                + "<p>" + escape(session == null ? "Not signed in" : "Signed in as " + session.username) + "</p>"
                + "<button onclick=\"send('OrionPhotoCapture.CheckReady', {})\">Camera ready?</button> "
                + "<button onclick=\"send('OrionPhotoCapture.LaunchCamera', {patientId: '1', encounterId: '0', captureType: 1})\">Take a photo</button> "
                + "<button onclick=\"send('AuthenticationShowSecuritySettings', {})\">Security settings</button> "
                + "<button onclick=\"send('AuthenticationLock', {})\">Lock</button> "
                + "<button onclick=\"send('AuthenticationLogout', {})\">Log out</button>"
                + "<pre id=\"log\"></pre><script>\n"
                + "var nextId = 1;\n"
                + "function log(text) { document.getElementById('log').textContent += text + '\\n'; }\n"
                + "function send(type, metaData) {\n"
                + "  var message = {messageId: String(nextId++), messageType: type, metaData: metaData, source: 'page'};\n"
                + "  if (window.Android) { Android.sendMessage(JSON.stringify(message)); } else { log('no app bridge: ' + type); }\n"
                + "}\n"
                + "window.ionClient = {messaging: {sendMessage: function (message) { log(JSON.stringify(message)); }}};\n"
                + "send('httpStatusReceived', {statusCode: 200});\n"
                + "send('CapabilityDiscovery', {});\n"
                + "</script></body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
