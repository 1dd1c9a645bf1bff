/*
 * Manages editing of one of four stored lists (feelings, thoughts, current activities, stimuli)
 * for a LovView. From the view's list type it picks the table, the language-specific name column
 * and the matching data source. It keeps an open database and a cursor sorted by name, and serves
 * counts and items to the adapter. Renames, inserts and enable toggles are written straight away;
 * a delete first marks the row and removes it after a delay unless the row is restored. Each
 * change re-queries the cursor, asks the view to refresh and tells the data source to reload.
 */
package sk.melverio.beconscious;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.base.mvp.Presenter;

public class LovPresenter extends Presenter<LovView> {

    LovDataSource dataSource;
    private String tableName, orderColumn;
    private SQLiteDatabase database = null;
    private Cursor cursor = null;
    Context context = null;
    /**
     * Load state: 0 before any load, 1 while loadCursor runs, and 2 once it has finished. getCount
     * and getItem return 0 and null unless the state is 2.
     */
    private int state = 0;
    /**
     * Holds the pending delayed deletes, tagged with the row id so that a restore can cancel the
     * one for its row.
     */
    private TaggedHandler undoManager;
    private int listType;

    public int getCount() {
        if (state != 2) return 0;
        if (cursor == null) return 0;
        return cursor.getCount() > 0 ? cursor.getCount() : 0;
    }

    public LovPresenter() {
        undoManager = new TaggedHandler();
        listType = 0;
    }

    public DatabaseHelper.LovItem getItem(int position) {

        if (state != 2) return null;
        if (cursor == null) return null;
        // Positions outside 0..count-1 return null instead of moving the cursor. Each call moves
        // the shared cursor, so items must be read one at a time.
        if (position >= cursor.getCount()) return null;
        if (position < 0) return null;

        cursor.moveToPosition(position);

        // The name is read from the language column chosen in resolveTable.
        return new DatabaseHelper.LovItem(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getInt(cursor.getColumnIndex("SELECTED")) == 1,
                cursor.getInt(cursor.getColumnIndex("ENABLED")) == 1,
                cursor.getString(cursor.getColumnIndex(orderColumn)));
    }

    public void updateName(String newName, int position) {
        DatabaseHelper.LovItem item = getItem(position);
        // If there is no item at that position, the write targets id 1.
        int currentId = 1;

        if (item != null) currentId = item.id;

        int foundId = dataSource.getIdByName(newName);

        // getIdByName gives the id of the row with newName, or 1 when no row has it. The name is
        // accepted when that row is this one or none is found; otherwise a warning is shown.
        if ( (currentId == foundId) | (foundId <= 1) ) {
            ContentValues cv = new ContentValues();
            cv.put(this.orderColumn, newName);

            // The refresh happens only when a row was actually changed.
            if (DatabaseHelper.updateRecord(context, this.tableName, cv, currentId) > 0) {
                refreshCursor();
                dataSource.refresh();
            }
        } else {
            if (getView() != null)
                getView().showWarning(context.getResources().getString(R.string.warning_message_error_addnewlov_exists));
        }
    }

    @Override
    public void attachView(LovView view) {
        super.attachView(view);

        // The context, list type and table are taken from the view first, because loadCursor and
        // every later query use them. A view attached again after the load only gets onDataLoaded,
        // and a load already in progress is not started a second time.
        context = view.getContext();
        listType = view.getListType();
        resolveTable();
        if (state == 2) {
            view.onDataLoaded();
        }
        else
        if (state != 1) {
            loadCursor();
        }
    }

    private void deleteRow(String tableName, int id) {
        if (database == null) return;
        // Deletes only while SELECTED is still 1, so a row restored before the delayed callback
        // runs survives it.
        if (database.delete(tableName,
                "_id = ? AND SELECTED = ?",
                new String[] {Integer.toString(id),
                              Integer.toString(1) }) > 0) {
            undoManager.forgetId(id);
            // The position is looked up before the re-query, because afterwards the row is gone
            // from the cursor.
            int position = findPosition(id);
            refreshCursor();
            if (getView() != null) {
                if (position > -1) {
                    getView().notifyItemRemoved(position);
                }
            }
            dataSource.refresh();
        }

    }

    public void markDeleted(int position) {

        final int id = getItem(position).id;
        int count = DatabaseHelper.getLovUsage(context, tableName, id);

        // A usage count of 999999999 from getLovUsage shows the error-testing warning, and any
        // other positive count shows the in-use warning. In either case the row is not marked.
        if (count == 999999999) {
            if (getView() != null) {
                getView().hideProgress();
                getView().showWarning(context.getResources().getString(
                        R.string.warning_message_error_testing_isused));
            }
            return;
        }

        if (count > 0) {
            if (getView() != null) {
                getView().hideProgress();
                getView().showWarning(context.getResources().getString(
                        R.string.warning_message_isused_cannotdelete));
            }
            return;
        }


        ContentValues cv = new ContentValues();
        // Marking sets SELECTED to 1. The adapter then draws the row with its undo overlay.
        cv.put("SELECTED", 1);
        DatabaseHelper.updateEvaluationRow(context, tableName, cv, id);

        refreshCursor();

        if (getView()!=null) {
            getView().hideProgress();
        }
        // Runs later through the undo manager. Errors thrown at that point are dropped, so a
        // failed delete leaves the row marked until clearSelected removes it.
        final Runnable onSwipeDeleteDismiss = new Runnable() {
            @Override
            public void run() {
                try {
                    deleteRow(tableName, id);
                } catch (Throwable throwable) {
                    // errors are ignored
                }
            }
        };

        // the row is removed for good unless it is restored within 3 seconds
        undoManager.postWithId(onSwipeDeleteDismiss, 3000, id);
    }


    public void resetSelection() {
        // Drops all pending deletes and deletes every marked row at once.
        clearSelected();
    }

    public void insertItem(String name) {
        // getIdByName gives the id of the row with this name, or 1 when no row has it; a name
        // that another row already has is rejected with a warning.
        if (dataSource.getIdByName(name) <= 1) {
            // DatabaseHelper adds the new row, then the cursor is re-queried so the row shows up
            // in its sorted place.
            DatabaseHelper.addUserItem(context, tableName, name);
            refreshCursor();
            dataSource.refresh();
        }
        else {
            if (getView() != null)
                getView().showWarning(context.getResources().getString(R.string.warning_message_error_addnewlov_exists));
        }
    }

    private int findPosition(int id) {
        boolean found = false;

        // Scans from the first row until the id is found and returns its cursor position, or -1 if
        // no row has that id. Example: for ids 5, 9, 12, id 9 gives 1.
        cursor.moveToFirst();

        int i = -1;
        do {
            if (cursor.getInt(cursor.getColumnIndex("_id")) == id) {
                i = cursor.getPosition();
            }
            found = i > -1;
        }
        while (cursor.moveToNext() & !found);

        return i;
    }

    private void clearSelected() {
        // Pending callbacks are removed first, so none of them runs after its row is deleted here.
        undoManager.clearAll();
        if (database != null) database.delete(tableName,
                "SELECTED = ?",
                new String[] {Integer.toString(1) });
        dataSource.refresh();
    }

    public void toggleEnabled(int position) {
        int id = 1;
        DatabaseHelper.LovItem item = getItem(position);
        if (item != null) id = item.id;

        ContentValues cv = new ContentValues();
        // Writes the opposite of the item's current enabled flag.
        cv.put("ENABLED", !item.enabled);

        if (DatabaseHelper.updateRecord(context, this.tableName, cv, id) > 0) {
            refreshCursor();
            dataSource.refresh();
        }

    }

    public void restoreItem(int position) {
        final int id = getItem(position).id;
        // The pending delete is cancelled and SELECTED is reset to 0. Even if the callback still
        // ran, the SELECTED check in deleteRow would leave the row in place.
        undoManager.cancelCallback(id);
        ContentValues cv = new ContentValues();
        cv.put("SELECTED", 0);
        DatabaseHelper.updateEvaluationRow(context, tableName, cv, id);
        refreshCursor();
        if (getView() != null)
            getView().notifyItemChanged(position); // set swipe overlay visibility gone
    }

    private void loadCursor() {
        state = 1;
        // Any earlier cursor and database are closed before new ones are opened, so a reload does
        // not leave them open.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }

        try {
            database = new DatabaseHelper(context).getReadableDatabase();
            // Rows come sorted by the language name column with LOCALIZED collation, so the order
            // follows the device locale.
            String querySQL =
                    "SELECT * FROM " + this.tableName + " " +
                            "ORDER BY " + this.orderColumn + " COLLATE LOCALIZED ASC;";

            cursor = database.rawQuery(querySQL, null);
        }
        catch (SQLiteException e){
            if (getView() != null) {
                getView().showWarning(context.getResources().getString(R.string.warning_message_database_unavailable));
            }

        }

        // The state becomes 2 even when the query failed. getCount then sees a null cursor and
        // reports no items.
        state = 2;
            if (getView()!=null) getView().onDataLoaded();


    }

    public void refreshCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        try {
            String querySQL =
                    "SELECT * FROM " + this.tableName + " " +
                            "ORDER BY " + this.orderColumn + " COLLATE LOCALIZED ASC;";

            // Reuses the database opened by loadCursor. If that database is null or the query
            // fails, cursor stays null and the list shows empty.
            this.cursor = database.rawQuery(querySQL, null);
        }
        catch (Throwable t) {
            cursor = null;
        }

        if (getView()!=null) getView().refreshList();
    }

    private void resolveTable() {
        String languageCode = LocaleHelper.getLanguageCode();

        // list type: 1 feelings, 2 thoughts, 3 current activities, 4 stimuli, anything else thoughts
        switch (this.listType) {
            case 1:
                this.tableName = "BCFEELINGS";
                dataSource = FeelingsStore.getInstance(context);
                // Languages other than SK and CZ fall back to the EN column.
                if (languageCode.equals("SK")) this.orderColumn = "FEELINGSK";
                else
                if (languageCode.equals("CZ")) this.orderColumn = "FEELINGCZ";
                else this.orderColumn = "FEELINGEN";
                break;

            case 2:
                this.tableName = "BCTHOUGHTS";
                // load thought strings
                dataSource = ThoughtList.getInstance(context);
                if (languageCode.equals("SK")) this.orderColumn = "THOUGHTSK";
                else
                if (languageCode.equals("CZ")) this.orderColumn = "THOUGHTCZ";
                else this.orderColumn = "THOUGHTEN";
                break;

            case 3:
                this.tableName = "BCCURRENTACTIVITIES";
                dataSource = ActivityRepository.getInstance(context);
                if (languageCode.equals("SK")) this.orderColumn = "CURRENTACTIVITYSK";
                else
                if (languageCode.equals("CZ")) this.orderColumn = "CURRENTACTIVITYCZ";
                else this.orderColumn = "CURRENTACTIVITYEN";
                break;

            case 4:
                this.tableName = "BCSTIMULI";
                dataSource = StimuliRepository.getInstance(context);
                if (languageCode.equals("SK")) this.orderColumn = "STIMULUSSK";
                else
                if (languageCode.equals("CZ")) this.orderColumn = "STIMULUSCZ";
                else this.orderColumn = "STIMULUSEN";
                break;

            default:
                this.tableName = "BCTHOUGHTS";
                // load thought strings
                dataSource = ThoughtList.getInstance(context);
                if (languageCode.equals("SK")) this.orderColumn = "THOUGHTSK";
                else
                if (languageCode.equals("CZ")) this.orderColumn = "THOUGHTCZ";
                else this.orderColumn = "THOUGHTEN";


        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Rows still marked are deleted now, before their pending delete would find the
        // database closed.
        clearSelected();

        if (this.cursor != null) this.cursor.close();
        if (this.database != null) this.database.close();
    }
}
