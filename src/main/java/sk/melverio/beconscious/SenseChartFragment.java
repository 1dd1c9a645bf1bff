/*
 * Pie chart of how often each SENSEPERCEPTION answer appears in the evaluation table, limited by
 * the hosting activity's ChartFilter selection. onResume sets the title and info text, turns off
 * slice labels and runs the inherited chart setup. createDataSet runs a grouped count query and
 * maps the values 1, 0 and -99 to yes, no and "---" slices. Each slice is then colored by its
 * label.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;

public class SenseChartFragment extends PieChartFragment {

    @Override
    public void onResume() {
        super.onResume();
        setLabelText(getString(R.string.evaluate_title_sense));
        setInfoText(getString(R.string.chart_infotext_sense));
        disableEntryLabels();
        setupChart();
    }

    @Override
    protected PieDataSet createDataSet() {

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        // Any Throwable while querying or reading is swallowed, including a ClassCastException
        // from an activity that is not a ChartFilter. entries keeps whatever rows were read before
        // it.
        try {

            DatabaseHelper helper = new DatabaseHelper(getActivity());
            SQLiteDatabase db = helper.getReadableDatabase();

            // GROUP BY gives one row per distinct value with its count. Ordering by value
            // descending puts 1 before 0 and 0 before -99.
            Cursor cursor = db.query(DatabaseHelper.getEvaluationTable(), new String[]{"SENSEPERCEPTION", "COUNT(SENSEPERCEPTION) AS count"}, ((ChartFilter) getActivity()).getSelection(), ((ChartFilter) getActivity()).getSelectionArgs(), "SENSEPERCEPTION", null, "SENSEPERCEPTION DESC");

            if (cursor != null) {
                while (cursor != null && cursor.moveToNext()) {
                    int sense = cursor.getInt(cursor.getColumnIndex("SENSEPERCEPTION"));
                    int count = cursor.getInt(cursor.getColumnIndex("count"));

                    // Only 1, 0 and -99 become slices and grouping makes each value unique, so
                    // there are at most three entries, one per colors slot.
                    if (sense == 1) {
                        PieEntry e = new PieEntry(count, getString(R.string.chart_answer_yes), null);
                        entries.add(e);
                    } else if (sense == 0) {
                        PieEntry e = new PieEntry(count, getString(R.string.chart_answer_no), null);
                        entries.add(e);
                    } else if (sense == -99) {
                        PieEntry e = new PieEntry(count, "---", null);
                        entries.add(e);
                    }

                }
            }

            if (cursor != null) cursor.close();
            if (db != null) db.close();

        } catch (Throwable t) {
        }

        PieDataSet dataSet = new PieDataSet(entries, "                                                  ");

        // Gray is the default for each slot. Slots are overwritten by position, so entries yes and
        // "---" get light blue 200 and gray.
        int[] colors = {R.color.color_gray_500, R.color.color_gray_500, R.color.color_gray_500};

        for (int i = 0; i < entries.size(); i++) {

            // Compares with the same localized strings used when the entries were built, so the
            // match holds in any language.
            if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_yes))) {
                colors[i] = R.color.color_light_blue_200;
                continue;
            }

            if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_no))) {
                colors[i] = R.color.color_light_blue_100;
                continue;
            }

            if (entries.get(i).getLabel().equals("---")) {
                colors[i] = R.color.color_gray_500;
                continue;
            }

        }

        // Passing a context lets the data set resolve these color resource IDs to actual colors.
        dataSet.setColors(colors, getActivity());

        return dataSet;

    }

}
