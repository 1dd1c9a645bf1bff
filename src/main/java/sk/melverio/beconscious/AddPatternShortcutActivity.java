/*
 * Has no screen of its own: it loads the app settings, starts AddPatternActivity with no extras,
 * so a new pattern is entered, and finishes itself right away.
 */
package sk.melverio.beconscious;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AddPatternShortcutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.load(this.getApplicationContext());
        Intent addPatternIntent = new Intent(getApplicationContext(), AddPatternActivity.class);
        startActivity(addPatternIntent);
        finish();
    }
}
