/*
 * Creates, upgrades and queries the app's SQLite database of seven tables. Four of them are lists
 * with English, Slovak and Czech text, seeded with default entries. Two tables, ET and GIG, share
 * one row layout. Their FEELING, THOUGHT, CURRENTACTIVITY and STIMULUS columns hold _id values
 * from those lists, and the patterns table keys each row on a stimulus, thought and feeling
 * triple. Static helpers build a new DatabaseHelper per call, run one query or write, and close it
 * again; readers turn cursor rows into the nested Evaluation and Pattern holders. Helpers that
 * open the database catch its errors, logging some of them, and value-returning ones fall back to
 * 0, -1, null, false or 999999999.
 */
package sk.melverio.beconscious;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * SQLiteOpenHelper calls onCreate when the database file does not exist yet and onUpgrade when the
 * stored version is below DB_VERSION. Both hand off to migrate, so a fresh install and an upgrade
 * walk the same ordered steps and end with the same schema.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * Database file name given to SQLiteOpenHelper; a different name would open a separate, newly
   * created database.
   */
  private static final String DB_NAME = "beconsciousdb";
  /**
   * ET and GIG hold evaluation rows with identical columns. The list table names are public
   * because callers pass them back into addUserItem, updateRecord and getLovUsage, which pick
   * their branch with equals on these exact strings.
   */
  public static final String TABLE_ET = "BCET";
  public static final String TABLE_GIG = "BCGIG";
  public static final String TABLE_FEELINGS = "BCFEELINGS";
  public static final String TABLE_THOUGHTS = "BCTHOUGHTS";
  public static final String TABLE_CURRENTACTIVITIES = "BCCURRENTACTIVITIES";
  public static final String TABLE_STIMULI = "BCSTIMULI";
  public static final String TABLE_PATTERNS = "BCPATTERNS";
  /**
   * Each step in migrate runs only while the stored version is below its step number and below
   * this value. Raising it without adding a matching step only changes the version number stored
   * in the file.
   */
  public static final int DB_VERSION = 3;

  /**
   * Kept only so onCreate and onUpgrade can write to the Logger.
   */
  private Context context;

  /**
   * Each static helper below builds its own instance with the caller's context, so every call
   * opens and closes the database on its own.
   */
  DatabaseHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    Logger.appendLog(context, "SQLite database and tables were created");
    // Passing 0 as the old version makes migrate run all three steps, so a new file gets the full
    // latest schema in one pass.
    migrate(sqLiteDatabase, 0, DB_VERSION);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger.appendLog(context, "SQLite database was upgraded to version " + newVersion);
    // For example, a stored version of 1 moving to 3 skips step one and runs the stimuli and
    // patterns steps; a stored version of 2 runs only the patterns step.
    migrate(db, oldVersion, newVersion);
  }

  /**
   * Steps are cumulative and ordered by version: step one builds the base tables, step two adds
   * stimuli, step three adds patterns. Each later step assumes the tables of the earlier ones
   * already exist.
   */
  private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Runs only for a brand-new database, because oldVersion is 0 only when called from onCreate.
    if (oldVersion < DB_VERSION && oldVersion < 1) {
      // initial schema:
      createEvaluationTable(db);
      createGigTable(db);
      createFeelingsTable(db);
      createThoughtsTable(db);
      createCurrentActivityTable(db);
    }
    // Runs for a new database and for one stored at version 1.
    if (oldVersion < DB_VERSION && oldVersion < 2) {
      // stimuli:
      createStimuliTable(db);
      // A new database (oldVersion 0) got STIMULUS and MANUALLYADDED from the CREATE TABLE
      // statements in step one. Running these ALTER TABLE statements again would fail on a
      // duplicate column, so they are limited to an existing version 1 file.
      if (oldVersion == 1) {
        // these columns were added in db version 2, so add them to an existing db with version 1
        db.execSQL("ALTER TABLE " + TABLE_ET + " ADD COLUMN STIMULUS INTEGER;");
        db.execSQL("ALTER TABLE " + TABLE_GIG + " ADD COLUMN STIMULUS INTEGER;");
        // ALTER TABLE leaves the new column NULL in old rows. Setting it to 1 points them at the
        // first stimulus, the "---" entry that the table created just above gives _id 1.
        setStimulusDefault(db, TABLE_ET);
        setStimulusDefault(db, TABLE_GIG);
        db.execSQL("ALTER TABLE " + TABLE_ET + " ADD COLUMN MANUALLYADDED NUMERIC;");
        db.execSQL("ALTER TABLE " + TABLE_GIG + " ADD COLUMN MANUALLYADDED NUMERIC;");
        // Old rows get 0 so the readers' "== 1" test and countManualPatterns treat them as not
        // added by hand rather than reading NULL.
        clearManuallyAdded(db, TABLE_ET);
        clearManuallyAdded(db, TABLE_GIG);
      }
    }
    // Runs for new databases and for versions 1 and 2; the patterns table starts empty.
    if (oldVersion < DB_VERSION && oldVersion < 3) {
      // patterns:
      createPatternsTable(db);
    }
  }

  /**
   * Static so populateRandomData can rebuild the table after dropping it. Its column list must
   * stay in step with createGigTable, readEvaluation and insertEvaluation, which all address the
   * columns by name.
   */
  private static void createEvaluationTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE_ET + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP INTEGER, EVALUATED NUMERIC, SELECTED " +
      "NUMERIC, OBSERVER INTEGER, FEELINNERBODY INTEGER, SENSEPERCEPTION INTEGER, TIMELINE INTEGER, ENERGYTYPE INTEGER, CENTER INTEGER, " +
      "FEELING INTEGER, THOUGHT INTEGER, CURRENTACTIVITY INTEGER, NOTE TEXT, STIMULUS INTEGER, MANUALLYADDED NUMERIC);");
  }

  /**
   * A null where clause makes the update hit every row. It must run after the ALTER TABLE that
   * adds the column, or the update fails on an unknown column.
   */
  private void setStimulusDefault(SQLiteDatabase db, String table){
    // set STIMULUS to 1 in all existing rows
    ContentValues values = new ContentValues();
    values.put("STIMULUS", 1);
    db.update(table, values, null, null);
  }

  /**
   * Like setStimulusDefault, this writes to every row of the table. It must follow the ALTER TABLE
   * that adds MANUALLYADDED.
   */
  private void clearManuallyAdded(SQLiteDatabase db, String table) {
    ContentValues values = new ContentValues();
    values.put("MANUALLYADDED", 0);
    db.update(table, values, null, null);
  }

  /**
   * Same columns as the ET table, so readGig and insertGig can mirror the evaluation reader and
   * writer.
   */
  private static void createGigTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE_GIG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP INTEGER, EVALUATED NUMERIC, SELECTED " +
      "NUMERIC, OBSERVER INTEGER, FEELINNERBODY INTEGER, SENSEPERCEPTION INTEGER, TIMELINE INTEGER, ENERGYTYPE INTEGER, CENTER INTEGER, " +
      "FEELING INTEGER, THOUGHT INTEGER, CURRENTACTIVITY INTEGER, NOTE TEXT, STIMULUS INTEGER, MANUALLYADDED NUMERIC);");
  }

  /**
   * On a fresh table AUTOINCREMENT hands out _id values from 1 in insert order, so the order of
   * these calls fixes the ids that ET, GIG and pattern rows refer to. Reordering or inserting an
   * entry shifts every later id.
   */
  private static void createFeelingsTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE_FEELINGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ENABLED NUMERIC, SELECTED NUMERIC, " +
      "FEELINGEN TEXT, FEELINGSK TEXT, FEELINGCZ TEXT);");
    // Inserted first so the placeholder entry gets _id 1. populateRandomData raises a random 0 to
    // 1, which lands on this row.
    insertFeeling(db, true, false, "---", "---", "---");
    insertFeeling(db, true, false, "none", "nič", "nic");
    insertFeeling(db, true, false, "guilt", "vinu", "vinu");
    insertFeeling(db, true, false, "sadness", "smútok", "smutek");
    insertFeeling(db, true, false, "grief", "žiaľ", "žal");
    insertFeeling(db, true, false, "self-pity", "sebaľútosť", "sebelítost");
    insertFeeling(db, true, false, "fear", "strach", "strach");
    insertFeeling(db, true, false, "troubled", "starosti", "starosti");
    insertFeeling(db, true, false, "anger", "hnev", "hněv");
    insertFeeling(db, true, false, "hatred", "nenávisť", "nenávist");
    insertFeeling(db, true, false, "jealousy", "žiarlivosť", "žárlivost");
    insertFeeling(db, true, false, "pride", "pýchu", "pýchu");
    insertFeeling(db, true, false, "love", "lásku", "lásku");
    insertFeeling(db, true, false, "joy", "radosť", "radost");
    insertFeeling(db, true, false, "enthusiasm", "nadšenie", "nadšení");
    insertFeeling(db, true, false, "shame", "hanbu", "hanbu");
    insertFeeling(db, true, false, "disgust", "odpor", "odpor");
    insertFeeling(db, true, false, "lack of freedom", "nedostatok slobody", "nedostatek svobody");
    insertFeeling(db, true, false, "injustice", "nespravodlivosť", "nespravedlnost");
    insertFeeling(db, true, false, "lack of recognition", "nedostatok uznania", "nedostatek uznáni");
    insertFeeling(db, true, false, "frustration", "frustráciu", "frustraci");
    insertFeeling(db, true, false, "comfort", "pohodu", "pohodu");
    insertFeeling(db, true, false, "stress", "stres", "stres");
    insertFeeling(db, true, false, "inner tension", "vnútorné napätie", "vnitřní napětí");
    insertFeeling(db, true, false, "pity", "ľútosť", "lítost");
    insertFeeling(db, true, false, "compassion", "súcit", "soucit");
    insertFeeling(db, true, false, "happiness", "šťastie", "štěstí");
  }

  /**
   * ContentValues stores the booleans as 1 or 0 in SQLite, which is why the readers compare these
   * columns with 1. Each argument goes to one language column.
   */
  private static void insertFeeling(SQLiteDatabase db, boolean enabled, boolean selected, String en, String sk, String cz ){
    ContentValues values = new ContentValues();
    values.put("ENABLED", enabled);
    values.put("SELECTED", selected);
    values.put("FEELINGEN", en);
    values.put("FEELINGSK", sk);
    values.put("FEELINGCZ", cz);
    db.insert(TABLE_FEELINGS, null, values);
  }


  /**
   * Seeded the same way as feelings: "---" first with _id 1, then one row per entry in call order.
   */
  private static void createThoughtsTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE_THOUGHTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ENABLED NUMERIC, SELECTED NUMERIC, " +
      "THOUGHTEN TEXT, THOUGHTSK TEXT, THOUGHTCZ TEXT);");
    insertThought(db, true, false, "---", "---", "---");
    insertThought(db, true, false, "nothing", "nič", "nic");
    insertThought(db, true, false, "work", "prácu", "práci");
    insertThought(db, true, false, "school", "školu", "školu");
    insertThought(db, true, false, "partner", "partnera/partnerku", "partnera/partnerku");
    insertThought(db, true, false, "kids", "deti", "děti");
    insertThought(db, true, false, "parents", "rodičov", "rodiče");
    insertThought(db, true, false, "sport", "šport", "sport");
    insertThought(db, true, false, "fun", "zábavu", "zábavu");
    insertThought(db, true, false, "sex", "sex", "sex");
    insertThought(db, true, false, "hobbies", "koníčky", "koníčky");
    insertThought(db, true, false, "a house/household", "dom/domácnosť", "dům/domáctnost");
    insertThought(db, true, false, "my boss", "šéfa", "šéfa");
    insertThought(db, true, false, "food", "jedlo", "jídlo");
    insertThought(db, true, false, "alcohol", "alkohol", "alkohol");
    insertThought(db, true, false, "cigarettes", "cigarety", "cigarety");
    insertThought(db, true, false, "money", "peniaze", "peníze");
    insertThought(db, true, false, "property", "majetok", "majetek");
    insertThought(db, true, false, "illness", "chorobu", "nemoc");
    insertThought(db, true, false, "death", "smrť", "smrt");
    insertThought(db, true, false, "the meaning of life", "zmysel života", "smysl života");
    insertThought(db, true, false, "God/religion", "Boha/náboženstvo", "Boha/náboženství");
    insertThought(db, true, false, "criticism/judgment", "kritiku/posudzovanie", "kritiku/posuzování");
    insertThought(db, true, false, "fantasies/ideas", "fantázie/predstavy", "fantazie/představy");
    insertThought(db, true, false, "current activity", "momentálnu činnosť", "momntální činnost");
    insertThought(db, true, false, "obligations", "povinnosti", "povinnosti");
    insertThought(db, true, false, "the neighbors", "susedov", "sousedy");
    insertThought(db, true, false, "myself", "seba", "sebe");
  }

  /**
   * Writes one thought row with a text per language; used both for seeding and by addUserItem.
   */
  private static void insertThought(SQLiteDatabase db, boolean enabled, boolean selected, String en, String sk, String cz ){
    ContentValues values = new ContentValues();
    values.put("ENABLED", enabled);
    values.put("SELECTED", selected);
    values.put("THOUGHTEN", en);
    values.put("THOUGHTSK", sk);
    values.put("THOUGHTCZ", cz);
    db.insert(TABLE_THOUGHTS, null, values);
  }


  /**
   * Seeded in call order with the "---" entry first, so ids run from 1 upward as listed.
   */
  private static void createCurrentActivityTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE_CURRENTACTIVITIES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ENABLED NUMERIC, SELECTED NUMERIC, " +
      "CURRENTACTIVITYEN TEXT, CURRENTACTIVITYSK TEXT, CURRENTACTIVITYCZ TEXT);");
    insertCurrentActivity(db, true, false, "---", "---", "---");
    insertCurrentActivity(db, true, false, "work in job", "práca v zamestnaní", "práce v zaměstnání");
    insertCurrentActivity(db, true, false, "housework", "domáce práce", "domácí práce");
    insertCurrentActivity(db, true, false, "sport", "šport", "sport");
    insertCurrentActivity(db, true, false, "relaxation", "odpočinok", "odpočinek");
    insertCurrentActivity(db, true, false, "reading a book", "čítanie knihy", "čtení knihy");
    insertCurrentActivity(db, true, false, "watching TV", "pozeranie televízora", "koukání televize");
    insertCurrentActivity(db, true, false, "listening to the radio", "počúvanie rozhlasu", "poslouchání rozhlasu");
    insertCurrentActivity(db, true, false, "smoking", "fajčenie", "kouření");
    insertCurrentActivity(db, true, false, "drinking coffee", "pitie kávy", "pití kávy");
    insertCurrentActivity(db, true, false, "meeting with friends", "posedenie s priateľmi", "posezení s přáteli");
    insertCurrentActivity(db, true, false, "driving", "šoférovanie", "řízení auta");
    insertCurrentActivity(db, true, false, "walking", "chôdza", "chůze");
    insertCurrentActivity(db, true, false, "shopping", "nakupovanie", "nakupování");
    insertCurrentActivity(db, true, false, "learning", "učenie sa", "učení se");
    insertCurrentActivity(db, true, false, "studying at school", "štúdium v škole", "studium ve škole");
    insertCurrentActivity(db, true, false, "cooking", "varenie", "vaření");
    insertCurrentActivity(db, true, false, "eating", "konzumácia potravy", "konzumace potravy");
    insertCurrentActivity(db, true, false, "sitting in a café", "posedenie v kaviarni", "posezení v kavárne");
    insertCurrentActivity(db, true, false, "walking a dog", "venčenie psa", "venčení psa");
  }

  /**
   * Writes one current-activity row; addUserItem passes the same text for all three languages.
   */
  private static void insertCurrentActivity(SQLiteDatabase db, boolean enabled, boolean selected, String en, String sk, String cz ){
    ContentValues values = new ContentValues();
    values.put("ENABLED", enabled);
    values.put("SELECTED", selected);
    values.put("CURRENTACTIVITYEN", en);
    values.put("CURRENTACTIVITYSK", sk);
    values.put("CURRENTACTIVITYCZ", cz);
    db.insert(TABLE_CURRENTACTIVITIES, null, values);
  }


  /**
   * Created during migration step two. On an upgrade from version 1, setStimulusDefault relies on
   * the "---" row inserted first here having _id 1.
   */
  private static void createStimuliTable(SQLiteDatabase db){
    db.execSQL("CREATE TABLE " + TABLE_STIMULI + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ENABLED NUMERIC, SELECTED NUMERIC, " +
      "STIMULUSEN TEXT, STIMULUSSK TEXT, STIMULUSCZ TEXT);");
    insertStimulus(db, true, false, "---", "---", "---");
    insertStimulus(db, true, false, "extrasensory perception", "vnem mimozmyslový", "vjem mimosmyslový");
    insertStimulus(db, true, false, "visual sensation", "vnem zrakový", "vjem zrakový");
    insertStimulus(db, true, false, "auditory sensation", "vnem sluchový", "vjem sluchový");
    insertStimulus(db, true, false, "olfactory sensation", "vnem čuchový", "vjem čichový");
    insertStimulus(db, true, false, "taste sensation", "vnem chuťový", "vjem chuťový");
    insertStimulus(db, true, false, "tactile sensation", "vnem hmatový", "vjem hmatový");

    insertStimulus(db, true, false, "the look at a child", "pohľad na dieťa", "pohled na dítě");
    insertStimulus(db, true, false, "the look at a person", "pohľad na človeka", "pohled na člověka");
    insertStimulus(db, true, false, "the look at a woman", "pohľad na ženu", "pohled na ženu");
    insertStimulus(db, true, false, "the look at a man", "pohľad na muža", "pohled na muže");
    insertStimulus(db, true, false, "the look at an old person", "pohľad na starého človeka", "pohled na starého člověka");
    insertStimulus(db, true, false, "the look at a food", "pohľad na jedlo", "pohled na jídlo");
    insertStimulus(db, true, false, "the look at sweetmeats", "pohľad na sladkosti", "pohled na sladkosti");
    insertStimulus(db, true, false, "the look at an alcohol", "pohľad na alkohol", "pohled na alkohol");

    insertStimulus(db, true, false, "harmonic music", "hudba harmonická", "hudba harmonická");
    insertStimulus(db, true, false, "aggressive music", "hudba agresívna", "hudba agresivní");
    insertStimulus(db, true, false, "coffee aroma", "vôňa kávy", "vůně kávy");
    insertStimulus(db, true, false, "perfume scent", "vôňa parfému", "vůně parfému");
    insertStimulus(db, true, false, "unpleasant smell", "nepríjemný zápach", "nepříjemný zápach");

    insertStimulus(db, true, false, "touch a cold object", "dotyk studeného", "dotyk studeného");
    insertStimulus(db, true, false, "touch a warm object", "dotyk horúceho", "dotyk horkého");

    insertStimulus(db, true, false, "sweet taste", "chuť sladká", "chuť sladká");
    insertStimulus(db, true, false, "salty taste", "chuť slaná", "chuť slaná");
    insertStimulus(db, true, false, "sour taste", "chuť kyslá", "chuť kyselá");
    insertStimulus(db, true, false, "bitter taste", "chuť horká", "chuť hořká");

    insertStimulus(db, true, false, "phone - ringing", "mobil - zvonenie", "mobil - vyzvánění");
    insertStimulus(db, true, false, "phone - notification", "mobil - upozornenie", "mobil - upozornení");
  }

  /**
   * Writes one stimulus row with ENABLED and SELECTED stored as 1 or 0.
   */
  private static void insertStimulus(SQLiteDatabase db, boolean enabled, boolean selected, String en, String sk, String cz ){
    ContentValues values = new ContentValues();
    values.put("ENABLED", enabled);
    values.put("SELECTED", selected);
    values.put("STIMULUSEN", en);
    values.put("STIMULUSSK", sk);
    values.put("STIMULUSCZ", cz);
    db.insert(TABLE_STIMULI, null, values);
  }


  /**
   * Not seeded. STIMULUS, THOUGHT and FEELING hold list _id values, and the pattern lookups below
   * match all three together.
   */
  private static void createPatternsTable(SQLiteDatabase db){
    db.execSQL("CREATE TABLE " + TABLE_PATTERNS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, SELECTED NUMERIC, ENABLED NUMERIC, " +
      "NAME TEXT, STIMULUS INTEGER, THOUGHT INTEGER, FEELING INTEGER, RECOMMENDATION TEXT);");
  }



  /**
   * Holds one list row as read from a list table, with one text value in place of the three
   * language columns.
   */
  public static class LovItem{

    int id;
    boolean selected;
    boolean enabled;
    String text;

    public LovItem(int id, boolean selected, boolean enabled, String text){
      this.id = id;
      this.selected = selected;
      this.enabled = enabled;
      this.text = text;
    }
  }


  /**
   * Holds one ET or GIG row; readEvaluation and readGig fill the fields from the columns of the
   * same names. The int fields for feeling, thought, current activity and stimulus are list _id
   * values.
   */
  public static class Evaluation{

    int id;
    long timestamp;
    boolean evaluated;
    boolean selected;
    int observer;
    int feelInnerBody;
    int sensePerception;
    int timeline;
    int energyType;
    int center;
    int feeling;
    int thought;
    int currentActivity;
    String note;
    int stimulus;
    boolean manuallyAdded;

    public Evaluation(int id, long timestamp, boolean evaluated, boolean selected, int observer, int feelInnerBody, int sensePerception,
                      int timeline, int energyType, int center, int feeling, int thought, int currentActivity, String note, int stimulus,
                      boolean manuallyAdded){
      this.id = id;
      this.timestamp = timestamp;
      this.evaluated = evaluated;
      this.selected = selected;
      this.observer = observer;
      this.feelInnerBody = feelInnerBody;
      this.sensePerception = sensePerception;
      this.timeline = timeline;
      this.energyType = energyType;
      this.center = center;
      this.feeling = feeling;
      this.thought = thought;
      this.currentActivity = currentActivity;
      this.note = note;
      this.stimulus = stimulus;
      this.manuallyAdded = manuallyAdded;
    }
  }


  /**
   * Holds one patterns row; stimulus, thought and feeling are list _id values, and recommendation
   * may be null or empty in the table.
   */
  public static class Pattern{

    int id;
    boolean selected;
    String name;
    int stimulus;
    int thought;
    int feeling;
    String recommendation;

    public Pattern(int id, boolean selected, boolean enabled, String name, int stimulus, int thought, int feeling, String recommendation){
      this.id = id;
      this.selected = selected;
      this.name = name;
      this.stimulus = stimulus;
      this.feeling = feeling;
      this.thought = thought;
      this.recommendation = recommendation;
    }
  }


  /**
   * Replaces the whole ET table (dataTable exactly "et") or otherwise the GIG table with rows of
   * random answers, one per timestamp from buildTimestamps. The list tables are left unchanged;
   * their row counts bound the random ids.
   */
  public static void populateRandomData(Context context, int rows, String dataTable) {
    ArrayList<Long> timestamps = buildTimestamps(rows);
    SQLiteDatabase db = null;
    try {
      db = new DatabaseHelper(context).getReadableDatabase();
      if (dataTable.equals("et")) {
        // Dropping and recreating erases every existing row in the chosen table and restarts its
        // _id sequence.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ET);
        createEvaluationTable(db);
      } else {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GIG);
        createGigTable(db);
      }
      for (int i = 0; i < rows; i++) {
        // Math.random()*2 lies in [0,2), so rounding gives 0 for [0,0.5), 1 for [0.5,1.5) and 2
        // for [1.5,2). Mapping 2 to -99 yields 0, 1 or -99, with 1 twice as likely as either of
        // the others.
        int observer = (int)Math.round(Math.random() * 2);
        if (observer == 2) observer = -99;
        int feelInnerBody = (int)Math.round(Math.random() * 2);
        if (feelInnerBody == 2) feelInnerBody = -99;
        int sensePerception = (int)Math.round(Math.random() * 2);
        if (sensePerception == 2) sensePerception = -99;
        // Math.random()*3 rounds to 0..3; subtracting 1 gives -1..2, and 2 becomes -99. The result
        // is -1, 0, 1 or -99.
        int timeline = (int)(Math.round(Math.random() * 3) - 1);
        if (timeline == 2) timeline = -99;
        int energyType = (int)(Math.round(Math.random() * 3) - 1);
        if (energyType == 2) energyType = -99;
        // Rounds to 0..4, and 4 becomes -99, so values are 0 to 3 or -99.
        int center = (int)Math.round(Math.random() * 4);
        if (center == 4) center = -99;
        // With the 27 seeded feelings, Math.random()*27 rounds to 0..27. Raising 0 to 1 keeps
        // every value a valid _id from 1 to 27. The count is read again on each pass, so
        // user-added entries are included.
        int feeling = (int)Math.round(Math.random() * DatabaseUtils.queryNumEntries(db, TABLE_FEELINGS));
        if (feeling == 0) feeling = 1;
        int thought = (int)Math.round(Math.random() * DatabaseUtils.queryNumEntries(db, TABLE_THOUGHTS));
        if (thought == 0) thought = 1;
        int currentActivity = (int)Math.round(Math.random() * DatabaseUtils.queryNumEntries(db, TABLE_CURRENTACTIVITIES));
        if (currentActivity == 0) currentActivity = 1;
        int stimulus = (int)Math.round(Math.random() * DatabaseUtils.queryNumEntries(db, TABLE_STIMULI));
        if (stimulus == 0) stimulus = 1;
        // Marks rows 0, 10, 20 and so on as added by hand, which countManualPatterns can then
        // find.
        boolean manuallyAdded = i % 10 == 0;

        // every 8th and 29th row gets a fixed combination:
        if (i % 8 == 0) {
          feeling = 7;
          stimulus = 12;
          thought = 20;
          timeline = 1;
          energyType = -1;
        }
        // Checked after the i % 8 block, so rows divisible by both 8 and 29, such as row 0 and row
        // 232, end up with this second combination.
        if (i % 29 == 0) {
          feeling = 11;
          stimulus = 19;
          thought = 5;
          timeline = -1;
          energyType = -1;
        }

        // The string test matches the drop above, so rows always go into the table that was just
        // recreated.
        if (dataTable.equals("et")) {
          // ET rows always get center -99, while the random and fixed timeline and energyType
          // values are kept.
          insertEvaluation(db, timestamps.get(i), true, false, observer, feelInnerBody, sensePerception, timeline, energyType, -99, feeling, thought, currentActivity, "", stimulus, manuallyAdded);
        } else {
          // GIG rows always get -99 for feelInnerBody, timeline and energyType, so the fixed
          // timeline and energyType set above reach only ET rows. Center is random here.
          insertGig(db, timestamps.get(i), true, false, observer, -99, sensePerception, -99, -99, center, feeling, thought, currentActivity, "", stimulus, manuallyAdded);
        }
      }
    } catch (SQLiteException ex){
    } finally {
      // Runs on success and after a SQLiteException alike. Each insert is written on its own, so
      // rows inserted before a failure remain.
      if (db != null) db.close();
    }
  }

  /**
   * Returns count ascending timestamps in milliseconds. It chains DateUtils.findNextAllowedTime
   * when that yields a time, and otherwise falls back to plain hourly steps ending one hour before
   * now.
   */
  private static ArrayList<Long> buildTimestamps(int count){
    // one record per hour
    ArrayList<Long> ret = new ArrayList();
    long base = DateUtils.currentTimeMillis();
    // A return of -1 for the current time sends the whole series to the fallback branch below.
    // Otherwise each timestamp is the next allowed time after the previous one.
    if (DateUtils.findNextAllowedTime(base) != -1) {
      ret.add(DateUtils.findNextAllowedTime(base));
      for (int i = 1; i < count; i++) {
        ret.add(DateUtils.findNextAllowedTime(ret.get(i-1)));
      }
      // shift all timestamps back by the whole days they span, plus one day
      long elapsed = ret.get(count - 1) - ret.get(0);
      // Example: if the series spans 54 hours, converting to days truncates to 2, plus one gives
      // 3, so len is 3 × 86,400,000 = 259,200,000 ms. Shifting by whole days keeps each
      // timestamp's time of day and the gaps between them.
      long len = (TimeUnit.DAYS.convert(elapsed, TimeUnit.MILLISECONDS)+1) * 24*60*60*1000;
      for (int i = 0; i < count; i++) {
        // minus because a date in past is smaller than one in future
        ret.set(i, ret.get(i)-len);
      }
    } else {
      // start count hours before now, then go forward hour by hour
      long newBase = DateUtils.currentTimeMillis() - 1000L * 60 * 60 * count;
      // Example with count 3: the series is now-3h, now-2h, now-1h. The hourly step 1000*60*60 =
      // 3,600,000 fits in an int before being added to the long.
      ret.add(newBase);
      for (int i = 1; i < count; i++) {
        ret.add(ret.get(i-1) + 1000 * 60 * 60);
      }
    }
    return ret;
  }

  /**
   * Adds a new enabled, unselected entry to the named list table, storing the same text in the
   * English, Slovak and Czech columns. A table name matching none of the four branches inserts
   * nothing, and nothing is logged because no exception occurs.
   */
  public static void addUserItem(Context context, String lovTable, String enabledName) {
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
      if (lovTable.equals(DatabaseHelper.TABLE_THOUGHTS)) {
        insertThought(db, true, false, enabledName, enabledName, enabledName);
      } else if (lovTable.equals(DatabaseHelper.TABLE_FEELINGS)) {
        insertFeeling(db, true, false, enabledName, enabledName, enabledName);
      } else if (lovTable.equals(DatabaseHelper.TABLE_CURRENTACTIVITIES)) {
        insertCurrentActivity(db, true, false, enabledName, enabledName, enabledName);
      } else if(lovTable.equals(DatabaseHelper.TABLE_STIMULI)){
        insertStimulus(db, true, false, enabledName, enabledName, enabledName);
      }
      // Reached only when no exception occurs; the catch block logs but does not close the
      // database.
      if (db != null) db.close();
    } catch (Throwable ex) {
      // The message names the list type from the table argument so the log shows which add failed
      // and with what text.
      String bug;
      if (lovTable.equals(TABLE_THOUGHTS)) {
        bug = "Error while adding user thought, name=" + enabledName;
      } else if (lovTable.equals(TABLE_FEELINGS)) {
        bug = "Error while adding user feeling, name=" + enabledName;
      } else if (lovTable.equals(TABLE_CURRENTACTIVITIES)) {
        bug = "Error while adding user current activity, name=" + enabledName;
      } else if(lovTable.equals(DatabaseHelper.TABLE_STIMULI)) {
        bug = "Error while adding user stimulus, name=" + enabledName;
      } else {
        bug = "Error while adding user item, unknown LOV table";
      }
      Logger.appendLog(context, bug);
    }
  }

  /**
   * Writes values to the row whose _id equals itemId and returns the number of rows changed. The
   * result is 0 when no row has that id or when an error is caught and logged.
   */
  public static int updateRecord(Context context, String table, ContentValues values, int itemId) {
    int updated = 0;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
      updated = db.update(table, values, "_id = ?", new String[] {Integer.toString(itemId)});
      if (db != null) db.close();
    } catch (Throwable ex) {
      String bug;
      if (table.equals(TABLE_THOUGHTS)) {
        bug = "Error while editing thought";
      } else if (table.equals(TABLE_FEELINGS)) {
        bug = "Error while editing feeling";
      } else if (table.equals(TABLE_CURRENTACTIVITIES)) {
        bug = "Error while editing current activity";
      } else if(table.equals(DatabaseHelper.TABLE_STIMULI)) {
        bug = "Error while editing stimulus";
      } else {
        bug = "Error while adding user item, unknown LOV table";
      }
      Logger.appendLog(context, bug);
    }
    return updated;
  }

  /**
   * Counts references to one list entry, trying ET first, then GIG, then patterns. It stops at the
   * first table that has any and returns that table's count, not a sum. Example: ET 0, GIG 3
   * returns 3 without checking patterns. So 0 means no table refers to the entry, and 999999999
   * means the check could not be made.
   */
  public static int getLovUsage(Context context, String lovTable, int lovItemId) {
    // Current activities get no pattern column because the patterns table has no such column.
    // Leaving columnPattern empty skips the patterns query below.
    String columnET = "",columnGIG = "", columnPattern = "";
    if (lovTable.equals(TABLE_THOUGHTS)) {
      columnET = columnGIG = columnPattern = "THOUGHT";
    } else if (lovTable.equals(TABLE_FEELINGS)) {
      columnET = columnGIG = columnPattern = "FEELING";
    } else if (lovTable.equals(TABLE_CURRENTACTIVITIES)) {
      columnET = columnGIG = "CURRENTACTIVITY";
    } else if (lovTable.equals(TABLE_STIMULI)) {
      columnET = columnGIG = columnPattern = "STIMULUS";
    } else {
      Logger.appendLog(context, "Error - bad LOV table name while testing if LOV is used");
      // Same sentinel as a caught error, so callers cannot tell a bad table name from a failed
      // query.
      return 999999999;
    }
    int counted = 999999999;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      // Stays at the sentinel if the ET cursor is null, which still lets the GIG query run.
      int count = 999999999;
      Cursor cursor = db.query(DatabaseHelper.TABLE_ET, new String[]{},
          columnET + " = ?", new String[]{Integer.toString(lovItemId)}, null, null, null);
      if (cursor != null) {
        count = cursor.getCount();
        cursor.close();
      }
      // A nonzero ET count skips the remaining tables.
      if (count == 0 || count == 999999999) {
        cursor = db.query(DatabaseHelper.TABLE_GIG, new String[]{},
            columnGIG + " = ?", new String[]{Integer.toString(lovItemId)}, null, null, null);
        if (cursor != null) {
          count = cursor.getCount();
          cursor.close();
        }
      }
      // Runs only when neither evaluation table had a match and the list type has a pattern
      // column.
      if ((count == 0 || count == 999999999) && !columnPattern.equals("")) {
        cursor = db.query(TABLE_PATTERNS, new String[]{},
            columnPattern + " = ?", new String[]{Integer.toString(lovItemId)}, null, null, null);
        if (cursor != null) {
          count = cursor.getCount();
          cursor.close();
        }
      }
      if (db != null) db.close();
      // Set only after every query succeeded. An exception anywhere above leaves the sentinel in
      // place.
      counted = count;
    } catch (Throwable ex) {
      Logger.appendLog(context, "Throwable occurs - while testing if LOV is used");
    }
    return counted;
  }

  /**
   * Only the exact string "gig" selects GIG; any other value selects ET. It is read on every call,
   * so changing AppSettings.method redirects the pattern counts at once.
   */
  static public String getEvaluationTable(){
    if (AppSettings.method.equals("gig")) {
      return TABLE_GIG;
    } else {
      return TABLE_ET;
    }
  }

  /**
   * Counts rows in the active evaluation table (ET or GIG, chosen by AppSettings.method)
   * with exactly this stimulus, thought and feeling. Returns 0 on any error.
   */
  static public int countPatternMatches(Context context, int stimulus, int thought, int emotion){
    int counted = 0;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      // The table is chosen at call time through getEvaluationTable, so two calls around a method
      // change can count different tables.
      Cursor cursor = db.query(getEvaluationTable(), new String[]{"STIMULUS","THOUGHT","FEELING"},
          "STIMULUS = ? AND THOUGHT = ? AND FEELING = ?", new String[]{Integer.toString(stimulus), Integer.toString(thought), Integer.toString(emotion)}, null, null, null);
      if (cursor != null) {
        counted = cursor.getCount();
      }
      cursor.close();
      if (db != null) db.close();
    } catch (Throwable ex) {
      // counted stays 0
    }
    return counted;
  }

  /**
   * Counts the same stimulus, thought and feeling matches as countPatternMatches, but only rows
   * flagged as added by hand. Booleans are stored as 1, so the flag is bound as "1". Returns 0 on
   * any caught error.
   */
  static public int countManualPatterns(Context context, int stimulus, int thought, int emotion){
    int counted = 0;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      Cursor cursor = db.query(getEvaluationTable(), new String[]{"STIMULUS","THOUGHT","FEELING","MANUALLYADDED"},
          "MANUALLYADDED = ? AND STIMULUS = ? AND THOUGHT = ? AND FEELING = ?", new String[]{Integer.toString(1), Integer.toString(stimulus), Integer.toString(thought), Integer.toString(emotion)}, null, null, null);
      if (cursor != null) {
        counted = cursor.getCount();
      }
      cursor.close();
      if (db != null) db.close();
    } catch (Throwable ex) {
      // counted stays 0
    }
    return counted;
  }

  /**
   * Returns the number of rows in any table by name, or -1 on a SQLiteException. The finally block
   * closes the database even after the return in the try block.
   */
  public static long getRowCount(Context context, String table) {
    SQLiteDatabase db = null;
    try {
      db = new DatabaseHelper(context).getReadableDatabase();
      return DatabaseUtils.queryNumEntries(db, table);
    } catch (SQLiteException ex) {
      return -1L;
    } finally {
      if (db != null) db.close();
    }
  }

  /**
   * The key is "stimulus;thought;feeling", e.g. "12;20;7" checks stimulus 12, thought 20, feeling
   * 7. A key with fewer than three parts or a non-numeric part throws here, outside the try in
   * patternExists.
   */
  public static boolean patternExistsKey(Context context, String patternKey){
    String[] codes = patternKey.split(";");
    return patternExists(context, Integer.parseInt(codes[0]), Integer.parseInt(codes[1]), Integer.parseInt(codes[2]));
  }
  
  /**
   * True when at least one patterns row has this exact triple; false when none does or an error is
   * caught.
   */
  static public boolean patternExists(Context context, int stimulus, int thought, int feeling){
    boolean ret = false;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      Cursor cursor = db.query(TABLE_PATTERNS, new String[]{"STIMULUS","THOUGHT","FEELING"},
          "STIMULUS = ? AND THOUGHT = ? AND FEELING = ?", new String[]{Integer.toString(stimulus), Integer.toString(thought), Integer.toString(feeling)}, null, null, null);
      if (cursor.getCount() > 0) {
        ret = true;
      }
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) db.close();
    } catch (Throwable ex) {
      // ret stays false
    }
    return ret;
  }

  /**
   * Returns the _id of the first matching row the cursor yields, or -1 when no row matches or an
   * error is caught.
   */
  static public int getPatternId(Context context, int stimulus, int thought, int feeling){
    int ret = -1;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      Cursor cursor = db.query(TABLE_PATTERNS, new String[]{"STIMULUS","THOUGHT","FEELING","_id"},
          "STIMULUS = ? AND THOUGHT = ? AND FEELING = ?", new String[]{Integer.toString(stimulus), Integer.toString(thought), Integer.toString(feeling)}, null, null, null);
      int id;
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        id = cursor.getInt(cursor.getColumnIndex("_id"));
      } else {
        id = -1;
      }
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) db.close();
      ret = id;
    } catch (Throwable ex) {
      // ret stays -1
    }
    return ret;
  }

  /**
   * Returns the RECOMMENDATION text of the first matching pattern. An empty string is turned into
   * null, so callers see null both for no text and for no match.
   */
  static public String getPatternRecommendation(Context context, int stimulus, int thought, int feeling){
    String ret = null;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      Cursor cursor = db.query(TABLE_PATTERNS, new String[]{"STIMULUS","THOUGHT","FEELING","RECOMMENDATION"},
          "STIMULUS = ? AND THOUGHT = ? AND FEELING = ?", new String[]{Integer.toString(stimulus), Integer.toString(thought), Integer.toString(feeling)}, null, null, null);
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        ret = cursor.getString(cursor.getColumnIndex("RECOMMENDATION"));
        if (ret.equals("")) {
            ret = null;
        }
      }
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) db.close();
    } catch(Throwable ex){
      // ret stays null
    }
    return ret;
  }

  /**
   * Updates one row by _id in whichever table is passed in and returns the rows changed. Unlike
   * updateRecord it logs nothing, and it returns 0 on error.
   */
  static public int updateEvaluationRow(Context context, String table, ContentValues values, int eid){
    int updated = 0;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
      updated = db.update(table, values, "_id" + " = ?", new String[] {Integer.toString(eid)});
      if (db != null) db.close();
    } catch (Throwable ex) {
      // updated stays 0
    }
    return updated;
  }

  /**
   * Looks up one pattern by _id; returns null when no row has that id or an error is caught.
   */
  public static Pattern getPattern(Context context, int eid){
    Pattern ev = null;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      Cursor cursor = db.query(TABLE_PATTERNS, new String[]{}, "_id = ?", new String[]{Integer.toString(eid)}, null, null, null);
      if (cursor.moveToFirst()) {
        ev = readPattern(cursor);
      }
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) db.close();
    } catch (Throwable ex) {
      // ev stays null
    }
    return ev;
  }

  /**
   * Returns the GIG row with the highest _id, which is the last inserted under AUTOINCREMENT, not
   * necessarily the one with the largest TIMESTAMP. Returns null for an empty table or on error.
   */
  public static Evaluation getLatestGig(Context context){
    Evaluation ev = null;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      String sql = "SELECT * FROM " + DatabaseHelper.TABLE_GIG + " ORDER BY _id DESC LIMIT 1;";
      Cursor cursor = db.rawQuery(sql, null);
      if (cursor != null && cursor.getCount() > 0) {
        // With LIMIT 1 the cursor holds a single row, so moving to the last row reaches the same
        // row as moving to the first.
        cursor.moveToLast();
        ev = readGig(cursor);
      }
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) db.close();
    } catch(Throwable ex){
      // ev stays null
    }
    return ev;
  }

  /**
   * Same as getLatestGig but for the ET table: the highest _id, or null if the table is empty or
   * an error is caught.
   */
  public static Evaluation getLatestEvaluation(Context context){
    Evaluation ev = null;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      String sql = "SELECT * FROM " + DatabaseHelper.TABLE_ET + " ORDER BY _id DESC LIMIT 1;";
      Cursor cursor = db.rawQuery(sql, null);
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToLast();
        ev = readEvaluation(cursor);
      }
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) db.close();
    } catch(Throwable ex){
      // ev stays null
    }
    return ev;
  }

  /**
   * Reads from ET only, whatever AppSettings.method says; getGigEvaluation is the GIG counterpart.
   */
  public static Evaluation getEvaluation(Context context, int eid){
    Evaluation ev = null;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      Cursor cursor = db.query(TABLE_ET, new String[]{}, "_id = ?", new String[]{Integer.toString(eid)}, null, null, null);
      if (cursor.moveToFirst()) {
        ev = readEvaluation(cursor);
      }
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) db.close();
    } catch(Throwable ex){
      // ev stays null
    }
    return ev;
  }

  /**
   * The cursor must already sit on a row and include every listed column. getColumnIndex returns
   * -1 for a column that is not in the result. Flags count as true only when stored as exactly 1.
   */
  private static Evaluation readEvaluation(Cursor cursor) {
    Evaluation ev = new Evaluation(
        cursor.getInt(cursor.getColumnIndex("_id")),
        cursor.getLong(cursor.getColumnIndex("TIMESTAMP")),
        cursor.getInt(cursor.getColumnIndex("EVALUATED")) == 1,
        cursor.getInt(cursor.getColumnIndex("SELECTED")) == 1,
        cursor.getInt(cursor.getColumnIndex("OBSERVER")),
        cursor.getInt(cursor.getColumnIndex("FEELINNERBODY")),
        cursor.getInt(cursor.getColumnIndex("SENSEPERCEPTION")),
        cursor.getInt(cursor.getColumnIndex("TIMELINE")),
        cursor.getInt(cursor.getColumnIndex("ENERGYTYPE")),
        cursor.getInt(cursor.getColumnIndex("CENTER")),
        cursor.getInt(cursor.getColumnIndex("FEELING")),
        cursor.getInt(cursor.getColumnIndex("THOUGHT")),
        cursor.getInt(cursor.getColumnIndex("CURRENTACTIVITY")),
        cursor.getString(cursor.getColumnIndex("NOTE")),
        cursor.getInt(cursor.getColumnIndex("STIMULUS")),
        cursor.getInt(cursor.getColumnIndex("MANUALLYADDED")) == 1
    );
    return ev;
  }

  /**
   * Moves the shared cursor to index as a side effect. Returns null for a null cursor or an index
   * outside 0 to count-1.
   */
  public static Pattern readPatternAt(Cursor cursor, int index){
    Pattern p = null;
    if (cursor != null && index < cursor.getCount() && index >= 0) {
      cursor.moveToPosition(index);
      p = readPattern(cursor);
    }
    return p;
  }
  
  /**
   * Reads the patterns row at the cursor's current position; all eight columns must be in the
   * result.
   */
  private static Pattern readPattern(Cursor cursor) {
    Pattern p = new Pattern(cursor.getInt(cursor.getColumnIndex("_id")),
        cursor.getInt(cursor.getColumnIndex("SELECTED")) == 1,
        cursor.getInt(cursor.getColumnIndex("ENABLED")) == 1,
        cursor.getString(cursor.getColumnIndex("NAME")),
        cursor.getInt(cursor.getColumnIndex("STIMULUS")),
        cursor.getInt(cursor.getColumnIndex("THOUGHT")),
        cursor.getInt(cursor.getColumnIndex("FEELING")),
        cursor.getString(cursor.getColumnIndex("RECOMMENDATION"))
    );
    return p;
  }
  
  /**
   * Same bounds rule as readPatternAt: null unless 0 <= index < getCount(). The cursor is left at
   * the requested position.
   */
  public static Evaluation readEvaluationAt(Cursor cursor, int index){
    Evaluation ev = null;
    if (cursor != null && index < cursor.getCount() && index >= 0) {
      cursor.moveToPosition(index);
      ev = readEvaluation(cursor);
    }
    return ev;
  }

  /**
   * GIG counterpart of getEvaluation; returns null when the id is absent or an error is caught.
   */
  public static Evaluation getGigEvaluation(Context context, int eid){
    Evaluation gig = null;
    try {
      SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
      Cursor cursor = db.query(DatabaseHelper.TABLE_GIG, new String[]{}, "_id = ?", new String[]{Integer.toString(eid)}, null, null, null);
      if (cursor.moveToFirst()) {
        gig = readGig(cursor);
      }
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) db.close();
    } catch(Throwable ex){
      // gig stays null
    }
    return gig;
  }

  /**
   * Uses the same column-to-field mapping as readEvaluation, since the GIG table has the same
   * columns as ET.
   */
  private static Evaluation readGig(Cursor cursor) {
    Evaluation gig = new Evaluation(
        cursor.getInt(cursor.getColumnIndex("_id")),
        cursor.getLong(cursor.getColumnIndex("TIMESTAMP")),
        cursor.getInt(cursor.getColumnIndex("EVALUATED")) == 1,
        cursor.getInt(cursor.getColumnIndex("SELECTED")) == 1,
        cursor.getInt(cursor.getColumnIndex("OBSERVER")),
        cursor.getInt(cursor.getColumnIndex("FEELINNERBODY")),
        cursor.getInt(cursor.getColumnIndex("SENSEPERCEPTION")),
        cursor.getInt(cursor.getColumnIndex("TIMELINE")),
        cursor.getInt(cursor.getColumnIndex("ENERGYTYPE")),
        cursor.getInt(cursor.getColumnIndex("CENTER")),
        cursor.getInt(cursor.getColumnIndex("FEELING")),
        cursor.getInt(cursor.getColumnIndex("THOUGHT")),
        cursor.getInt(cursor.getColumnIndex("CURRENTACTIVITY")),
        cursor.getString(cursor.getColumnIndex("NOTE")),
        cursor.getInt(cursor.getColumnIndex("STIMULUS")),
        cursor.getInt(cursor.getColumnIndex("MANUALLYADDED")) == 1
    );
    return gig;
  }

  /**
   * Like readEvaluationAt but decoding with readGig; leaves the cursor at index when it is in
   * range.
   */
  public static Evaluation readGigAt(Cursor cursor, int index){
    Evaluation gig = null;
    if (cursor != null && index < cursor.getCount() && index >= 0) {
      cursor.moveToPosition(index);
      gig = readGig(cursor);
    }
    return gig;
  }
  
  /**
   * The caller opens and closes db. This lets populateRandomData insert many rows through one open
   * connection. Booleans are stored as 1 or 0 to match the readers' checks.
   */
  public static void insertEvaluation(SQLiteDatabase db, long timestamp, boolean evaluated, boolean selected, int observer, int feelInnerBody,
                                      int sensePerception, int timeline, int energyType, int center, int feeling, int thought,
                                      int currentActivity, String note, int stimulus, boolean manuallyAdded){
    ContentValues values = new ContentValues();
    values.put("TIMESTAMP", timestamp);
    values.put("EVALUATED", evaluated);
    values.put("SELECTED", selected);
    values.put("OBSERVER", observer);
    values.put("FEELINNERBODY", feelInnerBody);
    values.put("SENSEPERCEPTION", sensePerception);
    values.put("TIMELINE", timeline);
    values.put("ENERGYTYPE", energyType);
    values.put("CENTER", center);
    values.put("FEELING", feeling);
    values.put("THOUGHT", thought);
    values.put("CURRENTACTIVITY", currentActivity);
    values.put("NOTE", note);
    values.put("STIMULUS", stimulus);
    values.put("MANUALLYADDED", manuallyAdded);
    db.insert(TABLE_ET, null, values);
  }

  /**
   * Same values and column names as insertEvaluation, written to the GIG table. The caller keeps
   * ownership of db and must close it.
   */
  public static void insertGig(SQLiteDatabase db, long timestamp, boolean evaluated, boolean selected, int observer, int feelInnerBody,
                               int sensePerception, int timeline, int energyType, int center, int feeling, int thought, int currentActivity, String note, int stimulus,
                               boolean manuallyAdded){
    ContentValues values = new ContentValues();
    values.put("TIMESTAMP", timestamp);
    values.put("EVALUATED", evaluated);
    values.put("SELECTED", selected);
    values.put("OBSERVER", observer);
    values.put("FEELINNERBODY", feelInnerBody);
    values.put("SENSEPERCEPTION", sensePerception);
    values.put("TIMELINE", timeline);
    values.put("ENERGYTYPE", energyType);
    values.put("CENTER", center);
    values.put("FEELING", feeling);
    values.put("THOUGHT", thought);
    values.put("CURRENTACTIVITY", currentActivity);
    values.put("NOTE", note);
    values.put("STIMULUS", stimulus);
    values.put("MANUALLYADDED", manuallyAdded);
    db.insert(TABLE_GIG, null, values);
  }
}
