/*
 * Rows are made in two ways: the public constructor takes a delay in seconds, and the
 * package-private one takes every field and is used when reading from storage. A row's state goes
 * from scheduled to shown.
 */
package com.dalbelio.doodleeverything.alarms;

/**
 * One local notification: scheduled as an alarm, then shown once the alarm fires.
 */
public class AlarmRow {

    public static final int STATE_ALARM_SCHEDULED = 0;
    public static final int STATE_NOTIFICATION_SHOWN = 1;

    public int id;
    public String title;
    public String text;
    public String ticker;
    public long triggerAtTimeMillis;
    public int state;

    public AlarmRow(String title, String text, String ticker, long secondsFromNow) {
        // The delay becomes an absolute time. With secondsFromNow 60, the trigger is now plus
        // 60000 ms. The id comes from AlarmManager.getRandom().
        this(AlarmManager.getRandom(), title, text, ticker, System.currentTimeMillis() + secondsFromNow * 1000, STATE_ALARM_SCHEDULED);
    }

    AlarmRow(int id, String title, String text, String ticker, long triggerAtTimeMillis, int state) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.ticker = ticker;
        this.triggerAtTimeMillis = triggerAtTimeMillis;
        this.state = state;
    }
}
