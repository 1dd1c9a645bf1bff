/*
 * Shows a stacked bar chart with one bar per hour for the last seven days plus the current hour.
 * The bars count evaluation rows by their state. Each start, and each call to reloadData, runs a
 * new background task. Before loading, the task sets the x-axis formatter from its own start time
 * and interval. It then queries the database hour by hour on a worker thread and finally fills or
 * updates the chart on the UI thread. The hour index is used as the x value, and the axis
 * formatter turns it back into a time.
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
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;

public class SignalsTimelineFragment extends Fragment {

    View rootView;

    private BarChart chart;

    /**
     * trieda najde v layoute view komponenty
     */
    private void findViews() {
        // The chart is looked up only once the view exists, so findViews must run before
        // setupChart uses the chart.
        rootView = getView();
        if (null == rootView) {
            return;
        }
        chart = rootView.findViewById(R.id.sbchSignalsTimelineFragment);
    }

    /**
     * These colours are resolved to ARGB values here, because the bar data set takes colour values
     * directly. Their order matches the stack order evaluated, non-evaluated, manually added.
     */
    private int[] chartColors() {
        int[] colors = new int[3];
        colors[0] = getActivity().getResources().getColor(R.color.color_deep_purple_200);
        colors[1] = getActivity().getResources().getColor(R.color.color_gray_400);
        colors[2] = getActivity().getResources().getColor(R.color.color_teal_200);

        return colors;
    }

    @Override
    public void onStart() {
        super.onStart();
        findViews();
        // setupChart also starts the data load, so every start of the fragment reloads the bars.
        setupChart();
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signals_timeline, container, false);
    }


    /**
     * trieda nastavi graf
     */
    protected void setupChart() {
        //formatovanie popisu grafu
        Description d = chart.getDescription();
        d.setEnabled(false);

        //povolenie zoomovania grafu
        chart.setPinchZoom(true);
        // Only horizontal zoom is allowed, so the count axis stays fixed while the hours can be
        // zoomed.
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setDoubleTapToZoomEnabled(true);
        chart.setHighlightPerTapEnabled(false);


        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(false);
        chart.setHighlightFullBarEnabled(false);

        // nastavenie Y os lavej
        YAxis leftAxis = chart.getAxisLeft();
        // Counts are never negative, and granularity 1 keeps the axis labels on whole numbers.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setGranularity(1.0f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setTextColor(leftAxis.getAxisLineColor());
        //zakaze pravu Y os
        chart.getAxisRight().setEnabled(false);

        //nastavenie X osi
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // With one x unit per hour, granularity 24 spaces the labels at least a day apart.
        xAxis.setGranularity(24f);
        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(xAxis.getAxisLineColor());
        xAxis.setTextSize(12f);

        // nastavenie legendy
        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(6f);
        l.setTextSize(12f);

        l.setTextColor(xAxis.getAxisLineColor());

        // The chart styling must be set before the task posts its data.
        new LoadTimelineTask().execute();
    }

    /**
     * znovu nacita data a prekresli graf
     */
    public void reloadData() {
        // Each call creates a fresh task, because an AsyncTask can be executed only once. This
        // also recomputes startTime from the current time.
        new LoadTimelineTask().execute();
    }

    private class LoadTimelineTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task instance keeps its own database handle, cursor and entries, so concurrent
         * reloads do not share these fields.
         */
        SQLiteDatabase database = null;
        Cursor cursor = null;
        ArrayList<BarEntry> entries = new ArrayList<>();

        /**
         * The window starts seven days, or 604800000 ms, before the moment the task object is
         * created.
         */
        long startTime = DateUtils.currentTimeMillis() - (7 * 24 * 3600000L);
        /**
         * Each bucket is one hour, which is 3600000 ms.
         */
        long interval =  1 * 3600000L;


        float evaluatedCount;
        float nonEvaluatedCount;
        float manuallyAddedCount;
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                DatabaseHelper dbHelper = new DatabaseHelper(getContext());
                database = dbHelper.getReadableDatabase();

                // Runs 169 iterations: 168 full hours plus the current one. For example, hour 168
                // covers the range from startTime + 168 h to startTime + 169 h, and that range
                // contains the present moment.
                for (int hour = 0; hour < 168+1; hour++) {
                    // 168 hodin + aktualna hodina
                    if (null != cursor) {
                        // Closes the previous hour's cursor before the field is reused for the
                        // next query.
                        cursor.close();
                    }
                    evaluatedCount = 0;
                    nonEvaluatedCount = 0;
                    manuallyAddedCount = 0;
                    // Uses a half-open range, so a row at an exact hour boundary is counted only
                    // in the later bucket.
                    cursor = database.query(
                            DatabaseHelper.getEvaluationTable(),
                            new String[]{"TIMESTAMP", "EVALUATED", "MANUALLYADDED"},
                            "TIMESTAMP >= ? AND TIMESTAMP < ?",
                            new String[]{(startTime + hour * interval) + "", (startTime + (hour + 1) * interval) + ""},
                            null,
                            null,
                            null
                    );

                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            // MANUALLYADDED takes precedence. A row that is both manually added
                            // and evaluated is counted only as manually added, so each row falls
                            // into exactly one stack part.
                            if (cursor.getInt(cursor.getColumnIndex("MANUALLYADDED")) == 1) {
                                manuallyAddedCount++;
                            } else if (cursor.getInt(cursor.getColumnIndex("EVALUATED")) == 1) {
                                evaluatedCount++;
                            } else {
                                nonEvaluatedCount++;
                            }
                        }
                    }
                    // An hour with no rows still gets a bar of zeros, which keeps the x value
                    // equal to the hour index.
                    entries.add(new BarEntry(hour, new float[]{evaluatedCount, nonEvaluatedCount, manuallyAddedCount}, null));
                }

            } catch (SQLiteException e) {

            }

            if (null != cursor) {
                cursor.close();
            }
            if (null != database) {
                database.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            BarDataSet set = null;
            try {
                // On a reload, the existing data set keeps its colours and labels and only its
                // values are replaced. Both notify calls are needed so the data and the chart
                // recompute their bounds.
                if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                    set = (BarDataSet) chart.getData().getDataSetByIndex(0);
                    set.setValues(entries);
                    chart.getData().notifyDataChanged();
                    chart.notifyDataSetChanged();

                } else {
                    // On the first load, the data set is created with colours and stack labels in
                    // the same order as the float array of each entry.
                    set = new BarDataSet(entries, "");

                    set.setDrawIcons(false);
                    set.setColors(chartColors());
                    set.setStackLabels(new String[]{
                            getActivity().getString(R.string.chart_timeline_legend_evaluated),
                            getActivity().getString(R.string.chart_timeline_legend_nonevaluated),
                            getActivity().getString(R.string.chart_timeline_legend_manuallyadded)
                    });
                    ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                    dataSets.add(set);
                    BarData data = new BarData(dataSets);
                    set.setDrawValues(false);
                    chart.setData(data);
                }


                // The visible width is kept between 24 and 73 hours.
                chart.setVisibleXRangeMaximum( 73f);
                chart.setVisibleXRangeMinimum(24f);

                // This scrolls the left edge to hour 96. With a width of 73, the view covers hours
                // 96 to 169, which is the last three days plus the current hour.
                chart.moveViewToX( 96f);
                chart.setFitBars(true);

                chart.invalidate();

            } catch (Exception e) {

            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading, so the labels use the same startTime and
            // interval that the queries use.
            chart.getXAxis().setValueFormatter(new TimeAxisFormatter(startTime, interval));
        }
    }


}
