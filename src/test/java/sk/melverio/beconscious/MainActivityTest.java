/*
 * Robolectric tests that start the dashboard through the manifest's launcher intent on a reset
 * app. Each test first seeds evaluation rows or preferences, then checks counters, switch state,
 * chart entries, started intents and shown dialogs. setUp clears shared static state and makes
 * AsyncTask background work run inline, so start() only has to idle the main looper for the posted
 * database results to reach the views. Start-up dialogs are decided while the activity starts.
 * Tests that expect no popup must therefore call startupDialogsSeen before start().
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionMenu;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** The dashboard (MainActivity) as the launcher starts it: start-up, counters, drawer, icons, help menu, DND. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One hour in milliseconds; seeded signals are placed at multiples of it before the current
     * time.
     */
    private static final long HOUR = 3600000L;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs first, so each test seeds its own rows and preferences on top of the reset state.
        FreshApp.reset(app);
        // The listener is static, so one set by an earlier test in the same JVM would otherwise
        // still be registered.
        NotificationReceiver.setListener(null);
        // A static flag keeps its value across tests in one JVM, so it is cleared before every
        // start.
        MainActivity.recreateRequested = false;
        // The timeline's AsyncTask runs at once, its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the launcher activity of the manifest, then lets the posted database reads run. */
    private MainActivity start() {
        // Taking the intent from the package manager, not building it, lets the next assertion
        // prove that MainActivity is the manifest's launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives create, start, post-create, resume and visible; idle(200) then runs what
        // those steps posted, such as the timeline result.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle(200);
        return activity;
    }

    /**
     * idleFor advances the paused main looper's clock by millis and runs every task due by then,
     * so delayed posts such as start-up dialogs appear only after a long enough wait.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Marks the privacy policy and this version's news as shown, as after a first start. */
    private void startupDialogsSeen() throws Exception {
        // The version is cut to its first four characters, so "1.23.4" is stored as "1.23" and
        // "1.2" stays as it is; the no-dialog assertions rely on this form.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("pp_displayed", true)
                .putString("news_version", version.length() > 4 ? version.substring(0, 4) : version)
                .commit();
    }

    /**
     * Only the time and the evaluated and manual flags vary between rows; every other argument is
     * the same fixed value for each inserted row.
     */
    private void insertEt(long timestamp, boolean evaluated, boolean manuallyAdded) {
        // Each insert opens its own helper and closes the database, so the row is written before
        // the activity reads it.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        DatabaseHelper.insertEvaluation(db, timestamp, evaluated, false, -99, -99, -99, -99, -99, -99,
                1, 1, 1, "", 1, manuallyAdded);
        db.close();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String html(Context c, int id) {
        // Html.fromHtml drops markup, so the expected string matches the plain text a TextView
        // shows.
        return Html.fromHtml(c.getString(id)).toString();
    }

    /** Every text of a view tree, joined by new lines. */
    static String texts(View view) {
        // Depth-first walk: a view's own text comes before its children's, children in index
        // order, and a group with no text views yields an empty string.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static String latestDialogTexts() {
        // Fails when no dialog was created or the latest one is no longer showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        return texts(dialog.findViewById(android.R.id.content));
    }

    private static void assertNoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message carries the dialog's texts, so a report shows which popup appeared.
        if (dialog != null) throw new AssertionError("unexpected dialog: " + texts(dialog.findViewById(android.R.id.content)));
    }

    private static Intent nextStarted(MainActivity activity) {
        // getNextStartedActivity takes the intent out of the shadow's queue, so calling this once
        // after each click checks the intents in click order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    @Test
    public void dashboardCountsTheSignalsOfTheDatabase() throws Exception {
        long now = DateUtils.currentTimeMillis();
        // Three rows: evaluated, not evaluated, and not evaluated but manually added, so the
        // totals are 3 in all, 2 not evaluated and 1 manual.
        insertEt(now - 3 * HOUR, true, false);
        insertEt(now - 2 * HOUR, false, false);
        insertEt(now - 5 * HOUR, false, true);
        startupDialogsSeen();

        MainActivity activity = start();

        // All three rows are counted whatever their flags; the not-evaluated count takes the rows
        // at -2 h and -5 h.
        assertEquals("3", text(activity, R.id.tvMainActivityAllSignals1));
        assertEquals("2", text(activity, R.id.tvMainActivityNonEvaluated1));
        assertEquals("1", text(activity, R.id.tvMainActivityManuallyAdded1));
        // the newest row by id, not by time
        assertEquals(DateUtils.formatDateTime(now - 5 * HOUR), text(activity, R.id.tvMainActivityLastSignalDateTime1));
        assertEquals(app.getString(R.string.name_of_et_method), text(activity, R.id.tvMainActivityNameOfMethod1));
        assertEquals(app.getString(R.string.name_of_et), text(activity, R.id.tvMainActivityNameOfAuthor1));
        assertEquals(app.getString(R.string.name_of_status_active), text(activity, R.id.tvMainActivityStatus1));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.swMainActivityEnabled1)).isChecked());
        // a weekly window is set and the dialogs were seen: nothing pops up
        idle(1500);
        assertNoDialog();
    }

    @Test
    public void gigReadsItsOwnTableAndShowsDashesWhenEmpty() {
        // With the method preference on "gig" the dashboard reads another table, so the ET row
        // inserted next must not show up in any counter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("method", "gig").commit();
        insertEt(DateUtils.currentTimeMillis(), false, false);

        MainActivity activity = start();

        // With no row in that table, the last signal time is "---" and both counters are 0.
        assertEquals("---", text(activity, R.id.tvMainActivityLastSignalDateTime1));
        assertEquals("0", text(activity, R.id.tvMainActivityAllSignals1));
        assertEquals("0", text(activity, R.id.tvMainActivityNonEvaluated1));
        assertEquals(app.getString(R.string.name_of_gig_method), text(activity, R.id.tvMainActivityNameOfMethod1));
        assertEquals(app.getString(R.string.name_of_gig), text(activity, R.id.tvMainActivityNameOfAuthor1));
    }

    @Test
    public void styleColourAndLanguageApplyBeforeTheLayout() {
        // The preferences are written before start(), so they are in effect when the activity
        // builds its layout.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("app_style", "dark").putString("colour", "TEAL").putString("app_language", "SK").commit();

        MainActivity activity = start();

        // The expected colour is resolved from the dark teal theme itself and compared with the
        // toolbar's background colour.
        Resources.Theme darkTeal = app.getResources().newTheme();
        darkTeal.applyStyle(R.style.AppTheme_Dark_Teal, true);
        TypedValue primaryDark = new TypedValue();
        darkTeal.resolveAttribute(R.attr.colorPrimaryDark, primaryDark, true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(primaryDark.data, ((ColorDrawable) toolbar.getBackground()).getColor());
        // The "SK" preference must end up as the lowercase language code in the activity's
        // configuration.
        assertEquals("sk", activity.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void privacyPolicyFirstThenNewsOncePerVersion() throws Exception {
        // startupDialogsSeen is not called, so the first-run dialogs appear; the wait lets the
        // delayed privacy dialog show.
        start();
        idle(500);
        String shown = latestDialogTexts();
        assertTrue(shown, shown.contains(app.getString(R.string.privacy_policy_title)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        shown = latestDialogTexts();
        assertTrue(shown, shown.contains(app.getString(R.string.news_title)));
        assertTrue(shown, shown.contains(html(app, R.string.news_history)));

        // the next start of the same version shows neither
        ShadowDialog.reset();
        // The preferences written by the first run persist, so the second start must see both
        // dialogs as shown.
        start();
        idle(1500);
        assertNoDialog();
    }

    @Test
    public void switchShowsRemindersOffAndTurnsThemOn() throws Exception {
        // Reminders are saved as off before start, so the switch must come up unchecked with the
        // disabled status.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("action_enabled", false).commit();
        startupDialogsSeen();
        MainActivity activity = start();
        SwitchCompat enabled = activity.findViewById(R.id.swMainActivityEnabled1);
        assertFalse(enabled.isChecked());
        assertEquals(app.getString(R.string.name_of_status_disabled), text(activity, R.id.tvMainActivityStatus1));

        // One click is checked for three effects: the status text, the saved preference and the
        // scheduled alarm.
        enabled.performClick();

        assertEquals(app.getString(R.string.name_of_status_active), text(activity, R.id.tvMainActivityStatus1));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("action_enabled", false));
        assertTrue(NotificationAlarm.isAlarmSet(app));
    }

    @Test
    public void timelineShowsTheSignalsOfTheLastSevenDaysByHour() throws Exception {
        long now = DateUtils.currentTimeMillis();
        // Rows at 1.5 h and 29.5 h ago fall inside the last seven days; the one eight days back
        // must not count.
        insertEt(now - 3 * HOUR / 2, false, false);
        insertEt(now - 59 * HOUR / 2, true, true);
        insertEt(now - 8 * 24 * HOUR, true, false);
        startupDialogsSeen();

        MainActivity activity = start();

        IBarDataSet bars = ((BarChart) activity.findViewById(R.id.sbchSignalsTimelineFragment)).getData().getDataSetByIndex(0);
        // 169 is 7 × 24 + 1 entries.
        assertEquals(169, bars.getEntryCount());
        float total = 0;
        for (int i = 0; i < bars.getEntryCount(); i++) total += bars.getEntryForIndex(i).getY();
        // The sum over all entries and stacks is 2, because the eight-day-old row is left out.
        assertEquals(2f, total, 0f);
        // stacks: evaluated, not evaluated, manually added
        BarEntry hourAndHalfAgo = bars.getEntryForIndex(166);
        assertEquals(1f, hourAndHalfAgo.getYVals()[1], 0f);
        BarEntry dayAndFiveHoursAgo = bars.getEntryForIndex(138);
        assertEquals(1f, dayAndFiveHoursAgo.getYVals()[2], 0f);
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLinks() throws Exception {
        startupDialogsSeen();
        MainActivity activity = start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each row gives the menu id, the expected screen and the expected lov_type extra; 0 also
        // matches a missing extra, because getIntExtra falls back to 0.
        Object[][] screens = {
                {R.id.nav_signal_list, SignalListActivity.class, 0},
                {R.id.nav_signal_chart, ChartsActivity.class, 0},
                {R.id.nav_list_of_patterns, PatternListActivity.class, 0},
                {R.id.nav_list_of_feelings, LOVActivity.class, 1},
                {R.id.nav_list_of_thoughts, LOVActivity.class, 2},
                {R.id.nav_list_of_currentactivities, LOVActivity.class, 3},
                {R.id.nav_list_of_stimuli, LOVActivity.class, 4},
                {R.id.nav_settings, SettingsActivity.class, 0},
                {R.id.nav_backup, BackupActivity.class, 0},
                {R.id.nav_logview, LogViewerActivity.class, 0},
                {R.id.nav_mail, SendMailToDeveloperActivity.class, 0},
                {R.id.nav_about, AboutActivity.class, 0},
        };
        for (Object[] screen : screens) {
            // performIdentifierAction returns true only when the item was handled.
            assertTrue(menu.performIdentifierAction((Integer) screen[0], 0));
            Intent intent = nextStarted(activity);
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
            assertEquals(screen[2], intent.getIntExtra("lov_type", 0));
        }

        menu.performIdentifierAction(R.id.nav_web, 0);
        Intent web = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the action and the "/en/" ending of the address are checked.
        assertTrue(web.getDataString(), web.getDataString().endsWith("/en/"));

        menu.performIdentifierAction(R.id.nav_recomend, 0);
        // Recommend starts a chooser wrapping a SEND intent whose text ends with the app's store
        // id.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));

        menu.performIdentifierAction(R.id.nav_rate, 0);
        // Robolectric records started intents without resolving them by default, so the market URI
        // is what rate starts here.
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted(activity).getDataString());
    }

    @Test
    public void rateOpensTheStorePageInTheBrowserWithoutAStoreApp() throws Exception {
        startupDialogsSeen();
        MainActivity activity = start();
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Only the web store address gets a resolving activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, startActivity throws for an intent nothing resolves, so the
        // market intent fails and the activity has to fall back to the browser address.
        shadowOf(app).checkActivities(true);

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rate, 0);

        assertEquals(web.getData(), nextStarted(activity).getData());
    }

    @Test
    public void dashboardIconsOpenTheirScreens() throws Exception {
        startupDialogsSeen();
        MainActivity activity = start();
        // icons and screens are parallel arrays: the icon at index i must open the screen at index
        // i.
        int[] icons = {R.id.ivMainActivitySignalList1, R.id.ivMainActivitySignalChart1,
                R.id.ivMainActivityLastSignalEvaluate1, R.id.ivMainActivityPatternList1, R.id.fabMainActivitySettings1};
        Class<?>[] screens = {SignalListActivity.class, ChartsActivity.class, SignalEvaluationActivity.class,
                PatternListActivity.class, SettingsActivity.class};
        for (int i = 0; i < icons.length; i++) {
            assertTrue(activity.findViewById(icons[i]).performClick());
            assertEquals(screens[i].getName(), nextStarted(activity).getComponent().getClassName());
        }
    }

    @Test
    public void helpMenuShowsItsDialogsAndTheVideo() throws Exception {
        startupDialogsSeen();
        MainActivity activity = start();
        FloatingActionMenu help = activity.findViewById(R.id.fabMainActivityHelpMenu1);
        // Each row holds the help button's id, its dialog title and its dialog body.
        int[][] dialogs = {
                {R.id.fabMainActivityHelpPurpose1, R.string.infotext_title_purpose, R.string.infotext_purpose},
                {R.id.fabMainActivityHelpET1, R.string.infotext_title_et, R.string.infotext_et},
                {R.id.fabMainActivityHelpGIG1, R.string.infotext_title_gig, R.string.infotext_gig_warning},
                {R.id.fabMainActivityHelpSources1, R.string.infotext_title_sources, R.string.infotext_sources},
        };
        for (int[] item : dialogs) {
            // open(false) opens the menu without animation; the wait lets it settle before the
            // item is clicked.
            help.open(false);
            idle(500);
            assertTrue(help.isOpened());
            activity.findViewById(item[0]).performClick();
            idle(500);
            // Picking an item must close the menu as well as show its dialog.
            assertFalse(help.isOpened());
            String shown = latestDialogTexts();
            assertTrue(shown, shown.contains(html(app, item[1])));
            assertTrue(shown, shown.contains(html(app, item[2])));
            // Dismissing keeps the next pass from reading this dialog again.
            ShadowDialog.getLatestDialog().dismiss();
        }

        help.open(false);
        activity.findViewById(R.id.fabMainActivityHelpInstruction1).performClick();
        // The instruction item shows a dialog; the intro item below starts a view intent for a
        // video instead.
        String howTo = latestDialogTexts();
        assertTrue(howTo, howTo.contains(app.getString(R.string.label_howto_title)));
        assertTrue(howTo, howTo.contains(app.getString(R.string.label_howto_text)));

        help.open(false);
        activity.findViewById(R.id.fabMainActivityHelpInro1).performClick();
        Intent video = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://youtu.be/EsCPKCrRCzM", video.getDataString());
    }

    @Test
    public void dndIconShowsWhileSilentAndRemindersOn() throws Exception {
        startupDialogsSeen();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MainActivity activity = start();
        View dnd = activity.findViewById(R.id.ivMainActivityDNDIcon);
        assertEquals(View.VISIBLE, dnd.getVisibility());

        dnd.performClick();
        String shown = latestDialogTexts();
        assertTrue(shown, shown.contains(app.getString(R.string.activity_main_dnd_dialog_title)));
        ShadowDialog.getLatestDialog().dismiss();

        // reminders off: the next poll hides it
        activity.findViewById(R.id.swMainActivityEnabled1).performClick();
        // The wait lets the activity's next check run after the switch turned reminders off.
        idle(1000);
        assertEquals(View.GONE, dnd.getVisibility());
    }

    @Test
    public void emptyWeeklyWindowWarnsOnTheDashboard() throws Exception {
        // A 7 × 24 grid with every cell false enables no hour on any day.
        AppSettings.saveCells(app, new boolean[7][24]);
        startupDialogsSeen();

        start();
        // The warning appears after start, so the test waits before reading the latest dialog.
        idle(1000);

        String shown = latestDialogTexts();
        assertTrue(shown, shown.contains(html(app, R.string.warning_message_no_etw_enabled)));
    }
}
