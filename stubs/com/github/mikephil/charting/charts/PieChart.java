// Stands in for the chart library MPAndroidChart: a plain stand-in written for this app, not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;

/**
 * A pie: one wedge per entry in the data set's colours, clockwise from the rotation angle, with
 * its value (through the data's formatter) and label. The selected wedge moves out by the
 * selection shift. A tap on a wedge selects it (Highlight x = entry index).
 */
public class PieChart extends Chart {

    private PieData data;
    private boolean usePercentValues = false;
    private boolean drawHole = true;
    private boolean drawCenterText = true;
    private boolean drawEntryLabels = true;
    private boolean rotationEnabled = true;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private int holeColor = Color.WHITE;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float rotationAngle = 270f;
    private float dragDecelerationFrictionCoef = 0.9f;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private final float[] extraOffsets = new float[4];

    // geometry of the last layout
    private final RectF area = new RectF();
    private float centerX;
    private float centerY;
    private float radius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    /** Values are written as percentages of the total instead of as they are. */
    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
    }

    /** Extra room around the pie, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    /** Kept only; the pie does not spin. */
    public void setDragDecelerationFrictionCoef(float coef) {
        // The value is stored but never read, whereas MPAndroidChart uses it to slow a spin that
        // keeps going after a fling.
        this.dragDecelerationFrictionCoef = coef;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
    }

    public void setHoleColor(int color) {
        this.holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
        this.transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        this.transparentCircleAlpha = alpha;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        this.transparentCircleRadius = percent;
    }

    /** Kept only; no centre text is drawn. */
    public void setDrawCenterText(boolean enabled) {
        // The flag is stored but never read, whereas MPAndroidChart draws the centre text in the
        // hole while this is enabled.
        this.drawCenterText = enabled;
    }

    /** Where the first wedge starts, in degrees clockwise from 3 o'clock (270 = top). */
    public void setRotationAngle(float angle) {
        this.rotationAngle = angle;
    }

    /** Kept only; the pie does not turn by touch. */
    public void setRotationEnabled(boolean enabled) {
        // The flag is stored but never read, and a drag never turns the pie, whereas
        // MPAndroidChart spins the pie under a drag while this is enabled.
        this.rotationEnabled = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        this.drawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
    }

    /** In sp. */
    public void setEntryLabelTextSize(float size) {
        this.entryLabelTextSize = size;
    }

    /** No animation: draws at once. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        // The duration and easing are ignored and only a redraw is asked for, whereas
        // MPAndroidChart's animateY grows the slices in over that duration with that easing.
        invalidate();
    }

    private PieDataSet dataSet() {
        return data == null ? null : data.getDataSet();
    }

    private float total(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += set.getEntryForIndex(i).getValue();
        }
        return total;
    }

    /** Lays out legend and pie; draws the legend when canvas is not null. */
    private void layout(Canvas canvas) {
        area.set(getPaddingLeft() + dp(extraOffsets[0]), getPaddingTop() + dp(extraOffsets[1]),
                getWidth() - getPaddingRight() - dp(extraOffsets[2]), getHeight() - getPaddingBottom() - dp(extraOffsets[3]));
        PieDataSet set = dataSet();
        float shift = 0f;
        if (set != null) {
            String[] labels = new String[set.getEntryCount()];
            int[] colors = new int[labels.length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = set.getEntryForIndex(i).getLabel();
                colors[i] = set.getColor(i);
            }
            legend(area, labels, colors, canvas);
            shift = dp(set.getSelectionShift());
        }
        centerX = area.centerX();
        centerY = area.centerY();
        radius = Math.max(0f, Math.min(area.width(), area.height()) / 2 - shift);
    }

    private float innerRadius() {
        return drawHole ? radius * holeRadius / 100f : 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layout(canvas);
        PieDataSet set = dataSet();
        if (set == null || radius <= 0f) {
            return;
        }
        float total = total(set);
        if (total <= 0f) {
            return;
        }
        int count = set.getEntryCount();
        float inner = innerRadius();
        float gap = count > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0f;

        // wedges
        paint.setStyle(Paint.Style.FILL);
        float angle = rotationAngle;
        for (int i = 0; i < count; i++) {
            float sweep = 360f * set.getEntryForIndex(i).getValue() / total;
            if (sweep > 0f) {
                float shift = (highlighted != null && (int) highlighted.getX() == i) ? dp(set.getSelectionShift()) : 0f;
                double mid = Math.toRadians(angle + sweep / 2);
                float cx = centerX + (float) Math.cos(mid) * shift;
                float cy = centerY + (float) Math.sin(mid) * shift;
                float g = sweep > gap ? gap : 0f;
                paint.setColor(set.getColor(i));
                canvas.drawPath(wedge(cx, cy, inner, radius, angle + g / 2, sweep - g), paint);
            }
            angle += sweep;
        }

        // translucent ring around the hole, then the hole
        if (drawHole && transparentCircleRadius > holeRadius) {
            float outer = radius * transparentCircleRadius / 100f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            paint.setStrokeWidth(outer - inner);
            canvas.drawCircle(centerX, centerY, (outer + inner) / 2, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (drawHole && inner > 0f) {
            paint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, inner, paint);
        }

        // values and labels in the middle of each wedge
        IAxisValueFormatter formatter = data.getValueFormatter();
        boolean drawValues = set.isDrawValuesEnabled();
        float labelRadius = drawHole ? (inner + radius) / 2 : radius * 0.6f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        angle = rotationAngle;
        for (int i = 0; i < count; i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = 360f * e.getValue() / total;
            if (sweep > 0f) {
                double mid = Math.toRadians(angle + sweep / 2);
                float x = centerX + (float) Math.cos(mid) * labelRadius;
                float y = centerY + (float) Math.sin(mid) * labelRadius;
                boolean drawLabel = drawEntryLabels && e.getLabel() != null;
                if (drawValues) {
                    float value = usePercentValues ? e.getValue() / total * 100f : e.getValue();
                    String text = formatter != null ? formatter.getFormattedValue(value, null) : new DecimalFormat("0.#").format(value);
                    textPaint.setTextSize(sp(data.getValueTextSize()));
                    textPaint.setColor(data.getValueTextColor());
                    canvas.drawText(text, x, drawLabel ? y : y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
                    y += textPaint.getFontSpacing();
                }
                if (drawLabel) {
                    textPaint.setTextSize(sp(entryLabelTextSize));
                    textPaint.setColor(entryLabelColor);
                    canvas.drawText(e.getLabel(), x, drawValues ? y : y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
                }
            }
            angle += sweep;
        }
    }

    private static Path wedge(float cx, float cy, float inner, float outer, float start, float sweep) {
        Path p = new Path();
        if (sweep >= 359.9f) {
            p.setFillType(Path.FillType.EVEN_ODD);
            p.addCircle(cx, cy, outer, Path.Direction.CW);
            if (inner > 0f) {
                p.addCircle(cx, cy, inner, Path.Direction.CW);
            }
            return p;
        }
        p.arcTo(new RectF(cx - outer, cy - outer, cx + outer, cy + outer), start, sweep, true);
        if (inner > 0f) {
            p.arcTo(new RectF(cx - inner, cy - inner, cx + inner, cy + inner), start + sweep, -sweep, false);
        } else {
            p.lineTo(cx, cy);
        }
        p.close();
        return p;
    }

    @Override
    protected Highlight hitTest(float x, float y) {
        PieDataSet set = dataSet();
        if (set == null) {
            return null;
        }
        layout(null);
        float total = total(set);
        double distance = Math.hypot(x - centerX, y - centerY);
        if (total <= 0f || distance < innerRadius() || distance > radius + dp(set.getSelectionShift())) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        float fromStart = ((angle - rotationAngle) % 360f + 720f) % 360f;
        float end = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            end += 360f * set.getEntryForIndex(i).getValue() / total;
            if (fromStart < end) {
                return new Highlight(i, 0);
            }
        }
        return null;
    }

    @Override
    protected Entry entryFor(Highlight h) {
        return dataSet().getEntryForIndex((int) h.getX());
    }
}
