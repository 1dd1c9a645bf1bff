/*
 * Loads the list of feelings from the BCFEELINGS table into memory and answers lookups between
 * feeling names and ids. The store is a single shared instance. loadFeelings fills three parallel
 * lists, one entry per row, in the order the query returns them, and refresh repeats that load.
 * getIdByName and getFeelingName map between the lists by index. getEnabledFeelings filters on the
 * stored flags, while getUsedFeelings queries the evaluation table and names each feeling id found
 * there.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

public class FeelingsStore implements LovDataSource {
    private static FeelingsStore instance = null;
    /**
     * Replaced by every getInstance call and used by loadFeelings and getUsedFeelings to open the
     * database and to write log entries.
     */
    private static Context appContext = null;

    // lists of feelings
    public ArrayList<String> feelings = new ArrayList<String>();
    /**
     * Kept in step with feelings: index i of feelings, enabledFlags and feelingIds describes the
     * same database row, because loadFeelings adds to all three for each row.
     */
    public ArrayList<Boolean> enabledFlags = new ArrayList<Boolean>();
    public ArrayList<Integer> feelingIds = new ArrayList<Integer>();
    private FeelingsStore(){
        loadFeelings();
    }

    public static FeelingsStore getInstance(Context context){
        // The context is stored before the constructor runs because the constructor's loadFeelings
        // needs appContext; only the first call builds the instance.
        appContext = context.getApplicationContext();
        if(instance == null) {
            instance = new FeelingsStore();
        }
        return instance;
    }

    /**
     * Clears the lists first, so a reload replaces the data instead of appending to it; if the
     * database cannot be opened the lists stay empty.
     */
    private void loadFeelings() {
        feelings.clear();
        enabledFlags.clear();
        feelingIds.clear();
        // feelings may be diferent for Czech and Slovak
        String lang = LocaleHelper.getLanguageCode();
        String field;
        // The language code selects the name column: "SK" reads FEELINGSK, "CZ" reads FEELINGCZ,
        // and any other code reads FEELINGEN.
        if (lang.equals("SK")) {
            field = "FEELINGSK";
        } else {
            if(lang.equals("CZ")){
                field = "FEELINGCZ";
            }else{
                field = "FEELINGEN";
            }
        }
        SQLiteDatabase db = null;
        try {
            DatabaseHelper d = new DatabaseHelper(appContext);
            db = d.getReadableDatabase();
            String[] columns = {"_id", field, "ENABLED"};
            Cursor c = db.query("BCFEELINGS", columns, null, null, null, null,
                    field + " COLLATE LOCALIZED ASC");
            if(c != null){
                try{
                    while(c.moveToNext()){
                        int ix = c.getColumnIndex(field);
                        feelings.add(c.getString(ix));
                        // get _id column
                        ix = c.getColumnIndex("_id");
                        feelingIds.add(c.getInt(ix));
                        ix = c.getColumnIndex("ENABLED");
                        int enabled = c.getInt(ix);
                        enabledFlags.add(enabled == 1);
                    }
                }catch(Throwable e){
                    Logger.appendLog(appContext, "Error while reading feelings from db");
                }
                c.close();
            }
        } catch (SQLiteException e) {
            // database is not available
            Logger.appendLog(appContext, "SQLite database unavailable - trying read feelings");
        }
        if(db!=null) db.close();
    }

    @Override
    public int getIdByName(String name) {
        int ix;
        try {
            ix = feelings.indexOf(name);
        }catch(Throwable e){
            // return something
            return 1;
        }
        // A name that is not in the list resolves to id 1; with duplicate names, indexOf returns
        // the first matching row.
        if (ix < 0) return 1;
        return feelingIds.get(ix);
    }

    public String getFeelingName(int id) {
        int px;
        try {
            px = feelingIds.indexOf(id);
        }catch(Throwable e){
            return "???";
        }
        // An id with no matching row yields the text "???" instead of throwing.
        if(px < 0) return "???";
        return feelings.get(px);
    }

    @Override
    public void refresh() {
        loadFeelings();
    }

    public String[] getEnabledFeelings(){
        // Keeps the stored (localized alphabetical) order and includes only rows whose ENABLED
        // column was 1.
        if(feelings.size()==0) return new String[0];
        ArrayList<String> enfeelings = new ArrayList<>();
        for(int i=0; i < feelings.size(); i++){
            if(enabledFlags.get(i)) {
                enfeelings.add(feelings.get(i));
            }
        }
        return enfeelings.toArray(new String[0]);
    }

    public String[] getUsedFeelings(){
        if(feelings.size()==0) return new String[0];
        ArrayList<String> usfeelings = new ArrayList<>();
        try{
            DatabaseHelper d = new DatabaseHelper(appContext);
            SQLiteDatabase db = d.getReadableDatabase();
            // Grouping by FEELING gives one result row per feeling id, together with the number of
            // evaluations that reference it.
            String[] columns = {"FEELING", "COUNT(FEELING) AS count"};
            Cursor c = db.query(DatabaseHelper.getEvaluationTable(), columns, null, null, "FEELING", null, null);
            if(c!= null){
                while(c.moveToNext()){
                    int cnt = c.getInt(c.getColumnIndex("count"));
                    int feelingId = c.getInt(c.getColumnIndex("FEELING"));
                    if(cnt > 0){
                        // An id that is missing from BCFEELINGS is added as "???".
                        usfeelings.add(getFeelingName(feelingId));
                    }
                }
            }
            if(c!=null) c.close();
            if(db!=null) db.close();
        }catch (Throwable e){
        }
        // sort in locale
        Collator collator = Collator.getInstance(LocaleHelper.getCurrentLocale());
        // PRIMARY strength compares base letters only, so case and accent differences do not
        // decide the order.
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(usfeelings, collator);
        return usfeelings.toArray(new String[0]);
    }
}
