package com.briletix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver для будильников напоминаний. Любые исключения вспомогательных
 * вызовов глотаются, чтобы сбой одного шага не прерывал остальные.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        // Если планирование выключено — пересобираем расписание и выходим.
        try {
            if (!AlarmScheduler.isSchedulingEnabled(context)) {
                AlarmScheduler.refreshSchedule(context);
                return;
            }
        } catch (Throwable ignored) {}

        String slot = intent.getStringExtra("slot");
        if (slot == null || slot.length() == 0) return;

        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        int hour = intent.getIntExtra("hour", -1);
        int minute = intent.getIntExtra("minute", -1);
        boolean snooze = intent.getBooleanExtra("snooze", false);

        // Обычный (не snooze) будильник должен сработать в ожидаемое для слота время;
        // иначе расписание пересобирается, а уведомление не показывается.
        if (!snooze) {
            try {
                if (!AlarmScheduler.isExpectedFire(context, slot, hour, minute)) {
                    AlarmScheduler.refreshSchedule(context);
                    return;
                }
            } catch (Throwable ignored) {}
        }

        // Следующий будильник планируется до показа уведомления.
        if (!snooze && hour >= 0 && hour <= 23) {
            try { AlarmScheduler.scheduleNext(context, slot, hour, minute, title, body); } catch (Throwable ignored) {}
        }

        // Для этого слота уведомление уже отправлено — не дублируем.
        try {
            if (AlarmScheduler.wasAlreadySent(context, slot)) {
                return;
            }
        } catch (Throwable ignored) {}

        boolean fallbackFresh = false;
        try {
            fallbackFresh = AlarmScheduler.isFallbackSignalFresh(context, slot);
        } catch (Throwable ignored) {}

        if (fallbackFresh) {
            try { AlarmScheduler.clearFallbackSignal(context, slot); } catch (Throwable ignored) {}
        }

        try { AlarmScheduler.showNotification(context, slot, title, body); } catch (Throwable ignored) {}

        try {
            AlarmScheduler.markHandled(context, slot);
        } catch (Throwable ignored) {}
    }
}
