/*
 * Builds a pie chart of the current activities recorded together with one pattern's stimulus,
 * thought and feeling. The pattern id must be set through setPatternId before onResume, which
 * either sets up the chart or hides the view. createDataSet counts the matching evaluation rows
 * per activity, largest first, keeps the first nine as separate slices and merges the rest into
 * one others slice. Each slice gets a colour by its position.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;

public class PieChartCurrentActivitiesFragment extends BaseChartFragment
{
    /**
     * Stays 0 until setPatternId is called, and onResume hides the chart for any value that is not
     * positive.
     */
    private int patternId = 0;

    @Override
    public void onResume()
    {
        super.onResume();
        setLabelText(getString(R.string.evaluate_title_currentactivity));
        setInfoText(getString(R.string.activity_pattern_detail_currentactivity_infotext));

        // The chart is built only for a positive id set through setPatternId beforehand;
        // otherwise the view is hidden.
        if (this.patternId > 0)
        {
            setupChart();
        }
        else
        {
            hideView();
        }
    }


    public void setPatternId(int patternId)
    {
        this.patternId = patternId;
    }


    @Override
    protected PieDataSet createDataSet()
    {
        // The first nine groups become their own slices and the rest are summed, so there are at
        // most ten entries, one per colour in the array below.
        final int OTHERS_THRESHOLD = 9;  // threshold for limiting number of categories
        String activityName;
        int othersSum = 0;
        Cursor cursor = null;
        int activity;
        int count;
        // The pattern's stimulus, thought and feeling select the evaluation rows.
        DatabaseHelper.Pattern pattern = DatabaseHelper.getPattern(getActivity(), this.patternId);

        ArrayList<PieEntry> entries = new ArrayList<>();
        SQLiteDatabase database = null;
        try
        {
            database = new DatabaseHelper(getActivity()).getReadableDatabase();
            // Rows are grouped by activity and ordered by their count, largest first. For example,
            // eleven groups whose last two counts are 2 and 1 give nine slices plus an others
            // slice of 3.
            cursor = database.query(
                    DatabaseHelper.getEvaluationTable(),
                    new String[]{"STIMULUS", "THOUGHT", "FEELING", "CURRENTACTIVITY", "COUNT(CURRENTACTIVITY) AS count"},
                    "STIMULUS = ? AND THOUGHT = ? AND FEELING = ?",
                    new String[]{Integer.toString(pattern.stimulus), Integer.toString(pattern.thought), Integer.toString(pattern.feeling)},
                    "CURRENTACTIVITY",
                    null,
                    "count DESC"
            );

            if (cursor != null)
            {
                while (cursor != null && cursor.moveToNext())
                {
                    activity = cursor.getInt(cursor.getColumnIndex("CURRENTACTIVITY"));
                    count = cursor.getInt(cursor.getColumnIndex("count"));

                    if (entries.size() < OTHERS_THRESHOLD)
                    {
                        // Activity names are cut to 25 characters so the labels fit.
                        activityName = StringUtils.truncate(ActivityRepository.getInstance(getActivity()).getTextById(activity), 25);
                        entries.add(new PieEntry(count, activityName, null));
                    }
                    else
                    {
                        othersSum += count;
                    }
                }

                if (othersSum > 0)
                {
                    entries.add(new PieEntry(othersSum, getString(R.string.chart_label_others), null));
                }
            }
        } catch (Throwable exception)
        {
        } finally
        {
            // Also after an error, e.g. with no pattern for the id
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                database.close();
            }
        }

        disableEntryLabels();
        // The data set label consists only of spaces.
        PieDataSet dataSet = new PieDataSet(entries, "                                                  ");

        // The entry labelled "---" is drawn in gray
        int[] colours = new int[] {R.color.color_purple_200, R.color.color_deep_purple_200, R.color.color_blue_200,  R.color.color_cyan_200,  R.color.color_teal_200,  R.color.color_light_green_200,  R.color.color_yellow_200,  R.color.color_amber_200,  R.color.color_deep_orange_200, R.color.color_gray_300};
        int othersIdx = -1;
        // Only the first entry with that label is recoloured.
        for (int idx = 0; idx < entries.size(); idx++)
        {
            if (entries.get(idx).getLabel().equals("---"))
            {
                othersIdx = idx;
                break;
            }
        }

        // Entry found - replace color
        if (othersIdx > -1)
        {
            colours[othersIdx] = R.color.color_gray_500;
        }

        // The array holds colour resource ids, so the activity is passed to resolve them.
        dataSet.setColors(colours, getActivity());
        return dataSet;
    }
}
