/*
 * Keeps an open database and a cursor over BCPATTERNS sorted by name, and serves rows from it to
 * the list adapter. Deletion happens in two steps. markForDeletion sets SELECTED to 1 and
 * schedules deletePattern on pendingDeletes under the pattern id. undoDeletion cancels that task
 * and resets the flag. deletePattern removes the row only if it is still selected. After every
 * change the cursor is reloaded and the view is told, and onDestroy deletes all rows still marked
 * before closing the cursor and database.
 */
package sk.melverio.beconscious;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.base.mvp.Presenter;

public class PatternsPresenter extends Presenter<PatternListView> {

    Context context = null;
    /**
     * 0 means nothing opened yet, 1 means a query is in progress, and 2 means cursor results are
     * ready; getPattern and getCount serve data only in state 2.
     */
    private int loadState = 0;
    private SQLiteDatabase database = null;
    private Cursor cursor = null;
    private TaggedHandler pendingDeletes = new TaggedHandler();

    private void deletePattern(String table, int id) {
        if(database== null) return;
        // SELECTED = 1 in the condition means a row whose deletion was undone is not removed, even
        // if its task still runs.
        int result = database.delete(table, "_id = ? AND SELECTED = ?",
                new String[] { Integer.toString(id), Integer.toString(1) });
        if(result > 0){
            pendingDeletes.forgetId(id);
            // refresh cursor
            int position = findPosition(id);
            reloadCursor();
            if(getView()!=null && position > -1) getView().onItemRemoved(position);
        }
    }

    /**
     * Scans from the first row and stops after the first match; returns -1 when no row has that
     * id.
     */
    private int findPosition(int id){
        cursor.moveToFirst();
        int res = -1;
        do{
            if(cursor.getInt(cursor.getColumnIndex("_id")) == id) res = cursor.getPosition();
        } while(cursor.moveToNext() & res==-1);
        return res;
    }

    /**
     * Drops every scheduled deletion and removes all marked rows in a single statement.
     */
    private void clearSelectedRows(){
        pendingDeletes.clearAll();
        if (database != null) database.delete("BCPATTERNS", "SELECTED = ?",
                new String[] { Integer.toString(1) });
    }

    /**
     * Closes any earlier cursor and database before opening new ones. On SQLiteException the
     * cursor stays null, but the state still becomes 2 and onDataLoaded is still sent, so the list
     * shows zero rows.
     */
    private void openPatterns() {
        loadState = 1;
        if(cursor!= null){
            cursor.close();
            cursor = null;
        }
        if(database!= null){
            database.close();
            database = null;
        }
        try {
            DatabaseHelper d = new DatabaseHelper(context);
            database = d.getReadableDatabase();
            String[] columns = null; // get all
            cursor = database.query("BCPATTERNS", columns, null, null, null, null,
                    "NAME COLLATE LOCALIZED ASC");
        } catch (SQLiteException e) {
            if (getView() != null)
                getView().showError(context.getResources().getString(R.string.warning_message_database_unavailable));
        }
        loadState = 2;
        if (getView() != null) getView().onDataLoaded();
    }

    public DatabaseHelper.Pattern getPattern(int at) {
        if (loadState == 2) {
            // Returns null in any state other than 2.
            return DatabaseHelper.readPatternAt(cursor, at);
        } else return null;
    }

    public int getPatternId(int at){
        DatabaseHelper.Pattern pattern = getPattern(at);
        if(pattern != null){
            return pattern.id;
        }else{
            return -1;
        }
    }

    @Override
    public void attachView(PatternListView view) {
        super.attachView(view);
        context = view.getContext();
        // State 2 reuses the loaded cursor, state 1 waits for the load already running, and state
        // 0 starts loading. context is assigned first because openPatterns needs it.
        if (loadState == 2) {
            view.onDataLoaded();
        } else if (loadState != 1) {
            openPatterns();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Rows still marked are deleted now, before their pending delete would find the
        // database closed.
        clearSelectedRows();
        if (cursor != null) cursor.close();
        if (database != null) database.close();
    }

    public void markForDeletion(int at) {
        int id = getPattern(at).id;
        ContentValues values = new ContentValues();
        values.put("SELECTED", 1);
        // The flag is written through DatabaseHelper, which uses its own connection, so
        // reloadCursor is needed to show the change.
        DatabaseHelper.updateEvaluationRow(this.context, "BCPATTERNS", values, id);
        reloadCursor();
        if(getView()!=null) getView().onSelectionChanged();
        // The task captures the id, not the position, because positions change as rows are
        // reloaded; its own exceptions are swallowed.
        pendingDeletes.postWithId(new Runnable() {
            @Override
            public void run() {
                try{
                    deletePattern("BCPATTERNS", id);
                }catch (Throwable e){
                }
            }
        }, 3000L, id);
    }

    public void undoDeletion(int at) {
        int id = getPattern(at).id;
        // cancel pending deletion
        pendingDeletes.cancelCallback(id);
        // update entry in db
        ContentValues values = new ContentValues();
        values.put("SELECTED", 0);
        DatabaseHelper.updateEvaluationRow(context, "BCPATTERNS", values, id);
        reloadCursor();
        if(getView()!=null) getView().onItemRestored(at);
    }

    public int getCount() {
        // A null cursor or a state other than 2 counts as zero rows.
        if (loadState == 2 && cursor != null && cursor.getCount() > 0) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    public void discardSelected() {
        clearSelectedRows();
    }

    /**
     * Queries through the database opened by openPatterns. Any failure leaves the cursor null, and
     * the state still returns to 2 with onDataReloaded sent.
     */
    public void reloadCursor(){
        loadState = 1;
        if(cursor != null) {
            cursor.close();
            cursor = null;
        }
        try{
            cursor = database.query("BCPATTERNS", null, null, null, null, null,
                    "NAME COLLATE LOCALIZED ASC");
        }catch(Throwable e){
            cursor = null;
        }
        loadState = 2;
        if(getView()!=null) getView().onDataReloaded();
    }
}
