/*
 * Schedules, cancels and tracks reminder alarms that fire 30 minutes before an event starts.
 * scheduleAlarm builds a notification and places it, with a random id, in a broadcast
 * PendingIntent registered with AlarmManager. When the alarm fires, ReminderBroadcastReceiver
 * posts the notification and calls removeAlarmIndexFromCache. That method edits the same
 * "eventId|alarmId" record in SharedPreferences that the list fragment writes. One instance is
 * shared through getInstance.
 */
package com.velrefen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.api.services.calendar.model.Event;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class ReminderManager {




    /**
     * Used only to format alarm times for log messages.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Context for building notifications and intents and for preferences; it comes from the first
     * getInstance call.
     */
    private TaclConApplication tcApplication;

    private static final String TAG = ReminderManager.class.getSimpleName();

    /**
     * The shared instance. Once it is created, any later TaclConApplication argument to
     * getInstance is ignored.
     */
    private static ReminderManager mInstance = null;
    private static WeakReference<ReminderManager> mReminderManagerWeakReference;

    public static final long SECOND_IN_MILLIS = 1000;
    public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
    public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
    public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
    public static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;

    private ReminderManager(TaclConApplication taclConApplication) {
        this.tcApplication = taclConApplication;
        mReminderManagerWeakReference = new WeakReference<ReminderManager>(this);
    }

    public static ReminderManager getInstance(TaclConApplication taclConApplication) {
        if (mInstance == null) {
            mInstance = new ReminderManager(taclConApplication);
        }

        return mInstance;
    }

    /**
     * Returns a value from 0 to 999999. It serves as the alarm id, the notification id and the
     * request code for both PendingIntents.
     */
    public static int getID() {
        Random generator = new Random();
        return generator.nextInt(1000000);
    }

    public int scheduleAlarm(Event event) {

        // The event must have a timed start, since getDateTime() is dereferenced directly.
        // getNotifCal moves that start 30 minutes earlier.
        Calendar notifCal = getNotifCal(event.getStart().getDateTime().getValue(), 30); //Create calendar for alarm

        long currentTimeInMillis = System.currentTimeMillis();
        int clientID;
        // A reminder time already in the past returns -1. Callers use the negative value to tell
        // the user nothing was set.
        if (notifCal.getTimeInMillis() < currentTimeInMillis) { //Meaning alarm already in past
            clientID = -1;
            Log.d(TAG, "Alarm already in the past, WON'T BE SET: " + DATE_TIME_FORMAT.format(notifCal.getTime()));
        } else {
            Log.d(TAG, "Alarm for Event set for: " + DATE_TIME_FORMAT.format(notifCal.getTime()));
            clientID = ReminderManager.getID();

            String title = event.getSummary();
            String message = title + " starts in 30 minutes";

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(tcApplication)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


            /* Below is to open the application when the notification is pressed*/

            Intent notificationIntent = new Intent(tcApplication, MainActivity.class);

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code.
            // The tap target is then this notification's own intent.
            PendingIntent contentIntent = PendingIntent.getActivity(tcApplication, clientID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(contentIntent);

        /* The notification is handed to the broadcast receiver, which posts it when the alarm fires */
            Notification notification = builder.build();
            Intent notificationIntentNew = new Intent(tcApplication, ReminderBroadcastReceiver.class);
            notificationIntentNew.putExtra(ReminderBroadcastReceiver.NOTIFICATION_ID, clientID);
            notificationIntentNew.putExtra(ReminderBroadcastReceiver.NOTIFICATION, notification);

            // The request code is clientID, which is what lets cancelAlarm(clientID) rebuild a
            // matching PendingIntent later. Extras are not compared when PendingIntents are
            // matched.
            PendingIntent intentCreate = PendingIntent.getBroadcast(tcApplication, clientID, notificationIntentNew, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) tcApplication.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and can wake the device to deliver the broadcast.
            am.set(AlarmManager.RTC_WAKEUP, notifCal.getTimeInMillis(), intentCreate);

        }

        return clientID;
    }

    /**
     * Cancel all Loc Alarms
     */
    public void cancelAllAlarms() {

        // AlarmManager matches on the receiver component and the request code, so this removes
        // only an alarm created with request code 0. Alarms scheduled with other ids stay set.
        Intent myIntent = new Intent(tcApplication, ReminderBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(tcApplication, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) tcApplication.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Cancel the alarm specified at the id
     *
     * @param id The id of the alarm
     */
    public void cancelAlarm(int id) {
        AlarmManager am = (AlarmManager) tcApplication.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(tcApplication, ReminderBroadcastReceiver.class);
        // Rebuilds the broadcast intent with the same component and request code as in
        // scheduleAlarm. That equality, with extras ignored, lets cancel find the scheduled alarm.
        PendingIntent delIntent = PendingIntent.getBroadcast(tcApplication, id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(delIntent);
    }

    /**
     * Blanks the first well-formed entry whose alarm part equals alarmID, then commits the record.
     */
    public void removeAlarmIndexFromCache(int alarmID) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(tcApplication);
        String sCurrentlySetAlarms = sharedPref.getString(MainActivity.PREFS_ALARMS, "");
        String sAlarms[] = {""};

        try {
            // Example: "a|5,b|7" with alarmID 7 gives "a|5," after the join. Any exception, such
            // as a non-numeric alarm part, clears the whole record instead.
            sAlarms = sCurrentlySetAlarms.split(",");
            for (int i = 0; i < sAlarms.length; i++) {
                String sAlarm = sAlarms[i];
                String sSeparateEventAlarmInfo[] = sAlarm.split("\\|");
                if (sSeparateEventAlarmInfo.length > 1) {

                    Log.d(TAG, "About to remove following alarm from cache: " + sAlarms[i]);

                    //Meaning alarm format was correct
                    if (alarmID == Integer.parseInt(sSeparateEventAlarmInfo[1])) {
                        //Found the alarm, remove it from the cache.

                        sAlarms[i] = "";
                        sCurrentlySetAlarms = TextUtils.join(",", sAlarms);
                        break;
                    }
                }
            }
            sCurrentlySetAlarms = sCurrentlySetAlarms.replace(",,", ",");

        } catch (Exception e) {
            e.printStackTrace();
            sCurrentlySetAlarms = "";
        }

        //Write to preference manager
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(MainActivity.PREFS_ALARMS, sCurrentlySetAlarms);
        editor.commit();

    }

    public static Calendar getNotifCal(long rawNotifDate, int interval) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(rawNotifDate);
        // Subtracts the interval in minutes from the given time; the multiplication is done in
        // long. For example, an interval of 30 turns a 10:00 start into a 9:30 reminder.
        long serviceBegins = calendar.getTimeInMillis() - interval * ReminderManager.MINUTE_IN_MILLIS; //Calculate time interval in relation of notif time
        calendar.setTimeInMillis(serviceBegins);
        return calendar; //Calendar object with time dependent on interval
    }
}
