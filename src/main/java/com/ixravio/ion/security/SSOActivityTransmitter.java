package com.ixravio.ion.security;

import com.ixravio.ion.security.authentication.SSOAuthzManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Service encapsulating the transmission for user activity to the authorization
 * server.
 */
public final class SSOActivityTransmitter {

    /**
     * Period in seconds. It is also the activity window: activity older than 30 s is not
     * transmitted.
     */
    public static final int TRANSMISSION_PERIOD = 30;
    public static volatile long lastUserActivity = System.currentTimeMillis();
    public static ScheduledExecutorService scheduler = null;

    /**
     * Should be called when user activity is detected.
     * This will schedule a periodic job to transmit user activity to the auth server.
     */
    public static void onUserActivity() {
        // Update that we have seen user activity
        lastUserActivity = System.currentTimeMillis();

        // Unsynchronized fast path. scheduleActivityTransmission checks again under the lock, so
        // only one scheduler is created.
        if (null == scheduler) {
            scheduleActivityTransmission();
        }
    }

    public synchronized static void scheduleActivityTransmission() {
        if (null == scheduler) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // An initial delay of 0 sends the first report immediately, then every 30 seconds.
            scheduler.scheduleAtFixedRate(
                SSOActivityTransmitter::sendUserActivity,
                0,
                TRANSMISSION_PERIOD,
                TimeUnit.SECONDS);
        }
    }

    public static void sendUserActivity() {
        // Elapsed time is in milliseconds and is sent as whole seconds. For example, 12,500 ms is
        // sent as 12.
        long timeSinceLastActivity = System.currentTimeMillis() - lastUserActivity;
        if (AuthnState.LOGGED_IN == IonApplication.getInstance().getAuthnState() &&
            timeSinceLastActivity <= TRANSMISSION_PERIOD * 1000) {
            SSOAuthzManager.Factory.get().sendUserActivity(timeSinceLastActivity / 1000);
        }
    }

    public synchronized static void stopActivityScheduler() {
        // Clearing the field lets the next onUserActivity start a fresh scheduler. shutdown does
        // not interrupt a run already in progress.
        if (null != scheduler) {
            scheduler.shutdown();
            scheduler = null;
        }
    }
}
