package com.velrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final long HOUR = ReminderManager.HOUR_IN_MILLIS;
    private final Context app = RuntimeEnvironment.getApplication();
    private EventsListFragment fragment;
    private ShadowAlarmManager alarms;

    @Before
    public void attachFragment() {
        // The singleton keeps the first application it was given; each Robolectric test has its own.
        ReflectionHelpers.setStaticField(ReminderManager.class, "mInstance", null);
        fragment = ConventionPhone.launch().mEventsListFragment;
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static Event event(String id, long startMillis) {
        return new Event().setId(id).setSummary("Keynote " + id)
                .setStart(new EventDateTime().setDateTime(new DateTime(startMillis)));
    }

    private String storedAlarms() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(MainActivity.PREFS_ALARMS, "");
    }

    private int alarmIdOf(String eventId) {
        for (String entry : storedAlarms().split(",")) {
            if (entry.startsWith(eventId + "|")) {
                return Integer.parseInt(entry.substring(eventId.length() + 1));
            }
        }
        throw new AssertionError("no alarm stored for " + eventId + " in " + storedAlarms());
    }

    @Test
    public void setAlarmSchedulesThirtyMinutesBeforeStartAndStoresOneEntryPerEvent() {
        long start = System.currentTimeMillis() + 2 * HOUR;
        fragment.setAlarm(event("evt1", start));

        assertEquals("Reminder Alarm set for event", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(start - 30 * ReminderManager.MINUTE_IN_MILLIS, alarm.getTriggerAtMs());
        assertEquals(ReminderBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("evt1|" + alarmIdOf("evt1"), storedAlarms());

        fragment.setAlarm(event("evt1", start));
        assertEquals(1, storedAlarms().split("evt1\\|", -1).length - 1);
    }

    @Test
    public void setAlarmForAnEventTooSoonOrPastStoresNothing() {
        fragment.setAlarm(event("soon", System.currentTimeMillis() + 10 * ReminderManager.MINUTE_IN_MILLIS));

        assertEquals("Event has either passed or is happening VERY soon", ShadowToast.getTextOfLatestToast());
        assertEquals("", storedAlarms());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelAlarmCancelsItAndDropsItsEntry() {
        fragment.setAlarm(event("evt1", System.currentTimeMillis() + 2 * HOUR));
        fragment.setAlarm(event("evt2", System.currentTimeMillis() + 3 * HOUR));

        fragment.cancelAlarm("evt1");

        assertEquals("Alarm canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(",evt2|" + alarmIdOf("evt2"), storedAlarms());
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(alarmIdOf("evt2"), shadowOf(left.get(0).operation).getRequestCode());
    }

    @Test
    public void firedAlarmPostsNotificationAndDropsOnlyItsEntry() throws Exception {
        fragment.setAlarm(event("evt1", System.currentTimeMillis() + 2 * HOUR));
        fragment.setAlarm(event("evt2", System.currentTimeMillis() + 3 * HOUR));
        int alarmId = alarmIdOf("evt1");

        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(alarmId);
        assertEquals("Keynote evt1", shadowOf(notification).getContentTitle());
        assertEquals("Keynote evt1 starts in 30 minutes", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(",evt2|" + alarmIdOf("evt2"), storedAlarms());
    }
}
