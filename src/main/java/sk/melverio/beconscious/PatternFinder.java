/*
 * Finds stimulus, thought and feeling combinations that recur among evaluated signals and hands
 * them to a PatternFinderView. attachView stores the view's context, then either shows results
 * that are already loaded or runs checkAndLoad. checkAndLoad counts the evaluation table and, if
 * it has rows, starts LoadPatternsTask. The task counts each combination off the main thread,
 * keeps those seen at least twice that DatabaseHelper.patternExistsKey does not report, sorts them
 * by count in descending order and fills patterns. The state field links these steps, and
 * getPatternCount reports 0 until the task has finished.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import app.base.mvp.Presenter;

import java.util.ArrayList;

public class PatternFinder extends Presenter<PatternFinderView> {

    /**
     * Filled only by LoadPatternsTask, most frequent combination first, and cleared at the start
     * of each load.
     */
    ArrayList<PatternEntry> patterns;
    /**
     * Guards repeat loads: attachView() starts loading only in state 0, and shows results only in
     * state 2.
     */
    private int state; // 0 - init. 1 - loading, 2 - loaded

    /**
     * Set from the view on each attachView; checkAndLoad and the task use it, so neither may run
     * before a view has been attached.
     */
    Context context=null;

    public PatternFinder() {
        patterns = new ArrayList<>();
        state = 0;
    }


    /**
     * State becomes 1 before the empty-table check; an empty table or an unavailable database
     * sets it back to 0, so attachView() checks again and shows the message to a reattached view.
     */
    private void checkAndLoad() {
        state = 1;
        // This handle is used only for the row count and is closed below; the task opens its own.
        DatabaseHelper dbx = new DatabaseHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbx.getReadableDatabase();

            long numberOfEvaluatedSignals = DatabaseUtils.queryNumEntries(db, DatabaseHelper.getEvaluationTable());
            // With no evaluated signals there is nothing to analyse, so the view gets a message
            // and no task starts.
            if (numberOfEvaluatedSignals == 0){
                state = 0;
                if (getView() != null) {
                    getView().showError(context.getString(R.string.activity_findpatterns_error_noevaluatedsignals));
                }
            } else {
                // load patterns in a background task
                new LoadPatternsTask().execute();
            }

        } catch (SQLiteException se) {
            state = 0;
            if (getView() != null) {
                getView().showError(context.getResources().getString(R.string.warning_message_database_unavailable));
            }
        }
        if (db != null) {
            db.close();
        }
    }


    /**
     * One result: the three ids of a combination and how many evaluated signals had it. The
     * constructor takes thought before feeling, which matches the key order
     * stimulus;thought;feeling.
     */
    public static class PatternEntry {
        int stimulus;
        int feeling;
        int thought;
        int count;
        public PatternEntry(int s, int t, int f, int c) {
            stimulus = s;
            feeling = f;
            thought = t;
            count = c;
        }
    }

    public PatternEntry getPattern(int index) {
        // An out-of-range index returns null instead of throwing.
        if ((index >=0) && (index < patterns.size()))
            return patterns.get(index);
        else
            return null;
    }

    @Override
    public void attachView(PatternFinderView view) {
        super.attachView(view);
        context = view.getContext();
        // State 1 means a load is running, so a reattached view waits for onPostExecute; state 0
        // (first attach, or after an empty table or database error) runs the check again.
        if (state == 2) {
            view.showResults();
        } else if (state != 1) {
            checkAndLoad();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public int getPatternCount() {
        // Returns 0 while state is not 2, so a list backed by this presenter stays empty while
        // loading.
        if (state == 2){
            return patterns.size();
        } else {
            return 0;
        }
    }

    public void load() {
        // Runs the check whatever the state, unlike attachView, which skips it both during a load
        // and after one.
        checkAndLoad();
    }

    private class LoadPatternsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the view can show its loading
            // indicator.
            if (getView() != null) {
                getView().showLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            DatabaseHelper dbx;
            SQLiteDatabase db = null;
            Cursor cursor = null;

            ArrayList<String> tmpState = new ArrayList<>();
            ArrayList<Integer> tmpFrequence = new ArrayList<>();
            // patterns is cleared and refilled on the background thread while state stays 1, so
            // getPatternCount keeps returning 0 until onPostExecute.
            patterns.clear();

            try {
                dbx = new DatabaseHelper(context);
                db = dbx.getReadableDatabase();

                // Only evaluated rows whose three ids are all above 1 are read.
                cursor = db.query(DatabaseHelper.getEvaluationTable(),
                        new String[]{"EVALUATED", "STIMULUS", "THOUGHT", "FEELING"},
                        "EVALUATED = ? AND STIMULUS > ? AND THOUGHT > ? AND FEELING > ?", new String[]{"1", "1", "1", "1"}, null,null,null);

                int found;
                String fullKey;

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int stimulus = cursor.getInt(cursor.getColumnIndex("STIMULUS"));
                        int thought = cursor.getInt(cursor.getColumnIndex("THOUGHT"));
                        int feeling = cursor.getInt(cursor.getColumnIndex("FEELING"));

                        // For example, stimulus 3, thought 5 and feeling 7 give "3;5;7", and equal
                        // keys mark the same combination.
                        fullKey = stimulus + ";" + thought + ";" + feeling;

                        // tmpFrequence[i] holds the count for tmpState[i]; every add, set and
                        // remove below keeps the two lists at the same indexes.
                        found = tmpState.indexOf(fullKey);

                        if (found == -1) {
                            tmpState.add(fullKey);
                            tmpFrequence.add(1);
                        } else {
                            tmpFrequence.set(found, tmpFrequence.get(found) + 1);
                        }
                    }
                }

                // The i-- after a removal rechecks the index the next entry slid into: counts
                // [1,1,3] remove index 0 twice and keep the 3.
                for (int i = 0; i < tmpState.size(); i++) {
                    if (tmpFrequence.get(i) < 2) {
                        tmpState.remove(i);
                        tmpFrequence.remove(i);
                        i--;
                    }
                }

                for (int i = 0; i < tmpState.size(); i++) {
                    // Drops each combination whose key string patternExistsKey accepts.
                    if (DatabaseHelper.patternExistsKey(context, tmpState.get(i))) {
                        tmpState.remove(i);
                        tmpFrequence.remove(i);
                        i--;
                    }
                }

                // bubble sort
                String tmpChar;
                int tmpVal;
                boolean swapped;
                // Adjacent entries swap when the left count is smaller, and passes repeat until
                // one makes no swap; counts [2,5,3] become [5,3,2] in one pass. Equal counts never
                // swap, so they keep their first-seen order.
                do {
                    swapped = false;
                    for (int i = 0; i < tmpState.size() - 1; i++) {
                        if (tmpFrequence.get(i) < tmpFrequence.get(i + 1)) {
                            tmpChar = tmpState.get(i);
                            tmpState.set(i, tmpState.get(i + 1));
                            tmpState.set(i + 1, tmpChar);

                            tmpVal = tmpFrequence.get(i);
                            tmpFrequence.set(i, tmpFrequence.get(i + 1));
                            tmpFrequence.set(i + 1, tmpVal);

                            swapped = true;
                        }
                    }
                } while (swapped);

                for (int i = 0; i < tmpState.size(); i++) {
                    // The key splits back into stimulus, thought and feeling, which is the order
                    // the PatternEntry constructor expects.
                    String[] parts = tmpState.get(i).split(";");
                    patterns.add(new PatternEntry(Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]),
                            tmpFrequence.get(i)));

                }

            } catch (SQLiteException ignored) {
            }
            // Closing outside the try releases the cursor and database both on success and after a
            // caught SQLiteException.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // State becomes 2 even when the query threw, so later attachView calls show the
            // current, possibly empty, results instead of loading again.
            state = 2;
            if (patterns.size() == 0) {
                if (getView() != null) {
                    getView().showError(context.getString(R.string.activity_findpatterns_error_nopotentialpatternsfound));
                }
            }
            try {
                // showResults and hideLoading are called even with no patterns, after the error
                // message.
                if (getView() != null) {
                    getView().showResults();
                    getView().hideLoading();
                }
            } catch (Exception ignored) {
            }
        }
    }



}
