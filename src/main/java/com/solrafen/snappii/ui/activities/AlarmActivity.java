package com.solrafen.snappii.ui.activities;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.Date;

import timber.log.Timber;

/**
 * A reminder going off ("alarm"), also over the lock screen: it rings and vibrates as set until dismissed or
 * snoozed; "snooze-number" counts the snoozes so far.
 */
public class AlarmActivity extends AppCompatActivity {

    private static final long[] VIBRATE_PATTERN = {0, 800, 800};

    private AlarmRecord alarm;
    private MediaPlayer player;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        alarm = (AlarmRecord) getIntent().getSerializableExtra("alarm");
        setTitle(alarm.getName());
        setContentView(createContent());
        startRinging();
    }

    private View createContent() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int padding = Utils.getPixelsFromDp(this, 16);
        content.setPadding(padding, padding, padding, padding);

        TextView time = new TextView(this);
        time.setText(DateTimeUtils.convertDateToLocalString(new Date(), DataType.TIME));
        time.setTextSize(48);
        time.setGravity(Gravity.CENTER);
        content.addView(time);

        TextView name = new TextView(this);
        name.setText(alarm.getName());
        name.setTextSize(24);
        name.setGravity(Gravity.CENTER);
        content.addView(name);

        TextView description = new TextView(this);
        description.setText(alarm.getDescription());
        description.setGravity(Gravity.CENTER);
        content.addView(description);

        if (alarm.canSnooze()) {
            Button snooze = new Button(this);
            snooze.setText(Utils.getLocalString("snoozeButton", "Snooze"));
            snooze.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int snoozeNumber = getIntent().getIntExtra("snooze-number", 0);
                    SnappiiAlarmManager.snoozeAlarm(AlarmActivity.this, alarm, snoozeNumber + 1);
                    finish();
                }
            });
            content.addView(snooze);
        }

        Button dismiss = new Button(this);
        dismiss.setText(Utils.getLocalString("dismissButton", "Dismiss"));
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        content.addView(dismiss);
        return content;
    }

    private void startRinging() {
        Uri sound = alarm.getRingtoneUri() != null
                ? Uri.parse(alarm.getRingtoneUri())
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        try {
            player = new MediaPlayer();
            player.setDataSource(this, sound);
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Timber.e(e, "On playing the reminder sound");
        }
        if (alarm.isVibrate()) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
    }

    private void stopRinging() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        super.onDestroy();
    }
}
