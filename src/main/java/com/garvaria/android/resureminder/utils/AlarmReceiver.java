package com.garvaria.android.resureminder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.garvaria.android.resureminder.R;
import com.garvaria.android.resureminder.containers.Show;

import io.paperdb.Paper;

import java.util.Collections;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    public static String mNotificationChannelID = "ResuReminder";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Get the show's id, the band's name, the message and the alarm id from the Intent
        int id = intent.getIntExtra("id", -1);
        String band = intent.getStringExtra("band");
        String msg = intent.getStringExtra("msg");
        // A missing alarm id reads as -1, which means no notification is posted below.
        int alarmId = intent.getIntExtra("alarmId", -1);

        // Build the notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, mNotificationChannelID)
                        .setSmallIcon(R.drawable.ic_access_alarm_24dp)
                        .setContentTitle(band)
                        .setContentText(msg)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true);

        // Show the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The alarm id doubles as the notification id, so each show's reminder replaces only its
        // own earlier notification.
        if (alarmId!=-1)
            notificationManager.notify(alarmId, mBuilder.build());

        // Set the show to be non active and remove the alarm_id from the database
        List<Show> shows = Collections.emptyList();
        // Paper must be initialised here because the receiver can run before any activity has done
        // it.
        Paper.init(context);
        shows = Paper.book().read("shows", shows);
        for (Show show: shows) {
            // Only the first show with a matching id is changed. The whole list is written back
            // even when nothing matched.
            if (show.getId()==id) {
                show.setActive(false);
                show.setAlarmId(-1); // When the alarm triggers, it isn't active anymore
                break;
            }
        }
        Paper.book().write("shows", shows);
    }
}
