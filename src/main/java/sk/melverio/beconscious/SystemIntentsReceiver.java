/*
 * On each system broadcast it reloads the settings, logs the action, chooses a command from the
 * "method" preference, clears the alarm time and, if enabled, schedules the notification alarm
 * again.
 */
package sk.melverio.beconscious;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SystemIntentsReceiver extends BroadcastReceiver {
    /**
     * trieda je broadcast receiver systemovych intentov
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings.load(context);
        Logger.appendLog(context, intent.getAction()+" received");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing preference defaults to "et", which selects HEREANDNOW. Only the value "gig"
        // selects STOP.
        String command = (prefs.getString("method", "et").equals("gig") ? "STOP" : "HEREANDNOW");

        AppSettings.setCommand(context, command);
        AppSettings.setAlarmTime(context, 0L);

        // The alarm is rescheduled unless the preference has been explicitly set to false.
        if (prefs.getBoolean("action_enabled", true)) {
            NotificationAlarm.setNotificationAlarm(context, true) ;
        }
    }

}
