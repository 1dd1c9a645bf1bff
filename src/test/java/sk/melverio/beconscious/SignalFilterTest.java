/*
 * Checks the signal list's database filter end to end. The list's filter button starts
 * DBFilterActivity for a result; the test makes its choices on that screen, presses Set and feeds
 * the returned intent back to the list. setUp evaluates three signals with the feelings fear, joy
 * and fear, so a fear filter should keep two of three. The assertions read the adapter count, the
 * toolbar subtitle "Signals: shown of total" and the filter bar, which stays hidden while no
 * filter is in force. Choices are passed as FilterChoice lambdas, so one helper drives every test.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignalFilterTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset(app);
        // three signals through the app: fear, joy, fear
        String[] feelings = {"fear", "joy", "fear"};
        // Signals get ids 1, 2, 3 in creation order, so i + 1 addresses the signal just created.
        for (int i = 0; i < feelings.length; i++) {
            NotificationReceiver.handleManualSignal(app, null);
            Activity a = Robolectric.buildActivity(SignalEvaluationActivity.class,
                    new Intent(app, SignalEvaluationActivity.class).putExtra("signal_id", i + 1)).setup().get();
            choose(a, R.id.spEvaluateFeelings, feelings[i]);
            a.findViewById(R.id.btSignalEvaluationSave1).performClick();
        }
    }

    private static void choose(Activity a, int spinnerId, String text) {
        Spinner spinner = a.findViewById(spinnerId);
        @SuppressWarnings("unchecked")
        int pos = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(text);
        assertTrue(text + " offered", pos >= 0);
        spinner.setSelection(pos);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the screen's filter button, runs the filter screen it starts (request 50) with the given
     * choices, and hands its result back.
     */
    private static void filter(Activity host, int fabId, FilterChoice choice) {
        host.findViewById(fabId).performClick();
        // getNextStartedActivityForResult returns both the intent and the request code, so the
        // test can check that the code is 50.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(50, started.requestCode);
        assertEquals(DBFilterActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity f = Robolectric.buildActivity(DBFilterActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the saved filter and the lists come 100 ms later
        choice.make(f);
        f.findViewById(R.id.btDBFilterSet1).performClick();
        assertTrue(f.isFinishing());
        // The result code and data the filter screen set are handed to the host's
        // onActivityResult, and the idle afterwards lets the list refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        shadowOf(host).receiveResult(started.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        idle();
    }

    private interface FilterChoice {
        void make(Activity filterScreen);
    }

    private static final FilterChoice FEAR = f -> {
        ((CheckBox) f.findViewById(R.id.cbDBFilterFeelings)).setChecked(true);
        choose(f, R.id.spDBFilterFeelings, "fear");
    };

    private static String subtitle(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar_main)).getSubtitle().toString();
    }

    private static int shownRows(Activity list) {
        return ((RecyclerView) list.findViewById(R.id.rvSignalListRecyclerView1)).getAdapter().getItemCount();
    }

    private static String feelingOfRow(Activity list, int position) {
        RecyclerView rv = list.findViewById(R.id.rvSignalListRecyclerView1);
        // Rows are scrolled into view and laid out first, because view holders exist only for
        // bound rows.
        rv.scrollToPosition(position);
        idle();
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tvSignalListItemFeelings1)).getText().toString();
    }

    private static SignalListActivity openList() {
        SignalListActivity list = Robolectric.buildActivity(SignalListActivity.class).setup().get();
        // Idles so that the loading the list posts has run before the rows are counted.
        idle();
        return list;
    }

    @Test
    public void aFeelingFilterShowsOnlyItsSignalsAndTheBarClearsIt() {
        SignalListActivity list = openList();
        assertEquals(View.GONE, list.findViewById(R.id.llDBFilter).getVisibility());

        filter(list, R.id.fabSignalListFilter1, FEAR);
        assertEquals(2, shownRows(list));
        assertEquals("I felt fear.", feelingOfRow(list, 0));
        assertEquals("I felt fear.", feelingOfRow(list, 1));
        assertEquals("Signals: 2 of 3", subtitle(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.llDBFilter).getVisibility());
        assertEquals("I felt: fear", ((TextView) list.findViewById(R.id.tvDBFilterText1)).getText().toString());

        // The clear button in the filter bar removes the filter directly, without going through
        // the filter screen.
        list.findViewById(R.id.ibDBFilterClear).performClick();
        assertEquals(3, shownRows(list));
        assertEquals("Signals: 3 of 3", subtitle(list));
        assertEquals(View.GONE, list.findViewById(R.id.llDBFilter).getVisibility());
    }

    @Test
    public void resetOnTheFilterScreenRemovesTheSavedFilter() {
        SignalListActivity list = openList();
        filter(list, R.id.fabSignalListFilter1, FEAR);
        assertEquals(2, shownRows(list));

        filter(list, R.id.fabSignalListFilter1, f -> {
            // the screen shows the filter in force
            assertTrue(((CheckBox) f.findViewById(R.id.cbDBFilterFeelings)).isChecked());
            assertEquals("fear", ((Spinner) f.findViewById(R.id.spDBFilterFeelings)).getSelectedItem());
            // Reset unticks the card, so the Set that follows returns no filter and all three rows
            // come back.
            f.findViewById(R.id.btDBFilterReset1).performClick();
            assertFalse(((CheckBox) f.findViewById(R.id.cbDBFilterFeelings)).isChecked());
        });
        assertEquals(3, shownRows(list));
        assertEquals(View.GONE, list.findViewById(R.id.llDBFilter).getVisibility());
    }

    @Test
    public void aTickedCardWithoutAnOptionIsIgnored() {
        SignalListActivity list = openList();
        // Only the observer card is ticked and no option is chosen; the list still shows all three
        // signals and no filter bar.
        filter(list, R.id.fabSignalListFilter1, f -> ((CheckBox) f.findViewById(R.id.cbDBFilterObserver)).setChecked(true));
        assertEquals(3, shownRows(list));
        assertEquals("Signals: 3 of 3", subtitle(list));
        assertEquals(View.GONE, list.findViewById(R.id.llDBFilter).getVisibility());
    }

}
