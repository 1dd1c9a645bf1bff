/*
 * Lets the user set two volume levels, loudspeaker and headset, as percentages in steps of 10,
 * with a seek bar plus minus and plus buttons for each. On each resume the fragment finds its
 * views, copies the current values from AppSettings, shows them, and then attaches listeners, so
 * the first display is drawn before any listener exists. Each control edits the fragment's own
 * copy, redraws both rows through updateViews and writes both values back through saveVolumes.
 * Buttons save at once; seek bars save only when the drag ends.
 */
package sk.melverio.beconscious;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Fragment to set loudspeaker and headset volume
 * volume can be set in steps of 10 %
 */
public class SetVolumeFragment extends Fragment {
    /**
     * Loudspeaker volume in percent as edited here. Seek bar input is rounded down to a multiple
     * of 10 with a floor of 10, and the buttons move it by 10 and clamp it into 10..100.
     */
    private int loudspeakerVolume;
    /**
     * Headset volume in percent, handled the same way as loudspeakerVolume by its own seek bar and
     * buttons.
     */
    private int headsetVolume;
    /**
     * Root view refreshed by findViews on every resume; while it is null, updateViews and
     * setListeners do nothing.
     */
    View rootView;
    TextView loudspeakerValueText;
    TextView headsetValueText;
    ImageView helpButton;
    SeekBar loudspeakerSeekBar;
    TextView loudspeakerPlusButton;
    TextView loudspeakerMinusButton;
    SeekBar headsetSeekBar;
    TextView headsetMinusButton;
    TextView headsetPlusButton;

    /**
     * find views by id
     */
    private void findViews() {
        // Uses getView rather than the value returned by onCreateView, so this works only once the
        // view has been created, which holds by the time onResume runs.
        rootView = this.getView();
        if (rootView != null) {
            loudspeakerValueText = rootView.findViewById(R.id.tvSetVolumeValue1);
            loudspeakerMinusButton = rootView.findViewById(R.id.tvSetVolumeMinus1);
            loudspeakerPlusButton = rootView.findViewById(R.id.tvSetVolumePlus1);
            loudspeakerSeekBar = rootView.findViewById(R.id.sbSetVolume1);
            headsetValueText = rootView.findViewById(R.id.tvSetVolumeValueHeadset1);
            headsetMinusButton = rootView.findViewById(R.id.tvSetVolumeMinusHeadset1);
            headsetPlusButton = rootView.findViewById(R.id.tvSetVolumePlusHeadset1);
            headsetSeekBar = rootView.findViewById(R.id.sbSetVolumeHeadset1);
            helpButton = rootView.findViewById(R.id.ivHelpButton1);
        }
    }

    /**
     * update content of views
     */
    private void updateViews() {
        if (rootView != null) {
            // setProgress fires the seek bar listener only when the value differs. The listener
            // snaps the value and calls updateViews again, and that second call sets an equal
            // value, so the calls stop there.
            loudspeakerSeekBar.setProgress(loudspeakerVolume);
            loudspeakerValueText.setText(getResources().getString(R.string.settings_volume_loudspeaker) +
                    " " + loudspeakerVolume + "%");
            headsetSeekBar.setProgress(headsetVolume);
            headsetValueText.setText(getResources().getString(R.string.settings_volume_headset) +
                    " " + headsetVolume + "%");
        }
    }

    /**
     * load actual values of volume (in %) (10,20,...100)
     */
    private void loadVolumes() {
        // Copies the values held in AppSettings; changes made here reach AppSettings only through
        // saveVolumes.
        loudspeakerVolume = AppSettings.loudspeakerVolume;
        headsetVolume = AppSettings.headsetVolume;
    }

    /**
     * set listener for sound volume
     */
    private void setListeners() {
        if (rootView != null) {
            loudspeakerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    // Integer division rounds down to a multiple of 10, e.g. progress 57 gives 5
                    // and then 50; anything below 10 is raised to 10, so a drag cannot reach 0.
                    loudspeakerVolume = progress / 10;
                    loudspeakerVolume = loudspeakerVolume * 10;
                    if (loudspeakerVolume < 10) loudspeakerVolume = 10;
                    // Only redraws; saving waits for onStopTrackingTouch so a drag does not write
                    // settings on every step.
                    updateViews();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saves the last snapped value once the user lifts the finger.
                    saveVolumes();
                }
            });
            loudspeakerMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Steps down by 10 and clamps into 10..100; e.g. 10 becomes 0 and is raised
                    // back to 10, so minus has no effect at the bottom.
                    loudspeakerVolume = loudspeakerVolume - 10;
                    if (loudspeakerVolume < 10) loudspeakerVolume = 10;
                    if (loudspeakerVolume > 100) loudspeakerVolume = 100;
                    updateViews();
                    // Unlike the seek bar, each button press is saved immediately.
                    saveVolumes();
                }
            });
            loudspeakerPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Steps up by 10 with the same clamp; 100 becomes 110 and is cut back to 100.
                    loudspeakerVolume = loudspeakerVolume + 10;
                    if (loudspeakerVolume < 10) loudspeakerVolume = 10;
                    if (loudspeakerVolume > 100) loudspeakerVolume = 100;
                    updateViews();
                    saveVolumes();
                }
            });

            headsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    // Same snapping as the loudspeaker bar: progress 9 gives 0 and is raised to
                    // 10, progress 100 stays 100.
                    headsetVolume = progress / 10;
                    headsetVolume = headsetVolume * 10;
                    if (headsetVolume < 10) headsetVolume = 10;
                    updateViews();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    saveVolumes();
                }
            });
            headsetMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same step and clamp as the loudspeaker minus button.
                    headsetVolume = headsetVolume - 10;
                    if (headsetVolume < 10) headsetVolume = 10;
                    if (headsetVolume > 100) headsetVolume = 100;
                    updateViews();
                    saveVolumes();
                }
            });
            headsetPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same step and clamp as the loudspeaker plus button.
                    headsetVolume = headsetVolume + 10;
                    if (headsetVolume < 10) headsetVolume = 10;
                    if (headsetVolume > 100) headsetVolume = 100;
                    updateViews();
                    saveVolumes();
                }
            });

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hosting activity supplies both the dialog and the strings; the cast
                    // throws if the fragment is hosted by anything other than an
                    // AppCompatActivity.
                    DialogHelper.showHelpDialog(
                            (AppCompatActivity) getActivity(),
                            getActivity().getResources().getString(R.string.settings_title_set_volume),
                            getActivity().getResources().getString(R.string.help_message_volume));
                }
            });
        }
    }

    /**
     * save actual volumes to preferences
     */
    private void saveVolumes() {
        // Writes both volumes every time, even when only one changed, so both stored values match
        // this fragment's copy.
        AppSettings.saveLoudspeakerVolume(getContext(), loudspeakerVolume);
        AppSettings.saveHeadsetVolume(getContext(),headsetVolume);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the views must be found before updateViews and setListeners use them, and
        // the values must be loaded before they are shown.
        findViews();
        loadVolumes();
        updateViews();
        // Listeners are set again on every resume; each setter replaces the previous listener on
        // that view, so they do not stack up.
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_set_volume, container, false);
    }



}
