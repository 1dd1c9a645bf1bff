/*
 * Displays the text kept by Logger, lets the user clear it, switch logging on or off from a
 * toolbar switch, and send it together with device details through an email app chooser. onResume
 * reloads the text and the size subtitle each time the screen appears and scrolls to the end;
 * clearing reloads them the same way. The switch is created in onCreateOptionsMenu from Logger's
 * saved state and writes every change straight back to Logger.
 */
package sk.melverio.beconscious;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;

public class LogViewerActivity extends AppCompatActivity {
    // UI komponenty
    private Toolbar toolbar;
    TextView logTextView;
    ScrollView logScrollView;
    MenuItem switchMenuItem;
    SwitchCompat logSwitch;

    // Metoda pre zobrazenie potvrdzovacieho dialogu vymazania logu
    public void showClearLogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.activity_logviewer_vymazat_log_dialog));
        // After clearing, the text and size are read again so the screen matches the stored log.
        builder.setPositiveButton(this.getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Logger.clearLog(LogViewerActivity.this);
                logTextView.setText(Logger.readLog(LogViewerActivity.this));
                updateSubtitle();
            }
        });
        // Choosing no does nothing beyond the dialog closing itself.
        builder.setNegativeButton(this.getString(R.string.bt_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Metoda pre poslanie logu cez email
    public void sendLogByEmail() {
        // If the package lookup fails, these defaults stay and the subject still gets built with 0
        // and an empty name.
        int versionCode = 0;
        String packageName = "";

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            packageName = packageInfo.packageName;
        } catch (Exception ignore) {
        }

        String logContent = "";
        // The body is the device header, three blank-line separators, then the full log.
        logContent += buildDeviceInfo();
        logContent += "\n\n\n";
        logContent += Logger.readLog(this);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Each part is passed through Uri.encode so spaces, newlines, "&" or "?" inside the log do
        // not break the mailto query.
        intent.setData(Uri.parse("mailto:" + Uri.encode("reports@mail.example")
                + "?subject=" + Uri.encode("Log " + packageName + " " + versionCode)
                + "&body=" + Uri.encode(logContent)));

        // The chooser lets the user pick which app sends the message.
        startActivity(Intent.createChooser(intent, "e-mail..."));
    }

    void updateSubtitle() {
        // Subtitle shows the log size in bytes as returned by Logger.getLogSize.
        toolbar.setSubtitle(getString(R.string.activity_logviewer_velkost) + " " + Logger.getLogSize(this) + " B");
    }

    public String buildDeviceInfo() {
        String verboseHeader = "";

        StringBuilder builder = new StringBuilder();
        // Starts with the release string, then appends the name of every VERSION_CODES constant
        // equal to the running SDK level, for example "11  R" on API 30.
        builder.append(Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();

            int fieldValue = -1;
            try {
                // The fields are static, so the instance argument is ignored; on failure the value
                // stays -1, which never equals SDK_INT, so that field is skipped.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException ex) {
                ex.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append("  ").append(fieldName);
            }
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Resolves the default home-screen activity to report which launcher package is in use.
        ResolveInfo resolveInfo = this.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = resolveInfo.activityInfo.packageName;

        verboseHeader += "\n" + this.getString(R.string.activity_poslatpripomienku_zariadenie) + "\n";
        verboseHeader += "- Android: " + builder.toString() + "\n";
        verboseHeader += "- API: " + Build.VERSION.SDK_INT + "\n";
        verboseHeader += "- Launcher: " + currentHomePackage + "\n";
        verboseHeader += "- Manufacturer: " + android.os.Build.MANUFACTURER + "\n";
        verboseHeader += "- Model: " + android.os.Build.MODEL + "\n";
        // Uses the system configuration's locale, which can differ from the locale LocaleHelper
        // applies to this app.
        verboseHeader += "- Locale: " + Resources.getSystem().getConfiguration().locale.toString() + "\n";

        return verboseHeader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are set before super.onCreate so the layout inflates with them.
        setTheme(AppSettings.themeId);

        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);

        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(this.getString(R.string.title_activity_logviewer));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        // Filled on every onResume and after clearing.
        logTextView = findViewById(R.id.tvLogViewerText1);
        logScrollView = findViewById(R.id.scrollLogViewer1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_logview, menu);
        AppSettings.styleMenu(this, menu);

        // The switch lives in the menu item's action view, so it exists only after the menu is
        // inflated.
        switchMenuItem = menu.findItem(R.id.switch_log_on_off);
        switchMenuItem.setActionView(R.layout.switch_for_toolbar);
        logSwitch = switchMenuItem.getActionView().findViewById(R.id.switchForToolbar);
        // The initial position reflects Logger's stored state; the listener below then saves every
        // change immediately.
        logSwitch.setChecked(Logger.isLogEnabled(this));

        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Logger.setLogEnabled(LogViewerActivity.this, b);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Clear log
        if (id == R.id.action_delete) {
            // Asks for confirmation before clearing.
            showClearLogDialog();
            return true;
        } else if (id == R.id.action_share) {
            sendLogByEmail();
            return true;
        } else if (id == android.R.id.home) {
            // Home simply finishes, without further cleanup.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        logTextView.setText(Logger.readLog(this));
        updateSubtitle();

        // Posted so the scroll runs after the new text is laid out; scrolling at once would use
        // the old content height.
        logScrollView.post(new Runnable() {
            @Override
            public void run() {
                logScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
}
