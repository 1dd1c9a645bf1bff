/*
 * Edits one pair of minimum and maximum durations with two SeekBars and four step buttons, and
 * stores the result in AppSettings. The caller picks the pair through setMode before the fragment
 * resumes: mode 0 the et interval, 1 the gig interval, 2 the gig stop duration. onResume binds the
 * views, loads the pair, sets the title and limits, then wires the listeners. Every change snaps
 * or clamps the value, keeps minValue at most maxValue by moving the other bound and redraws.
 * Button taps save at once, and drags save when the touch ends.
 */
package sk.melverio.beconscious;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SetIntervalFragment extends Fragment {

    /**
     * Read only in onResume, so setMode must be called before then. Any other value loads 0 and 0,
     * leaves the title unchanged and saves nothing.
     */
    private int mode = 0;  //0=ET, 1=GIG, 2=GIGSTOP
    /**
     * Bounds and step for the current mode, replaced by configureSeekBars when the view exists;
     * the starting values match mode 0 except step, which configureSeekBars sets to 300 for mode
     * 0.
     */
    private int minLimit = 300;
    private int maxLimit = 1800 * 10;
    private int step = 5;

    /**
     * Current pair, loaded from AppSettings and shown through DateUtils.formatDuration.
     */
    private int minValue;
    private int maxValue;

    View rootView;

    TextView titleText;
    TextView valuesText;

    SeekBar minSeekBar;
    SeekBar maxSeekBar;

    TextView minMinusButton;
    TextView minPlusButton;
    TextView maxMinusButton;
    TextView maxPlusButton;

    ImageView helpButton;

    private void bindViews() {
        rootView = getView();
        if (rootView != null) {
            titleText = rootView.findViewById(R.id.tvSetIntervalLabel1);
            valuesText = rootView.findViewById(R.id.tvSetIntervalValuesMinToMax1);

            minMinusButton = rootView.findViewById(R.id.tvSetIntervalMinimumMinus1);
            minPlusButton = rootView.findViewById(R.id.tvSetIntervalMinimumPlus1);
            maxMinusButton = rootView.findViewById(R.id.tvSetIntervalMaximumMinus1);
            maxPlusButton = rootView.findViewById(R.id.tvSetIntervalMaximumPlus1);

            minSeekBar = rootView.findViewById(R.id.sbSetIntervalMinimum1);
            maxSeekBar = rootView.findViewById(R.id.sbSetIntervalMaximum1);

            helpButton = rootView.findViewById(R.id.ivHelpButton1);
        }
    }

    /**
     * Moves both bars to the current values and writes "min - max". setProgress calls the bar's
     * change listener when the progress differs, so a listener may run once more with an already
     * snapped value, which changes nothing further.
     */
    private void updateValues() {
        if (rootView != null) {
            minSeekBar.setProgress(minValue);
            maxSeekBar.setProgress(maxValue);
            valuesText.setText(DateUtils.formatDuration(minValue) + " - " + DateUtils.formatDuration(maxValue));
        }
    }

    private void loadValues(){
        switch (mode) {
            case 0:
                minValue = AppSettings.etMinSeconds;
                maxValue = AppSettings.etMaxSeconds;
                break;
            case 1:
                minValue = AppSettings.gigBetweenMin;
                maxValue = AppSettings.gigBetweenMax;
                break;
            case 2:
                minValue = AppSettings.gigDurationMin;
                maxValue = AppSettings.gigDurationMax;
                break;
            default:
                minValue = 0;
                maxValue = 0;
                break;
        }
    }

    private void updateTitle(){
        if (rootView != null) {
            switch (mode) {
                case 0:
                    titleText.setText(getResources().getString(R.string.settings_title_set_interval_et));
                    break;
                case 1:
                    titleText.setText(getResources().getString(R.string.settings_title_set_interval_gig));
                    break;
                case 2:
                    titleText.setText(getResources().getString(R.string.settings_title_set_interval_gig_stop_duration));
                    break;
            }
        }
    }

    /**
     * Each bar runs from 0 to maxLimit, so it can be dragged below minLimit and the listeners
     * clamp that. Mode 0 gives a range of 0 to 18000 in steps of 300, with 300 as the smallest
     * kept value.
     */
    private void configureSeekBars(){

        if (rootView != null) {

            switch (mode) {
                case 0:
                    minLimit = 300; //minimal value
                    maxLimit = 1800 * 10; //maximal value
                    step = 5 * 60; //step
                    break;
                case 1:
                    minLimit = 900; //minimal value
                    maxLimit = 1800 * 10; //maximal value
                    step = 5 * 60; //step
                    break;
                case 2:
                    minLimit = 15; //minimal value
                    maxLimit = 15 * 60; //maximal value
                    step = 5; //step
                    break;
            }

            minSeekBar.setMax(maxLimit);
            maxSeekBar.setMax(maxLimit);
            // incrementProgressBy moves the current progress by step; the setProgress calls just
            // below overwrite that with the loaded values.
            minSeekBar.incrementProgressBy(step);
            maxSeekBar.incrementProgressBy(step);

            minSeekBar.setProgress(minValue);
            maxSeekBar.setProgress(maxValue);
            updateValues();
        }
    }

    private void setupListeners() {

        if (rootView != null) {

            minSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Snaps down to a multiple of step, then clamps. In mode 0, progress 1234
                    // gives 1234 / 300 = 4, so 1200; progress 100 gives 0, raised to 300. If the
                    // new minimum passes maxValue, maxValue follows it so the pair stays ordered.
                    minValue = (progress / step) * step;
                    if (minValue < minLimit) minValue = minLimit;
                    if (minValue > maxValue) maxValue = minValue;
                    updateValues();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saves only when the drag ends, not on every progress change.
                    saveValues();
                }
            });

            maxSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Same snapping for the maximum; if it drops below minValue, minValue is
                    // pulled down to it.
                    maxValue = (progress / step) * step;
                    if (maxValue < minLimit) maxValue = minLimit;
                    if (maxValue < minValue) minValue = maxValue;
                    updateValues();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    saveValues();
                }
            });

            minMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buttons move by one step within minLimit and maxLimit, the range of
                    // the SeekBars.
                    minValue -= step;
                    if (minValue < minLimit) minValue = minLimit;
                    if (minValue > maxValue) maxValue = minValue;
                    updateValues();
                    saveValues();
                }
            });

            maxMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A decrease can't pass maxLimit, so only the lower clamp is needed; lowering
                    // the maximum below minValue pulls minValue down with it.
                    maxValue -= step;
                    if (maxValue < minLimit) maxValue = minLimit;
                    if (maxValue < minValue) minValue = maxValue;
                    updateValues();
                    saveValues();
                }
            });

            minPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Upper clamp first, then the lower one, then the order rule. In mode 2 a
                    // minimum of 900 plus 5 is held at 900, and maxValue is raised to 900 if it
                    // was lower.
                    minValue += step;
                    if (minValue > maxLimit) minValue = maxLimit;
                    if (minValue < minLimit) minValue = minLimit;
                    if (minValue > maxValue) maxValue = minValue;
                    updateValues();
                    saveValues();
                }
            });

            maxPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    maxValue += step;
                    if (maxValue > maxLimit) maxValue = maxLimit;
                    if (maxValue < minLimit) maxValue = minLimit;
                    if (maxValue < minValue) minValue = maxValue;
                    updateValues();
                    saveValues();
                }
            });

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Stay empty when mode is not 0, 1 or 2.
                    String title = "";
                    String message = "";

                    switch (mode){
                        case 0:
                            title = getActivity().getResources().getString(R.string.settings_title_set_interval_et);
                            message = getActivity().getResources().getString(R.string.help_message_interval_et);
                            break;
                        case 1:
                            title = getActivity().getResources().getString(R.string.settings_title_set_interval_gig);
                            message = getActivity().getResources().getString(R.string.help_message_interval_gig);
                            break;
                        case 2:
                            title = getActivity().getResources().getString(R.string.settings_title_set_interval_gig_stop_duration);
                            message = getActivity().getResources().getString(R.string.help_message_interval_gig_stop);
                            break;
                    }

                    DialogHelper.showHelpDialog((androidx.appcompat.app.AppCompatActivity) getActivity(), title, message);
                }
            });
        }
    }

    /**
     * Clamps once more below minLimit, then writes the pair through the AppSettings savers for the
     * current mode; settingsChanged is set even when the mode matches no case.
     */
    private void saveValues() {

        AppSettings.settingsChanged = true;

        if (minValue < minLimit)
            minValue = minLimit;
        if (maxValue < minLimit)
            maxValue = minLimit;

        switch (mode) {
            case 0:
                AppSettings.saveEtMin(getContext(), minValue);
                AppSettings.saveEtMax(getContext(), maxValue);
                break;
            case 1:
                AppSettings.saveGigMin(getContext(), minValue);
                AppSettings.saveGigMax(getContext(), maxValue);
                break;
            case 2:
                AppSettings.saveGigStopMin(getContext(), minValue);
                AppSettings.saveGigStopMax(getContext(), maxValue);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_set_interval, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order matters: each later step checks rootView, configureSeekBars needs the loaded
        // values, and wiring the listeners last means the first setProgress calls on a new view
        // run no listener.
        bindViews();
        loadValues();
        updateTitle();
        configureSeekBars();
        setupListeners();
    }

    /**
     * Takes effect on the next onResume, which reloads the values, title and limits for the new
     * mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
