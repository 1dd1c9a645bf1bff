/*
 * Turns a chart axis value into an hour label by truncating the float to an int and passing it to
 * DateUtils.formatHour.
 */
package sk.melverio.beconscious;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisLabelFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return DateUtils.formatHour((int)value);
    }


}
