/*
 * Static holder of the app settings, backed by the default SharedPreferences (the same file the
 * preference screen, SystemIntentsReceiver and Logger use). Every value is set through a
 * set.../save...(Context, value) method that updates the static and stores it at once; only
 * settingsChanged and the cells of allowedHours are written directly by callers. The statics
 * hold valid defaults before load, and the first setter call loads the stored values if nothing
 * loaded them yet (receivers run without MainActivity). The evaluation criteria and the weekly
 * window grid are kept for each method; the statics hold those of the current method.
 */
package sk.melverio.beconscious;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppSettings {

    private static final String BACKUP_FILE = "beconsciousprefs.bkp";

    // Colours offered by ColorDialogActivity, in the order of the theme arrays below.
    private static final String[] COLOURS = {"BLUEGRAY", "BROWN", "DEEPORANGE", "BLUE", "PURPLE",
            "TEAL", "RED", "INDIGO", "DEEPPURPLE", "GREEN", "PINK", "CYAN"};

    // Styles "light" and "white".
    private static final int[] LIGHT_THEMES = {R.style.AppTheme_Light_BlueGray,
            R.style.AppTheme_Light_Brown, R.style.AppTheme_Light_DeepOrange,
            R.style.AppTheme_Light_Blue, R.style.AppTheme_Light_Purple, R.style.AppTheme_Light_Teal,
            R.style.AppTheme_Light_Red, R.style.AppTheme_Light_Indigo,
            R.style.AppTheme_Light_DeepPurple, R.style.AppTheme_Light_Green,
            R.style.AppTheme_Light_Pink, R.style.AppTheme_Light_Cyan};

    // Styles "dark" and "black".
    private static final int[] DARK_THEMES = {R.style.AppTheme_Dark_BlueGray,
            R.style.AppTheme_Dark_Brown, R.style.AppTheme_Dark_DeepOrange,
            R.style.AppTheme_Dark_Blue, R.style.AppTheme_Dark_Purple, R.style.AppTheme_Dark_Teal,
            R.style.AppTheme_Dark_Red, R.style.AppTheme_Dark_Indigo,
            R.style.AppTheme_Dark_DeepPurple, R.style.AppTheme_Dark_Green,
            R.style.AppTheme_Dark_Pink, R.style.AppTheme_Dark_Cyan};

    // Bit i of evaluationCriteria is criterion i, as in the lists of SetCriteriaFragment and
    // SignalEvaluationActivity.
    private static final int[] CRITERIA_TITLES = {R.string.evaluate_title_observer,
            R.string.evaluate_title_innerbody, R.string.evaluate_title_sense,
            R.string.evaluate_title_timeline, R.string.evaluate_title_energy,
            R.string.evaluate_title_center, R.string.evaluate_title_thoughts,
            R.string.evaluate_title_feelings, R.string.evaluate_title_currentactivity,
            R.string.evaluate_title_note, R.string.evaluate_title_stimuli};

    private static final String DEFAULT_METHOD = "et";
    private static final String DEFAULT_COMMAND = "HEREANDNOW";
    private static final String DEFAULT_LANGUAGE = "XX";
    private static final String DEFAULT_THEME = "light";
    private static final String DEFAULT_COLOUR = "BLUEGRAY";
    private static final int DEFAULT_ET_MIN = 300;
    private static final int DEFAULT_ET_MAX = 600;
    private static final int DEFAULT_GIG_BETWEEN_MIN = 1800;
    private static final int DEFAULT_GIG_BETWEEN_MAX = 3600;
    private static final int DEFAULT_GIG_DURATION_MIN = 30;
    private static final int DEFAULT_GIG_DURATION_MAX = 60;
    // The first values of R.array.sounds_et_values, sounds_gig_stop_values and
    // sounds_gig_continue_values.
    private static final String DEFAULT_SOUND_ET = "sounds/et_bell.wav";
    private static final String DEFAULT_SOUND_GIG_STOP = "sounds/stop_bell.wav";
    private static final String DEFAULT_SOUND_GIG_CONTINUE = "sounds/continue_bell.wav";
    private static final int DEFAULT_LOUDSPEAKER_VOLUME = 80;
    private static final int DEFAULT_HEADSET_VOLUME = 50;
    // All 11 criteria on.
    private static final int DEFAULT_CRITERIA = 0x7FF;
    // Reminders are allowed from 8:00 to 21:59 every day.
    private static final int DEFAULT_FIRST_HOUR = 8;
    private static final int DEFAULT_LAST_HOUR = 21;

    private static boolean loaded = false;

    /** "et" or "gig"; stored under "method", which SystemIntentsReceiver reads too. */
    public static String method = DEFAULT_METHOD;
    /** What the next alarm announces: "HEREANDNOW" (et), "STOP" or "CONTINUE" (gig). */
    public static String command = DEFAULT_COMMAND;
    /** Reminders on; stored under "action_enabled", which SystemIntentsReceiver reads too. */
    public static boolean alarmEnabled = true;
    /** Next alarm in epoch ms; 0 means a new time is computed when the alarm is set. */
    public static long alarmTime = 0L;
    public static boolean showNotifications = true;
    public static boolean showRecommendation = true;
    /** "XX" (system language), "SK", "CZ" or "EN". */
    public static String language = DEFAULT_LANGUAGE;
    /** Style name: "light", "white", "dark" or "black". */
    public static String theme = DEFAULT_THEME;
    public static String colour = DEFAULT_COLOUR;
    /** Activity theme for style and colour, set by reloadStyle. */
    public static int themeId;
    /** Toolbar popup and dialog theme for the style, set by reloadStyle. */
    public static int popupTheme;
    public static int etMinSeconds = DEFAULT_ET_MIN;
    public static int etMaxSeconds = DEFAULT_ET_MAX;
    /** GIG: time until the next stop. */
    public static int gigBetweenMin = DEFAULT_GIG_BETWEEN_MIN;
    public static int gigBetweenMax = DEFAULT_GIG_BETWEEN_MAX;
    /** GIG: how long a stop lasts. */
    public static int gigDurationMin = DEFAULT_GIG_DURATION_MIN;
    public static int gigDurationMax = DEFAULT_GIG_DURATION_MAX;
    public static String soundEtHereAndNow = DEFAULT_SOUND_ET;
    public static String soundGigStop = DEFAULT_SOUND_GIG_STOP;
    public static String soundGigContinue = DEFAULT_SOUND_GIG_CONTINUE;
    public static int loudspeakerVolume = DEFAULT_LOUDSPEAKER_VOLUME;
    public static int headsetVolume = DEFAULT_HEADSET_VOLUME;
    /** Criteria of the current method, one bit per criterion. */
    public static int evaluationCriteria = DEFAULT_CRITERIA;
    /** Weekly window of the current method: [day, Monday = 0][hour]. */
    public static boolean[][] allowedHours = getDefaultCells();
    /** Set by the settings screens; SettingsActivity re-arms the alarm when it is true. */
    public static boolean settingsChanged = false;

    static {
        reloadStyle();
    }

    /**
     * Reads every setting into the statics and derives the themes. Works with an application
     * Context.
     */
    public static void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        method = prefs.getString("method", DEFAULT_METHOD);
        command = prefs.getString("command", DEFAULT_COMMAND);
        alarmEnabled = prefs.getBoolean("action_enabled", true);
        alarmTime = prefs.getLong("alarm_time", 0L);
        showNotifications = prefs.getBoolean("notification", true);
        showRecommendation = prefs.getBoolean("display_pattern_recommendation", true);
        language = prefs.getString("app_language", DEFAULT_LANGUAGE);
        theme = prefs.getString("app_style", DEFAULT_THEME);
        colour = prefs.getString("colour", DEFAULT_COLOUR);
        etMinSeconds = prefs.getInt("et_min_seconds", DEFAULT_ET_MIN);
        etMaxSeconds = prefs.getInt("et_max_seconds", DEFAULT_ET_MAX);
        gigBetweenMin = prefs.getInt("gig_between_min", DEFAULT_GIG_BETWEEN_MIN);
        gigBetweenMax = prefs.getInt("gig_between_max", DEFAULT_GIG_BETWEEN_MAX);
        gigDurationMin = prefs.getInt("gig_duration_min", DEFAULT_GIG_DURATION_MIN);
        gigDurationMax = prefs.getInt("gig_duration_max", DEFAULT_GIG_DURATION_MAX);
        soundEtHereAndNow = prefs.getString("sound_et_hereandnow", DEFAULT_SOUND_ET);
        soundGigStop = prefs.getString("sound_gig_stop", DEFAULT_SOUND_GIG_STOP);
        soundGigContinue = prefs.getString("sound_gig_continue", DEFAULT_SOUND_GIG_CONTINUE);
        loudspeakerVolume = prefs.getInt("loudspeaker_volume", DEFAULT_LOUDSPEAKER_VOLUME);
        headsetVolume = prefs.getInt("headset_volume", DEFAULT_HEADSET_VOLUME);
        evaluationCriteria = prefs.getInt("criteria_" + method, DEFAULT_CRITERIA);
        allowedHours = readCells(prefs, method);
        reloadStyle();
        loaded = true;
    }

    /**
     * The preferences for a setter; loads the stored settings first if nothing has loaded them
     * yet, so the setter's new value is not overwritten by a later load.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (!loaded) {
            load(context);
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Switches to the method and to its own criteria and weekly window.
     */
    public static void setMethod(Context context, String value) {
        SharedPreferences prefs = getPreferences(context);
        method = value;
        evaluationCriteria = prefs.getInt("criteria_" + value, DEFAULT_CRITERIA);
        allowedHours = readCells(prefs, value);
        prefs.edit().putString("method", value).commit();
    }

    public static void setCommand(Context context, String value) {
        SharedPreferences prefs = getPreferences(context);
        command = value;
        prefs.edit().putString("command", value).commit();
    }

    public static void setEnabled(Context context, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        alarmEnabled = value;
        prefs.edit().putBoolean("action_enabled", value).commit();
    }

    public static void setAlarmTime(Context context, long value) {
        SharedPreferences prefs = getPreferences(context);
        alarmTime = value;
        prefs.edit().putLong("alarm_time", value).commit();
    }

    public static void setNotificationEnabled(Context context, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        showNotifications = value;
        prefs.edit().putBoolean("notification", value).commit();
    }

    public static void setRecommendationEnabled(Context context, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        showRecommendation = value;
        prefs.edit().putBoolean("display_pattern_recommendation", value).commit();
    }

    public static void setLanguage(Context context, String value) {
        SharedPreferences prefs = getPreferences(context);
        language = value;
        prefs.edit().putString("app_language", value).commit();
    }

    /**
     * Stores the style name; the themes follow with reloadStyle.
     */
    public static void setStyle(Context context, String value) {
        SharedPreferences prefs = getPreferences(context);
        theme = value;
        prefs.edit().putString("app_style", value).commit();
    }

    /**
     * Stores the colour; the themes follow with reloadStyle.
     */
    public static void saveColour(Context context, String value) {
        SharedPreferences prefs = getPreferences(context);
        colour = value;
        prefs.edit().putString("colour", value).commit();
    }

    public static void saveEtMin(Context context, int value) {
        SharedPreferences prefs = getPreferences(context);
        etMinSeconds = value;
        prefs.edit().putInt("et_min_seconds", value).commit();
    }

    public static void saveEtMax(Context context, int value) {
        SharedPreferences prefs = getPreferences(context);
        etMaxSeconds = value;
        prefs.edit().putInt("et_max_seconds", value).commit();
    }

    public static void saveGigMin(Context context, int value) {
        SharedPreferences prefs = getPreferences(context);
        gigBetweenMin = value;
        prefs.edit().putInt("gig_between_min", value).commit();
    }

    public static void saveGigMax(Context context, int value) {
        SharedPreferences prefs = getPreferences(context);
        gigBetweenMax = value;
        prefs.edit().putInt("gig_between_max", value).commit();
    }

    public static void saveGigStopMin(Context context, int value) {
        SharedPreferences prefs = getPreferences(context);
        gigDurationMin = value;
        prefs.edit().putInt("gig_duration_min", value).commit();
    }

    public static void saveGigStopMax(Context context, int value) {
        SharedPreferences prefs = getPreferences(context);
        gigDurationMax = value;
        prefs.edit().putInt("gig_duration_max", value).commit();
    }

    public static void setSoundEtHereAndNow(Context context, String value) {
        SharedPreferences prefs = getPreferences(context);
        soundEtHereAndNow = value;
        prefs.edit().putString("sound_et_hereandnow", value).commit();
    }

    public static void setSoundGigStop(Context context, String value) {
        SharedPreferences prefs = getPreferences(context);
        soundGigStop = value;
        prefs.edit().putString("sound_gig_stop", value).commit();
    }

    public static void setSoundGigContinue(Context context, String value) {
        SharedPreferences prefs = getPreferences(context);
        soundGigContinue = value;
        prefs.edit().putString("sound_gig_continue", value).commit();
    }

    public static void saveLoudspeakerVolume(Context context, int value) {
        SharedPreferences prefs = getPreferences(context);
        loudspeakerVolume = value;
        prefs.edit().putInt("loudspeaker_volume", value).commit();
    }

    public static void saveHeadsetVolume(Context context, int value) {
        SharedPreferences prefs = getPreferences(context);
        headsetVolume = value;
        prefs.edit().putInt("headset_volume", value).commit();
    }

    /**
     * Stores the criteria of the current method.
     */
    public static void saveEvaluationCriteria(Context context, int value) {
        SharedPreferences prefs = getPreferences(context);
        evaluationCriteria = value;
        prefs.edit().putInt("criteria_" + method, value).commit();
    }

    /**
     * Sets one cell of the current method's weekly window and stores the grid.
     */
    public static void setCell(Context context, int day, int hour, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        allowedHours[day][hour] = value;
        prefs.edit().putString("etw_" + method, cellsToString(allowedHours)).commit();
    }

    /**
     * Stores the whole grid as the current method's weekly window (callers pass allowedHours
     * itself after changing its cells).
     */
    public static void saveCells(Context context, boolean[][] cells) {
        SharedPreferences prefs = getPreferences(context);
        allowedHours = cells;
        prefs.edit().putString("etw_" + method, cellsToString(cells)).commit();
    }

    /**
     * Writes every entry of the default preferences to filesDir/beconsciousprefs.bkp.
     */
    public static boolean createPreferencesBackup(Context context) {
        File file = new File(context.getFilesDir().toString() + File.separator + BACKUP_FILE);
        try {
            ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(new HashMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(context).getAll()));
            output.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the default preferences with the entries of filesDir/beconsciousprefs.bkp, each
     * with its own type. The statics change only with the following load.
     */
    @SuppressWarnings("unchecked")
    public static boolean restorePreferences(Context context) {
        File file = new File(context.getFilesDir().toString() + File.separator + BACKUP_FILE);
        try {
            ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
            Map<String, Object> entries = (Map<String, Object>) input.readObject();
            input.close();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.clear();
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) {
                    editor.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(entry.getKey(), (Float) value);
                } else if (value instanceof String) {
                    editor.putString(entry.getKey(), (String) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(entry.getKey(), (Set<String>) value);
                }
            }
            return editor.commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reloads the stored alarm time before the alarm is set. A future time stored with
     * setAlarmTime is kept; NotificationAlarm replaces a past one (or 0) with a fresh time.
     */
    public static void resetAlarm(Context context) {
        alarmTime = getPreferences(context).getLong("alarm_time", 0L);
    }

    /**
     * Derives themeId and popupTheme from the style and the colour; an unknown colour gives the
     * first one.
     */
    public static void reloadStyle() {
        int index = 0;
        for (int i = 0; i < COLOURS.length; i++) {
            if (COLOURS[i].equals(colour)) {
                index = i;
            }
        }
        if (isDarkTheme() || isNightMode()) {
            themeId = DARK_THEMES[index];
            popupTheme = R.style.PopupTheme_Dark;
        } else {
            themeId = LIGHT_THEMES[index];
            popupTheme = R.style.PopupTheme_Light;
        }
    }

    /**
     * Colours the toolbar for the style; the activity already has themeId. Light: primary colour
     * with white text; white: white with text in the primary colour; dark: dark primary colour
     * with white text; black: black with text in the primary colour.
     */
    public static void styleToolbar(Toolbar toolbar, AppCompatActivity activity) {
        int background = getThemeColor(activity, R.attr.colorPrimary);
        int text = Color.WHITE;
        if (isWhiteTheme()) {
            text = background;
            background = Color.WHITE;
        } else if (isDarkTheme()) {
            background = getThemeColor(activity, R.attr.colorPrimaryDark);
        } else if (isNightMode()) {
            text = background;
            background = Color.BLACK;
        }
        toolbar.setBackgroundColor(background);
        toolbar.setTitleTextColor(text);
        toolbar.setSubtitleTextColor(text);
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon.mutate().setColorFilter(text, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Tints the icons of the just-inflated menu in the toolbar's text colour (see styleToolbar).
     */
    public static void styleMenu(Activity activity, Menu menu) {
        int color = Color.WHITE;
        if (isWhiteTheme() || isNightMode()) {
            color = getThemeColor(activity, R.attr.colorPrimary);
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                item.setIcon(icon);
            }
        }
    }

    private static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static boolean isDarkTheme() {
        return theme.equals("dark");
    }

    /**
     * The second dark style.
     */
    public static boolean isNightMode() {
        return theme.equals("black");
    }

    /**
     * The white style.
     */
    public static boolean isWhiteTheme() {
        return theme.equals("white");
    }

    /**
     * The light style.
     */
    public static boolean isLightTheme() {
        return theme.equals("light");
    }

    /**
     * A pattern needs stimuli (0x400), thoughts (0x40) and feelings (0x80).
     */
    public static boolean arePatternCriteriaEnabled() {
        return (evaluationCriteria & 0x4C0) == 0x4C0;
    }

    /**
     * The names of the method's enabled criteria, separated by commas.
     */
    public static String getCriteriaDescription(Context context, String forMethod) {
        int criteria = getPreferences(context).getInt("criteria_" + forMethod, DEFAULT_CRITERIA);
        String description = "";
        for (int i = 0; i < CRITERIA_TITLES.length; i++) {
            if ((criteria & (1 << i)) != 0) {
                if (!description.equals("")) {
                    description += ", ";
                }
                description += context.getString(CRITERIA_TITLES[i]);
            }
        }
        return description;
    }

    public static boolean isEtwEnabled() {
        for (int day = 0; day < 7; day++) {
            for (int hour = 0; hour < 24; hour++) {
                if (allowedHours[day][hour]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The method's weekly window, one line per day from Monday with the allowed hours, e.g.
     * "Mon: 8-21" for the cells 8 to 21; "-" for a day without any.
     */
    public static String getEtwDescription(Context context, String forMethod) {
        boolean[][] cells = readCells(getPreferences(context), forMethod);
        // Indexed by Calendar day (1 = Sunday), so Monday = 0 is index 2 and Sunday = 6 is 1.
        String[] dayNames = DateUtils.getShortWeekdayNames();
        String description = "";
        for (int day = 0; day < 7; day++) {
            String hours = "";
            int hour = 0;
            while (hour < 24) {
                if (cells[day][hour]) {
                    int last = hour;
                    while ((last < 23) && cells[day][last + 1]) {
                        last++;
                    }
                    if (!hours.equals("")) {
                        hours += ", ";
                    }
                    hours += (last == hour) ? "" + hour : hour + "-" + last;
                    hour = last + 1;
                } else {
                    hour++;
                }
            }
            if (day > 0) {
                description += "\n";
            }
            description += "              " + dayNames[(day + 1) % 7 + 1] + ": " + (hours.equals("") ? "-" : hours);
        }
        return description;
    }

    private static boolean[][] getDefaultCells() {
        boolean[][] cells = new boolean[7][24];
        for (int day = 0; day < 7; day++) {
            for (int hour = DEFAULT_FIRST_HOUR; hour <= DEFAULT_LAST_HOUR; hour++) {
                cells[day][hour] = true;
            }
        }
        return cells;
    }

    /**
     * The grid is stored as 168 characters '0'/'1', day by day from Monday, hour 0 to 23.
     */
    private static boolean[][] readCells(SharedPreferences prefs, String forMethod) {
        String value = prefs.getString("etw_" + forMethod, null);
        if ((value == null) || (value.length() != 7 * 24)) {
            return getDefaultCells();
        }
        boolean[][] cells = new boolean[7][24];
        for (int day = 0; day < 7; day++) {
            for (int hour = 0; hour < 24; hour++) {
                cells[day][hour] = (value.charAt(day * 24 + hour) == '1');
            }
        }
        return cells;
    }

    private static String cellsToString(boolean[][] cells) {
        StringBuilder value = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            for (int hour = 0; hour < 24; hour++) {
                value.append(cells[day][hour] ? '1' : '0');
            }
        }
        return value.toString();
    }

}
