/*
 * Stores reminder slots in one private SharedPreferences file and arms one exact wake-up alarm per
 * slot that broadcasts to ReminderReceiver. Each slot's fields use keys of the form
 * "<slot>.<field>": hour, minute, title, body, and the handled and fallback timestamps.
 * scheduleNext writes a slot and then arms it, and refreshSchedule re-arms or cancels every stored
 * slot according to the enabled flag. A slot's fields must be stored before its alarm is set,
 * because pending() reads title, body, hour and minute back from preferences to build the intent.
 * The remaining helpers check the firing window, record or test today's delivery, clear the
 * fallback signal and show the notification.
 */
package com.briletix.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Будильники напоминаний по слотам и их уведомления. Состояние слотов
 * хранится в одном файле SharedPreferences приложения.
 */
public final class AlarmScheduler {
    private static final String PREFS = "reminders";
    private static final String KEY_ENABLED = "scheduling_enabled";
    private static final String KEY_SLOTS = "slots";
    private static final String CHANNEL_ID = "reminders";
    /**
     * 15 × 60 × 1000 = 900,000 ms, applied on both sides of the slot time.
     */
    private static final long FIRE_WINDOW_MS = 15 * 60 * 1000L;

    private AlarmScheduler() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Напоминания включены (по умолчанию — да). */
    public static boolean isSchedulingEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_ENABLED, true);
    }

    /** Запомнить слот и поставить его будильник. */
    public static void scheduleNext(Context ctx, String slot, int hour, int minute, String title, String body) {
        SharedPreferences p = prefs(ctx);
        // The set returned by getStringSet must not be modified in place, so a new copy is built
        // and written back.
        Set<String> slots = new HashSet<>(p.getStringSet(KEY_SLOTS, new HashSet<String>()));
        slots.add(slot);
        p.edit().putStringSet(KEY_SLOTS, slots)
                .putInt(slot + ".hour", hour).putInt(slot + ".minute", minute)
                .putString(slot + ".title", title).putString(slot + ".body", body)
                .apply();
        // apply() updates the in-memory preferences at once, so pending() inside setAlarm already
        // sees the new title, body and time.
        setAlarm(ctx, slot, hour, minute);
    }

    /** Пересобрать будильники всех слотов: включено — поставить заново, выключено — отменить. */
    public static void refreshSchedule(Context ctx) {
        SharedPreferences p = prefs(ctx);
        boolean enabled = isSchedulingEnabled(ctx);
        // A stored slot without hour or minute is re-armed at 00:00 because of the 0 defaults.
        for (String slot : new HashSet<>(p.getStringSet(KEY_SLOTS, new HashSet<String>()))) {
            if (enabled) {
                setAlarm(ctx, slot, p.getInt(slot + ".hour", 0), p.getInt(slot + ".minute", 0));
            } else {
                // Cancelling matches on component and request code, not extras, so the freshly
                // built PendingIntent cancels the one set earlier for this slot.
                alarms(ctx).cancel(pending(ctx, slot));
            }
        }
    }

    /** Сейчас не дальше 15 минут от ближайшего hour:minute (в том числе через полночь). */
    public static boolean isExpectedFire(Context ctx, String slot, int hour, int minute) {
        // This also rejects the -1 values that pending() puts in the intent when a slot's hour or
        // minute is missing.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return false;
        long now = System.currentTimeMillis();
        Calendar c = at(hour, minute);
        // Starting one day back, the loop tests yesterday, today and tomorrow at hour:minute. For
        // a 23:55 slot at 00:05, yesterday's 23:55 is 10 minutes away and passes. For a 00:05 slot
        // at 23:55, tomorrow's 00:05 passes.
        c.add(Calendar.DAY_OF_YEAR, -1);
        for (int day = 0; day < 3; day++, c.add(Calendar.DAY_OF_YEAR, 1)) {
            if (Math.abs(now - c.getTimeInMillis()) <= FIRE_WINDOW_MS) return true;
        }
        return false;
    }

    public static void markHandled(Context ctx, String slot) {
        // The timestamp is only compared by calendar day in wasAlreadySent, so one mark covers the
        // rest of the local day.
        prefs(ctx).edit().putLong(slot + ".handled", System.currentTimeMillis()).apply();
    }

    /** Уведомление слота уже уходило сегодня. */
    public static boolean wasAlreadySent(Context ctx, String slot) {
        return isToday(prefs(ctx).getLong(slot + ".handled", 0));
    }

    /** Резервный путь приложения оставил сигнал слота сегодня. */
    public static boolean isFallbackSignalFresh(Context ctx, String slot) {
        // This class only reads and clears the "<slot>.fallback" timestamp. A missing key gives 0,
        // which isToday treats as absent.
        return isToday(prefs(ctx).getLong(slot + ".fallback", 0));
    }

    public static void clearFallbackSignal(Context ctx, String slot) {
        prefs(ctx).edit().remove(slot + ".fallback").apply();
    }

    /** Показать уведомление слота в канале напоминаний. */
    public static void showNotification(Context ctx, String slot, String title, String body) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from API 26. Creating the same channel id again does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Напоминания", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }
        // The slot's hash serves as the notification id, so a later notification for the same slot
        // replaces the earlier one.
        nm.notify(slot.hashCode(), builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title).setContentText(body).setAutoCancel(true).build());
    }

    /** Точный будильник слота на ближайшее hour:minute после текущего момента. */
    private static void setAlarm(Context ctx, String slot, int hour, int minute) {
        Calendar next = at(hour, minute);
        // The alarm is always strictly in the future. With a 08:30 slot, at 09:00 it is set for
        // tomorrow 08:30, and at 08:00 for today 08:30.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        alarms(ctx).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending(ctx, slot));
    }

    private static AlarmManager alarms(Context ctx) {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    /** Один PendingIntent на слот; extras берутся из сохранённого слота. */
    private static PendingIntent pending(Context ctx, String slot) {
        SharedPreferences p = prefs(ctx);
        Intent intent = new Intent(ctx, ReminderReceiver.class)
                .putExtra("slot", slot)
                .putExtra("title", p.getString(slot + ".title", null))
                .putExtra("body", p.getString(slot + ".body", null))
                .putExtra("hour", p.getInt(slot + ".hour", -1))
                .putExtra("minute", p.getInt(slot + ".minute", -1));
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // re-arming carries the latest stored title, body and time. The request code is the slot's
        // hash.
        return PendingIntent.getBroadcast(ctx, slot.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns today's date in the default time zone, set to hour:minute:00.000.
     */
    private static Calendar at(int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static boolean isToday(long millis) {
        // Zero or negative means never recorded.
        if (millis <= 0) return false;
        Calendar today = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        return then.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }
}
