/*
 * Keeps the process in the foreground with a persistent notification. onCreate builds the
 * notification, creating its channel first on API 26 and above, then calls startForeground. onBind
 * returns a binder with no methods, so clients gain only the connection itself.
 */
package com.ixnotec.speechanywhere;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ixnotec.speechanywhere.internal.SDKResources;

public class SASService extends Service {

    public static final String NOTIFICATION_CHANNEL_ID = "com.ixnotec.speechanywhere.service.notification.channel";
    /**
     * The same binder instance is returned to every client.
     */
    public final IBinder _binder = new InternalServiceBinder();

    public SASService() {
    }

    /**
     * Channels exist only from API 26 on, so earlier versions return at once. Creating a channel
     * whose id already exists only updates its name and description.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = "Dragon Medical SpeechKit";
        String description = "";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        int iconResourceId = SDKResources.getInstance(this).drawable.com_ixnotec_speechanywhere_flame;
        long dateTime = System.currentTimeMillis();
        Intent nIntent = new Intent(this, SASService.class);
        // Recent Android versions require a mutability flag on PendingIntents. Tapping the
        // notification sends a start request to this same service.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, nIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        // Below API 26 the builder takes no channel; from API 26 on, a notification must name an
        // existing channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this);
        } else {
            createNotificationChannel();
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        }
        builder.setSmallIcon(iconResourceId);
        builder.setContentTitle("Dragon Medical SpeechKit");
        builder.setContentText("");
        builder.setTicker("Dragon Medical SpeechKit");
        builder.setWhen(dateTime);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // startForeground needs a non-zero notification id, and a resource id serves as that id
        // here.
        startForeground(SDKResources.getInstance(this).id.com_ixnotec_speechanywhere_flame, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public class InternalServiceBinder extends Binder {
    }
}
