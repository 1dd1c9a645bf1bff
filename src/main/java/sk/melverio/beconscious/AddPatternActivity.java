/*
 * Edits or creates a row in the BCPATTERNS table. A row holds a name, a recommendation and one
 * stimulus, thought and feeling, each picked from a spinner of enabled entries. onCreate reads the
 * pattern id and preselect ids from the intent, binds views, attaches listeners, fills the
 * spinners and then selects the stored or requested entries. The edit buttons open LOVActivity and
 * record in pendingPicker which list is being edited; onResume then reloads only that spinner
 * while keeping its chosen entry. Saving checks the form and duplicates, updates the row for a
 * positive id or inserts a new one, and closes the screen.
 */
package sk.melverio.beconscious;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

public class AddPatternActivity extends AppCompatActivity {

    FrameLayout stimuliHelpFrame, thoughtsHelpFrame, feelingsHelpFrame, recommendationHelpFrame, nameHelpFrame;
    Button cancelButton, saveButton, stimuliEditButton, thoughtsEditButton, feelingsEditButton;
    EditText nameEdit, recommendationEdit;
    //
    AppCompatSpinner stimuliSpinner, thoughtsSpinner, feelingsSpinner;
    private String stimuliOptions[];
    private String thoughtsOptions[];
    private String feelingsOptions[];
    //
    int patternId = 0;
    /**
     * Each component defaults to 1; populateFields preselects from these only when all three are
     * above 1.
     */
    int stimulusId = 1;
    int thoughtId = 1;
    int feelingId = 1;
    //
    private int pendingPicker = -1;

    private Toolbar toolbar;

    private void bindViews() {
        thoughtsSpinner    = findViewById(R.id.spAddPatternThoughts);
        feelingsSpinner    = findViewById(R.id.spAddPatternFeelings);
        stimuliSpinner     = findViewById(R.id.spAddPatternStimuli);
        nameEdit           = findViewById(R.id.edAddPatternName1);
        recommendationEdit = findViewById(R.id.edAddPatternReccommendation1);

        cancelButton  = findViewById(R.id.btAddPatternCancel1);
        saveButton    = findViewById(R.id.btAddPatternSave1);
        thoughtsEditButton  = findViewById(R.id.btAddPatternThoughtsEditList1);
        feelingsEditButton  = findViewById(R.id.btAddPatternFeelingsEditList1);
        stimuliEditButton   = findViewById(R.id.btAddPatternStimuliEditList1);

        stimuliHelpFrame        = findViewById(R.id.hbAddPatternStimuli);
        thoughtsHelpFrame       = findViewById(R.id.hbAddPatternThoughts);
        feelingsHelpFrame       = findViewById(R.id.hbAddPatternFeelings);
        nameHelpFrame           = findViewById(R.id.hbAddPatternName);
        recommendationHelpFrame = findViewById(R.id.hbAddPatternReccommendation);
    }

    private void cancel() {
        finish();
    }

    /**
     * The values passed on are what getIdByName returns for each selected name, the same values
     * buildValues stores.
     */
    private boolean patternExists() {
        int idStimulus = StimuliRepository.getInstance(this).getIdByName(stimuliSpinner.getSelectedItem().toString());
        int idThought = ThoughtList.getInstance(this).getIdByName(thoughtsSpinner.getSelectedItem().toString());
        int idFeeling = FeelingsStore.getInstance(this).getIdByName(feelingsSpinner.getSelectedItem().toString());
        // Only the three component ids are compared, so two patterns with different names but the
        // same stimulus, thought and feeling count as duplicates.
        return DatabaseHelper.patternExists(this, idStimulus, idThought, idFeeling);
    }

    private void readIntentExtras() {
        // Missing extras fall back to 0 for the pattern and 1 for each component, which
        // populateFields treats as nothing to preselect.
        patternId = getIntent().getIntExtra("pattern_id", 0);
        stimulusId = getIntent().getIntExtra("pattern_stimulus", 1);
        thoughtId = getIntent().getIntExtra("pattern_thought", 1);
        feelingId = getIntent().getIntExtra("pattern_feeling", 1);
    }

    private ContentValues buildValues() {
        ContentValues values = new ContentValues();
        values.put("NAME", nameEdit.getText().toString());
        // Each component is stored as the id that its selected spinner text maps to, not as the
        // text itself.
        values.put("STIMULUS", StimuliRepository.getInstance(this).getIdByName(stimuliSpinner.getSelectedItem().toString()));
        values.put("THOUGHT", ThoughtList.getInstance(this).getIdByName(thoughtsSpinner.getSelectedItem().toString()));
        values.put("FEELING", FeelingsStore.getInstance(this).getIdByName(feelingsSpinner.getSelectedItem().toString()));
        values.put("RECOMMENDATION", recommendationEdit.getText().toString());
        return values;
    }

    private boolean isFormFilled() {
        // The name must be non-empty (a name made only of spaces still passes), and no spinner may
        // rest on the "---" entry; any one failure makes the result false.
        boolean isOk = !nameEdit.getText().toString().equals("");
        if (stimuliSpinner.getSelectedItem().toString().equals("---")) {
            isOk = false;
        }
        if (thoughtsSpinner.getSelectedItem().toString().equals("---")) {
            isOk = false;
        }
        if (feelingsSpinner.getSelectedItem().toString().equals("---")) {
            isOk = false;
        }
        return isOk;
    }

    private void applyPickedItem() {
        // The current choice is captured as an id before the list is reloaded, then looked up by
        // text in the new adapter, so the selection survives the rebuild; if the lookup gives
        // "???", the spinner stays at the new adapter's first position.
        if (pendingPicker == 2) {
            int selectedId = ThoughtList.getInstance(this).getIdByName(thoughtsSpinner.getSelectedItem().toString());
            ArrayAdapter<String> myAdap = null;
            thoughtsOptions = ThoughtList.getInstance(this).getEnabledThoughts();
            myAdap = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, thoughtsOptions);
            thoughtsSpinner.setAdapter(myAdap);
            String s = ThoughtList.getInstance(this).getThought(selectedId);
            if (!(s.equals("???"))) {
                thoughtsSpinner.setSelection(myAdap.getPosition(s));
            }
        }
        if (pendingPicker == 1) {
            int selectedId = FeelingsStore.getInstance(this).getIdByName(feelingsSpinner.getSelectedItem().toString());
            ArrayAdapter<String> myAdap = null;
            feelingsOptions = FeelingsStore.getInstance(this).getEnabledFeelings();
            myAdap = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, feelingsOptions);
            feelingsSpinner.setAdapter(myAdap);
            String s = FeelingsStore.getInstance(this).getFeelingName(selectedId);
            if (!(s.equals("???"))) {
                feelingsSpinner.setSelection(myAdap.getPosition(s));
            }
        }
        if (pendingPicker == 4) {
            int selectedId = StimuliRepository.getInstance(this).getIdByName(stimuliSpinner.getSelectedItem().toString());
            ArrayAdapter<String> myAdap = null;
            stimuliOptions = StimuliRepository.getInstance(this).getEnabledTexts();
            myAdap = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stimuliOptions);
            stimuliSpinner.setAdapter(myAdap);
            String s = StimuliRepository.getInstance(this).getTextById(selectedId);
            if (!(s.equals("???"))) {
                stimuliSpinner.setSelection(myAdap.getPosition(s));
            }
        }
        // Reset so a later resume that did not come back from a list editor does not reload again.
        pendingPicker = -1;
    }

    private void savePattern() {
        // Checks run in order: form first, then duplicates for new patterns only, then the write;
        // each failed check shows a warning and leaves the screen open.
        if (!isFormFilled()) {
            DialogHelper.showWarningDialog(this, "", getString(R.string.activity_addpattern_error_notfilled));
            return;
        }
        // Edits skip the duplicate check, so saving an existing pattern with its own unchanged
        // components is not blocked.
        if ((patternId == 0) && (patternExists())) {
            DialogHelper.showWarningDialog(this, "", getString(R.string.activity_addpattern_error_patternexists));
            return;
        }

        ContentValues values = buildValues();
        try {
            DatabaseHelper mDbHelper = new DatabaseHelper(this);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // With the flag off, a new pattern is refused once BCPATTERNS holds any row: for
            // example, with one stored pattern and patternId 0 the limitation dialog is shown and
            // the method returns, while edits of existing rows still go through.
            if (!FeatureFlags.enabled) {
                if (DatabaseUtils.queryNumEntries(db, "BCPATTERNS") > 0) {
                    if (patternId <= 0) {
                        DialogHelper.showInfoDialog(this, getResources().getString(R.string.info_message_limitation_of_free_version_title),
                                getResources().getString(R.string.info_message_limitation_of_free_version_patterns));
                        if (db != null) db.close();
                        return;
                    }
                }
            }
            if (patternId > 0) {
                // Which row to update, based on the ID
                String selection = "_id = ?";
                String[] selectionArgs = {Integer.toString(patternId)};
                int count = db.update(
                        "BCPATTERNS",
                        values, selection,
                        selectionArgs);
                // A count of 0 means no row had that _id; this is only logged, and the screen
                // still closes.
                if (count == 0) {
                    Logger.appendLog(this, "Error while updating record , id=" + patternId);
                }
            } else {
                // New rows start out not selected and enabled.
                values.put("SELECTED", false);
                values.put("ENABLED", true);
                db.insert("BCPATTERNS", null, values);
            }
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            // Any exception during the write is logged only, and finish below still runs, so
            // nothing is shown on screen.
            Logger.appendLog(this, "Error while saving pattern: " + e.toString());
        }
        finish();
    }

    private void setListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePattern();
            }
        });

        thoughtsEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same code is stored here and passed as lov_type, so onResume knows which
                // spinner to rebuild after LOVActivity returns.
                pendingPicker = 2;
                Intent intent = new Intent(AddPatternActivity.this, LOVActivity.class);
                intent.putExtra("lov_type", 2);
                startActivity(intent);
            }
        });

        feelingsEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingPicker = 1;
                Intent intent = new Intent(AddPatternActivity.this, LOVActivity.class);
                intent.putExtra("lov_type", 1);
                startActivity(intent);
            }
        });

        stimuliEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingPicker = 4;
                Intent intent = new Intent(AddPatternActivity.this, LOVActivity.class);
                intent.putExtra("lov_type", 4);
                startActivity(intent);
            }
        });

        // Each help frame opens a help dialog with the title and text for its own field.
        stimuliHelpFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showHelpDialog(AddPatternActivity.this,
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_title_stimuli),
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_help_option_stimuli));
            }
        });

        thoughtsHelpFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showHelpDialog(AddPatternActivity.this,
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_title_thoughts),
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_help_option_thoughts));
            }
        });

        feelingsHelpFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showHelpDialog(AddPatternActivity.this,
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_title_feelings),
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_help_option_feelings));
            }
        });

        nameHelpFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showHelpDialog(AddPatternActivity.this,
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_title_name),
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_help_option_name));
            }
        });

        recommendationHelpFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showHelpDialog(AddPatternActivity.this,
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_title_reccommendation),
                                            AddPatternActivity.this.getResources().getString(R.string.addpattern_help_option_reccommendation));
            }
        });


    }

    private void loadSpinnerAdapters() {
        // Each spinner lists only the enabled entries of its source; the arrays are kept in fields
        // so applyPickedItem can replace them.
        thoughtsOptions = ThoughtList.getInstance(this).getEnabledThoughts();
        ArrayAdapter<String> thoughtsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, thoughtsOptions);
        thoughtsSpinner.setAdapter(thoughtsAdapter);

        feelingsOptions = FeelingsStore.getInstance(this).getEnabledFeelings();
        ArrayAdapter<String> feelingsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, feelingsOptions);
        feelingsSpinner.setAdapter(feelingsAdapter);

        stimuliOptions = StimuliRepository.getInstance(this).getEnabledTexts();
        ArrayAdapter<String> stimuliAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stimuliOptions);
        stimuliSpinner.setAdapter(stimuliAdapter);

    }

    private void populateFields() {

        if (patternId > 0) {//Editing Pattern
            // For an edit, the stored row is loaded and each component is selected by its text; a
            // component whose lookup gives "???" stays at the first position.
            DatabaseHelper.Pattern pattern = DatabaseHelper.getPattern(this, patternId);

            nameEdit.setText(pattern.name);
            recommendationEdit.setText(pattern.recommendation);

            //Stimulus
            String s = StimuliRepository.getInstance(this).getTextById(pattern.stimulus);
            if (!(s.equals("???"))) {
                // The cast relies on loadSpinnerAdapters having installed an ArrayAdapter of
                // strings, so populateFields must run after it.
                stimuliSpinner.setSelection(((ArrayAdapter<String>) stimuliSpinner.getAdapter()).getPosition(s));
            }
            //Thought TH
            s = ThoughtList.getInstance(this).getThought(pattern.thought);
            if (!(s.equals("???"))) {
                thoughtsSpinner.setSelection(((ArrayAdapter<String>) thoughtsSpinner.getAdapter()).getPosition(s));
            }

            //Feeling FE
            s = FeelingsStore.getInstance(this).getFeelingName(pattern.feeling);
            if (!(s.equals("???"))) {
                feelingsSpinner.setSelection(((ArrayAdapter<String>) feelingsSpinner.getAdapter()).getPosition(s));
            }
        }
        // This block is independent of the edit branch, so intent ids override stored ones when
        // all three are above 1: stimulus 3, thought 2 and feeling 5 preselect all three, but a
        // thought of 1 skips the whole block.
        if ((stimulusId > 1) && (thoughtId > 1) && (feelingId > 1)) {
            //Stimulus
            String s = StimuliRepository.getInstance(this).getTextById(stimulusId);
            if (!(s.equals("???"))) {
                stimuliSpinner.setSelection(((ArrayAdapter<String>) stimuliSpinner.getAdapter()).getPosition(s));
            }
            //Thought TH
            s = ThoughtList.getInstance(this).getThought(thoughtId);
            if (!(s.equals("???"))) {
                thoughtsSpinner.setSelection(((ArrayAdapter<String>) thoughtsSpinner.getAdapter()).getPosition(s));
            }

            //Feeling FE
            s = FeelingsStore.getInstance(this).getFeelingName(feelingId);
            if (!(s.equals("???"))) {
                feelingsSpinner.setSelection(((ArrayAdapter<String>) feelingsSpinner.getAdapter()).getPosition(s));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);//LocaleHelper
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pattern);
        // The extras must be read before the subtitle check below, which depends on patternId.
        readIntentExtras();
        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_addpattern));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);
        if (patternId == 0) {
            toolbar.setSubtitle(getString(R.string.subtitle_activity_addpattern_new));
        } else {
            toolbar.setSubtitle(getString(R.string.subtitle_activity_addpattern_edit));
        }
        // Views are bound before listeners and adapters are attached, and adapters are filled
        // before populateFields selects entries within them.
        bindViews();
        setListeners();
        loadSpinnerAdapters();
        populateFields();
        // Focus moves from the name field to the cancel button, so the name field does not start
        // focused.
        nameEdit.clearFocus();
        cancelButton.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pendingPicker is above -1 only after an edit button has started LOVActivity; a plain
        // resume skips the reload.
        if (pendingPicker > -1) {
            applyPickedItem();
        }
    }
}
