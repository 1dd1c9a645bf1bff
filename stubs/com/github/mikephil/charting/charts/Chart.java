// Stands in for the chart library MPAndroidChart: a plain stand-in written for this app, not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What the pie and bar charts share: description, legend, the selection and the tap that changes
 * it. No animation: the charts draw their data at once.
 */
public abstract class Chart extends View {

    /**
     * BarChart's drawing never reads the description, while MPAndroidChart draws an enabled
     * description's text on the chart.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener selectionListener;
    private boolean highlightPerTap = true;

    /** The selected entry, or null. */
    protected Highlight highlighted;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        this.selectionListener = l;
    }

    /** Whether a tap selects the entry under it. */
    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTap = enabled;
    }

    /** Selects the first highlight given; null or empty clears the selection. */
    public void highlightValues(Highlight[] highs) {
        // Only the first highlight is kept, while MPAndroidChart's highlightValues keeps the whole
        // array and can mark several entries.
        highlighted = (highs == null || highs.length == 0) ? null : highs[0];
        invalidate();
    }

    /** The entry drawn at the point (view coordinates), or null. */
    protected abstract Highlight hitTest(float x, float y);

    protected abstract Entry entryFor(Highlight h);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && highlightPerTap) {
            Highlight h = hitTest(event.getX(), event.getY());
            // A tap on the entry that is already selected selects it again and calls
            // onValueSelected. MPAndroidChart's tap handling instead clears the selection and
            // calls onNothingSelected when the same value is tapped twice.
            highlighted = h;
            invalidate();
            if (selectionListener != null) {
                if (h != null) {
                    selectionListener.onValueSelected(entryFor(h), h);
                } else {
                    selectionListener.onNothingSelected();
                }
            }
        }
        return true;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /**
     * Places the legend (one square and label per item; items without a label are left out):
     * a column at the left or right when VERTICAL, rows at the top or bottom when HORIZONTAL.
     * Takes its room out of area, and draws it when canvas is not null.
     */
    protected void legend(RectF area, String[] itemLabels, int[] itemColors, Canvas canvas) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < itemLabels.length; i++) {
            if (itemLabels[i] != null && itemLabels[i].trim().length() > 0) {
                labels.add(itemLabels[i]);
                colors.add(itemColors[i]);
            }
        }
        int n = labels.size();
        if (n == 0) {
            return;
        }
        textPaint.setTextSize(sp(legend.getTextSize()));
        textPaint.setColor(legend.getTextColor());
        float form = dp(legend.getFormSize());
        float formGap = dp(legend.getFormToTextSpace());
        float xSpace = dp(legend.getXEntrySpace());
        float ySpace = dp(legend.getYEntrySpace());
        float lineH = Math.max(form, textPaint.getFontSpacing());
        float[] widths = new float[n];
        float widest = 0f;
        for (int i = 0; i < n; i++) {
            widths[i] = Math.min(form + formGap + textPaint.measureText(labels.get(i)), area.width());
            widest = Math.max(widest, widths[i]);
        }

        if (legend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            float colW = Math.min(widest, area.width() / 2);
            float totalH = n * lineH + (n - 1) * ySpace;
            float x;
            if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                x = area.left;
                area.left += colW + xSpace;
            } else {
                x = area.right - colW;
                area.right -= colW + xSpace;
            }
            float y = verticalStart(area, totalH);
            if (canvas != null) {
                for (int i = 0; i < n; i++) {
                    legendItem(canvas, x, y + i * (lineH + ySpace), lineH, colW, labels.get(i), colors.get(i));
                }
            }
            return;
        }

        // HORIZONTAL: items left to right, a new row when the next does not fit
        List<Integer> rowStarts = new ArrayList<>();
        List<Float> rowWidths = new ArrayList<>();
        float rowW = 0f;
        for (int i = 0; i < n; i++) {
            if (i == 0 || rowW + xSpace + widths[i] > area.width()) {
                rowStarts.add(i);
                rowWidths.add(widths[i]);
                rowW = widths[i];
            } else {
                rowW += xSpace + widths[i];
                rowWidths.set(rowWidths.size() - 1, rowW);
            }
        }
        int rows = rowStarts.size();
        float totalH = rows * lineH + (rows - 1) * ySpace;
        float y = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM
                ? area.bottom - totalH : area.top;
        if (canvas != null) {
            for (int r = 0; r < rows; r++) {
                int end = r + 1 < rows ? rowStarts.get(r + 1) : n;
                float x;
                if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
                    x = area.right - rowWidths.get(r);
                } else if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER) {
                    x = area.centerX() - rowWidths.get(r) / 2;
                } else {
                    x = area.left;
                }
                float rowY = y + r * (lineH + ySpace);
                for (int i = rowStarts.get(r); i < end; i++) {
                    legendItem(canvas, x, rowY, lineH, widths[i], labels.get(i), colors.get(i));
                    x += widths[i] + xSpace;
                }
            }
        }
        if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
            area.bottom -= totalH + dp(4);
        } else {
            area.top += totalH + dp(4);
        }
    }

    private float verticalStart(RectF area, float totalH) {
        switch (legend.getVerticalAlignment()) {
            case TOP:
                return area.top;
            case CENTER:
                return area.centerY() - totalH / 2;
            default:
                return area.bottom - totalH;
        }
    }

    private void legendItem(Canvas canvas, float x, float y, float lineH, float width, String label, int color) {
        float form = dp(legend.getFormSize());
        float formGap = dp(legend.getFormToTextSpace());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(x, y + (lineH - form) / 2, x + form, y + (lineH + form) / 2, paint);
        CharSequence text = TextUtils.ellipsize(label, textPaint, Math.max(0f, width - form - formGap), TextUtils.TruncateAt.END);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, 0, text.length(), x + form + formGap,
                y + lineH / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
