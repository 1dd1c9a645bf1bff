/*
 * Turns a set of filter choices into an SQL WHERE clause, its positional arguments and a localized
 * description with one line per criterion, all held in one process-wide instance. buildQuery first
 * serializes the DbFilter to an app-private file so loadFromFile can restore the last choices
 * later, then rebuilds the three query fields together. hasFilter and the getters read that
 * result. Callers reach the store through getInstance before any other call. clear drops the built
 * query but leaves the file, while deleteFilterFile removes the file but leaves the query.
 */
package sk.melverio.beconscious;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DbFilterStore {

    /**
     * Created on the first getInstance call and then kept for the life of the process; isCreated
     * reports whether that has happened.
     */
    private static DbFilterStore instance = null;

    /**
     * Application context, used for string resources, internal files, logging and the repository
     * lookups in buildQuery.
     */
    private Context context = null;

    /**
     * whereClause, whereArgs and description are written together by buildQuery and clear, so they
     * are either all null or all set; null means no active filter.
     */
    private String whereClause = null;
    private String[] whereArgs = null;
    private String description = null;

    private DbFilterStore(Context context) {
        // The application context is stored rather than the passed one, so the singleton holds no
        // reference to the caller's Activity.
        this.context = context.getApplicationContext();
        LocaleHelper.applyLocale(this.context);
    }

    /**
     * The Context passed after the first call is ignored; the instance keeps the application
     * context from the first call.
     */
    public static DbFilterStore getInstance(Context context) {
        if (DbFilterStore.instance == null) {
            DbFilterStore.instance = new DbFilterStore(context);
        }
        return DbFilterStore.instance;
    }

    /**
     * Overwrites "dbfilter.ser" in private storage with the serialized filter. IO failures are
     * only logged, so buildQuery goes on building the query even if saving fails.
     */
    private void saveToFile(DbFilter dbFilter) {
        if (dbFilter == null) {
            return;
        }
        try (FileOutputStream fileOutputStream = context.openFileOutput("dbfilter.ser", Context.MODE_PRIVATE);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(dbFilter);
        } catch (IOException e) {
            String detail = "Exception while saving DBFilter to file - io - " + e.toString();
            Logger.appendLog(context, detail);
        }
    }

    private void deleteSavedFile() {
        if (FileUtils.internalFileExists(context, "dbfilter.ser")) {
            FileUtils.deleteInternalFile(context, "dbfilter.ser");
        }
    }

    public static boolean isCreated() {
        return instance != null;
    }

    public void clear() {
        whereClause = null;
        whereArgs = null;
        description = null;
    }

    /**
     * Each active criterion appends " AND COLUMN = ?" and adds exactly one argument in the same
     * order, so placeholders and whereArgs match by position. A null filter returns early and
     * leaves the previous query in place.
     */
    public void buildQuery(DbFilter dbFilter) {
        if (dbFilter == null) {
            return;
        }
        // Saved before building, so the file holds the filter even when it yields no criteria.
        saveToFile(dbFilter);
        StringBuilder stringBuilder = new StringBuilder("");
        ArrayList<String> args = new ArrayList<>();
        StringBuilder description = new StringBuilder("");

        // A group counts only when enabled and at least one choice is set. If several choices are
        // set, the first in the if-else chain wins: observerNo and observerYes both true gives
        // OBSERVER = "0". The non-short-circuit & and | still give the plain logical result here.
        if (dbFilter.observerEnabled & (dbFilter.observerNo | dbFilter.observerYes)) {
            stringBuilder.append(" AND OBSERVER = ?");
            description.append(context.getString(R.string.dbfilter_card_observer_title) + ": ");
            if (dbFilter.observerNo) {
                args.add("0");
                description.append(context.getString(R.string.dbfilter_answer_no) + "\n");
            } else if (dbFilter.observerYes) {
                args.add("1");
                description.append(context.getString(R.string.dbfilter_answer_yes) + "\n");
            }
        }

        if (dbFilter.innerBodyEnabled & (dbFilter.innerBodyNo | dbFilter.innerBodyYes)) {
            stringBuilder.append(" AND FEELINNERBODY = ?");
            description.append(context.getString(R.string.dbfilter_card_innerbody_title) + ": ");
            if (dbFilter.innerBodyNo) {
                args.add("0");
                description.append(context.getString(R.string.dbfilter_answer_no) + "\n");
            } else if (dbFilter.innerBodyYes) {
                args.add("1");
                description.append(context.getString(R.string.dbfilter_answer_yes) + "\n");
            }
        }

        if (dbFilter.senseEnabled & (dbFilter.senseNo | dbFilter.senseYes)) {
            stringBuilder.append(" AND SENSEPERCEPTION = ?");
            description.append(context.getString(R.string.dbfilter_card_sense_title) + ": ");
            if (dbFilter.senseNo) {
                args.add("0");
                description.append(context.getString(R.string.dbfilter_answer_no) + "\n");
            } else if (dbFilter.senseYes) {
                args.add("1");
                description.append(context.getString(R.string.dbfilter_answer_yes) + "\n");
            }
        }

        // TIMELINE codes: last is "-1", now "0", future "1".
        if (dbFilter.timelineEnabled & (dbFilter.timelineLast | dbFilter.timelineNow | dbFilter.timelineFuture)) {
            stringBuilder.append(" AND TIMELINE = ?");
            description.append(context.getString(R.string.dbfilter_card_timeline_title) + ": ");
            if (dbFilter.timelineLast) {
                args.add("-1");
                description.append(context.getString(R.string.chart_answer_last) + "\n");
            } else if (dbFilter.timelineNow) {
                args.add("0");
                description.append(context.getString(R.string.chart_answer_now) + "\n");
            } else if (dbFilter.timelineFuture) {
                args.add("1");
                description.append(context.getString(R.string.chart_answer_future) + "\n");
            }
        }

        // ENERGYTYPE codes: negative is "-1", neutral "0", positive "1".
        if (dbFilter.energyEnabled & (dbFilter.energyNegative | dbFilter.energyNeutral | dbFilter.energyPositive)) {
            stringBuilder.append(" AND ENERGYTYPE = ?");
            description.append(context.getString(R.string.dbfilter_card_energy_title) + ": ");
            if (dbFilter.energyNegative) {
                args.add("-1");
                description.append(context.getString(R.string.chart_answer_negative) + "\n");
            } else if (dbFilter.energyNeutral) {
                args.add("0");
                description.append(context.getString(R.string.chart_answer_neutral) + "\n");
            } else if (dbFilter.energyPositive) {
                args.add("1");
                description.append(context.getString(R.string.chart_answer_positive) + "\n");
            }
        }

        // CENTER codes start at 1: moving "1", emotional "2", mental "3".
        if (dbFilter.centerEnabled & (dbFilter.centerMoving | dbFilter.centerEmotional | dbFilter.centerMental)) {
            stringBuilder.append(" AND CENTER = ?");
            description.append(context.getString(R.string.dbfilter_card_center_title) + ": ");
            if (dbFilter.centerMoving) {
                args.add("1");
                description.append(context.getString(R.string.chart_answer_moving) + "\n");
            } else if (dbFilter.centerEmotional) {
                args.add("2");
                description.append(context.getString(R.string.chart_answer_emotional) + "\n");
            } else if (dbFilter.centerMental) {
                args.add("3");
                description.append(context.getString(R.string.chart_answer_mental) + "\n");
            }
        }

        // Id-based criteria have no sub-choice; the enabled flag alone adds the condition. The id
        // is bound as a string, and the description shows the text that StimuliRepository returns
        // for it.
        if (dbFilter.stimulusEnabled) {
            stringBuilder.append(" AND STIMULUS = ?");
            args.add("" + dbFilter.stimulusId);
            StimuliRepository stimuliRepository = StimuliRepository.getInstance(context);
            description.append(context.getString(R.string.signallist_stimulus) + ": " + stimuliRepository.getTextById(dbFilter.stimulusId) + "\n");
        }

        if (dbFilter.thoughtEnabled) {
            stringBuilder.append(" AND THOUGHT = ?");
            args.add("" + dbFilter.thoughtId);
            ThoughtList thoughtList = ThoughtList.getInstance(context);
            description.append(context.getString(R.string.signallist_i_was_thinking_about) + ": " + thoughtList.getThought(dbFilter.thoughtId) + "\n");
        }

        if (dbFilter.feelingEnabled) {
            stringBuilder.append(" AND FEELING = ?");
            args.add("" + dbFilter.feelingId);
            FeelingsStore feelingStore = FeelingsStore.getInstance(context);
            description.append(context.getString(R.string.signallist_i_felt) + ": " + feelingStore.getFeelingName(dbFilter.feelingId) + "\n");
        }

        if (dbFilter.activityEnabled) {
            stringBuilder.append(" AND CURRENTACTIVITY = ?");
            args.add("" + dbFilter.activityId);
            ActivityRepository activityRepository = ActivityRepository.getInstance(context);
            description.append(context.getString(R.string.signallist_currentactivity) + ": " + activityRepository.getTextById(dbFilter.activityId) + "\n");
        }

        // The note is wrapped in % on both sides, so LIKE matches any row whose note contains it;
        // "tea" is bound as "%tea%". An empty note adds nothing even when enabled.
        if (dbFilter.noteEnabled) {
            if (!dbFilter.note.equals("")) {
                stringBuilder.append(" AND NOTE LIKE ?");
                args.add("%" + dbFilter.note + "%");
                description.append(context.getString(R.string.dbfilter_card_note_title) + ": " + dbFilter.note + "\n");
            }
        }

        // Keeps rows newer than a cutoff taken from the current time: 86400000 ms is 24 hours,
        // 604800000 is 7 days, 2592000000L is 30 days. The last one needs the L suffix because it
        // exceeds the int range. With now = 1000000000000, last24Hours binds "999913600000".
        if (dbFilter.timestampEnabled & (dbFilter.last24Hours | dbFilter.lastWeek | dbFilter.lastMonth)) {
            stringBuilder.append(" AND TIMESTAMP > ?");
            description.append(context.getString(R.string.dbfilter_card_timestamp_title) + ": ");
            long currentTimeMillis = DateUtils.currentTimeMillis();
            if (dbFilter.last24Hours) {
                args.add("" + (currentTimeMillis - 86400000));
                description.append(context.getString(R.string.dbfilter_card_timestamp_item_24h) + "\n");
            } else if (dbFilter.lastWeek) {
                args.add("" + (currentTimeMillis - 604800000));
                description.append(context.getString(R.string.dbfilter_card_timestamp_item_week) + "\n");
            } else if (dbFilter.lastMonth) {
                args.add("" + (currentTimeMillis - 2592000000L));
                description.append(context.getString(R.string.dbfilter_card_timestamp_item_month) + "\n");
            }
        }

        // MANUALLYADDED codes: generated is "0", manually added "1".
        if (dbFilter.manuallyAddedEnabled & (dbFilter.generated | dbFilter.manuallyAdded)) {
            stringBuilder.append(" AND MANUALLYADDED = ?");
            description.append(context.getString(R.string.dbfilter_card_manuallyadded_title) + ": ");
            if (dbFilter.generated) {
                args.add("0");
                description.append(context.getString(R.string.dbfilter_card_manuallyadded_item_generated) + "\n");
            } else if (dbFilter.manuallyAdded) {
                args.add("1");
                description.append(context.getString(R.string.dbfilter_card_manuallyadded_item_manually) + "\n");
            }
        }

        // With no criteria, all three fields go back to null, so hasFilter turns false. Otherwise
        // the leading " AND " (5 characters) is removed, so " AND OBSERVER = ? AND CENTER = ?"
        // becomes "OBSERVER = ? AND CENTER = ?". Every fragment starts with " AND ", so the check
        // at index 0 holds whenever the builder is non-empty.
        if (!stringBuilder.toString().equals("")) {
            if (stringBuilder.indexOf(" AND ") == 0) {
                stringBuilder.delete(0, 5);
            }
            //delete the trailing newline
            description.delete(description.lastIndexOf("\n"), description.length());
            this.whereClause = stringBuilder.toString();
            this.whereArgs = args.toArray(new String[]{});
            this.description = description.toString();
        } else {
            this.whereClause = null;
            this.whereArgs = null;
            this.description = null;
        }
    }

    public void deleteFilterFile() {
        deleteSavedFile();
    }

    public String getDescription() {
        return description;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }

    /**
     * Returns null when the file is missing or can't be read or deserialized; openFileInput
     * reports a missing file as FileNotFoundException, which is caught and logged as an
     * IOException.
     */
    public DbFilter loadFromFile() {
        DbFilter result = null;
        try (FileInputStream fileInputStream = context.openFileInput("dbfilter.ser");
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            result = (DbFilter) objectInputStream.readObject();
        } catch (IOException e) {
            String detail = "Exception while loading DBFilter from file - io - " + e.toString();
            Logger.appendLog(context, detail);
        } catch (ClassNotFoundException e) {
            String detail = "Exception while loading DBFilter from file - class not found - " + e.toString();
            Logger.appendLog(context, detail);
        }
        return result;
    }

    /**
     * True only after a buildQuery call that produced at least one criterion and no later clear.
     */
    public boolean hasFilter() {
        return whereClause != null;
    }

    /**
     * Reapplies the locale to the stored application context, as the constructor does once at
     * creation.
     */
    public void initContext() {
        LocaleHelper.applyLocale(context);
    }

    /**
     * Serializable holder of every filter choice. Most groups pair an Enabled flag, which gates
     * the group, with choice flags or an id that give the bound value. Fields are package-private
     * and read directly by buildQuery.
     */
    public static class DbFilter implements Serializable {

        boolean stimulusEnabled;
        boolean thoughtEnabled;
        boolean feelingEnabled;
        boolean activityEnabled;
        boolean timestampEnabled;
        boolean observerEnabled;
        boolean observerNo;
        boolean observerYes;
        boolean innerBodyEnabled;
        boolean innerBodyNo;
        boolean innerBodyYes;
        boolean senseEnabled;
        boolean senseNo;
        boolean senseYes;
        boolean timelineEnabled;
        boolean timelineLast;
        boolean timelineNow;
        boolean timelineFuture;
        boolean energyEnabled;
        boolean energyNegative;
        boolean energyNeutral;
        boolean energyPositive;
        boolean centerEnabled;
        boolean centerMoving;
        boolean centerEmotional;
        boolean centerMental;
        boolean manuallyAddedEnabled;
        boolean generated;
        boolean manuallyAdded;
        boolean noteEnabled;
        int stimulusId;
        int thoughtId;
        int feelingId;
        int activityId;
        boolean last24Hours;
        boolean lastWeek;
        boolean lastMonth;
        String note;

        /**
         * The parameters are in a different order from the fields and most are boolean, so a
         * swapped argument still compiles; match them by name when calling.
         */
        public DbFilter(boolean observerNo, boolean observerYes, boolean innerBodyNo, boolean innerBodyYes, boolean senseNo, boolean senseYes, boolean timelineLast, boolean timelineNow, boolean timelineFuture, boolean energyNegative, boolean energyNeutral, boolean energyPositive, boolean centerMoving, boolean centerEmotional, boolean centerMental, boolean last24Hours, boolean lastWeek, boolean lastMonth, boolean observerEnabled, boolean innerBodyEnabled, boolean senseEnabled, boolean timelineEnabled, boolean energyEnabled, boolean centerEnabled, boolean thoughtEnabled, boolean feelingEnabled, boolean activityEnabled, boolean noteEnabled, boolean timestampEnabled, int thoughtId, int feelingId, int activityId, String note, boolean generated, boolean manuallyAdded, boolean manuallyAddedEnabled, boolean stimulusEnabled, int stimulusId) {
            this.observerNo = observerNo;
            this.observerYes = observerYes;
            this.innerBodyNo = innerBodyNo;
            this.innerBodyYes = innerBodyYes;
            this.senseNo = senseNo;
            this.senseYes = senseYes;
            this.timelineLast = timelineLast;
            this.timelineNow = timelineNow;
            this.timelineFuture = timelineFuture;
            this.energyNegative = energyNegative;
            this.energyNeutral = energyNeutral;
            this.energyPositive = energyPositive;
            this.centerMoving = centerMoving;
            this.centerEmotional = centerEmotional;
            this.centerMental = centerMental;
            this.last24Hours = last24Hours;
            this.lastWeek = lastWeek;
            this.lastMonth = lastMonth;
            this.observerEnabled = observerEnabled;
            this.innerBodyEnabled = innerBodyEnabled;
            this.senseEnabled = senseEnabled;
            this.timelineEnabled = timelineEnabled;
            this.energyEnabled = energyEnabled;
            this.centerEnabled = centerEnabled;
            this.thoughtEnabled = thoughtEnabled;
            this.feelingEnabled = feelingEnabled;
            this.activityEnabled = activityEnabled;
            this.noteEnabled = noteEnabled;
            this.timestampEnabled = timestampEnabled;
            this.thoughtId = thoughtId;
            this.feelingId = feelingId;
            this.activityId = activityId;
            this.note = note;
            this.generated = generated;
            this.manuallyAdded = manuallyAdded;
            this.manuallyAddedEnabled = manuallyAddedEnabled;
            this.stimulusEnabled = stimulusEnabled;
            this.stimulusId = stimulusId;
        }

    }


}
