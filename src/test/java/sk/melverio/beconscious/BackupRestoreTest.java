/*
 * Drives BackupActivity end to end: creating a backup and sharing it through the app's
 * FileProvider, restoring it into a wiped install, refusing a file that is not a backup, warning
 * on a denied storage permission, and handing a picked file to a recreated screen. Files are
 * picked as content Uris for files under backup_share in the files directory, using the provider's
 * authority. setUp clears FileProvider's static root cache and resets the app, and both setUp and
 * tearDown clear MainActivity.recreateRequested, which a restore sets.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it parsed in a static cache, but each test has a new data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection is the only way to reach and clear it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        FreshApp.reset(app);
        // Cleared before the test as well, so the check that a restore sets it cannot pass on a
        // leftover value.
        MainActivity.recreateRequested = false;
    }

    @After
    public void tearDown() {
        // A restore asks the next dashboard to recreate itself; no other test's dashboard should.
        MainActivity.recreateRequested = false;
    }

    @Test
    public void aBackupRestoresIntoAFreshInstallWithItsSignalsSettingsAndSounds() throws Exception {
        // Granting the permission up front means the screen's storage request, seen in the denial
        // test, is not in the way.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Five random et signals plus the one inserted below with a known note make the six rows
        // checked after restore.
        DatabaseHelper.populateRandomData(app, 5, "et");
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        DatabaseHelper.insertEvaluation(db, 1000L, true, false, 1, 1, 1, 0, 0, -99, 1, 1, 1, "after the walk", 1, true);
        db.close();
        DatabaseHelper.addUserItem(app, DatabaseHelper.TABLE_FEELINGS, "hope");
        AppSettings.saveEtMin(app, 420);
        AppSettings.saveLoudspeakerVolume(app, 60);
        byte[] sound = {7, 7, 7};
        // A known three-byte sound file checks that files travel in the backup byte for byte.
        Files.write(new File(app.getFilesDir(), "hereandnow.mp3").toPath(), sound);

        // Backup tab: "to file" (the only choice above API 28), confirm the info, the share chooser opens.
        BackupActivity backup = start(R.id.nav_backup);
        backup.findViewById(R.id.btBackupBackup).performClick();
        // Accepting the info dialog starts the share chooser, read next as the started activity.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The receiving app must be granted read access to the content Uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("sk.melverio.beconscious.ipnfileprovider", shared.getAuthority());
        String name = displayName(shared);
        // The name is BCBackup_, eight digits, an underscore, six digits and .bcb.
        assertTrue(name, name.matches("BCBackup_\\d{8}_\\d{6}\\.bcb"));
        File copy = new File(tmp.getRoot(), name);
        // Copied into the JUnit temporary folder so it survives the wipe of the files directory
        // below.
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            Files.copy(in, copy.toPath());
        }

        // A fresh install: no database, no settings, no files.
        app.deleteDatabase("beconsciousdb");
        FreshApp.reset(app);
        deleteContent(app.getFilesDir());
        // No signals and no "hope" feeling remain, so anything found after restore came from the
        // backup.
        assertEquals(0, DatabaseHelper.getRowCount(app, DatabaseHelper.TABLE_ET));
        FeelingsStore.getInstance(app).refresh();
        assertFalse(FeelingsStore.getInstance(app).feelings.contains("hope"));

        // Restore tab: choose the file, keep both boxes ticked, Restore, Continue.
        File picked = new File(app.getFilesDir(), "backup_share/" + name);
        picked.getParentFile().mkdirs();
        Files.copy(copy.toPath(), picked.toPath());
        BackupActivity restore = start(R.id.nav_backup);
        // pick answers the GET_CONTENT request with this Uri; the restore tab then shows the
        // chosen file's name.
        pick(restore, FileProvider.getUriForFile(app, "sk.melverio.beconscious.ipnfileprovider", picked));
        assertEquals(name, ((TextView) restore.findViewById(R.id.tvRestoreFile)).getText().toString());
        restore.findViewById(R.id.btRestoreRestore).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

        // A finished restore shows a toast, closes the screen and asks the dashboard to recreate
        // itself.
        assertEquals(app.getString(R.string.restore_data_restored), ShadowToast.getTextOfLatestToast());
        assertTrue(restore.isFinishing());
        assertTrue(MainActivity.recreateRequested);
        // Six rows: the five random signals and the one with the note.
        assertEquals(6, DatabaseHelper.getRowCount(app, DatabaseHelper.TABLE_ET));
        assertEquals("after the walk", DatabaseHelper.getLatestEvaluation(app).note);
        assertEquals(420, AppSettings.etMinSeconds);
        assertEquals(60, AppSettings.loudspeakerVolume);
        assertArrayEquals(sound, Files.readAllBytes(new File(app.getFilesDir(), "hereandnow.mp3").toPath()));
        assertTrue(FeelingsStore.getInstance(app).feelings.contains("hope"));
    }

    @Test
    public void deniedStoragePermissionWarnsAndClosesTheScreen() {
        BackupActivity activity = start(R.id.nav_backup);
        // Idling 100 ms lets the screen make its storage request, code 51, before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(51, request.requestCode);

        // The denial is delivered directly with the same code and permissions as the request.
        activity.onRequestPermissionsResult(51, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.check_permission_writestorage_backup_restore_warning), latestDialogMessage());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting the warning closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreRefusesAFileThatIsNoBackupAndAsksForChoices() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File notes = new File(app.getFilesDir(), "backup_share/notes.txt");
        notes.getParentFile().mkdirs();
        // A plain text file gives restore a file that is not a backup.
        Files.write(notes.toPath(), "not a backup".getBytes());
        BackupActivity activity = start(R.id.nav_backup);

        pick(activity, FileProvider.getUriForFile(app, "sk.melverio.beconscious.ipnfileprovider", notes));
        assertEquals(app.getString(R.string.activity_restore_error_file_incorect_message), latestDialogMessage());
        // After the refusal the label shows "---", the no-file state.
        assertEquals("---", ((TextView) activity.findViewById(R.id.tvRestoreFile)).getText().toString());

        // Nothing chosen: Restore and Continue say so and change nothing.
        activity.findViewById(R.id.btRestoreRestore).performClick();
        // Restore's confirmation is accepted, yet only the no-file message follows and the screen
        // stays open.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.restore_no_fileselected), latestDialogMessage());
        assertFalse(activity.isFinishing());

        // No box ticked: Restore asks what to restore.
        activity.findViewById(R.id.cbRestoreDatabase).performClick();
        activity.findViewById(R.id.cbRestoreSettings).performClick();
        activity.findViewById(R.id.btRestoreRestore).performClick();
        assertEquals(app.getString(R.string.restore_no_selection), latestDialogMessage());
    }

    @Test
    public void aFilePickedWhileTheScreenWasRecreatedReachesTheRestoreTab() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the file's name is checked after the result arrives, so one byte of content is
        // enough.
        File backup = new File(app.getFilesDir(), "backup_share/BCBackup_20261218_101500.bcb");
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), new byte[]{1});
        // Built directly rather than through the drawer; the restore tab's file button then starts
        // a pick.
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        screen.get().findViewById(R.id.btRestoreFile).performClick();

        // Rotated while the picker is open: the new screen has no request of its own, so the
        // result is handed to it directly, as Android does.
        screen.recreate();
        // The result is passed with request code 100, the code the test gives the pick, straight
        // to the recreated instance.
        screen.get().onActivityResult(100, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "sk.melverio.beconscious.ipnfileprovider", backup)));
        // Idling 20 ms lets the posted handling reach the restore tab before its label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        assertEquals(backup.getName(), ((TextView) screen.get().findViewById(R.id.tvRestoreFile)).getText().toString());
    }

    private BackupActivity start(int navId) {
        // Opens the screen through its drawer entry, as a user would.
        return FreshApp.startFromDrawer(BackupActivity.class, navId);
    }

    /** Restore tab's "choose file": the ACTION_GET_CONTENT request, answered with the picked uri. */
    private void pick(BackupActivity activity, Uri uri) {
        activity.findViewById(R.id.btRestoreFile).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The shadow then answers this very request, as the system would after the content picker
        // closes.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Reads DISPLAY_NAME from the provider, the name a receiving app sees for the Uri.
     */
    private String displayName(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
    }

    /**
     * Removes every file and folder below dir, depth first, but leaves dir itself.
     */
    private static void deleteContent(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) deleteContent(f);
            // Children go first, since a directory is only deleted once it is empty.
            f.delete();
        }
    }

    private static String latestDialogMessage() {
        // The dialogs read here share a helper layout with the message in
        // dialogHelperDialogMessage.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogHelperDialogMessage)).getText().toString();
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the click posted before the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
