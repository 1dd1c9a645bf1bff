/*
 * Checks that AppSettings keeps each setting in SharedPreferences and reads it back. setAll writes
 * one distinct value per setting through the public setters, scrambleStatics overwrites the static
 * fields directly, and assertAllSet then proves load restored each value from storage rather than
 * from memory. Further tests cover evaluation criteria and the hour grid being stored per method,
 * a backup file round trip, and isEtwEnabled over the grid.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset(app);
    }

    /**
     * Every value here differs from what scrambleStatics writes, so any setting load fails to read
     * shows up as a mismatch.
     */
    private void setAll() {
        AppSettings.setMethod(app, "gig");
        AppSettings.setCommand(app, "STOP");
        AppSettings.setEnabled(app, false);
        AppSettings.setAlarmTime(app, 123456789L);
        AppSettings.setNotificationEnabled(app, false);
        AppSettings.setRecommendationEnabled(app, false);
        AppSettings.setLanguage(app, "SK");
        AppSettings.setStyle(app, "black");
        AppSettings.saveColour(app, "TEAL");
        AppSettings.saveEtMin(app, 900);
        AppSettings.saveEtMax(app, 1200);
        AppSettings.saveGigMin(app, 2100);
        AppSettings.saveGigMax(app, 2400);
        AppSettings.saveGigStopMin(app, 20);
        AppSettings.saveGigStopMax(app, 25);
        AppSettings.setSoundEtHereAndNow(app, "hereandnow.mp3");
        AppSettings.setSoundGigStop(app, "rec_stop.3gp");
        AppSettings.setSoundGigContinue(app, "sounds/continue_chime.wav");
        AppSettings.saveLoudspeakerVolume(app, 30);
        AppSettings.saveHeadsetVolume(app, 90);
        AppSettings.saveEvaluationCriteria(app, 0x41);
        AppSettings.setCell(app, 3, 2, true);
    }

    /**
     * Writes the fields without touching preferences, so only load can bring saved values back;
     * themeId is zeroed too because assertAllSet expects load to derive it.
     */
    private static void scrambleStatics() {
        AppSettings.method = "et";
        AppSettings.command = "HEREANDNOW";
        AppSettings.alarmEnabled = true;
        AppSettings.alarmTime = 0;
        AppSettings.showNotifications = true;
        AppSettings.showRecommendation = true;
        AppSettings.language = "XX";
        AppSettings.theme = "light";
        AppSettings.colour = "BLUEGRAY";
        AppSettings.etMinSeconds = AppSettings.etMaxSeconds = 0;
        AppSettings.gigBetweenMin = AppSettings.gigBetweenMax = 0;
        AppSettings.gigDurationMin = AppSettings.gigDurationMax = 0;
        AppSettings.soundEtHereAndNow = AppSettings.soundGigStop = AppSettings.soundGigContinue = "";
        AppSettings.loudspeakerVolume = AppSettings.headsetVolume = 0;
        AppSettings.evaluationCriteria = 0;
        AppSettings.allowedHours = new boolean[7][24];
        AppSettings.themeId = 0;
    }

    private static void assertAllSet() {
        assertEquals("gig", AppSettings.method);
        assertEquals("STOP", AppSettings.command);
        assertFalse(AppSettings.alarmEnabled);
        assertEquals(123456789L, AppSettings.alarmTime);
        assertFalse(AppSettings.showNotifications);
        assertFalse(AppSettings.showRecommendation);
        assertEquals("SK", AppSettings.language);
        assertEquals("black", AppSettings.theme);
        assertEquals("TEAL", AppSettings.colour);
        // themeId has no setter here: the expected style follows from the saved theme black and
        // colour TEAL.
        assertEquals(R.style.AppTheme_Dark_Teal, AppSettings.themeId);
        assertEquals(900, AppSettings.etMinSeconds);
        assertEquals(1200, AppSettings.etMaxSeconds);
        assertEquals(2100, AppSettings.gigBetweenMin);
        assertEquals(2400, AppSettings.gigBetweenMax);
        assertEquals(20, AppSettings.gigDurationMin);
        assertEquals(25, AppSettings.gigDurationMax);
        assertEquals("hereandnow.mp3", AppSettings.soundEtHereAndNow);
        assertEquals("rec_stop.3gp", AppSettings.soundGigStop);
        assertEquals("sounds/continue_chime.wav", AppSettings.soundGigContinue);
        assertEquals(30, AppSettings.loudspeakerVolume);
        assertEquals(90, AppSettings.headsetVolume);
        assertEquals(0x41, AppSettings.evaluationCriteria);
        // Only cell [3][2] is checked, the one setAll turned on.
        assertTrue(AppSettings.allowedHours[3][2]);
    }

    @Test
    public void eachSavedValueIsReadBackByLoadUnderItsOneName() {
        setAll();
        scrambleStatics();
        AppSettings.load(app);
        assertAllSet();
        // SystemIntentsReceiver reads these two keys itself.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The defaults given differ from the saved values, so a missing key fails these checks.
        assertEquals("gig", prefs.getString("method", "et"));
        assertFalse(prefs.getBoolean("action_enabled", true));
    }

    @Test
    public void criteriaAndWindowAreKeptPerMethod() {
        // Both changes are made while et is the method, as the switch back to et below confirms.
        AppSettings.saveEvaluationCriteria(app, 0x3);
        AppSettings.setCell(app, 0, 10, false);

        AppSettings.setMethod(app, "gig");
        // Switching to gig loads gig's own values: all eleven criteria bits, 0x7FF, and cell
        // [0][10] on, untouched by the et edits.
        assertEquals(0x7FF, AppSettings.evaluationCriteria);
        assertTrue(AppSettings.allowedHours[0][10]);
        AppSettings.saveEvaluationCriteria(app, 0x80);
        AppSettings.allowedHours[6][23] = true;
        // The grid is edited in place and then saved whole through saveCells.
        AppSettings.saveCells(app, AppSettings.allowedHours);

        AppSettings.setMethod(app, "et");
        assertEquals(0x3, AppSettings.evaluationCriteria);
        assertFalse(AppSettings.allowedHours[0][10]);
        assertFalse(AppSettings.allowedHours[6][23]);
        // Asked for gig while et is active, the description follows gig's stored criteria, 0x80,
        // and equals the feelings title.
        assertEquals(app.getString(R.string.evaluate_title_feelings), AppSettings.getCriteriaDescription(app, "gig"));

        AppSettings.setMethod(app, "gig");
        // Scrambling before load shows gig's 0x80 and both cells come from storage, not from the
        // fields.
        scrambleStatics();
        AppSettings.load(app);
        assertEquals(0x80, AppSettings.evaluationCriteria);
        assertTrue(AppSettings.allowedHours[6][23]);
        assertTrue(AppSettings.allowedHours[0][10]);
    }

    @Test
    public void backupThenRestoreGivesTheSettingsBack() {
        setAll();
        // The backup is taken after setAll; the preferences are then wiped and partly rewritten,
        // so restore has to replace them.
        assertTrue(AppSettings.createPreferencesBackup(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AppSettings.setMethod(app, "et");
        AppSettings.saveEtMin(app, 300);
        AppSettings.setLanguage(app, "EN");

        assertTrue(AppSettings.restorePreferences(app));
        // Scrambling after restore means assertAllSet can only pass through what load reads from
        // the restored preferences.
        scrambleStatics();
        AppSettings.load(app);
        assertAllSet();

        // The backup lives as beconsciousprefs.bkp in the files directory; once it is deleted,
        // restorePreferences returns false.
        assertTrue(new File(app.getFilesDir(), "beconsciousprefs.bkp").delete());
        assertFalse(AppSettings.restorePreferences(app));
    }

    @Test
    public void etwIsEnabledWhileAnyCellIsOn() {
        // A reset app starts with at least one allowed cell; an all-false grid turns it off and a
        // single true cell, here [6][23], turns it back on.
        assertTrue(AppSettings.isEtwEnabled());
        AppSettings.saveCells(app, new boolean[7][24]);
        assertFalse(AppSettings.isEtwEnabled());
        AppSettings.setCell(app, 6, 23, true);
        assertTrue(AppSettings.isEtwEnabled());
    }
}
