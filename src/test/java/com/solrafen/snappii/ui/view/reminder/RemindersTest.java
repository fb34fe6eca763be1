package com.solrafen.snappii.ui.view.reminder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.service.alarms.StartAlarmService;
import com.solrafen.snappii.ui.activities.AddAlarmActivity;
import com.solrafen.snappii.ui.activities.AlarmActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Test
    public void aReminderAddedOnTheToolsTabRingsAtItsTimeAndIsSnoozedAndDismissed() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "Tools");
        AppRunner.waitFor(() -> textView(AppRunner.content(main), "Reminders")).performClick();
        AppRunner.waitFor(() -> AppRunner.views(AppRunner.content(main), SRemindersListView.class).isEmpty() ? null : true);

        pressAdd(main);
        Intent addRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<AddAlarmActivity> adding = Robolectric.buildActivity(AddAlarmActivity.class, addRequest).setup();
        AddAlarmActivity add = adding.get();
        View form = add.getWindow().getDecorView();
        AppRunner.pressAction(add, "Save");
        assertFalse(add.isFinishing());
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());

        // daily at half past the hour the form starts at, on the day it rings, with 5 minutes' snooze and vibration
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, 1);
        time.set(Calendar.MINUTE, 30);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        AppRunner.views(form, EditText.class).get(0).setText("Standup");
        AppRunner.views(form, Spinner.class).get(0).setSelection(1);
        AppRunner.views(form, Button.class).get(1).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<CheckBox> checks = AppRunner.views(form, CheckBox.class);
        checks.get(time.get(Calendar.DAY_OF_WEEK) - 1).setChecked(true);
        checks.get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1).setChecked(true);
        checks.get(7).setChecked(true);
        AppRunner.views(form, EditText.class).get(3).setText("5");
        // the device turns before Save: what was entered and picked stays
        adding.recreate();
        add = adding.get();
        AppRunner.pressAction(add, "Save");
        assertTrue(add.isFinishing());
        shadowOf(main).receiveResult(addRequest, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppRunner.waitFor(() -> textView(AppRunner.content(main), "Standup"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
        assertEquals(time.getTimeInMillis(), daily.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());

        ActivityController<AlarmActivity> ringing = fire(alarms, daily);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNotNull(textView(ringing.get().getWindow().getDecorView(), "Standup"));
        textView(ringing.get().getWindow().getDecorView(), "Snooze").performClick();
        assertTrue(ringing.get().isFinishing());
        ringing.destroy();
        assertFalse(shadowOf(vibrator).isVibrating());

        ShadowAlarmManager.ScheduledAlarm snoozed = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(snoozed.getTriggerAtMs() - (System.currentTimeMillis() + 5 * 60 * 1000)) < 60 * 1000);
        ActivityController<AlarmActivity> again = fire(alarms, snoozed);
        assertEquals(1, again.get().getIntent().getIntExtra("snooze-number", 0));
        textView(again.get().getWindow().getDecorView(), "Dismiss").performClick();
        assertTrue(again.get().isFinishing());
        again.destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** Android at the alarm's time: the alarm's broadcast, then the service the receiver starts, then its activity. */
    private static ActivityController<AlarmActivity> fire(ShadowAlarmManager alarms, ShadowAlarmManager.ScheduledAlarm alarm) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WAKE_LOCK); // granted at install, as the manifest asks
        alarms.fireAlarm(alarm);
        Intent service = AppRunner.waitFor(() -> next(shadowOf(app)::getNextStartedService, StartAlarmService.class));
        Robolectric.buildService(StartAlarmService.class, service).create().startCommand(0, 1);
        Intent ring = AppRunner.waitFor(() -> next(shadowOf(app)::getNextStartedActivity, AlarmActivity.class));
        return Robolectric.buildActivity(AlarmActivity.class, ring).setup();
    }

    /** The next intent started for the component, those for others passed over. */
    private static Intent next(Supplier<Intent> started, Class<?> component) {
        for (Intent intent = started.get(); intent != null; intent = started.get()) {
            if (new ComponentName(RuntimeEnvironment.getApplication(), component).equals(intent.getComponent())) {
                return intent;
            }
        }
        return null;
    }

    /** Presses the reminders' add button in the action bar. */
    private static void pressAdd(TabBottomAppActivity main) {
        Toolbar toolbar = AppRunner.views(main.getWindow().getDecorView(), Toolbar.class).get(0);
        int id = AppRunner.waitFor(() -> {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 1000) {
                    return menu.getItem(i).getItemId();
                }
            }
            return null;
        });
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static TextView textView(View root, String text) {
        for (TextView view : AppRunner.views(root, TextView.class)) {
            if (text.contentEquals(view.getText()) && view.isShown()) {
                return view;
            }
        }
        return null;
    }
}
