/*
 * Has no screen of its own: it loads the app settings, runs DatabaseChecker's checkDatabase with
 * the application context, then finishes without showing any layout.
 */
package sk.melverio.beconscious;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AddSignalManuallyShortcutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.load(this.getApplicationContext());
        DatabaseChecker myChecker = new DatabaseChecker(getApplicationContext());
        myChecker.checkDatabase();
        finish();
    }
}
