/*
 * Cancels the notification whose id came in the launching intent, loads the settings, opens
 * SignalEvaluationActivity and then finishes right away.
 */
package sk.melverio.beconscious;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shortcut to Signal evaluation activity
 */
public class SignalEvaluationShortcutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // cancel the actual notification
            int notifyID = getIntent().getIntExtra("notification_id", -1);
            // -1 marks a missing id, so nothing is cancelled; any exception here is ignored so the
            // evaluation screen still opens.
            if (notifyID != -1) {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(notifyID);
            }
        } catch (Exception e) {
        }
        AppSettings.load(getApplicationContext());
        startActivity(new Intent(getApplicationContext(), SignalEvaluationActivity.class));
        // Finishing means back from the evaluation screen does not return here.
        this.finish();
    }
}
