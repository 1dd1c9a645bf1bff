/*
 * Robolectric tests that drive the reminder flow end to end and check its effects through the
 * app's log text, database row counts, the shadow NotificationManager and the next alarm in the
 * shadow AlarmManager. Each test first writes settings through AppSettings, which also keeps them
 * in static fields shared with the code under test, then either starts MainActivity or arms an
 * alarm directly. fireWhenDue removes the pending alarm, waits on the real clock until it is due,
 * sends it and drains the main looper, so any alarm seen afterwards is the one the receiver set
 * again. freshProcess puts the statics back to defaults, so a following boot broadcast must reload
 * the saved settings to pass.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reminders: the dashboard switch, the alarm arriving at NotificationReceiver, its
 * notification, the re-arm after boot, "Generate a signal" and signals added by hand. Alarms are
 * delivered as Android does: the scheduled PendingIntent is sent once its time has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Id under which the tests look up the reminder notification; it has to match the id the app
     * posts with, or every notification check reads null.
     */
    private static final int NOTIFICATION_ID = 2568;

    /**
     * Set again in setUp for each test, so no test sees another's service shadows.
     */
    private Application app;
    private AlarmManager alarmManager;
    private AudioManager audioManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset(app);
        // The receiver's listener is set statically, so a dashboard from an earlier test could
        // otherwise still be told about new signals.
        NotificationReceiver.setListener(null);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sounds are real assets; the player only needs to know how long they last.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void theDashboardSwitchSetsTheAlarmInTheWindowAndCancelsIt() {
        // Every hour of every day is allowed, so the alarm time depends only on the interval and
        // not on the current hour.
        allowWholeWeek(true);
        AppSettings.saveEtMin(app, 400);
        AppSettings.saveEtMax(app, 500);
        // Reminders start off so that starting the dashboard sets no alarm and the null check
        // below holds before the click.
        AppSettings.setEnabled(app, false);
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat reminders = dashboard.findViewById(R.id.swMainActivityEnabled1);
        assertNull(nextAlarm());

        long before = DateUtils.currentTimeMillis();
        reminders.performClick();
        long after = DateUtils.currentTimeMillis();

        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertNotNull(alarm);
        // With the interval at 400 to 500 seconds, a click at time t must give an alarm between t
        // + 400000 ms and t + 500000 ms; before and after bracket t.
        assertBetween(before + 400000, after + 500000, alarm.triggerAtTime);
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(Logger.readLog(app).contains("Alarm set to " + DateUtils.formatDateTime(alarm.triggerAtTime)));
        assertEquals(app.getString(R.string.name_of_status_active), text(dashboard, R.id.tvMainActivityStatus1));

        reminders.performClick();

        assertNull(nextAlarm());
        assertFalse(NotificationAlarm.isAlarmSet(app));
        assertTrue(Logger.readLog(app).contains("Alarm stopped"));
        // The preference defaults to true here, so reading false proves the switch wrote it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("action_enabled", true));
    }

    @Test
    public void switchingRemindersOnWithNoWindowHourSetsNoAlarm() {
        // No cell is allowed, so no time can be found for the alarm.
        allowWholeWeek(false);
        AppSettings.setEnabled(app, false);
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((SwitchCompat) dashboard.findViewById(R.id.swMainActivityEnabled1)).performClick();

        assertNull(nextAlarm());
        assertTrue(Logger.readLog(app).contains("No ETW is enabled, alarm cannot be set!"));
    }

    @Test
    public void anAlarmInTheWindowRingsRecordsASignalNotifiesAndSetsTheNextAlarm() throws Exception {
        allowWholeWeek(true);
        // An interval of 1 to 2 seconds keeps the real-time wait in fireWhenDue short.
        AppSettings.saveEtMin(app, 1);
        AppSettings.saveEtMax(app, 2);
        AppSettings.saveLoudspeakerVolume(app, 60);
        // The dashboard sets the alarm on start while reminders are on and listens for new signals.
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper so the dashboard's posted updates run before its counters are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("0", text(dashboard, R.id.tvMainActivityAllSignals1));

        long[] fired = fireWhenDue();

        DatabaseHelper.Evaluation signal = DatabaseHelper.getLatestEvaluation(app);
        assertEquals(1, DatabaseHelper.getRowCount(app, "BCET"));
        assertFalse(signal.evaluated);
        assertFalse(signal.manuallyAdded);
        assertTrue(Logger.readLog(app).contains("Playing sound - Headset:false, PrefsVolume:60"));
        assertTrue(Logger.readLog(app).contains("Source:et_bell.wav"));
        Notification notification = shadowOf(notificationManager).getNotification(NOTIFICATION_ID);
        assertEquals(app.getString(R.string.notification_last_signal) + " " + DateUtils.formatDateTime(signal.timestamp),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The next alarm must be 1 to 2 seconds after the delivery, measured from the times
        // bracketing it.
        assertBetween(fired[0] + 1000, fired[1] + 2000, nextAlarm().triggerAtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("1", text(dashboard, R.id.tvMainActivityAllSignals1));
        assertEquals("1", text(dashboard, R.id.tvMainActivityNonEvaluated1));
    }

    @Test
    public void aGigAlarmStopsForTheStopDurationAndContinuesForTheGap() throws Exception {
        AppSettings.setMethod(app, "gig");
        allowWholeWeek(true);
        // A stop of exactly 1 second and a gap of exactly 3 seconds make both following alarm
        // times predictable.
        AppSettings.saveGigStopMin(app, 1);
        AppSettings.saveGigStopMax(app, 1);
        AppSettings.saveGigMin(app, 3);
        AppSettings.saveGigMax(app, 3);
        // The dashboard sets the first alarm, a stop, on start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("STOP", AppSettings.command);

        long[] fired = fireWhenDue();

        assertTrue(Logger.readLog(app).contains("stop_bell.wav"));
        assertEquals("CONTINUE", AppSettings.command);
        // After the stop bell the continue alarm comes one stop duration, 1 second, later, and no
        // gig row is recorded yet.
        assertBetween(fired[0] + 1000, fired[1] + 1000, nextAlarm().triggerAtTime);
        assertEquals(0, DatabaseHelper.getRowCount(app, "BCGIG"));
        // Opening the dashboard during the stop leaves its continue alarm as it is.
        long continueAt = nextAlarm().triggerAtTime;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("CONTINUE", AppSettings.command);
        assertEquals(continueAt, nextAlarm().triggerAtTime);

        // Cleared so the continue-bell check below cannot match the earlier stop bell's entry.
        Logger.clearLog(app);
        fired = fireWhenDue();

        assertTrue(Logger.readLog(app).contains("continue_bell.wav"));
        assertEquals("STOP", AppSettings.command);
        // The continue bell records one gig row and the next stop follows one gap, 3 seconds,
        // later.
        assertBetween(fired[0] + 3000, fired[1] + 3000, nextAlarm().triggerAtTime);
        assertEquals(1, DatabaseHelper.getRowCount(app, "BCGIG"));
        assertNotNull(shadowOf(notificationManager).getNotification(NOTIFICATION_ID));
    }

    @Test
    public void onASilentOrVibratingPhoneTheAlarmMakesNoSoundAndNoSignal() throws Exception {
        allowWholeWeek(true);
        AppSettings.saveEtMin(app, 1);
        AppSettings.saveEtMax(app, 2);
        // Arms the alarm directly, without a dashboard.
        NotificationAlarm.setNotificationAlarm(app, true);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        long[] fired = fireWhenDue();

        assertEquals(0, DatabaseHelper.getRowCount(app, "BCET"));
        assertFalse(soundPlayed());
        assertNull(shadowOf(notificationManager).getNotification(NOTIFICATION_ID));
        // Even on a silent phone the next alarm is still set 1 to 2 seconds later.
        assertBetween(fired[0] + 1000, fired[1] + 2000, nextAlarm().triggerAtTime);
    }

    @Test
    public void anAlarmDuringACallIsMovedByOneMinute() throws Exception {
        allowWholeWeek(true);
        AppSettings.saveEtMin(app, 1);
        AppSettings.saveEtMax(app, 2);
        NotificationAlarm.setNotificationAlarm(app, true);
        // The audio mode reports a call in progress when the alarm is delivered.
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        long[] fired = fireWhenDue();

        // No signal is recorded during the call; the alarm is only moved.
        assertEquals(0, DatabaseHelper.getRowCount(app, "BCET"));
        // The time stored by the receiver is the one set, not a fresh one from the interval.
        assertBetween(fired[0] + 60000, fired[1] + 60000, nextAlarm().triggerAtTime);
    }

    @Test
    public void anAlarmOutsideTheWindowOnlySetsTheNextOneInsideIt() throws Exception {
        allowWholeWeek(true);
        AppSettings.saveEtMin(app, 1);
        AppSettings.saveEtMax(app, 2);
        NotificationAlarm.setNotificationAlarm(app, true);
        // The user then keeps only one hour, half a day away.
        allowWholeWeek(false);
        int[] cell = DateUtils.getDayAndHourIndices(DateUtils.currentTimeMillis() + 12 * 3600 * 1000L);
        AppSettings.setCell(app, cell[0], cell[1], true);

        fireWhenDue();

        assertEquals(0, DatabaseHelper.getRowCount(app, "BCET"));
        assertFalse(soundPlayed());
        assertNull(shadowOf(notificationManager).getNotification(NOTIFICATION_ID));
        // The alarm that is set again must fall into that one allowed day and hour cell.
        assertTrue(Arrays.equals(cell, DateUtils.getDayAndHourIndices(nextAlarm().triggerAtTime)));
    }

    @Test
    public void aWindowHourEarlierOnTheSameWeekdayIsAWeekAhead() {
        // Writes the static directly, bypassing the saved settings, since only the pure time
        // calculation is checked.
        AppSettings.allowedHours = new boolean[7][24];
        AppSettings.allowedHours[0][8] = true; // Monday 8:00 to 9:00 only
        long mondayAt1030 = new GregorianCalendar(2026, Calendar.JUNE, 8, 10, 30).getTimeInMillis();

        // 10:30 is past the only allowed hour that day, so the result is the allowed hour seven
        // days later, keeping the 30 minutes.
        assertEquals(new GregorianCalendar(2026, Calendar.JUNE, 15, 8, 30).getTimeInMillis(),
                DateUtils.adjustForMinuteOffset(mondayAt1030));
    }

    @Test
    public void aUserSoundThatCannotBeReadIsLoggedAndItsPlayerFreed() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Captures the shadow of each player the app creates, so its final state can be read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File sound = new File(app.getFilesDir(), "hereandnow.mp3");
        // Makes setting this file as the data source throw, as with an unreadable user file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(sound.getPath())), new IOException("unreadable"));

        AudioPlayer.playAudioFile(app, "hereandnow.mp3");

        assertTrue(Logger.readLog(app).contains("Error while playing a user file"));
        // END is the state after release(), so the player was freed after the failure.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void afterABootTheAlarmIsSetAgainFromTheSavedSettings() {
        AppSettings.setMethod(app, "gig");
        allowWholeWeek(true);
        // Gig gaps of 100 to 110 seconds are saved before the statics are reset.
        AppSettings.saveGigMin(app, 100);
        AppSettings.saveGigMax(app, 110);
        AppSettings.setEnabled(app, true);
        // The statics now hold the defaults again, so the alarm below can only come from settings
        // reloaded on boot.
        freshProcess();

        long before = DateUtils.currentTimeMillis();
        boot();

        assertEquals("STOP", AppSettings.command);
        // The boot must set a stop alarm 100 to 110 seconds after the broadcast.
        assertBetween(before + 100000, DateUtils.currentTimeMillis() + 110000, nextAlarm().triggerAtTime);
        String log = Logger.readLog(app);
        assertTrue(log.contains("android.intent.action.BOOT_COMPLETED received"));
        assertTrue(log.contains("Alarm set to"));
    }

    @Test
    public void afterABootWithRemindersOffNoAlarmIsSet() {
        allowWholeWeek(true);
        AppSettings.setEnabled(app, false);
        freshProcess();

        boot();

        assertTrue(Logger.readLog(app).contains("android.intent.action.BOOT_COMPLETED received"));
        assertNull(nextAlarm());
    }

    @Test
    public void generateASignalInTheDrawerRecordsOneNow() {
        // Notifications are off, so a generated signal must post none.
        AppSettings.setNotificationEnabled(app, false);
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();

        generateSignal(dashboard);

        assertEquals("1", text(dashboard, R.id.tvMainActivityAllSignals1));
        assertEquals("1", text(dashboard, R.id.tvMainActivityNonEvaluated1));
        assertEquals("0", text(dashboard, R.id.tvMainActivityManuallyAdded1));
        assertTrue(Logger.readLog(app).contains("et_bell.wav"));
        // A signal is counted and the bell plays, but no notification is posted.
        assertNull(shadowOf(notificationManager).getNotification(NOTIFICATION_ID));
    }

    @Test
    public void generateASignalRecordsNothingOnAVibratingPhoneOrDuringAGigStop() {
        AppSettings.setMethod(app, "gig");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after the dashboard starts, so only the generated signal meets the vibrating phone.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        generateSignal(dashboard);

        assertFalse(soundPlayed());
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With the command at CONTINUE, generating plays the continue bell instead.
        AppSettings.setCommand(app, "CONTINUE");

        generateSignal(dashboard);

        assertTrue(Logger.readLog(app).contains("continue_bell.wav"));
        // The signal counter stays at zero across both generations.
        assertEquals("0", text(dashboard, R.id.tvMainActivityAllSignals1));
    }

    @Test
    public void theAddSignalShortcutAddsASignalByHandAndOpensItsEvaluationInANewTask() {
        Activity shortcut = Robolectric.buildActivity(AddSignalManuallyShortcutActivity.class,
                shortcutIntent(AddSignalManuallyShortcutActivity.class)).setup().get();

        assertTrue(shortcut.isFinishing());
        assertEquals(1, DatabaseHelper.getRowCount(app, "BCET"));
        Intent started = shadowOf(app).getNextStartedActivity();
        // The evaluation screen is started from a non-activity context path, so it needs a new
        // task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        AppCompatActivity evaluation = openStarted(started, SignalEvaluationActivity.class);
        // The top text shows the wording for a signal added by hand.
        assertEquals(app.getString(R.string.evaluate_text_reccommendation_manually), text(evaluation, R.id.tvSignalEvaluationTopText));
    }

    @Test
    public void theAddPatternShortcutOpensTheNewPatternScreen() {
        Activity shortcut = Robolectric.buildActivity(AddPatternShortcutActivity.class,
                shortcutIntent(AddPatternShortcutActivity.class)).setup().get();

        assertTrue(shortcut.isFinishing());
        openStarted(shadowOf(shortcut).getNextStartedActivity(), AddPatternActivity.class);
    }

    private void allowWholeWeek(boolean allowed) {
        // A 7 by 24 grid, one cell per weekday and hour.
        boolean[][] cells = new boolean[7][24];
        for (boolean[] day : cells) {
            Arrays.fill(day, allowed);
        }
        AppSettings.saveCells(app, cells);
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        // Peeks without removing, unlike the get call in fireWhenDue.
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }

    /**
     * Waits until the scheduled time has passed and sends the alarm's PendingIntent, as
     * AlarmManager does. Returns the time just before and just after the delivery.
     */
    private long[] fireWhenDue() throws InterruptedException {
        // Removing the alarm here means a later nextAlarm returns only the alarm the receiver sets
        // afterwards.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Waits until the clock is strictly past the trigger time, so the receiver sees the alarm
        // as due.
        while (DateUtils.currentTimeMillis() <= alarm.triggerAtTime) {
            Thread.sleep(20);
        }
        long before = DateUtils.currentTimeMillis();
        try {
            // A cancelled PendingIntent would throw; the exception is turned into a test failure.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs the broadcast on the main looper before the after-time is taken, so the pair
        // brackets the whole delivery.
        shadowOf(Looper.getMainLooper()).idle();
        return new long[]{before, DateUtils.currentTimeMillis()};
    }

    /** A new process holds the defaults in the statics until something loads the saved settings. */
    private void freshProcess() {
        AppSettings.method = "et";
        AppSettings.command = "HEREANDNOW";
        AppSettings.alarmEnabled = true;
        AppSettings.alarmTime = 0L;
        // Default ET interval of 300 to 600 seconds and gig gaps of 1800 to 3600 seconds, none
        // matching the values the tests save.
        AppSettings.etMinSeconds = 300;
        AppSettings.etMaxSeconds = 600;
        AppSettings.gigBetweenMin = 1800;
        AppSettings.gigBetweenMax = 3600;
        AppSettings.gigDurationMin = 30;
        AppSettings.gigDurationMax = 60;
        AppSettings.allowedHours = new boolean[7][24];
        for (boolean[] day : AppSettings.allowedHours) {
            // Hours 8 to 21 of each day are allowed; the end index 22 is exclusive.
            Arrays.fill(day, 8, 22, true);
        }
    }

    private boolean soundPlayed() {
        String log = Logger.readLog(app);
        // A failed play also counts, because it shows that playing was attempted.
        return log.contains("Playing sound") || log.contains("Error while playing");
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot broadcast reach its receiver before the test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void generateSignal(MainActivity dashboard) {
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        // Fires the drawer item as if tapped, without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.nav_gener_signal, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private Intent shortcutIntent(Class<? extends Activity> target) {
        // An explicit intent naming the target class, as a launcher shortcut would send.
        return new Intent(Intent.ACTION_VIEW).setClassName(app.getPackageName(), target.getName());
    }

    private <T extends AppCompatActivity> T openStarted(Intent started, Class<T> expected) {
        assertNotNull(started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // Starts the expected activity with the very intent that was captured, so its extras reach
        // it.
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertBetween(long from, long to, long actual) {
        // Both bounds are inclusive; the message shows the value and the range when the check
        // fails.
        assertTrue(actual + " not in [" + from + ", " + to + "]", actual >= from && actual <= to);
    }
}
