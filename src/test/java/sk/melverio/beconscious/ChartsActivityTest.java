/*
 * Checks ChartsActivity's pie charts against rows in the et table: the toolbar subtitle counts
 * filtered and total signals, every chart fragment's slices add up to the matching signal count,
 * and a filter from DBFilterActivity narrows them all. The filter round trip is driven by hand:
 * openFilter keeps the started intent and builds the filter screen from it, and setFilter presses
 * Set and delivers that screen's result code and intent back to the charts. Other tests cover
 * charts hidden on an empty result, a tapped slice's label, no criteria and the list button; the
 * controller is torn down after each test.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityTest {

    private Context context;
    private ActivityController<ChartsActivity> controller;
    private Intent filterIntent;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshApp.reset(context);
        // The filter store is separate from the settings reset, so it is cleared too; a filter
        // left by an earlier test would shrink the counts.
        DbFilterStore.getInstance(context).clear();
    }

    @After
    public void tearDown() {
        // Only tests that called start have a controller to tear down.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void piesCountTheSignalsAndTheFilterChangesThem() {
        DatabaseHelper.populateRandomData(context, 100, "et");
        // The expected Yes count is read straight from the database: rows with OBSERVER = 1.
        int yes = rows("OBSERVER = 1");
        ChartsActivity activity = start();

        assertEquals("Signals: 100 of 100", subtitle(activity));
        // Each chart is its own fragment; all nine must be visible and count all 100 signals.
        assertEquals(9, activity.getSupportFragmentManager().getFragments().size());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertEquals(f.getClass().getSimpleName(), View.VISIBLE, f.getView().getVisibility());
            assertEquals(f.getClass().getSimpleName(), 100f, total(pie(f)), 0f);
        }
        assertEquals(yes, value(pie(activity, ObserverChart.class), "Yes"), 0f);
        assertEquals(rows("TIMELINE = -1"), value(pie(activity, TimelineChartFragment.class), "Past"), 0f);
        PieDataSet thoughts = pie(activity, ThoughtsChartFragment.class);
        // Ten slices, the last of them, index 9, labelled Others.
        assertEquals(10, thoughts.getEntryCount());
        assertEquals("Others", thoughts.getEntryForIndex(9).getLabel());

        // the filter button opens DBFilterActivity; its Set result (observer: yes) refreshes the pies
        DBFilterActivity filter = openFilter(activity);
        // Ticking the observer box and choosing its first option filters to observer Yes, the
        // count the checks below expect.
        filter.findViewById(R.id.cbDBFilterObserver).performClick();
        filter.findViewById(R.id.rbDBFilterObserver1).performClick();
        setFilter(activity, filter);

        assertEquals("Signals: " + yes + " of 100", subtitle(activity));
        // The filter strip is shown while a filter is active.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDBFilter).getVisibility());
        PieDataSet observer = pie(activity, ObserverChart.class);
        // A single slice remains, Yes, holding every filtered signal.
        assertEquals(1, observer.getEntryCount());
        assertEquals(yes, value(observer, "Yes"), 0f);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Every chart now sums to the filtered count rather than 100.
            assertEquals(f.getClass().getSimpleName(), yes, total(pie(f)), 0f);
        }
    }

    @Test
    public void stimuliAndThoughtsHideWhileTheFilterFindsNothingAndComeBackWhenItIsCleared() {
        DatabaseHelper.populateRandomData(context, 100, "et");
        ChartsActivity activity = start();
        DBFilterActivity filter = openFilter(activity);
        filter.findViewById(R.id.cbDBFilterNote).performClick();
        ((EditText) filter.findViewById(R.id.edDBFilterNote1)).setText("no such note");
        setFilter(activity, filter);

        assertEquals("Signals: 0 of 100", subtitle(activity));
        // With no rows these two charts are hidden rather than drawn empty.
        assertEquals(View.GONE, fragment(activity, StimuliChartFragment.class).getView().getVisibility());
        assertEquals(View.GONE, fragment(activity, ThoughtsChartFragment.class).getView().getVisibility());

        // The strip's clear button drops the filter; 200 ms of idling lets the charts reload
        // before the checks.
        activity.findViewById(R.id.ibDBFilterClear).performClick();
        idle(200);
        assertEquals("Signals: 100 of 100", subtitle(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.llDBFilter).getVisibility());
        for (Class<? extends Fragment> cls : Arrays.asList(StimuliChartFragment.class, ThoughtsChartFragment.class)) {
            assertEquals(cls.getSimpleName(), View.VISIBLE, fragment(activity, cls).getView().getVisibility());
            assertEquals(cls.getSimpleName(), 100f, total(pie(activity, cls)), 0f);
        }
    }

    @Test
    public void aTappedSliceShowsItsShareAndLabel() {
        DatabaseHelper.populateRandomData(context, 100, "et");
        ChartsActivity activity = start();
        Fragment fragment = fragment(activity, ObserverChart.class);
        PieChart chart = fragment.getView().findViewById(R.id.chPieChartChart1);
        // The chart must already be laid out, or the tap position below would fall on nothing.
        assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);

        // the first slice (Yes, drawn clockwise from the top) covers the point just right of straight up from the middle
        tap(chart, chart.getWidth() * 0.55f, chart.getHeight() * 0.2f);
        idle(300);

        PieDataSet set = chart.getData().getDataSet();
        PieEntry first = set.getEntryForIndex(0);
        TextView strip = fragment.getView().findViewById(R.id.tvPieChartHighLightedEntry1);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip shows the share with two decimals, " %", five spaces and the label; 40 of 100
        // gives "40.00 %     Yes".
        assertEquals(String.format("%.2f", first.getValue() / total(set) * 100) + " %     Yes", strip.getText().toString());
    }

    @Test
    public void noCriterionWarnsAndShowsNoChart() {
        // Criteria 0 selects no chart at all.
        AppSettings.saveEvaluationCriteria(context, 0);
        ChartsActivity activity = start();

        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(R.id.dialogHelperDialogMessage);
        // The warning string holds HTML, so it is compared after rendering to plain text.
        assertEquals(Html.fromHtml(context.getString(R.string.activity_evaluation_no_criteria)).toString(), message.getText().toString());
    }

    @Test
    public void theListButtonOpensTheSignalListInsteadOfTheCharts() {
        ChartsActivity activity = start();
        activity.findViewById(R.id.fabChartsActivityList1).performClick();

        // The button replaces the charts: this activity finishes and the next started activity is
        // the signal list.
        assertTrue(activity.isFinishing());
        assertEquals(SignalListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private ChartsActivity start() {
        // setup runs create, start and resume; 200 ms of idling lets posted chart loading finish.
        controller = Robolectric.buildActivity(ChartsActivity.class, new Intent(context, ChartsActivity.class)).setup();
        idle(200);
        return controller.get();
    }

    /** Clicks the filter button and starts the DBFilterActivity it asks for. */
    private DBFilterActivity openFilter(ChartsActivity activity) {
        activity.findViewById(R.id.fabChartsActivityFilter1).performClick();
        // The started intent is kept so setFilter can answer this exact request.
        filterIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DBFilterActivity.class.getName(), filterIntent.getComponent().getClassName());
        return Robolectric.buildActivity(DBFilterActivity.class, filterIntent).setup().get();
    }

    /** Presses Set in the filter screen and hands its result back to the charts. */
    private void setFilter(ChartsActivity activity, DBFilterActivity filter) {
        filter.findViewById(R.id.btDBFilterSet1).performClick();
        ShadowActivity filterShadow = shadowOf(filter);
        // Hands back whatever code and intent the filter screen set, as the system would once it
        // finishes.
        shadowOf(activity).receiveResult(filterIntent, filterShadow.getResultCode(), filterShadow.getResultIntent());
        idle(200);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, make a tap; both events are recycled after
        // dispatch.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private int rows(String where) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        // Counts the et rows that match the where clause.
        int n = (int) DatabaseUtils.queryNumEntries(db, DatabaseHelper.TABLE_ET, where);
        db.close();
        return n;
    }

    private static String subtitle(ChartsActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_main)).getSubtitle().toString();
    }

    private static Fragment fragment(ChartsActivity activity, Class<? extends Fragment> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The class must match exactly, so a subclass does not count; an absent chart fails
            // the test.
            if (f.getClass() == cls) return f;
        }
        throw new AssertionError(cls.getSimpleName() + " is not shown");
    }

    private static PieDataSet pie(ChartsActivity activity, Class<? extends Fragment> cls) {
        return pie(fragment(activity, cls));
    }

    private static PieDataSet pie(Fragment fragment) {
        PieChart chart = fragment.getView().findViewById(R.id.chPieChartChart1);
        // The chart's single data set; each slice is one entry.
        return chart.getData().getDataSet();
    }

    private static float total(PieDataSet set) {
        float sum = 0;
        for (int i = 0; i < set.getEntryCount(); i++) sum += set.getEntryForIndex(i).getValue();
        return sum;
    }

    private static float value(PieDataSet set, String label) {
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getLabel().equals(label)) return set.getEntryForIndex(i).getValue();
        }
        // A label with no slice yields 0.
        return 0f;
    }
}
