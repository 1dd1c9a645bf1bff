/*
 * Shows a screen of filter controls for database entries, grouped into cards, and hands the chosen
 * filter to DbFilterStore. onCreate binds the views, shows or hides each card from the bits of
 * AppSettings.evaluationCriteria, clears every control and wires the buttons. About 100 ms later
 * it loads the stored filter into the visible controls and fills the spinners. Set reads every
 * control into a DbFilter, passes it to buildQuery and finishes with RESULT_OK. Reset clears the
 * controls and deletes the filter file, while Back and Up finish without a result. The scroll
 * offset is kept in this activity's preferences between visits.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;

/**
 * Full-screen activity for database filtering.
 *
 * Dropdown lists are populated shortly after activity creation.
 * Scroll position is persisted across restarts via SharedPreferences.
 */
public class DBFilterActivity extends AppCompatActivity {

    // ── Views ─────────────────────────────────────────────────────────────

    ScrollView filterScrollView;

    /**
     * Each radio button below is read into one boolean of DbFilter by collectFilter and set back
     * from the matching field by restoreFilter.
     */
    RadioButton observerRadio0, observerRadio1;
    RadioButton innerBodyRadio0, innerBodyRadio1;
    RadioButton senseRadio0, senseRadio1;
    RadioButton timelineMinus1Radio, timelineRadio0, timelineRadio1;
    RadioButton energyMinus1Radio, energyRadio0, energyRadio1;
    RadioButton centerRadio1, centerRadio2, centerRadio3;
    RadioButton timestamp24Radio, timestampWeekRadio, timestampMonthRadio;
    RadioButton manualGeneratedRadio, manualManualRadio;

    /**
     * Each checkbox is the enabled flag of one filter criterion, such as observerEnabled or
     * noteEnabled, and travels the same round trip as the radio buttons.
     */
    CheckBox observerCheck, innerBodyCheck, senseCheck, timelineCheck;
    CheckBox energyCheck, centerCheck, thoughtsCheck, feelingsCheck;
    CheckBox currentActivitiesCheck, noteCheck, timestampCheck;
    CheckBox stimuliCheck, manuallyAddedCheck;

    /**
     * The spinners get no adapter until populateSpinners runs, and one whose card bit is clear
     * never gets one.
     */
    AppCompatSpinner thoughtsSpinner, feelingsSpinner, currentActivitySpinner, stimuliSpinner;
    EditText noteEditText;
    Button backButton, setButton, resetButton;

    CardView observerCard, innerBodyCard, senseCard, timelineCard;
    CardView energyCard, centerCard, thoughtsCard, feelingsCard;
    CardView currentActivityCard, noteCard, stimuliCard;

    // ── State ────────────────────────────────────────────────────────────

    DbFilterStore filterStore;
    /**
     * Holds null until the delayed restoreFilter runs, and stays null if the store loads nothing;
     * populateSpinners checks for null before using it.
     */
    DbFilterStore.DbFilter currentSettings;

    /**
     * The option arrays are assigned only when their card bit is set, so on hidden cards they stay
     * null.
     */
    private String[] thoughtsOptions;
    private String[] feelingsOptions;
    private String[] activityOptions;
    private String[] stimuliOptions;

    // ── Lifecycle ────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale must be applied before super.onCreate().
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        // The layout has to be set before bindViews, because findViewById only finds views that
        // the content view has already inflated.
        setContentView(R.layout.activity_dbfilter);
        setTitle(getString(R.string.dbfilter_dialog_title));

        // bindViews runs before every other step here, since they all work through the view fields
        // it fills.
        bindViews();
        filterStore = DbFilterStore.getInstance(this);

        applyCardVisibility();
        // Clearing every control first gives hidden cards all-false values, which collectFilter
        // later reads as they stand.
        resetViews();
        setListeners();

        // Restore scroll after layout is measured
        filterScrollView.post(() -> filterScrollView.scrollTo(0, getSavedScroll()));

        // Restore the saved filter and populate the spinners after a short delay
        new Handler().postDelayed(() -> {
            // restoreFilter runs first because populateSpinners uses currentSettings to pick the
            // saved entry in each spinner.
            restoreFilter();
            populateSpinners();
        }, 100);
    }

    @Override
    public void onDestroy() {
        // The scroll offset is read from the ScrollView, which still exists at this point, so
        // saving it here stores the last position for the next onCreate.
        super.onDestroy();
        saveScroll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's Home/Up item, and it closes the screen with no
        // result set, the same as the Back button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ── View binding ─────────────────────────────────────────────────────

    private void bindViews() {
        // Every view id must exist in activity_dbfilter, or findViewById returns null and the
        // first call on that field throws.
        filterScrollView = findViewById(R.id.svDBFilter);

        observerRadio0      = findViewById(R.id.rbDBFilterObserver0);
        observerRadio1      = findViewById(R.id.rbDBFilterObserver1);
        innerBodyRadio0     = findViewById(R.id.rbDBFilterInnerBody0);
        innerBodyRadio1     = findViewById(R.id.rbDBFilterInnerBody1);
        senseRadio0         = findViewById(R.id.rbDBFilterSense0);
        senseRadio1         = findViewById(R.id.rbDBFilterSense1);
        timelineMinus1Radio = findViewById(R.id.rbDBFilterTimelineminus1);
        timelineRadio0      = findViewById(R.id.rbDBFilterTimeline0);
        timelineRadio1      = findViewById(R.id.rbDBFilterTimeline1);
        energyMinus1Radio   = findViewById(R.id.rbDBFilterEnergyminus1);
        energyRadio0        = findViewById(R.id.rbDBFilterEnergy0);
        energyRadio1        = findViewById(R.id.rbDBFilterEnergy1);
        centerRadio1        = findViewById(R.id.rbDBFilterCenter1);
        centerRadio2        = findViewById(R.id.rbDBFilterCenter2);
        centerRadio3        = findViewById(R.id.rbDBFilterCenter3);
        timestamp24Radio    = findViewById(R.id.rbDBFilterTimestamp24);
        timestampWeekRadio  = findViewById(R.id.rbDBFilterTimestampWeek);
        timestampMonthRadio = findViewById(R.id.rbDBFilterTimestampMonth);
        // The layout ids spell "Manualy" with one l, and the code must match them exactly as
        // written.
        manualGeneratedRadio = findViewById(R.id.rbDBFilterManualyAddedGenerated);
        manualManualRadio    = findViewById(R.id.rbDBFilterManualyAddedManually);

        observerCheck        = findViewById(R.id.cbDBFilterObserver);
        innerBodyCheck       = findViewById(R.id.cbDBFilterInnerBody);
        senseCheck           = findViewById(R.id.cbDBFilterSense);
        timelineCheck        = findViewById(R.id.cbDBFilterTimeline);
        energyCheck          = findViewById(R.id.cbDBFilterEnergy);
        centerCheck          = findViewById(R.id.cbDBFilterCenter);
        thoughtsCheck        = findViewById(R.id.cbDBFilterThoughts);
        feelingsCheck        = findViewById(R.id.cbDBFilterFeelings);
        currentActivitiesCheck = findViewById(R.id.cbDBFilterCurrentActivities);
        noteCheck            = findViewById(R.id.cbDBFilterNote);
        timestampCheck       = findViewById(R.id.cbDBFilterTimestamp);
        stimuliCheck         = findViewById(R.id.cbDBFilterStimuli);
        manuallyAddedCheck   = findViewById(R.id.cbDBFilterManualyAdded);

        thoughtsSpinner        = findViewById(R.id.spDBFilterThoughts);
        feelingsSpinner        = findViewById(R.id.spDBFilterFeelings);
        currentActivitySpinner = findViewById(R.id.spDBFilterCurrentActivity);
        stimuliSpinner         = findViewById(R.id.spDBFilterStimuli);
        noteEditText           = findViewById(R.id.edDBFilterNote1);

        backButton  = findViewById(R.id.btDBFilterBack1);
        setButton   = findViewById(R.id.btDBFilterSet1);
        resetButton = findViewById(R.id.btDBFilterReset1);

        observerCard        = findViewById(R.id.card_dbfilter_observer);
        innerBodyCard       = findViewById(R.id.card_dbfilter_innerbody);
        senseCard           = findViewById(R.id.card_dbfilter_sense);
        timelineCard        = findViewById(R.id.card_dbfilter_timeline);
        energyCard          = findViewById(R.id.card_dbfilter_energy);
        centerCard          = findViewById(R.id.card_dbfilter_center);
        thoughtsCard        = findViewById(R.id.card_dbfilter_thoughts);
        feelingsCard        = findViewById(R.id.card_dbfilter_feelings);
        currentActivityCard = findViewById(R.id.card_dbfilter_currentactivity);
        noteCard            = findViewById(R.id.card_dbfilter_note);
        stimuliCard         = findViewById(R.id.card_dbfilter_stimuli);
    }

    // ── Card visibility ───────────────────────────────────────────────────

    private void applyCardVisibility() {
        // Each bit of evaluationCriteria shows or hides one card. The bits used are 1, 2, 4, 8, 16,
        // 32, 64, 128, 256, 512 and 1024. For example, a value of 5 (1 + 4) shows only the
        // observer and sense cards.
        if ((AppSettings.evaluationCriteria & 1) == 0) observerCard.setVisibility(View.GONE);
        else observerCard.setVisibility(View.VISIBLE);

        if ((AppSettings.evaluationCriteria & 2) == 0) innerBodyCard.setVisibility(View.GONE);
        else innerBodyCard.setVisibility(View.VISIBLE);

        if ((AppSettings.evaluationCriteria & 4) == 0) senseCard.setVisibility(View.GONE);
        else senseCard.setVisibility(View.VISIBLE);

        if ((AppSettings.evaluationCriteria & 8) == 0) timelineCard.setVisibility(View.GONE);
        else timelineCard.setVisibility(View.VISIBLE);

        if ((AppSettings.evaluationCriteria & 16) == 0) energyCard.setVisibility(View.GONE);
        else energyCard.setVisibility(View.VISIBLE);

        if ((AppSettings.evaluationCriteria & 32) == 0) centerCard.setVisibility(View.GONE);
        else centerCard.setVisibility(View.VISIBLE);

        // Stimuli uses the highest bit even though its card comes between center and thoughts
        // here; for example, a value of 1056 (1024 + 32) shows only the center and stimuli cards.
        if ((AppSettings.evaluationCriteria & 1024) == 0) stimuliCard.setVisibility(View.GONE);
        else stimuliCard.setVisibility(View.VISIBLE);

        if ((AppSettings.evaluationCriteria & 64) == 0) thoughtsCard.setVisibility(View.GONE);
        else thoughtsCard.setVisibility(View.VISIBLE);

        if ((AppSettings.evaluationCriteria & 128) == 0) feelingsCard.setVisibility(View.GONE);
        else feelingsCard.setVisibility(View.VISIBLE);

        if ((AppSettings.evaluationCriteria & 256) == 0) currentActivityCard.setVisibility(View.GONE);
        else currentActivityCard.setVisibility(View.VISIBLE);

        if ((AppSettings.evaluationCriteria & 512) == 0) noteCard.setVisibility(View.GONE);
        else noteCard.setVisibility(View.VISIBLE);
    }

    // ── Filter state ─────────────────────────────────────────────────────

    private void restoreFilter() {
        // If nothing is loaded, the method returns before changing any control, so the screen
        // keeps the cleared state from resetViews and the spinners fall back to their first
        // entries.
        currentSettings = filterStore.loadFromFile();
        if (currentSettings == null) return;

        // Bit 1 of evaluationCriteria gates the observer card. The same bits are used in
        // applyCardVisibility() and populateSpinners(), so the three masks must stay in step.
        // Controls on a hidden card keep their cleared values and are never loaded from the stored
        // filter.
        if ((AppSettings.evaluationCriteria & 1) != 0) {
            observerCheck.setChecked(currentSettings.observerEnabled);
            observerRadio0.setChecked(currentSettings.observerNo);
            observerRadio1.setChecked(currentSettings.observerYes);
        }
        if ((AppSettings.evaluationCriteria & 2) != 0) {
            innerBodyCheck.setChecked(currentSettings.innerBodyEnabled);
            innerBodyRadio0.setChecked(currentSettings.innerBodyNo);
            innerBodyRadio1.setChecked(currentSettings.innerBodyYes);
        }
        if ((AppSettings.evaluationCriteria & 4) != 0) {
            senseCheck.setChecked(currentSettings.senseEnabled);
            senseRadio0.setChecked(currentSettings.senseNo);
            senseRadio1.setChecked(currentSettings.senseYes);
        }
        if ((AppSettings.evaluationCriteria & 8) != 0) {
            timelineCheck.setChecked(currentSettings.timelineEnabled);
            timelineMinus1Radio.setChecked(currentSettings.timelineLast);
            timelineRadio0.setChecked(currentSettings.timelineNow);
            timelineRadio1.setChecked(currentSettings.timelineFuture);
        }
        if ((AppSettings.evaluationCriteria & 16) != 0) {
            energyCheck.setChecked(currentSettings.energyEnabled);
            energyMinus1Radio.setChecked(currentSettings.energyNegative);
            energyRadio0.setChecked(currentSettings.energyNeutral);
            energyRadio1.setChecked(currentSettings.energyPositive);
        }
        if ((AppSettings.evaluationCriteria & 32) != 0) {
            centerCheck.setChecked(currentSettings.centerEnabled);
            centerRadio1.setChecked(currentSettings.centerMoving);
            centerRadio2.setChecked(currentSettings.centerEmotional);
            centerRadio3.setChecked(currentSettings.centerMental);
        }
        if ((AppSettings.evaluationCriteria & 1024) != 0) {
            // Only the checkbox is restored for the four spinner criteria; their selections need
            // adapters, which populateSpinners sets right after this method.
            stimuliCheck.setChecked(currentSettings.stimulusEnabled);
        }
        if ((AppSettings.evaluationCriteria & 64) != 0) {
            thoughtsCheck.setChecked(currentSettings.thoughtEnabled);
        }
        if ((AppSettings.evaluationCriteria & 128) != 0) {
            feelingsCheck.setChecked(currentSettings.feelingEnabled);
        }
        if ((AppSettings.evaluationCriteria & 256) != 0) {
            currentActivitiesCheck.setChecked(currentSettings.activityEnabled);
        }
        if ((AppSettings.evaluationCriteria & 512) != 0) {
            noteCheck.setChecked(currentSettings.noteEnabled);
            // The saved note text is shown only when the note card is visible, and otherwise the
            // field keeps the empty text set by resetViews.
            noteEditText.setText(currentSettings.note);
        }
        // Timestamp and manually-added have no visibility bit and no card field, so they are
        // always restored regardless of evaluationCriteria.
        timestampCheck.setChecked(currentSettings.timestampEnabled);
        // The three timestamp radio buttons are set one by one from separate booleans, so each
        // shows exactly what was stored.
        timestamp24Radio.setChecked(currentSettings.last24Hours);
        timestampWeekRadio.setChecked(currentSettings.lastWeek);
        timestampMonthRadio.setChecked(currentSettings.lastMonth);

        manuallyAddedCheck.setChecked(currentSettings.manuallyAddedEnabled);
        manualGeneratedRadio.setChecked(currentSettings.generated);
        manualManualRadio.setChecked(currentSettings.manuallyAdded);
    }

    /**
     * Reads the state of every control, hidden ones included, into a new DbFilter; this is the
     * only place the screen turns into a filter object.
     */
    private DbFilterStore.DbFilter collectFilter() {
        // An id stays 1 whenever the lookup throws, for example when a spinner on a hidden card
        // has no adapter and getSelectedItem returns null, so toString fails.
        int thoughtId = 1;
        try {
            // The spinner holds display names, so the chosen name is turned back into an id
            // through the same repository that supplied the list.
            thoughtId = ThoughtList.getInstance(this).getIdByName(thoughtsSpinner.getSelectedItem().toString());
        } catch (Throwable ignored) {}

        int feelingId = 1;
        try {
            // The same rule applies as for thoughts: any failure during the lookup leaves
            // feelingId at 1.
            feelingId = FeelingsStore.getInstance(this).getIdByName(feelingsSpinner.getSelectedItem().toString());
        } catch (Throwable ignored) {}

        int activityId = 1;
        try {
            // The same rule applies: any failure during the lookup leaves activityId at 1.
            activityId = ActivityRepository.getInstance(this).getIdByName(currentActivitySpinner.getSelectedItem().toString());
        } catch (Throwable ignored) {}

        int stimuliId = 1;
        try {
            // The same rule applies: any failure during the lookup leaves stimuliId at 1.
            stimuliId = StimuliRepository.getInstance(this).getIdByName(stimuliSpinner.getSelectedItem().toString());
        } catch (Throwable ignored) {}

        // The constructor takes its arguments by position, so the order here must match the
        // DbFilter signature exactly. Swapping two adjacent booleans, such as observerRadio0 and
        // observerRadio1, still compiles but stores each value in the other's field.
        return new DbFilterStore.DbFilter(
                observerRadio0.isChecked(), observerRadio1.isChecked(),
                innerBodyRadio0.isChecked(), innerBodyRadio1.isChecked(),
                senseRadio0.isChecked(), senseRadio1.isChecked(),
                timelineMinus1Radio.isChecked(), timelineRadio0.isChecked(), timelineRadio1.isChecked(),
                energyMinus1Radio.isChecked(), energyRadio0.isChecked(), energyRadio1.isChecked(),
                centerRadio1.isChecked(), centerRadio2.isChecked(), centerRadio3.isChecked(),
                timestamp24Radio.isChecked(), timestampWeekRadio.isChecked(), timestampMonthRadio.isChecked(),

                observerCheck.isChecked(), innerBodyCheck.isChecked(), senseCheck.isChecked(),
                timelineCheck.isChecked(), energyCheck.isChecked(), centerCheck.isChecked(),
                thoughtsCheck.isChecked(), feelingsCheck.isChecked(), currentActivitiesCheck.isChecked(),
                noteCheck.isChecked(), timestampCheck.isChecked(),

                thoughtId, feelingId, activityId,
                noteEditText.getText().toString(),

                manualGeneratedRadio.isChecked(), manualManualRadio.isChecked(), manuallyAddedCheck.isChecked(),
                stimuliCheck.isChecked(), stimuliId
        );
    }

    /**
     * Clears every control whatever the card visibility, both at startup and when Reset is
     * pressed. Spinners go back to position 0, their first entry.
     */
    private void resetViews() {
        observerRadio0.setChecked(false);      observerRadio1.setChecked(false);
        innerBodyRadio0.setChecked(false);     innerBodyRadio1.setChecked(false);
        senseRadio0.setChecked(false);         senseRadio1.setChecked(false);
        timelineMinus1Radio.setChecked(false); timelineRadio0.setChecked(false);    timelineRadio1.setChecked(false);
        energyMinus1Radio.setChecked(false);   energyRadio0.setChecked(false);      energyRadio1.setChecked(false);
        centerRadio1.setChecked(false);        centerRadio2.setChecked(false);      centerRadio3.setChecked(false);
        timestamp24Radio.setChecked(false);    timestampWeekRadio.setChecked(false); timestampMonthRadio.setChecked(false);
        // Both manually-added radio buttons are cleared along with the other radio groups, so no
        // choice stays selected after a reset.
        manualManualRadio.setChecked(false);   manualGeneratedRadio.setChecked(false);
        observerCheck.setChecked(false);       innerBodyCheck.setChecked(false);    senseCheck.setChecked(false);
        timelineCheck.setChecked(false);       energyCheck.setChecked(false);       centerCheck.setChecked(false);
        thoughtsCheck.setChecked(false);       feelingsCheck.setChecked(false);     currentActivitiesCheck.setChecked(false);
        noteCheck.setChecked(false);           timestampCheck.setChecked(false);    stimuliCheck.setChecked(false);
        manuallyAddedCheck.setChecked(false);  thoughtsSpinner.setSelection(0);
        feelingsSpinner.setSelection(0);       currentActivitySpinner.setSelection(0);
        // The note field is emptied, so a filter collected right after a reset carries an empty
        // note string.
        stimuliSpinner.setSelection(0);        noteEditText.setText("");
    }

    // ── Event handlers ────────────────────────────────────────────────────

    private void setListeners() {
        // buildQuery gets the freshly collected filter before the screen closes, and RESULT_OK
        // then tells the calling activity that Set was pressed.
        setButton.setOnClickListener(v -> {
            filterStore.buildQuery(collectFilter());
            finishWithResult();
        });

        // Reset keeps the screen open. It clears the controls and calls deleteFilterFile, so
        // restoreFilter has no stored filter to load until one is stored again.
        resetButton.setOnClickListener(v -> {
            resetViews();
            filterStore.deleteFilterFile();
        });

        // Back finishes with no setResult call, so the caller gets Android's default
        // RESULT_CANCELED.
        backButton.setOnClickListener(v -> finish());
    }

    void finishWithResult() {
        // The Intent carries no extras, so RESULT_OK itself is the only signal the caller
        // receives.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    // ── Spinners ──────────────────────────────────────────────────────────

    private void populateSpinners() {
        // Only spinners on visible cards get an adapter here. The others stay empty, which is why
        // collectFilter falls back to id 1 for them.
        if ((AppSettings.evaluationCriteria & 64) != 0) {
            // The options come straight from the ThoughtList instance, and the position of each
            // name in the adapter follows the order of that array.
            thoughtsOptions = ThoughtList.getInstance(this).getThoughtsByUsage();
            ArrayAdapter<String> thoughtAdapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_item, thoughtsOptions);
            thoughtsSpinner.setAdapter(thoughtAdapter);
            if (currentSettings != null) {
                // The stored filter keeps an id, but the adapter holds names, so the id is turned
                // into a name before its position can be looked up.
                String saved = ThoughtList.getInstance(this).getThought(currentSettings.thoughtId);
                // "???" is the text the lookup returns for an id it cannot match. In that case the
                // selection stays at the first entry set by resetViews. For example, if thoughtId
                // 7 names an entry at index 3 of thoughtsOptions, setSelection(3) is called.
                if (!saved.equals("???")) {
                    thoughtsSpinner.setSelection(thoughtAdapter.getPosition(saved));
                }
            }
        }

        if ((AppSettings.evaluationCriteria & 128) != 0) {
            // Feelings follow the same steps as thoughts: list the names, set the adapter, then
            // select the stored feeling's name when the lookup does not return "???".
            feelingsOptions = FeelingsStore.getInstance(this).getUsedFeelings();
            ArrayAdapter<String> feelingAdapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_item, feelingsOptions);
            feelingsSpinner.setAdapter(feelingAdapter);
            if (currentSettings != null) {
                String saved = FeelingsStore.getInstance(this).getFeelingName(currentSettings.feelingId);
                if (!saved.equals("???")) {
                    feelingsSpinner.setSelection(feelingAdapter.getPosition(saved));
                }
            }
        }

        if ((AppSettings.evaluationCriteria & 256) != 0) {
            // Activities follow the same pattern, using getUsedTexts for the list and getTextById
            // for the saved activityId.
            activityOptions = ActivityRepository.getInstance(this).getUsedTexts();
            ArrayAdapter<String> activityAdapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_item, activityOptions);
            currentActivitySpinner.setAdapter(activityAdapter);
            if (currentSettings != null) {
                String saved = ActivityRepository.getInstance(this).getTextById(currentSettings.activityId);
                if (!saved.equals("???")) {
                    currentActivitySpinner.setSelection(activityAdapter.getPosition(saved));
                }
            }
        }

        if ((AppSettings.evaluationCriteria & 1024) != 0) {
            // Stimuli follow the same pattern, using the stimulusId field of the stored filter.
            stimuliOptions = StimuliRepository.getInstance(this).getUsedTexts();
            ArrayAdapter<String> stimfilterAdapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_item, stimuliOptions);
            stimuliSpinner.setAdapter(stimfilterAdapter);
            if (currentSettings != null) {
                String saved = StimuliRepository.getInstance(this).getTextById(currentSettings.stimulusId);
                if (!saved.equals("???")) {
                    stimuliSpinner.setSelection(stimfilterAdapter.getPosition(saved));
                }
            }
        }
    }

    // ── Scroll position ───────────────────────────────────────────────────

    int getSavedScroll() {
        // getPreferences opens a preference file private to this activity. The default of 0 puts
        // the first visit at the top of the list.
        return getPreferences(Context.MODE_PRIVATE).getInt("dbfilter_current_scroll", 0);
    }

    void saveScroll() {
        // commit writes the value synchronously before returning, unlike apply, so the offset is
        // stored by the time onDestroy finishes.
        getPreferences(Context.MODE_PRIVATE).edit()
                .putInt("dbfilter_current_scroll", filterScrollView.getScrollY())
                .commit();
    }
}
