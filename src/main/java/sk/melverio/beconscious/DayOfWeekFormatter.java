/*
 * Labels a chart axis with upper-cased short weekday names, using the truncated axis value as an
 * index, so 2.7 reads index 2.
 */
package sk.melverio.beconscious;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class DayOfWeekFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return DateUtils.getShortWeekdayNames()[(int)value].toUpperCase();
    }
}
