/*
 * Schedules and cancels alarms that broadcast to AlarmReceiver. addAlarm packs the notification
 * texts, id and time of day into an intent whose action is the notification id. cancelAlarm
 * rebuilds an intent with the same receiver and action, so the alarm manager matches and removes
 * the scheduled alarm. cancelAll does this for every key of a preferences store. Every
 * PendingIntent uses request code 0, so only the action tells alarms apart.
 */
package com.bratedex.fcard2014;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class AlarmHelper {

    private Context ctx;
    public AlarmHelper(Context ctx){
        this.ctx = ctx;
    }

    public boolean addAlarm(boolean isRepeating, String title, String subTitle, String tickText, String notifyID, Calendar alarmTime){
        long alarmTimeInMS = alarmTime.getTimeInMillis();

        Intent intent = new Intent(ctx, AlarmReceiver.class);

        int hoursOfDay = alarmTime.get(Calendar.HOUR_OF_DAY);
        int minute = alarmTime.get(Calendar.MINUTE);

        // The action is what distinguishes alarms: with FLAG_CANCEL_CURRENT below, a second
        // addAlarm with the same id replaces the earlier pending intent and its extras.
        intent.setAction("" + notifyID);
        intent.putExtra("ALARM_TITLE", title);
        intent.putExtra("ALARM_SUBTITLE", subTitle);
        intent.putExtra("ALARM_TICKER", tickText);
        intent.putExtra("NOTIFICATION_ID", notifyID);
        intent.putExtra("HOUR_OF_DAY", hoursOfDay);
        intent.putExtra("MINUTES", minute);

        //Default repeat interval : 24 hours

        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = getAlarmManager();
        // Repeating alarms fire every 24 hours from alarmTimeInMS, and RTC_WAKEUP wakes the device
        // for each one.
        if (isRepeating) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimeInMS, AlarmManager.INTERVAL_DAY, alarmIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, alarmTimeInMS, alarmIntent);
        }

        return true;
    }

    public boolean cancelAlarm(String notificationID) {

        boolean res = false;
        //Get the pendingIntent form the sameIntent as the original one.
        Intent intent = new Intent(ctx, AlarmReceiver.class);

        intent.setAction("" + notificationID);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = getAlarmManager();

        // Returns false only if cancel throws, so asking to cancel an alarm that was never set
        // still yields true.
        try {
            alarmManager.cancel(pendingIntent);
            res = true;
        }
        catch (Exception e) {

        }

        return res;
    }


    /*
     The cancelAll may indicate the following scenarios:
     (a) delete all the scheduled notifications for logout
     (b) clean up user's notification history for a fresh notification schedule
    */
    public boolean cancelAll(SharedPreferences defAlarmHistory){

        // Each key of the preferences store is taken as a notification id, and the stored values
        // are ignored.
        Map<String, ?> prefsMap = defAlarmHistory.getAll();
        Set<String> prefsKey = prefsMap.keySet();

        for (String key : prefsKey) {
            cancelAlarm(key);
        }
        return true;
    }


    @SuppressWarnings ("deprecation")
    private AlarmManager getAlarmManager(){
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }
}
