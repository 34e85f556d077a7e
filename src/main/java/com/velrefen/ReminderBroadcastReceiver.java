/*
 * Posts the notification built when the alarm was scheduled, using the same id. It then drops that
 * alarm's entry from the stored alarm record, so the event's toggle draws as unset next time.
 */
package com.velrefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReminderBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Notification intent received!");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // Falls back to 0 when the extra is missing.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification); //The id is the alarm id given when the alarm was scheduled.

        // The application context is cast, so it must be a TaclConApplication for this line to
        // work.
        ReminderManager.getInstance((TaclConApplication) context.getApplicationContext()).removeAlarmIndexFromCache(id);

    }

    /**
     * The two extra keys written by ReminderManager.scheduleAlarm and read back here.
     */
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification_id";
    private static final String TAG = ReminderBroadcastReceiver.class.getSimpleName();
}
