/*
 * Draws a yes/no pie chart of the FEELINNERBODY answers in the evaluation table, filtered by the
 * hosting activity's ChartFilter. Each resume sets the title and info texts and then calls
 * setupChart. createDataSet counts rows per answer value, turns the values 1, 0 and -99 into yes,
 * no and --- slices, and colors each slice by its label.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class InnerBodyChart extends PieChartFragment {

    @Override
    public void onResume() {
        super.onResume();
        setLabelText(getString(R.string.evaluate_title_innerbody));
        setInfoText(getString(R.string.chart_infotext_innerbody));
        setupChart();
    }



    @Override
    protected PieDataSet createDataSet() {

        PieDataSet dataSet = null;

        int i = 0;
        List<PieEntry> entries = new ArrayList<PieEntry>();
        try {
            SQLiteDatabase db = new DatabaseHelper(getActivity()).getReadableDatabase();

            // Returns one row per distinct answer value, ordered by the value itself in descending
            // order, so the slices come out as yes, no, --- when present. If the host activity is
            // not a ChartFilter, the cast throws and the chart stays empty.
            Cursor cursor = db.query(DatabaseHelper.getEvaluationTable(),
                    new String[]{"FEELINNERBODY", "COUNT(FEELINNERBODY) AS count"},
                    ((ChartFilter) getActivity()).getSelection(),
                    ((ChartFilter) getActivity()).getSelectionArgs(),
                    "FEELINNERBODY", null,
                    "FEELINNERBODY DESC");
            if (cursor != null) {
                while (cursor != null && cursor.moveToNext()) {
                    Integer feeling = cursor.getInt(cursor.getColumnIndex("FEELINNERBODY"));
                    Integer count = cursor.getInt(cursor.getColumnIndex("count"));
                    // Values other than 1, 0 and -99 are left out of the chart, so at most three
                    // entries are built.
                    if (feeling == 1) {
                        entries.add(new PieEntry(count, getString(R.string.chart_answer_yes), null));
                    }
                    else if (feeling == 0) {
                        entries.add(new PieEntry(count, getString(R.string.chart_answer_no), null));
                    }
                    else if (feeling == -99) {
                        entries.add(new PieEntry(count, "---", null));
                    }

                }
            }
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        } catch (Throwable throwable) {
            // query errors are ignored
        }

        dataSet = new PieDataSet(entries, "                                                  ");
        // Three slots match the most entries the loop above can add. Each slot starts as the
        // darker gray used for ---.
        int[] colors = new int[] { R.color.color_gray_500, R.color.color_gray_500, R.color.color_gray_500};

        // Colors are picked by comparing each slice's label with the same string resources used
        // above, so slot i follows slice i whatever answers are present. Example: if only no and
        // --- rows exist, the slots get gray_300 and gray_500.
        for (i = 0; i < entries.size(); i++) {
            if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_yes))) {
                colors[i] = R.color.color_yellow_200;
            }
            else if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_no))) {
                colors[i] = R.color.color_gray_300;
            }
            else if (entries.get(i).getLabel().equals("---")) {
                colors[i] = R.color.color_gray_500;
            }
        }

        dataSet.setColors(colors, getActivity());
        return dataSet;
    }

}
