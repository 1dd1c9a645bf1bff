/*
 * Draws a stacked bar chart with one bar per day over a window that starts one year before the
 * task is created. Each bar is split into generated and manually added records that match the
 * pattern's stimulus, thought and feeling. onStart binds the chart, and configureChart sets up the
 * axes and legend and then launches TimelineLoadTask. The task looks up the pattern on the UI
 * thread and runs one query per day in the background. In onPostExecute it replaces the existing
 * data set's values or builds a new set. The same minTime and oneDay values bound the daily
 * queries and are passed to the x-axis formatter.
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

public class PatternDetailTimelineFragment extends Fragment {

    /**
     * Read in TimelineLoadTask.onPreExecute, so it must be set before onStart.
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
            chart = rootView.findViewById(R.id.sbchPatternDetailTimelineFragment);
        }
    }

    /**
     * Index 0 colors the generated part and index 1 the manual part, matching the order of the
     * values in each BarEntry.
     */
    private int[] chartColors() {
        return new int[]{
                getActivity().getResources().getColor(R.color.color_deep_purple_200),
                getActivity().getResources().getColor(R.color.color_teal_200),
        };
    }

    /**
     * Each start reconfigures the chart and starts a new load.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.bindChart();
        this.configureChart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pattern_detail_timeline, parent, false);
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

        // Daily counts are whole numbers, so the axis starts at 0 with a step of 1; only the left
        // axis is shown.
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setAxisMinimum(0);
        yAxis.setGranularity(1f);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawZeroLine(true);
        yAxis.setTextColor(yAxis.getAxisLineColor());
        chart.getAxisRight().setEnabled(false);

        // A granularity of 1 gives at most one label per day bar.
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(xAxis.getAxisLineColor());
        xAxis.setTextSize(12f);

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


        // Launched after all configuration, so the formatter and data the task sets land on a
        // configured chart.
        new TimelineLoadTask().execute();
    }

    /**
     * Asynchronous task to load per-day counts over the last year
     */
    private class TimelineLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * pattern is written in onPreExecute on the UI thread and read in doInBackground;
         * generated and manuallyAdded hold only the current day's counts.
         */
        DatabaseHelper.Pattern pattern;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<BarEntry> entries = new ArrayList<>();
        float generated;
        float manuallyAdded;
        /**
         * 31536000000 ms is 365 × 86,400,000, so the window starts 365 days before the moment the
         * task object is built.
         */
        long minTime = DateUtils.currentTimeMillis() - 31536000000L; // now minus 1 year
        /**
         * 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int before it is widened to long.
         */
        long oneDay = 1 * 1000 * 60 * 60 * 24; // one day

        @Override
        protected Void doInBackground(Void... params) {
            // A pattern that no longer exists leaves the chart empty.
            if (pattern == null) return null;
            try {
                // process query
                db = new DatabaseHelper(getContext()).getReadableDatabase();
                // Day i covers [minTime + i·oneDay, minTime + (i+1)·oneDay). Day 364 ends at the
                // creation time, and day 365 only counts rows stamped at or after it; rows older
                // than minTime are never counted.
                for (int i = 0; i < 366; i++) {
                    // Closes the previous day's cursor before the next query, so at most one is
                    // open at a time; the last one is closed after the loop.
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Reset for each day so that counts do not carry over.
                    this.generated = 0;
                    this.manuallyAdded = 0;
                    cursor = db.query(DatabaseHelper.getEvaluationTable(),
                            new String[]{"TIMESTAMP", "MANUALLYADDED", "STIMULUS", "THOUGHT", "FEELING"},
                            "TIMESTAMP >= ? AND TIMESTAMP < ? AND STIMULUS = ? AND THOUGHT = ? AND FEELING = ?",
                            new String[]{(minTime + oneDay * i) + "", (minTime + oneDay * (i + 1)) + "",
                                    Integer.toString(this.pattern.stimulus), Integer.toString(this.pattern.thought), Integer.toString(this.pattern.feeling)},
                            null, null, null);
                    // Only a MANUALLYADDED value of 1 counts as manual; anything else counts as
                    // generated.
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            if (cursor.getInt(cursor.getColumnIndex("MANUALLYADDED")) == 1) {
                                this.manuallyAdded++;
                            } else {
                                this.generated++;
                            }
                        }
                    }
                    // One entry is added per day even when the count is zero, so x equals the day
                    // offset. If an SQLiteException is thrown, entries holds only the days
                    // finished before it.
                    entries.add(new BarEntry(i, new float[]{this.generated, this.manuallyAdded}, null));
                }
            } catch (SQLiteException ex) {
            }

            // Releases the last cursor and the database, including after a failure.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread, using the same origin and step as the day windows.
            chart.getXAxis().setValueFormatter(new TimeAxisFormatter(minTime, oneDay));
            // A null pattern makes doInBackground return early, leaving entries empty.
            pattern = DatabaseHelper.getPattern(getActivity(), patternId);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // On a repeat start the existing set is reused, and both the data and the chart
                // are notified so that the bounds are recomputed.
                if (chart.getData() != null &&
                        chart.getData().getDataSetCount() > 0) {
                    BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
                    set1.setValues(entries);
                    chart.getData().notifyDataChanged();
                    chart.notifyDataSetChanged();

                } else {
                    // First load: an empty label, with the stack labels naming the two parts in
                    // the legend.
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
                // Between 31 and 62 days fit in view, and moveViewToX(365 - 62) = 303 puts the
                // left edge at day 303 so that the latest bars are shown. Any exception in this
                // block is ignored.
                chart.setVisibleXRangeMaximum(62);
                chart.setVisibleXRangeMinimum(31);
                chart.moveViewToX(365 - 62);
                chart.setFitBars(true);
                chart.invalidate();
            } catch (Exception x) {
            }
        }

    }
}
