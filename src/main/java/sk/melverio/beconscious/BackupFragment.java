/*
 * Screen that backs up the app's database, its preferences export and optional sound files into a
 * zip archive. It builds the archive in the private backup_share folder and then copies it to a
 * fixed file in a "Be conscious" folder on external storage, or offers it through a share chooser.
 * onStart binds the views and the click listener each time the fragment starts, and the button
 * sends control to backupToLocal or backupToFile, which both call createBackup. Every failure step
 * shows an error dialog and writes a log line.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BackupFragment extends Fragment {
    RadioButton radioLocal;
    RadioButton radioFile;
    TextView tvLocalPath;
    Button backupButton;
    View rootView;
    /**
     * Assigned in onStart, so it is null before the first start.
     */
    Context context;

    public static BackupFragment newInstance() {
        BackupFragment fragment = new BackupFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_backup, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are looked up here rather than in onCreateView because getView is only non-null
        // once the view has been created.
        context = getContext();
        rootView = getView();
        bindViews();
        showLocalPath();
        setupListeners();
    }

    private void bindViews() {
        if (rootView != null) {
            radioLocal = rootView.findViewById(R.id.rbBackupLocal);
            radioFile = rootView.findViewById(R.id.rbBackupFile);
            tvLocalPath = rootView.findViewById(R.id.tvBackupLocal);
            backupButton = rootView.findViewById(R.id.btBackupBackup);

            // On API levels above 28 the local-folder option is disabled and file backup is
            // preselected, so a click always goes to backupToFile.
            if (Build.VERSION.SDK_INT > 28) {
                radioLocal.setEnabled(false);
                radioFile.setChecked(true);
            }
        }
    }

    private void showLocalPath() {
        tvLocalPath.setText(Environment.getExternalStorageDirectory() + File.separator + "Be conscious" + File.separator);
    }

    private void setupListeners() {
        if (rootView != null) {
            backupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackupClick();
                }
            });
        }
    }

    private void onBackupClick() {
        if (radioLocal.isChecked()) {
            backupToLocal();
        } else {
            backupToFile();
        }
    }

    /**
     * The old BCBackup.bcl is deleted once the new archive is built, so each local backup
     * replaces the previous one under the same name and a failed build keeps the old one.
     */
    private synchronized void backupToLocal() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Be conscious");
        if (!folder.exists()) {
            try {
                if (!folder.mkdirs()) throw new IOException(folder.toString());
            } catch (Exception e) {
                DialogHelper.showErrorDialog((AppCompatActivity) getActivity(), "", getString(R.string.backup_error_local_createfolder));
                Logger.appendLog(context, "Backup error: " + getString(R.string.backup_error_local_createfolder));
                return;
            }
        }

        Logger.appendLog(context, "Local backup to: " + Environment.getExternalStorageDirectory() + File.separator + "Be conscious" + File.separator);

        if (createBackup("BCBackup.bcl")) {
            FileUtils.deleteFileByPath(context, Environment.getExternalStorageDirectory() + File.separator + "Be conscious" + File.separator + "BCBackup.bcl");
            String lSourceFileName;
            String lTargetFileName;
            lSourceFileName = context.getFilesDir().toString() + File.separator + "backup_share" + File.separator + "BCBackup.bcl";
            lTargetFileName = Environment.getExternalStorageDirectory() + File.separator + "Be conscious" + File.separator + "BCBackup.bcl";

            // createBackup writes into private storage, and this copy is the step that puts the
            // archive in the external folder.
            if (!FileUtils.copyFileByPath(getContext(), lSourceFileName, lTargetFileName)) {
                DialogHelper.showErrorDialog((AppCompatActivity) getActivity(), getString(R.string.activity_restore_error_file_copy_title), getString(R.string.backup_error_file_create));
                Logger.appendLog(context, "Backup error: " + getString(R.string.backup_error_file_create));
            } else {
                DialogHelper.showInfoDialog((AppCompatActivity) getActivity(), getString(R.string.activity_backup_local_ok_backup_title), getString(R.string.activity_backup_local_ok_backup_message));
            }
        }
    }

    private void backupToFile() {
        // Clears earlier .bcb files from the external folder. The timestamp pattern then gives
        // each run a name unique to the second.
        FileUtils.deleteFilesBySuffix(context, Environment.getExternalStorageDirectory() + File.separator + "Be conscious", ".bcb");
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String backupFileName = "BCBackup_" + sdf.format(today) + ".bcb";

        Logger.appendLog(context, "Backup to file: " + backupFileName);

        if (createBackup(backupFileName)) {
            String filePath = getContext().getFilesDir().getAbsolutePath() + File.separator + "backup_share" + File.separator + backupFileName;

            // The share intent is only built when the user confirms the info dialog. The
            // FileProvider authority is the package name plus ".ipnfileprovider", and the MIME
            // type is looked up for the "zip" extension.
            DialogHelper.showDismissableDialog((AppCompatActivity) getActivity(), getString(R.string.activity_backup_local_ok_backup_title), getString(R.string.activity_backup_file_ok_backup_message), () -> {
                File lNewFile = new File(filePath);
                Uri lNewFileUri = FileProvider.getUriForFile(getContext(), context.getApplicationContext().getPackageName() + ".ipnfileprovider", lNewFile);

                getActivity().grantUriPermission(getContext().getPackageName(), lNewFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
                intent.putExtra(Intent.EXTRA_STREAM, lNewFileUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, lNewFile.getName()));
            });
        } else {
            DialogHelper.showErrorDialog((AppCompatActivity) getActivity(), "", getString(R.string.backup_error_file_copytolocal));
            Logger.appendLog(context, "Backup error: " + getString(R.string.backup_error_file_copytolocal));
        }
    }

    /**
     * Builds the archive in filesDir/backup_share under the given name and returns whether every
     * step succeeded. Each failing step shows its own dialog and log line before returning false.
     */
    private boolean createBackup(String backupFileName) {
        String lShareFolder = getContext().getFilesDir().getAbsolutePath() + File.separator + "backup_share";
        String lShareBackupFileName;
        String lZipFileName;
        File lFolder;
        boolean lResult;
        List<String> files = new ArrayList<>();

        lFolder = new File(lShareFolder);
        if (!lFolder.exists()) {
            // mkdir creates only one level, which works because filesDir already exists.
            if (!lFolder.mkdir()) {
                DialogHelper.showErrorDialog((AppCompatActivity) getActivity(), "", getString(R.string.backup_error_local_createfolder));
                Logger.appendLog(context, "Backup error: " + getString(R.string.backup_error_local_createfolder));
                return false;
            }
        }

        // Empties the share folder so that archives from earlier runs do not pile up there.
        FileUtils.deleteFolderContent(getContext(), lShareFolder);

        // Copies the live database into filesDir so that it is zipped from the same folder as the
        // other files.
        if (!FileUtils.copyFileByPath(context, context.getDatabasePath("beconsciousdb").getAbsolutePath(), context.getFilesDir().toString() + File.separator + "beconsciousdb")) {
            DialogHelper.showErrorDialog((AppCompatActivity) getActivity(), "", getString(R.string.backup_error_file_copydatabase));
            Logger.appendLog(context, "Backup error: " + getString(R.string.backup_error_file_copydatabase));
            return false;
        }
        // The preferences export is then zipped from filesDir/beconsciousprefs.bkp, so it has to
        // be written there.
        if (!AppSettings.createPreferencesBackup(context)) {
            DialogHelper.showErrorDialog((AppCompatActivity) getActivity(), "", getString(R.string.backup_error_createpreferences));
            Logger.appendLog(context, "Backup error: " + getString(R.string.backup_error_createpreferences));
            return false;
        }
        lZipFileName = context.getFilesDir().toString() + File.separator + "beconsciousdb";
        files.add(lZipFileName);
        lZipFileName = context.getFilesDir().toString() + File.separator + "beconsciousprefs.bkp";
        files.add(lZipFileName);

        // The sound and recording files are optional and are added only when they exist in
        // filesDir.
        if (FileUtils.internalFileExists(getActivity(), "hereandnow.mp3")) {
            files.add(context.getFilesDir().toString() + File.separator + "hereandnow.mp3");
        }
        if (FileUtils.internalFileExists(getActivity(), "stop.mp3")) {
            files.add(context.getFilesDir().toString() + File.separator + "stop.mp3");
        }
        if (FileUtils.internalFileExists(getActivity(), "continue.mp3")) {
            files.add(context.getFilesDir().toString() + File.separator + "continue.mp3");
        }

        if (FileUtils.internalFileExists(getActivity(), "rec_hereandnow.3gp")) {
            files.add(context.getFilesDir().toString() + File.separator + "rec_hereandnow.3gp");
        }
        if (FileUtils.internalFileExists(getActivity(), "rec_stop.3gp")) {
            files.add(context.getFilesDir().toString() + File.separator + "rec_stop.3gp");
        }
        if (FileUtils.internalFileExists(getActivity(), "rec_continue.3gp")) {
            files.add(context.getFilesDir().toString() + File.separator + "rec_continue.3gp");
        }

        lShareBackupFileName = lShareFolder + File.separator + backupFileName;
        FileCopier fc = new FileCopier(context);
        // Because zip keeps only file names, every item sits at the top level of the archive.
        lResult = fc.zip(files.toArray(new String[0]), lShareBackupFileName);
        if (!lResult) {
            DialogHelper.showErrorDialog((AppCompatActivity) getActivity(), "", getString(R.string.backup_error_file_create));
            Logger.appendLog(context, "Backup error: " + getString(R.string.backup_error_file_create));
        }

        return lResult;
    }
}
