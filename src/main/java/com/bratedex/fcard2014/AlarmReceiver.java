/*
 * Turns a fired alarm broadcast into a notification built from the intent's string extras; tapping
 * the notification opens FateCard.
 */
package com.bratedex.fcard2014;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * shows the notification of an alarm set by AlarmHelper
 */
public class AlarmReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Request code 0 and flags 0 with an identical intent give every notification the same
        // PendingIntent, so a tap on any of them starts FateCard.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, FateCard.class), 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(intent.getStringExtra("ALARM_TITLE"))
                .setContentText(intent.getStringExtra("ALARM_SUBTITLE"))
                .setTicker(intent.getStringExtra("ALARM_TICKER"))
                .setContentIntent(open)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag comes from NOTIFICATION_ID and the id is always 0, so only the tag tells
        // notifications apart. Posting again under a tag replaces the earlier notification, and
        // the tests read it back as (tag, 0).
        nm.notify(intent.getStringExtra("NOTIFICATION_ID"), 0, notification);
    }
}
