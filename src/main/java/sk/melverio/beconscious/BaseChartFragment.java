/*
 * Base fragment for a pie chart screen. It inflates one layout and, on each resume, binds the
 * label, info text, highlight text and chart views from it. setupChart styles the chart, registers
 * this fragment as the tap listener and calls setupChartData, which takes the slices from the
 * subclass's createDataSet. Views must be bound before setupChart or disableEntryLabels run. The
 * dataSet field links chart setup to onValueSelected, which shows the tapped slice's share of the
 * total; clearing the selection collapses that view again.
 */
package sk.melverio.beconscious;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

public abstract class BaseChartFragment extends Fragment implements OnChartValueSelectedListener {

    /**
     * Assigned only by bindViews. setupChart and disableEntryLabels dereference it, so they need
     * an earlier resume that found a root view.
     */
    private PieChart chart;
    /**
     * Holds the slices currently drawn, so the tap handler reads the same colors and entries the
     * chart shows. It is replaced on every setupChartData call.
     */
    private PieDataSet dataSet;

    View rootView;
    TextView labelView;
    TextView infoTextView;
    TextView highlightedEntryView;

    /**
     * Every view lookup is skipped while getView() returns null, so the setters below check rootView
     * before touching any view.
     */
    private void bindViews() {

        rootView = getView();

        if (rootView != null) {
            labelView = rootView.findViewById(R.id.tvPieChartLabel1);
            infoTextView = rootView.findViewById(R.id.tvPieChartInfoText1);
            highlightedEntryView = rootView.findViewById(R.id.tvPieChartHighLightedEntry1);
            chart = rootView.findViewById(R.id.chPieChartChart1);
        }
    }

    @Override
    public void onResume() {
        // Views are bound after the superclass call; subclasses call super.onResume() first so
        // setLabelText and setInfoText find bound views.
        super.onResume();
        bindViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Passing false leaves attaching to the fragment machinery. This inflated view is what
        // getView() later returns to bindViews.
        return inflater.inflate(R.layout.fragment_chart_pattern_pie, container, false);
    }

    protected void setupChartData(PieChart chart) {

        // The subclass supplies entries and colors, and the styling below is applied on top of
        // whatever it returns.
        dataSet = createDataSet();

        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(2f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);
        PieData data = new PieData(dataSet);
        // Works with setUsePercentValues(true) in setupChart, so each slice value is drawn as a
        // percentage instead of a raw count.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.DKGRAY);

        chart.setData(data);
        // Passing null clears any earlier highlight, so a rebuilt chart starts with no slice
        // selected.
        chart.highlightValues(null);
        chart.invalidate();

    }

    protected void setInfoText(String text) {
        if (rootView != null) {
            infoTextView.setText(text);
        }
    }

    protected void setLabelText(String text) {
        if (rootView != null) {
            labelView.setText(text);
        }
    }

    protected abstract PieDataSet createDataSet();

    protected void hideView() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected() {
        // Collapses over 150 ms with no visibility check, so it also runs when the view is already
        // hidden.
        ViewHeightAnimator.collapse(highlightedEntryView, 150);
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

        // On a pie chart the highlight's x is the slice index, so the same index picks both the
        // slice color and its entry.
        int color = dataSet.getColor((int) h.getX());
        float total = 0;

        // The total of all slices is the percentage base. With counts 3 and 1, tapping the second
        // slice gives 1 / 4 * 100 = 25.00 %.
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            total += dataSet.getEntryForIndex(i).getValue();
        }

        PieEntry entry = dataSet.getEntryForIndex((int) h.getX());

        // Without an explicit locale, %.2f follows the JVM default locale, which
        // LocaleHelper.applyLocale replaces, so the decimal separator can be a comma.
        highlightedEntryView.setText(String.format("%.2f", (entry.getValue() / total) * 100) + " %     " + entry.getLabel());
        highlightedEntryView.setBackgroundColor(color);

        // Expands only from a hidden state. Tapping another slice while the view is visible only
        // updates its text and color.
        if (highlightedEntryView.getVisibility() != View.VISIBLE) {
            ViewHeightAnimator.expand(highlightedEntryView, 150);
        }

    }

    protected void disableEntryLabels() {
        // Dereferences chart, so it needs views bound by a prior resume.
        chart.setDrawEntryLabels(false);
    }

    protected void setupChart() {

        chart.setUsePercentValues(true);

        Description description = chart.getDescription();
        description.setEnabled(false);

        chart.setExtraOffsets(5, 10, 5, 5);

        chart.setDragDecelerationFrictionCoef(0.95f);

        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(Color.TRANSPARENT);

        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);

        chart.setHoleRadius(30f);

        chart.setTransparentCircleRadius(35f);

        chart.setDrawCenterText(false);

        // 270 degrees puts the first slice at the top. With touch rotation off, slice positions
        // stay fixed for the tap handler.
        chart.setRotationAngle(270);
        chart.setRotationEnabled(false);

        chart.setHighlightPerTapEnabled(true);

        // The listener is registered before the data is set, so taps on the new slices reach
        // onValueSelected.
        chart.setOnChartValueSelectedListener(this);

        // Every setupChart call rebuilds the data, so the subclass's createDataSet query runs
        // again on each call.
        setupChartData(chart);

        chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = chart.getLegend();

        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        l.setXOffset(0f);
        l.setTextSize(11f);
        l.setWordWrapEnabled(true);

        // Legend text is lightened only for a dark theme or night mode. Otherwise the library's
        // default legend color is kept.
        if (AppSettings.isDarkTheme() || AppSettings.isNightMode()) {
            l.setTextColor(Color.LTGRAY);
        }

        chart.setEntryLabelColor(Color.DKGRAY);
        chart.setEntryLabelTextSize(11f);

    }

}
