/*
 * Runs the app's main screen. It loads settings, theme and locale before the layout is inflated,
 * then connects a navigation drawer, a floating help menu and dashboard icons to other screens.
 * The screen shows whether the reminder alarm is enabled and which method is active, along with
 * counts and the newest timestamp read from the signals database. In onCreate, views are found
 * before listeners are attached, and the startup dialogs are posted 500 ms later. Each onResume
 * registers this activity as the NotificationReceiver listener so onComplete can refresh the data,
 * and it starts a one-second ringer-mode poll that ends once onPause clears the resumed flag.
 * State is shared through static fields in AppSettings and in this class.
 */
package sk.melverio.beconscious;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        NotificationReceiver.AlarmListener
{
    Toolbar toolbar;
    SignalsTimelineFragment timelineFragment;

    TextView methodNameView;
    TextView authorText;
    TextView statusText;

    SwitchCompat switchEnabled;

    ImageView authorPhoto;

    FloatingActionButton fabSettings;

    FloatingActionMenu helpMenu;
    FloatingActionButton fabHelpPurpose;
    FloatingActionButton fabHelpEt;
    FloatingActionButton fabHelpGig;
    FloatingActionButton fabHelpSources;
    FloatingActionButton fabHelpIntro;
    FloatingActionButton fabHelpInstruction;
    FloatingActionMenu helpFabMenu;

    TextView lastSignalDateTime;
    ImageView signalListIcon;
    ImageView signalChartIcon;
    ImageView lastSignalEvaluateIcon;
    ImageView addSignalIcon;
    ImageView patternListIcon;
    TextView allSignalsCount;
    TextView nonEvaluatedCount;
    TextView manuallyAddedCount;
    ImageView dndIcon;

    /**
     * Read and cleared in onResume. When it is true, the current instance finishes and a fresh
     * MainActivity is started, so theme and locale changes are applied through onCreate again.
     */
    public static boolean recreateRequested;

    /**
     * Holds the most recently created MainActivity, assigned in onCreate. The add-signal icon
     * passes it to DatabaseChecker instead of the listener's own outer reference.
     */
    public static Context appContext;

    /**
     * True from the end of onResume until onPause. The DND poll checks it on every tick and stops
     * rescheduling itself once it is false.
     */
    boolean resumed = false;

    /**
     * Runs 500 ms after onCreate through a posted Runnable. The isFinishing check skips the
     * dialogs when the activity was finished in that gap, for example by the recreate path in
     * onResume.
     */
    private void showStartupDialogs() {
        if (isFinishing()) return;

        showPrivacyPolicy();
    }

    /**
     * Posted one second after every resume, so the warning can appear again each time the screen
     * returns while the setting is off. Any exception from reading the setting is swallowed, and
     * in that case no warning is shown.
     */
    private void checkEtwEnabled() {
        if (isFinishing()) return;

        try {
            boolean etwEnabled = AppSettings.isEtwEnabled();
            if (!etwEnabled) {
                DialogHelper.showWarningDialog(this, "",
                        getResources().getString(R.string.warning_message_no_etw_enabled));
            }
        }
        catch (Exception e) {}
    }

    /**
     * Must run before setupListeners and before any refresh, because every listener and update
     * method dereferences these fields. helpMenu and helpFabMenu are looked up by the same id, so
     * both name the same menu view.
     */
    private void findViews() {
        methodNameView = findViewById(R.id.tvMainActivityNameOfMethod1);
        authorText = findViewById(R.id.tvMainActivityNameOfAuthor1);
        statusText = findViewById(R.id.tvMainActivityStatus1);
        switchEnabled = findViewById(R.id.swMainActivityEnabled1);
        authorPhoto = findViewById(R.id.ivMethodAuthorPhoto1);
        fabSettings = findViewById(R.id.fabMainActivitySettings1);
        helpMenu = findViewById(R.id.fabMainActivityHelpMenu1);
        fabHelpPurpose = findViewById(R.id.fabMainActivityHelpPurpose1);
        fabHelpEt = findViewById(R.id.fabMainActivityHelpET1);
        fabHelpGig = findViewById(R.id.fabMainActivityHelpGIG1);
        fabHelpSources = findViewById(R.id.fabMainActivityHelpSources1);
        fabHelpIntro = findViewById(R.id.fabMainActivityHelpInro1);
        fabHelpInstruction = findViewById(R.id.fabMainActivityHelpInstruction1);
        helpFabMenu = findViewById(R.id.fabMainActivityHelpMenu1);
        lastSignalDateTime = findViewById(R.id.tvMainActivityLastSignalDateTime1);
        signalListIcon = findViewById(R.id.ivMainActivitySignalList1);
        signalChartIcon = findViewById(R.id.ivMainActivitySignalChart1);
        lastSignalEvaluateIcon = findViewById(R.id.ivMainActivityLastSignalEvaluate1);
        addSignalIcon = findViewById(R.id.ivMainActivityAddSignalManually1);
        patternListIcon = findViewById(R.id.ivMainActivityPatternList1);
        allSignalsCount = findViewById(R.id.tvMainActivityAllSignals1);
        nonEvaluatedCount = findViewById(R.id.tvMainActivityNonEvaluated1);
        manuallyAddedCount = findViewById(R.id.tvMainActivityManuallyAdded1);
        dndIcon = findViewById(R.id.ivMainActivityDNDIcon);
    }

    /**
     * Opens a new helper and a readable database on each call, then fills three counters: all
     * rows, rows with EVALUATED = 0, and rows with MANUALLYADDED = 1. The last two are counted
     * with Cursor.getCount on filtered queries.
     */
    private void updateSignalCounts() {
        if (isFinishing()) return;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            SQLiteOpenHelper databaseHelper = new DatabaseHelper(this);
            db = databaseHelper.getReadableDatabase();

            long numberOfAllRows = DatabaseUtils.queryNumEntries(db, DatabaseHelper.getEvaluationTable());
            allSignalsCount.setText("" + numberOfAllRows);

            cursor = db.query(DatabaseHelper.getEvaluationTable(), new String[]{"EVALUATED"}, "EVALUATED = ?", new String[]{"0"}, null, null, null);
            long numberNotEvaluated = cursor.getCount();
            nonEvaluatedCount.setText("" + numberNotEvaluated);
            // The first cursor is closed before the variable is reused for the second query.
            // Otherwise it would be lost, because the finally block only sees the last cursor.
            cursor.close();

            cursor = db.query(DatabaseHelper.getEvaluationTable(), new String[]{"MANUALLYADDED"}, "MANUALLYADDED = ?", new String[]{"1"}, null, null, null);
            long numberOfManuallyAdded = cursor.getCount();
            manuallyAddedCount.setText("" + numberOfManuallyAdded);
        }
        catch (SQLiteException e) {
            DialogHelper.showWarningDialog(this, "",
                    getResources().getString(R.string.warning_message_database_unavailable));
        }
        finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    private void refreshData() {
        // setChecked only fires the switch listener when the checked state actually changes. If
        // AppSettings.alarmEnabled was changed on another screen, the listener runs here and writes the
        // alarm command and running state again.
        switchEnabled.setChecked(AppSettings.alarmEnabled);

        Handler handler = new Handler();
        // The database reads are posted 100 ms later on the main thread rather than run inline
        // during onResume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLastSignalTime();
                updateSignalCounts();
            }
        }, 100);
    }

    /**
     * The English page is opened only when LocaleHelper.getCurrentLocale() returns the Locale.ENGLISH
     * constant. Every other locale gets the other page.
     */
    private void openWebsite() {
        Intent intent;
        if (LocaleHelper.getCurrentLocale() == Locale.ENGLISH)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/bc/en/"));
        else
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/bc/sk/"));
        startActivity(intent);
    }

    /**
     * Chooses the video by the same locale test as openWebsite: Locale.ENGLISH gets the first
     * link, anything else gets the second.
     */
    private void openVideo() {
        Intent intent;
        if (LocaleHelper.getCurrentLocale() == Locale.ENGLISH)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/EsCPKCrRCzM"));
        else
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/-0DGxsNxKD4"));
        startActivity(intent);
    }

    /**
     * Tries the store app's market scheme first. The flags open it in its own document task and
     * keep it out of history, so leaving the store returns to this screen.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        rateAppIntent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            startActivity(rateAppIntent);
        }
        catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Starts a self-rescheduling poll on the main thread. The icon is visible only when the ringer
     * mode is not normal (silent or vibrate) and actions are enabled. For example, vibrate mode
     * with the switch on shows it, and vibrate mode with the switch off hides it.
     */
    private void startDndMonitor() {
        final Handler handler = new Handler();
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && AppSettings.alarmEnabled) {
                        dndIcon.setVisibility(View.VISIBLE);
                    } else {
                        dndIcon.setVisibility(View.GONE);
                    }
                    // Rescheduling happens only inside the resumed check. After onPause, the next
                    // tick does nothing and posts nothing, which ends the loop.
                    handler.postDelayed(this, 1000);
                }

            }
        });
    }

    private void startAlarmIfNeeded() {
        //Ak je systém v neaktívnom stave, spustíme alarmmanager
        if (AppSettings.alarmEnabled && ! NotificationAlarm.isAlarmSet(this)) {
            // Alarm time 0 together with the command is the same reset the switch listener
            // performs when actions are turned on. Method "gig" gets "STOP", and every other
            // method gets "HEREANDNOW".
            AppSettings.setAlarmTime(this, 0L);
            AppSettings.setCommand(this,
                    (AppSettings.method.equals("gig") ? "STOP" : "HEREANDNOW")
            );
            Logger.appendLog(this, "Alarm started on app start");
            // Marking the scheduler as running makes later onCreate calls skip this block while
            // the alarm stays active.
            NotificationAlarm.setNotificationAlarm(this, true);
        }
    }

    private void setupListeners() {
        switchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Turning the switch on resets the alarm time to 0 and sets the method-dependent
                // command, the same way startAlarmIfNeeded does. Turning it off only logs the
                // change before the shared writes below.
                if (checked) {
                    Logger.appendLog(MainActivity.this, "Actions enabled (switch ON)");

                    // angažuj alarm
                    AppSettings.setAlarmTime(MainActivity.this, 0L);
                    AppSettings.setCommand(MainActivity.this,
                            (AppSettings.method.equals("gig") ? "STOP" : "HEREANDNOW")
                    );

                } else {
                    Logger.appendLog(MainActivity.this, "Actions disabled (switch OFF)");
                }
                // Both the enabled flag and the scheduler's running state follow the switch in
                // either direction. updateStatusView then redraws the status text and photo from
                // the new flag.
                AppSettings.setEnabled(MainActivity.this, checked);
                NotificationAlarm.setNotificationAlarm(MainActivity.this, checked);

                updateStatusView();
            }
        });

        signalListIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SignalListActivity.class);
                startActivity(intent);
            }
        });

        lastSignalEvaluateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SignalEvaluationActivity.class);
                startActivity(intent);
            }
        });

        signalChartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ChartsActivity.class);
                startActivity(intent);
            }
        });


        patternListIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PatternListActivity.class);
                startActivity(intent);
            }
        });


        addSignalIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the static appContext rather than MainActivity.this. Both point to the
                // latest created instance while only one exists.
                DatabaseChecker dbChecker = new DatabaseChecker(appContext);
                dbChecker.checkDatabase();
            }
        });

        fabSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        fabHelpPurpose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every help button first calls helpMenu.close(false) on the shared menu, then shows
                // its own content.
                helpMenu.close(false);
                DialogHelper.showInfoDialog(MainActivity.this,
                        getResources().getString(R.string.infotext_title_purpose),
                        getResources().getString(R.string.infotext_purpose));
            }
        });

        fabHelpEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpMenu.close(false);
                DialogHelper.showInfoDialog(MainActivity.this,
                        getResources().getString(R.string.infotext_title_et),
                        getResources().getString(R.string.infotext_et));
            }
        });

        fabHelpGig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpMenu.close(false);
                // The method's help text is shown with its warning string appended directly after
                // it in a single dialog body.
                DialogHelper.showInfoDialog(MainActivity.this,
                        getResources().getString(R.string.infotext_title_gig),
                        getResources().getString(R.string.infotext_gig) +
                                getResources().getString(R.string.infotext_gig_warning));
            }
        });

        fabHelpSources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpMenu.close(false);
                DialogHelper.showInfoDialog(MainActivity.this,
                        getResources().getString(R.string.infotext_title_sources),
                        getResources().getString(R.string.infotext_sources));
            }
        });

        fabHelpIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpMenu.close(false);
                openVideo();
            }
        });

        fabHelpInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpMenu.close(false);
                DialogHelper.showHowToDialog(MainActivity.this);
            }
        });

        // The menu icon swaps with the open state: the add icon while the menu is open and the
        // question mark while it is closed.
        helpFabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean b) {
                if (b)
                    helpFabMenu.getMenuIconView().setImageResource(R.drawable.ic_action_add);
                else
                    helpFabMenu.getMenuIconView().setImageResource(R.drawable.ic_action_question_mark);
            }
        });

        // The DND icon is only visible during the state the poll detects. Tapping it explains that
        // state in a message dialog.
        dndIcon.setOnClickListener(view ->
                DialogHelper.showWarningDialog(this, getString(R.string.activity_main_dnd_dialog_title), getString(R.string.activity_main_dnd_dialog_message)));
    }

    /**
     * Shares the store link through a chooser titled with the recommend menu label. The link is
     * sent as EXTRA_TEXT with a text/html type.
     */
    private void recommendApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_recommend)));
    }

    /**
     * Shows the news dialog once per version, comparing only the first four characters of
     * versionName. For example, versionName "1.23.4" becomes "1.23". A stored "1.23" shows
     * nothing, while an empty stored value or "1.22" stores "1.23" and shows the news.
     */
    private void showNewsIfUpdated() {
        try {
            String currentVersion = "0.0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // If the package lookup throws, currentVersion stays "0.0" and that value is
                // compared and stored.
                currentVersion = pInfo.versionName;
                if (currentVersion.length() > 4) currentVersion = currentVersion.substring(0, 4);
            }
            catch (Exception e) {}

            final String newsVersionKey = "news_version";
            String shownVersion = getPreferences(MODE_PRIVATE).getString(newsVersionKey, "");
            if (shownVersion.equals("") || !shownVersion.equals(currentVersion)) {
                // The version is stored with a synchronous commit before the dialog opens, so a
                // crash or exit while it is showing does not cause it to repeat.
                getPreferences(MODE_PRIVATE).edit().putString(newsVersionKey, currentVersion).commit();
                DialogHelper.showNewsDialog(this);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Picks the table by method: BCGIG for "gig" and BCET for every other method. It orders by
     * descending _id with LIMIT 1, so the newest row by id is the single result. An empty table
     * shows "---".
     */
    public void updateLastSignalTime() {
        if (isFinishing()) return;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            SQLiteOpenHelper dbHelper = new DatabaseHelper(this);
            db = dbHelper.getReadableDatabase();

            if (AppSettings.method.equals("gig"))
                cursor = db.rawQuery("SELECT * FROM BCGIG ORDER BY _id DESC LIMIT 1;", null);
            else
                cursor = db.rawQuery("SELECT * FROM BCET ORDER BY _id DESC LIMIT 1;", null);

            if (cursor==null || cursor.getCount() <= 0) {
                lastSignalDateTime.setText("---");
            } else {
                // The result has at most one row, so moveToLast lands on that newest row. Its
                // TIMESTAMP column is read as a long and formatted for display.
                cursor.moveToLast();
                final int columnIndex = cursor.getColumnIndex("TIMESTAMP");
                Long timeStamp = cursor.getLong(columnIndex);
                lastSignalDateTime.setText(DateUtils.formatDateTime(timeStamp));
            }

        } catch (SQLiteException e) {
            DialogHelper.showWarningDialog(this, "",
                    getResources().getString(R.string.warning_message_database_unavailable));
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    /**
     * Writes AppSettings.alarmEnabled back through setEnabled with the same value, so the stored
     * setting matches the static flag each time the status is drawn. The photo is shown in colour
     * when enabled and in black and white when disabled, and the text follows the method.
     */
    void updateStatusView() {
        if (AppSettings.alarmEnabled) {
            AppSettings.setEnabled(this, true);
            statusText.setText(getString(R.string.name_of_status_active));

            if (AppSettings.method.equals("gig"))
                authorPhoto.setImageDrawable(getResources().getDrawable(R.drawable.gig_colour));
            else
                authorPhoto.setImageDrawable(getResources().getDrawable(R.drawable.et_colour));
        } else {
            AppSettings.setEnabled(this, false);
            statusText.setText(getString(R.string.name_of_status_disabled));

            if (AppSettings.method.equals("gig"))
                authorPhoto.setImageDrawable(getResources().getDrawable(R.drawable.gig_bw));
            else
                authorPhoto.setImageDrawable(getResources().getDrawable(R.drawable.et_bw));
        }

        if (AppSettings.method.equals("gig")) {
            authorText.setText(R.string.name_of_gig);
            methodNameView.setText(R.string.name_of_gig_method);
        } else {
            authorText.setText(R.string.name_of_et);
            methodNameView.setText(R.string.name_of_et_method);
        }
    }

    /**
     * Starts the startup dialog chain. On the first run, the policy dialog is shown and the
     * "pp_displayed" flag is stored only when its button is pressed, so the news check waits until
     * then. Later runs go straight to showNewsIfUpdated. Every exception is swallowed, so a
     * failure ends the chain silently.
     */
    public void showPrivacyPolicy() {
        try {
            final String privacyPolicyShownKey = "pp_displayed";
            boolean shown = getPreferences(MODE_PRIVATE).getBoolean(privacyPolicyShownKey, false);
            if (!shown) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.popupTheme);
                builder.setTitle(getString(R.string.privacy_policy_title));
                builder.setMessage(Html.fromHtml(getString(R.string.privacy_policy_text)));
                builder.setPositiveButton(getString(R.string.bt_understand), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String privacyPolicyShownKey = "pp_displayed";
                        getPreferences(MODE_PRIVATE).edit().putBoolean(privacyPolicyShownKey, true).commit();
                        dialog.dismiss();
                        showNewsIfUpdated();
                    }
                });
                AlertDialog dlg = builder.create();
                dlg.show();
            }
            else
                showNewsIfUpdated();
        } catch (Exception e) {}
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Intent intent;
        if (id == R.id.nav_signal_list) {
            intent = new Intent(this, SignalListActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_signal_chart) {
            intent = new Intent(this, ChartsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_logview) {
            intent = new Intent(MainActivity.this, LogViewerActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_mail) {
            intent = new Intent(MainActivity.this, SendMailToDeveloperActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_gener_signal) {
            // Triggers a signal right away with a null second argument, without opening another
            // screen. The refresh then comes through onComplete while this activity is registered.
            NotificationReceiver.handleManualSignal(this, null);
        } else if (id == R.id.nav_list_of_stimuli) {
            intent = new Intent(MainActivity.this, LOVActivity.class);
            // Every LOVActivity entry passes a lov_type that selects the list: 1 for feelings, 2
            // for thoughts, 3 for current activities and 4 for stimuli, following the menu ids.
            intent.putExtra("lov_type", 4);
            startActivity(intent);
        } else if (id == R.id.nav_list_of_thoughts) {
            intent = new Intent(MainActivity.this, LOVActivity.class);
            intent.putExtra("lov_type", 2);
            startActivity(intent);
        } else if (id == R.id.nav_list_of_feelings) {
            intent = new Intent(MainActivity.this, LOVActivity.class);
            intent.putExtra("lov_type", 1);
            startActivity(intent);
        } else if (id == R.id.nav_list_of_currentactivities) {
            intent = new Intent(MainActivity.this, LOVActivity.class);
            intent.putExtra("lov_type", 3);
            startActivity(intent);
        } else if (id == R.id.nav_list_of_patterns) {
            intent = new Intent(MainActivity.this, PatternListActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            intent = new Intent(MainActivity.this, AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_recomend) {
            recommendApp();
            // Recommend and rate return early after the same drawer call that every other item
            // reaches below, so their result matches the shared path.
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_rate) {
            rateApp();
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_backup) {
            intent = new Intent(MainActivity.this, BackupActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_web) {
            openWebsite();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Called through NotificationReceiver.AlarmListener only while this activity is registered,
     * which is between onResume and onPause. After 100 ms, it reloads the timestamp, the counts
     * and the timeline fragment. Any exception, for example from a missing fragment, is swallowed.
     */
    @Override
    public void onComplete() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    updateLastSignalTime();
                    updateSignalCounts();
                    timelineFragment.reloadData();
                } catch (Exception e) {}
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // When the drawer is open at the START edge, the back press closes it instead of leaving
        // the activity. Otherwise the default back handling runs.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings must load before setTheme, and theme and locale must be applied before
        // super.onCreate and setContentView. Otherwise the inflated layout would use the default
        // theme and language.
        AppSettings.load(this);
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);

        appContext = this;

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer, using the open and close
        // strings for accessibility.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The timeline fragment is looked up from the inflated layout and kept so onComplete can
        // reload it.
        timelineFragment = (SignalsTimelineFragment) getSupportFragmentManager().findFragmentById(R.id.frSignalsTimelineFragment);

        // Views must be found before listeners are attached, and both must be in place before the
        // first onResume touches the switch and the texts.
        findViews();
        switchEnabled.setChecked(AppSettings.alarmEnabled);
        setupListeners();

        // Runs on every creation, including recreation from onResume. It only acts when the
        // settings say enabled but the scheduler is not marked as running.
        startAlarmIfNeeded();

        // Clears the shared filter store on every creation of this screen, so list filters do not
        // carry over from earlier instances.
        DbFilterStore.getInstance(this).clear();

        final Handler mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showStartupDialogs();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregistering here stops NotificationReceiver from calling onComplete on a paused
        // activity. Clearing resumed stops the DND poll on its next tick.
        NotificationReceiver.setListener(null);

        resumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        NotificationReceiver.setListener(this);

        // The flag is cleared before finishing so the new instance does not restart itself again.
        // The rest of this method still runs on the finishing instance, and the finishing checks
        // in the dialog and database methods cover that case.
        if (recreateRequested) {
            recreateRequested = false;
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }

        refreshData();
        updateStatusView();

        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkEtwEnabled();
            }
        }, 1000);

        // Must be true when the first posted tick runs, otherwise the DND poll would stop
        // immediately. Each resume starts a new poll for as long as the screen stays resumed.
        resumed = true;

        startDndMonitor(); // Vytvorí obsluhu hodinového handlera pre DND
    }

}
