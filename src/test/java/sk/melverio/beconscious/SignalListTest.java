/*
 * Exercises the signal list screen: rows for stored signals, opening a row's evaluation, and the
 * options-menu actions that delete all signals, the unevaluated ones, or those older than a picked
 * date, each behind a confirmation dialog. It also covers the dialog an empty list shows, which
 * generates 100 random evaluated signals. Results are checked both in the database, through
 * getRowCount on the evaluation table, and on screen, through the adapter count, row texts and the
 * toolbar subtitle. Menu items are clicked on the activity's shadow, and the dialog they show is
 * taken as the latest shown one, so the main looper is idled before each lookup.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SignalListTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "Signal now" (drawer nav_gener_signal): one new unevaluated row. */
    private void signalNow() {
        NotificationReceiver.handleManualSignal(app, null);
    }

    private void evaluateWithFeeling(int signalId, String feeling) {
        Activity a = Robolectric.buildActivity(SignalEvaluationActivity.class,
                new Intent(app, SignalEvaluationActivity.class).putExtra("signal_id", signalId)).setup().get();
        Spinner spinner = a.findViewById(R.id.spEvaluateFeelings);
        @SuppressWarnings("unchecked")
        int pos = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(feeling);
        spinner.setSelection(pos);
        a.findViewById(R.id.btSignalEvaluationSave1).performClick();
    }

    /**
     * Returns the controller instead of the activity so a test can pause and resume the list
     * around another screen.
     */
    private ActivityController<SignalListActivity> openList() {
        ActivityController<SignalListActivity> c = Robolectric.buildActivity(SignalListActivity.class,
                new Intent(app, SignalListActivity.class)).setup();
        idle();
        return c;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rvSignalListRecyclerView1);
    }

    private static View row(Activity a, int position) {
        RecyclerView rv = list(a);
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        TextView t = row.findViewById(id);
        // A hidden label reads as "", so a test can assert that a label is absent by comparing
        // with an empty string.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    private static String subtitle(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar_main)).getSubtitle().toString();
    }

    private static String message(Dialog d) {
        // This is DialogHelper's message view; the generate offer is a standard AlertDialog and
        // uses android.R.id.message instead.
        return ((TextView) d.findViewById(R.id.dialogHelperDialogMessage)).getText().toString();
    }

    private static Dialog menu(Activity a, int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    private long rows() {
        return DatabaseHelper.getRowCount(app, DatabaseHelper.getEvaluationTable());
    }

    @Test
    public void theListShowsTheAnswersAndARowOpensItsEvaluation() {
        signalNow();
        signalNow();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivMainActivitySignalList1).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(SignalListActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<SignalListActivity> c = Robolectric.buildActivity(SignalListActivity.class, start).setup();
        idle();
        SignalListActivity a = c.get();
        assertEquals("Signals: 2 of 2", subtitle(a));
        assertEquals(2, list(a).getAdapter().getItemCount());
        // Row 0 holds signal 1, as the intent's signal_id below confirms.
        assertEquals("Not evaluated", text(row(a, 0), R.id.tvSignalListItemNotEvaluated1));

        row(a, 0).findViewById(R.id.rlSignalListItemSelectionButton).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SignalEvaluationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("signal_id", -1));
        // Pausing the list, saving the evaluation and resuming mirrors leaving the list and
        // returning; after the resume, row 0 shows the new feeling.
        c.pause();
        evaluateWithFeeling(intent.getIntExtra("signal_id", -1), "fear");
        c.resume();
        idle();

        assertEquals("I felt fear.", text(row(a, 0), R.id.tvSignalListItemFeelings1));
        assertEquals("", text(row(a, 0), R.id.tvSignalListItemNotEvaluated1));
        assertEquals("Not evaluated", text(row(a, 1), R.id.tvSignalListItemNotEvaluated1));

        Dialog legend = menu(a, R.id.optmenu_signal_list_legend);
        assertTrue(legend.isShowing());
        // The legend is found by searching the dialog's whole view tree for its title text.
        assertTrue(hasText(legend.getWindow().getDecorView(), a.getString(R.string.label_legend_title)));
    }

    @Test
    public void deleteAllAsksFirstAndKeepDeletesNothing() {
        signalNow();
        signalNow();
        SignalListActivity a = openList().get();
        Dialog confirm = menu(a, R.id.optmenu_signal_list_remove_all);
        assertEquals("Delete all signals and their evaluations?", message(confirm));
        // The negative button leaves both rows in the database and in the adapter.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows());
        assertEquals(2, list(a).getAdapter().getItemCount());

        press(menu(a, R.id.optmenu_signal_list_remove_all), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows());
        assertEquals(0, list(a).getAdapter().getItemCount());
        assertEquals("Signals: 0 of 0", subtitle(a));
    }

    @Test
    public void deleteNonEvaluatedKeepsTheEvaluatedOnes() {
        signalNow();
        signalNow();
        signalNow();
        // Only signal 2 gets an evaluation, so removing the non-evaluated signals should delete
        // signals 1 and 3.
        evaluateWithFeeling(2, "joy");
        SignalListActivity a = openList().get();
        press(menu(a, R.id.optmenu_signal_list_remove_nonevaluated), DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, rows());
        assertEquals(1, list(a).getAdapter().getItemCount());
        // The one remaining row is signal 2 with its "joy".
        assertEquals("I felt joy.", text(row(a, 0), R.id.tvSignalListItemFeelings1));
        assertEquals("Signals: 1 of 1", subtitle(a));
    }

    /** The dialog an empty list offers: generate 100 test signals. */
    private static Dialog offer(SignalListActivity a) {
        Dialog offer = ShadowDialog.getLatestDialog();
        // The offer is a standard AlertDialog, so its text sits in android.R.id.message.
        assertEquals(a.getString(R.string.dialog_generate_signals),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        return offer;
    }

    private static void generate(SignalListActivity a) {
        press(offer(a), DialogInterface.BUTTON_POSITIVE);
        // The extra 100 ms beyond the posted delay lets the generation and its result dialog run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // generation runs 100 ms later
    }

    @Test
    public void anEmptyListOffersTestSignalsAndCancelGeneratesNone() {
        // A list opened on an empty table offers generation; cancelling and then waiting past the
        // 100 ms delay leaves the table empty.
        press(offer(openList().get()), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, rows());

        // Because the table is still empty, a second list makes the same offer again.
        SignalListActivity a = openList().get();
        generate(a);
        assertEquals(100, rows());
        assertEquals(100, list(a).getAdapter().getItemCount());
        assertEquals("Signals: 100 of 100", subtitle(a));
        assertEquals("100 random signals were generated.", message(ShadowDialog.getLatestDialog()));
        assertTrue(DatabaseHelper.getEvaluation(app, 1).evaluated);
        // Generated timestamps rise with id and all lie before the current time.
        assertTrue(DatabaseHelper.getEvaluation(app, 1).timestamp < DatabaseHelper.getEvaluation(app, 100).timestamp);
        assertTrue(DatabaseHelper.getEvaluation(app, 100).timestamp < DateUtils.currentTimeMillis());
    }

    @Test
    public void deleteOlderThanAChosenDateAfterConfirmation() {
        SignalListActivity a = openList().get();
        generate(a);
        Calendar cut = Calendar.getInstance();
        // The cut is four days back; generated signals fall on both sides of it, as the count
        // below asserts.
        cut.add(Calendar.DAY_OF_MONTH, -4);
        // The picker takes only the year, month and day, so cut's clock fields do not matter yet.
        pickDate(a, cut);
        cut.set(Calendar.HOUR_OF_DAY, 0);
        cut.set(Calendar.MINUTE, 0);
        cut.set(Calendar.SECOND, 0);
        cut.set(Calendar.MILLISECOND, 0);
        // The cutoff is the start of the picked day, the value the confirmation text is formatted
        // from.
        long cutoff = cut.getTimeInMillis();

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete all signals older than " + DateUtils.formatDate(cutoff) + " ?", message(confirm));
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(100, rows());

        int newer = 0;
        for (int id = 1; id <= 100; id++) if (DatabaseHelper.getEvaluation(app, id).timestamp >= cutoff) newer++;
        // Requiring strictly between 0 and 100 ensures that the delete both removes and keeps some
        // rows.
        assertTrue(newer > 0 && newer < 100);
        pickDate(a, cut);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // Since timestamps rise with id, the kept rows are the newest ids; for example, with 30
        // newer rows, ids 71 to 100 stay and id 70 is gone.
        assertEquals(newer, rows());
        assertEquals(newer, list(a).getAdapter().getItemCount());
        assertNull(DatabaseHelper.getEvaluation(app, 100 - newer));
        assertTrue(DatabaseHelper.getEvaluation(app, 100 - newer + 1).timestamp >= cutoff);
    }

    /** Menu "remove older", pick the day in the date picker, OK. */
    private static void pickDate(Activity a, Calendar day) {
        // The menu item shows a DatePickerDialog, which is the latest dialog after the idle.
        DatePickerDialog picker = (DatePickerDialog) menu(a, R.id.optmenu_signal_list_remove_older);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static boolean hasText(View v, String s) {
        // Searches depth first: a matching TextView ends the search, and any ViewGroup is searched
        // through its children in order.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (hasText(g.getChildAt(i), s)) return true;
        }
        return false;
    }
}
