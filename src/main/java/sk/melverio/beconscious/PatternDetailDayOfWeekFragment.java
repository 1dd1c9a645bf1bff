/*
 * Draws a stacked bar chart of how often one pattern occurred on each day of the week, splitting
 * generated rows from manually added ones. onCreateView inflates the layout, onStart binds the
 * chart, configures it and starts a LoadDataTask. The task looks up the pattern on the main
 * thread, counts matching evaluation rows per day in the background, then pushes seven stacked
 * entries into the chart. setPatternId has to be called before onStart, since the id is read when
 * loading starts.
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

public class PatternDetailDayOfWeekFragment extends Fragment {

    View rootView;
    private BarChart chart;
    /**
     * Stays 0 until setPatternId is called; the load task reads it in onPreExecute.
     */
    private int patternId = 0;

    /**
     * getView returns the view built in onCreateView, which has already returned by the time
     * onStart runs.
     */
    private void bindViews()
    {
        rootView = this.getView();
        if (rootView!=null) {
            chart=rootView.findViewById(R.id.sbchPatternDetailDayOfWeekFragment);
        }
    }

    /**
     * This callback will be executed when the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        //Set the interface elements when fragment starts
        bindViews();
        // setupChart needs the chart bound first, and because it also starts loading, every
        // onStart reloads the counts.
        setupChart();
    }

    /**
     * This callback will be executed by the activity when it's
     * time for the fragment to draw its user interface.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){

        return  inflater.inflate(R.layout.fragment_pattern_detail_dayofweek,
                container, false);
    }

    /**
     * Only takes effect on the next load, which starts in onStart.
     */
    public void setPatternId(int patternId)
    {
        this.patternId=patternId;
    }


    protected void setupChart()
    {
        // disable the description text
        chart.getDescription().setEnabled(false);

        chart.setPinchZoom(true);


        // Only horizontal scaling is allowed, so the count axis stays fixed while zooming across
        // days.
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setDoubleTapToZoomEnabled(true);

        //disable highlighting after click
        chart.setHighlightPerTapEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);


        chart.setDrawValueAboveBar(false);
        chart.setHighlightFullBarEnabled(false);


        // get the left y-axis object
        YAxis leftAxis = chart.getAxisLeft();

        // set the left y-axis minimum to 0
        leftAxis.setAxisMinimum(0f);
        // Granularity 1 keeps the count axis on whole numbers, since the values are event counts.
        leftAxis.setGranularity(1f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setTextColor(leftAxis.getAxisLineColor());



        // disable the right y-axis since we don't have any right labels
        YAxis rightAxis = chart.getAxisRight();


        rightAxis.setEnabled(false);

        // get x-axis object to customize it to our needs
        XAxis xl = chart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Step 1 gives one label per day index 1 to 7, formatted by the DayOfWeekFormatter set in
        // onPreExecute.
        xl.setGranularity(1f);
        xl.setDrawGridLines(false);
        xl.setTextColor(xl.getAxisLineColor());
        xl.setTextSize(12f);

        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(6f);
        l.setTextSize(12f);
        l.setTextColor(xl.getAxisLineColor());


        // A new task instance is created on each call because an AsyncTask can run only once; it
        // must be started on the main thread.
        new LoadDataTask().execute();

    }

    /**
     * Holds the state of one load: onPreExecute sets pattern on the main thread, doInBackground
     * fills the count arrays and entries, and onPostExecute reads entries.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // A pattern that no longer exists leaves the chart empty.
            if (pattern == null) return null;

            // Selects every evaluation row whose stimulus, thought and feeling all equal those of
            // the pattern, in the table DatabaseHelper.getEvaluationTable names.
            try  {
                DatabaseHelper helper = new DatabaseHelper(getContext());
                database = helper.getReadableDatabase();



                cursor = database.query(DatabaseHelper.getEvaluationTable(), new String[]{"TIMESTAMP","MANUALLYADDED","STIMULUS" , "THOUGHT" , "FEELING" }, "STIMULUS = ? AND THOUGHT = ? AND FEELING = ?" , new String[]{ Integer.toString(pattern.stimulus), Integer.toString(pattern.thought),Integer.toString(pattern.feeling)}, null, null, null );
                if (cursor.getCount()>0) //if database is not empty

                {

                    while (cursor.moveToNext()) {
                        // The arrays have 8 slots and only indexes 1 to 7 are charted, so
                        // getDayOfWeek is expected to return 1 to 7.
                        dayIndex = DateUtils.getDayOfWeek(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));

                        // MANUALLYADDED equal to 1 counts as manual and any other value as
                        // generated; for example three rows on day 3 flagged 1, 0, 0 give
                        // manuals[3] = 1 and nonManuals[3] = 2.
                        if (cursor.getInt(cursor.getColumnIndex("MANUALLYADDED"))==1 )
                        {
                            manuals[dayIndex]++;
                        }
                        else
                        {
                            nonManuals[dayIndex]++;
                        }

                    }

                }

            } catch (SQLiteException e) {
                //Data couldn't be read from db, everything is zero
            }

            // Closing comes after the catch, so cursor and database are released both on success
            // and after an SQLiteException.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }

            //one stacked entry (generated, manually added) for each day of week
            for (int i=1;i<8;i++) {
                // Stack order is generated then manual, matching the order of the stack labels and
                // of the colors from getChartColors.
                entries.add(new BarEntry( i, new float[]{ nonManuals[i],manuals[i] } , null));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Any exception while building the chart, for example when getActivity returns null
            // after detaching, is caught and the chart is left as it was.
            try {
                BarDataSet set;

                // When the chart already holds data, as on a later onStart, the first dataset's
                // values are replaced instead of building new BarData.
                if (chart.getData() != null &&
                        chart.getData().getDataSetCount() > 0) {
                    set = (BarDataSet) chart.getData().getDataSetByIndex(0);
                    set.setValues(entries);
                    chart.getData().notifyDataChanged();
                    chart.notifyDataSetChanged();
                } else {
                    // create a dataset and give it a type
                    set = new BarDataSet(entries, "");
                    set.setDrawIcons(false);
                    set.setColors(getChartColors());

                    set.setStackLabels(new String[]{getActivity().getString(R.string.activity_pattern_detail_timeline_legend_ingenerated), getActivity().getString(R.string.activity_pattern_detail_timeline_legend_inmanuallyadded)});


                    ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                    dataSets.add(set);

                    BarData data = new BarData(dataSets);

                    set.setDrawValues(false);
                    chart.setData(data);
                }


                // Equal minimum and maximum fix the viewport to all seven days at once.
                chart.setVisibleXRangeMaximum(7);
                chart.setVisibleXRangeMinimum(7);
                chart.setFitBars(true);

                chart.invalidate();
            }
            catch (Exception e)
            {

            }


        }


        /**
         * Opened in doInBackground and closed there once reading is done.
         */
        SQLiteDatabase database = null;
        Cursor cursor=null;
        @Override
        protected void onPreExecute() {
            chart.getXAxis().setValueFormatter(new DayOfWeekFormatter());
            // getPattern runs here on the main thread, so doInBackground sees the result; a null
            // result makes it skip the query and chart zero bars.
            pattern = DatabaseHelper.getPattern(getActivity(), patternId);
        }


        //Custom parts
        DatabaseHelper.Pattern pattern;
        int dayIndex=0;
        ArrayList<BarEntry> entries = new ArrayList<>();
        /**
         * Eight slots let the day index be used directly; index 0 is never charted.
         */
        float[] nonManuals=new float[8];
        float[] manuals=new float[8];


    }

    //primary color and its soft variant
    private int[] getChartColors()
    {
        // The first color goes to the first stack value (generated) and the second to the manually
        // added value.
        return new int[]{
                getActivity().getResources().getColor(R.color.color_deep_purple_200)
                ,getActivity().getResources().getColor(R.color.color_teal_200)
        };
    }


}
