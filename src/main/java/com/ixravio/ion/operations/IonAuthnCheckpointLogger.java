package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.google.gson.JsonObject;

/**
 * An extension of {@link CheckpointLogger} that supports ION-specific checkpoints and appends required
 * information to the event.
 *
 */
public final class IonAuthnCheckpointLogger extends CheckpointLogger {
    public static final String TAG = IonAuthnCheckpointLogger.class.getSimpleName();

    public static final String SESSION_ID = "SessionId";
    public static final String TENANT_ID = "TenantId";
    public static final String DEVICE_ID = "DeviceId";
    public static final String USER_ID = "UserId";
    public static final String UNKNOWN_EVENT_NAME = "UNKNOWN_EVENT_NAME";

    /**
     * Build the checkpoint JSON object with the values from {@link CheckpointLogger#buildCheckpoint(Checkpoint, Context)}
     * and add the required info
     *
     * @param checkpoint the checkpoint with the info
     * @param context the current {@link Context}
     * @param username optional username for the logged in user
     * @return the JSON checkpoint
     */
    public static JsonObject buildCheckpoint(Checkpoint checkpoint, Context context, String username) {
        // The base checkpoint fields are built first and the ION fields are added on top, so a
        // base property with the same name would be overwritten here.
        JsonObject jsonCheckpoint = CheckpointLogger.buildCheckpoint(checkpoint, context);
        String userId = "";

        // Only null falls back to the session user; an empty username passed by the caller is
        // written as is.
        if (username == null) {
            User u = IonAuthnSessionUtils.getUser();
            userId = (u != null ? u.getUsername() : "");
        } else {
            userId = username;
        }
        // UserId is always present, as an empty string when there is no logged-in user.
        jsonCheckpoint.addProperty(USER_ID, userId);

        String tenantId = "";
        String serialNumber = "";
        ProvisionedTenant t = IonAuthnSessionUtils.getTenant();
        // Without a provisioned tenant, TenantId and DeviceId are both written as empty strings.
        // DeviceId is the certificate serial number for the tenant's prod flag and region.
        if(t != null){
            serialNumber = CertUtil.getCertificateSerialNumber(t.prod, t.regionId);
            tenantId = t.tenantId;
        }
        jsonCheckpoint.addProperty(TENANT_ID, tenantId);
        jsonCheckpoint.addProperty(DEVICE_ID, serialNumber);

        // add the session ID if it exists.
        String tenantSessionId = IonSecurityRequestHelper.getSessionId();
        // SessionId is always present, as an empty string when there is no session.
        jsonCheckpoint.addProperty(SESSION_ID, tenantSessionId != null ? tenantSessionId : "");

        return jsonCheckpoint;
    }

    /**
     * Log an ION-specific event.
     *
     * @param context the {@link Context} in which we are running. If <code>null</code> (or empty) then we will derive the
     *                context. Caution: using the derived context could cause an issue of the registered broadcast
     *                receiver is in a different application or package.
     * @param eventName the event to log
     */
    public static void logEvent(Context context, String eventName) {
        logEvent(context, new Checkpoint(eventName, (String)null, (String)null));
    }

    /**
     * Log an ION-specific event.
     *
     * @param context the {@link Context} in which we are running. If <code>null</code> (or empty) then we will derive the
     *                context. Caution: using the derived context could cause an issue of the registered broadcast
     *                receiver is in a different application or package.
     * @param checkpoint the checkpoint to record
     */
    public static void logEvent(Context context, Checkpoint checkpoint) {
        logEvent(context, checkpoint, null);
    }

    /**
     * Log an ION-specific event.
     *
     * @param context the {@link Context} in which we are running. If <code>null</code> (or empty) then we will derive the
     *                context. Caution: using the derived context could cause an issue of the registered broadcast
     *                receiver is in a different application or package.
     * @param eventName the event to log
     * @param metadata the metadata for this event
     */
    public static void logEvent(Context context, String eventName, JsonObject metadata) {
        logEvent(context, new Checkpoint(eventName, null, metadata));
    }

    /**
     * Log an ION-specific event.
     *
     * @param context the {@link Context} in which we are running. If <code>null</code> (or empty) then we will derive the
     *                context. Caution: using the derived context could cause an issue of the registered broadcast
     *                receiver is in a different application or package.
     * @param eventName the event to log
     * @param subEventName the name of the sub-event associated with the {@code eventName}
     */
    public static void logEvent(Context context, String eventName, String subEventName) {
        logEvent(context, new Checkpoint(eventName, subEventName, (String)null));
    }

    /**
     * Log an ION-specific event.
     *
     * <b>NOTE:</b> this is the only supported entry method of this class as the others rely on it and this call
     * will collect and validate required information.
     *
     * @param context the {@link Context} in which we are running. If <code>null</code> (or empty) then we will derive the
     *                context. Caution: using the derived context could cause an issue of the registered broadcast
     *                receiver is in a different application or package.
     * @param checkpoint the checkpoint to record
     * @param username flag for overriding the username, optional
     */
    public static void logEvent(Context context, Checkpoint checkpoint, String username) {
        // A null context falls back to the application instance, whose package then decides who
        // receives the intent.
        if (context == null) {
            context = IonApplication.getInstance();
        }

        // ensure required info is included
        if (TextUtils.isEmpty(checkpoint.getEventName())) {
            // TextUtils.isEmpty covers both null and "". A new checkpoint keeps the sub-event and
            // metadata, so the caller's object is left unchanged.
            checkpoint = new Checkpoint(UNKNOWN_EVENT_NAME, checkpoint.getSubEventName(), checkpoint.getMetadata());
        }

        // set up the intent. We set the package to ensure that we get all interested parties.
        final Intent checkpointIntent = new Intent(CheckpointService.CHECKPOINT_INTENT);
        // This limits delivery to the context's package, which is why a derived context can miss a
        // receiver in another package.
        checkpointIntent.setPackage(context.getPackageName());

        // general checkpoints still need to be queued up
        CheckpointService.addCheckpoint(buildCheckpoint(checkpoint, context, username));

        // startService throws IllegalStateException when the app may not start services, such as
        // from the background. The queued checkpoint is kept either way.
        try {
            context.startService(checkpointIntent);
        } catch (IllegalStateException e) {
            // if this happens we can wait for it to be picked up in the next instance.
            Logger.d(TAG, "Service start failed, however the checkpoints are queued.");
        }
    }
}
