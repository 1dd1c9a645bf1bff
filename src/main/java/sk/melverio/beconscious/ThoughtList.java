/*
 * Holds the thought catalogue from BCTHOUGHTS as three index-aligned lists (text in the current
 * language, id and enabled flag), loaded when the singleton is created and again on refresh.
 * Lookups convert between id and text by matching positions in these lists. getEnabledThoughts
 * filters by flag, and getThoughtsByUsage counts references in the evaluation table and returns
 * the texts of thoughts that are in use.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

public class ThoughtList implements LovDataSource {

    /**
     * Static and replaced on every getInstance call; loadThoughts and getThoughtsByUsage open the
     * database through it.
     */
    private static Context context;
    private static ThoughtList instance;

    /**
     * Position i in thoughts, enabledFlags and thoughtIds describes the same row; loadThoughts
     * clears and refills all three together.
     */
    public ArrayList<String> thoughts = new ArrayList<>();
    public ArrayList<Boolean> enabledFlags = new ArrayList<>();
    public ArrayList<Integer> thoughtIds = new ArrayList<>();

    private ThoughtList() {
        loadThoughts();
    }

    /**
     * Every call replaces the shared static context with the caller's application context, even
     * after the instance exists.
     */
    public static ThoughtList getInstance(Context contextOuter) {
        ThoughtList.context = contextOuter.getApplicationContext();
        if (ThoughtList.instance == null) {
            ThoughtList.instance = new ThoughtList();
        }
        return ThoughtList.instance;
    }

    private void loadThoughts() {
        thoughts.clear();
        enabledFlags.clear();
        thoughtIds.clear();
        String locale = LocaleHelper.getLanguageCode();
        String thoughtColumnName;
        // Picks the text column from the language code: "SK" and "CZ" have their own columns, any
        // other code falls back to English.
        if (locale.equals("SK")) {
            thoughtColumnName = "THOUGHTSK";
        } else if (locale.equals("CZ")) {
            thoughtColumnName = "THOUGHTCZ";
        } else {
            thoughtColumnName = "THOUGHTEN";
        }
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = new DatabaseHelper(context).getReadableDatabase();
            // Rows are sorted with the localized collation, so the lists come out in alphabetical
            // order for the current language.
            Cursor cursor = sqLiteDatabase.query("BCTHOUGHTS",
                    new String[] {"_id", thoughtColumnName, "ENABLED"},
                    null, null, null, null, thoughtColumnName + " COLLATE LOCALIZED ASC");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        thoughts.add(cursor.getString(cursor.getColumnIndex(thoughtColumnName)));
                        thoughtIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
                        enabledFlags.add(cursor.getInt(cursor.getColumnIndex("ENABLED")) == 1);
                    }
                } catch (Throwable th) {
                    Logger.appendLog(context, "Error while reading thoughts from db");
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            Logger.appendLog(context, "SQLite database unavailable - trying read thoughts");
        }
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
    }

    /**
     * Returns the id of the thought with this text, or 1 when the text is not found.
     */
    @Override
    public int getIdByName(String name) {
        int i;
        try {
            i = thoughts.indexOf(name);
        } catch (Throwable th) {
            return 1;
        }
        if (i < 0) {
            return 1;
        }
        return thoughtIds.get(i);
    }

    /**
     * Returns "???" when the id is not in the loaded list.
     */
    public String getThought(int thoughtId) {
        int i;
        try {
            i = thoughtIds.indexOf(thoughtId);
        } catch (Throwable th) {
            return "???";
        }
        if (i < 0) {
            return "???";
        }
        return thoughts.get(i);
    }

    @Override
    public void refresh() {
        loadThoughts();
    }

    public String[] getEnabledThoughts() {
        if (thoughts.size() == 0) {
            return new String[0];
        } else {
            ArrayList<String> thoughtsResult = new ArrayList<>();
            for (int i = 0; i < thoughts.size(); i++) {
                if (enabledFlags.get(i)) {
                    thoughtsResult.add(thoughts.get(i));
                }
            }
            return thoughtsResult.toArray(new String[]{});
        }
    }

    /**
     * Groups evaluation rows by THOUGHT and adds the text of each thought that has a positive
     * count; ids missing from the catalogue show as "???". Any failure is swallowed and the texts
     * collected so far are returned.
     */
    public String[] getThoughtsByUsage() {
        if (thoughts.size() == 0) {
            return new String[0];
        }
        ArrayList<String> result = new ArrayList<>();
        try {
            SQLiteDatabase sqLiteDatabase = new DatabaseHelper(context).getReadableDatabase();
            Cursor cursor = sqLiteDatabase.query(DatabaseHelper.getEvaluationTable(), new String[] {"THOUGHT", "COUNT(THOUGHT) AS count"}, null, null, "THOUGHT", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int count = cursor.getInt(cursor.getColumnIndex("count"));
                    int thoughtId = cursor.getInt(cursor.getColumnIndex("THOUGHT"));
                    if (count > 0) {
                        result.add(getThought(thoughtId));
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        } catch (Throwable th) {

        }

        // PRIMARY strength ignores case and accents when comparing, and the result is
        // alphabetical, not ordered by count.
        Collator collator = Collator.getInstance(LocaleHelper.getCurrentLocale());
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(result, collator);

        return result.toArray(new String[]{});
    }
}
