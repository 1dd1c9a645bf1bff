/*
 * Records, plays back and returns a short microphone clip for one of three signal sounds, chosen
 * by the "sound_type" extra (0, 1 or 2). All work goes through one scratch file in internal
 * storage, recorded_signal.3gp. setupForSoundType seeds it from the matching saved rec_*.3gp file,
 * recording overwrites it, playback reads it, and the set button returns its Uri with RESULT_OK.
 * The isRecording and isPlaying flags drive updateButtonStates, so only stop is enabled while
 * either is true. A Handler loop refreshes the timer text every 100 ms and ends by itself once the
 * recorder or player field is null.
 */
package sk.melverio.beconscious;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignalRecordActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private Handler timerHandler;

    FloatingActionButton recordButton;
    FloatingActionButton stopButton;
    FloatingActionButton playButton;
    Button cancelButton;
    Button setButton;
    TextView timerText;
    /**
     * Uptime when recording began. The recording timer derives elapsedMillis from it.
     */
    long recordStartTime;
    long elapsedMillis;
    /**
     * Read from the intent in onCreate. A value other than 0, 1 or 2 leaves the subtitle unset and
     * the play button disabled.
     */
    int soundType = 0;
    boolean isRecording = false;
    boolean isPlaying = false;

    private void bindViews() {
        recordButton = findViewById(R.id.fabRecordSignalRecord);
        playButton = findViewById(R.id.fabRecordSignalPlay);
        stopButton = findViewById(R.id.fabRecordSignalStop);
        cancelButton = findViewById(R.id.btRecordSignalCancel1);
        setButton = findViewById(R.id.btRecordSignalSet1);
        timerText = findViewById(R.id.tvRecordSignalTimer);
    }

    private void setupForSoundType(){
        // The scratch file is deleted first, so a leftover from an earlier visit is never offered
        // when no saved recording exists for this type.
        FileUtils.deleteInternalFile(this, "recorded_signal.3gp");
        String existingRecFileName = "";
        switch (soundType){
            case 0: //For ET - here and now signal
                toolbar.setSubtitle(R.string.settings_title_set_sound_et_hereandnow);
                existingRecFileName = "rec_hereandnow.3gp";
                break;
            case 1: //GIG - stop signal
                toolbar.setSubtitle(R.string.settings_title_set_sound_gig_stop);
                existingRecFileName = "rec_stop.3gp";
                break;
            case 2: //GIG - continue signal
                toolbar.setSubtitle(R.string.settings_title_set_sound_gig_continue);
                existingRecFileName = "rec_continue.3gp";
                break;
        }
        // When a saved recording exists it becomes the scratch file, so the timer shows its
        // duration and playback works at once. Otherwise play starts disabled.
        if (!existingRecFileName.equals("") && FileUtils.internalFileExists(this, existingRecFileName)){
            FileUtils.copyInternalFile(this, existingRecFileName, "recorded_signal.3gp");
            updateTimerText();

        }else{
            playButton.setEnabled(false);
        }
    }



    private void cancelAndClose(){
        setResult(RESULT_CANCELED);
        finish();
    }

    private void saveRecording(){
        // A running recording is finished first. Without a scratch file a warning is shown and
        // the screen stays open. Otherwise the caller receives the file's Uri as the result data
        // with RESULT_OK.
        if (isRecording)
            stopRecording();
        if (FileUtils.internalFileExists(this, "recorded_signal.3gp")) {
            File recFile = new File(getFilesDir().toString() + "/recorded_signal.3gp");
            Intent resultIntent = new Intent();
            resultIntent.setData(Uri.fromFile(recFile));
            setResult(RESULT_OK, resultIntent);
            finish();
        }else{
             DialogHelper.showWarningDialog(this,"", getString(R.string.signalrecordactivity_rec_file_doesnotexists));
        }
    }

    private void playRecording(){
        if (!FileUtils.internalFileExists(this, "recorded_signal.3gp")) {
            DialogHelper.showWarningDialog(this,"", getString(R.string.signalrecordactivity_rec_file_doesnotexists));
            return;
        }

        // The flags and the timer are set before the player exists. The timer's first run is
        // posted to this same thread, so it runs only after this method has assigned player.
        isPlaying = true;
        updateButtonStates();
        startPlaybackTimer();

        player = new MediaPlayer();
        try {
            player.setDataSource(getFilesDir().toString() + "/recorded_signal.3gp");
            player.prepare();
            player.start();
        } catch (IOException e) {
            Logger.appendLog(this, e.getLocalizedMessage());
            stopPlayback();
            return;
        }
        // When playback ends on its own, the player is released, isPlaying is cleared and the
        // buttons and the duration text are restored.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
                isPlaying = false;
                updateButtonStates();
                updateTimerText();
            }
        });
    }

    private void startRecording(){
        // The old scratch file is removed so the new recording replaces it completely.
        FileUtils.deleteInternalFile(SignalRecordActivity.this, "recorded_signal.3gp");
        File outFile = new File(getFilesDir().toString() + "/recorded_signal.3gp");
        isRecording = true;
        updateButtonStates();
        // As with playback, the timer's first run comes after this method returns, by which time
        // recorder is non-null.
        startRecordingTimer();


        recorder = new MediaRecorder();
        // MediaRecorder needs the audio source before the output format, and the format before the
        // output file and encoder. prepare must precede start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        FileOutputStream outStream = null;
        try {
            // The output goes to the file descriptor of a new FileOutputStream on the scratch
            // file; prepare takes the descriptor over, and the stream is closed after it.
            outStream = new FileOutputStream(outFile);
            recorder.setOutputFile(outStream.getFD());
        } catch (Exception e) {
            Logger.appendLog(this, e.getLocalizedMessage());
        }

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Logger.appendLog(this, e.getLocalizedMessage());
            recorder.release();
            recorder = null;
            isRecording = false;
            updateButtonStates();
            return;
        } finally {
            try {
                if (outStream != null) outStream.close();
            } catch (IOException e) {
                Logger.appendLog(this, e.getLocalizedMessage());
            }
        }
        recorder.start();//actual recording occurs here
    }

    private void updateButtonStates(){
        // Playing and recording both leave only stop enabled. When idle, record is enabled, stop
        // is disabled, and play depends on whether the scratch file exists.
        if (isPlaying){
            recordButton.setEnabled(false);
            playButton.setEnabled(false);
            stopButton.setEnabled(true);
        }else if (isRecording){
            recordButton.setEnabled(false);
            playButton.setEnabled(false);
            stopButton.setEnabled(true);

        }else{
            recordButton.setEnabled(true);
            stopButton.setEnabled(false);
            if (!FileUtils.internalFileExists(this, "recorded_signal.3gp")) {
                playButton.setEnabled(false);
            }else
                playButton.setEnabled(true);
        }
    }

    private void setupListeners(){
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                startRecording();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                playRecording();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Stop checks both flags, so the one button ends whichever activity is running.
                if (isRecording)
                 stopRecording();

                if (isPlaying)
                 stopPlayback();
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                saveRecording();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cancelAndClose();
            }
        });
    }

    private void updateTimerText(){
        if (FileUtils.internalFileExists(this, "recorded_signal.3gp")){
            // Shows the file's full duration when the scratch file exists, otherwise zero.
            timerText.setText(DateUtils.formatMillisWithTenths(AudioPlayer.getFileDuration(this, getFilesDir().toString() + "/recorded_signal.3gp")));
        }else{
            timerText.setText(DateUtils.formatMillisWithTenths(0));
        }
    }

    private void startPlaybackTimer(){
        timerHandler = new Handler();
        timerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null) {
                        timerText.setText(DateUtils.formatMillisWithTenths(player.getCurrentPosition()));
                        // Reposts itself every 100 ms while player is non-null. An exception,
                        // which is caught and ignored, skips the repost and so ends the loop.
                        timerHandler.postDelayed(this, 100);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private void startRecordingTimer() {
        timerHandler = new Handler();
        recordStartTime = SystemClock.uptimeMillis();
        elapsedMillis = 0;
        timerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (recorder != null) {
                        // Example: a start at uptime 5000 and a run at 15200 give 10200 ms, which
                        // is above 10100 and stops the recording. The repost already queued then
                        // finds recorder null and ends the loop.
                        elapsedMillis = SystemClock.uptimeMillis() - recordStartTime;
                        timerText.setText(DateUtils.formatMillisWithTenths(elapsedMillis));
                        timerHandler.postDelayed(this, 100);
                        // Stops the recording automatically after the time limit.
                        if (elapsedMillis > 10100L) {
                            stopRecording();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private void stopPlayback(){
        player.release();
        player = null;
        isPlaying = false;
        updateButtonStates();
        updateTimerText();
    }

    private void stopRecording(){
        // After stop and release, recorder is set to null, which is what ends the recording timer
        // loop.
        recorder.stop();
        recorder.release();
        recorder = null;
        isRecording = false;
        updateButtonStates();
        updateTimerText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signal_record);
        bindViews();
        setupListeners();



        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_signal_record));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);

        Intent i = getIntent();
        // A missing extra defaults to 0.
        soundType = i.getIntExtra("sound_type", 0);
        setupForSoundType();
        // Both flags are cleared before the first updateButtonStates, so the buttons start in the
        // idle state that matches the seeded file.
        isPlaying = false;
        isRecording = false;
        updateButtonStates();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen by cancel, back or set ends a recording or playback still running.
        if (isRecording)
            stopRecording();
        if (isPlaying)
            stopPlayback();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button cancels with RESULT_CANCELED, exactly like the cancel
                // button.
                cancelAndClose();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
