/*
 * Schedules or cancels one wake-up alarm that broadcasts to NotificationReceiver at the stored
 * alarm time. setNotificationAlarm is the public entry: it resets the stored alarm state, then
 * updateAlarm either schedules with the alarm call suited to the device API level or cancels the
 * pending broadcast. Every path builds the same Intent with request code 0, so isAlarmSet and the
 * cancel branch find the PendingIntent made when scheduling.
 */
package sk.melverio.beconscious;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationAlarm {

    /**
     * If the stored time has already passed, the next scheduled time from DateUtils is stored
     * first. Either way AppSettings.alarmTime is returned, and updateAlarm treats -1 as no time
     * available.
     */
    private static long getAlarmTime(Context context) {
        if (AppSettings.alarmTime < DateUtils.currentTimeMillis()) {
            AppSettings.setAlarmTime(context, DateUtils.getNextScheduledTime());
        }
        return AppSettings.alarmTime;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pendingIntent) {
        alarmManager.set(type, triggerAtMillis, pendingIntent);
    }

    private static void updateAlarm(Context context, boolean enable) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationReceiver.class);
        long when;
        PendingIntent pendingIntent;
        // Schedules only when the caller asks for it and the alarm setting is on; otherwise it
        // falls through to cancelling.
        if ((enable) && (AppSettings.alarmEnabled)) {
            when = getAlarmTime(context);
            if (when == -1) {
                String message = "No ETW is enabled, alarm cannot be set!";
                Logger.appendLog(context, message);
                return;
            }
            // FLAG_UPDATE_CURRENT reuses the existing matching PendingIntent, so a new schedule
            // replaces the earlier alarm instead of adding a second one.
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String message;
            // Below KitKat set() fires exactly; from KitKat setExact is needed for that, and from
            // Marshmallow setExactAndAllowWhileIdle also lets it fire in Doze.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, when, pendingIntent);
                message = "Alarm set to " + DateUtils.formatDateTime(when) + " (API16)";
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setAlarmExact(alarmManager, AlarmManager.RTC_WAKEUP, when, pendingIntent);
                message = "Alarm set to " + DateUtils.formatDateTime(when) + " (API19)";
            } else {
                setAlarmExactIdle(alarmManager, AlarmManager.RTC_WAKEUP, when, pendingIntent);
                message = "Alarm set to " + DateUtils.formatDateTime(when) + " (API23)";
            }
            Logger.appendLog(context, message);

        } else {
            // Returns early when nothing is scheduled, so no PendingIntent is created just to
            // cancel it.
            if (!isAlarmSet(context)) {
                return;
            }
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself too makes isAlarmSet return false afterwards.
            pendingIntent.cancel();
            String message = "Alarm stopped";
            Logger.appendLog(context, message);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setAlarmExact(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pendingIntent) {
        alarmManager.setExact(type, triggerAtMillis, pendingIntent);
    }

    public static void setNotificationAlarm(Context context, boolean enable) {
        // The stored alarm is checked before rescheduling; a future stored time is kept and getAlarmTime replaces a past one.
        AppSettings.resetAlarm(context);
        updateAlarm(context, enable);
    }

    public static boolean isAlarmSet(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating one when no matching PendingIntent
        // exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void setAlarmExactIdle(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pendingIntent) {
        alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
    }

}
