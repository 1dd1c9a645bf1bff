/*
 * Draws a pie chart of how often each feeling was recorded in the evaluation table, filtered by
 * the hosting activity's ChartFilter selection. On each resume the title and info texts are set
 * before setupChart runs. createDataSet reads grouped counts, keeps the nine most frequent
 * feelings as their own slices, folds the rest into one others slice and colors the slices by
 * position.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie chart of the recorded feelings.
 */

public class FeelingsChart extends PieChartFragment {

    @Override
    public void onResume() {
        super.onResume();
        setLabelText(getString(R.string.evaluate_title_feelings));
        setInfoText(getString(R.string.chart_infotext_feelings));
        setupChart();
    }

    @Override
    protected PieDataSet createDataSet() {

        PieDataSet dataSet = null;

        int i = 0;
        int otherVals = 0;
        List<PieEntry> entries = new ArrayList<PieEntry>();
        try {
            SQLiteDatabase db = new DatabaseHelper(getActivity()).getReadableDatabase();

            // Groups matching rows by FEELING and orders the groups by count, largest first. The
            // host activity must implement ChartFilter; otherwise the cast throws, the error is
            // swallowed below and no entries are built.
            Cursor cursor = db.query(DatabaseHelper.getEvaluationTable(),
                    new String[]{"FEELING", "COUNT(FEELING) AS count"},
                    ((ChartFilter) getActivity()).getSelection(),
                    ((ChartFilter) getActivity()).getSelectionArgs(),
                    "FEELING", null,
                    "count DESC");
            if (cursor != null) {
                while (cursor != null && cursor.moveToNext()) {
                    Integer feeling = cursor.getInt(cursor.getColumnIndex("FEELING"));
                    Integer count = cursor.getInt(cursor.getColumnIndex("count"));
                    // The first nine groups become slices, with names cut to 25 characters, and
                    // later groups are summed. Example: counts 9,8,7,6,5,4,3,2,2,1,1 give nine
                    // slices plus an others slice of 1+1=2.
                    if (entries.size() < 9)
                        entries.add(new PieEntry(count, StringUtils.truncate(FeelingsStore.getInstance(getActivity()).getFeelingName(feeling), 25), null));
                    else
                        otherVals += count;
                }
                // The others slice is added only when at least one group was folded into it, so
                // the list holds at most ten entries.
                if (otherVals > 0) {
                    entries.add(new PieEntry(otherVals, getString(R.string.chart_label_others), null));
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

        disableEntryLabels();

        dataSet = new PieDataSet(entries, "                                                  ");
        // Ten colors, one for each possible entry; setColors applies them by index, so slice i
        // gets colors[i].
        int[] colors = new int[] {
                R.color.color_deep_orange_200,
                R.color.color_amber_200,
                R.color.color_yellow_200,
                R.color.color_light_green_200,
                R.color.color_teal_200,
                R.color.color_cyan_200,
                R.color.color_blue_200,
                R.color.color_deep_purple_200,
                R.color.color_purple_200,
                R.color.color_gray_300
        };

        // the "---" entry gets a darker gray
        int index = -1;
        // The search stops at the first match. index stays -1 when no slice has that label, and
        // then the palette is left unchanged.
        for (i = 0; i < entries.size(); i++) {
            if (entries.get(i).getLabel().equals("---")) {
                index = i;
                break;
            }
        }
        if (index > -1) colors[index] = R.color.color_gray_500;

        dataSet.setColors(colors, getActivity());
        return dataSet;
    }


}
