/*
 * Builds the pie chart of evaluations grouped by their ENERGYTYPE answer, in the same way as the
 * CENTER chart. The base onStart finds the views before the texts are set, and setupChart then
 * pulls the data from createDataSet. Rows are counted per ENERGYTYPE under the host activity's
 * filter and mapped to positive, neutral, negative or "---" slices. Each slice is then coloured by
 * matching its label.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;

public class EnergyChartFragment extends PieChartFragment {

    @Override
    public void onStart() {
        super.onStart();
        setLabelText(getString(R.string.evaluate_title_energy));
        setInfoText(getString(R.string.chart_infotext_energy));

        setupChart();
    }

    @Override
    protected PieDataSet createDataSet() {
        // If anything in the try block throws, this list stays empty and the chart shows no
        // slices.
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            // Returns one row per ENERGYTYPE value together with its count. The DESC order yields
            // 1, 0, -1, -99, which is the order the slices are added.
            Cursor cursor = database.query(
                    DatabaseHelper.getEvaluationTable(),
                    new String[]{"ENERGYTYPE", "COUNT(ENERGYTYPE) AS count"},
                    ((ChartFilter) getActivity()).getSelection(),
                    ((ChartFilter) getActivity()).getSelectionArgs(),
                    "ENERGYTYPE",
                    null,
                    "ENERGYTYPE DESC"
            );

            if (null != cursor) {
                int value;
                int count;
                while (null != cursor && cursor.moveToNext()) {
                    value = cursor.getInt(cursor.getColumnIndex("ENERGYTYPE"));
                    count = cursor.getInt(cursor.getColumnIndex("count"));
                    // Values other than 1, 0, -1 and -99 produce no slice, so their rows are left
                    // out of the chart.
                    if (value == 1) {
                        entries.add(new PieEntry(count, getString(R.string.chart_answer_positive), null));
                    } else if (value == 0) {
                        entries.add(new PieEntry(count, getString(R.string.chart_answer_neutral), null));
                    } else if (value == -1) {
                        entries.add(new PieEntry(count, getString(R.string.chart_answer_negative), null));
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

        // Colour resource ids indexed in step with entries. When all four answers exist, it
        // becomes [green, yellow, purple, gray].
        int colors[] = {R.color.color_gray_500, R.color.color_gray_500, R.color.color_gray_500, R.color.color_gray_500};

        // The colour is picked by comparing the label to the same localized strings used when the
        // entry was built, so both places must use the same string resources.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_positive))) {
                colors[i] = R.color.color_light_green_200;
            } else if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_neutral))) {
                colors[i] = R.color.color_yellow_200;
            } else if (entries.get(i).getLabel().equals(getString(R.string.chart_answer_negative))) {
                colors[i] = R.color.chart_color_light_purple;
            } else if (entries.get(i).getLabel().equals("---")) {
                colors[i] = R.color.color_gray_500;
            }
        }

        // Passing the activity lets the data set turn the resource ids into actual colours.
        dataSet.setColors(colors, getActivity());

        return dataSet;
    }
}
