/*
 * Builds a pie chart of how many evaluation records fall into each TIMELINE value, using the
 * filter that the hosting context supplies. createDataSet counts rows per TIMELINE value with a
 * grouped query and turns the values 1, 0, -1 and -99 into labelled slices. It then picks each
 * slice's color by matching the slice label. onStart sets the label and info texts and then calls
 * setupChart.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class TimelineChartFragment extends PieChartFragment {

    @Override
    public void onStart(){
        super.onStart();
        setLabelText(getString(R.string.evaluate_title_timeline));
        setInfoText(getString(R.string.chart_infotext_timeline));
        setupChart();
    }

    @Override
    protected PieDataSet createDataSet() {
        List<PieEntry> entries = new ArrayList<>();
        try{
            DatabaseHelper dh = new DatabaseHelper(getContext());
            SQLiteDatabase sdb = dh.getReadableDatabase();
            // Groups by TIMELINE and counts the rows in each group, ordered from the highest value
            // down, so future comes before now and last; the context must implement ChartFilter to
            // supply the selection and its arguments.
            Cursor cursor = sdb.query(DatabaseHelper.getEvaluationTable(), new String[]{"TIMELINE", "COUNT(TIMELINE) AS count"},
                    ((ChartFilter)getContext()).getSelection(), ((ChartFilter)getContext()).getSelectionArgs(),
                    "TIMELINE", null, "TIMELINE DESC");
            int timeline;
            int temp;
            if(cursor != null){
                while(cursor != null && cursor.moveToNext()){
                    timeline = cursor.getInt(cursor.getColumnIndex("TIMELINE"));
                    temp = cursor.getInt(cursor.getColumnIndex("count"));
                    // Only the four known values become slices and a group with any other TIMELINE
                    // value is skipped; for example, a group with TIMELINE -1 and count 7 becomes
                    // a slice of 7 labelled with the last answer.
                    if(timeline == 1){
                        entries.add(new PieEntry(temp,getString(R.string.chart_answer_future), null));
                    }else if(timeline == 0){
                        entries.add(new PieEntry(temp,getString(R.string.chart_answer_now), null));
                    }else if(timeline == -1){
                        entries.add(new PieEntry(temp,getString(R.string.chart_answer_last), null));
                    }else if(timeline == -99){
                        entries.add(new PieEntry(temp,"---", null));
                    }
                }
            }
            if(cursor != null) cursor.close();
            if(sdb != null) sdb.close();
        }catch (Throwable ex){
        }
        PieDataSet pieDataSet = new PieDataSet(entries, "                                                  ");
        // Holds color resource ids, one per slice by index, and each starts as gray; setColors
        // with a context resolves them as resources.
        int[] colors = new int[]{R.color.color_gray_500, R.color.color_gray_500, R.color.color_gray_500, R.color.color_gray_500};
        for(int i = 0; i < entries.size(); i++){
            if(entries.get(i).getLabel().equals(getString(R.string.chart_answer_future))){
                colors[i] = R.color.color_light_blue_100;
            }else if(entries.get(i).getLabel().equals(getString(R.string.chart_answer_now))){
                colors[i] = R.color.chart_color_light_violet;
            }else if(entries.get(i).getLabel().equals(getString(R.string.chart_answer_last))){
                colors[i] = R.color.chart_color_light_purple;
            }else if(entries.get(i).getLabel().equals("---")){
                colors[i] = R.color.color_gray_500;
            }
        }
        pieDataSet.setColors(colors, getContext());
        return pieDataSet;
    }
}
