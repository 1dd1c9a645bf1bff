/*
 * Shows the notes attached to records that match a pattern's stimulus, thought and feeling as
 * formatted HTML text. onStart binds the text view and starts NoteLoadTask. The task looks up the
 * pattern on the UI thread, builds an HTML string from the matching rows in the background, and in
 * onPostExecute parses it with Html.fromHtml into the text view. Notes appear in the order the
 * query returns them, since no ordering is passed.
 */
package sk.melverio.beconscious;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class PatternDetailNoteFragment extends Fragment {

    /**
     * Read in NoteLoadTask.onPreExecute, so it must be set before onStart.
     */
    private int patternId = 0;
    View rootView;
    TextView noteText;

    /**
     * noteText stays unset when there is no view yet; onPostExecute swallows the resulting
     * exception.
     */
    private void bindViews() {
        rootView = getView();
        if (rootView != null) {
            noteText = rootView.findViewById(R.id.tvPatternDetailNoteNotes1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.bindViews();
        this.loadNotes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pattern_detail_note, parent, false);
    }

    public void setPatternId(int patternId) {
        this.patternId = patternId;
    }

    /**
     * Each call starts a new task, so every onStart reloads the notes.
     */
    protected void loadNotes() {
        new NoteLoadTask().execute();
    }

    /**
     * Asynchronous task to load notes
     */
    private class NoteLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * pattern is set on the UI thread in onPreExecute; notes is filled in the background and
         * read in onPostExecute.
         */
        DatabaseHelper.Pattern pattern;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        /**
         * Stays empty when no row has a note, which leaves the text view blank.
         */
        StringBuilder notes = new StringBuilder();

        @Override
        protected Void doInBackground(Void... params) {
            // A pattern that no longer exists has no notes.
            if (pattern == null) return null;
            try {
                db = new DatabaseHelper(getContext()).getReadableDatabase();
                // The selection binds the pattern's triple as strings, in stimulus, thought,
                // feeling order.
                cursor = db.query(DatabaseHelper.getEvaluationTable(),
                        new String[]{"TIMESTAMP", "MANUALLYADDED", "NOTE", "STIMULUS", "THOUGHT", "FEELING"},
                        "STIMULUS = ? AND THOUGHT = ? AND FEELING = ?",
                        new String[]{Integer.toString(this.pattern.stimulus), Integer.toString(this.pattern.thought), Integer.toString(this.pattern.feeling)},
                        null, null, null);
                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {
                        String note = cursor.getString(cursor.getColumnIndex("NOTE"));
                        // Rows with an empty note are skipped entirely, so they get no date line
                        // either.
                        if (!note.equals("")) {
                            // Each entry is a bold date and time with its spaces made non-breaking
                            // so it stays on one line, an optional manually added marker, then the
                            // note in italics on its own indented line.
                            notes.append("<br><b>");
                            notes.append(DateUtils.formatDateTime(cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))).replace(" ", "&nbsp;"));
                            notes.append("</b>");
                            if (cursor.getInt(cursor.getColumnIndex("MANUALLYADDED")) == 1) {
                                notes.append("&nbsp;&nbsp;&nbsp;");
                                notes.append(getActivity().getString(R.string.signallist_manually_added));
                            }
                            notes.append("<br>");
                            notes.append("&nbsp;&nbsp;&nbsp;<i>");
                            // Escaping keeps characters in the user's note, such as < or &, from
                            // being parsed as markup by Html.fromHtml.
                            notes.append(TextUtils.htmlEncode(note));
                            notes.append("</i>");
                            notes.append("<br>");
                        }
                    }
                }
            } catch (SQLiteException ex) {
            }
            // Closed outside the try block, so they are released even after an SQLiteException.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // A null pattern makes doInBackground return at once, leaving notes empty.
            pattern = DatabaseHelper.getPattern(getActivity(), patternId);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Any exception here is ignored, and the text keeps its previous value.
                noteText.setText(Html.fromHtml(notes.toString()));
            } catch (Exception x) {
            }
        }
    }
}
