/*
 * Schedules stored alarm records with the system AlarmManager and routes them back into the app
 * when they fire. Each record becomes a broadcast PendingIntent whose request code is the record
 * id, so activating, cancelling and updating the same record all address the same system slot.
 * When an alarm fires, Receiver checks the wake-lock permission and passes the intent's extras to
 * StartAlarmService through a wakeful start. Snoozes follow the same path, using a one-time alarm
 * and a snooze counter extra.
 */
package com.solrafen.snappii.service.alarms;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateUtils;

import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class SnappiiAlarmManager {

    /**
     * Re-registers each alarm the helper reports as active. A database error is only logged, and
     * the helper is closed on every path.
     */
    public static void sheduleAlarms(Context contexxt) {
        AlarmHelper alarmHelper = new AlarmHelper(contexxt);
        try {
            for (AlarmRecord alarm : alarmHelper.getActiveAlarms()) {
                activateAlarm(contexxt, alarm);
            }
        } catch (SQLException e) {
            Timber.e(e, "");
        } finally {
            alarmHelper.close();
        }
    }

    /**
     * Registers one record. A one-shot alarm whose start is not after now is skipped silently.
     * Daily and repeating alarms are moved to their next future start and given a fixed period. A
     * type not listed in the switch schedules nothing.
     */
    public static void activateAlarm(Context context, AlarmRecord alarm) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingAlarmIntent(context, alarm);
        switch (alarm.getType()) {
            case ONE_SHOT:
                if (alarm.getStartTime().compareTo(
                        Calendar.getInstance().getTime()) > 0) {
                    setExactAndAllowWhileIdle(manager,
                            AlarmManager.RTC_WAKEUP,
                            alarm.getStartTime().getTime(), pendingIntent);
                }
                break;
            case ALARM:
            case REPEATBLE:
                Date date = calcFirstOccurence(alarm);
                manager.setRepeating(AlarmManager.RTC_WAKEUP,
                        date.getTime(),
                        getRepeatPeriod(alarm),
                        pendingIntent
                );
                break;
        }
    }

    /**
     * Rebuilds a PendingIntent with the same request code, action and target class as at
     * activation, which matches the registered one. Cancelling it means the alarm can no longer
     * send it.
     */
    public static void deactivateAlarm(Context context, AlarmRecord alarm) {
        PendingIntent pendingIntent = getPendingAlarmIntent(context, alarm);
        pendingIntent.cancel();
    }

    /**
     * Cancels first so a changed time or type does not leave the old schedule running, then
     * re-registers only if the record is still active.
     */
    public static void updateAlarm(Context context, AlarmRecord alarm) {
        deactivateAlarm(context, alarm);
        if (alarm.isActive()) {
            activateAlarm(context, alarm);
        }
    }

    public static void snoozeAlarm(Context context, AlarmRecord alarm, int snoozeNumver) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent;

        // Negating the id gives the snooze its own request code, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of the record's repeating PendingIntent. One-shot records keep
        // their id and so replace their own pending alarm.
        if (alarm.getType() != AlarmRecord.Type.ONE_SHOT) {
            alarm.setId(-alarm.getId());
        }

        Intent intent = createAlarmIntent(context, alarm);
        intent.putExtra("snooze-number", snoozeNumver);

        pendingIntent = createPendingIntent(context, intent, alarm);

        // Restores the id, because the caller's object was changed in place above.
        if (alarm.getType() != AlarmRecord.Type.ONE_SHOT) {
            alarm.setId(-alarm.getId());
        }

        // Now plus the snooze length, e.g. a 300-second snooze fires five minutes after this call.
        // set() may be delivered inexactly on API 19 and later.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, alarm.getSnoozeDuraionInSec());
        manager.set(
                AlarmManager.RTC_WAKEUP,
                now.getTime().getTime(),
                pendingIntent
        );
    }

    /**
     * Picks the period used to roll a past start forward: 86,400 seconds for ALARM, the record's
     * own seconds for REPEATBLE, and the unchanged start for any other type.
     */
    private static Date calcFirstOccurence(AlarmRecord alarm) {
        if(alarm.getType() == AlarmRecord.Type.ALARM) {
            return addSecondsWhileInPast(alarm.getStartTime(), (int) (DateUtils.DAY_IN_MILLIS / 1000));
        } else if(alarm.getType() == AlarmRecord.Type.REPEATBLE) {
            return addSecondsWhileInPast(alarm.getStartTime(), alarm.getRepeatPeriodInSec());
        } else {
            return alarm.getStartTime();
        }
    }

    /**
     * Adds whole periods until the start lies ahead. With start 10:00, now 10:25 and a 600-second
     * period, diff is 1,500 s, so periodCount is 2 + 1 = 3 and 1,800 s are added, giving 10:30.
     * Seconds and milliseconds are then zeroed. A future start is returned unchanged and
     * unrounded, and a zero period throws ArithmeticException.
     */
    private static Date addSecondsWhileInPast(Date startTime, int periodInSec) {
        Date now = Calendar.getInstance().getTime();
        Calendar begin = Calendar.getInstance();
        begin.setTime(startTime);
        if(startTime.compareTo(now) <= 0) {
            long diffInSec = (now.getTime() - startTime.getTime()) / 1000;
            int periodCount = (int) (diffInSec / periodInSec) + 1;
            begin.add(Calendar.SECOND, periodCount * periodInSec);
            begin.set(Calendar.SECOND, 0);
            begin.set(Calendar.MILLISECOND, 0);
            return begin.getTime();
        } else {
            return startTime;
        }
    }

    private static PendingIntent getPendingAlarmIntent(Context context, AlarmRecord alarm) {
        Intent intent = createAlarmIntent(context, alarm);
        return createPendingIntent(context, intent, alarm);
    }

    private static PendingIntent createPendingIntent(Context context, Intent intent, AlarmRecord alarm) {
        return PendingIntent.getBroadcast(
                context,
                alarm.getId().intValue(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    private static Intent createAlarmIntent(Context context, AlarmRecord alarm) {
        Intent intent = new Intent("com.solrafen.snappii.service.alarms.SnappiiAlarmManager.START_ALARM_ACTION");
        intent.setClass(context, SnappiiAlarmManager.Receiver.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarm", alarm);
        intent.putExtra("alarm-wrapper", bundle);
        return intent;
    }

    /**
     * Converts the repeat setting to milliseconds for setRepeating, e.g. period 2 with HOURLY
     * gives 2 × 3,600,000 = 7,200,000 ms. ALARM is always daily, and a unit outside the switch
     * leaves the multiplier at 0.
     */
    private static long getRepeatPeriod(AlarmRecord alarm) {
        long uintPeriod = 0;

        if(alarm.getType() == AlarmRecord.Type.ALARM) {
            return DateUtils.DAY_IN_MILLIS;
        }
        switch (alarm.getRepeatUnit()) {
            case MINUTE:
                uintPeriod = DateUtils.MINUTE_IN_MILLIS;
                break;
            case HOURLY:
                uintPeriod = DateUtils.HOUR_IN_MILLIS;
                break;
            case DAILY:
                uintPeriod = DateUtils.DAY_IN_MILLIS;
                break;
            case WEEKLY:
                uintPeriod = DateUtils.WEEK_IN_MILLIS;
                break;
        }
        return alarm.getRepeatPeriod() * uintPeriod;
    }

    /**
     * API 23 and later fire even in Doze. API 19 to 22 need setExact because set became inexact
     * there, and older versions use set, which is exact on them.
     */
    @TargetApi(23)
    public static void setExactAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        if (isAtLeastMarshmallow()) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(type, triggerAtMillis, operation);
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }

    private static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static class Receiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("Call receiver");
            // startWakefulService takes a wake lock, so without WAKE_LOCK the broadcast is dropped
            // after a log line.
            final boolean hasWakeLockPermission = context.checkCallingOrSelfPermission(
                    Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
            if (!hasWakeLockPermission) {
                Timber.d("Reminder permission is not granted");
                return;
            }
            if (intent.getAction().equals("com.solrafen.snappii.service.alarms.SnappiiAlarmManager.START_ALARM_ACTION")) {
                Timber.d("Start service");
                Intent serverIntent = new Intent(context, StartAlarmService.class);
                // Copies the record bundle and any snooze number unchanged. The wake lock stays
                // held until StartAlarmService calls completeWakefulIntent.
                serverIntent.putExtras(intent.getExtras());
                startWakefulService(context, serverIntent);
            } else {
                Timber.d("not start service");
            }
        }
    }
}
