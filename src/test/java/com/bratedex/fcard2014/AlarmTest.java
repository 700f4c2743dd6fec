/*
 * Robolectric test of AlarmHelper and AlarmReceiver together. It schedules two alarms, one
 * one-shot and one daily, fires each through the shadow AlarmManager, and reads back by tag the
 * notifications AlarmReceiver posts. It then cancels one alarm by its tag and the rest through a
 * preferences file listing the tags, checking the scheduled list each time.
 */
package com.bratedex.fcard2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The game's reminders: scheduled, shown as notifications, cancelled one by one or all. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Test
    public void alarmsNotifyAndCancel() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        AlarmHelper helper = new AlarmHelper(app);
        Calendar inOneHour = Calendar.getInstance();
        inOneHour.add(Calendar.HOUR, 1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The first argument marks a repeating alarm, as the interval check below confirms. Each
        // tag ("11", "12") reaches the receiver as the notification's tag.
        helper.addAlarm(false, "Energy full", "Come back and play", "Energy!", "11", inOneHour);
        helper.addAlarm(true, "Daily gift", "Your gift is waiting", "Gift!", "12", tomorrow);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // The daily alarm is recognised by a trigger time equal to tomorrow's; the other must
            // have interval 0, i.e. it does not repeat.
            boolean daily = alarm.getTriggerAtMs() == tomorrow.getTimeInMillis();
            assertEquals(daily ? AlarmManager.INTERVAL_DAY : 0, alarm.getIntervalMs());
            alarms.fireAlarm(alarm);
        }
        // Firing only queues the broadcast; idling the main looper runs AlarmReceiver.onReceive so
        // the notifications exist.
        shadowOf(Looper.getMainLooper()).idle();
        Notification energy = notifications.getNotification("11", 0);
        assertEquals("Energy full", energy.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", energy.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Energy!", energy.tickerText);
        // The content intent must target FateCard, so a tap on the notification opens the game.
        assertEquals(FateCard.class.getName(),
                shadowOf(energy.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Daily gift", notifications.getNotification("12", 0).extras.getString(Notification.EXTRA_TITLE));

        helper.cancelAlarm("11");
        // After "11" is cancelled, the one alarm left is the daily one, shown by its interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(1, alarms.getScheduledAlarms().size());
        SharedPreferences history = app.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        // Both tags are written to the preferences handed to cancelAll; commit writes them
        // synchronously before the call, and afterwards nothing is scheduled.
        history.edit().putBoolean("11", true).putBoolean("12", true).commit();
        helper.cancelAll(history);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
