package sk.melverio.beconscious;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;

/**
 * Receives the scheduled alarm: plays the feedback sound, toggles the GIG command, schedules the
 * next alarm and stores an automatic row while the table has room.
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Static, so one listener is shared by every receiver instance and by handleManualSignal; it
     * stays set until setListener replaces it.
     */
    private static AlarmListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Settings are reloaded on every broadcast because the process may have been restarted
        // since the alarm was scheduled.
        AppSettings.load(context);
        long timestamp = DateUtils.currentTimeMillis();
        boolean manuallyAdded = false;
        String logEntry;

        Logger.appendLog(context, "Alarm starts handling (method:" + AppSettings.method+", command: "+AppSettings.command+")");

        //Alarm actions can be disabled in the settings
        if(!AppSettings.alarmEnabled)
        {
            logEntry = "Alarm actions disabled, finish";
        }
        else if((AppSettings.method.equals("gig") && AppSettings.command.equals("CONTINUE")) || DateUtils.isAllowedTime(timestamp)) {
            // A continuing GIG run skips the audio-mode check, so it is never delayed by a call or
            // ringtone.
            if((AppSettings.method.equals("gig") && AppSettings.command.equals("CONTINUE")) || AudioPlayer.logAudioMode(context)==AudioManager.MODE_NORMAL) {


                //If we have phone silent/vibration, do not play the sound and only set next notification event (unless GIG mode continues)
                if (AudioPlayer.logRingerMode(context) != AudioManager.RINGER_MODE_NORMAL & (!(AppSettings.method.equals("gig") && AppSettings.command.equals("CONTINUE")))) {
                    // Silent or vibrate only reschedules; no sound is played and nothing is
                    // stored.
                    NotificationAlarm.setNotificationAlarm(context, true);
                } else {

                    //We play alarm sound
                    AudioPlayer.playFeedbackSound(context);


                    // The command is toggled before the database step, so the STOP check below
                    // sees the new value: a CONTINUE event writes a row, a STOP event writes none.
                    if(AppSettings.method.equals("gig")) {
                        if (AppSettings.command.equals("CONTINUE")) {
                            //command CONTINUE is followed by command STOP for the next event
                            AppSettings.setCommand(context, "STOP");
                        }
                        else
                        {
                            //command STOP is followed by command CONTINUE for the next event
                            AppSettings.setCommand(context, "CONTINUE");
                        }
                    }

                    //We set the next alarm
                    NotificationAlarm.setNotificationAlarm(context, true);

                    //Saving to the database
                    SQLiteDatabase db = null;
                    // The listener and notification fire only after a successful insert; a
                    // SQLiteException skips both and only logs.
                    try {
                        DatabaseHelper helper = new DatabaseHelper(context);
                        db = helper.getWritableDatabase();

                        //check if we already inserted enough data for evaluation
                        if (AppSettings.method.equals("gig")) {
                            //nothing is saved if we have the maximum allowed number of events
                            if (FeatureFlags.isEnabled(context) || DatabaseUtils.queryNumEntries(db, "BCGIG") <= 9) {
                                if (AppSettings.command.equals("STOP")) {
                                    // The -99 values and the trailing ones are the defaults for a
                                    // row that was generated rather than entered by hand.
                                    DatabaseHelper.insertGig(db, timestamp, false, false, -99, -99, -99, -99, -99, -99, 1, 1, 1, "",1, manuallyAdded);
                                    if (AppSettings.showNotifications) {
                                        NotificationHelper.showLastSignalNotification(context, timestamp);
                                    }
                                    if (listener != null) listener.onComplete();
                                }
                            }
                        } else if (FeatureFlags.isEnabled(context) || DatabaseUtils.queryNumEntries(db, "BCET") <= 9) {
                            //save automatically generated row to database (default evaluation mode)
                            DatabaseHelper.insertEvaluation(db, timestamp, false, false, -99, -99, -99, -99, -99, -99, 1, 1, 1, "",1, manuallyAdded);
                            if (AppSettings.showNotifications) {
                                NotificationHelper.showLastSignalNotification(context, timestamp);
                            }
                            if (listener != null) listener.onComplete();
                        }
                    } catch (SQLiteException ex) {
                        Logger.appendLog(context, "SQLite database unavailable");
                    } finally {
                        //we need to close the database
                        if (db != null) {
                            db.close();
                        }
                    }
                }
                // Returning here skips the closing log line, so only the reschedule branches write
                // logEntry.
                return;

            }
            else
            {
                //We are in mode different than MODE_NORMAL (eg MODE_RINGTONE, MODE_IN_CALL)
                //we call the alarm in one minute
                AppSettings.setAlarmTime(context,DateUtils.nextValidMinute(timestamp));
                // The next alarm time is stored first, because setNotificationAlarm schedules from
                // the stored settings.
                NotificationAlarm.setNotificationAlarm(context, true);
                logEntry = "Other than MODE_NORMAL, alarm was shifted by one minute";
            }
        }
        else
        {
            //we are outside the ETW, set the next alarm
            long nextAlarm = DateUtils.getNextScheduledTimeFrom(timestamp);
            AppSettings.setAlarmTime(context,nextAlarm);
            NotificationAlarm.setNotificationAlarm(context, true);
            logEntry = "Alarm was not in ETW, next time of alarm was set";
        }

        Logger.appendLog(context, logEntry);
    }

    //Handle manual generation of GIG record
    public static void handleManualSignal(Context context, Intent intent) {
        AppSettings.load(context);
        long timestamp = DateUtils.currentTimeMillis();
        boolean manuallyAdded = false;

        Logger.appendLog(context, "Manually generated signal");
        Logger.appendLog(context, "Alarm starts handling (method:" + AppSettings.method+", command: "+AppSettings.command+")");

        //If we have phone silent/vibration, do not play the sound and do not save anything.
        if (AudioPlayer.logRingerMode(context) != AudioManager.RINGER_MODE_NORMAL) return;

        //We play alarm sound
        AudioPlayer.playFeedbackSound(context);


        //Saving to the database
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();

            //check if we already inserted enough data for evaluation
            if (AppSettings.method.equals("gig")) {
                //nothing is saved if we have the maximum allowed number of events
                if (FeatureFlags.isEnabled(context) || DatabaseUtils.queryNumEntries(db, "BCGIG") <= 9) {
                    if (AppSettings.command.equals("STOP")) {
                        DatabaseHelper.insertGig(db, timestamp, false, false, -99, -99, -99, -99, -99, -99, 1, 1, 1, "",1,manuallyAdded);
                        if (AppSettings.showNotifications) {
                            NotificationHelper.showLastSignalNotification(context, timestamp);
                        }
                        if (listener != null) listener.onComplete();
                    }
                }
            } else if (FeatureFlags.isEnabled(context) || DatabaseUtils.queryNumEntries(db, "BCET") <= 9) {
                //save automatically generated row to database
                DatabaseHelper.insertEvaluation(db, timestamp, false, false, -99, -99, -99, -99, -99, -99, 1, 1, 1,"",1, manuallyAdded);
                if (AppSettings.showNotifications) {
                    NotificationHelper.showLastSignalNotification(context, timestamp);
                }
                if (listener != null) listener.onComplete();
            }
        } catch (SQLiteException ex) {
            Logger.appendLog(context, "SQLite database unavailable");
        } finally {
            //we need to close the database
            if (db != null) {
                db.close();
            }
        }
    }



    //allow notifying external objects that the entry has been stored
    public static void setListener(AlarmListener eventListener) {
        listener = eventListener;
    }

    public interface AlarmListener {
        void onComplete();
    }


}
