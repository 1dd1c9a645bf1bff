// Stands in for the chart library MPAndroidChart: a plain stand-in written for this app, not the library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/** Formats a value with one decimal and a percent sign, e.g. 75 gives "75.0 %". */
public class PercentFormatter implements IAxisValueFormatter {

    private final DecimalFormat format = new DecimalFormat("0.0");

    public PercentFormatter() {
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format.format(value) + " %";
    }
}
