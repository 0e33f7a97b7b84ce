/*
 * Robolectric tests of local notifications. The service stores each request as a row, read back
 * through AlarmsDataSource, and sets an RTC_WAKEUP alarm whose PendingIntent request code is the
 * row id. Tests fire an alarm by sending that PendingIntent and idling the main looper. They then
 * check the posted notification, the row's move from scheduled to shown, re-arming on
 * BOOT_COMPLETED, and clearing. Shadows of the system AlarmManager and NotificationManager expose
 * what was scheduled and posted.
 */
package com.dalbelio.doodleeverything.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameHarness;
import com.dalbelio.doodleeverything.GameResource;
import com.dalbelio.doodleeverything.GameService;
import com.dalbelio.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private GameHarness game;
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        game = GameHarness.launch();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Returns every row in the given state, opening and closing a data source on each call so that
     * no connection stays open between steps.
     */
    private List<AlarmRow> rows(int state) {
        AlarmsDataSource ds = new AlarmsDataSource(app, false);
        List<AlarmRow> rows = ds.getAllRows(state);
        ds.close();
        return rows;
    }

    /**
     * Alarms are matched to rows by PendingIntent request code, which the app sets to the row id;
     * returns null when no alarm carries that id.
     */
    private ScheduledAlarm alarmOf(AlarmRow row) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == row.id) {
                return alarm;
            }
        }
        return null;
    }

    // The system firing the alarm: its PendingIntent's broadcast.
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // The broadcast is handled on the main looper, so the looper must be idled before the
        // notification and rows can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledAlarmFiresNotificationThatOpensGameFromAlarm() throws Exception {
        // The app reads Robolectric's clock, which stands still while the looper is paused.
        long now = ShadowSystem.currentTimeMillis();
        // The delay is in seconds: if now is 1000, "Come back" triggers at 61000 and "Later" at
        // 121000.
        game.service.setupLocalNotification("Come back", 60);
        game.service.setupLocalNotification("Later", 120);
        List<AlarmRow> scheduled = rows(AlarmRow.STATE_ALARM_SCHEDULED);
        assertEquals(2, scheduled.size());
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (AlarmRow row : scheduled) {
            assertEquals(now + (row.text.equals("Come back") ? 60000 : 120000), row.triggerAtTimeMillis);
            assertEquals(android.app.AlarmManager.RTC_WAKEUP, alarmOf(row).type);
            assertEquals(row.triggerAtTimeMillis, alarmOf(row).triggerAtTime);
        }

        // Any scheduled row serves: firing it posts a notification under the row id, with the row
        // text as body and ticker.
        AlarmRow row = scheduled.get(0);
        fire(alarmOf(row));
        Notification shown = notifications.getNotification(row.id);
        assertEquals("Doodle Game", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(row.text, shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(row.text, shown.tickerText);
        // The tap is the content PendingIntent's saved Intent; it targets GameActivity with
        // launchFromAlarm set.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("launchFromAlarm", false));
        // Firing moves only this row to the shown state, and the other row stays scheduled.
        assertEquals(row.id, rows(AlarmRow.STATE_NOTIFICATION_SHOWN).get(0).id);
        assertEquals(1, rows(AlarmRow.STATE_ALARM_SCHEDULED).size());

        // Recorded engine calls are cleared so that await finds the resume from this tap, not one
        // from launch.
        Engine.clear();
        // The tap reaches the running activity as a new intent between pause and resume, and the
        // engine's resume call is then expected to carry true.
        game.activity.pause().newIntent(tap).resume();
        game.deliver();
        assertEquals(true, Engine.await("resume").arg(0));
    }

    @Test
    public void bootRearmsScheduledRowsAndClearingCancelsAlarmsThenNotifications() throws Exception {
        game.service.setupLocalNotification("First", 60);
        game.service.setupLocalNotification("Second", 90);
        AlarmRow shownRow = rows(AlarmRow.STATE_ALARM_SCHEDULED).get(0);
        fire(alarmOf(shownRow));
        // After the first fire, the only row still scheduled is the second one.
        AlarmRow waiting = rows(AlarmRow.STATE_ALARM_SCHEDULED).get(0);

        // A reboot drops every alarm; the system then sends BOOT_COMPLETED.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            app.getSystemService(android.app.AlarmManager.class).cancel(alarm.operation);
        }
        // The boot broadcast re-arms only the still-scheduled row, at its stored trigger time; the
        // shown row gets no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(waiting.triggerAtTimeMillis, alarmOf(waiting).triggerAtTime);

        // Clearing removes every alarm and scheduled row but leaves the posted notification until
        // the activity resumes.
        game.service.clearLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(rows(AlarmRow.STATE_ALARM_SCHEDULED).isEmpty());
        assertEquals(1, notifications.size());

        // Resuming removes posted notifications and the shown rows.
        game.activity.pause().resume();
        assertEquals(0, notifications.size());
        assertTrue(rows(AlarmRow.STATE_NOTIFICATION_SHOWN).isEmpty());
    }

    @Test
    public void alarmWithoutTextOrRowAndNotificationsSwitchedOff() throws Exception {
        // AlarmManager here is this package's receiver, not android.app.AlarmManager. An alarmId
        // of 7 has no row or text, so nothing is posted.
        app.sendBroadcast(new Intent(app, AlarmManager.class).putExtra("alarmId", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        game.service.setupLocalNotification("Cleared", 60);
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        game.service.clearLocalNotifications();
        // Its broadcast was already under way when the row was cleared.
        fire(alarm);
        // The late broadcast still posts, but no row becomes shown because the row was already
        // removed.
        assertEquals(1, notifications.size());
        assertTrue(rows(AlarmRow.STATE_NOTIFICATION_SHOWN).isEmpty());

        // Swaps the private mRes for resources whose support_local_notification reads "false", so
        // a later setup schedules no alarm and stores no row.
        Field res = GameService.class.getDeclaredField("mRes");
        res.setAccessible(true);
        res.set(game.service, new GameResource(app) {
            @Override
            public String getString(String key) {
                return key.equals("support_local_notification") ? "false" : super.getString(key);
            }
        });
        game.service.setupLocalNotification("Off", 60);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(rows(AlarmRow.STATE_ALARM_SCHEDULED).isEmpty());
    }
}
