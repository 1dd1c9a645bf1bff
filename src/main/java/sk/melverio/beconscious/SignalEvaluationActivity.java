/*
 * Shows a form for one stored evaluation record, lets the user answer up to eleven criteria, and
 * writes the answers back to the database. onCreate finds the views, reads the record id from the
 * launching intent, wires the listeners and cancels the matching notification. It then calls
 * loadRecord, which fills the four spinners from their list stores before bindRecord selects the
 * record's values, because selection needs the options already in place. AppSettings.method picks
 * which table and which lookup methods are used for the same record shape. The
 * AppSettings.evaluationCriteria bit mask, shared by applyCriteriaVisibility and
 * showCriteriaDialog, decides which criterion cards are shown. pendingListType remembers which
 * list was sent to LOVActivity for editing, so onResume rebuilds only that spinner and keeps its
 * choice.
 */
package sk.melverio.beconscious;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Widget fields are filled once by initViews, and the other methods dereference them without null
 * checks, so initViews must run before any of them.
 */
public class SignalEvaluationActivity extends AppCompatActivity {

    // Evaluation table columns
    private final static String myColumnObserver = "OBSERVER";
    /**
     * Keys put into the ContentValues by buildContentValues; the same twelve keys are written
     * whichever table saveEvaluation picks, so both tables are addressed with these names.
     */
    private final static String myColumnFeelInnerBody = "FEELINNERBODY";
    private final static String myColumnSensePerception = "SENSEPERCEPTION";
    private final static String myColumnTimeline = "TIMELINE";
    private final static String myColumnEnergyType = "ENERGYTYPE";
    private final static String myColumnCenter = "CENTER";
    private final static String myColumnThought = "THOUGHT";
    private final static String myColumnFeeling = "FEELING";
    private final static String myColumnCurrentActivity = "CURRENTACTIVITY";
    private final static String myColumnNote = "NOTE";
    private final static String myColumnStimulus = "STIMULUS";
    private final static String myColumnEvaluated = "EVALUATED";

    /**
     * Id of the record being edited; -1 from the intent means load the latest record, and then
     * findEtRecord or findGigRecord replaces it with that record's real id so saveEvaluation
     * updates the same row.
     */
    private int signalId;
    private Toolbar toolbar;
    /**
     * The checked radio maps to a stored code: 0 or 1 for observer, inner body and sense; -1, 0 or
     * 1 for timeline and energy; 1, 2 or 3 for center. buildContentValues and bindRecord must use
     * the same mapping.
     */
    RadioButton observerRadio0;
    RadioButton observerRadio1;
    RadioButton innerBodyRadio0;
    RadioButton innerBodyRadio1;
    RadioButton senseRadio0;
    RadioButton senseRadio1;
    RadioButton timelineMinus1Radio;
    RadioButton timeline0Radio;
    RadioButton timeline1Radio;
    RadioButton energyMinus1Radio;
    RadioButton energy0Radio;
    RadioButton energy1Radio;
    RadioButton center1Radio;
    RadioButton center2Radio;
    RadioButton center3Radio;
    AppCompatSpinner thoughtsSpinner;
    AppCompatSpinner feelingsSpinner;
    AppCompatSpinner currentActivitySpinner;
    AppCompatSpinner stimuliSpinner;
    EditText noteEdit;
    Button cancelButton;
    Button saveButton;
    Button thoughtsEditListButton;
    Button feelingsEditListButton;
    Button currentActivityEditListButton;
    Button stimuliEditListButton;
    TextView topTextView;

    /**
     * Header frames; tapping one opens the help dialog for its criterion.
     */
    FrameLayout observerFrame;
    FrameLayout innerBodyFrame;
    FrameLayout senseFrame;
    FrameLayout timelineFrame;
    FrameLayout energyFrame;
    FrameLayout centerFrame;
    FrameLayout thoughtsFrame;
    FrameLayout feelingsFrame;
    FrameLayout currentActivityFrame;
    FrameLayout noteFrame;
    FrameLayout stimuliFrame;

    /**
     * Cards wrapping each criterion; applyCriteriaVisibility shows or hides each one by its own
     * bit of AppSettings.evaluationCriteria.
     */
    CardView observerCard;
    CardView innerBodyCard;
    CardView senseCard;
    CardView timelineCard;
    CardView energyCard;
    CardView centerCard;
    CardView thoughtsCard;
    CardView feelingsCard;
    CardView currentActivityCard;
    CardView noteCard;
    CardView stimuliCard;

    /**
     * Current spinner contents; selectOption can grow them by one entry, so they may differ from
     * the enabled items the stores return.
     */
    private String[] thoughtsOptions;
    private String[] feelingsOptions;
    private String[] stimuliOptions;
    private String[] currentActivityOptions;

    /**
     * Code of the list opened for editing: 1 feelings, 2 thoughts, 3 current activity, 4 stimuli,
     * the same values sent as lov_type. -1 means nothing is pending, and restoreSpinnerSelection
     * sets it back to -1 when it is done.
     */
    private int pendingListType = -1;
    /**
     * Set from the loaded record's evaluated flag; true blocks the delayed recommendation in
     * saveEvaluation.
     */
    private boolean recommendationShown = false;

    /**
     * Must run after setContentView, because findViewById only searches the inflated layout; an id
     * missing from it would leave its field null.
     */
    private void initViews() {
        observerRadio0 = findViewById(R.id.rbEvaluateObserver0);
        observerRadio1 = findViewById(R.id.rbEvaluateObserver1);
        innerBodyRadio0 = findViewById(R.id.rbEvaluateInnerBody0);
        innerBodyRadio1 = findViewById(R.id.rbEvaluateInnerBody1);
        senseRadio0 = findViewById(R.id.rbEvaluateSense0);
        senseRadio1 = findViewById(R.id.rbEvaluateSense1);
        timelineMinus1Radio = findViewById(R.id.rbEvaluateTimelineminus1);
        timeline0Radio = findViewById(R.id.rbEvaluateTimeline0);
        timeline1Radio = findViewById(R.id.rbEvaluateTimeline1);
        energyMinus1Radio = findViewById(R.id.rbEvaluateEnergyminus1);
        energy0Radio = findViewById(R.id.rbEvaluateEnergy0);
        energy1Radio = findViewById(R.id.rbEvaluateEnergy1);
        center1Radio = findViewById(R.id.rbEvaluateCenter1);
        center2Radio = findViewById(R.id.rbEvaluateCenter2);
        center3Radio = findViewById(R.id.rbEvaluateCenter3);
        thoughtsSpinner = findViewById(R.id.spEvaluateThoughts);
        feelingsSpinner = findViewById(R.id.spEvaluateFeelings);
        currentActivitySpinner = findViewById(R.id.spEvaluateCurrentActivity);
        stimuliSpinner = findViewById(R.id.spEvaluateStimuli);
        noteEdit = findViewById(R.id.edEvaluateNote1);
        cancelButton = findViewById(R.id.btSignalEvaluationCancel1);
        saveButton = findViewById(R.id.btSignalEvaluationSave1);
        thoughtsEditListButton = findViewById(R.id.btEvaluateThoughtsEditList1);
        feelingsEditListButton = findViewById(R.id.btEvaluateFeelingsEditList1);
        currentActivityEditListButton = findViewById(R.id.btEvaluateCurrentActivityEditList1);
        stimuliEditListButton = findViewById(R.id.btEvaluateStimuliEditList1);
        observerFrame = findViewById(R.id.hbEvaluateObserver);
        innerBodyFrame = findViewById(R.id.hbEvaluateInnerBody);
        senseFrame = findViewById(R.id.hbEvaluateSense);
        timelineFrame = findViewById(R.id.hbEvaluateTimeline);
        energyFrame = findViewById(R.id.hbEvaluateEnergy);
        centerFrame = findViewById(R.id.hbEvaluateCenter);
        thoughtsFrame = findViewById(R.id.hbEvaluateThoughts);
        feelingsFrame = findViewById(R.id.hbEvaluateFeelings);
        currentActivityFrame = findViewById(R.id.hbEvaluateCurrentActivity);
        noteFrame = findViewById(R.id.hbEvaluateNote);
        stimuliFrame = findViewById(R.id.hbEvaluateStimuli);
        observerCard = findViewById(R.id.card_evaluate_observer);
        innerBodyCard = findViewById(R.id.card_evaluate_innerbody);
        senseCard = findViewById(R.id.card_evaluate_sense);
        timelineCard = findViewById(R.id.card_evaluate_timeline);
        energyCard = findViewById(R.id.card_evaluate_energy);
        centerCard = findViewById(R.id.card_evaluate_center);
        thoughtsCard = findViewById(R.id.card_evaluate_thoughts);
        feelingsCard = findViewById(R.id.card_evaluate_feelings);
        currentActivityCard = findViewById(R.id.card_evaluate_currentactivity);
        noteCard = findViewById(R.id.card_evaluate_note);
        stimuliCard = findViewById(R.id.card_evaluate_stimuli);
        topTextView = findViewById(R.id.tvSignalEvaluationTopText);
    }

    /* Zrusim notifikaciu s danym idckom, aby nebola viac zobrazena */
    private void cancelNotification() {
        // A missing extra gives -1, so a notification is cancelled only when the launching intent
        // carries a non-negative id.
        int notificationId = getIntent().getIntExtra("notification_id", -1);
        if (notificationId > -1) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
    }

    /**
     * Finishes without calling buildContentValues, so any changes made in the form are discarded.
     */
    private void closeActivity() {
        finish();
    }

    /* Pomocna metoda, ktora collectne hodnoty z formularu a vrati ich v ContentValues objekte
    * hotovom na ulozenie */
    private ContentValues buildContentValues() {

        // Every criterion puts a value on every path, so the result always holds the same twelve
        // keys. Each notFilled flag records whether its criterion was left blank, and only the
        // flags decide EVALUATED.
        ContentValues cv = new ContentValues();
        boolean notFilledObserver=false, notFilledInnerBody=false, notFilledSense=false, notFilledTimeline=false,
                notFilledEnergy=false, notFilledCenter=false, notFilledThought=false, notFilledFeeling=false,
                notFilledActivity=false, notFilledNote=false, notFilledStimuli=false;
        // Reused for each list lookup below; only the latest value matters at each step.
        int intValue=0;

        //OBSERVER
        if (observerRadio0.isChecked()) {
            cv.put(myColumnObserver, 0);
        } else if (observerRadio1.isChecked()) {
            cv.put(myColumnObserver, 1);
        } else {
            // -99 lies outside every criterion's codes, so bindRecord later checks no radio for it
            // and the answer reloads as blank.
            cv.put(myColumnObserver, -99);  // default value when no radiobutton is checked
            notFilledObserver=true;
        }
        //FEEL_INNER_BODY
        if (innerBodyRadio0.isChecked()) {
            cv.put(myColumnFeelInnerBody, 0);
        } else if (innerBodyRadio1.isChecked()) {
            cv.put(myColumnFeelInnerBody, 1);
        } else {
            cv.put(myColumnFeelInnerBody, -99);
            notFilledInnerBody = true;
        }
        //SENSE_PERCEPTION
        if (senseRadio0.isChecked()) {
            cv.put(myColumnSensePerception, 0);
        } else if (senseRadio1.isChecked()) {
            cv.put(myColumnSensePerception, 1);
        } else {
            cv.put(myColumnSensePerception, -99);
            notFilledSense = true;
        }
        //TIMELINE
        if (timelineMinus1Radio.isChecked()) {
            cv.put(myColumnTimeline, -1);
        } else if (timeline0Radio.isChecked()) {
            cv.put(myColumnTimeline, 0);
        } else if (timeline1Radio.isChecked()) {
            cv.put(myColumnTimeline, 1);
        } else {
            cv.put(myColumnTimeline, -99);
            notFilledTimeline = true;
        }
        //ENERGY_TYPE
        if (energyMinus1Radio.isChecked()) {
            cv.put(myColumnEnergyType, -1);
        } else if (energy0Radio.isChecked()) {
            cv.put(myColumnEnergyType, 0);
        } else if (energy1Radio.isChecked()) {
            cv.put(myColumnEnergyType, 1);
        } else {
            cv.put(myColumnEnergyType, -99);
            notFilledEnergy = true;
        }
        //CENTER
        if (center1Radio.isChecked()) {
            cv.put(myColumnCenter, 1);
        } else if (center2Radio.isChecked()) {
            cv.put(myColumnCenter, 2);
        } else if (center3Radio.isChecked()) {
            cv.put(myColumnCenter, 3);
        } else {
            cv.put(myColumnCenter, -99);
            notFilledCenter = true;
        }
        //THOUGHT
        intValue = ThoughtList.getInstance(this).getIdByName(thoughtsSpinner.getSelectedItem().toString());
        cv.put(myColumnThought, intValue);
        if (intValue == 1) {
            notFilledThought = true;
        }
        //FEELING
        intValue = FeelingsStore.getInstance(this).getIdByName(feelingsSpinner.getSelectedItem().toString());
        cv.put(myColumnFeeling, intValue);
        if (intValue == 1) {
            notFilledFeeling = true;
        }
        //CURRENT_ACTIVITY
        intValue = ActivityRepository.getInstance(this).getIdByName(currentActivitySpinner.getSelectedItem().toString());
        cv.put(myColumnCurrentActivity, intValue);
        if (intValue == 1) {
            notFilledActivity = true;
        }
        //NOTE
        cv.put(myColumnNote, noteEdit.getText().toString());
        if (noteEdit.getText().toString().equals("")) {
            notFilledNote = true;
        }
        //STIMULUS
        intValue = StimuliRepository.getInstance(this).getIdByName(stimuliSpinner.getSelectedItem().toString());
        cv.put(myColumnStimulus, intValue);
        if (intValue == 1) {
            notFilledStimuli = true;
        }

        //EVALUATED - not evaluated only when nothing is filled in
        if (notFilledObserver && notFilledInnerBody && notFilledSense && notFilledTimeline &&
                notFilledEnergy && notFilledCenter && notFilledNote && notFilledStimuli &&
                notFilledThought && notFilledFeeling && notFilledActivity) {
            cv.put(myColumnEvaluated, false);
        } else {
            cv.put(myColumnEvaluated, true);
        }

        return cv;
    }

    /* Metoda vratia spravny index vybranej polozky zoznamu */
    private void restoreSpinnerSelection() {

        // The id is read from the old selection before the adapter is replaced, because a new
        // adapter resets the selection and the old text would be lost. The name is then fetched
        // again by that id, so an item renamed in LOVActivity is selected under its new name.
        if (pendingListType == 2) {
            int thoughtId = ThoughtList.getInstance(this).getIdByName(thoughtsSpinner.getSelectedItem().toString());
            thoughtsOptions = ThoughtList.getInstance(this).getEnabledThoughts();
            ArrayAdapter<String> thoughtsAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, thoughtsOptions);
            thoughtsSpinner.setAdapter(thoughtsAdapter);
            String thoughtName = ThoughtList.getInstance(this).getThought(thoughtId);
            // When the lookup returns the literal "???", nothing is selected or added, and the
            // spinner stays on the first item of the new adapter.
            if (!thoughtName.equals("???")) {
                thoughtsOptions = selectOption(thoughtsSpinner, thoughtsOptions, thoughtName);
            }
        }

        // Same steps for the feelings list, using the store's lookup of a name by id.
        if (pendingListType == 1) {
            int feelingId = FeelingsStore.getInstance(this).getIdByName(feelingsSpinner.getSelectedItem().toString());
            feelingsOptions = FeelingsStore.getInstance(this).getEnabledFeelings();
            ArrayAdapter<String> feelingsAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, feelingsOptions);
            feelingsSpinner.setAdapter(feelingsAdapter);
            String feelingsName = FeelingsStore.getInstance(this).getFeelingName(feelingId);
            if (!feelingsName.equals("???")) {
                feelingsOptions = selectOption(feelingsSpinner, feelingsOptions, feelingsName);
            }
        }

        // Same steps for the current activity list.
        if (pendingListType == 3) {
            int activityId = ActivityRepository.getInstance(this).getIdByName(currentActivitySpinner.getSelectedItem().toString());
            currentActivityOptions = ActivityRepository.getInstance(this).getEnabledTexts();
            ArrayAdapter<String> activityAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, currentActivityOptions);
            currentActivitySpinner.setAdapter(activityAdapter);
            String activityName = ActivityRepository.getInstance(this).getTextById(activityId);
            if (!activityName.equals("???")) {
                currentActivityOptions = selectOption(currentActivitySpinner, currentActivityOptions, activityName);
            }
        }

        // Same steps for the stimuli list.
        if (pendingListType == 4) {
            int stimulusId = StimuliRepository.getInstance(this).getIdByName(stimuliSpinner.getSelectedItem().toString());
            stimuliOptions = StimuliRepository.getInstance(this).getEnabledTexts();
            ArrayAdapter<String> stimuliAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, stimuliOptions);
            stimuliSpinner.setAdapter(stimuliAdapter);
            String stimulusName = StimuliRepository.getInstance(this).getTextById(stimulusId);
            if (!stimulusName.equals("???")) {
                stimuliOptions = selectOption(stimuliSpinner, stimuliOptions, stimulusName);
            }
        }

        // Cleared so that a later onResume without a list edit does not rebuild any spinner.
        pendingListType = -1;
    }

    private void saveEvaluation() {
        // The values are built from the current widgets, including those on hidden cards.
        ContentValues cv = buildContentValues();
        // Method "et" writes to BCET; any other method value writes to BCGIG. This is the same
        // split loadRecord uses to read the record.
        String table = (AppSettings.method.equals("et")) ? "BCET" : "BCGIG";
        int valueCount = cv.size();
        if (valueCount > 0) {
            // A result of 0 means no row was updated; this is only logged, and the activity still
            // closes below.
            if (DatabaseHelper.updateEvaluationRow(this, table, cv, signalId) == 0) {
                Logger.appendLog(this, "Error while updating record , id=" + signalId);
            }
            // Zavolam activitu s odporucanim na zadefinovanie vzoru. Zaroven iba prva evaluacia.
            if (AppSettings.showRecommendation & !recommendationShown) {
                // The Runnable runs 300 ms later on the current thread's Looper, after finish()
                // below has been called. openRecommendation then reads the spinner selections
                // still held by this instance.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openRecommendation();
                    }
                }, 300);
            }
        }
        // Runs on every path, so pressing Save always closes the form.
        finish();
    }

    /**
     * Bit order: observer 1, inner body 2, sense 4, timeline 8, energy 0x10, center 0x20, thoughts
     * 0x40, feelings 0x80, current activity 0x100, note 0x200, stimuli 0x400. This is item index i
     * of showCriteriaDialog as bit 1 << i. For example, a mask of 0x41 shows only the observer and
     * thoughts cards.
     */
    private void applyCriteriaVisibility() {
        if ((AppSettings.evaluationCriteria & 1) == 0) {
            observerCard.setVisibility(View.GONE);
        } else {
            observerCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 2) == 0) {
            innerBodyCard.setVisibility(View.GONE);
        } else {
            innerBodyCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 4) == 0) {
            senseCard.setVisibility(View.GONE);
        } else {
            senseCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 8) == 0) {
            timelineCard.setVisibility(View.GONE);
        } else {
            timelineCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 0x10) == 0) {
            energyCard.setVisibility(View.GONE);
        } else {
            energyCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 0x20) == 0) {
            centerCard.setVisibility(View.GONE);
        } else {
            centerCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 0x40) == 0) {
            thoughtsCard.setVisibility(View.GONE);
        } else {
            thoughtsCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 0x80) == 0) {
            feelingsCard.setVisibility(View.GONE);
        } else {
            feelingsCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 0x100) == 0) {
            currentActivityCard.setVisibility(View.GONE);
        } else {
            currentActivityCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 0x200) == 0) {
            noteCard.setVisibility(View.GONE);
        } else {
            noteCard.setVisibility(View.VISIBLE);
        }
        if ((AppSettings.evaluationCriteria & 0x400) == 0) {
            stimuliCard.setVisibility(View.GONE);
        } else {
            stimuliCard.setVisibility(View.VISIBLE);
        }
        // The whole mask is compared, so the warning appears only when every bit is zero and no
        // card is visible.
        if (AppSettings.evaluationCriteria == 0) { // All switch-off
            // Display a warning dialog
            DialogHelper.showWarningDialog(this, "", getResources().getString(R.string.activity_evaluation_no_criteria));
        }
    }

    /**
     * Each edit-list button stores its list code in pendingListType before starting LOVActivity,
     * so onResume knows which single spinner to rebuild on return.
     */
    private void setListeners() {
        // Cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeActivity();
            }
        });

        // Save button
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveEvaluation();
            }
        });

        // Edit thoughts list button
        thoughtsEditListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Set before startActivity so the code is already in place when onResume runs on
                // return.
                pendingListType = 2;
                Intent intent = new Intent(SignalEvaluationActivity.this, LOVActivity.class);
                intent.putExtra("lov_type", 2);
                startActivity(intent);
            }
        });

        // Edit feelings list button
        feelingsEditListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pendingListType = 1;
                Intent intent = new Intent(SignalEvaluationActivity.this, LOVActivity.class);
                intent.putExtra("lov_type", 1);
                startActivity(intent);
            }
        });

        // Edit currentActivity list button
        currentActivityEditListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pendingListType = 3;
                Intent intent = new Intent(SignalEvaluationActivity.this, LOVActivity.class);
                intent.putExtra("lov_type", 3);
                startActivity(intent);
            }
        });

        // Edit stimuli list button
        stimuliEditListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pendingListType = 4;
                Intent intent = new Intent(SignalEvaluationActivity.this, LOVActivity.class);
                intent.putExtra("lov_type", 4);
                startActivity(intent);
            }
        });

        // Listener pre kliknutie na nadpis OBSERVER - zobrazenie help alert dialogu
        observerFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_observer),
                        getResources().getString(R.string.evaluate_help_option_observer));
            }
        });

        // Listener pre kliknutie na nadpis INNER BODY - zobrazenie help alert dialogu
        innerBodyFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_innerbody),
                        getResources().getString(R.string.evaluate_help_option_innerbody));
            }
        });

        // Listener pre kliknutie na nadpis SENSE - zobrazenie help alert dialogu
        senseFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_sense),
                        getResources().getString(R.string.evaluate_help_option_sense));
            }
        });

        // Listener pre kliknutie na nadpis TIMELINE - zobrazenie help alert dialogu
        timelineFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_timeline),
                        getResources().getString(R.string.evaluate_help_option_timeline));
            }
        });

        // Listener pre kliknutie na nadpis ENERGY - zobrazenie help alert dialogu
        energyFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_energy),
                        getResources().getString(R.string.evaluate_help_option_energy));
            }
        });

        // Listener pre kliknutie na nadpis CENTER - zobrazenie help alert dialogu
        centerFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_center),
                        getResources().getString(R.string.evaluate_help_option_center));
            }
        });

        // Listener pre kliknutie na nadpis THOUGHT - zobrazenie help alert dialogu
        thoughtsFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_thoughts),
                        getResources().getString(R.string.evaluate_help_option_thoughts));
            }
        });

        // Listener pre kliknutie na nadpis FEELING - zobrazenie help alert dialogu
        feelingsFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_feelings),
                        getResources().getString(R.string.evaluate_help_option_feelings));
            }
        });

        // Listener pre kliknutie na nadpis CURRENTACTIVITY - zobrazenie help alert dialogu
        currentActivityFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_currentactivity),
                        getResources().getString(R.string.evaluate_help_option_currentactivity));
            }
        });

        // Listener pre kliknutie na nadpis NOTE - zobrazenie help alert dialogu
        noteFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_note),
                        getResources().getString(R.string.evaluate_help_option_note));
            }
        });

        // Listener pre kliknutie na nadpis STIMULI - zobrazenie help alert dialogu
        stimuliFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.showHelpDialog(SignalEvaluationActivity.this,
                        getResources().getString(R.string.evaluate_title_stimuli),
                        getResources().getString(R.string.evaluate_help_option_stimuli));
            }
        });
    }

    /**
     * Fills all four spinners with the enabled items from their stores and keeps the arrays in the
     * options fields, which bindRecord and selectOption may extend. Must run before bindRecord,
     * because selection needs the adapters loaded.
     */
    private void loadSpinnerAdapters() {
        thoughtsOptions = ThoughtList.getInstance(this).getEnabledThoughts();
        ArrayAdapter<String> thoughtsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, thoughtsOptions);
        thoughtsSpinner.setAdapter(thoughtsAdapter);

        feelingsOptions = FeelingsStore.getInstance(this).getEnabledFeelings();
        ArrayAdapter<String> feelingsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, feelingsOptions);
        feelingsSpinner.setAdapter(feelingsAdapter);

        currentActivityOptions = ActivityRepository.getInstance(this).getEnabledTexts();
        ArrayAdapter<String> activityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, currentActivityOptions);
        currentActivitySpinner.setAdapter(activityAdapter);

        stimuliOptions = StimuliRepository.getInstance(this).getEnabledTexts();
        ArrayAdapter<String> stimuliAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, stimuliOptions);
        stimuliSpinner.setAdapter(stimuliAdapter);
    }

    /**
     * Looks up a recommendation by the stimulus, thought and feeling ids currently selected, in
     * that order. Only when one is found does it fetch the pattern id for the same three ids and
     * open PatternRecommendationActivity with it under pattern_id. Otherwise it only writes a log
     * entry.
     */
    private void openRecommendation() {
        if (DatabaseHelper.getPatternRecommendation(this,
                StimuliRepository.getInstance(this).getIdByName(stimuliSpinner.getSelectedItem().toString()),
                ThoughtList.getInstance(this).getIdByName(thoughtsSpinner.getSelectedItem().toString()),
                FeelingsStore.getInstance(this).getIdByName(feelingsSpinner.getSelectedItem().toString())) != null) {
            int patternId=DatabaseHelper.getPatternId(this,
                    StimuliRepository.getInstance(this).getIdByName(stimuliSpinner.getSelectedItem().toString()),
                    ThoughtList.getInstance(this).getIdByName(thoughtsSpinner.getSelectedItem().toString()),
                    FeelingsStore.getInstance(this).getIdByName(feelingsSpinner.getSelectedItem().toString()));
            Intent intent = new Intent(this, PatternRecommendationActivity.class);
            intent.putExtra("pattern_id", patternId);
            startActivity(intent);
        } else {
            Logger.appendLog(this, "Text of recommendation not found");
        }

    }

    /* Metoda naplni formular datami zaznamu */
    private void bindRecord(DatabaseHelper.Evaluation record) {

        // The flag comes from the record, so saveEvaluation can offer a recommendation only for a
        // record that was not evaluated before.
        recommendationShown = record.evaluated;

        // Ak bola evaluacia vytvorena manualne, zobrazim hlasku
        if (record.manuallyAdded) {
            // The top text changes only for manually added records; otherwise the layout's own
            // text stays.
            topTextView.setText(getString(R.string.evaluate_text_reccommendation_manually));
        }

        // Values outside a criterion's codes, such as the -99 saved for a blank answer, check no
        // radio, so the answer stays blank in the form.
        int value = record.observer;       //OBSERVER
        if (value == 1) {
            observerRadio1.setChecked(true);
        } else if (value == 0) {
            observerRadio0.setChecked(true);
        }

        value = record.feelInnerBody;           //INNER_BODY
        if (value == 1) {
            innerBodyRadio1.setChecked(true);
        } else if (value == 0) {
            innerBodyRadio0.setChecked(true);
        }

        value = record.sensePerception;           //SENSATION
        if (value == 1) {
            senseRadio1.setChecked(true);
        } else if (value == 0) {
            senseRadio0.setChecked(true);
        }

        value = record.timeline;           //TIMELINE
        if (value == -1) {
            timelineMinus1Radio.setChecked(true);
        } else if (value == 0) {
            timeline0Radio.setChecked(true);
        } else if (value == 1) {
            timeline1Radio.setChecked(true);
        }

        value = record.energyType;           //ENERGY
        if (value == -1) {
            energyMinus1Radio.setChecked(true);
        } else if (value == 0) {
            energy0Radio.setChecked(true);
        } else if (value == 1) {
            energy1Radio.setChecked(true);
        }

        value=record.center;           //CENTER
        if (value==1) {
            center1Radio.setChecked(true);
        } else if (value==2) {
            center2Radio.setChecked(true);
        } else if (value==3) {
            center3Radio.setChecked(true);
        }

        //THOUGHTS
        if (record.thought >= 0) {
            String thoughtName = ThoughtList.getInstance(this).getThought(record.thought);
            thoughtsOptions = selectOption(thoughtsSpinner, thoughtsOptions, thoughtName);
        }

        //FEELINGS
        if (record.feeling >= 0) {
            String feelingsName = FeelingsStore.getInstance(this).getFeelingName(record.feeling);
            feelingsOptions = selectOption(feelingsSpinner, feelingsOptions, feelingsName);
        }

        //CURRENT_ACTIVITY
        if (record.currentActivity >= 0) {
            String activityName = ActivityRepository.getInstance(this).getTextById(record.currentActivity);
            currentActivityOptions = selectOption(currentActivitySpinner, currentActivityOptions, activityName);
        }

        //NOTE
        if (!record.note.equals("")) {
            noteEdit.setText(record.note);
        }

        //STIMULUS
        if (record.stimulus >= 0) {
            String stimuliName = StimuliRepository.getInstance(this).getTextById(record.stimulus);
            stimuliOptions = selectOption(stimuliSpinner, stimuliOptions, stimuliName);
        }
    }

    /**
     * Selects name in the spinner. A name the options lack (its list item was disabled after the
     * record was saved) is added to them, so the spinner always has a selected item and the
     * record keeps its value when saved.
     */
    private String[] selectOption(AppCompatSpinner spinner, String[] options, String name) {
        // Works on a copy of options, so callers must store the returned array to keep the field
        // in step with the adapter. For example, options {A, B} and name C give the list {A, B,
        // C}, a new adapter, selection 2 and a returned array of three items. When the name is
        // already present, the existing adapter stays and only the selected index changes.
        List<String> list = new ArrayList<>(Arrays.asList(options));
        if (!list.contains(name)) {
            list.add(name);
            spinner.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, list));
        }
        spinner.setSelection(list.indexOf(name));
        return list.toArray(new String[]{});
    }

    /* Nacitanie vybraneho zaznamu pre evaluaciu z databazy a naplnenie formulara */
    private void loadRecord() {

        // Spinners are filled first because bindRecord selects values within them.
        loadSpinnerAdapters();

        // Both branches differ only in their lookup methods. When no record is found the activity
        // finishes, but finish() does not return, so applyCriteriaVisibility below still runs.
        if (AppSettings.method.equals("et")) {
            DatabaseHelper.Evaluation evaluationRecord = findEtRecord(this.signalId);
            if (evaluationRecord == null) {
                Logger.appendLog(this, "Error while reading record , id=" + this.signalId);
                finish();
            } else {
                // The subtitle shows the record's timestamp through DateUtils.formatDateTime.
                toolbar.setSubtitle(DateUtils.formatDateTime(evaluationRecord.timestamp));
                bindRecord(evaluationRecord);
            }
        } else {
            DatabaseHelper.Evaluation gigRecord = findGigRecord(this.signalId);
            if (gigRecord == null) {
                Logger.appendLog(this, "Error while reading record , id=" + this.signalId);
                finish();
            } else {
                toolbar.setSubtitle(DateUtils.formatDateTime(gigRecord.timestamp));
                bindRecord(gigRecord);
            }
        }
        // Runs after binding; visibility changes only what the user sees, not which values
        // buildContentValues reads.
        applyCriteriaVisibility();
    }

    /**
     * A non-negative id fetches that record. A negative id fetches the latest one and copies its
     * id into signalId so a later save updates it. Returns null when nothing is found, and
     * loadRecord handles that.
     */
    private DatabaseHelper.Evaluation findEtRecord(int entry_id) {
        DatabaseHelper.Evaluation result;

        if (entry_id >= 0) {
            result = DatabaseHelper.getEvaluation(this, entry_id);
        } else {
            result = DatabaseHelper.getLatestEvaluation(this);
            if (result != null) this.signalId = result.id;
        }
        return result;
    }

    /**
     * Same rules as findEtRecord, using the gig lookups.
     */
    private DatabaseHelper.Evaluation findGigRecord(int entry_id) {
        DatabaseHelper.Evaluation result;

        if (entry_id >= 0) {
            result = DatabaseHelper.getGigEvaluation(this, entry_id);
        } else {
            result = DatabaseHelper.getLatestGig(this);
            if (result != null) this.signalId = result.id;
        }
        return result;
    }

    /**
     * Item order must match the bit order in applyCriteriaVisibility, because item i stands for
     * bit 1 << i. Reordering or inserting items would switch the wrong cards.
     */
    public void showCriteriaDialog() {
        final CharSequence[] items = {
                getString(R.string.evaluate_title_observer).toLowerCase(),
                getString(R.string.evaluate_title_innerbody).toLowerCase(),
                getString(R.string.evaluate_title_sense).toLowerCase(),
                getString(R.string.evaluate_title_timeline).toLowerCase(),
                getString(R.string.evaluate_title_energy).toLowerCase(),
                getString(R.string.evaluate_title_center).toLowerCase(),
                getString(R.string.evaluate_title_thoughts).toLowerCase(),
                getString(R.string.evaluate_title_feelings).toLowerCase(),
                getString(R.string.evaluate_title_currentactivity).toLowerCase(),
                getString(R.string.evaluate_title_note).toLowerCase(),
                getString(R.string.evaluate_title_stimuli).toLowerCase()
        };

        // Each item is pre-checked from the current mask; with eleven items, bits 0 to 10 are
        // read.
        final boolean[] checkedItems = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            checkedItems[i] = (AppSettings.evaluationCriteria & (1 << i)) != 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.popupTheme);
        builder.setTitle(getString(R.string.evaluate_dialog_criteria_title));
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The final array is shared with the positive-button handler, so toggles build up
                // here until the user confirms. Cancel leaves AppSettings untouched.
                checkedItems[which] = isChecked;
            }
        });

        builder.setPositiveButton(getString(R.string.bt_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The mask is rebuilt from zero, so only the eleven item bits survive. For
                // example, observer and note checked give 1 | 0x200 = 0x201.
                int selection = 0;
                for (int i = 0; i < items.length; i++) {
                    if (checkedItems[i]) {
                        selection |= (1 << i);
                    }
                }
                // The new mask is handed to AppSettings before the cards are refreshed, because
                // applyCriteriaVisibility reads the mask from AppSettings.
                AppSettings.saveEvaluationCriteria(SignalEvaluationActivity.this, selection);
                applyCriteriaVisibility();
                // Shows information when the chosen criteria turn off what patterns need; the
                // selection is kept either way.
                if (!AppSettings.arePatternCriteriaEnabled()) {
                    DialogHelper.showInfoDialog(SignalEvaluationActivity.this, "", getResources()
                            .getString(R.string.info_message_pattern_criteria_disabled));
                }
            }
        });

        builder.setNegativeButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are set before super.onCreate and setContentView so the inflated views
        // use them. Later in onCreate, initViews must precede setListeners and loadRecord, and
        // signalId must be read before loadRecord, which uses it to find the record.
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signal_evaluation);

        // Find toolbar
        toolbar = findViewById(R.id.toolbar_main);
        // Apply style to toolbar
        AppSettings.styleToolbar(toolbar, this);
        // Nastavím custom toolbar ako app bar
        setSupportActionBar(toolbar);
        // Set title
        getSupportActionBar().setTitle(getString(R.string.title_activity_signalevaluation));
        // Add back button to toolbar
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Apply style to drop down menu
        toolbar.setPopupTheme(AppSettings.popupTheme);
        // Find widgets
        initViews();
        // Get record ID from intent
        this.signalId = getIntent().getIntExtra("signal_id", -1);
        // Add listeners to control buttons
        setListeners();
        // Cancel notification (if any)
        cancelNotification();
        // Load displayed record
        loadRecord();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu's criteria item leads to showCriteriaDialog through onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_signalevaluation, menu);
        AppSettings.styleMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The criteria item opens the dialog. The toolbar back arrow arrives as android.R.id.home
        // and closes without saving, like the Cancel button.
        int id = item.getItemId();
        if (id == R.id.optmenu_signal_evaluation_criteria) {
            showCriteriaDialog();
            return true;
        }
        if (id == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Returning from LOVActivity lands here, and a pending list code rebuilds that one
        // spinner. onResume also runs right after onCreate, when pendingListType is still -1, so
        // the first load is not repeated.
        super.onResume();
        if (pendingListType > -1) restoreSpinnerSelection();
    }

}
