/*
 * On boot, schedules a wake-up alarm for each active show saved under "shows" in Paper, set 15
 * minutes before the show starts. Each alarm sends a broadcast to AlarmReceiver carrying the show
 * id, band, a built message and the stored alarm id. AlarmReceiver then posts the notification and
 * marks the show inactive. Paper.init must run before the book is read.
 */
package com.garvaria.android.resureminder.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvaria.android.resureminder.R;
import com.garvaria.android.resureminder.containers.Show;

import io.paperdb.Paper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The BroadcastReceiver must reset all alarms on boot

        // Check whether the database holds any shows
        Paper.init(context);
        // Checking for the key first means nothing is scheduled when no shows have ever been
        // saved.
        boolean contains = Paper.book().contains("shows");

        // If the database exists and the broadcast receiver fired due to a reboot
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && contains) {

            List<Show> shows = Collections.emptyList();
            shows = Paper.book().read("shows", shows);

            for (Show show : shows) {
                // If the show is to be skipped, don't set the alarm

                if (show.getActive()) {

                    Calendar time = Calendar.getInstance();
                    // Shifts a copy of the start time, so the stored show is not changed; a show
                    // starting at 21:00 gets an alarm at 20:45.
                    time.setTimeInMillis(show.getStartingTime().getTime());
                    time.add(Calendar.MINUTE, -15);
                    long alarmTime = time.getTime().getTime();
                    // The stored alarm id is both the PendingIntent request code and the
                    // notification id, so scheduling the same id again with FLAG_UPDATE_CURRENT
                    // replaces the pending alarm instead of adding a second one.
                    int alarmId = show.getAlarmId();

                    String notification_1 =
                            context.getResources().getString(R.string.notification_1);
                    String notification_2 =
                            context.getResources().getString(R.string.notification_2);
                    String startTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).
                            format(show.getStartingTime());
                    // For example: band, the first string, a start time such as 21:00, the second
                    // string and the stage, joined by single spaces.
                    String notification =
                            show.getBand() + " " + notification_1 + " " +  startTime + " " +
                            notification_2 + " " + show.getStage();

                    // Set the alarm here.
                    Intent intent_alarm = new Intent(context, AlarmReceiver.class);
                    intent_alarm.putExtra("id", show.getId());
                    intent_alarm.putExtra("band", show.getBand());
                    intent_alarm.putExtra("msg", notification);
                    intent_alarm.putExtra("alarmId", alarmId);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId,
                                intent_alarm, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager =
                            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                }
            }
        }
    }

}
