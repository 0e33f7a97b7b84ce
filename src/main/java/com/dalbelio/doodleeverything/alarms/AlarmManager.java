/*
 * Schedules local notifications through the system alarm service and keeps each one as an AlarmRow
 * in AlarmsDataSource. createAndScheduleAlarm registers a broadcast back to this receiver and
 * stores the row. When the broadcast arrives, onAlarm posts the notification and marks the row
 * STATE_NOTIFICATION_SHOWN. On boot, rows still in STATE_ALARM_SCHEDULED are scheduled again. The
 * row id is the shared key: it is the PendingIntent request code, the notification id and the
 * lookup key in the data source.
 */
package com.dalbelio.doodleeverything.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameResource;

import java.util.List;

/**
 * Shares its simple name with the platform's alarm service class, so that service is written out
 * in full below.
 */
public class AlarmManager extends BroadcastReceiver {

    public static String TAG = AlarmManager.class.getSimpleName();
    private AlarmsDataSource _datasource = null;

    /**
     * Takes the current millis times 1000, reduces it modulo Integer.MAX_VALUE and adds a random
     * 0..999; e.g. millis 2 gives 2000 plus 0..999, so 2000..2999.
     */
    public static int getRandom(){
        int val = (int) (System.currentTimeMillis() * 1000 % ((long)Integer.MAX_VALUE));
        val += (int)(Math.random()*1000);

        return val;
    }

    /**
     * The row is stored so that restoreAlarmsFromDB and clearAllAlarms can find it later.
     */
    public static void createAndScheduleAlarm(Context context, String title, String text, String ticker, long secondsFromNow) {
        AlarmRow row = new AlarmRow(title, text, ticker, secondsFromNow);
        scheduleAlarm(context, row);

        AlarmsDataSource ds = new AlarmsDataSource(context, true);
        ds.writeRow(row);
        ds.close();
    }

    private static PendingIntent createPendingIntent(Context context, AlarmRow row) {
        Intent alarmIntent = new Intent(context, AlarmManager.class);
        alarmIntent.putExtra("alarmId", row.id);
        alarmIntent.putExtra("alarmText", row.text);
        alarmIntent.putExtra("alarmTitle", row.title);
        alarmIntent.putExtra("alarmTicker", row.ticker);

        // The request code is row.id, and extras play no part in PendingIntent matching, so
        // rebuilding this intent for the same id matches the registered one; FLAG_UPDATE_CURRENT
        // replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, row.id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public static void scheduleAlarm(Context context, AlarmRow row) {
        PendingIntent pendingIntent = createPendingIntent(context, row);
        android.app.AlarmManager am = (android.app.AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts triggerAtTimeMillis as wall-clock time and wakes the device.
        am.set(android.app.AlarmManager.RTC_WAKEUP, row.triggerAtTimeMillis, pendingIntent);
    }

    public static void cancelAlarm(Context context, AlarmRow row) {
        // Only row.id has to match the scheduled row here, since extras are ignored when matching.
        PendingIntent pendingIntent = createPendingIntent(context, row);
        android.app.AlarmManager am = (android.app.AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    public static void cancelNotification(Context context, int notifId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notifId);
    }

    public static void clearAllAlarms(Context context) {
        AlarmsDataSource ds = new AlarmsDataSource(context, true);
        List<AlarmRow> rows = ds.getAllRows(AlarmRow.STATE_ALARM_SCHEDULED);
        // System alarms are cancelled before the rows, which hold their ids, are deleted.
        for(AlarmRow row : rows) {
            cancelAlarm(context, row);
        }
        ds.deleteRows(AlarmRow.STATE_ALARM_SCHEDULED);
        ds.close();
    }

    public static void clearAllNotifications(Context context) {
        AlarmsDataSource ds = new AlarmsDataSource(context, true);
        List<AlarmRow> rows = ds.getAllRows(AlarmRow.STATE_NOTIFICATION_SHOWN);
        for(AlarmRow row : rows) {
            cancelNotification(context, row.id);
        }
        ds.deleteRows(AlarmRow.STATE_NOTIFICATION_SHOWN);
        ds.close();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Alarms registered with the system do not survive a reboot. Alarm intents built here have
        // no action, so they take the else branch.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            restoreAlarmsFromDB(context.getApplicationContext());
        }
        else {
            onAlarm(context, intent);
        }
    }

    public static void restoreAlarmsFromDB(Context context) {
        AlarmsDataSource ds = new AlarmsDataSource(context, true);
        // Each row keeps its stored trigger time; the rows themselves are not changed.
        List<AlarmRow> rows = ds.getAllRows(AlarmRow.STATE_ALARM_SCHEDULED);
        for(AlarmRow row : rows) {
            scheduleAlarm(context, row);
        }
        ds.close();
    }

    private void onAlarm(Context context, Intent intent) {
        // A missing id reads as 0.
        int alarmId = intent.getIntExtra("alarmId", 0);
        String alarmText = intent.getStringExtra("alarmText");
        String alarmTitle = intent.getStringExtra("alarmTitle");
        String alarmTicker = intent.getStringExtra("alarmTicker");

        // A broadcast without alarmText posts nothing and leaves the data source untouched.
        if(alarmText != null){
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, GameActivity.class);
            notificationIntent.addCategory( Intent.CATEGORY_LAUNCHER );
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("launchFromAlarm", true);

            // Keyed by alarmId, so each alarm gets its own content intent. SINGLE_TOP reuses
            // GameActivity if it is already on top.
            PendingIntent contentIntent = PendingIntent.getActivity(context, alarmId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int icon = getAppIconId(context);
            Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(alarmTicker)
                    .setWhen(System.currentTimeMillis()).setContentTitle(alarmTitle).setContentText(alarmText)
                    .setContentIntent(contentIntent).build();

            // Posted under the row's id, which clearAllNotifications cancels.
            nm.notify(alarmId, notification);

            AlarmsDataSource ds = new AlarmsDataSource(context, true);

            // The row can be missing if it was cleared after firing; then only the notification is
            // shown. The state change moves the row from the alarm clearing and restore path into
            // clearAllNotifications.
            AlarmRow row = ds.readRowById(alarmId);
            if(row != null) {
                row.state = AlarmRow.STATE_NOTIFICATION_SHOWN;
                ds.writeRow(row);
            }
            ds.close();
        }
    }

    // Prefers a dedicated notification icon and falls back to the app icon.
    private int getAppIconId(Context context) {
        int res;
        try {
            res = GameResource.getResourceId(context, "drawable", "ic_notification");
        } catch (Exception e) {
            Log.e(TAG, "ic_notification not found");
            res = 0;
        }
        // A result of 0 or an exception tries the next name; 0 is returned if both fail.
        if (res == 0) {
            try {
                res = GameResource.getResourceId(context, "drawable", "icon");
            } catch (Exception e2) {
                Log.e(TAG, "icon from notification not found");
                res = 0;
            }
        }
        return res;
    }
}
