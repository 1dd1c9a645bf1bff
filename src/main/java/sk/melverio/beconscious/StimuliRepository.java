/*
 * Holds the stimulus list from the BCSTIMULI table in one process-wide instance. Each row's id,
 * its text in the current language and its enabled flag are kept in three parallel lists. The
 * lists are filled when the instance is created and again on refresh, which also switches the text
 * column after a language change. Every lookup, the enabled subset and the names used in the
 * evaluation table come from these lists, not from the live table.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

public class StimuliRepository implements LovDataSource {

    /**
     * Replaced with the application context on each getInstance call; loading and getUsedTexts
     * open the database and log with it.
     */
    private static Context appContext;
    /**
     * Built by the first getInstance call and kept for the life of the process.
     */
    private static StimuliRepository instance;
    /**
     * Index i in texts, enabledFlags and ids refers to one row, in the localized order of the
     * query. Anyone editing these public lists must keep them aligned and the same length.
     */
    public ArrayList<String> texts = new ArrayList<String>();
    public ArrayList<Boolean> enabledFlags = new ArrayList<Boolean>();
    public ArrayList<Integer> ids = new ArrayList<Integer>();

    private StimuliRepository() {
        loadFromDatabase();
    }

    public static StimuliRepository getInstance(Context c) {
        // Set before the constructor runs, since the first load opens the database through this
        // context.
        appContext = c.getApplicationContext();
        if (instance == null) {
            instance = new StimuliRepository();
        }
        return instance;
    }

    /**
     * Empties, then refills, the three lists. A failed query or row read leaves the rows read so
     * far in place and is logged, never thrown.
     */
    private void loadFromDatabase() {
        String textColumnName;
        // The language code decides the column: SK and CZ each have their own, and any other code
        // uses the English column.
        String lang = LocaleHelper.getLanguageCode();
        SQLiteDatabase db = null;
        DatabaseHelper dbHelper = null;
        texts.clear();
        enabledFlags.clear();
        ids.clear();
        //START read list of stimuli from database
        if (lang.equals("SK"))
            textColumnName = "STIMULUSSK";
        else if (lang.equals("CZ"))
            textColumnName = "STIMULUSCZ";
        else
            textColumnName = "STIMULUSEN";
        try {
            dbHelper = new DatabaseHelper(appContext);
            db = dbHelper.getReadableDatabase();
            // COLLATE LOCALIZED sorts by the device locale. That order is kept in the lists and
            // therefore in getEnabledTexts.
            Cursor cursor = db.query(
                    "BCSTIMULI",
                    new String[]{"_id", textColumnName, "ENABLED"},
                    null, null, null, null, textColumnName + " COLLATE LOCALIZED ASC");
            if (cursor != null) {
                try {
                    // Loop through all the rows and add them to the lists.
                    while (cursor.moveToNext()) {
                        String textValue = cursor.getString(cursor.getColumnIndex(textColumnName));
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        // Only a stored 1 means enabled; 0 or any other number is treated as
                        // disabled.
                        boolean enabled = cursor.getInt(cursor.getColumnIndex("ENABLED")) == 1;
                        texts.add(textValue);
                        ids.add(id);
                        enabledFlags.add(enabled);
                    }
                } catch (Throwable ex) {
                    Logger.appendLog(appContext, "Error while reading stimuli from db");
                }
                cursor.close();
            }
        } catch (SQLiteException ex) {
            Logger.appendLog(appContext, "SQLite database unavailable - trying read stimuli");
        }
        // The close sits after the try so a failed query still releases the database; db stays
        // null if opening failed.
        if (db != null)
            db.close();
        //END read list of stimuli from database
    }


    @Override
    public int getIdByName(String txt) {
        int pos;
        try {
            // indexOf matches with equals, so for duplicate texts the first row in sort order
            // supplies the id.
            pos = texts.indexOf(txt);
        } catch (Throwable th) {
            return 1;
        }
        // An unknown name falls back to id 1 rather than failing.
        if (pos < 0)
            return 1; //not found
        return ids.get(pos);
    }

    public String getTextById(int id) {
        int pos;
        try {
            // id is boxed to Integer, so indexOf searches by value, not by position. An id not in
            // the cache yields "???".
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
     * Keeps the cached order and takes only the entries whose flag is true; an empty cache gives
     * an empty array.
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
     * Lists the name of each stimulus that at least one evaluation row refers to, once per
     * distinct id, sorted for the current locale.
     */
    public String[] getUsedTexts() {
        if (texts.size() == 0)
            return new String[0]; //avoid exception when reading database failed
        ArrayList<String> lst = new ArrayList<String>();
        try {
            SQLiteDatabase db = new DatabaseHelper(appContext).getReadableDatabase();
            // Groups evaluation rows by stimulus id. COUNT ignores NULLs, so a group of rows
            // without a stimulus counts 0 and is skipped below.
            Cursor cursor = db.query(DatabaseHelper.getEvaluationTable(),
                    new String[]{"STIMULUS", "COUNT(STIMULUS) AS count"},
                    null, null, "STIMULUS", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int cnt = cursor.getInt(cursor.getColumnIndex("count"));
                    int id = cursor.getInt(cursor.getColumnIndex("STIMULUS"));
                    if (cnt > 0) {
                        // An id absent from the cache becomes "???", and each such id contributes
                        // its own "???" entry.
                        String stName = getTextById(id);
                        lst.add(stName);
                    }
                }
            }
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        } catch (Throwable th) {
        }
        // Failures above are swallowed; whatever names were gathered are still sorted and
        // returned.
        Collator coll = Collator.getInstance(LocaleHelper.getCurrentLocale());
        coll.setStrength(Collator.PRIMARY);// ignore case and accents
        Collections.sort(lst, coll);
        return lst.toArray(new String[0]);
    }
}
