/*
 * Shows the detail screen of one pattern: it reads the integer "pattern_id" extra from the
 * launching intent, hands that id to the six fragments declared in the layout, and offers a menu
 * item that opens the pattern editor with the same id. onCreate has to apply the theme and locale
 * before super.onCreate, and has to inflate the layout before loadFragments, because the fragments
 * are looked up by id in that layout. The toolbar kept in a field is also where setSubtitle writes
 * for SubtitleHost callers.
 */
package sk.melverio.beconscious;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PatternDetailActivity extends AppCompatActivity implements SubtitleHost{
    /**
     * Zero means no id was passed, and openEditor refuses any value that is not above zero.
     */
    int patternId=0;
    private Toolbar toolbar;


    /**
     * Starts AddPatternActivity with the current id only when it is positive; otherwise it shows a
     * warning dialog, so a missing extra (which leaves 0) produces the warning instead of an
     * editor with no pattern.
     */
    private void openEditor()
    {
        Intent intent = new Intent(this,AddPatternActivity.class);
        if (patternId>0)
        {
            intent.putExtra("pattern_id",patternId);
            startActivity(intent);
        }
        else
        {
            DialogHelper.showWarningDialog(this,"",getResources().getString(R.string.warning_message_error_opensignalrecord) );
        }
    }

    /**
     * getIntExtra falls back to 0 when the launching intent carries no "pattern_id".
     */
    private void readPatternId()
    {
        Intent intent = getIntent();
        patternId = intent.getIntExtra("pattern_id", 0);
    }

    /**
     * The activity_pattern_detail layout must contain all six fragment ids, since each lookup
     * result is cast and used directly. The ids are handed over in onCreate, before the fragments'
     * onStart, where the day-of-week fragment starts loading with the id it was given.
     */
    private void loadFragments()
    {
        PatternDetailDiagramFragment frPatternDetailDiagramFragment = (PatternDetailDiagramFragment) getSupportFragmentManager().findFragmentById(R.id.frPatternDetailDiagramFragment);
        frPatternDetailDiagramFragment.setPatternId(patternId);

        PatternDetailTimelineFragment frPatternDetailTimelineFragment = (PatternDetailTimelineFragment) getSupportFragmentManager().findFragmentById(R.id.frPatternDetailTimelineFragment);
        frPatternDetailTimelineFragment.setPatternId(patternId);

        PatternDetailDayOfWeekFragment frPatternDetailDayOfWeekFragment = (PatternDetailDayOfWeekFragment) getSupportFragmentManager().findFragmentById(R.id.frPatternDetailDayOfWeekFragment);
        frPatternDetailDayOfWeekFragment.setPatternId(patternId);

        PatternDetailHourOfDayFragment frPatternDetailHourOfDayFragment = (PatternDetailHourOfDayFragment) getSupportFragmentManager().findFragmentById(R.id.frPatternDetailHourOfDayFragment);
        frPatternDetailHourOfDayFragment.setPatternId(patternId);

        PieChartCurrentActivitiesFragment frPatternDetailCurrentActivitiesFragment = (PieChartCurrentActivitiesFragment) getSupportFragmentManager().findFragmentById(R.id.frPatternDetailCurrentActivitiesFragment);
        // When bit 0x100 of evaluationCriteria is clear, the pie chart is given 0 instead of the
        // pattern id.
        frPatternDetailCurrentActivitiesFragment.setPatternId((AppSettings.evaluationCriteria & 0x100)==0 ? 0 : patternId);

        PatternDetailNoteFragment frPatternDetailNoteFragment = (PatternDetailNoteFragment) getSupportFragmentManager().findFragmentById(R.id.frPatternDetailNoteFragment);
        frPatternDetailNoteFragment.setPatternId(patternId);



    }


    /**
     * Uses the toolbar assigned in onCreate, so it only works once onCreate has run.
     */
    @Override
    public void setSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are applied before super.onCreate and setContentView so that the views
        // inflated afterwards pick them up.
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_detail);
        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar was called just before.
        getSupportActionBar().setTitle(getString(R.string.activity_pattern_detail_title));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);
        // The id must be read before loadFragments passes it on, or every fragment would receive
        // 0.
        readPatternId();
        loadFragments();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_patterndetail, menu);
        AppSettings.styleMenu(this, menu);
        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The back arrow set as navigation icon arrives as android.R.id.home and closes this
        // screen.
        if (id==android.R.id.home){
            finish();
            return true;
        }  else if (id == R.id.optmenu_patterndetail_edit) {
            openEditor();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
