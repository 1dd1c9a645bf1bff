/*
 * Robolectric tests of the pattern screens: the list, the add and edit form, the detail with its
 * charts and notes, the finder, and the recommendation popup. Patterns and signals are written
 * straight into the database by the helpers before any activity is built. Most screens are then
 * built from the intent the previous screen started, so each hop between screens is checked along
 * the way. AsyncTask background work runs inline, but its results reach the views only through the
 * main looper, so tests call idle() after setup(). Rows are read only after the RecyclerView is
 * measured and laid out, and swipes and taps are replayed as MotionEvents.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Calendar;

/**
 * Jobs 17-20 and the recommendation popup of job 10: the pattern list, adding and editing a
 * pattern, its detail, finding patterns in the signals.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternsTest {

    /**
     * The application context shared by every helper that opens the database or reads strings.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs first, so the patterns and signals each test adds are the only ones present.
        FreshApp.reset(app);
        // The finder and the detail charts load in AsyncTasks: run their background part at once;
        // the results still come back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // Dashboard icon and drawer open the list; rows by name with their texts; a row opens
    // the detail; menu "remove one" only explains how.
    @Test
    public void listShowsPatternsByNameAndRowOpensDetail() {
        addPattern("Jealousy", 19, 5, 11, "");
        // Stimulus 12, thought 20 and feeling 7 are the list ids the assertions below show as "the
        // look at an old person", "death" and "fear".
        long fearId = addPattern("Fear of death", 12, 20, 7, "Breathe and look again.");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivMainActivityPatternList1).performClick();
        // The icon's intent is kept and later used to build the list, so the list starts just as
        // that icon would start it.
        Intent fromIcon = shadowOf(main).getNextStartedActivity();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The drawer path is taken by calling the listener directly with the menu item.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_list_of_patterns));
        assertEquals(PatternListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        PatternListActivity list = Robolectric.buildActivity(PatternListActivity.class, fromIcon).setup().get();
        idle();
        // Rows are ordered by name, so "Fear of death" comes before "Jealousy" even though it was
        // inserted second.
        assertEquals("Patterns: 2", subtitle(list));
        RecyclerView rv = list.findViewById(R.id.rvPatternListRecyclerView1);
        View first = row(rv, 0);
        assertEquals("Fear of death", text(first, R.id.tvPatternListItemName1));
        assertEquals("Stimulus - the look at an old person", text(first, R.id.tvReactionPatternStimuli1));
        assertEquals("I think about death", text(first, R.id.tvReactionPatternThoughts1));
        assertEquals("I feel fear", text(first, R.id.tvReactionPatternFeelings1));
        assertEquals("Breathe and look again.", text(first, R.id.tvPatternListItemRecommendation1));
        View second = row(rv, 1);
        assertEquals("Jealousy", text(second, R.id.tvPatternListItemName1));
        assertEquals("I feel jealousy", text(second, R.id.tvReactionPatternFeelings1));
        // An empty recommendation hides its view instead of showing an empty line.
        assertEquals(View.GONE, second.findViewById(R.id.tvPatternListItemRecommendation1).getVisibility());

        first.findViewById(R.id.rlPatternListItemSelectionButton).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(PatternDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The id is read as an int extra; the long returned by insert is compared after widening.
        assertEquals(fearId, detail.getIntExtra("pattern_id", 0));

        // "Remove one" only shows a help message, so the count stays at 2.
        shadowOf(list).clickMenuItem(R.id.optmenu_patternlist_remove_one);
        assertEquals(html(R.string.help_message_remove_one_lov_item), dialogMessage());
        assertEquals(2, patternCount());
    }

    // A swiped row is marked and deleted 3 s later; its Undo button keeps it.
    @Test
    public void swipeDeletesAfterThreeSecondsAndUndoKeepsThePattern() {
        addPattern("Anger at work", 3, 2, 9, "");
        // In name order "Anger at work" is row 0, so each swipe below hits it.
        addPattern("Fear of death", 12, 20, 7, "");
        PatternListActivity list = Robolectric.buildActivity(PatternListActivity.class,
                new Intent(app, PatternListActivity.class)).setup().get();
        idle();
        RecyclerView rv = list.findViewById(R.id.rvPatternListRecyclerView1);

        swipe(rv, 0);
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.rlPatternListItemDeleted).getVisibility());
        // Undo on the marked row must clear the mark before the 3 s delete fires.
        row(rv, 0).findViewById(R.id.btPatternListItemDeleted).performClick();
        idle();
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.rlPatternListItemDeleted).getVisibility());
        // Four seconds is past the 3 s delay, so an undone delete would have happened by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, patternCount());
        assertEquals("Patterns: 2", subtitle(list));

        swipe(rv, 0);
        // Right after the swipe the row is only marked and still in the table.
        assertEquals(2, patternCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // idle() after the 3 s wait runs whatever the delete posted, including the subtitle
        // refresh.
        idle();
        assertEquals(1, patternCount());
        assertEquals("Patterns: 1", subtitle(list));
        assertEquals("Fear of death", text(row(rv, 0), R.id.tvPatternListItemName1));
    }

    // New: the list's add button opens the empty form; Save inserts and the list shows it.
    @Test
    public void addFromListSavesNewPatternAndListShowsIt() {
        // The controller is kept so the list can be stopped and restarted as if the user came back
        // from the form.
        ActivityController<PatternListActivity> listController = Robolectric.buildActivity(PatternListActivity.class,
                new Intent(app, PatternListActivity.class)).setup();
        PatternListActivity list = listController.get();
        list.findViewById(R.id.fabPatternListAdd1).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AddPatternActivity.class.getName(), add.getComponent().getClassName());
        // Pausing and stopping the list mirrors leaving it for the form.
        listController.pause().stop();

        AddPatternActivity form = Robolectric.buildActivity(AddPatternActivity.class, add).setup().get();
        assertEquals(app.getString(R.string.subtitle_activity_addpattern_new), subtitle(form));
        // fill picks spinner entries by their labels and fails at once if one is not offered.
        fill(form, "Fear of death", "the look at an old person", "death", "fear", "Breathe and look again.");
        form.findViewById(R.id.btAddPatternSave1).performClick();
        assertTrue(form.isFinishing());

        // The new row shows only if the list reloads when it comes back to the front.
        listController.restart().resume();
        idle();
        assertEquals("Patterns: 1", subtitle(list));
        View first = row(list.findViewById(R.id.rvPatternListRecyclerView1), 0);
        assertEquals("Fear of death", text(first, R.id.tvPatternListItemName1));
        assertEquals("Stimulus - the look at an old person", text(first, R.id.tvReactionPatternStimuli1));
        assertEquals("Breathe and look again.", text(first, R.id.tvPatternListItemRecommendation1));
        // Looking the pattern up by its triple proves the form stored the ids behind the chosen
        // labels.
        DatabaseHelper.Pattern saved = DatabaseHelper.getPattern(app, DatabaseHelper.getPatternId(app, 12, 20, 7));
        assertEquals("Fear of death", saved.name);
        // A new pattern is saved unselected.
        assertFalse(saved.selected);
    }

    // Edit: the detail's edit menu opens the form filled from the pattern; Save updates
    // that row (keeping its own stimulus, thought and feeling is no duplicate).
    @Test
    public void editFromDetailMenuUpdatesThePattern() {
        long id = addPattern("Fear of death", 12, 20, 7, "Breathe.");
        // pattern_id is put as an int, the type the form's intent is read with below.
        PatternDetailActivity detail = Robolectric.buildActivity(PatternDetailActivity.class,
                new Intent(app, PatternDetailActivity.class).putExtra("pattern_id", (int) id)).setup().get();
        shadowOf(detail).clickMenuItem(R.id.optmenu_patterndetail_edit);
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddPatternActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("pattern_id", 0));

        AddPatternActivity form = Robolectric.buildActivity(AddPatternActivity.class, edit).setup().get();
        assertEquals(app.getString(R.string.subtitle_activity_addpattern_edit), subtitle(form));
        assertEquals("Fear of death", ((EditText) form.findViewById(R.id.edAddPatternName1)).getText().toString());
        assertEquals("Breathe.", ((EditText) form.findViewById(R.id.edAddPatternReccommendation1)).getText().toString());
        // The spinners must come up on the labels of the stored triple.
        assertEquals("the look at an old person", selected(form, R.id.spAddPatternStimuli));
        assertEquals("death", selected(form, R.id.spAddPatternThoughts));
        assertEquals("fear", selected(form, R.id.spAddPatternFeelings));

        ((EditText) form.findViewById(R.id.edAddPatternName1)).setText("Fear of old age");
        ((EditText) form.findViewById(R.id.edAddPatternReccommendation1)).setText("Look again, slowly.");
        form.findViewById(R.id.btAddPatternSave1).performClick();
        assertTrue(form.isFinishing());
        // Save updates the row in place: there is still one pattern, and the unchanged triple
        // raised no duplicate warning.
        assertEquals(1, patternCount());
        DatabaseHelper.Pattern saved = DatabaseHelper.getPattern(app, (int) id);
        assertEquals("Fear of old age", saved.name);
        assertEquals("Look again, slowly.", saved.recommendation);
        // The stimulus id stays 12, as no spinner was changed.
        assertEquals(12, saved.stimulus);
    }

    // Mistakes: an empty name or a list left on "---" warns; a new pattern with an
    // existing stimulus, thought and feeling warns; nothing is saved, the form stays. The form
    // comes from the launcher shortcut here.
    @Test
    public void addPatternWarnsOnMissingFieldsAndExistingTriple() {
        addPattern("Fear of death", 12, 20, 7, "");
        AddPatternShortcutActivity shortcut = Robolectric.buildActivity(AddPatternShortcutActivity.class).setup().get();
        // The shortcut finishes at once and only forwards to the add form.
        assertTrue(shortcut.isFinishing());
        Intent add = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(AddPatternActivity.class.getName(), add.getComponent().getClassName());
        AddPatternActivity form = Robolectric.buildActivity(AddPatternActivity.class, add).setup().get();

        // An empty name is refused with the not-filled message.
        fill(form, "", "the look at an old person", "death", "fear", "");
        form.findViewById(R.id.btAddPatternSave1).performClick();
        assertEquals(html(R.string.activity_addpattern_error_notfilled), dialogMessage());

        // "---" in the thought list counts as not filled, like an empty name.
        fill(form, "Fear again", "the look at an old person", "---", "fear", "");
        form.findViewById(R.id.btAddPatternSave1).performClick();
        assertEquals(html(R.string.activity_addpattern_error_notfilled), dialogMessage());

        // Every field is filled, but the triple matches the pattern added at the top, so the
        // exists message is shown.
        fill(form, "Fear again", "the look at an old person", "death", "fear", "");
        form.findViewById(R.id.btAddPatternSave1).performClick();
        assertEquals(html(R.string.activity_addpattern_error_patternexists), dialogMessage());

        assertFalse(form.isFinishing());
        // After three refused saves the form is still open and the table still holds one row.
        assertEquals(1, patternCount());
    }

    // The detail of a pattern deleted in the meantime opens empty.
    @Test
    public void detailOfAPatternDeletedMeanwhileOpensEmpty() {
        long id = addPattern("Fear of death", 12, 20, 7, "");
        addSignal(lastWednesdayAt(10), 12, 20, 7, 4, "walked past the hospital", false);
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // Every pattern is deleted after a matching signal was stored, so the detail gets an id
        // with no row behind it.
        db.delete(DatabaseHelper.TABLE_PATTERNS, null, null);
        db.close();

        PatternDetailActivity detail = Robolectric.buildActivity(PatternDetailActivity.class,
                new Intent(app, PatternDetailActivity.class).putExtra("pattern_id", (int) id)).setup().get();
        idle();

        // With no pattern found the subtitle stays unset and the notes stay empty.
        assertNull(((Toolbar) detail.findViewById(R.id.toolbar_main)).getSubtitle());
        assertEquals("", ((TextView) detail.findViewById(R.id.tvPatternDetailNoteNotes1)).getText().toString());
    }

    // The diagram with counts, the subtitle, timeline, weekday and hour bars, the
    // current-activity pie and the notes, all from the signals with the pattern's triple.
    @Test
    public void detailShowsCountsChartsAndNotesOfMatchingSignals() {
        long id = addPattern("Fear of death", 12, 20, 7, "");
        long wednesday10 = lastWednesdayAt(10);
        // Three signals share the triple 12/20/7: Wednesday 10:15, 10:25 marked manual, and 15:15
        // with another activity. The fourth differs only in its feeling.
        addSignal(wednesday10, 12, 20, 7, 4, "walked past the hospital", false);
        addSignal(wednesday10 + 600000L, 12, 20, 7, 4, "an old photo", true);
        addSignal(lastWednesdayAt(15), 12, 20, 7, 3, "<grandfather>", false);
        addSignal(wednesday10, 12, 20, 11, 4, "other pattern", false);

        PatternDetailActivity detail = Robolectric.buildActivity(PatternDetailActivity.class,
                new Intent(app, PatternDetailActivity.class).putExtra("pattern_id", (int) id)).setup().get();
        idle();

        assertEquals("Fear of death", subtitle(detail));
        View diagram = detail.findViewById(R.id.tvPatternDetailDiagramName1).getRootView();
        assertEquals("Fear of death", text(diagram, R.id.tvPatternDetailDiagramName1));
        assertEquals("Stimulus - the look at an old person", text(diagram, R.id.tvReactionPatternStimuli1));
        // The counts cover only the three matching signals: 3 in all, 2 generated and 1 manual.
        assertEquals("3", text(diagram, R.id.tvPatternDetailDiagramAll1));
        assertEquals("2", text(diagram, R.id.tvPatternDetailDiagramGenerated1));
        assertEquals("1", text(diagram, R.id.tvPatternDetailDiagramManuallyAdded1));

        // Stack 0 holds generated and stack 1 manual signals, so the sums over the timeline must
        // be 2 and 1.
        float[] timelineSums = new float[2];
        BarChart timeline = detail.findViewById(R.id.sbchPatternDetailTimelineFragment);
        for (int i = 0; i < timeline.getData().getDataSetByIndex(0).getEntryCount(); i++) {
            float[] stack = timeline.getData().getDataSetByIndex(0).getEntryForIndex(i).getYVals();
            timelineSums[0] += stack[0];
            timelineSums[1] += stack[1];
        }
        assertEquals(2f, timelineSums[0], 0f);
        assertEquals(1f, timelineSums[1], 0f);
        // Wednesday has 2 generated and 1 manual; hour 10 has one of each (10:15 and 10:25), and
        // hour 15 one generated.
        assertStack(detail, R.id.sbchPatternDetailDayOfWeekFragment, Calendar.WEDNESDAY, 2f, 1f);
        assertStack(detail, R.id.sbchPatternDetailHourOfDayFragment, 10, 1f, 1f);
        assertStack(detail, R.id.sbchPatternDetailHourOfDayFragment, 15, 1f, 0f);

        // Two of the three signals were doing sport, one housework: a tap left of the pie's
        // centre (9 o'clock, the last quarter from the top clockwise) hits the smaller slice.
        View pie = detail.findViewById(R.id.chPieChartChart1);
        assertEquals(View.VISIBLE, pieCard(detail).getVisibility());
        // The tap lands 40 dp from the left edge, 2.5 dp below the vertical centre, converted to
        // pixels with the display density.
        tap(pie, dp(40), pie.getHeight() / 2f + dp(2.5f));
        // One signal out of three is 33.33 %.
        assertEquals("33.33 %     housework", ((TextView) detail.findViewById(R.id.tvPieChartHighLightedEntry1)).getText().toString());

        String notes = ((TextView) detail.findViewById(R.id.tvPatternDetailNoteNotes1)).getText().toString();
        assertTrue(notes, notes.contains("walked past the hospital"));
        // A note with angle brackets must appear literally rather than be read as markup.
        assertTrue(notes, notes.contains("<grandfather>"));
        assertFalse(notes, notes.contains("other pattern"));
        assertTrue(notes, notes.contains("an old photo"));
        // The manual signal's note carries the manually added label.
        assertTrue(notes, notes.contains(Html.fromHtml(app.getString(R.string.signallist_manually_added)).toString()));
    }

    // With the current-activity criterion off the pie is not shown.
    @Test
    public void detailHidesActivityPieWhenCriterionIsOff() {
        long id = addPattern("Fear of death", 12, 20, 7, "");
        addSignal(lastWednesdayAt(10), 12, 20, 7, 4, "", false);
        // Only bit 0x100 is cleared from the saved criteria; the other bits keep their values.
        AppSettings.saveEvaluationCriteria(app, AppSettings.evaluationCriteria & ~0x100);
        PatternDetailActivity detail = Robolectric.buildActivity(PatternDetailActivity.class,
                new Intent(app, PatternDetailActivity.class).putExtra("pattern_id", (int) id)).setup().get();
        idle();
        assertEquals(View.GONE, pieCard(detail).getVisibility());
        // Hiding the pie does not affect the counts.
        assertEquals("1", ((TextView) detail.findViewById(R.id.tvPatternDetailDiagramAll1)).getText().toString());
    }

    // The 100 test signals hold two repeated triples; Add opens the form
    // prefilled, and once kept the triple leaves the list.
    @Test
    public void findAfterTestSignalsListsTheTwoTriplesAndAddPrefillsTheForm() {
        // With an empty table the signal list shows a dialog; its positive button leads to 100
        // test signals, as the count below shows.
        SignalListActivity signals = Robolectric.buildActivity(SignalListActivity.class,
                new Intent(app, SignalListActivity.class)).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(100, DatabaseHelper.getRowCount(app, DatabaseHelper.TABLE_ET));
        // Rows 8k and 29k hold the fixed triples; the other 86 are drawn with Math.random (no seed),
        // so a chance repeat among them could add a row: take their stimulus away ("---", id 1).
        ContentValues noStimulus = new ContentValues();
        noStimulus.put("STIMULUS", 1);
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // For example _id 9 ((9 - 1) % 8 == 0) and _id 30 ((30 - 1) % 29 == 0) keep their
        // stimulus, while _id 2 is set to 1.
        db.update(DatabaseHelper.TABLE_ET, noStimulus, "(_id - 1) % ? != 0 AND (_id - 1) % ? != 0", new String[]{"8", "29"});
        db.close();

        PatternListActivity list = Robolectric.buildActivity(PatternListActivity.class,
                new Intent(app, PatternListActivity.class)).setup().get();
        list.findViewById(R.id.fabPatternListAnalyze1).performClick();
        Intent analyze = shadowOf(list).getNextStartedActivity();
        ActivityController<PatternFindActivity> findController = Robolectric.buildActivity(PatternFindActivity.class, analyze).setup();
        PatternFindActivity find = findController.get();
        idle();

        // The finder's subtitle ends with the number of repeated triples found.
        assertEquals(app.getString(R.string.subtitle_activity_findpatterns) + " 2", subtitle(find));
        RecyclerView rv = find.findViewById(R.id.rvPatternFindRecyclerView1);
        assertEquals(2, rv.getAdapter().getItemCount());
        View first = row(rv, 0);
        // The rows come in the order of repeat counts, 12 before 4.
        assertEquals("12", text(first, R.id.tvPatternFindItemRepeatValue1));
        assertEquals("Stimulus - the look at an old person", text(first, R.id.tvReactionPatternStimuli1));
        assertEquals("I think about death", text(first, R.id.tvReactionPatternThoughts1));
        assertEquals("I feel fear", text(first, R.id.tvReactionPatternFeelings1));
        View second = row(rv, 1);
        assertEquals("4", text(second, R.id.tvPatternFindItemRepeatValue1));
        assertEquals("Stimulus - perfume scent", text(second, R.id.tvReactionPatternStimuli1));
        assertEquals("I think about partner", text(second, R.id.tvReactionPatternThoughts1));
        assertEquals("I feel jealousy", text(second, R.id.tvReactionPatternFeelings1));

        first.findViewById(R.id.btPatternFindAdd1).performClick();
        Intent add = shadowOf(find).getNextStartedActivity();
        assertEquals(AddPatternActivity.class.getName(), add.getComponent().getClassName());
        // The finder is stopped so that restarting it below acts like returning from the form.
        findController.pause().stop();
        AddPatternActivity form = Robolectric.buildActivity(AddPatternActivity.class, add).setup().get();
        assertEquals("the look at an old person", selected(form, R.id.spAddPatternStimuli));
        assertEquals("death", selected(form, R.id.spAddPatternThoughts));
        assertEquals("fear", selected(form, R.id.spAddPatternFeelings));
        ((EditText) form.findViewById(R.id.edAddPatternName1)).setText("Fear of death");
        form.findViewById(R.id.btAddPatternSave1).performClick();
        assertTrue(form.isFinishing());

        findController.restart().resume();
        idle();
        // Once the triple is kept as a pattern, the finder leaves it out, so only the triple seen
        // 4 times remains.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("4", text(row(rv, 0), R.id.tvPatternFindItemRepeatValue1));
    }

    // Mistakes: with no signals it says there are none to search; with signals but no
    // triple found twice it says no pattern was found.
    @Test
    public void findSaysSoWhenThereIsNothingToSearchOrNothingRepeats() {
        // On an empty database the finder has no evaluated signals to search.
        Robolectric.buildActivity(PatternFindActivity.class, new Intent(app, PatternFindActivity.class)).setup();
        idle();
        assertEquals(html(R.string.activity_findpatterns_error_noevaluatedsignals), dialogMessage());

        addSignal(lastWednesdayAt(10), 12, 20, 7, 4, "", false);
        // Two signals with different triples: nothing repeats, so the no-pattern message shows and
        // the list is empty.
        addSignal(lastWednesdayAt(11), 19, 5, 11, 4, "", false);
        PatternFindActivity find = Robolectric.buildActivity(PatternFindActivity.class,
                new Intent(app, PatternFindActivity.class)).setup().get();
        idle();
        assertEquals(html(R.string.activity_findpatterns_error_nopotentialpatternsfound), dialogMessage());
        assertEquals(0, ((RecyclerView) find.findViewById(R.id.rvPatternFindRecyclerView1)).getAdapter().getItemCount());
    }

    // The recommendation popup: opened with the pattern_id the evaluation looks up, it shows the
    // pattern and its recommendation; Close ends it. Without an id it closes at once.
    @Test
    public void recommendationPopupShowsPatternAndCloses() {
        addPattern("Fear of death", 12, 20, 7, "Breathe and look again.");
        // The id is looked up by triple with the same call the evaluation uses.
        Intent intent = new Intent(app, PatternRecommendationActivity.class)
                .putExtra("pattern_id", DatabaseHelper.getPatternId(app, 12, 20, 7));
        PatternRecommendationActivity popup = Robolectric.buildActivity(PatternRecommendationActivity.class, intent).setup().get();
        View root = popup.getWindow().getDecorView();
        assertEquals("Stimulus - the look at an old person", text(root, R.id.tvReactionPatternStimuli1));
        assertEquals("I think about death", text(root, R.id.tvReactionPatternThoughts1));
        assertEquals("I feel fear", text(root, R.id.tvReactionPatternFeelings1));
        assertEquals("Breathe and look again.", text(root, R.id.tvPatternRecommendationText1));
        popup.findViewById(R.id.btPatternRecommendationClose).performClick();
        assertTrue(popup.isFinishing());

        PatternRecommendationActivity withoutId = Robolectric.buildActivity(PatternRecommendationActivity.class,
                new Intent(app, PatternRecommendationActivity.class)).setup().get();
        // Without pattern_id the popup finishes during setup.
        assertTrue(withoutId.isFinishing());
    }

    // ---- helpers

    private long addPattern(String name, int stimulus, int thought, int feeling, String recommendation) {
        // Columns are written directly; new rows are unselected and enabled.
        ContentValues values = new ContentValues();
        values.put("SELECTED", false);
        values.put("ENABLED", true);
        values.put("NAME", name);
        values.put("STIMULUS", stimulus);
        values.put("THOUGHT", thought);
        values.put("FEELING", feeling);
        values.put("RECOMMENDATION", recommendation);
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long id = db.insert(DatabaseHelper.TABLE_PATTERNS, null, values);
        db.close();
        return id;
    }

    private void addSignal(long time, int stimulus, int thought, int feeling, int activity, String note, boolean manual) {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // Each signal is stored as evaluated; feeling, thought, activity, note and stimulus fill
        // their places in the argument list, and the other values are fixed.
        DatabaseHelper.insertEvaluation(db, time, true, false, 0, 0, 0, 0, 0, -99, feeling, thought, activity, note, stimulus, manual);
        db.close();
    }

    private long patternCount() {
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        // queryNumEntries counts every row of the table.
        long count = DatabaseUtils.queryNumEntries(db, DatabaseHelper.TABLE_PATTERNS);
        db.close();
        return count;
    }

    /** The last Wednesday before today, at hour:15. */
    private static long lastWednesdayAt(int hour) {
        Calendar cal = Calendar.getInstance();
        // Starting from yesterday means today is never returned, even on a Wednesday: the result
        // is 1 to 7 days back, and on a Wednesday the Wednesday a week earlier.
        cal.add(Calendar.DATE, -1);
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) cal.add(Calendar.DATE, -1);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 15);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private void fill(AddPatternActivity form, String name, String stimulus, String thought, String feeling, String recommendation) {
        ((EditText) form.findViewById(R.id.edAddPatternName1)).setText(name);
        // Spinners are set by their visible labels, so the form is filled as a user would fill it.
        choose(form.findViewById(R.id.spAddPatternStimuli), stimulus);
        choose(form.findViewById(R.id.spAddPatternThoughts), thought);
        choose(form.findViewById(R.id.spAddPatternFeelings), feeling);
        ((EditText) form.findViewById(R.id.edAddPatternReccommendation1)).setText(recommendation);
    }

    private static void choose(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // The items are compared as strings by equals; a missing label raises an
            // AssertionError rather than leaving the old choice in place.
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    private static String selected(Activity activity, int spinnerId) {
        return ((Spinner) activity.findViewById(spinnerId)).getSelectedItem().toString();
    }

    private static void idle() {
        // idle() runs every task already due without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView rv, int position) {
        // Measuring and laying out at the current size makes the RecyclerView bind its holders; a
        // position that was not laid out yields null and then a NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String subtitle(Activity activity) {
        // Fails with a NullPointerException when no subtitle is set, so it is only used where one
        // must be.
        return ((Toolbar) activity.findViewById(R.id.toolbar_main)).getSubtitle().toString();
    }

    private String html(int stringId) {
        return Html.fromHtml(app.getString(stringId)).toString();
    }

    private static String dialogMessage() {
        // The message is read from the view every helper dialog uses for its text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogHelperDialogMessage)).getText().toString();
    }

    private static View pieCard(Activity detail) {
        // The pie lives in a fragment, so its card is the fragment's root view.
        return ((androidx.fragment.app.FragmentActivity) detail).getSupportFragmentManager()
                .findFragmentById(R.id.frPatternDetailCurrentActivitiesFragment).getView();
    }

    private static void assertStack(Activity detail, int chartId, int x, float generated, float manual) {
        BarChart chart = detail.findViewById(chartId);
        for (int i = 0; i < chart.getData().getDataSetByIndex(0).getEntryCount(); i++) {
            BarEntry entry = chart.getData().getDataSetByIndex(0).getEntryForIndex(i);
            // The bar is found by its x value cast to int; stack 0 is generated and stack 1
            // manual.
            if ((int) entry.getX() == x) {
                assertEquals("generated at " + x, generated, entry.getYVals()[0], 0f);
                assertEquals("manual at " + x, manual, entry.getYVals()[1], 0f);
                return;
            }
        }
        // Fails when no bar has that x.
        throw new AssertionError("no bar at " + x);
    }

    private float dp(float value) {
        // Converts dp to pixels with the test display's density.
        return value * app.getResources().getDisplayMetrics().density;
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN then UP at the same point 50 ms later is read as a tap; idle() runs what the tap
        // posts.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Drags the row across the list, as a finger swipe, and lets the swipe animation end. */
    private static void swipe(RecyclerView rv, int position) {
        View item = row(rv, position);
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger starts 10 px from the left, moves in ten steps of a tenth of the width, and
        // lifts at the right edge.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * rv.getWidth() / 10f, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, rv.getWidth(), y, 0));
        // 500 ms lets the swipe animation end before the row is laid out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A final layout refreshes the holders, so callers read the row as it looks after the
        // swipe.
        row(rv, position);
    }
}
