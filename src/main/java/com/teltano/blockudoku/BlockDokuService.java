/*
 * Acts only on starts whose action is ACTION_NOTIFICATION, building an auto-cancelling
 * notification from the intent's extras and posting it. Every start, whatever the intent held,
 * then stops the service for that start id.
 */
package com.teltano.blockudoku;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;

/**
 * Posts the local notification that BaseActivity.onSugarEvent scheduled, then stops. A click opens
 * the game with the notification's type as taskId.
 */
public class BlockDokuService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "ACTION_NOTIFICATION".equals(intent.getAction())) {
            // The type, 0 when absent, is both the PendingIntent request code and the notification
            // id. A later notification of the same type therefore replaces the earlier one and,
            // through FLAG_UPDATE_CURRENT, refreshes its extras.
            int type = intent.getIntExtra("extra_type", 0);
            Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
            open.putExtra("taskId", String.valueOf(type));
            PendingIntent content = PendingIntent.getActivity(this, type, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, getString(R.string.notification_channel_id))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(intent.getStringExtra("extra_title"))
                    .setContentText(intent.getStringExtra("extra_content"))
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .build();
            getSystemService(NotificationManager.class).notify(type, notification);
        }
        // stopSelf(startId) ends the service only if no later start has arrived, and
        // START_NOT_STICKY keeps the system from restarting it after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
