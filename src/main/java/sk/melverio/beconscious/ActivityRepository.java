/*
 * Caches the stimulus list from the BCSTIMULI table (not current activities) in one process-wide
 * instance. Each row's id, its text in the current language and its enabled flag are held in three
 * parallel lists. The first getInstance call loads the lists, and refresh reloads them, picking up
 * a changed language code. Id/text lookups, the enabled subset and the names used in the
 * evaluation table all read these lists, so they show the state of the last load rather than the
 * live table.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityRepository implements LovDataSource {

    /**
     * Created by the first getInstance call and then kept for the life of the process.
     */
    private static ActivityRepository instance;
    /**
     * Overwritten with the application context on every getInstance call. Both the loading code
     * and getUsedTexts open the database and write logs through it.
     */
    private static Context appContext;
    /**
     * Entry i of texts, enabledFlags and ids describes one row, in the localized order of the
     * query. Code that edits these public lists must keep all three the same length and aligned.
     */
    public ArrayList<String> texts = new ArrayList<String>();
    public ArrayList<Boolean> enabledFlags = new ArrayList<Boolean>();
    public ArrayList<Integer> ids = new ArrayList<Integer>();

    private ActivityRepository() {
        loadFromDatabase();
    }

    public static ActivityRepository getInstance(Context c) {
        // Assigned before the constructor below runs, because the first load already needs this
        // context to open the database.
        appContext = c.getApplicationContext();
        if (instance == null) {
            instance = new ActivityRepository();
        }
        return instance;
    }

    /**
     * Clears, then refills, the three lists. If the query or a row read fails, the rows added
     * before the failure stay, and the error is logged instead of thrown.
     */
    private void loadFromDatabase() {
        String textColumnName;
        // The language code picks the text column: SK and CZ have their own column, and any other
        // code falls back to the English one.
        String lang = LocaleHelper.getLanguageCode();
        SQLiteDatabase db = null;
        DatabaseHelper dbHelper = null;
        texts.clear();
        enabledFlags.clear();
        ids.clear();
        //START read list of activities from database
        if (lang.equals("SK"))
            textColumnName = "CURRENTACTIVITYSK";
        else if (lang.equals("CZ"))
            textColumnName = "CURRENTACTIVITYCZ";
        else
            textColumnName = "CURRENTACTIVITYEN";
        try {
            dbHelper = new DatabaseHelper(appContext);
            db = dbHelper.getReadableDatabase();
            // COLLATE LOCALIZED sorts by the device locale's collation. That order becomes the
            // list order, and so the order getEnabledTexts returns.
            Cursor cursor = db.query(
                    "BCCURRENTACTIVITIES",
                    new String[]{"_id", textColumnName, "ENABLED"},
                    null, null, null, null, textColumnName + " COLLATE LOCALIZED ASC");
            if (cursor != null) {
                try {
                    // Loop through all the rows and add them to the lists.
                    while (cursor.moveToNext()) {
                        String textValue = cursor.getString(cursor.getColumnIndex(textColumnName));
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        // Only a stored value of exactly 1 counts as enabled; 0 or any other
                        // number is read as disabled.
                        boolean enabled = cursor.getInt(cursor.getColumnIndex("ENABLED")) == 1;
                        texts.add(textValue);
                        ids.add(id);
                        enabledFlags.add(enabled);
                    }
                } catch (Throwable ex) {
                    Logger.appendLog(appContext, "Error while reading current activities from db");
                }
                cursor.close();
            }
        } catch (SQLiteException ex) {
            Logger.appendLog(appContext, "SQLite database unavailable - trying read current activities");
        }
        // The close sits outside the try so the database is also released after a failed query; if
        // opening it failed, db is still null and nothing is closed.
        if (db != null)
            db.close();
        //END read list of activities from database
    }


    @Override
    public int getIdByName(String txt) {
        int pos;
        try {
            // indexOf compares with equals, so when two rows share a text, the first one in sort
            // order supplies the id.
            pos = texts.indexOf(txt);
        } catch (Throwable th) {
            return 1;
        }
        // An unknown name yields id 1 instead of an error, so callers always receive some id.
        if (pos < 0)
            return 1; //not found
        return ids.get(pos);
    }

    public String getTextById(int id) {
        int pos;
        try {
            // The int is boxed to Integer, so indexOf compares values rather than treating id as a
            // position. An unknown id gives the placeholder "???".
            pos = ids.indexOf(id);
        } catch (Throwable th) {
            return "???";
        }
        if (pos < 0)
            return "???"; //not found
        return texts.get(pos);
    }

    @Override
    public void refresh() {
        loadFromDatabase();
    }

    /**
     * Keeps the list order and takes the entries whose flag is true; an empty cache gives an empty
     * array.
     */
    public String[] getEnabledTexts() {
        if (texts.size() == 0)
            return new String[0]; //avoid exception when reading database failed
        ArrayList<String> lst = new ArrayList<String>();
        for (int i = 0; i < texts.size(); i++) {
            if (enabledFlags.get(i))
                lst.add(texts.get(i));
        }
        return lst.toArray(new String[0]);
    }

    /**
     * Returns the name of each activity referenced by at least one evaluation row, once per
     * distinct id, sorted for the current locale.
     */
    public String[] getUsedTexts() {
        if (texts.size() == 0)
            return new String[0]; //avoid exception when reading database failed
        ArrayList<String> lst = new ArrayList<String>();
        try {
            SQLiteDatabase db = new DatabaseHelper(appContext).getReadableDatabase();
            // Groups the evaluation rows by activity id. COUNT skips NULLs, so rows with no
            // activity form a group with count 0, which the check below drops.
            Cursor cursor = db.query(DatabaseHelper.getEvaluationTable(),
                    new String[]{"CURRENTACTIVITY", "COUNT(CURRENTACTIVITY) AS count"},
                    null, null, "CURRENTACTIVITY", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int cnt = cursor.getInt(cursor.getColumnIndex("count"));
                    int id = cursor.getInt(cursor.getColumnIndex("CURRENTACTIVITY"));
                    if (cnt > 0) {
                        // Ids missing from the cache map to "???", and each such id adds its own
                        // "???" entry.
                        String caName = getTextById(id);
                        lst.add(caName);
                    }
                }
            }
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        } catch (Throwable th) {
        }
        // Any failure above is swallowed, and the names collected up to that point are still
        // sorted and returned.
        Collator coll = Collator.getInstance(LocaleHelper.getCurrentLocale());
        coll.setStrength(Collator.PRIMARY);// ignore case and accents
        Collections.sort(lst, coll);
        return lst.toArray(new String[0]);
    }
}
