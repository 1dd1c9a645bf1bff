// Stands in for the chart library MPAndroidChart: a plain stand-in written for this app, not the library.
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** Entries of one series with their label and colours. */
public abstract class DataSet<T extends Entry> {

    private List<T> values;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private boolean drawIcons = true;

    public DataSet(List<T> values, String label) {
        this.values = values != null ? values : new ArrayList<T>();
        this.label = label;
        colors.add(Color.rgb(140, 200, 240));
    }

    public void setValues(List<T> values) {
        this.values = values != null ? values : new ArrayList<T>();
    }

    public int getEntryCount() {
        return values.size();
    }

    public T getEntryForIndex(int index) {
        return values.get(index);
    }

    public String getLabel() {
        return label;
    }

    /** Colours as colour values, used in turn by slice, bar or stack index. */
    public void setColors(int... colors) {
        this.colors.clear();
        for (int c : colors) {
            this.colors.add(c);
        }
    }

    /** Colours as colour RESOURCE ids, resolved with the context. */
    public void setColors(int[] colorResIds, Context context) {
        this.colors.clear();
        for (int id : colorResIds) {
            this.colors.add(context.getResources().getColor(id));
        }
    }

    /** The colour for an index; the colours repeat when there are fewer colours than indexes. */
    public int getColor(int index) {
        return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /** Kept only; entries carry no icons here. */
    public void setDrawIcons(boolean enabled) {
        this.drawIcons = enabled;
    }
}
