/*
 * Builds the pie chart of evaluations grouped by their CENTER answer. onStart first lets the base
 * class look up the views, then sets the texts, then calls setupChart, which in turn calls
 * createDataSet. createDataSet counts the rows in the evaluation table per CENTER value, applying
 * the filter of the host activity, and turns each count into a labelled slice. It then gives each
 * slice a colour resource chosen by its label.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;

public class CenterChartFragment extends PieChartFragment {

    @Override
    public void onStart() {
        super.onStart();
        setLabelText(getString(R.string.evaluate_title_center));
        setInfoText(getString(R.string.chart_infotext_center));
        setupChart();
    }

    @Override
    protected PieDataSet createDataSet() {
        // Stays empty if the query fails or the host activity is not a ChartFilter, because the
        // catch below swallows the error. The chart then gets a data set with no slices.
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            // Groups the rows by CENTER and counts each group. Because the order is CENTER DESC,
            // the value 3 comes before 2, 1 and -99, and the slices follow that order.
            Cursor cursor = database.query(
                    DatabaseHelper.getEvaluationTable(),
                    new String[]{"CENTER", "COUNT(CENTER) AS count"},
                    ((ChartFilter) getActivity()).getSelection(),
                    ((ChartFilter) getActivity()).getSelectionArgs(),
                    "CENTER",
                    null,
                    "CENTER DESC"
            );

            if (null != cursor) {
                int value;
                int count;
                while (null != cursor && cursor.moveToNext()) {
                    value = cursor.getInt(cursor.getColumnIndex("CENTER"));
                    count = cursor.getInt(cursor.getColumnIndex("count"));
                    // Only the values 1, 2, 3 and -99 become slices, and any other value is
                    // skipped. For example, rows with 3→5 and 1→2 give the entries [mental 5,
                    // moving 2].
                    if (value == 1) {
                        entries.add(new PieEntry(count, getString(R.string.chart_answer_moving), null));
                    } else if (value == 2) {
                        entries.add(new PieEntry(count, getString(R.string.chart_answer_emotional), null));
                    } else if (value == 3) {
                        entries.add(new PieEntry(count, getString(R.string.chart_answer_mental), null));
                    } else if (value == -99) {
                        entries.add(new PieEntry(count, "---", null));
                    }
                }
            }
            if (null != cursor) {
                cursor.close();
            }
            if (null != database) {
                database.close();
            }
        } catch (Throwable e) {

        }

        PieDataSet dataSet = new PieDataSet(entries, "                                                  ");

        // Holds one colour per slice, in the same order as entries, and starts as all gray. With
        // the entries [mental, moving] it becomes [yellow, purple, gray, gray].
        int colors[] = {R.color.color_gray_500, R.color.color_gray_500, R.color.color_gray_500, R.color.color_gray_500};

        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_moving))) {
                colors[i] = R.color.chart_color_light_purple;
            } else if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_emotional))) {
                colors[i] = R.color.color_orange_200;
            } else if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_mental))) {
                colors[i] = R.color.color_yellow_200;
            } else if (entries.get(i).getLabel().equals("---")) {
                colors[i] = R.color.color_gray_500;
            }
        }
        // The array holds colour resource ids, not colour values, so the Context overload is used
        // to resolve them.
        dataSet.setColors(colors, getActivity());

        return dataSet;
    }

}
