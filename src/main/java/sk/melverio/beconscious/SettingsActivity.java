/*
 * Hosts the settings screen and picks one of two layouts by AppSettings.method: "gig" gets
 * interval fragments in modes 1 and 2 and sound fragments of types 1 and 2, while any other method
 * gets mode 0 and type 0. Results from file pickers, recordings and permission requests are routed
 * by request code to the matching SetSoundFragment. The activity restarts itself when a child
 * fragment reports a method or color change, keeps its scroll position in its own preferences, and
 * in onStop rebuilds the notification alarm if AppSettings.settingsChanged became true. Leaving
 * through back or the toolbar arrow may first show a battery optimisation prompt, once per
 * instance.
 */
package sk.melverio.beconscious;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Settings activity
 */
public class SettingsActivity extends AppCompatActivity implements
        SetMethodFragment.MethodChangeListener, PrefsFragment.ColorDialogListener {

    private Toolbar toolbar;
    ScrollView scrollView;

    /**
     * Limits the battery prompt to once per activity instance; a restart through onMethodChanged
     * or onColorsChanged creates a new instance, where it starts false again.
     */
    private boolean batteryDialogShown = false;

    /**
     * initialize the scrollview for vertical scroll
     */
    private void initScrollView() {
        // Needs setContentView to have run first. saveScroll in onPause and the posted scroll
        // restore both use this view.
        scrollView = findViewById(R.id.svSettingsActivity1);
    }

    /**
     * prompt for disabling battery optimization on Android 6.0+
     * @return true when prompt was shown, false when not
     */
    private boolean showBatteryOptimisationPrompt() {
        boolean result = false;
        // Per-app battery optimisation exists only from Android 6.0 (API 23), so older versions
        // and an already shown prompt return false at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !batteryDialogShown) {
            final String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                // Flag and result are set before the dialog opens, so the caller keeps the
                // activity open and the next back press closes it.
                batteryDialogShown = true;
                result = true;
                // The continue action opens the system request to exempt this app, identified by a
                // "package:" URI built from getPackageName.
                DialogHelper.showContinueDialog(this,
                        getString(R.string.settings_disable_battery_optimisation_dialog_title),
                        getString(R.string.settings_disable_battery_optimisation_dialog_message),
                        () -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivity(intent);
                        });
            }
        }
        return result;
    }

    /**
     * Handles the back arrow click
     */
    private void handleBackPress() {
        // Finishes only when no prompt was shown; e.g. on a device with optimisation active, the
        // first back press shows the prompt and stays, and the second one finishes.
        if (!showBatteryOptimisationPrompt()) {
            finish();
        }
    }

    /**
     * return the Date of Gig -activation warning when it was shown by saved preferences
     */
    private String getGigWarningDate() {
        // getPreferences uses a store private to this activity, apart from AppSettings; the saved
        // text is whatever DateUtils.getTodayDate returned when the warning was last shown.
        SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
        return savedPrefs.getString("gig_warning_date","");
    }

    /**
     * save actual Date of Gig -activation warning when it was shown by saved preferences
     */
    private void saveGigWarningDate() {
        SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.putString("gig_warning_date",DateUtils.getTodayDate());
        // commit writes synchronously, so the date is stored before onStart opens the dialog.
        editor.commit();
    }

    /**
     * return the saved ( last) scroll position from shared preferences
     *
      * @return current scroll position
     */
    int getSavedScroll() {
        // Returns 0, the top of the screen, when no position has been saved yet.
        SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
        return savedPrefs.getInt("prefs_current_scroll", 0);
    }

    /**
     * save actual scroll position to shared preferences
     */
    void saveScroll() {
        SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        // Only the vertical offset is stored; the restore in onCreate always scrolls to x = 0.
        editor.putInt("prefs_current_scroll", scrollView.getScrollY());
        editor.commit();
    }

    /**
     * updates subtitle of toolbar with actual selected method
     */
    void updateSubtitle() {
        // Any method other than "gig" is labelled with the et name.
        if (AppSettings.method.equals("gig")) {
            toolbar.setSubtitle(R.string.name_of_method_gig);
        } else {
            toolbar.setSubtitle(R.string.name_of_method_et);
        }
    }

    /**
     * The screen is recreated because each method has its own layout. The gig_warning extra is
     * added only when switching to gig, and onStart of the new instance reads it to decide whether
     * to warn.
     */
    @Override
    public void onMethodChanged() {
        // restart activity (only one RadioButton can be checked in own RadioGroup)
        finish();
        Intent intent = new Intent(this, SettingsActivity.class);
        if (AppSettings.method.equals("gig")) {
            intent.putExtra("gig_warning", true);
        }
        startActivity(intent);
    }

    /**
     * A fresh instance runs onCreate again, which applies the theme, popup theme and toolbar
     * styling from AppSettings. No gig_warning extra is passed, so no warning follows.
     */
    @Override
    public void onColorsChanged() {
        // restart activity when colors were changed
        finish();
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * handle activity result (when selecting some file or recording) for some of Sound settings
     *
     * @param requestCode id of selected sound -Select button
     * @param resultCode result from activity is OK or Cancelled
     * @param data returned intent
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SetSoundFragment soundSettingsFragment;
        // Stays null when the result was cancelled or came without data. The null is still passed
        // on, so the fragment also learns about a failed pick or recording.
        Uri newFileUri = null;
        if (resultCode == RESULT_OK && data != null) {
            newFileUri = data.getData();
        }
        // Codes 100 to 102 are file picks and 200 to 202 are recordings; the last digit picks the
        // fragment: 0 for the et sound, 1 for gig stop, 2 for gig continue. Other codes are
        // ignored.
        switch (requestCode) {
            case 100:
                // activity result from notifications file selecting
                soundSettingsFragment = (SetSoundFragment)
                        getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentEt);
                // When the fragment is not in the current layout, the lookup gives null and the
                // result is dropped instead of crashing.
                if (soundSettingsFragment == null) break;
                soundSettingsFragment.handlePickedFile(newFileUri);
                break;
            case 101:
                // activity result from stop sound file selecting
                soundSettingsFragment = (SetSoundFragment)
                        getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigStop);
                if (soundSettingsFragment == null) break;
                soundSettingsFragment.handlePickedFile(newFileUri);
                break;
            case 102:
                // activity result continue sound file selecting
                soundSettingsFragment = (SetSoundFragment)
                        getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigContinue);
                if (soundSettingsFragment == null) break;
                soundSettingsFragment.handlePickedFile(newFileUri);
                break;
            case 200:
                // activity result from notifications file recording
                soundSettingsFragment = (SetSoundFragment)
                        getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentEt);
                if (soundSettingsFragment == null) break;
                soundSettingsFragment.handleRecordedFile(newFileUri);
                break;
            case 201:
                // activity result from stop sound file recording
                soundSettingsFragment = (SetSoundFragment)
                        getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigStop);
                if (soundSettingsFragment == null) break;
                soundSettingsFragment.handleRecordedFile(newFileUri);
                break;
            case 202:
                // activity result from continue sound file recording
                soundSettingsFragment = (SetSoundFragment)
                        getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigContinue);
                if (soundSettingsFragment == null) break;
                soundSettingsFragment.handleRecordedFile(newFileUri);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same prompt check as the toolbar arrow.
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // force to selected theme
        setTheme(AppSettings.themeId);
        // apply language selected in app
        LocaleHelper.applyLocale(this);

        // The theme and locale are set before super.onCreate so that the first inflation already
        // uses them.
        super.onCreate(savedInstanceState);
        // Cleared on each creation, so a true value seen in onStop was set after this point.
        AppSettings.settingsChanged = false;


        if (AppSettings.method.equals("gig")) {
            // The casts below need these fragment ids in the gig layout, or they fail with a null
            // or a cast error. setMode and setSoundType give each reused fragment class a number
            // that tells its instances apart.
            setContentView(R.layout.activity_settings_gig);
            ((SetIntervalFragment) getSupportFragmentManager().findFragmentById(R.id.frSetIntervalFragmentGig))
                    .setMode(1);
            ((SetIntervalFragment) getSupportFragmentManager().findFragmentById(R.id.frSetIntervalFragmentStopGig))
                    .setMode(2);
            ((SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigStop))
                    .setSoundType(1);
            ((SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigContinue))
                    .setSoundType(2);
        } else {
            setContentView(R.layout.activity_settings_et);
            ((SetIntervalFragment) getSupportFragmentManager().findFragmentById(R.id.frSetIntervalFragmentEt))
                    .setMode(0);
            ((SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentEt))
                    .setSoundType(0);
        }
        // application bar
        toolbar = findViewById(R.id.toolbar_main);
        // Styling is applied before the toolbar becomes the action bar and before the title, icon
        // and subtitle are set.
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_settings));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);

        updateSubtitle();

        initScrollView();
        // set scroll position to last saved
        scrollView.post(new Runnable() {
            // post defers the scroll until after the first layout pass, when the content height is
            // known and scrollTo can reach the saved offset.
            public void run() {
                if( scrollView != null ) {
                    scrollView.scrollTo(0, getSavedScroll());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar arrow arrives as android.R.id.home and is handled like back.
            handleBackPress();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, including the restarts from onMethodChanged and onColorsChanged,
        // so the new instance opens at the same place.
        saveScroll();
    }

    /**
     * handle request code for permissions called from some of fragment sound settings
     * @param requestCode id of the permission -write/read for ET, GigStop , GigContinue
     * @param permissions not used
     * @param grantResults click on Positive button - granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        SetSoundFragment soundSettingsFragment;
        // An empty result array counts as denied. Codes 50 to 52 belong to file picking and 60 to
        // 62 to recording, and the last digit again picks et, gig stop or gig continue.
        if( grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
            // choosed sound file cannot be play because permission was not granted
            switch (requestCode) {
                case 50:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentEt);
                    if (soundSettingsFragment == null) break;
                    // Passing null tells the fragment that the pick could not go ahead.
                    soundSettingsFragment.handlePickedFile(null);
                    break;
                case 51:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigStop);
                    if (soundSettingsFragment == null) break;
                    soundSettingsFragment.handlePickedFile(null);
                    break;
                case 52:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigContinue);
                    if (soundSettingsFragment == null) break;
                    soundSettingsFragment.handlePickedFile(null);
                    break;
                case 60:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentEt);
                    if (soundSettingsFragment == null) break;
                    // Passing null tells the fragment that the recording could not go ahead.
                    soundSettingsFragment.handleRecordedFile(null);
                    break;
                case 61:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigStop);
                    if (soundSettingsFragment == null) break;
                    soundSettingsFragment.handleRecordedFile(null);
                    break;
                case 62:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigContinue);
                    if (soundSettingsFragment == null) break;
                    soundSettingsFragment.handleRecordedFile(null);
                    break;
            }
            // Shown for any request code once permission is denied: codes below 60 get the storage
            // message and the rest the audio message, e.g. 52 gives storage and 61 gives audio.
            DialogHelper.showWarningDialog(this, "",
                (requestCode < 60) ?
                        getString(R.string.check_permission_writestorage_picture) :
                        getString(R.string.check_permission_record_audio));
        } else {
            // permission granted, continue with selecting or recording
            switch (requestCode) {
                case 50:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentEt);
                    if( soundSettingsFragment == null) break;
                    // With permission granted, the fragment repeats the action that needed it.
                    soundSettingsFragment.launchFilePicker();
                    break;
                case 51:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigStop);
                    if( soundSettingsFragment == null) break;
                    soundSettingsFragment.launchFilePicker();
                    break;
                case 52:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigContinue);
                    if( soundSettingsFragment == null) break;
                    soundSettingsFragment.launchFilePicker();
                    break;
                case 60:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentEt);
                    if( soundSettingsFragment == null) break;
                    // With permission granted, the recorder is started as first requested.
                    soundSettingsFragment.launchRecorder();
                    break;
                case 61:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigStop);
                    if( soundSettingsFragment == null) break;
                    soundSettingsFragment.launchRecorder();
                    break;
                case 62:
                    soundSettingsFragment = (SetSoundFragment) getSupportFragmentManager().findFragmentById(R.id.frSetSoundFragmentGigContinue);
                    if( soundSettingsFragment == null) break;
                    soundSettingsFragment.launchRecorder();
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both checks must pass: the method is gig, and this instance was started by
        // onMethodChanged with the extra.
        if (AppSettings.method.equals("gig") && getIntent().getBooleanExtra("gig_warning", false)) {
            // show Gig warning
            if (!DateUtils.getTodayDate().equals(getGigWarningDate())) {
                saveGigWarningDate();
                DialogHelper.showWarningDialog(this, "", getResources().getString(R.string.infotext_gig_warning));
            }
        }
    }

    @Override
    protected void onStop () {
        super.onStop();
        // onStop also runs on restarts and on exit, so changes made in any child fragment while
        // the screen was open lead to a new alarm here.
        if ( AppSettings.settingsChanged) {
            Logger.appendLog(this, "Setting was changed, new alarm was created");
            // create new alarm with changed settings
            AppSettings.setAlarmTime(this, 0L);
            NotificationAlarm.setNotificationAlarm(this,true);
        }
    }
}
