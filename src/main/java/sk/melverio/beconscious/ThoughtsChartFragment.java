/*
 * Pie chart of the nine most frequent THOUGHT values in the filtered evaluation table, with all
 * remaining groups summed into one "others" slice. Each thought ID becomes text through
 * ThoughtList and is shortened by StringUtils.truncate to length 25. The view is hidden when no
 * slices result, and the activity must implement ChartFilter for the query to run. The first slice
 * labelled "---" is recolored gray.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;

public class ThoughtsChartFragment extends PieChartFragment {

    @Override
    public void onResume() {
        super.onResume();
        setLabelText(getString(R.string.evaluate_title_thoughts));
        setInfoText(getString(R.string.chart_infotext_thoughts));
        disableEntryLabels();
        setupChart();
    }

    @Override
    protected PieDataSet createDataSet() {

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        // Any Throwable is swallowed, including a failed ChartFilter cast, so errors leave entries
        // empty or partial.
        try {

            DatabaseHelper helper = new DatabaseHelper(getActivity());
            SQLiteDatabase db = helper.getReadableDatabase();

            // Grouped by THOUGHT and ordered by count descending, so the largest groups come first
            // and become the named slices.
            Cursor cursor = db.query(DatabaseHelper.getEvaluationTable(), new String[]{"THOUGHT", "COUNT(THOUGHT) AS count"}, ((ChartFilter) getActivity()).getSelection(), ((ChartFilter) getActivity()).getSelectionArgs(), "THOUGHT", null, "count DESC");

            if (cursor != null) {

                int others = 0;

                while (cursor != null && cursor.moveToNext()) {
                    int thought = cursor.getInt(cursor.getColumnIndex("THOUGHT"));
                    int count = cursor.getInt(cursor.getColumnIndex("count"));
                    // Example: counts 5, 4, ..., with 11 groups give nine named slices plus one
                    // others slice holding the sum of the last two, at most 10 entries in all.
                    if (entries.size() < 9) {
                        PieEntry e = new PieEntry(count, StringUtils.truncate(ThoughtList.getInstance(getActivity()).getThought(thought), 25), null);
                        entries.add(e);
                    } else {
                        others = others + count;
                    }

                }

                // Others can only follow nine named slices, so it always takes index 9 and the
                // tenth color.
                if (others > 0) {
                    PieEntry e = new PieEntry(others, getString(R.string.chart_label_others), null);
                    entries.add(e);
                }

            }

            if (cursor != null) cursor.close();
            if (db != null) db.close();

        } catch (Throwable t) {
        }

        // The root view is hidden only when the query found nothing to show.
        if (entries.size() == 0) hideView();

        PieDataSet dataSet = new PieDataSet(entries, "                                                  ");

        // The same palette as the stimuli chart in reverse order, cool to warm by rank, with gray
        // 300 kept last for others.
        int[] colors = {R.color.color_purple_200, R.color.color_deep_purple_200, R.color.color_blue_200, R.color.color_cyan_200, R.color.color_teal_200, R.color.color_light_green_200, R.color.color_yellow_200, R.color.color_amber_200, R.color.color_deep_orange_200, R.color.color_gray_300};

        // The first entry labelled "---" gets the gray color.
        int emptyEntryIndex = -1;

        for (int i = 0; i < entries.size(); i++) {

            // Compares the truncated label, so only a thought text of exactly "---" after
            // truncation gets the gray color.
            if (entries.get(i).getLabel().equals("---")) {
                emptyEntryIndex = i;
                break;
            }

        }

        if (emptyEntryIndex > -1) {
            colors[emptyEntryIndex] = R.color.color_gray_500;
        }

        // Passing a context lets the data set resolve these color resource IDs to actual colors.
        dataSet.setColors(colors, getActivity());

        return dataSet;

    }

}
