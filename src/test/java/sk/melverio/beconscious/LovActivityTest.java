/*
 * Tests the list-of-values screen for its four value types, where lov_type 1 to 4 selects
 * feelings, thoughts, current activities or stimuli. Tests open the screen either directly with a
 * lov_type extra or from the drawer, the evaluation screen or the pattern screen. They check it
 * against the database tables, the cached stores and the spinners of those screens. They cover
 * listing by language, adding, renaming, unticking, swipe-to-delete with a three-second undo
 * window, duplicate-name and in-use warnings, and a presenter that survives recreation. Every test
 * starts from FreshApp.reset, and the default locale is put back afterwards. The tall screen
 * qualifier lets the list lay out every row, which the view-holder helpers need.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class LovActivityTest {
    /**
     * Index 0 is left empty so both arrays can be indexed directly by the lov_type value 1 to 4.
     */
    private static final String[] TABLES = {"", "BCFEELINGS", "BCTHOUGHTS", "BCCURRENTACTIVITIES", "BCSTIMULI"};
    /**
     * Column name stems. A language code is appended to pick the column, so COLUMNS[1] + "SK"
     * gives "FEELINGSK" and the tests below read "FEELINGEN".
     */
    private static final String[] COLUMNS = {"", "FEELING", "THOUGHT", "CURRENTACTIVITY", "STIMULUS"};

    private Context context;
    /**
     * The default locale is saved in setUp and restored in tearDown, so a default changed during
     * one test does not carry into the next.
     */
    private Locale locale;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        FreshApp.reset(context);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void eachTypeListsItsValuesInTheLanguageColumnWithoutTheDashRow() {
        // The language preference is set and the settings reloaded before any screen starts, so
        // the lists read the SK columns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_language", "SK").commit();
        AppSettings.load(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Slot 0 is unused, matching the indexing of TABLES and COLUMNS.
        int[] items = {0, R.id.nav_list_of_feelings, R.id.nav_list_of_thoughts,
                R.id.nav_list_of_currentactivities, R.id.nav_list_of_stimuli};
        for (int type = 1; type <= 4; type++) {
            // Selecting the drawer item starts LOVActivity, and its intent is taken from the
            // dashboard's started activities.
            drawer.performIdentifierAction(items[type], 0);
            ActivityController<LOVActivity> lov = Robolectric.buildActivity(LOVActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            List<String> shown = shownNames(lov.get());
            Collections.sort(shown);
            // column() leaves out the row with _id 1 and sorts, so matching the sorted screen list
            // proves that row is not shown.
            assertEquals("lov_type " + type, column(TABLES[type], COLUMNS[type] + "SK"), shown);
            // Each screen is torn down before the next type is opened.
            lov.pause().stop().destroy();
        }
    }

    @Test
    public void anAddedValueIsListedAndOfferedByTheEvaluationScreen() {
        // Stores an evaluation row that references feeling 1 and stimulus 1 before the evaluation
        // screen opens.
        insertSignal(1, 1);
        ActivityController<SignalEvaluationActivity> evaluation = Robolectric.buildActivity(SignalEvaluationActivity.class,
                new Intent(context, SignalEvaluationActivity.class)).setup();
        evaluation.get().findViewById(R.id.btEvaluateFeelingsEditList1).performClick();
        ActivityController<LOVActivity> lov = Robolectric.buildActivity(LOVActivity.class,
                shadowOf(evaluation.get()).getNextStartedActivity()).setup();
        // The evaluation screen is paused and stopped as when the list screen covers it, so its
        // later restart can reload the spinner.
        evaluation.pause().stop();

        lov.get().findViewById(R.id.fabLOVAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.editTextWithLength_text1);
        // With the field empty the OK button is disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Builds a 51-character string of 'x' from a zeroed char array. The OK button stays
        // disabled at that length, and a short name enables it.
        text.setText(new String(new char[51]).replace('\0', 'x'));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText("hope");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(shownNames(lov.get()).contains("hope"));
        lov.get().onBackPressed();
        lov.pause().stop().destroy();
        // Restarting and resuming the evaluation screen must bring the new value into its feelings
        // spinner.
        evaluation.restart().resume();
        assertTrue(items(evaluation.get().findViewById(R.id.spEvaluateFeelings)).contains("hope"));
    }

    @Test
    public void tappingTheNameRenamesTheValue() {
        ActivityController<LOVActivity> lov = open(2);
        // Tapping the name opens a rename dialog already filled with the current name.
        row(lov.get(), "work").nameView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.editTextWithLength_text1);
        assertEquals("work", text.getText().toString());
        text.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText("my job");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<String> shown = shownNames(lov.get());
        assertTrue(shown.contains("my job"));
        assertFalse(shown.contains("work"));
        // The rename also reaches the cached thought store's list of enabled values, not just the
        // screen.
        assertTrue(Arrays.asList(ThoughtList.getInstance(context).getEnabledThoughts()).contains("my job"));
    }

    @Test
    public void anUntickedValueLeavesThePatternScreenChoices() {
        ActivityController<AddPatternActivity> pattern = Robolectric.buildActivity(AddPatternActivity.class,
                new Intent(context, AddPatternActivity.class)).setup();
        // The pattern screen's stimuli edit button opens the list screen.
        pattern.get().findViewById(R.id.btAddPatternStimuliEditList1).performClick();
        ActivityController<LOVActivity> lov = Robolectric.buildActivity(LOVActivity.class,
                shadowOf(pattern.get()).getNextStartedActivity()).setup();
        pattern.pause().stop();
        // Before unticking, the value is offered by the pattern screen's stimuli spinner.
        assertTrue(items(pattern.get().findViewById(R.id.spAddPatternStimuli)).contains("visual sensation"));

        // Clicking the row's checkbox marks the value as disabled.
        row(lov.get(), "visual sensation").enabledBox.performClick();
        idle();
        assertFalse(row(lov.get(), "visual sensation").enabledBox.isChecked());

        lov.get().onBackPressed();
        lov.pause().stop().destroy();
        pattern.restart().resume();
        // After the pattern screen resumes, the disabled value is no longer offered.
        assertFalse(items(pattern.get().findViewById(R.id.spAddPatternStimuli)).contains("visual sensation"));
    }

    @Test
    public void aSwipedValueIsDeletedAfterThreeSecondsUnlessUndone() {
        // Type 3 selects current activities.
        ActivityController<LOVActivity> lov = open(3);
        swipe(lov.get(), "smoking");
        LovAdapter.LovViewHolder swiped = row(lov.get(), "smoking");
        // A swipe first shows the deleted overlay with an undo button instead of removing the row.
        assertEquals(View.VISIBLE, swiped.deletedOverlay.getVisibility());
        swiped.undoButton.performClick();
        idle();
        assertEquals(View.GONE, row(lov.get(), "smoking").deletedOverlay.getVisibility());
        // Waiting 4 s passes the three-second timer, so a value still listed then shows that the
        // undo cancelled the deletion.
        idleFor(4);
        assertTrue(shownNames(lov.get()).contains("smoking"));

        swipe(lov.get(), "smoking");
        idleFor(4);
        // Without undo, the value is gone once the timer fires.
        assertFalse(shownNames(lov.get()).contains("smoking"));
        // The value is removed from the table's EN column and from the cached activity store's
        // enabled texts.
        assertFalse(column("BCCURRENTACTIVITIES", "CURRENTACTIVITYEN").contains("smoking"));
        assertFalse(Arrays.asList(ActivityRepository.getInstance(context).getEnabledTexts()).contains("smoking"));
    }

    @Test
    public void anExistingNameWarnsOnAddAndOnRename() {
        ActivityController<LOVActivity> lov = open(1);
        // The row count is kept so the test can show that the failed add inserted nothing.
        int count = shownNames(lov.get()).size();

        lov.get().findViewById(R.id.fabLOVAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextWithLength_text1)).setText("fear");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Adding a name that already exists brings up the exists warning and adds no row.
        assertWarning(R.string.warning_message_error_addnewlov_exists);
        assertEquals(count, shownNames(lov.get()).size());

        row(lov.get(), "anger").nameView.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextWithLength_text1)).setText("fear");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertWarning(R.string.warning_message_error_addnewlov_exists);
        // Renaming to an existing name shows the same warning and keeps the old name.
        assertTrue(shownNames(lov.get()).contains("anger"));
    }

    @Test
    public void aValueUsedByASignalOrAPatternCannotBeSwipedAway() {
        // An evaluation referencing the fear row marks that feeling as used.
        insertSignal(id("BCFEELINGS", "FEELINGEN", "fear"), 1);
        ContentValues pattern = new ContentValues();
        pattern.put("NAME", "Look");
        // The pattern references the visual sensation stimulus, and THOUGHT and FEELING fill its
        // other required references.
        pattern.put("STIMULUS", id("BCSTIMULI", "STIMULUSEN", "visual sensation"));
        pattern.put("THOUGHT", 2);
        pattern.put("FEELING", 2);
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            db.insert("BCPATTERNS", null, pattern);
        }

        // Pairs of lov_type and value name, one used by the evaluation and one by the pattern.
        String[][] used = {{"1", "fear"}, {"4", "visual sensation"}};
        for (String[] value : used) {
            ActivityController<LOVActivity> lov = open(Integer.parseInt(value[0]));
            swipe(lov.get(), value[1]);
            assertWarning(R.string.warning_message_isused_cannotdelete);
            // A refused delete never shows the overlay.
            assertEquals(View.GONE, row(lov.get(), value[1]).deletedOverlay.getVisibility());
            // Waiting past the timer shows that no delayed delete was queued either.
            idleFor(4);
            assertTrue(value[1], shownNames(lov.get()).contains(value[1]));
            lov.pause().stop().destroy();
        }
    }

    @Test
    public void thePresenterOutlivesRecreationAndIsReleasedWhenTheScreenCloses() throws Exception {
        // Type 4 selects stimuli.
        ActivityController<LOVActivity> lov = open(4);
        LovPresenter presenter = lov.get().getPresenter();
        // Starts a pending deletion so the test can check that it survives recreation.
        swipe(lov.get(), "taste sensation");

        lov.recreate();
        idle();
        // The same presenter object serves the new activity instance and is attached to it as its
        // view.
        assertSame(presenter, lov.get().getPresenter());
        assertSame(lov.get(), presenter.getView());
        // The pending overlay is shown again on the recreated screen.
        assertEquals(View.VISIBLE, row(lov.get(), "taste sensation").deletedOverlay.getVisibility());

        // Leaving deletes the row still waiting for its timer at once.
        lov.get().onBackPressed();
        lov.pause().stop().destroy();
        assertFalse(column("BCSTIMULI", "STIMULUSEN").contains("taste sensation"));
        // After destroy the presenter holds no view.
        assertNull(presenter.getView());
        // The private cursor field is read by reflection to check that the presenter closed it on
        // release.
        Field cursor = LovPresenter.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        assertTrue(((Cursor) cursor.get(presenter)).isClosed());
    }

    // ---- helpers ----

    private ActivityController<LOVActivity> open(int type) {
        // The lov_type extra selects which of the four lists the screen shows.
        ActivityController<LOVActivity> lov = Robolectric.buildActivity(LOVActivity.class,
                new Intent(context, LOVActivity.class).putExtra("lov_type", type)).setup();
        idle();
        return lov;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Advances the looper clock by the given seconds and runs the delayed tasks that fall due,
        // such as the deletion timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The row showing name (the screen is tall enough to lay out every row). */
    private static LovAdapter.LovViewHolder row(LOVActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.rvLOVRecyclerView1);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            LovAdapter.LovViewHolder holder = holderAt(list, i);
            // Rows whose item layout is not VISIBLE are treated as not shown and never match.
            if (holder.itemLayout.getVisibility() == View.VISIBLE && name.equals(holder.nameView.getText().toString())) {
                return holder;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static LovAdapter.LovViewHolder holderAt(RecyclerView list, int position) {
        LovAdapter.LovViewHolder holder = (LovAdapter.LovViewHolder) list.findViewHolderForAdapterPosition(position);
        // A null holder means the row was not laid out, so the test fails here rather than with a
        // NullPointerException.
        assertNotNull(holder);
        return holder;
    }

    /** Names of the rows the list shows. */
    private static List<String> shownNames(LOVActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvLOVRecyclerView1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            LovAdapter.LovViewHolder holder = holderAt(list, i);
            // Only rows with a VISIBLE item layout count as shown.
            if (holder.itemLayout.getVisibility() == View.VISIBLE) names.add(holder.nameView.getText().toString());
        }
        return names;
    }

    /** Swipes the row as the ItemTouchHelper attached to the list reports a finished swipe. */
    private static void swipe(LOVActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.rvLOVRecyclerView1);
        LovAdapter.LovViewHolder holder = row(activity, name);
        ItemTouchHelper.Callback callback = null;
        try {
            // ItemTouchHelper keeps its callback in a private field, so the test reads it
            // reflectively.
            Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
            field.setAccessible(true);
            // ItemTouchHelper attaches to the list as an item decoration, so the decorations are
            // scanned for it, and the last one found is used.
            for (int i = 0; i < list.getItemDecorationCount(); i++) {
                if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                    callback = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertNotNull("no ItemTouchHelper attached", callback);
        assertTrue(callback.isItemViewSwipeEnabled());
        // Movement flags keep swipe directions in bits 8 to 15, so shifting right by 8 and masking
        // with START checks that a start swipe is allowed.
        assertTrue((callback.getMovementFlags(list, holder) >> 8 & ItemTouchHelper.START) != 0);
        // Calls the callback directly as ItemTouchHelper does at the end of a swipe, skipping the
        // touch gestures.
        callback.onSwiped(holder, ItemTouchHelper.START);
        idle();
    }

    private static void assertWarning(int message) {
        // Reads the message view of the latest dialog, which is the warning shown by the screen.
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.dialogHelperDialogMessage);
        assertEquals(RuntimeEnvironment.getApplication().getString(message), text.getText().toString());
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // Each adapter item is compared through its toString text.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    /** The values of a column, without the "---" row (_id 1), sorted. */
    private List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        // Row _id 1 is excluded by the query, and the remaining values are sorted so the result
        // can be compared with a sorted screen list.
        try (SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
             Cursor c = db.query(table, new String[]{column}, "_id > ?", new String[]{"1"}, null, null, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        Collections.sort(values);
        return values;
    }

    private int id(String table, String column, String value) {
        try (SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
             Cursor c = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{value}, null, null, null)) {
            // Fails if no row has the value, and otherwise returns the _id of the first match.
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    private void insertSignal(int feeling, int stimulus) {
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            // The feeling and stimulus arguments are ids of value rows, so the inserted evaluation
            // references those values. The remaining arguments are fixed.
            DatabaseHelper.insertEvaluation(db, System.currentTimeMillis(), false, false, -99, -99, -99, -99, -99, -99,
                    feeling, 1, 1, "", stimulus, false);
        }
    }
}
