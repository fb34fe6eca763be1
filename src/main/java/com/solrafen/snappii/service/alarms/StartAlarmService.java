/*
 * Handles a fired alarm on an IntentService worker thread. It unpacks the record from the wrapper
 * bundle and decides whether it rings today. If so, it opens AlarmActivity with the record and
 * snooze count, then releases the receiver's wake lock.
 */
package com.solrafen.snappii.service.alarms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.ui.activities.AlarmActivity;

import java.util.Calendar;

import timber.log.Timber;

public class StartAlarmService extends IntentService {
    public StartAlarmService() {
        super("StartAlarmService");
    }
    public StartAlarmService(String name) {
        super(name);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("Start handle intent");
        Bundle bundle = intent.getBundleExtra("alarm-wrapper");
        int snoozeNumber = intent.getIntExtra("snooze-number", 0);
        AlarmRecord alarm = (AlarmRecord) bundle.getSerializable("alarm");
        boolean need_start = false;

        switch (alarm.getType()) {
            case ALARM:
                Calendar calendar = Calendar.getInstance();
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one maps Sunday
                // to 0 and Monday to 1 before the lookup. Daily alarms fire every day and are
                // filtered here.
                int week_day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                need_start = alarm.getActiveDays().contains(week_day);
                break;
            case ONE_SHOT:
            case REPEATBLE:
                need_start = true;
        }

        if(need_start) {
            Intent done = new Intent(this, AlarmActivity.class);
            done.putExtra("alarm", alarm);
            done.putExtra("snooze-number", snoozeNumber);
            // NEW_TASK is required to start an activity from a service context.
            done.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            Timber.d("Start alarm activity");
            startActivity(done);
        }
        Timber.d("complete wakeful intent");
        // Reached on both paths, so the wake lock taken in Receiver is released whether or not the
        // activity was started.
        SnappiiAlarmManager.Receiver.completeWakefulIntent(intent);
    }
}
