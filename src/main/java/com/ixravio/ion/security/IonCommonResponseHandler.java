/*
 * Routes failed Volley requests to recovery paths. handleStatus checks the VolleyError and the
 * current IonActivity. It sends communication and server errors to handleServerError or
 * handleNotConnected, and sends auth-related status codes to the reauthentication, lock,
 * deprovision, app-authorization and version handlers. Requests interrupted by 401 or 423 are
 * parked in the static unauthorizedRequests list while reauthenticating is true;
 * handleUnauthorizedLoginResult later replays them if the session ID is unchanged and cancels them
 * otherwise. All of this state is static, so every activity shares it, and only some of the
 * methods synchronize on the class.
 */
package com.ixravio.ion.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.RequestHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Handles special server response cases.
 */
public final class IonCommonResponseHandler {
    public static final String TAG = "IonCommonResponseHandler";

    /**
     * <p>SC_REAUTHENTICATION_REQUIRED (419) indicates that the device access was deprovisioned.</p>
     */
    public static final int SC_REAUTHENTICATION_REQUIRED = 419;

    /**
     * <p>SC_APP_AUTH_FAILED (420) indicates that this mobile app or device no longer has the right to access IonAPI.</p>
     */
    public static final int SC_APP_AUTH_FAILED = 420;

    /**
     * <p>SC_LOCKED (423) indicates that the client is locked</p>
     */
    public static final int SC_LOCKED = 423;

    /**
     * One receiver instance for the whole process. The private constructor limits creation to this
     * class, and handleNotConnected registers this instance at most once, as tracked by
     * networkStateReceiverRegistered.
     */
    public static final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
    /**
     * Set after the first registration so that later offline failures do not register the receiver
     * again. Nothing in this class sets it back to false or unregisters the receiver.
     */
    private static boolean networkStateReceiverRegistered;
    /**
     * Guarded by synchronizing on the set itself, not on the class. Because it is a HashSet,
     * adding the same request twice while a dialog is open still leaves one entry.
     */
    public static final Set<CernRequest<?>> notConnectedNonIdempotentRequests = new HashSet<>();

    /**
     * True from the first 401 or 423 until the login result is handled or the state is cleared.
     * While it is true, further failing requests are appended to the list instead of starting
     * another login.
     */
    public static boolean reauthenticating;
    /**
     * Replaced with a new list rather than cleared. handleUnauthorizedLoginResult relies on this:
     * it keeps the old reference and can still iterate the captured requests after the field is
     * swapped.
     */
    public static List<CernRequest<?>> unauthorizedRequests = new LinkedList<>();
    /**
     * Session ID captured when reauthentication began. After login it is compared with the current
     * session to decide between replaying and cancelling the parked requests.
     */
    public static String originalSessionId = null;
    public static RequestQueue originalQueue = null; // the request queue that was active when reauthentication started


    /**
     * Request filter that matches every request; used to cancel all requests left on the original queue.
     */
    public static boolean acceptRequest(final Request request) {
        return true;
    }

    /**
     * clears the state of unauthorized requests
     *
     */
    public static synchronized void clearUnauthorizedState() {
        reauthenticating = false;
        unauthorizedRequests = new LinkedList<>();
        // Cancels everything still on the queue that was active when reauthentication started,
        // then drops the reference so that the next cycle records whichever queue is current then.
        if (originalQueue != null) {
            originalQueue.cancelAll(IonCommonResponseHandler::acceptRequest);
            originalQueue = null;
        }
        originalSessionId = null;
    }


    /**
     * Copies and empties the set under one lock, so when two dialog callbacks race, each pending
     * request is handed out only once.
     */
    public static Collection<CernRequest<?>> getAndClearNotConnectedNonIdempotentRequests() {
        synchronized (notConnectedNonIdempotentRequests) {
            final Collection<CernRequest<?>> requests = new ArrayList<>(notConnectedNonIdempotentRequests);
            notConnectedNonIdempotentRequests.clear();
            return requests;
        }
    }

    /**
     * Perform the provided request again once the application is authenticated.  The request's
     * listener is first told that it was interrupted. This is used when the server responds that the client is unauthorized.
     *
     * @param request The request to perform once the application is authenticated.
     */
    public static synchronized void handleUnauthorized(final IonActivity activity, final CernRequest<?> request) {
        Logger.i(TAG, "handleUnauthorized() - saving request to unauthorized requests: " +request);
        // The listener is notified on every call, whether this call starts a login or joins one
        // already running.
        if (request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }
        // If we were not previously reauthenticating, start authenticating and add the request to the list.
        if (!reauthenticating) {
            // Only the first unauthorized response starts a login. For example, three requests
            // failing with 401 together produce one startReauthentication call and a list of three
            // requests to replay.
            reauthenticating = true;
            unauthorizedRequests = new LinkedList<CernRequest<?>>();
            unauthorizedRequests.add(request);

            // Keep track of the session ID and the request queue so that we know that we should still send the requests once authenticated.
            originalSessionId = IonSecurityRequestHelper.getSessionId();
            Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + originalSessionId);
            originalQueue = IonApplication.getInstance().getQueue();

            // Start the reauthentication process using the AuthenticationManager
            AuthenticationManager.Factory.get().startReauthentication(activity, null);
        }
        // Otherwise, we were already reauthenticating, so just add to the list.
        else {
            unauthorizedRequests.add(request);
        }
    }

    /**
     * Mirrors handleUnauthorized for status 423, but sets PIN_REQUIRED and starts the unlock flow
     * instead of reauthentication. The request is null when this is reached from handleStatus(int,
     * ...). The activity may also be null, in which case only the state is recorded and no unlock
     * screen is started.
     */
    public static synchronized void handleLocked(final IonActivity activity, final CernRequest<?> request) {
        Logger.i(TAG, "handleLocked()");
        if (request != null && request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }
        if (!reauthenticating) {
            reauthenticating = true;
            // With a null request, the previous unauthorizedRequests list is kept instead of being
            // replaced.
            if (request != null) {
                unauthorizedRequests = new LinkedList<CernRequest<?>>();
                unauthorizedRequests.add(request);
            }
            originalSessionId = IonSecurityRequestHelper.getSessionId();
            Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + originalSessionId);
            originalQueue = IonApplication.getInstance().getQueue();
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.PIN_REQUIRED);
            if (activity != null) {
                AuthenticationManager.Factory.get().startUnlock(activity);
            }
        } else if (request != null) {
            unauthorizedRequests.add(request);
        }
    }

    /**
     * Handle when authorization for this client is no longer valid.
     */
    public static void handleDeviceNotAuthorized(final IonActivity activity) {
        // Handles status 419. It logs a checkpoint, sets a persistent system message naming the
        // tenant, then tears down the session. Under SSO, a live authn response is logged out
        // through SSOAuthzManager, or, failing that, a known tenant is force-logged-out and
        // removed. Without SSO, the tenant is removed and only the client is logged out.
        IonAuthnCheckpointLogger.logEvent(activity, "SECURITY_DEPROVISION");
        Logger.i(TAG, "DeviceNotAuthorized: begin method");

        // Get the tenant information.
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        final String displayName = ProvisionedTenant.getDisplayName(tenant);

        // Switch on type
        final AuthenticationManager authenticationManager = IonApplication.getInstance().getAuthenticationManager();

        final String title = activity.getString(R.string.access_deprovisioned_title);
        String message = activity.getString(R.string.access_deprovisioned_in_app_or_unlock_message, displayName);
        String okString = activity.getString(R.string.access_deprovisioned_ok);

        // The badge-entry and tenant-management screens use the badge-selection wording instead of
        // the in-app or unlock wording.
        if (activity instanceof AccessCodeActivity || activity instanceof TenantManagementActivity) {
            message = activity.getString(R.string.access_deprovisioned_on_badge_select_message, displayName);
        }

        // Show a persistent system message to the user
        SystemMessage.configureSystemMessage(title, message, okString);

        if (authenticationManager instanceof SSOAuthenticationManager) {
            // Attempt to logout cleanly, because this is an authenticated state
            if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                SSOAuthzManager.Factory.get().logout(activity, true, true);
            } else if (tenant != null) {
                // If we're not actively authorized, just invoke a force-logout because we had a previous badge token to wipe.
                SSOLoginManager.startForceLogout(activity, IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
                // On the SSO path the tenant is removed only here. When an authn response exists,
                // this method does not remove the tenant itself.
                ProvisionedTenantStore.remove(tenant);
            }
        } else {
            // Remove the provisioned tenant from the database.
            ProvisionedTenantStore.remove(tenant);
            // Logout the client so that the current activity knows to clean everything up.
            authenticationManager.logoutClientOnly(activity);
        }
    }

    /**
     * Handle when authentication for the application is no longer valid.
     */
    public static void handleAppNotAuthorized(final IonActivity activity) {
        final String title = activity.getString(R.string.application_authorization_title);
        final String okString = activity.getString(android.R.string.ok);
        final String message = activity.getString(R.string.application_authorization_body);
        final String logoutString = activity.getString(R.string.logout);

        // Clears any open dialogs first, so this authorization error is the only dialog shown.
        activity.getDialogs().cleanup();

        final DialogInterface.OnClickListener okListener = (DialogInterface dialog, int which)
                -> logoutClientAndExit(activity);

        final DialogInterface.OnClickListener logoutListener = (DialogInterface dialog, int which)
                -> AuthenticationManager.Factory.get().logout(activity);

        final DialogInterface.OnDismissListener dismissListener = (DialogInterface dialog)
                -> logoutClientAndExit(activity);

        // With SSO, the dialog has OK, which logs out and exits, and Logout, and no dismiss
        // handler. Without SSO it has only OK, and dismissing it also runs logoutClientAndExit,
        // which in that case logs the client out without exiting the process.
        if (IonAuthnApplication.isSSOEnabled()) {
            activity.getDialogs().showError(title, message, okString, okListener, logoutString, logoutListener, null, null, null);
        } else {
            activity.getDialogs().showError(title, message, okString, okListener, null, null, null, null, dismissListener);
        }
    }

    // Restarts the requests that failed for lack of connectivity once the network is back.
    public static class NetworkStateReceiver extends BroadcastReceiver {
        private NetworkStateReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored until a connection is present. Then every request held in
            // RequestHelper's not-connected list is taken out once, its listener is told it is
            // restarting, and it is added to the current queue.
            if (RequestHelper.isConnected(context)) {
                final Collection<CernRequest<?>> requests = RequestHelper.clearNotConnectedRequests();
                for (final CernRequest<?> request : requests) {
                    if (request.getCernResponseListener() != null) {
                        request.getCernResponseListener().onRequestRestarted(request);
                    }
                    IonApplication.getInstance().getQueue().add(request);
                }
            }
        }
    }

    /**
     * Returns false only for background requests that are not idempotent; it leaves those
     * untouched for the caller. Every other request is parked or offered for retry, and the method
     * returns true.
     */
    public static boolean handleNotConnected(final IonActivity activity, final CernRequest<?> request, final VolleyError volleyError) {
        final String[] messageTitle = request.getServerErrorMessage();

        if (request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }

        // If the request is idempotent, then retry it once connected, otherwise store it in a list of
        // requests to retry at a user's request.
        if (request.getMethod() == Request.Method.GET ||
                request.getMethod() == Request.Method.HEAD ||
                request.getMethod() == Request.Method.OPTIONS ||
                request.getMethod() == Request.Method.TRACE) {
            // Only tagged idempotent requests go to RequestHelper's not-connected list. An
            // untagged GET is interrupted and finished here and is never restarted by this class.
            if (request.getTag() != null) {
                RequestHelper.addNotConnectedRequest(request);
            }
            if (request.getCernResponseListener() != null) {
                // Idempotent requests get both onRequestInterrupted and onRequestFinished.
                // Non-idempotent ones get only onRequestInterrupted until a retry or cancel.
                request.getCernResponseListener().onRequestFinished();
            }
        } else {
            // Background writes are neither retried nor shown to the user, and returning false
            // leaves the failure to the caller.
            if (request.isBackground()) {
                return false;
            }
            // Show a dialog allowing the user to retry
            synchronized (notConnectedNonIdempotentRequests) {
                notConnectedNonIdempotentRequests.add(request);
            }


            // Both dialog variants share this handler. It drains every pending non-idempotent
            // request, not just this one, and re-queues each with a restart notice.
            final DialogInterface.OnClickListener onRetryListener = (DialogInterface dialog, int which) -> {
                final Collection<CernRequest<?>> requests = getAndClearNotConnectedNonIdempotentRequests();
                for (final CernRequest<?> request1 : requests) {
                    if (request1.getCernResponseListener() != null) {
                        request1.getCernResponseListener().onRequestRestarted(request1);
                    }
                    IonApplication.getInstance().getQueue().add(request1);
                }
            };

            // A DeleteSessionStringRequest gets a plain network error with only a Retry button, so
            // the user cannot cancel it from the dialog. Other requests get the cancel/retry
            // communication dialog.
            if (!(request instanceof IonSessionHelper.DeleteSessionStringRequest)) {

                final DialogInterface.OnClickListener onCancelListener = (DialogInterface dialog, int which) -> {
                    final Collection<CernRequest<?>> requests = getAndClearNotConnectedNonIdempotentRequests();
                    for (final CernRequest<?> request1 : requests) {
                        if (!request1.isCanceled()) {
                            // Cancel fails each still-active pending request with an
                            // IgnoredServerError built from this call's error. handleStatus
                            // returns false for that type, so it opens no further dialog.
                            request1.deliverError(new IgnoredServerError(volleyError.networkResponse, volleyError));
                        }
                    }
                };
                activity.getDialogs().showCommunicationErrorDialog(onCancelListener, onRetryListener,
                        messageTitle[0], messageTitle[1]);
            } else {
                activity.getDialogs().hideCancelRetryDialog();
                activity.getDialogs().showError(activity.getString(com.ixravio.android.ion.R.string.network_error_title),
                        activity.getString(com.ixravio.android.ion.R.string.network_error_message), null, null, null, null,
                        activity.getString(com.ixravio.android.ion.R.string.retry), onRetryListener, null);
            }
        }

        // Listen for connectivity changes so that the requests waiting for the network get restarted
        final IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered once, on the first call, whichever branch ran above.
        if (!networkStateReceiverRegistered) {
            // Registered on the application context, so the registration is not tied to the
            // activity that triggered it.
            activity.getApplicationContext().registerReceiver(networkStateReceiver, filter);
            networkStateReceiverRegistered = true;
        }
        // Every foreground failure shows the toast, in both the idempotent and non-idempotent
        // branches.
        if (!request.isBackground()) {
            DialogController.showNotConnectedToast(activity);
        }
        return true;
    }

    /**
     * A foreground failure is added to RequestHelper's failed list, and one server-error dialog
     * then acts on the whole list. A background request is only logged and returns false.
     */
    public static synchronized boolean handleServerError(final IonActivity activity, final CernRequest<?> request, final VolleyError volleyError) {
        CernVolley.logVolleyError("server error", volleyError);
        if (!request.isBackground()) {
            RequestHelper.addFailedRequest(request);
            final String[] messageTitle = request.getServerErrorMessage();

            final DialogInterface.OnClickListener onCancelListener = (DialogInterface dialog, int which) -> {
                // Cancel drains the failed list and fails each still-active request with an
                // IgnoredServerError. Every entry gets the error of the request that opened this
                // dialog, not its own.
                final Collection<? extends Request<?>> requests = RequestHelper.clearFailedRequests();
                for (final Request<?> request1 : requests) {
                    if (!request1.isCanceled()) {
                        request1.deliverError(new IgnoredServerError(volleyError.networkResponse, volleyError));
                    }
                }
            };

            final DialogInterface.OnClickListener onRetryListener = (DialogInterface dialog, int which) -> {
                // Retry drains the same list, so requests that failed earlier and are still
                // waiting are re-queued together with this one.
                final Collection<CernRequest<?>> requests = RequestHelper.clearFailedRequests();
                for (final CernRequest<?> request1 : requests) {
                    if (request1.getCernResponseListener() != null) {
                        request1.getCernResponseListener().onRequestRestarted(request1);
                    }
                    IonApplication.getInstance().getQueue().add(request1);
                }
            };

            if (request.getCernResponseListener() != null) {
                request.getCernResponseListener().onRequestInterrupted(request);
            }
            activity.getDialogs().showServerErrorDialog(onCancelListener, onRetryListener, messageTitle[0], messageTitle[1]);
            return true;
        }
        return false;
    }

    /**
     * System.exit runs only when SSO is enabled; otherwise only the client-only logout happens and
     * the process keeps running.
     */
    public static void logoutClientAndExit(final IonActivity activity) {
        IonAuthnHelper.attemptAutoLogin = false;
        AuthenticationManager.Factory.get().logoutClientOnly(activity);
        if (IonAuthnApplication.isSSOEnabled()) {
            System.exit(0);
        }
    }

    /**
     * Shows a progress dialog and fetches version info. On both success and failure it hides the
     * progress and shows a non-cancelable update-required dialog, passing version data only on
     * success. That dialog's button logs the client out.
     */
    public static void handleVersionExpired(final IonActivity activity) {
        //Show dialog
        final DialogInterface.OnClickListener ionVersionDialogListener =
                (DialogInterface dialog, int which) -> AuthenticationManager.Factory.get().logoutClientOnly(activity);

        final Response.Listener<CernResponse<VersioningResponse>> successListener =
                (CernResponse<VersioningResponse> response) -> {
                    if (activity.getDialogs() != null) {
                        activity.getDialogs().hideProgressDialog();
                    }
                    VersionChecker.showUpdateRequiredDialog(activity, activity, false,
                            (VersioningResponse) response.data, ionVersionDialogListener).setCancelable(false);
                };

        final Response.ErrorListener errorListener =
                (VolleyError error) -> {
                    Logger.e(TAG, "Failed to retrieve version information", error);
                    if (activity.getDialogs() != null) {
                        activity.getDialogs().hideProgressDialog();
                    }
                    VersionChecker.showUpdateRequiredDialog(activity, activity, false,
                            null, ionVersionDialogListener).setCancelable(false);
                };

        activity.getDialogs().showProgressDialog();
        VersionChecker.getVersionInfo(successListener, errorListener);
    }

    /**
     * Returns true when a handler took over the failure. Order matters: a null error, a missing or
     * finishing activity, or an IgnoredServerError returns false before any classification.
     * Communication errors are then split by current connectivity, and only after that are status
     * codes matched.
     */
    public static boolean handleStatus(final CernRequest<?> cernRequest, final VolleyError volleyError) {
        if (volleyError == null) {
            return false;
        }

        Logger.w(TAG, "Request failed with status code " + (volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : "UNKNOWN"), volleyError);
        final IonActivity activity = IonActivity.getCurrentIONBaseActivity();

        // If there is no active activity, forget about any error handling
        if (activity == null || activity.isFinishing()) {
            Logger.i(TAG, "No IonActivity. Ignoring response for request " + cernRequest);
            return false;
        }

        if (volleyError instanceof IgnoredServerError) {
            return false;
        }

        // A communication error while the device is connected is treated the same as a server
        // error. Only the disconnected case goes to handleNotConnected.
        if (RequestHelper.isCommunicationError(volleyError)) {
            if (RequestHelper.isConnected(activity)) {
                return handleServerError(activity, cernRequest, volleyError);
            } else {
                return handleNotConnected(activity, cernRequest, volleyError);
            }
        } else if (RequestHelper.isServerError(volleyError)) {
            return handleServerError(activity, cernRequest, volleyError);

        } else if (volleyError.networkResponse != null) {
            final int statusCode = volleyError.networkResponse.statusCode;
            // The 401 and 423 cases here pass the failing request along so it can be replayed
            // after login or unlock. Codes not listed go to handleStatus(int, ...), which has no
            // request to work with.
            switch (statusCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Logger.i(TAG, "Server responded not authorized, showing login.");
                    handleUnauthorized(activity, cernRequest);
                    return true;
                case HttpURLConnection.HTTP_GONE:
                    // A 410 logs out the client with no dialog and no kept requests.
                    AuthenticationManager.Factory.get().logoutClientOnly(activity);
                    return true;
                case SC_REAUTHENTICATION_REQUIRED:
                    Logger.i(TAG, "Server responded authentication needed, removing tenant and showing badge screen.");
                    handleDeviceNotAuthorized(activity);
                    return true;
                case SC_APP_AUTH_FAILED:
                    Logger.i(TAG, "Server responded with app authorization failure");
                    handleAppNotAuthorized(activity);
                    return true;
                case SC_LOCKED:
                    handleLocked(activity, cernRequest);
                    return true;
                case HttpURLConnection.HTTP_PRECON_FAILED:
                    Logger.i(TAG, "Server responded expired, loading version information to show dialog.");
                    handleVersionExpired(activity);
                    return true;
                default:
                    // For example, status 403 matches neither switch and returns false.
                    return handleStatus(statusCode, activity);
            }
        } else {
            return false;
        }
    }

    /**
     * A variant with no request. Codes 412, 419 and 420 return true. Codes 401, 410 and 423 run
     * their handlers but return the local handled value, which is false in every case.
     */
    public static boolean handleStatus(final int status, final IonActivity activity) {
        final boolean handled = false;
        switch (status) {
            case HttpURLConnection.HTTP_PRECON_FAILED:
                Logger.i(TAG, "Server responded expired, loading version information to show dialog.");
                handleVersionExpired(activity);
                return true;
            case SC_REAUTHENTICATION_REQUIRED:
                Logger.i(TAG, "Server responded authentication needed, removing tenant and showing badge screen.");
                handleDeviceNotAuthorized(activity);
                return true;
            case SC_APP_AUTH_FAILED:
                Logger.i(TAG, "Server responded with app authorization failure");
                handleAppNotAuthorized(activity);
                return true;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Logger.i(TAG, "Server responded not authorized, showing login.");
                handleUnauthorized(activity);
                break;
            case HttpURLConnection.HTTP_GONE:
                AuthenticationManager.Factory.get().logoutClientOnly(activity);
                break;
            case SC_LOCKED:
                handleLocked(activity, null);
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Unlike the two-argument overload, this records neither the original session nor the queue.
     * It starts a login on every call, even while one is running, and sets the state to
     * REAUTH_REQUIRED.
     */
    public static synchronized void handleUnauthorized(final IonActivity activity) {
        // just begin reauthentication, no requests are kept here
        Logger.i(TAG, "handleUnauthorized()");
        reauthenticating = true;
        final String sessionId = IonSecurityRequestHelper.getSessionId();
        Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + sessionId);
        IonAuthnApplication.getInstance().setAuthnState(AuthnState.REAUTH_REQUIRED);
        AuthenticationManager.Factory.get().startReauthentication(activity, null);
    }

    /**
     * Clears only the flag. Parked requests, originalSessionId and originalQueue stay as they
     * were.
     */
    public static void resetReauthenticatingState() {
        reauthenticating = false;
    }

    /**
     * Captures the parked list and swaps in a new one before looking at the outcome. Requests that
     * fail with 401 from this point on are collected separately from the ones being replayed or
     * cancelled.
     */
    public static void handleUnauthorizedLoginResult(final Context context, final boolean success) {
        final List<CernRequest<?>> requests = unauthorizedRequests;

        // set to a new list so that requests failing from now on are collected separately
        unauthorizedRequests = new LinkedList<>();

        // On login failure, every parked request is cancelled and all reauthentication state is
        // reset, including cancelling whatever remains on the original queue.
        if (!success) {
            Logger.i(TAG, "handleUnauthorizedLoginResult - login failed. clearing requests, logging out.");

            for (final CernRequest<?> request : requests) {
                if (request != null) {
                    Logger.i(TAG, "handleUnauthorizedLoginResult - canceling request: " + request);
                    request.cancel();
                }
            }

            clearUnauthorizedState();
        } else {
            final String currentSessionId = IonSecurityRequestHelper.getSessionId();

            // Same session ID as when the first unauthorized response was received, so we can just send the requests again.
            if (originalSessionId != null && originalSessionId.equals(currentSessionId)) {
                // Unlike the failure path, this leaves originalSessionId and originalQueue set.
                reauthenticating = false; // allow us to start keeping track of unauthorized requests again
                Logger.i(TAG, "handleUnauthorizedLoginResult - same session ID, running unauthorized requests again");
                for (final CernRequest<?> request : requests) {
                    if (request.getCernResponseListener() != null) {
                        request.getCernResponseListener().onRequestRestarted(request);
                    }
                    // Requests are added to the current queue, which may differ from
                    // originalQueue.
                    IonApplication.getInstance().getQueue().add(request);
                }
            }
            // Session has reset this is a new session, so throw away what used to be there and start over again.
            else {
                Logger.i(TAG, "handleUnauthorizedLoginResult - different session ID, ignoring previous unauthorized requests");
                for (final CernRequest<?> request : requests) {
                    if (request != null) {
                        Logger.i(TAG, "handleUnauthorizedLoginResult - canceling request: " + request);
                        request.cancel();
                    }
                }

                clearUnauthorizedState();

                IonAuthnCheckpointLogger.logEvent(context, "SECURITY_SESSION_RESET");
                IonAuthnHelper.launchMainActivity(context, true);
            }
        }
    }
}
