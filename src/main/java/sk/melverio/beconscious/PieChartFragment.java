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
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Base for pie charts; subclasses supply the data through createDataSet().
 */
public abstract class PieChartFragment extends Fragment implements OnChartValueSelectedListener {

    private PieChart chart;
    private PieDataSet dataSet;
    TextView labelView;
    TextView infoTextView;
    TextView highlightView;
    View rootView;




    /**
     * trieda najde v layoute view komponenty
     */
    private void findViews() {

        rootView = getView();
        if (null == rootView) {
            return;
        }

        labelView = rootView.findViewById(R.id.tvPieChartLabel1);
        infoTextView = rootView.findViewById(R.id.tvPieChartInfoText1);
        highlightView = rootView.findViewById(R.id.tvPieChartHighLightedEntry1);
        chart = rootView.findViewById(R.id.chPieChartChart1);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up in onStart, so subclasses must call super.onStart() before using
        // setLabelText, setInfoText or setupChart.
        findViews();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chart_pie, container, false);
    }

    /**
     * trieda prida, nastavi a formatuje data pre chart
     *
     * @param pieChart
     */
    protected void configureData(PieChart pieChart) {
        dataSet = createDataSet();

        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(2f);      //rozostup medzi kruhovými výsekmi
        dataSet.setIconsOffset(new MPPointF(0, 40));

        dataSet.setSelectionShift(5f);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.DKGRAY);

        pieChart.setData(data);
        // Clears any highlight left from the previous data.
        pieChart.highlightValues(null);

        pieChart.invalidate();
    }

    /**
     * triede nastavi info text o grafe a data do kruhového grafu
     *
     * @param text
     */
    protected void setInfoText(String text) {
        // Does nothing when the view is not yet created.
        if (null != rootView) {
            infoTextView.setText(text);
        }
    }

    /**
     * triede nastavi text lablu o grafe a data do kruhového grafu
     *
     * @param text
     */
    protected void setLabelText(String text) {
        if (null != rootView) {
            labelView.setText(text);
        }
    }

    protected abstract PieDataSet createDataSet();

    protected void hideView() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    protected void disableEntryLabels() {
        chart.setDrawEntryLabels(false);
    }

    /**
     * chart - highlight se zrušil
     */
    @Override
    public void onNothingSelected() {
        ViewHeightAnimator.collapse(highlightView, 150L);
    }

    /**
     * chart - aktívny segment zhightlightuje a rozbalí na celú šírku do riadku textviewu
     *
     * @param e
     * @param h
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // h.getX() is the entry index within the single data set, used for both colour and entry.
        int color = dataSet.getColor((int) h.getX());

        // Percentage is computed from raw counts; with a zero total the division yields NaN.
        float summ = 0;

        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            summ += dataSet.getEntryForIndex(i).getValue();
        }

        PieEntry entry = dataSet.getEntryForIndex((int) h.getX());
        // Example: values 3 and 1 give "75.00 %" for the first slice.
        highlightView.setText(String.format("%.2f", ((entry.getValue() / summ) * 100)) + " %     " + entry.getLabel());
        highlightView.setBackgroundColor(color);

        if (highlightView.getVisibility() != View.VISIBLE) {
            ViewHeightAnimator.expand(highlightView, 150L);
        }
    }


    /**
     * trieda nastaví formát, popis, legendu a farby kruhového grafu
     */
    protected void setupChart() {
        // configure pie chart
        chart.setUsePercentValues(true);
        chart.getDescription().setEnabled(false);
        chart.setExtraOffsets(5, 10, 5, 5);

        chart.setDragDecelerationFrictionCoef(0.95f);

        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(Color.TRANSPARENT);

        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);

        chart.setHoleRadius(30f);
        chart.setTransparentCircleRadius(35f);

        chart.setDrawCenterText(false);

        //na začiatku v smere hodin 0 stupňov
        chart.setRotationAngle(270f);
        // disable rotation of the chart by touch
        chart.setRotationEnabled(false);
        chart.setHighlightPerTapEnabled(true);

        // add a selection listener
        chart.setOnChartValueSelectedListener(this);

        // Data is configured before the animation and legend so they apply to the new data.
        configureData(chart);

        chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        // configure legend
        Legend l = chart.getLegend();

        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0.f);
        l.setYOffset(0f);
        l.setXOffset(0.f);
        l.setTextSize(11f);
        l.setWordWrapEnabled(true);

        if (AppSettings.isDarkTheme() || AppSettings.isNightMode()) {
            l.setTextColor(Color.LTGRAY);
        }

        chart.setEntryLabelColor(Color.DKGRAY);
        chart.setEntryLabelTextSize(11f);
    }

    /**
     * Shows the chart again (a chart hidden for want of data), rebuilds it and hides any highlight row.
     */
    public void initialize() {
        rootView.setVisibility(View.VISIBLE);
        setupChart();
        onNothingSelected();
    }
}
