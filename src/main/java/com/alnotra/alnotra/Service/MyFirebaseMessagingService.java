/*
 * Turns each incoming Firebase message that carries a notification payload into a local system
 * notification built from its title and body. The notification uses the app's icon and primary
 * colour, default sound, a vibration pattern and blinking lights, and a tap opens the launcher
 * activity.
 */
package com.alnotra.alnotra.Service;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alnotra.alnotra.R;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // call notification
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "");
            builder.setSmallIcon(R.mipmap.ic_notification);
            builder.setColor(getApplicationContext().getResources().getColor(R.color.colorPrimary));
            builder.setContentTitle(notification.getTitle());
            builder.setContentText(notification.getBody());
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getBody()));
            builder.setWhen(new Date().getTime());
            builder.setDefaults(Notification.DEFAULT_SOUND);
            // The pattern alternates off and on durations in milliseconds: no delay, buzz 100,
            // pause 200, buzz 100, pause 200.
            builder.setVibrate(new long[]{0, 100, 200, 100, 200});
            // Blue light, 500 ms on and 500 ms off.
            builder.setLights(Color.BLUE, 500, 500);
            builder.setAutoCancel(true);
            // Tapping opens the app as its launcher icon does.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0));

            // The fixed ID 0 makes each new message replace the notification still showing from
            // the previous one.
            NotificationManagerCompat.from(getApplicationContext()).notify(0, builder.build());
        }
    }
}
