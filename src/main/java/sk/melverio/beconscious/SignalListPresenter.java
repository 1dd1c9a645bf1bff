/*
 * Presents the signal list from a SQLite database: it opens a cursor over the evaluation table
 * filtered by DbFilterStore, serves rows by position and reports changes to an attached
 * SignalListView. state goes from 0 (nothing opened) to 1 (opening) to 2 (cursor ready); until it
 * reaches 2 the row readers return null. Deletion takes two steps: markSelected sets a row's
 * SELECTED flag and posts a delete 3000 ms later tagged with the row id, and unmarkSelected
 * cancels that post and clears the flag. signalType, read from AppSettings.method at construction,
 * chooses between the BCET and BCGIG tables for writes.
 */
package sk.melverio.beconscious;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.base.mvp.Presenter;

public class SignalListPresenter extends Presenter<SignalListView> {

    Context context = null;

    private int state = 0;
    public String signalType = AppSettings.method;

    private SQLiteDatabase database = null;

    private Cursor cursor = null;

    /**
     * Delayed deletions keyed by row id, so one row's delete can be cancelled or forgotten without
     * touching the others.
     */
    private TaggedHandler pendingDeletes = new TaggedHandler();

    private DbFilterStore signalStore;

    /**
     * Deletes the row only while it is still flagged SELECTED = 1, so a row unmarked before the
     * delay ends survives. The position is looked up before refreshCursor replaces the cursor,
     * because the new cursor no longer holds the row.
     */
    private void deleteRow(String tableName, int id) {
        if (database == null)
            return;

        int rowsDeleted = database.delete(tableName, "_id = ? AND SELECTED = ?", new String[] { Integer.toString(id), Integer.toString(1) });
        if (rowsDeleted > 0) {
            pendingDeletes.forgetId(id);

            int idx = findPositionById (id);

            refreshCursor();

            if (getView() != null && idx > -1 )
                getView().onItemRemoved(idx);
        }

    }

    /**
     * Scans from the cursor's first row until the id is found or the rows run out; -1 means not
     * found. The scan moves the cursor's position.
     */
    private int findPositionById (int id) {
        cursor.moveToFirst();
        int idx = -1;
        do {
            if (cursor.getInt(cursor.getColumnIndex("_id")) == id)
                idx = cursor.getPosition();

        } while (cursor.moveToNext() & idx == -1);

        return idx;
    }


    /**
     * Cancels every pending delete and at once deletes all rows still flagged in the current
     * type's table.
     */
    private void clearSelection() {
        pendingDeletes.clearAll();

        String table;
        if (signalType.equals("et")) {
            table = "BCET";
        } else {
            table = "BCGIG";
        }
        if (database != null)
            database.delete(table, "SELECTED = ?", new String[]{Integer.toString(1) });
    }

    /**
     * Replaces any open cursor and database, then queries with the filter store's current clause.
     * A SQLiteException leaves the cursor null and shows a warning; state still becomes 2 and the
     * view is told to reload, so it then sees 0 rows.
     */
    private void openCursor () {
        state = 1;

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }

        try {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            database = dbHelper.getReadableDatabase();

            cursor = database.query(DatabaseHelper.getEvaluationTable(), null, signalStore.getWhereClause(), signalStore.getWhereArgs(), null, null, null);
        } catch (SQLiteException sqle) {
            if (getView() != null) {
                getView().showWarning(context.getResources().getString(R.string.warning_message_database_unavailable));
            }
        }

        state = 2;
        if (getView() != null)
            getView().onDataChanged();

    }

    /**
     * Returns null until the cursor is ready; otherwise the position is passed to
     * DatabaseHelper.readEvaluationAt.
     */
    public DatabaseHelper.Evaluation getEtSignal (int position) {
        if (state != 2)
            return null;

        return DatabaseHelper.readEvaluationAt(cursor, position);
    }

    public DatabaseHelper.Evaluation getGigSignal (int position) {
        if (state != 2)
            return null;

        return DatabaseHelper.readGigAt(cursor, position);
    }

    /**
     * Returns -1 when no row could be read.
     */
    public int getSignalId (int position) {
        if (signalType.equals("et")) {
            DatabaseHelper.Evaluation e = getEtSignal(position);

            return  e != null ? e.id : -1;
        } else {
            DatabaseHelper.Evaluation g = getGigSignal(position);

            return g != null ? g.id : -1;
        }
    }


    /**
     * Requires a ready cursor and a valid position, because the row's id is read without a null
     * check.
     */
    public void markSelected (int position) {
        int signalId;
        String tableName;
        if (signalType.equals("et")) {
            signalId = getEtSignal(position).id;
            tableName =  "BCET";
        } else {
            signalId =  getGigSignal(position).id;
            tableName =  "BCGIG";

        }

        ContentValues values = new ContentValues();
        values.put("SELECTED", 1);
        DatabaseHelper.updateEvaluationRow(context, tableName, values, signalId);

        refreshCursor();
        if (getView() != null) {
            getView().onItemMarked();
        }

        // Final copies let the delayed Runnable capture the table and the id.
        final String tableName1 = tableName;
        final int signalId1 = signalId;

        // the marked row is deleted after a delay unless the selection is undone
        pendingDeletes.postWithId(new Runnable() {
            @Override
            public void run() {
                // Any exception from the delayed delete is swallowed.
                try {
                    deleteRow(tableName1, signalId1);
                } catch (Throwable t) {}
            }
        }, 3000L, signalId);

    }

    public void unmarkSelected (int position) {
        int signalId;
        String tableName;
        if (signalType.equals("et")) {
            signalId = getEtSignal(position).id;
            tableName =  "BCET";
        } else {
            signalId =  getGigSignal(position).id;
            tableName =  "BCGIG";

        }

        // The pending delete is cancelled before the flag is cleared; even a delete that ran in
        // between would require SELECTED = 1.
        pendingDeletes.cancelCallback(signalId);

        ContentValues values = new ContentValues();
        values.put("SELECTED", 0);
        DatabaseHelper.updateEvaluationRow(context, tableName, values, signalId);

        refreshCursor();
        if (getView() != null) {
            getView().onItemSelected(position);
        }
    }

    /**
     * millis is a cutoff compared with TIMESTAMP, and only rows strictly older are removed. It
     * needs the database that openCursor opens.
     */
    public void deleteOlderThan (long millis) {
        int deletedRows = 0;

        String tableName;
        if (signalType.equals("et")) {
            tableName =  "BCET";
        } else {
            tableName =  "BCGIG";

        }

        deletedRows = database.delete(tableName, "TIMESTAMP < ?", new String[]{Long.toString(millis) });

        if (deletedRows > 0) {
            refreshCursor();

            if (getView() != null)
                getView().onDataChanged();
        }
    }

    public void deleteAll() {
        String tableName;
        if (signalType.equals("et")) {
            tableName =  "BCET";
        } else {
            tableName =  "BCGIG";

        }
        // A null where clause deletes every row of the table.
        int deletedRows = database.delete(tableName, null, null);
        if (deletedRows > 0) {
            refreshCursor();

            if (getView() != null)
                getView().onDataChanged();
        }
    }

    public void deleteUnevaluated() {
        String tableName;
        if (signalType.equals("et")) {
            tableName =  "BCET";
        } else {
            tableName =  "BCGIG";

        }
        // Removes rows whose EVALUATED flag is 0.
        int deletedRows = database.delete(tableName, "EVALUATED = ?", new String[]{Integer.toString(0) });

        if (deletedRows > 0) {
            refreshCursor();

            if (getView() != null)
                getView().onDataChanged();
        }
    }

    public int getCount() {
        // A cursor that is missing, empty or not yet ready counts as 0 rows.
        if (state != 2 || cursor == null || cursor.getCount() <= 0)
            return 0;

        return cursor.getCount();

    }

    public void resetSelection() {
        clearSelection();
    }

    @Override
    public void attachView(SignalListView view) {
        super.attachView(view);

        // The context and the filter store come from each newly attached view, and openCursor
        // needs both.
        context = view.getContext();
        signalStore = DbFilterStore.getInstance(context);

        // A ready cursor only needs the new view to redraw, and while opening (state 1) nothing
        // starts again; otherwise the attach opens the cursor.
        if (state == 2) {
            view.onDataChanged();
        }  else if (state != 1){
            openCursor();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Rows still marked are deleted now, before their pending delete would find the
        // database closed.
        clearSelection();

        if (cursor != null)
            cursor.close();

        if (database != null)
            database.close();
    }

    /**
     * Requeries on the already open database without reopening it; a failure leaves the cursor
     * null, so getCount reports 0. The view is told onDataRefreshed, not onDataChanged.
     */
    public void refreshCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        try {
            cursor = database.query(DatabaseHelper.getEvaluationTable(), null, signalStore.getWhereClause(), signalStore.getWhereArgs(), null, null, null);
        } catch (Throwable t) {
            cursor = null;
        }

        if (getView() != null )
            getView().onDataRefreshed();
    }
}
