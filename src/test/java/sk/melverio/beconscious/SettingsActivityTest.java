/*
 * Tests the settings screen under Robolectric, end to end. Each test starts SettingsActivity from
 * a reset app and acts on its fragments, dialogs and preference rows. It then checks the static
 * AppSettings fields, and, after overwriting a field and calling AppSettings.load, that the value
 * was also stored. The helpers find views inside the hosting fragments and drain the main looper
 * after each action, because clicks post work rather than finishing at once. Tests that need
 * lifecycle steps keep the ActivityController rather than the bare activity; examples are leaving
 * to arm the alarm and coming back from a picker or the recorder.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset(app);
        // settingsChanged is a static flag, so it is cleared here to keep a change from an earlier
        // test out of this one.
        AppSettings.settingsChanged = false;
        // A spinner reports a selection as on a device: from its next layout, not at once from Robolectric's shadow.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // Leave the defaults behind: the language test switches the locale, the player test names descriptors.
        FreshApp.reset(app);
        // This runs after the reset, so the locale is rebuilt from the default settings rather
        // than kept from whatever a test chose.
        LocaleHelper.applyLocale(app);
        DataSource.reset();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---- helpers ----

    private SettingsActivity start() {
        return start(new Intent(app, SettingsActivity.class));
    }

    private SettingsActivity start(Intent intent) {
        // setup() drives create, start, postCreate and resume. The idle after it lets posted
        // fragment work and any startup dialog appear before the test looks.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Settings started as start() does, kept under its controller to pause, stop and resume it. */
    private ActivityController<SettingsActivity> startScreen() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup();
        idle();
        return screen;
    }

    private static void idle() {
        // Runs every task already due on the main looper; tasks posted with a delay still need
        // idleFor to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View fragmentView(SettingsActivity activity, int fragmentId) {
        // The fragment is found by its container id in the support manager; requireView throws if
        // it has no view yet, failing the test at the lookup.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(fragmentId);
        return fragment.requireView();
    }

    private static void click(SettingsActivity activity, int fragmentId, int viewId) {
        fragmentView(activity, fragmentId).findViewById(viewId).performClick();
        idle();
    }

    private static String text(SettingsActivity activity, int fragmentId, int viewId) {
        return ((TextView) fragmentView(activity, fragmentId).findViewById(viewId)).getText().toString();
    }

    /** The message of the latest DialogHelper dialog. */
    private static String dialogMessage() {
        // Reads the custom message view of these dialogs; the plain AlertDialog of Clear all is
        // read through android.R.id.message instead.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogHelperDialogMessage)).getText().toString();
    }

    private String html(int stringId) {
        // The string resources hold HTML markup; Html.fromHtml turns them into the plain text that
        // a displayed TextView returns, so the two compare equal.
        return Html.fromHtml(app.getString(stringId)).toString();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private long nextAlarm() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm returns the earliest alarm without removing it; null here means
        // leaving Settings armed nothing.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull("no alarm set", alarm);
        return alarm.triggerAtTime;
    }

    // ---- job 22: method ----

    @Test
    public void choosingGigRestartsInTheGigLayoutWithTheWarningOnceADay() {
        SettingsActivity et = start();
        // The method starts as et, so the et interval fragment is present before the switch.
        assertNotNull(et.getSupportFragmentManager().findFragmentById(R.id.frSetIntervalFragmentEt));

        click(et, R.id.frSetMethodFragment, R.id.ivSetMethodPhotoGig1);

        assertEquals("gig", AppSettings.method);
        assertEquals("STOP", AppSettings.command);
        // Overwriting the static field and reloading shows the value reached storage, not only
        // memory; the later tests repeat this pattern.
        AppSettings.method = "et";
        AppSettings.load(app);
        assertEquals("gig", AppSettings.method);
        // Switching the method finishes Settings and starts it again, so the layout for the new
        // method is inflated.
        assertTrue(et.isFinishing());
        Intent restart = shadowOf(et).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());

        // Starting the captured restart intent yields the gig layout: gig interval and gig
        // continue-sound fragments, and no et interval fragment.
        SettingsActivity gig = start(restart);
        assertNotNull(gig.getSupportFragmentManager().findFragmentById(R.id.frSetIntervalFragmentGig));
        assertNotNull(gig.getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigContinue));
        assertNull(gig.getSupportFragmentManager().findFragmentById(R.id.frSetIntervalFragmentEt));
        assertEquals(app.getString(R.string.settings_title_set_sound_gig_continue),
                text(gig, R.id.frSetSoundFragmentGigContinue, R.id.tvSetSoundLabel1));
        assertEquals(html(R.string.infotext_gig_warning), dialogMessage());

        // The same day the warning does not come again.
        ShadowDialog.reset();
        // ShadowDialog.reset cleared the record, so a null latest dialog proves this second start
        // on the same day showed no dialog.
        start(restart);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- job 9: criteria through the settings button ----

    @Test
    public void untickingThoughtsSavesTheCriteriaAndShowsThePatternInfo() {
        SettingsActivity activity = start();
        click(activity, R.id.frSetCriteriaFragment, R.id.btSetCriteriaSetCriteria);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // All criteria start ticked, so clicking list position 6 unticks thoughts before OK
        // confirms.
        list.performItemClick(null, 6, 6); // thoughts
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // 0x7FF has the low eleven bits set; clearing 0x40, which is bit 6, matches the list
        // position 6 just unticked.
        assertEquals(0x7FF & ~0x40, AppSettings.evaluationCriteria);
        AppSettings.evaluationCriteria = 0;
        AppSettings.load(app);
        assertEquals(0x7FF & ~0x40, AppSettings.evaluationCriteria);
        // The summary is compared against the lower-cased thoughts title, which must no longer
        // appear in it.
        assertFalse(text(activity, R.id.frSetCriteriaFragment, R.id.tvSetCriteriaText)
                .contains(app.getString(R.string.evaluate_title_thoughts).toLowerCase()));
        assertEquals(html(R.string.info_message_pattern_criteria_disabled), dialogMessage());

        // The charts follow: no thoughts chart, the feelings chart stays.
        ActivityController<ChartsActivity> chartsScreen = Robolectric.buildActivity(ChartsActivity.class).setup();
        ChartsActivity charts = chartsScreen.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the charts are added after 100 ms
        boolean thoughts = false, feelings = false;
        // Looks through every fragment of the charts screen: the thoughts chart must be gone while
        // the feelings chart remains.
        for (Fragment f : charts.getSupportFragmentManager().getFragments()) {
            thoughts |= f instanceof ThoughtsChartFragment;
            feelings |= f instanceof FeelingsChart;
        }
        assertFalse(thoughts);
        assertTrue(feelings);
        chartsScreen.pause().stop().destroy(); // the chart list is static: leave the screen as a user does
    }

    // ---- job 23: intervals ----

    @Test
    public void etIntervalIsSavedAndTheAlarmFollowsWhenLeaving() {
        // Every hour of every day is allowed, so the weekly window cannot push the next alarm
        // outside the interval being checked.
        for (boolean[] day : AppSettings.allowedHours) Arrays.fill(day, true);
        AppSettings.saveCells(app, AppSettings.allowedHours);
        ActivityController<SettingsActivity> controller = startScreen();
        SettingsActivity activity = controller.get();
        click(activity, R.id.frSetIntervalFragmentEt, R.id.tvSetIntervalMinimumPlus1); // 300 -> 600
        click(activity, R.id.frSetIntervalFragmentEt, R.id.tvSetIntervalMaximumPlus1); // 600 -> 900
        // The range is shown as hh:mm:ss, 600 s as 00:10:00 and 900 s as 00:15:00.
        assertEquals("00:10:00 - 00:15:00", text(activity, R.id.frSetIntervalFragmentEt, R.id.tvSetIntervalValuesMinToMax1));
        AppSettings.etMinSeconds = 0;
        AppSettings.etMaxSeconds = 0;
        AppSettings.load(app);
        assertEquals(600, AppSettings.etMinSeconds);
        assertEquals(900, AppSettings.etMaxSeconds);

        // The time is read just before leaving. Pausing and stopping Settings arms the alarm,
        // whose delay must lie between min and max, 600000 to 900000 ms, with 1000 ms slack for
        // the time spent in between.
        long before = DateUtils.currentTimeMillis();
        controller.pause().stop();
        long delay = nextAlarm() - before;
        assertTrue("delay " + delay, delay >= 600_000 && delay < 900_000 + 1000);
    }

    @Test
    public void draggingMaxBelowMinPullsMinDownAndMinusStopsAtTheLimit() {
        // The method is set before start, so the gig layout with its stop-duration fragment is
        // inflated.
        AppSettings.setMethod(app, "gig");
        SettingsActivity activity = start();
        // GIG stop duration (mode 2): 30..60 s, step 5, at least 15.
        SeekBar max = fragmentView(activity, R.id.frSetIntervalFragmentStopGig).findViewById(R.id.sbSetIntervalMaximum1);
        max.setProgress(22);
        // setProgress alone does not reach the drag-end handler, so onStopTrackingTouch is called
        // by hand. The maximum drops to 20 s, below the minimum, and the minimum follows it down.
        shadowOf(max).getOnSeekBarChangeListener().onStopTrackingTouch(max);
        assertEquals(20, AppSettings.gigDurationMin);
        assertEquals(20, AppSettings.gigDurationMax);
        // The first minus takes 20 to 15 by the step of 5; the next two stay at the 15 s floor,
        // with min kept equal to max.
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.frSetIntervalFragmentStopGig, R.id.tvSetIntervalMaximumMinus1);
        }
        assertEquals(15, AppSettings.gigDurationMin);
        assertEquals(15, AppSettings.gigDurationMax);
        // GIG time between stops (mode 1): 1800..3600 s, step 300; min above max pushes max up.
        for (int i = 0; i < 7; i++) {
            click(activity, R.id.frSetIntervalFragmentGig, R.id.tvSetIntervalMinimumPlus1);
        }
        assertEquals(3900, AppSettings.gigBetweenMin);
        assertEquals(3900, AppSettings.gigBetweenMax);
        AppSettings.gigBetweenMax = 0;
        AppSettings.gigDurationMin = 0;
        AppSettings.load(app);
        assertEquals(3900, AppSettings.gigBetweenMax);
        assertEquals(15, AppSettings.gigDurationMin);
    }

    // ---- job 24: weekly window ----

    @Test
    public void weeklyWindowByTapRangeAndClearAllAndTheNextAlarmFallsInside() {
        ActivityController<SettingsActivity> controller = startScreen();
        SettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the grid is built after 200 ms
        // Start from an empty grid: Clear all, No keeps it, Yes clears it.
        click(activity, R.id.frSetETWFragment, R.id.btSetETWClearAll1);
        assertEquals(app.getString(R.string.settings_clear_all_etw),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppSettings.isEtwEnabled());
        click(activity, R.id.frSetETWFragment, R.id.btSetETWClearAll1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppSettings.isEtwEnabled());

        // Tap Monday 8:00 on and off again.
        cell(activity, 0, 8).performClick();
        assertTrue(AppSettings.allowedHours[0][8]);
        cell(activity, 0, 8).performClick();
        assertFalse(AppSettings.allowedHours[0][8]);

        // Range: Tuesday 10:00 to Wednesday 11:00.
        click(activity, R.id.frSetETWFragment, R.id.btSetETWGroupSet1);
        cell(activity, 1, 10).performClick();
        cell(activity, 2, 11).performClick();
        // Advances the clock 150 ms so delayed tasks from the taps run before range mode is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        click(activity, R.id.frSetETWFragment, R.id.btSetETWSelectionCancel1);
        int on = 0;
        for (boolean[] day : AppSettings.allowedHours) for (boolean hour : day) if (hour) on++;
        // Exactly the 2 by 2 block is on; the Monday cell was turned back off.
        assertEquals(4, on);
        assertTrue(AppSettings.allowedHours[1][10] && AppSettings.allowedHours[1][11]
                && AppSettings.allowedHours[2][10] && AppSettings.allowedHours[2][11]);
        // Loading into an empty grid shows the range was stored and the Monday tap was not.
        AppSettings.allowedHours = new boolean[7][24];
        AppSettings.load(app);
        assertTrue(AppSettings.allowedHours[2][11]);
        assertFalse(AppSettings.allowedHours[0][8]);

        // Leaving Settings arms the alarm inside the window.
        controller.pause().stop();
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(nextAlarm());
        int day = alarm.get(Calendar.DAY_OF_WEEK), hour = alarm.get(Calendar.HOUR_OF_DAY);
        assertTrue((day == Calendar.TUESDAY || day == Calendar.WEDNESDAY) && (hour == 10 || hour == 11));
    }

    private static View cell(SettingsActivity activity, int day, int hour) {
        // The scroll view holds one table. Row 0 is skipped, so day d sits in row d + 1, and
        // within a row the hour is the child index.
        ViewGroup scroll = fragmentView(activity, R.id.frSetETWFragment).findViewById(R.id.svSetETWTable1);
        ViewGroup table = (ViewGroup) scroll.getChildAt(0);
        return ((ViewGroup) table.getChildAt(day + 1)).getChildAt(hour);
    }

    // ---- jobs 25, 26: sound ----

    private static Spinner soundSpinner(SettingsActivity activity) {
        return fragmentView(activity, R.id.frSetSoundFragmentEt).findViewById(R.id.spSetSoundSpinner1);
    }

    private static void select(Spinner spinner, int position) {
        // With the real-selection property from setUp, the choice takes effect on the next layout;
        // idle runs it so the fragment's listener fires.
        spinner.setSelection(position);
        idle();
    }

    @Test
    public void aBundledSoundIsSavedAndPlayed() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives every source a 1000 ms duration and no preparation delay, so the shadow player
        // accepts any source the screen sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps each created player's shadow so the test can read which source it was given.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // An asset reaches the player as a descriptor into the package; name it by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The gong's offset inside the package is read first to build the descriptor name the
        // transform will produce.
        long gongOffset = app.getAssets().openFd("sounds/et_gong.wav").getStartOffset();
        SettingsActivity activity = start();
        assertEquals(0, soundSpinner(activity).getSelectedItemPosition());

        select(soundSpinner(activity), 1); // Gong
        // Position 1 stores the asset path itself, not a copy.
        assertEquals("sounds/et_gong.wav", AppSettings.soundEtHereAndNow);
        AppSettings.soundEtHereAndNow = "";
        AppSettings.load(app);
        assertEquals("sounds/et_gong.wav", AppSettings.soundEtHereAndNow);

        click(activity, R.id.frSetSoundFragmentEt, R.id.btSetSoundPlay1);
        // The first player must hold the gong asset's descriptor, showing Play opens the asset
        // from the package.
        assertEquals(DataSource.toDataSource("asset@" + gongOffset), players.get(0).getDataSource());
    }

    @Test
    public void choosingAFileAsksForStorageThenOpensThePicker() {
        SettingsActivity activity = start();
        select(soundSpinner(activity), 2); // Choose a file...
        // Choosing a file first asks at runtime for external storage, with request code 50.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(50, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The permission result is delivered by hand. A denial shows the explanation dialog and
        // sets the spinner back to position 0.
        activity.onRequestPermissionsResult(50, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(html(R.string.check_permission_writestorage_picture), dialogMessage());
        assertEquals(0, soundSpinner(activity).getSelectedItemPosition());

        select(soundSpinner(activity), 2);
        // Once the permission is granted, the file picker opens for a result, with request code
        // 100, limited to .mp3 through its EXTENSIONS extra.
        activity.onRequestPermissionsResult(50, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NNFFilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(100, picker.requestCode);
        assertEquals(".mp3", picker.intent.getStringExtra("nononsense.intent.EXTENSIONS"));
    }

    @Test
    public void aPickedFileTooLongOrOfUnknownLengthIsRefusedAndTheChosenFileStays() throws Exception {
        // Storage is granted beforehand, so choosing a file goes straight to the picker.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<SettingsActivity> screen = startScreen();
        SettingsActivity activity = screen.get();
        // A 3000 ms file is accepted and copied into the app's files as hereandnow.mp3, which
        // becomes the sound.
        pick(screen, mp3("short.mp3", "3000"));
        assertEquals("hereandnow.mp3", AppSettings.soundEtHereAndNow);
        assertTrue(new File(app.getFilesDir(), "hereandnow.mp3").exists());

        // A 10001 ms file is refused as too long, and a file whose length cannot be read gets its
        // own error; neither replaces hereandnow.mp3.
        pick(screen, mp3("long.mp3", "10001"));
        assertEquals(html(R.string.warning_message_sound_file_too_long), dialogMessage());
        pick(screen, mp3("unknown.mp3", null));
        assertEquals(html(R.string.warning_message_sound_file_get_long_error), dialogMessage());

        // Back on Settings the picker does not reopen by itself, and the chosen file stays and plays.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, soundSpinner(activity).getSelectedItemPosition());
        assertEquals("hereandnow.mp3", AppSettings.soundEtHereAndNow);
        click(activity, R.id.frSetSoundFragmentEt, R.id.btSetSoundPlay1);
        // The logger records each played source, so the log shows that the stored file is the one
        // played.
        assertTrue(Logger.readLog(app).contains("Source:hereandnow.mp3"));
    }

    /** A file of the given length in ms under external storage; null: a length that cannot be read. */
    private File mp3(String name, String duration) throws Exception {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), name);
        // The bytes are arbitrary; what counts is the duration metadata registered for the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        if (duration != null) {
            // The metadata is keyed by the same data source the screen builds from the file path,
            // so MediaMetadataRetriever returns this duration. With null, nothing is registered
            // and the length cannot be read.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(file.getPath())),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        }
        return file;
    }

    /** "Choose a file…", then the picker hands the file back. */
    private static void pick(ActivityController<SettingsActivity> screen, File file) {
        // Each pick goes through the spinner again, so a fresh picker intent is taken every time.
        select(soundSpinner(screen.get()), 2);
        ShadowActivity.IntentForResult picker = shadowOf(screen.get()).getNextStartedActivityForResult();
        comeBack(screen, picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Settings gets a result as on a device: paused and stopped behind the other screen, the result, then onResume. */
    private static void comeBack(ActivityController<SettingsActivity> screen, Intent started, int resultCode, Intent data) {
        screen.pause().stop();
        shadowOf(screen.get()).receiveResult(started, resultCode, data);
        screen.restart().resume();
        idle();
    }

    @Test
    public void aRecordedSoundIsSetAndSetWithNothingRecordedWarnsAndCancelKeepsIt() {
        // Microphone permission is granted beforehand, so Record goes straight to the recorder.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<SettingsActivity> screen = startScreen();
        SettingsActivity settings = screen.get();
        select(soundSpinner(settings), 3); // Record...
        ShadowActivity.IntentForResult record = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SignalRecordActivity.class.getName(), record.intent.getComponent().getClassName());
        assertEquals(200, record.requestCode);
        // The recorder is started for result with request code 200 and sound_type 0 from the et
        // sound fragment.
        assertEquals(0, record.intent.getIntExtra("sound_type", -1));

        // The recorder is built from the very intent Settings started, so it sees the same extras.
        SignalRecordActivity recorder = Robolectric.buildActivity(SignalRecordActivity.class, record.intent).setup().get();
        // Set with nothing recorded only warns and leaves the recorder open.
        recorder.findViewById(R.id.btRecordSignalSet1).performClick();
        idle();
        assertEquals(html(R.string.signalrecordactivity_rec_file_doesnotexists), dialogMessage());
        assertFalse(recorder.isFinishing());

        // Record then Stop leaves a file, so Set now returns RESULT_OK.
        recorder.findViewById(R.id.fabRecordSignalRecord).performClick();
        recorder.findViewById(R.id.fabRecordSignalStop).performClick();
        recorder.findViewById(R.id.btRecordSignalSet1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // Handing the recorder's result back makes Settings store the recording as
        // rec_hereandnow.3gp in the app's files.
        comeBack(screen, record.intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        assertEquals("rec_hereandnow.3gp", AppSettings.soundEtHereAndNow);
        assertTrue(new File(app.getFilesDir(), "rec_hereandnow.3gp").exists());

        // "Record..." again, and Cancel while recording: the recording ends with the screen (its
        // timer stands still), back on Settings with the earlier recording.
        select(soundSpinner(settings), 3);
        record = shadowOf(settings).getNextStartedActivityForResult();
        ActivityController<SignalRecordActivity> recording = Robolectric.buildActivity(SignalRecordActivity.class, record.intent).setup();
        recorder = recording.get();
        recorder.findViewById(R.id.fabRecordSignalRecord).performClick();
        recorder.findViewById(R.id.btRecordSignalCancel1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        // Once the recorder is destroyed its timer must be stopped: a further second of clock
        // leaves the text unchanged.
        recording.pause().stop().destroy();
        TextView timer = recorder.findViewById(R.id.tvRecordSignalTimer);
        String timeAtCancel = timer.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(timeAtCancel, timer.getText().toString());
        // A cancelled result keeps the spinner on Record and the earlier recording as the sound.
        comeBack(screen, record.intent, Activity.RESULT_CANCELED, shadowOf(recorder).getResultIntent());

        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        assertEquals(3, soundSpinner(settings).getSelectedItemPosition());
        assertEquals("rec_hereandnow.3gp", AppSettings.soundEtHereAndNow);
        click(settings, R.id.frSetSoundFragmentEt, R.id.btSetSoundPlay1);
        assertTrue(Logger.readLog(app).contains("Source:rec_hereandnow.3gp"));
    }

    // ---- job 27: volume ----

    @Test
    public void volumeStepsByTenStaysAtTenAndSetsThePlayVolume() throws Exception {
        // A one-byte hereandnow.mp3 is written and set as the sound; the media info below lets the
        // player open it.
        Files.write(new File(app.getFilesDir(), "hereandnow.mp3").toPath(), new byte[]{1});
        AppSettings.setSoundEtHereAndNow(app, "hereandnow.mp3");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SettingsActivity activity = start();
        click(activity, R.id.frSetVolumeFragment, R.id.tvSetVolumeMinus1); // 80 -> 70
        click(activity, R.id.frSetVolumeFragment, R.id.tvSetVolumeMinus1); // -> 60
        click(activity, R.id.frSetSoundFragmentEt, R.id.btSetSoundPlay1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Play sets the music stream to the percentage of its maximum with integer division: with
        // a maximum of 15, 60 * 15 / 100 gives 9.
        assertEquals(60 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        for (int i = 0; i < 6; i++) { // 60 -> 10, the last click stays at 10
            click(activity, R.id.frSetVolumeFragment, R.id.tvSetVolumeMinus1);
        }
        click(activity, R.id.frSetVolumeFragment, R.id.tvSetVolumePlusHeadset1); // 50 -> 60
        // The value view shows only the loudspeaker setting, now at its floor of 10%.
        assertEquals(app.getString(R.string.settings_volume_loudspeaker) + " 10%",
                text(activity, R.id.frSetVolumeFragment, R.id.tvSetVolumeValue1));
        AppSettings.loudspeakerVolume = 0;
        AppSettings.headsetVolume = 0;
        AppSettings.load(app);
        assertEquals(10, AppSettings.loudspeakerVolume);
        assertEquals(60, AppSettings.headsetVolume);
    }

    // ---- jobs 28, 29: preferences ----

    private static ListView prefsList(SettingsActivity activity) {
        // The preferences use the framework PreferenceFragment, so it is found through
        // getFragmentManager rather than the support manager used for the other fragments.
        PreferenceFragment prefs = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.frPrefsFragment);
        return prefs.getView().findViewById(android.R.id.list);
    }

    /** Taps a row of the preference list: 1 language, 2 style, 3 colour, 5 notification, 6 recommendation. */
    private static void tapPreference(SettingsActivity activity, int row) {
        // performItemClick on the preference list runs that row's own click handling.
        prefsList(activity).performItemClick(null, row, row);
        idle();
    }

    @Test
    public void languageRestartsSettingsInIt() {
        SettingsActivity activity = start();
        // recreateRequested is static; clearing it first means a later true was set by this
        // language change.
        MainActivity.recreateRequested = false;
        tapPreference(activity, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Slovencina
        idle();

        assertEquals("SK", AppSettings.language);
        AppSettings.language = "XX";
        AppSettings.load(app);
        assertEquals("SK", AppSettings.language);
        assertTrue(MainActivity.recreateRequested);
        assertTrue(activity.isFinishing());
        // Settings restarted from the captured intent runs with Slovak resources.
        SettingsActivity restarted = start(shadowOf(activity).getNextStartedActivity());
        assertEquals("sk", restarted.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void styleRestartsSettingsInIt() {
        SettingsActivity activity = start();
        tapPreference(activity, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Dark
        idle();

        assertEquals("dark", AppSettings.theme);
        AppSettings.theme = "light";
        AppSettings.load(app);
        assertEquals("dark", AppSettings.theme);
        // themeId follows the choice: the dark style in blue-gray.
        assertEquals(R.style.AppTheme_Dark_BlueGray, AppSettings.themeId);
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void colourFromTheColourDialogRestartsSettingsInIt() {
        SettingsActivity activity = start();
        tapPreference(activity, 3);
        // The colour row opens ColorDialogActivity rather than a list dialog.
        Intent colourIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ColorDialogActivity.class.getName(), colourIntent.getComponent().getClassName());

        ColorDialogActivity colours = Robolectric.buildActivity(ColorDialogActivity.class, colourIntent).setup().get();
        // Tapping teal stores TEAL and switches themeId. It closes the colour screen and finishes
        // Settings for a restart.
        colours.findViewById(R.id.fabColorDialogTeal1).performClick();
        idle();

        assertEquals("TEAL", AppSettings.colour);
        AppSettings.colour = "BLUEGRAY";
        AppSettings.load(app);
        assertEquals("TEAL", AppSettings.colour);
        assertEquals(R.style.AppTheme_Light_Teal, AppSettings.themeId);
        assertTrue(colours.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationAndRecommendationSwitchOff() {
        SettingsActivity activity = start();
        // Each tap flips a switch that starts on, so both end off and stay off after a reload.
        tapPreference(activity, 5);
        tapPreference(activity, 6);
        assertFalse(AppSettings.showNotifications);
        assertFalse(AppSettings.showRecommendation);
        AppSettings.showNotifications = true;
        AppSettings.showRecommendation = true;
        AppSettings.load(app);
        assertFalse(AppSettings.showNotifications);
        assertFalse(AppSettings.showRecommendation);
    }

    // ---- job 30: battery optimisation ----

    @Test
    public void leavingAsksOnceAboutBatteryOptimisation() {
        SettingsActivity activity = start();
        // The first back press is held: Settings stays open and asks about battery optimisation.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(html(R.string.settings_disable_battery_optimisation_dialog_message), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Continue
        Intent system = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, system.getAction());
        // The system request names this package through a package: URI.
        assertEquals(Uri.parse("package:" + app.getPackageName()), system.getData());
        assertFalse(activity.isFinishing());
        // The question is not repeated on the same screen: the second back press finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        SettingsActivity other = start();
        ShadowDialog.reset();
        // A new screen asks again; Cancel starts nothing and leaves Settings open.
        other.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // Cancel
        assertNull(shadowOf(other).getNextStartedActivity());
        assertFalse(other.isFinishing());

        // Once exempt, back closes at once.
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The PowerManager shadow reports the package as exempt, so no question is shown and back
        // finishes at once.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        SettingsActivity exempt = start();
        ShadowDialog.reset();
        exempt.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(exempt.isFinishing());
    }
}
