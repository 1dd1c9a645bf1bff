/*
 * Drives the sound chooser from the settings screen through the file picker and back. Choosing the
 * spinner's file entry starts the picker for a result, with the start folder passed in the
 * "nononsense.intent.START_PATH" extra. The picker lists folders and the mp3 but not the text
 * file, and a ".." row goes up a level. Tapping the file finishes the picker with a file Uri.
 * Handing that result back to the settings screen copies the bytes into the app's files folder
 * under a fixed name and saves that name. The play button then plays the copy, and the next pick
 * starts in the song's folder.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    /**
     * The application shared by setUp and the test, used to build intents and to reach the files
     * folder.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears preferences and the cached static stores so the settings screen starts from
        // defaults.
        FreshApp.reset(app);
        // The test writes and picks files under external storage, so the write permission is
        // granted before any screen starts.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Runs every task posted to the main looper so far, so clicks and posted UI updates take
     * effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The loader runs on its own thread: waits until the list shows the expected rows. */
    private static void assertRows(RecyclerView list, String... expected) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // Polls up to 500 times with a 20 ms sleep, about 10 s in all, and stops as soon as the
        // rows match. The final assertEquals then reports the last rows seen if they never
        // matched.
        for (int i = 0; i < 500 && !texts.equals(Arrays.asList(expected)); i++) {
            Thread.sleep(20);
            idle();
            // Without a layout pass no view holders are bound, and
            // findViewHolderForAdapterPosition would return null for every row.
            list.measure(480, 800);
            list.layout(0, 0, 480, 800);
            texts.clear();
            for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
                TextView text = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.picker_row_text);
                texts.add(text.getText().toString());
            }
        }
        assertEquals(Arrays.asList(expected), texts);
    }

    /**
     * Clicks the row's whole item view and idles the looper so the picker's click handling runs
     * before the caller checks the list.
     */
    private static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void pickerListsTheMp3AndReturnsItAsTheChosenSound() throws Exception {
        // The folder holds a 4-byte mp3 and a text file, so the listing can show that only the mp3
        // is offered.
        File music = new File(Environment.getExternalStorageDirectory(), "music");
        music.mkdirs();
        File song = new File(music, "song.mp3");
        Files.write(song.toPath(), new byte[]{1, 2, 3, 4});
        Files.write(new File(music, "notes.txt").toPath(), new byte[]{5});

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        idle();
        Spinner spinner = settings.getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentEt)
                .requireView().findViewById(R.id.spSetSoundSpinner1);
        spinner.setSelection(2); // Choose a file...
        idle();
        // The settings screen starts the picker for a result. On a first pick, with nothing chosen
        // yet, the start path is the external storage root itself.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Environment.getExternalStorageDirectory().getPath(),
                started.intent.getStringExtra("nononsense.intent.START_PATH"));

        // The picker is built from the very intent the settings screen sent, so it sees the same
        // start path and extras.
        NNFFilePickerActivity picker = Robolectric.buildActivity(NNFFilePickerActivity.class, started.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.picker_list);
        // The root lists the up row and the folder, with a trailing slash marking a directory.
        assertRows(list, "..", "music/");
        tap(list, 1);
        assertRows(list, "..", "song.mp3"); // not notes.txt
        tap(list, 0); // ".." goes back up
        assertRows(list, "..", "music/");
        tap(list, 1);
        assertRows(list, "..", "song.mp3");
        // Tapping a file row, as opposed to a folder row, picks it and finishes the picker.
        tap(list, 1);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri uri = shadowOf(picker).getResultIntent().getData();
        assertEquals(Uri.fromFile(song), uri);

        // Registers a 5000 ms duration for the song's plain path, so a MediaMetadataRetriever
        // pointed at that path gets a value from the shadow.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(song.getAbsolutePath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // Delivers the picker's result intent to the settings screen as if the picker had
        // returned.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();

        // The chosen sound is stored under the fixed name hereandnow.mp3, not as song.mp3.
        assertEquals("hereandnow.mp3", AppSettings.soundEtHereAndNow);
        // Blanking the static field and reloading proves the name was written to preferences, not
        // only held in memory.
        AppSettings.soundEtHereAndNow = "";
        AppSettings.load(app);
        assertEquals("hereandnow.mp3", AppSettings.soundEtHereAndNow);
        // The copy in the app's files folder has exactly the four picked bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(app.getFilesDir(), "hereandnow.mp3").toPath()));

        // It plays, and the next pick starts in its folder.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source is given a 1000 ms duration and no preparation delay, so a player can
        // be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects the shadow of each MediaPlayer created, so the test can check what the play
        // button opened.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        settings.getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentEt)
                .requireView().findViewById(R.id.btSetSoundPlay1).performClick();
        // The player reads the copy in the files folder, not the picked original under external
        // storage.
        assertEquals(DataSource.toDataSource(app.getFilesDir() + "/hereandnow.mp3"), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        spinner.setSelection(2);
        idle();
        // The second pick starts in the folder that held the previous choice, given as a path
        // ending in a slash.
        assertEquals(music.getPath() + "/",
                shadowOf(settings).getNextStartedActivityForResult().intent.getStringExtra("nononsense.intent.START_PATH"));
    }
}
