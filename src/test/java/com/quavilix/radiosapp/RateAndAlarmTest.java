/*
 * Robolectric tests of two features around MainActivity's lifecycle. The first is the rate prompt,
 * driven by the launch count and opt-out flag stored in the "RateThisApp" shared preferences. The
 * second is the reminder alarm that pausing sets and resuming cancels, whose broadcast posts a
 * notification that opens the splash screen. start() writes the launch count before creating the
 * activity, so each call simulates one more start after that many earlier ones. answer() presses a
 * prompt button and runs the main-looper work it posts.
 */
package com.quavilix.radiosapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.quavilix.radiosapp.activity.MainActivity;
import com.quavilix.radiosapp.activity.SplashScreenActivity;
import com.quavilix.radiosapp.service.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAndAlarmTest {

    private Application app;
    private SharedPreferences rate;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        rate = app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
    }

    /** Starts the main screen as the splash does, after launchesBefore earlier starts. */
    private MainActivity start(int launchesBefore) {
        // apply() updates the in-memory preferences at once, so the activity created on the next
        // line already reads this count.
        rate.edit().putInt("rta_launch_times", launchesBefore).apply();
        // setup() runs create, start, postCreate, resume and visible, so the prompt check in any
        // of those steps has run by the time this returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs tasks the button handler posted to the main looper before the test reads the
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogShowsAtTheTenthStartAndEachAnswerDoesWhatItSays() {
        // With 8 earlier starts, this is the ninth start, and no prompt appears.
        start(8);
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity main = start(9);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The neutral button resets the launch count to 0 without opting out, so the prompt can
        // come back after enough further starts.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, rate.getInt("rta_launch_times", -1));
        assertFalse(rate.getBoolean("rta_opt_out", false));

        main = start(9);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for this package through an ACTION_VIEW intent
        // and opts out.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(rate.getBoolean("rta_opt_out", false));

        // The opt-out is cleared so that the negative button is tested by itself.
        rate.edit().putBoolean("rta_opt_out", false).apply();
        start(9);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rate.getBoolean("rta_opt_out", false));
        // Resetting the latest-dialog record means a null afterwards proves no new prompt
        // appeared. With the opt-out set, 20 earlier starts still show nothing.
        ShadowDialog.reset();
        start(20);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pauseSetsTheDailyReminderResumeCancelsItAndItPostsANotification() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // now is taken before pause so the expected trigger time is now + 60000 ms. The 5000 ms
        // tolerance covers the time spent in between; for example, now = 0 accepts a trigger from
        // 55000 to 65000.
        long now = System.currentTimeMillis();

        controller.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 5000);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Resuming removes the scheduled alarm, so the alarm manager holds none afterwards.
        controller.resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Sending the saved operation by hand delivers the broadcast to AlarmReceiver as the alarm
        // would have. The test then waits until a notification has been posted.
        alarm.operation.send();
        AppHost.waitFor(() -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
