/*
 * Drives the signal evaluation screen through Robolectric the way a user would. Signals are
 * created with the manual-signal entry point and then reached from the dashboard, from the
 * notification action or from the add-signal button, and the saved choices are read back through
 * DatabaseHelper.getEvaluation. Each test starts from FreshApp.reset, so signal ids count from 1
 * in the order they are created and the second signal is the newest. Other tests switch evaluation
 * criteria off in the options-menu dialog, add reaction patterns through AddPatternActivity to see
 * which saves start the recommendation screen, and untick a feeling in the list-of-values screen
 * to show that an older record still saves. The helpers idle the main looper before they look up
 * dialogs, rows or started activities, so that work posted to it has run.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignalEvaluationTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The reset runs before every test, so ids start at 1 and the criteria test can expect all
        // eleven criterion bits to be set before it turns one off.
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset(app);
    }

    /** "Signal now" (drawer nav_gener_signal): one new unevaluated row. */
    private void signalNow() {
        // Each call adds the next signal row, so two calls give signals 1 and 2.
        NotificationReceiver.handleManualSignal(app, null);
    }

    private static void choose(Activity a, int spinnerId, String text) {
        Spinner spinner = a.findViewById(spinnerId);
        @SuppressWarnings("unchecked")
        int pos = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(text);
        assertTrue(text + " offered", pos >= 0);
        spinner.setSelection(pos);
    }

    private static Activity open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be clicked straight away.
        return Robolectric.buildActivity(SignalEvaluationActivity.class, intent).setup().get();
    }

    private Intent evaluationOf(int signalId) {
        return new Intent(app, SignalEvaluationActivity.class).putExtra("signal_id", signalId);
    }

    private static void idle() {
        // Runs every task already due on the main looper; Robolectric's paused looper would
        // otherwise hold posted work back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDashboardIconEvaluatesTheNewestSignal() {
        // Two signals are created so the test can show that the icon picks id 2 and leaves id 1
        // untouched.
        signalNow();
        signalNow();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivMainActivityLastSignalEvaluate1).performClick();
        // The click starts an activity instead of changing the dashboard; the shadow records the
        // intent, which the test then launches itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SignalEvaluationActivity.class.getName(), intent.getComponent().getClassName());

        Activity a = open(intent);
        // The toolbar subtitle shows the formatted timestamp of signal 2, which confirms that the
        // newest signal was opened.
        assertEquals(DateUtils.formatDateTime(DatabaseHelper.getEvaluation(app, 2).timestamp),
                ((Toolbar) a.findViewById(R.id.toolbar_main)).getSubtitle().toString());
        a.findViewById(R.id.rbEvaluateObserver1).performClick();
        choose(a, R.id.spEvaluateFeelings, "fear");
        choose(a, R.id.spEvaluateThoughts, "death");
        ((EditText) a.findViewById(R.id.edEvaluateNote1)).setText("at the funeral");
        a.findViewById(R.id.btSignalEvaluationSave1).performClick();

        assertTrue(a.isFinishing());
        DatabaseHelper.Evaluation newest = DatabaseHelper.getEvaluation(app, 2);
        assertTrue(newest.evaluated);
        assertEquals(1, newest.observer);
        // The spinner texts are stored as numbers: "fear" as 7 and "death" as 20, the same numbers
        // the pattern tests pass as extras.
        assertEquals(7, newest.feeling);
        assertEquals(20, newest.thought);
        assertEquals("at the funeral", newest.note);
        // The center stays at -99 because no center button was tapped here, whereas the
        // manual-signal test taps rbEvaluateCenter2 and gets 2.
        assertEquals(-99, newest.center);
        assertFalse(DatabaseHelper.getEvaluation(app, 1).evaluated);
    }

    @Test
    public void theNotificationActionOpensTheLatestSignalAndDismissesIt() {
        signalNow();
        signalNow();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 2568 is looked up, and its first action's pending
        // intent is unwrapped into the intent it would send.
        Notification n = shadowOf(nm).getNotification(2568);
        Intent tap = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // The shortcut screen forwards to the evaluation screen, finishes itself and cancels the
        // notification, and all three are checked before the forwarded intent is opened.
        Activity shortcut = Robolectric.buildActivity(SignalEvaluationShortcutActivity.class, tap).setup().get();
        Intent intent = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(SignalEvaluationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(shortcut.isFinishing());
        assertNull(shadowOf(nm).getNotification(2568));

        Activity a = open(intent);
        choose(a, R.id.spEvaluateFeelings, "joy");
        a.findViewById(R.id.btSignalEvaluationSave1).performClick();
        // "joy" is stored as 14, and only the newest signal is changed.
        assertEquals(14, DatabaseHelper.getEvaluation(app, 2).feeling);
        assertFalse(DatabaseHelper.getEvaluation(app, 1).evaluated);
    }

    @Test
    public void aManualSignalOpensItsEvaluationWithTheManualHint() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivMainActivityAddSignalManually1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SignalEvaluationActivity.class.getName(), intent.getComponent().getClassName());

        Activity a = open(intent);
        // When the evaluation is opened from the add button, its top text is the manual-signal
        // recommendation string.
        assertEquals(a.getString(R.string.evaluate_text_reccommendation_manually),
                ((TextView) a.findViewById(R.id.tvSignalEvaluationTopText)).getText().toString());
        a.findViewById(R.id.rbEvaluateCenter2).performClick();
        a.findViewById(R.id.btSignalEvaluationSave1).performClick();
        DatabaseHelper.Evaluation e = DatabaseHelper.getEvaluation(app, 1);
        // The row the add button created carries the manually-added flag along with the tapped
        // center value 2.
        assertTrue(e.manuallyAdded);
        assertTrue(e.evaluated);
        assertEquals(2, e.center);
    }

    private static AlertDialog openCriteriaMenu(Activity a) {
        shadowOf(a).clickMenuItem(R.id.optmenu_signal_evaluation_criteria);
        idle();
        // The menu item shows an AlertDialog; idling lets it appear, so the latest shown dialog is
        // the criteria list.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void toggle(AlertDialog dialog, int item) {
        // as a user: scroll the item into view (the list ticks the stored criteria as it shows them), tap it
        ListView list = dialog.getListView();
        // Selecting the item scrolls it into view, and the idle lays out its row, which also ticks
        // it from the stored criteria.
        list.setSelection(item);
        idle();
        // A ListView only holds children for visible rows, so the child index is the position
        // minus the first visible position; for example, item 6 with rows 2 onward visible is
        // child 4.
        list.performItemClick(list.getChildAt(item - list.getFirstVisiblePosition()), item, item);
    }

    /** Whether one of the app's message dialogs (DialogHelper) shown so far starts with this text. */
    private static boolean shown(String start) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // Only DialogHelper's layout has this message view; other dialogs return null and are
            // skipped.
            TextView m = d.findViewById(R.id.dialogHelperDialogMessage);
            if (m != null && m.getText().toString().startsWith(start)) return true;
        }
        return false;
    }

    @Test
    public void theCriteriaMenuChoosesTheCardsAndWarnsWhenPatternsLoseACriterion() {
        signalNow();
        Activity a = open(evaluationOf(1));
        AlertDialog dialog = openCriteriaMenu(a);
        // List position 6 corresponds to bit 0x40 in the stored criteria mask, as the assertion
        // below shows.
        toggle(dialog, 6); // thoughts
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(View.GONE, a.findViewById(R.id.card_evaluate_thoughts).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_evaluate_feelings).getVisibility());
        // 0x7FF sets eleven criterion bits; clearing 0x40 leaves 0x7BF, which is 1983.
        assertEquals(0x7FF & ~0x40, AppSettings.evaluationCriteria);
        // Switching thoughts off triggers the warning that reaction patterns need that criterion.
        assertTrue(shown("Reaction patterns need the criteria"));
        // stored: a new evaluation and the filter show the same cards
        Activity again = open(evaluationOf(1));
        assertEquals(View.GONE, again.findViewById(R.id.card_evaluate_thoughts).getVisibility());
        Activity filter = Robolectric.buildActivity(DBFilterActivity.class).setup().get();
        assertEquals(View.GONE, filter.findViewById(R.id.card_dbfilter_thoughts).getVisibility());
        assertEquals(View.VISIBLE, filter.findViewById(R.id.card_dbfilter_feelings).getVisibility());
    }

    @Test
    public void everyCriterionOffWarns() {
        signalNow();
        Activity a = open(evaluationOf(1));
        AlertDialog dialog = openCriteriaMenu(a);
        // Positions 0 to 10 are toggled once each, the same eleven items as the bits in 0x7FF.
        for (int i = 0; i < 11; i++) toggle(dialog, i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // With nothing left on, even the first and last cards are hidden and the no-criterion
        // warning is shown.
        assertEquals(View.GONE, a.findViewById(R.id.card_evaluate_observer).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.card_evaluate_stimuli).getVisibility());
        assertTrue(shown("No evaluation criterion is switched on."));
    }

    private void addPattern(int stimulus, int thought, int feeling, String recommendation) {
        // The extras carry the stored numbers of the stimulus, thought and feeling, so the pattern
        // matches evaluations that store those same numbers.
        Intent intent = new Intent(app, AddPatternActivity.class).putExtra("pattern_stimulus", stimulus)
                .putExtra("pattern_thought", thought).putExtra("pattern_feeling", feeling);
        Activity p = Robolectric.buildActivity(AddPatternActivity.class, intent).setup().get();
        ((EditText) p.findViewById(R.id.edAddPatternName1)).setText("Fear of death");
        ((EditText) p.findViewById(R.id.edAddPatternReccommendation1)).setText(recommendation);
        p.findViewById(R.id.btAddPatternSave1).performClick();
        // The screen finishing confirms that the save was accepted.
        assertTrue(p.isFinishing());
    }

    private Activity evaluateOldPersonDeathFear(int signalId) {
        Activity a = open(evaluationOf(signalId));
        choose(a, R.id.spEvaluateStimuli, "the look at an old person");
        choose(a, R.id.spEvaluateThoughts, "death");
        choose(a, R.id.spEvaluateFeelings, "fear");
        a.findViewById(R.id.btSignalEvaluationSave1).performClick();
        // Advances the main looper clock by 400 ms so that anything the save posted with a delay
        // has run before the caller looks for a started screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return a;
    }

    @Test
    public void aMatchingPatternShowsItsRecommendationAfterSave() {
        // Thought 20 and feeling 7 are what "death" and "fear" store, and stimulus 12 goes with
        // "the look at an old person" chosen in evaluateOldPersonDeathFear.
        addPattern(12, 20, 7, "Breathe and look at the fear.");
        signalNow();
        Activity a = evaluateOldPersonDeathFear(1);

        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(PatternRecommendationActivity.class.getName(), intent.getComponent().getClassName());
        Activity r = Robolectric.buildActivity(PatternRecommendationActivity.class, intent).setup().get();
        assertEquals("Breathe and look at the fear.",
                ((TextView) r.findViewById(R.id.tvPatternRecommendationText1)).getText().toString());
        // The recommendation screen also names the pattern's feeling at the end of its feelings
        // label.
        assertTrue(((TextView) r.findViewById(R.id.tvReactionPatternFeelings1)).getText().toString().endsWith("fear"));
        r.findViewById(R.id.btPatternRecommendationClose).performClick();
        assertTrue(r.isFinishing());

        // only the first evaluation of a signal offers it
        Activity second = evaluateOldPersonDeathFear(1);
        // Saving signal 1 a second time starts nothing, since only its first evaluation offers the
        // recommendation.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void noRecommendationOpensWithoutTextOrWhenSwitchedOff() {
        // A pattern with an empty recommendation matches, but no screen opens.
        addPattern(12, 20, 7, "");
        signalNow();
        assertNull(shadowOf(evaluateOldPersonDeathFear(1)).getNextStartedActivity());

        // Recommendations are switched off before the second pattern, which has text, so this
        // shows the setting alone suppresses the screen.
        AppSettings.setRecommendationEnabled(app, false);
        addPattern(19, 5, 11, "Notice the jealousy.");
        signalNow();
        // Signal 2 is the one created by the second signalNow in this test.
        Activity a = open(evaluationOf(2));
        choose(a, R.id.spEvaluateStimuli, "perfume scent");
        choose(a, R.id.spEvaluateThoughts, "partner");
        choose(a, R.id.spEvaluateFeelings, "jealousy");
        a.findViewById(R.id.btSignalEvaluationSave1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aRecordWhoseFeelingWasLaterUntickedStillSaves() {
        signalNow();
        Activity a = open(evaluationOf(1));
        choose(a, R.id.spEvaluateFeelings, "fear");
        // The first save stores "fear", which is 7.
        a.findViewById(R.id.btSignalEvaluationSave1).performClick();

        // the feelings edit-list button opens the list of feelings; untick "fear" there
        Activity b = open(evaluationOf(1));
        b.findViewById(R.id.btEvaluateFeelingsEditList1).performClick();
        Intent lovIntent = shadowOf(b).getNextStartedActivity();
        assertEquals(LOVActivity.class.getName(), lovIntent.getComponent().getClassName());
        // lov_type 1 selects the feelings list of values.
        assertEquals(1, lovIntent.getIntExtra("lov_type", 0));
        Activity lov = Robolectric.buildActivity(LOVActivity.class, lovIntent).setup().get();
        RecyclerView rv = lov.findViewById(R.id.rvLOVRecyclerView1);
        boolean unticked = false;
        // The loop stops at the first row named "fear"; each row is scrolled into view first
        // because RecyclerView only binds visible rows.
        for (int i = 0; i < rv.getAdapter().getItemCount() && !unticked; i++) {
            View row = row(rv, i);
            if ("fear".contentEquals(((TextView) row.findViewById(R.id.tvLOVItemName1)).getText())) {
                row.findViewById(R.id.cbLOVItemEnabled1).performClick();
                unticked = true;
            }
        }
        assertTrue(unticked);
        // After the untick, the feelings store no longer lists "fear" as enabled.
        assertFalse(java.util.Arrays.asList(FeelingsStore.getInstance(app).getEnabledFeelings()).contains("fear"));

        Activity c = open(evaluationOf(1));
        // The reopened record still shows "fear" selected even though it is no longer offered as
        // enabled.
        assertEquals("fear", ((Spinner) c.findViewById(R.id.spEvaluateFeelings)).getSelectedItem());
        c.findViewById(R.id.rbEvaluateObserver0).performClick();
        c.findViewById(R.id.btSignalEvaluationSave1).performClick();
        assertTrue(c.isFinishing());
        DatabaseHelper.Evaluation e = DatabaseHelper.getEvaluation(app, 1);
        // The save keeps the stored feeling 7 alongside the newly chosen observer 0.
        assertEquals(7, e.feeling);
        assertEquals(0, e.observer);
    }

    /** The row view at position, scrolled into view as a user would. */
    private static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        idle();
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, hence the
        // scroll and idle before it.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
