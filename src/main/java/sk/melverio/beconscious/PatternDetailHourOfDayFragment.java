/*
 * Draws a stacked bar chart with 24 bars, one per hour of the day. Each bar is split into
 * generated and manually added records that match the pattern's stimulus, thought and feeling.
 * onStart binds the chart, and configureChart sets up the axes and legend and then launches
 * HourOfDayLoadTask. The task looks up the pattern on the UI thread in onPreExecute and counts
 * rows in doInBackground. In onPostExecute it either replaces the values of the existing data set
 * or builds a new one. Each entry stores its two values as generated first and manually added
 * second, and the colors and stack labels follow that same order.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;

public class PatternDetailHourOfDayFragment extends Fragment {

    /**
     * Read by HourOfDayLoadTask.onPreExecute, so it must be set before onStart.
     */
    private int patternId = 0;
    View rootView;
    private BarChart chart;

    /**
     * The chart stays null if there is no view yet, and configureChart uses it without a check.
     */
    private void bindChart() {
        rootView = getView();
        if (rootView != null) {
            chart = rootView.findViewById(R.id.sbchPatternDetailHourOfDayFragment);
        }
    }

    /**
     * Index 0 colors the generated part of each stack and index 1 the manually added part,
     * matching the value order in each BarEntry.
     */
    private int[] chartColors() {
        return new int[]{
                getActivity().getResources().getColor(R.color.color_deep_purple_200),
                getActivity().getResources().getColor(R.color.color_teal_200),
        };
    }

    /**
     * Every start reconfigures the chart and launches a fresh load, so returning to the fragment
     * refreshes the counts.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.bindChart();
        this.configureChart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pattern_detail_hourofday, parent, false);
    }

    public void setPatternId(int patternId) {
        this.patternId = patternId;
    }

    /**
     * Configure the chart
     */
    protected void configureChart() {
        chart.getDescription().setEnabled(false);
        chart.setPinchZoom(true);
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setDoubleTapToZoomEnabled(true);
        chart.setHighlightPerTapEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(false);
        chart.setHighlightFullBarEnabled(false);

        // Counts are whole numbers, so the axis starts at 0 and steps by 1. The right axis is
        // turned off so that only the left one is shown.
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setAxisMinimum(0);
        yAxis.setGranularity(1f);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawZeroLine(true);
        yAxis.setTextColor(yAxis.getAxisLineColor());
        chart.getAxisRight().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        // A granularity of 1 gives at most one label per hour bar.
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(xAxis.getAxisLineColor());
        xAxis.setTextSize(12f);

        // The legend entries come from the stack labels set in onPostExecute.
        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setFormSize(8f);
        legend.setFormToTextSpace(4f);
        legend.setXEntrySpace(6f);
        legend.setTextSize(12f);
        legend.setTextColor(xAxis.getAxisLineColor());
        // Started last, so the formatter and data the task installs land on a chart that is
        // already configured.
        new HourOfDayLoadTask().execute();
    }

    /**
     * Asynchronous task to load data distribution between 0-23 hours
     */
    private class HourOfDayLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * pattern is set on the UI thread in onPreExecute and read in doInBackground; the task's
         * other fields are only used by doInBackground and onPostExecute.
         */
        DatabaseHelper.Pattern pattern;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<BarEntry> entries = new ArrayList<>();
        /**
         * There is one slot per hour, and DateUtils.getHourOfDay must return 0 to 23 or the
         * increment overflows the array.
         */
        float[] generated = new float[24];
        /**
         * Counts manual rows per hour, in step with generated.
         */
        float[] manuallyAdded = new float[24];
        int hour = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // A pattern that no longer exists leaves the chart empty.
            if (pattern == null) return null;
            // Reads every matching row of the evaluation table, with no time limit, and sorts it
            // into an hour bucket.
            try {
                // process query
                db = new DatabaseHelper(getContext()).getReadableDatabase();

                // The triple is bound as string arguments to the three placeholders, in stimulus,
                // thought, feeling order.
                cursor = db.query(DatabaseHelper.getEvaluationTable(),
                        new String[]{"TIMESTAMP", "MANUALLYADDED", "STIMULUS", "THOUGHT", "FEELING"},
                        "STIMULUS = ? AND THOUGHT = ? AND FEELING = ?", new String[]{Integer.toString(pattern.stimulus), Integer.toString(pattern.thought), Integer.toString(pattern.feeling)}, null, null, null);
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // For example, a record whose timestamp falls at 14:xx adds to index 14.
                        hour = DateUtils.getHourOfDay(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
                        // Only a MANUALLYADDED value of 1 counts as manual; any other value counts
                        // as generated.
                        if (cursor.getInt(cursor.getColumnIndex("MANUALLYADDED")) == 1) {
                            this.manuallyAdded[hour]++;
                        } else {
                            this.generated[hour]++;
                        }
                    }
                }
            } catch (SQLiteException ex) {
            }

            // Closed after the try block, so they are released even when the query throws; counts
            // made before the failure are kept.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            // Always 24 entries, with x equal to the hour and the stack ordered as [generated,
            // manual]; hours with no rows give zero-height bars.
            for (int i = 0; i < 24; i++) {
                entries.add(new BarEntry(i, new float[]{this.generated[i], this.manuallyAdded[i]}, null));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work starts.
            chart.getXAxis().setValueFormatter(new AxisLabelFormatter());
            // A null result makes doInBackground return early, so entries stays empty.
            pattern = DatabaseHelper.getPattern(getActivity(), patternId);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // On a repeat start the existing set is reused: its values are replaced, and both
                // the data and the chart are notified so that bounds and axes are recomputed.
                if (chart.getData() != null &&
                        chart.getData().getDataSetCount() > 0) {
                    BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
                    set1.setValues(entries);
                    chart.getData().notifyDataChanged();
                    chart.notifyDataSetChanged();

                } else {
                    // First load: the empty label leaves the legend to the two stack labels.
                    BarDataSet set1 = new BarDataSet(entries, "");
                    set1.setDrawIcons(false);
                    set1.setColors(chartColors());
                    set1.setStackLabels(new String[]{
                            getActivity().getString(R.string.activity_pattern_detail_timeline_legend_ingenerated),
                            getActivity().getString(R.string.activity_pattern_detail_timeline_legend_inmanuallyadded)
                    });

                    ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                    dataSets.add(set1);
                    BarData barData = new BarData(dataSets);
                    set1.setDrawValues(false);
                    chart.setData(barData);
                }
                // Between 6 and 24 bars fit in view; moveViewToX(24 / 4) puts the left edge at
                // hour 6. Any exception in this block is caught and ignored, which leaves the
                // chart as it was.
                chart.setVisibleXRangeMaximum(24);
                chart.setVisibleXRangeMinimum(6);
                chart.moveViewToX(24 / 4);
                chart.setFitBars(true);
                chart.invalidate();
            } catch (Exception x) {
            }
        }

    }
}
