/*
 * Lets the user pick the sound for one of three slots selected by soundType from a spinner filled
 * from string arrays. The second-to-last entry opens an mp3 file picker and the last entry opens a
 * recorder. Ordinary entries are saved at once through applySound. Picker and recorder results
 * come back later through handlePickedFile and handleRecordedFile, which copy the file into the
 * app's files directory under a fixed name per slot and save that name. The suppressSelection flag
 * makes the spinner ignore the selection callback caused by restoring the stored value, so
 * restoring never re-saves a sound or relaunches the picker. Permission and activity request codes
 * are soundType plus a fixed offset, so the slot can be recovered from a code.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SetSoundFragment extends Fragment {

    /**
     * Also decides which string arrays, labels, help texts, destination file names and
     * request-code offsets are used.
     */
    private int soundType = 0; // values: 0 - et, 1 - gig stop, 2 - gig continue
    /**
     * Value of the entry the spinner currently shows; the play button plays it and applySound
     * persists it.
     */
    private String selectedSound = "";
    /**
     * While true, the next onItemSelected call only clears the flag. It starts true, and it is set
     * again before each programmatic setSelection so that a restored selection is not taken for a
     * user choice.
     */
    private boolean suppressSelection = true;
    private ArrayList<String> soundNames;
    private ArrayList<String> soundValues;
    /**
     * Cached on each onResume; used for permission checks, playback, duration checks and the files
     * directory.
     */
    Context context;

    private void findViews() {
        rootView = getView();
        if (rootView != null) {
            labelView = rootView.findViewById(R.id.tvSetSoundLabel1);
            soundSpinner = rootView.findViewById(R.id.spSetSoundSpinner1);
            playButton = rootView.findViewById(R.id.btSetSoundPlay1);
            helpButton = rootView.findViewById(R.id.ivHelpButton1);
        }
    }

    /**
     * Maps the stored sound of the current slot to a spinner position. A copied picked file such
     * as "stop.mp3" selects the picker entry (size - 2), and a recording such as "rec_stop.3gp"
     * selects the recorder entry (size - 1). Any other value is looked up by its index. With 6
     * values, "stop.mp3" selects position 4.
     */
    private void selectSpinnerItem() {

        switch (soundType) {
            case 0:
                selectedSound = AppSettings.soundEtHereAndNow;
                break;
            case 1:
                selectedSound = AppSettings.soundGigStop;
                break;
            case 2:
                selectedSound = AppSettings.soundGigContinue;
                break;

        }

        if (rootView != null) {
            if ((selectedSound.equals("hereandnow.mp3")) ||
                    (selectedSound.equals("stop.mp3")) ||
                    (selectedSound.equals("continue.mp3"))) {
                soundSpinner.setSelection(soundValues.size() - 2);
            } else {
                if ((selectedSound.equals("rec_hereandnow.3gp")) ||
                        (selectedSound.equals("rec_stop.3gp")) ||
                        (selectedSound.equals("rec_continue.3gp"))) {
                    soundSpinner.setSelection(soundValues.size() - 1);
                } else {
                    soundSpinner.setSelection(soundValues.indexOf(selectedSound));
                }
            }
        }
    }

    /**
     * Without the feature flag, it shows the free-version notice and puts the spinner back on the
     * stored sound. Otherwise it launches the picker if storage permission is granted, or requests
     * the permission with code soundType + 50 (for example 51 for gig stop) without launching
     * anything here.
     */
    private void requestStoragePermissionAndPick() {
        if (!FeatureFlags.enabled) {
            DialogHelper.showInfoDialog((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.info_message_limitation_of_free_version_title), getActivity().getResources().getString(R.string.info_message_limitation_of_free_version));
            suppressSelection = true;
            selectSpinnerItem();
            return;
        }
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    soundType + 50);
        } else {
            launchFilePicker();
        }
    }

    /**
     * Same pattern as the storage request, for the RECORD_AUDIO permission, with code soundType +
     * 60 and the recorder instead of the picker.
     */
    private void requestRecordAudioPermission() {
        if (!FeatureFlags.enabled) {
            DialogHelper.showInfoDialog((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.info_message_limitation_of_free_version_title), getActivity().getResources().getString(R.string.info_message_limitation_of_free_version));
            suppressSelection = true;
            selectSpinnerItem();
            return;
        }
        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{"android.permission.RECORD_AUDIO"},
                    soundType + 60);
        } else {
            launchRecorder();
        }
    }

    private void updateLabel() {
        if (rootView != null) {
            // Each slot has its own title; a soundType outside 0 to 2 leaves the label unchanged.
            switch (soundType) {
                case 0:
                    labelView.setText(getResources().getString(R.string.settings_title_set_sound_et_hereandnow));
                    break;
                case 1:
                    labelView.setText(getResources().getString(R.string.settings_title_set_sound_gig_stop));
                    break;
                case 2:
                    labelView.setText(getResources().getString(R.string.settings_title_set_sound_gig_continue));
                    break;

            }
        }
    }

    private void setListeners() {
        if (rootView != null) {
            // selectedSound is updated even when the callback is suppressed, so the play button
            // always matches the visible entry. Example with 6 values: position 4 starts the
            // picker flow, position 5 the recorder flow, and positions 0 to 3 are saved directly.
            soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedSound = soundValues.get(position);
                    if (!suppressSelection) {
                        if (position == soundValues.size() - 2) {
                            requestStoragePermissionAndPick();
                        } else if (position == soundValues.size() - 1) {
                            requestRecordAudioPermission();
                        } else {
                            applySound();
                        }
                    } else {
                        suppressSelection = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioPlayer.playAudioFile(context, selectedSound);
                }
            });

            // Title and message depend on the slot; for an unknown soundType both stay empty.
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = "";
                    String message = "";
                    switch (soundType) {
                        case 0:
                            title = getActivity().getResources().getString(R.string.settings_title_set_sound_et_hereandnow);
                            message = getActivity().getResources().getString(R.string.help_message_sound_et);
                            break;
                        case 1:
                            title = getActivity().getResources().getString(R.string.settings_title_set_sound_gig_stop);
                            message = getActivity().getResources().getString(R.string.help_message_sound_gig_stop);
                            break;
                        case 2:
                            title = getActivity().getResources().getString(R.string.settings_title_set_sound_gig_continue);
                            message = getActivity().getResources().getString(R.string.help_message_sound_gig_continue);
                            break;

                    }
                    DialogHelper.showHelpDialog((AppCompatActivity) getActivity(), title, message);
                }
            });
        }
    }

    /**
     * soundNames are the labels shown and soundValues are the stored values at the same index, so
     * both arrays of a slot must have equal length and order. A new adapter is set on every
     * resume.
     */
    private void loadSoundOptions() {
        if (rootView != null) {
            switch (soundType) {
                case 0:
                    soundNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds_et)));
                    soundValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds_et_values)));

                    break;
                case 1:
                    soundNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds_gig_stop)));
                    soundValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds_gig_stop_values)));
                    break;
                case 2:
                    soundNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds_gig_continue)));
                    soundValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds_gig_continue_values)));
                    break;

            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, soundNames);
            soundSpinner.setAdapter(adapter);
        }
    }

    /**
     * Writes selectedSound into the setting that belongs to the current slot.
     */
    private void applySound() {
        switch (soundType) {
            case 0:
                AppSettings.setSoundEtHereAndNow(getContext(), selectedSound);
                break;
            case 1:
                AppSettings.setSoundGigStop(getContext(), selectedSound);
                break;
            case 2:
                AppSettings.setSoundGigContinue(getContext(), selectedSound);
                break;
        }
    }

    View rootView;
    TextView labelView;
    MySpinner soundSpinner;
    Button playButton;
    ImageView helpButton;


    /**
     * Re-arms suppression so that selection callbacks caused by rebuilding the spinner on the next
     * resume are not taken as user choices.
     */
    @Override
    public void onPause() {
        super.onPause();
        suppressSelection = true;
    }

    /**
     * The order matters. The spinner must be found before the options are loaded, the values must
     * be loaded before selectSpinnerItem reads them, and suppression is set immediately before the
     * restored selection is applied.
     */
    @Override
    public void onResume() {
        super.onResume();
        context = getContext();
        findViews();
        updateLabel();
        loadSoundOptions();
        suppressSelection = true;
        selectSpinnerItem();
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_sound, container, false);
    }

    /**
     * A null uri means no recording came back, and the spinner returns to the stored sound.
     * Otherwise the file is copied as rec_<slot>.3gp, for example filesDir/rec_continue.3gp for
     * soundType 2. On success that name is saved; on failure a warning is shown and the spinner is
     * reverted.
     */
    public void handleRecordedFile(Uri uri) {
        if (uri != null) {
            String path = FileUtils.getPathFromUri(uri);
            String dstFile = "";
            switch (soundType) {
                case 0:
                    dstFile = "rec_hereandnow.3gp";
                    break;
                case 1:
                    dstFile = "rec_stop.3gp";
                    break;
                case 2:
                    dstFile = "rec_continue.3gp";
                    break;

            }

            boolean copyResult = FileUtils.copyFileByPath(getContext(), path, context.getFilesDir().toString() + "/" + dstFile);
            if (copyResult) {
                selectedSound = dstFile;
                applySound();
            } else {
                DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "", getActivity().getResources().getString(R.string.warning_message_error_file_copy));
                suppressSelection = true;
                selectSpinnerItem();
            }
        } else {
            suppressSelection = true;
            selectSpinnerItem();
        }
    }

    /**
     * A duration of -1 means the file could not be measured. A file longer than
     * AudioPlayer.timeoutMillis is rejected. Both cases show a warning, write a log entry and fall
     * through to the revert at the end. An accepted file is copied to the slot's fixed mp3 name,
     * and on success its folder is remembered for the next pick.
     */
    public void handlePickedFile(Uri uri) {
        if (uri != null) {
            String path = FileUtils.getPathFromUri(uri);
            long duration = AudioPlayer.getFileDuration(context, path);
            if (duration == -1) {
                DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "", getActivity().getResources().getString(R.string.warning_message_sound_file_get_long_error));
                Logger.appendLog(getContext(), getActivity().getResources().getString(R.string.warning_message_sound_file_get_long_error) + " (" + path + ")");
            } else {
                if (duration > AudioPlayer.timeoutMillis) {
                    DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "", getActivity().getResources().getString(R.string.warning_message_sound_file_too_long));
                    Logger.appendLog(getContext(), getActivity().getResources().getString(R.string.warning_message_sound_file_too_long) + " (" + path + ")");
                } else {
                    String dstFile = "";
                    switch (soundType) {
                        case 0:
                            dstFile = "hereandnow.mp3";
                            break;
                        case 1:
                            dstFile = "stop.mp3";
                            break;
                        case 2:
                            dstFile = "continue.mp3";
                            break;

                    }

                    boolean copyResult = FileUtils.copyFileByPath(getContext(), path, context.getFilesDir().toString() + "/" + dstFile);
                    if (copyResult) {
                        saveStartFolder(FileUtils.getPathFromUri(uri));
                        selectedSound = dstFile;
                        applySound();

                    } else {
                        DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "", getActivity().getResources().getString(R.string.warning_message_error_file_copy));
                        suppressSelection = true;
                        selectSpinnerItem();
                    }
                    // Returns on both copy results, because the failure branch has already
                    // reverted the spinner.
                    return;
                }
            }
        }
        // Reached for a null uri or a rejected file, and puts the spinner back on the stored
        // sound.
        suppressSelection = true;
        selectSpinnerItem();
    }

    /**
     * Only stores the slot; labels, options and selection pick it up on the next onResume.
     */
    public void setSoundType(int type) {
        this.soundType = type;
        suppressSelection = true;
    }

    /**
     * Keeps the text up to and including the last "/", so "/storage/emulated/0/Music/a.mp3"
     * becomes "/storage/emulated/0/Music/". The folder is stored in the activity's private
     * preferences only when it lies under the external storage root. A path without "/" yields "",
     * which fails that test.
     */
    void saveStartFolder(String path) {
        if (path != null) {
            if (!path.equals("")) {
                String folder = path.substring(0, path.lastIndexOf("/") + 1);
                if (folder.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                    SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor edtr;
                    edtr = pref.edit();
                    edtr.putString("zobrazeny_folder", folder);
                    // commit writes synchronously, so getStartFolder sees the new value
                    // immediately.
                    edtr.commit();
                }
            }
        }
    }

    /**
     * Opens a single-file, mp3-only picker that cannot create folders, starting in
     * getStartFolder(). It is started from the activity with code soundType + 100, so the result
     * arrives at the activity's onActivityResult.
     */
    public void launchFilePicker() {
        Intent i = new Intent(getActivity(), NNFFilePickerActivity.class);

        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
        i.putExtra("nononsense.intent.MODE", 0);
        i.putExtra("nononsense.intent.EXTENSIONS", ".mp3");
        i.putExtra("nononsense.intent.START_PATH", getStartFolder());

        getActivity().startActivityForResult(i, soundType + 100);
    }

    /**
     * The recorder receives the slot as "sound_type", and its result comes back to the activity
     * with code soundType + 200.
     */
    public void launchRecorder() {
        Intent intent = new Intent(getActivity(), SignalRecordActivity.class);
        intent.putExtra("sound_type", soundType);
        getActivity().startActivityForResult(intent, soundType + 200);
    }

    /**
     * Falls back to the external storage root when the saved folder lies outside that root, or no
     * longer exists as a directory.
     */
    String getStartFolder() {
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        String path = pref.getString("zobrazeny_folder", Environment.getExternalStorageDirectory().getPath());
        boolean ok = true;

        if (!path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            ok = false;
        } else {
            File folder = new File(path);
            if ((!folder.exists()) || (!folder.isDirectory())) {
                ok = false;
            }
        }

        if (!ok) {
            path = Environment.getExternalStorageDirectory().getPath();
        }
        return path;
    }
}
