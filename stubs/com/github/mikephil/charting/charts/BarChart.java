// Stands in for the chart library MPAndroidChart: a plain stand-in written for this app, not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Bars at their x positions, the parts of a stacked entry drawn bottom up in the data set's
 * colours (colour i for part i). Shows at most the visible x range, starting where
 * moveViewToX put it; a horizontal drag moves that window. Axis labels go through the axes'
 * formatters. A tap on a bar selects it (Highlight x = entry index) when highlight per tap is on.
 */
public class BarChart extends Chart {

    private static final float BAR_WIDTH = 0.85f;

    private BarData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean pinchZoom = false;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean doubleTapToZoom = true;
    private boolean drawGridBackground = false;
    private boolean drawBarShadow = false;
    private boolean drawValueAboveBar = true;
    private boolean highlightFullBar = false;
    private boolean fitBars = false;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float visibleXRangeMinimum = 0f;
    private float viewX = Float.NEGATIVE_INFINITY;

    // geometry of the last layout
    private final RectF area = new RectF();
    private boolean hasEntries;
    private float xLow;
    private float xHigh;
    private float windowStart;
    private float windowSpan;
    private float yLow;
    private float yHigh;
    private float yStep;

    // drag state
    private float downX;
    private float lastX;
    private boolean dragging;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /** Nothing is cached; draws again. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** Drawn with the left axis' scale when enabled. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Kept only; there is no zoom. */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    /** Kept only; there is no zoom. */
    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    /** Kept only; there is no zoom. */
    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    /** Kept only; there is no zoom. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoom = enabled;
    }

    /** Kept only. */
    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    /** Kept only. */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    /** Values (when the data set draws them) go above the bar, else inside its top. */
    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    /** Kept only; a selection always marks the whole bar. */
    public void setHighlightFullBarEnabled(boolean enabled) {
        this.highlightFullBar = enabled;
    }

    /** Kept only; half a bar of room is always left at both ends. */
    public void setFitBars(boolean enabled) {
        this.fitBars = enabled;
    }

    /** At most this much of the x range is shown at once. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        this.visibleXRangeMaximum = maxXRange;
    }

    /** Kept only; there is no zoom. */
    public void setVisibleXRangeMinimum(float minXRange) {
        this.visibleXRangeMinimum = minXRange;
    }

    /** Puts the left edge of the visible range at this x (kept within the data). */
    public void moveViewToX(float xValue) {
        this.viewX = xValue;
        invalidate();
    }

    private float px(float x) {
        return area.left + (x - windowStart) * area.width() / windowSpan;
    }

    private float py(float y) {
        return area.bottom - (y - yLow) * area.height() / (yHigh - yLow);
    }

    private static float[] stack(BarEntry e) {
        return e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
    }

    /** Lays out legend, axes and visible window; draws the legend when canvas is not null. */
    private void layout(Canvas canvas) {
        area.set(getPaddingLeft() + dp(8), getPaddingTop() + dp(8),
                getWidth() - getPaddingRight() - dp(8), getHeight() - getPaddingBottom() - dp(8));

        // legend: the stack labels, or else the data set labels
        int sets = data == null ? 0 : data.getDataSetCount();
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (int d = 0; d < sets; d++) {
            IBarDataSet set = data.getDataSetByIndex(d);
            String[] stackLabels = set.getStackLabels();
            if (stackLabels != null && stackLabels.length > 0) {
                for (int k = 0; k < stackLabels.length; k++) {
                    labels.add(stackLabels[k]);
                    colors.add(set.getColor(k));
                }
            } else {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
        int[] colorArray = new int[colors.size()];
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = colors.get(i);
        }
        legend(area, labels.toArray(new String[0]), colorArray, canvas);

        // data ranges
        boolean any = false;
        float minX = 0f;
        float maxX = 0f;
        yLow = 0f;
        yHigh = 0f;
        for (int d = 0; d < sets; d++) {
            IBarDataSet set = data.getDataSetByIndex(d);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                minX = any ? Math.min(minX, e.getX()) : e.getX();
                maxX = any ? Math.max(maxX, e.getX()) : e.getX();
                any = true;
                float s = 0f;
                for (float v : stack(e)) {
                    s += v;
                    yLow = Math.min(yLow, s);
                    yHigh = Math.max(yHigh, s);
                }
            }
        }
        hasEntries = any;
        xLow = minX - 0.5f;
        xHigh = maxX + 0.5f;
        // No other axis limit is read here, while MPAndroidChart also applies the axis maximum and
        // the top and bottom space settings.
        if (!Float.isNaN(axisLeft.getAxisMinimum())) {
            yLow = axisLeft.getAxisMinimum();
        }
        double raw = (yHigh - yLow) / 5.0;
        if (raw <= 0) {
            raw = 1;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        yStep = (float) ((f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * magnitude);
        yStep = Math.max(yStep, axisLeft.getGranularity());
        yHigh = (float) Math.ceil(yHigh / yStep) * yStep;
        if (yHigh <= yLow) {
            yHigh = yLow + yStep;
        }

        // room for the axis labels
        textPaint.setTextSize(sp(axisLeft.getTextSize()));
        float yLabelWidth = Math.max(textPaint.measureText(axisLeft.getFormattedLabel(yLow)),
                textPaint.measureText(axisLeft.getFormattedLabel(yHigh))) + dp(4);
        if (axisLeft.isEnabled()) {
            area.left += yLabelWidth;
        }
        if (axisRight.isEnabled()) {
            area.right -= yLabelWidth;
        }
        if (xAxis.isEnabled()) {
            textPaint.setTextSize(sp(xAxis.getTextSize()));
            float h = textPaint.getFontSpacing() + dp(4);
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                area.bottom -= h;
            } else {
                area.top += h;
            }
        }

        // visible window
        windowSpan = Math.min(visibleXRangeMaximum, xHigh - xLow);
        if (windowSpan <= 0f) {
            windowSpan = xHigh - xLow;
        }
        windowStart = Math.max(xLow, Math.min(viewX, xHigh - windowSpan));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layout(canvas);
        if (area.width() <= 0f || area.height() <= 0f) {
            return;
        }
        int sets = data == null ? 0 : data.getDataSetCount();
        float windowEnd = windowStart + windowSpan;

        // x labels: every step (a multiple of the granularity) that leaves room for the label
        float xStep = 0f;
        if (hasEntries) {
            textPaint.setTextSize(sp(xAxis.getTextSize()));
            float g = xAxis.getGranularity() > 0f ? xAxis.getGranularity() : 1f;
            float sample = textPaint.measureText(xAxis.getFormattedLabel(xLow + 0.5f)) + dp(8);
            float unitsPerLabel = sample * windowSpan / area.width();
            xStep = g * Math.max(1f, (float) Math.ceil(unitsPerLabel / g));
        }

        // grid
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.5f));
        paint.setColor(Color.LTGRAY);
        if (axisLeft.isDrawGridLinesEnabled()) {
            for (int k = 0; yLow + k * yStep <= yHigh + yStep / 1000; k++) {
                float y = py(yLow + k * yStep);
                canvas.drawLine(area.left, y, area.right, y, paint);
            }
        }
        if (xStep > 0f && xAxis.isDrawGridLinesEnabled()) {
            for (float x = (float) Math.ceil(windowStart / xStep) * xStep; x <= windowEnd; x += xStep) {
                canvas.drawLine(px(x), area.top, px(x), area.bottom, paint);
            }
        }

        // bars
        canvas.save();
        canvas.clipRect(area);
        paint.setStyle(Paint.Style.FILL);
        float half = BAR_WIDTH / 2;
        for (int d = 0; d < sets; d++) {
            IBarDataSet set = data.getDataSetByIndex(d);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e.getX() + half < windowStart || e.getX() - half > windowEnd) {
                    continue;
                }
                float left = px(e.getX() - half);
                float right = px(e.getX() + half);
                float[] parts = stack(e);
                float s = 0f;
                for (int k = 0; k < parts.length; k++) {
                    paint.setColor(set.getColor(e.getYVals() != null ? k : i));
                    canvas.drawRect(left, py(Math.max(s, s + parts[k])), right, py(Math.min(s, s + parts[k])), paint);
                    s += parts[k];
                }
                // A selection matches by data set index and entry index, whereas an MPAndroidChart
                // Highlight holds the entry's x value. A Highlight made from an x value therefore
                // marks the entry at that index here.
                if (highlighted != null && highlighted.getDataSetIndex() == d && (int) highlighted.getX() == i) {
                    // Translucent black is used whatever the data set's highlight colour and
                    // alpha, which MPAndroidChart uses to draw the selection.
                    paint.setColor(Color.argb(100, 0, 0, 0));
                    canvas.drawRect(bar(e), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    // Value labels always use 9 sp dark grey text and the 0.## pattern on the
                    // entry's total y, while MPAndroidChart takes the value text size, colour and
                    // formatter from the data set.
                    textPaint.setTextSize(sp(9f));
                    textPaint.setColor(Color.DKGRAY);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    float top = py(e.getY());
                    canvas.drawText(new DecimalFormat("0.##").format(e.getY()), (left + right) / 2,
                            drawValueAboveBar ? top - dp(2) : top + textPaint.getFontSpacing(), textPaint);
                }
            }
        }
        canvas.restore();

        // axis lines
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(xAxis.getAxisLineColor());
        if (xAxis.isEnabled()) {
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? area.bottom : area.top;
            canvas.drawLine(area.left, y, area.right, y, paint);
        }
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
        }
        if (axisRight.isEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(area.right, area.top, area.right, area.bottom, paint);
        }
        if (axisLeft.isDrawZeroLineEnabled() && yLow <= 0f && yHigh >= 0f) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(area.left, py(0f), area.right, py(0f), paint);
        }

        // y labels
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            textPaint.setTextSize(sp(axis.getTextSize()));
            textPaint.setColor(axis.getTextColor());
            boolean left = axis == axisLeft;
            textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = left ? area.left - dp(3) : area.right + dp(3);
            for (int k = 0; yLow + k * yStep <= yHigh + yStep / 1000; k++) {
                float value = yLow + k * yStep;
                canvas.drawText(axis.getFormattedLabel(value), x, py(value) - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            }
        }

        // x labels, only at entry positions within the data
        if (xStep > 0f && xAxis.isEnabled()) {
            textPaint.setTextSize(sp(xAxis.getTextSize()));
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? area.bottom + dp(2) - textPaint.ascent() : area.top - dp(2) - textPaint.descent();
            float first = Math.max(windowStart, xLow + 0.5f);
            float last = Math.min(windowEnd, xHigh - 0.5f);
            for (float x = (float) Math.ceil(first / xStep) * xStep; x <= last; x += xStep) {
                canvas.drawText(xAxis.getFormattedLabel(x), px(x), y, textPaint);
            }
        }
    }

    /** The drawn rectangle of a whole bar (all its stack parts). */
    private RectF bar(BarEntry e) {
        float low = 0f;
        float high = 0f;
        float s = 0f;
        for (float v : stack(e)) {
            s += v;
            low = Math.min(low, s);
            high = Math.max(high, s);
        }
        return new RectF(px(e.getX() - BAR_WIDTH / 2), py(high), px(e.getX() + BAR_WIDTH / 2), py(low));
    }

    @Override
    protected Highlight hitTest(float x, float y) {
        if (data == null) {
            return null;
        }
        layout(null);
        if (!area.contains(x, y)) {
            return null;
        }
        for (int d = 0; d < data.getDataSetCount(); d++) {
            IBarDataSet set = data.getDataSetByIndex(d);
            for (int i = 0; i < set.getEntryCount(); i++) {
                if (bar(set.getEntryForIndex(i)).contains(x, y)) {
                    return new Highlight(i, d);
                }
            }
        }
        return null;
    }

    @Override
    protected Entry entryFor(Highlight h) {
        return data.getDataSetByIndex(h.getDataSetIndex()).getEntryForIndex((int) h.getX());
    }

    /** A horizontal drag moves the visible window; a tap goes to the selection. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the slop is passed, every move pans by the pixel change converted to x
                // units. For example, with a window of 10 units over 500 px, a 50 px drag to the
                // right moves the window 1 unit to the left.
                if (!dragging && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                if (dragging) {
                    layout(null);
                    if (area.width() > 0f) {
                        viewX = windowStart - (event.getX() - lastX) * windowSpan / area.width();
                        invalidate();
                    }
                    lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
