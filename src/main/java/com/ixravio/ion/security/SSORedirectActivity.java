package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Where the Custom Tab flows come back: the server sends the browser to
 * &lt;appId&gt;://authn/finish, /joined or /logout. Each is handed to the screen waiting for it as the
 * intent it reads in onNewIntent: FINISH_ACTION (code or disableSSO) to SSOLoginActivity,
 * JOINED_ACTION (code, tenantId, idsp, principalUri) to TenantManagementActivity, and the
 * force-logout result (success) to SSOForceLogoutActivity.
 */
public class SSORedirectActivity extends Activity {

    public static final String FINISH_ACTION = "com.ixravio.ion.security.FINISH_ACTION";
    public static final String JOINED_ACTION = "com.ixravio.ion.security.JOINED_ACTION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String path = uri == null || uri.getPath() == null ? "" : uri.getPath();
        Intent next = null;
        if (path.equals("/finish")) {
            next = new Intent(this, SSOLoginActivity.class).setAction(FINISH_ACTION);
            if (uri.getQueryParameter("code") != null) {
                next.putExtra("code", uri.getQueryParameter("code"));
            }
            if (uri.getQueryParameter("disableSSO") != null) {
                next.putExtra("disableSSO", uri.getBooleanQueryParameter("disableSSO", false));
            }
        } else if (path.equals("/joined")) {
            next = new Intent(this, TenantManagementActivity.class).setAction(JOINED_ACTION);
            for (String name : new String[] {"code", "tenantId", "idsp", "principalUri"}) {
                next.putExtra(name, uri.getQueryParameter(name));
            }
        } else if (path.equals("/logout")) {
            next = new Intent(this, SSOForceLogoutActivity.class)
                    .putExtra("success", uri.getBooleanQueryParameter("success", false));
        }
        if (next != null) {
            next.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(next);
        }
        finish();
    }
}
