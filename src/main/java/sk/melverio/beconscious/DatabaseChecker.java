/*
 * Opens the SQLite database and counts rows in the table for the active method, BCGIG for "gig"
 * and BCET otherwise. If there are 9 rows or fewer it inserts a row to prove the database is
 * writable and then starts SignalEvaluationActivity. An SQLiteException instead logs the failure
 * and shows a warning dialog. The context must be an AppCompatActivity, because the warning path
 * casts it.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.appcompat.app.AppCompatActivity;

public class DatabaseChecker {

    /**
     * Used as a plain Context and, on the error path, cast to AppCompatActivity.
     */
    Context context;

    public DatabaseChecker(Context context) {
        this.context = context;
    }

    public void checkDatabase() {

        boolean databaseError = false;
        boolean noData = true;
        SQLiteDatabase db = null;

        try {

            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();

            // Starts at the threshold value of 9, and every branch below overwrites it.
            long count = 9;

            if (AppSettings.method.equals("gig")) {

                // With the flag on, the table is not queried and count becomes 1, which leads into
                // the insert branch.
                if (FeatureFlags.isEnabled(context)) {
                    count = 1;
                } else {
                    count = DatabaseUtils.queryNumEntries(db, "BCGIG");
                }

            } else {

                if (FeatureFlags.isEnabled(context)) {
                    count = 1;
                } else {
                    count = DatabaseUtils.queryNumEntries(db, "BCET");
                }

            }

            // Only more than 9 rows count as existing data. Otherwise a row with -99 fields is
            // inserted, and any SQLiteException it raises marks the database as unusable.
            if (count > 9) {
                noData = false;
            } else {

                // Force database writable test with an insert

                if (AppSettings.method.equals("gig")) {
                    DatabaseHelper.insertGig(db, DateUtils.currentTimeMillis(), false, false, -99, -99, -99, -99, -99, -99, 1, 1, 1, "", 1, true);
                } else {
                    DatabaseHelper.insertEvaluation(db, DateUtils.currentTimeMillis(), false, false, -99, -99, -99, -99, -99, -99, 1, 1, 1, "", 1, true);
                }

            }

        } catch (SQLiteException e) {

            // Covers failures in opening, counting and inserting alike. The finally block still
            // closes the connection.
            databaseError = true;

        } finally {
            if (db != null) {
                db.close();
            }
        }

        if (databaseError) {
            Logger.appendLog(context, "SQLite database unavailable");
            DialogHelper.showWarningDialog((AppCompatActivity) context, "", context.getResources().getString(R.string.warning_message_database_unavailable));
            return;
        }

        // noData stays true whenever the insert branch ran, so the activity opens right after it.
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
        if ((!databaseError) && noData) {
            Intent intent = new Intent(context, SignalEvaluationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }

}
