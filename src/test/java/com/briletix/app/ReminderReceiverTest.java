/*
 * Robolectric tests that run ReminderReceiver from start to finish. Each test sends a broadcast,
 * drains the main looper, and then inspects the shadow alarm manager, the shadow notification
 * manager and the same "reminders" preferences file that AlarmScheduler uses. alarm() builds an
 * intent whose slot time lies a given number of hours before now. Zero hours falls inside the
 * 15-minute window, and three hours falls outside it, even across midnight. The tests rely on
 * earlier steps within the same method, such as today's handled mark and alarms left armed.
 */
package com.briletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = app.getSharedPreferences("reminders", Context.MODE_PRIVATE);

    // Будильник слота, как его доставляет AlarmManager: broadcast через манифест.
    private void fire(Intent intent) {
        // Idling the main looper runs the receiver synchronously before the assertions.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent alarm(String slot, int hoursAgo) {
        Calendar due = Calendar.getInstance();
        // With 0, the slot time is the current hour and minute. With 3, it is three hours back: at
        // 01:00 that is 22:00, which is three hours after yesterday's 22:00 and 21 hours before
        // today's.
        due.add(Calendar.HOUR_OF_DAY, -hoursAgo);
        return new Intent(app, ReminderReceiver.class).putExtra("slot", slot)
                .putExtra("title", "Пора").putExtra("body", "Текст")
                .putExtra("hour", due.get(Calendar.HOUR_OF_DAY)).putExtra("minute", due.get(Calendar.MINUTE));
    }

    private int shown() {
        return shadowOf(notifications).size();
    }

    @Test
    public void dueAlarmNotifiesOnceAndSetsTomorrow() {
        Intent intent = alarm("morning", 0);
        fire(intent);

        ShadowNotificationManager shadow = shadowOf(notifications);
        assertEquals(1, shadow.size());
        assertEquals("Пора", shadow.getAllNotifications().get(0).extras.getString("android.title"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.type);
        // The new alarm is at the current minute tomorrow, about 23 h 59 m ahead, so the integer
        // division gives 23. The range also allows 24.
        long hoursAhead = (next.triggerAtTime - System.currentTimeMillis()) / 3_600_000L;
        assertTrue(hoursAhead >= 23 && hoursAhead <= 24);
        Intent scheduled = shadowOf(next.operation).getSavedIntent();
        // String.valueOf lets int and String extras be compared the same way.
        for (String key : new String[] {"slot", "title", "body", "hour", "minute"}) {
            assertEquals(key, String.valueOf(intent.getExtras().get(key)), String.valueOf(scheduled.getExtras().get(key)));
        }

        // Clearing the notifications makes the next count show only the repeat delivery. That
        // delivery is expected to show nothing because the slot was handled today.
        notifications.cancelAll();
        fire(intent);
        assertEquals(0, shown());
    }

    @Test
    public void switchedOffCancelsAndLateAlarmRebuilds() {
        fire(alarm("evening", 0));
        PendingIntent operation = alarms.getNextScheduledAlarm().operation;
        notifications.cancelAll();

        // Поздний будильник: ничего не показано, будильник слота поставлен заново.
        app.getSystemService(AlarmManager.class).cancel(operation);
        fire(alarm("evening", 3));
        assertEquals(0, shown());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // commit() writes synchronously, so the receiver reads the disabled flag.
        prefs.edit().putBoolean("scheduling_enabled", false).commit();
        fire(alarm("evening", 0));
        assertEquals(0, shown());
        // No alarm remains after the disabled delivery.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void snoozeFallbackAndMissingSlot() {
        // A snoozed intent is expected to notify even three hours late, without arming any alarm.
        fire(alarm("noon", 3).putExtra("snooze", true));
        assertEquals(1, shown());
        assertNull(alarms.getNextScheduledAlarm());

        // A fallback timestamp from today is expected to be removed by the receiver and to produce
        // a second notification.
        prefs.edit().putLong("day.fallback", System.currentTimeMillis()).commit();
        fire(alarm("day", 0));
        assertFalse(prefs.contains("day.fallback"));
        assertEquals(2, shown());

        Intent noSlot = alarm("x", 0);
        // An intent without a slot extra is expected to produce no notification.
        noSlot.removeExtra("slot");
        fire(noSlot);
        assertEquals(2, shown());
    }
}
