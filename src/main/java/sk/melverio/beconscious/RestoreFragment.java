/*
 * Restores the app database, the preferences, or both, from a backup kept either in a fixed
 * external-storage folder or in a file the user picks. onResume binds the views and listeners. The
 * Restore button asks for confirmation; restoreSelected then copies the chosen backup into the
 * files directory, calls FileCopier.unzip on the copy and hands over to finishRestore.
 * finishRestore puts the database file in place and restores preferences as the check boxes ask;
 * after preferences are restored it reloads settings and shared stores and finishes the activity.
 * The picker is started through the activity, so its result (request code 100) arrives there, and
 * onFileSelected takes the chosen Uri.
 */
package sk.melverio.beconscious;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RestoreFragment extends Fragment {
    View rootView;
    Button restoreButton;
    TextView localPathText;
    TextView filePathText;
    RadioButton localRadio;
    RadioButton fileRadio;
    CheckBox databaseCheckBox;
    CheckBox settingsCheckBox;
    Button selectFileButton;

    /**
     * "---" serves as the no-file marker: filePathText shows it, and restoreFromFile treats that
     * text as nothing selected.
     */
    private String selectedFileName = "---";
    Context context;


    /** vráti fragment
     * @return  fragment
     */
    public static RestoreFragment newInstance() {
        RestoreFragment fragment = new RestoreFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        context = getContext();
        // Views are looked up again from getView() on every resume.
        rootView = getView();

        if (rootView != null) {
            localRadio = rootView.findViewById(R.id.rbRestoreLocal);
            fileRadio = rootView.findViewById(R.id.rbRestoreFile);
            localPathText = rootView.findViewById(R.id.tvRestoreLocal);
            filePathText = rootView.findViewById(R.id.tvRestoreFile);

            restoreButton = rootView.findViewById(R.id.btRestoreRestore);
            selectFileButton = rootView.findViewById(R.id.btRestoreFile);

            databaseCheckBox = rootView.findViewById(R.id.cbRestoreDatabase);
            settingsCheckBox = rootView.findViewById(R.id.cbRestoreSettings);

            // On API levels above P (Android 9) only the file source can be chosen.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                localRadio.setEnabled(false);
                fileRadio.setChecked(true);
                }
            }

        selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });

        // Tapping either radio button updates the picker button's visibility.
        fileRadio.setOnClickListener(view -> {
            updateRadioState();
        });

        localRadio.setOnClickListener(view -> {
            updateRadioState();
        });

        // Called once here so the picker button matches the starting radio state, including the
        // forced file mode.
        updateRadioState();
        setupListeners();

    }


    /**
     * Nastavi .onclick udalosti
     */
    private void setupListeners() {
        if (rootView == null)
            return;


        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The non-short-circuit | evaluates both boxes; either one being checked is enough
                // to go on.
                if (settingsCheckBox.isChecked() | databaseCheckBox.isChecked()) {
                    confirmRestore();
                    }
                else {
                    DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "",
                            getString(R.string.restore_no_selection));
                    }
                }
            });
        }


    /** nastavi text lokalneho priecinka a viditelnost tlacidla na vyber suboru
     */
    private void updateRadioState() {

        // Shows the fixed backup folder; restoreFromLocalFolder reads BCBackup.bcl from this same
        // path.
        localPathText.setText(Environment.getExternalStorageDirectory() + File.separator + "Be conscious" + File.separator);

        // INVISIBLE keeps the button's space in the layout while local mode is selected.
        selectFileButton.setVisibility(fileRadio.isChecked() ? Button.VISIBLE : Button.INVISIBLE);
        }


    public  void onFileSelected(Uri uri) {

            selectedFileName = "---";
            // A null uri resets the shown path to the no-file marker.
            if (uri == null) {
                filePathText.setText("---");
                return;
                }

        ContentResolver resolver = getActivity().getContentResolver();
        // DISPLAY_NAME gives the visible file name; with a null or empty cursor the name stays
        // "---" and fails the check below.
        Cursor cursor = resolver.query(uri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                selectedFileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        finally {
            if (cursor != null) {
                cursor.close();
                }
            }

        // Accepted names start with BCBackup_ and end with .bcb, e.g. BCBackup_1.bcb; any other
        // name is rejected before copying.
        if (!(selectedFileName.endsWith(".bcb") && selectedFileName.startsWith("BCBackup_"))) {
            DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.activity_restore_error_file_incorect_title), getString(R.string.activity_restore_error_file_incorect_message));
            filePathText.setText("---");
            }
        else {
            filePathText.setText(selectedFileName);

            // The copy is posted with a 20 ms delay on the current thread's looper, so it runs
            // after this call returns, on that same thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    copyFileFromUri(uri, selectedFileName);
                    }
                }, 20);
            }
        }

    /**
     * kopiruje zaloznu kopiu do pracovneho priecinku app
     *
     * @param  uri      suborova informacia
     * @param  sourceFileName  nazov vybraneho suboru
     */
    private void copyFileFromUri(Uri uri, String sourceFileName) {
        // Try-with-resources closes the descriptor and the stream; a null descriptor throws while
        // the stream is being created, and that lands in the catch below.
        try (ParcelFileDescriptor parcelFileDescriptor = getContext().getContentResolver().openFileDescriptor(uri, "r");
             InputStream in = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {

            // The target is always filesDir/BCBackup_.bcb, the fixed name restoreFromFile passes
            // to unzip, whatever the picked file was called.
            String targetFileName = getContext().getFilesDir().getAbsolutePath() + File.separator
                    + "BCBackup" + "_" + "." + "bcb";


            // vymaze zaloznu kopiu ak uz existuje
            if (FileUtils.fileExists(targetFileName))
                FileUtils.deleteFileByPath(getContext(), targetFileName);

            try (OutputStream out = new FileOutputStream(targetFileName)) {
                byte[] buf = new byte[8192];
                int len;
                // Copies in 8 KB chunks until read returns no more bytes (-1 at end of stream).
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception ex) {
            // Clearing the shown path makes restoreFromFile report that no file is selected.
            filePathText.setText("---");
            DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.activity_restore_error_file_copy_title), getString(R.string.activity_restore_error_file_copy_message));
        }
    }



    /**  obnovi data zo zvoleneho zalozneho suboru
     */
    private void restoreFromFile() {
        // The shown path works as the selection flag; the copy itself was already made when the
        // file was picked.
        String backupPath = filePathText.getText().toString();
        if (backupPath.equals("---")) {
            DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.restore_no_fileselected_title),
                    getString(R.string.restore_no_fileselected));
            return;
            }

        Logger.appendLog(context,"Restore from file: " + backupPath);
        FileCopier fc = new FileCopier(context);

        // unzip gets the files directory and the fixed name of the copy made by copyFileFromUri.
        if (!fc.unzip(context.getFilesDir().toString() + File.separator, "BCBackup_.bcb")) {
            DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "",
                    getString(R.string.restore_error_copylocal));
            return;
            }

        // vymaze skopirovany zalozny subor
        FileUtils.deleteInternalFile(context, "BCBackup_.bcb");

        // Reached only after unzip returned true.
        finishRestore();
    }

    /**  obnovenie zalohy z lokalneho priecinka
     */
    synchronized
    private void restoreFromLocalFolder() {

        // The method is synchronized on this fragment instance.
        Logger.appendLog(context, "Restore from local folder: " + Environment.getExternalStorageDirectory() + File.separator + "Be conscious" + File.separator);
        String sourceFileName = Environment.getExternalStorageDirectory() + File.separator + "Be conscious" + File.separator + "BCBackup.bcl";

        if (!FileUtils.fileExists(sourceFileName)) {
            DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "",
                    getString(R.string.restore_error_local_doesnotexists));
            return;
            }

        // The backup is copied into the files directory first, unzip works on that copy, and the
        // copy is deleted after success.
        if (FileUtils.copyFileByPath(context, sourceFileName,
                context.getFilesDir().toString() + File.separator + "BCBackup.bcl"))  {

            FileCopier fc = new FileCopier(context);

            if (!fc.unzip(context.getFilesDir().toString() + File.separator, "BCBackup.bcl")) {
                DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "",
                        getString(R.string.restore_error_copylocal));
                return;
                }
            // vymaze docasnu kopiu zalohy
            FileUtils.deleteInternalFile(context, "BCBackup.bcl");
            }
        else {
            DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "",
                    getString(R.string.restore_error_copylocal));
            return;
            }

        finishRestore();
        }


    /**  obnovi databazu a nastavenia zo skopirovanych suborov
     */
    private void finishRestore() {

        // Each flag is set to 1 when its step fails; the flags only choose the toast and decide
        // whether app state is reloaded.
        int dcErr = 0;
        int spErr = 0;

        if (databaseCheckBox.isChecked()) {

            // The database to restore is expected at filesDir/beconsciousdb and is copied over the
            // path Android uses for the database named beconsciousdb.
            String sourceFileName = context.getFilesDir().toString() + File.separator + "beconsciousdb";

            String targetFileName = context.getDatabasePath("beconsciousdb").getAbsolutePath();
            Logger.appendLog(this.context,"Restore database from: " + sourceFileName);
            if (FileUtils.copyFileByPath(this.context, sourceFileName, targetFileName))
                dcErr = 0;
            else {
                dcErr = 1;
                DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "",
                        getString(R.string.restore_error_copydatabase));
                }

            // The extracted file is deleted whether or not the copy succeeded.
            FileUtils.deleteInternalFile(this.context, "beconsciousdb");
            }


        if (settingsCheckBox.isChecked()) {
            // restorePreferences reports failure by returning false; beconsciousprefs.bkp is
            // deleted afterwards in either case.
            if (!AppSettings.restorePreferences(this.context)) {
                spErr = 1;
                DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), "",
                        getString(R.string.restore_error_copypreferences));
                }
            FileUtils.deleteInternalFile(this.context, "beconsciousprefs.bkp");
            }

        // When only the database fails, the toast reports the preferences as restored if they
        // were selected; when settings fail, no toast is shown.
        if ((spErr == 0) && (dcErr == 0))
            Toast.makeText(this.context, R.string.restore_data_restored, Toast.LENGTH_LONG).show();
        else if ((spErr == 0) && settingsCheckBox.isChecked())
            Toast.makeText(this.context, R.string.restore_preferences_restored, Toast.LENGTH_LONG).show();


        // After a successful preferences restore, settings, locale and the in-memory stores are
        // reloaded, MainActivity is flagged for recreation and this activity finishes; a
        // database-only restore skips all of this.
        if ((spErr == 0)  && settingsCheckBox.isChecked()) {

            AppSettings.load(getActivity());

            LocaleHelper.applyLocale(getActivity());
            FeelingsStore.getInstance(getActivity()).refresh();
            ThoughtList.getInstance(getActivity()).refresh();
            ActivityRepository.getInstance(getActivity()).refresh();
            StimuliRepository.getInstance(getActivity()).refresh();

            MainActivity.recreateRequested=true;

            resetAppState();
            getActivity().finish();
            }


        }

    /**
     * Clears the alarm time, sets a command based on the restored method, then turns the
     * notification alarm off and turns it back on only if notifications are enabled.
     */
    private void resetAppState() {
        AppSettings.setAlarmTime(getActivity(), 0L);

        if (AppSettings.method.equals("gig"))
            AppSettings.setCommand(getActivity(), "STOP");
        else
            AppSettings.setCommand(getActivity(), "HEREANDNOW");

        NotificationAlarm.setNotificationAlarm(getActivity(),false);
        if (AppSettings.showNotifications)
            NotificationAlarm.setNotificationAlarm(getActivity(), true);
    }




    /**  obnovi zalohu podla zvoleneho zdroja
     */
    private void restoreSelected() {
        // The local radio picks the source; when it is disabled above API P, fileRadio was checked
        // in onResume.
        if (localRadio.isChecked())
            restoreFromLocalFolder();
        else
            restoreFromFile();
        }


    /**  otvori systemovy vyber suboru
     */
    public void openFilePicker() {
            Intent intentImportFile = new Intent(Intent.ACTION_GET_CONTENT);
            intentImportFile.setType("*/*");
            getActivity().startActivityForResult(intentImportFile, 100);
    }


    private void confirmRestore() {
        // restoreSelected runs only if the user taps Continue.
        DialogHelper.showContinueDialog((AppCompatActivity)getActivity(),
                getString(R.string.restore_data_areyousure_title),
                getString(R.string.restore_data_areyousure),
                () -> restoreSelected());
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // Only inflates the layout; views are bound in onResume.
        return inflater.inflate(R.layout.fragment_data_restore, container, false);
    }

}
