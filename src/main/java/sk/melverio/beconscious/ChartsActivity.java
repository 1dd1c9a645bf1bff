/*
 * Shows a scrollable column of pie-chart fragments, one for each enabled bit of
 * AppSettings.evaluationCriteria, under a toolbar whose subtitle compares the filtered
 * evaluation-record count with the table total, plus a banner describing the active DbFilterStore
 * filter. onCreate binds views and listeners, then after 100 ms restoreState builds the charts,
 * fills subtitle and banner, restores the saved scroll position and, 1500 ms later, lets scrolling
 * hide or show the two buttons. Filter changes, whether from DBFilterActivity (request 50) or the
 * clear button, go through refreshContent, which recounts records and calls initialize on every
 * listed fragment. The ChartFilter methods return the same filter's where clause and arguments.
 */
package sk.melverio.beconscious;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;

/**
 * Obrazovka s grafmi.
 */
public class ChartsActivity extends AppCompatActivity implements ChartFilter {

    /**
     * Static, so it is shared by every instance of this screen; it holds the charts in display
     * order, and refreshContent walks it to reinitialize them.
     */
    private static ArrayList<PieChartFragment> fragments = new ArrayList<>();
    ScrollView scrollView;
    LinearLayout fragmentContainer;
    private Toolbar toolbar;
    private LinearLayout filterLayout;
    private TextView filterText;
    private ImageView filterClearButton;
    private DbFilterStore filterSettings;
    FloatingActionButton filterFab;
    FloatingActionButton listFab;
    /**
     * Stays false until 1500 ms after restoreState starts, so the scrollTo that restoreState
     * issues about 10 ms in does not hide the buttons.
     */
    private boolean animationsReady = false;

    /**
     * Vytvorí a priradí fragmenty vybraným druhom grafov
     */
    private void addFragments() {
        // Rebuilds from scratch: charts from an earlier call are detached and forgotten first, so
        // repeated calls never stack duplicates.
        if (fragments.size() > 0) {
            clearFragments();
        }
        // Each bit of AppSettings.evaluationCriteria enables one chart, and charts appear in the order of
        // these checks, not in bit order: 0x400 is placed after 0x20 and before 0x40.
        if ((AppSettings.evaluationCriteria & 1) != 0) {
            ObserverChart currentFragment = new ObserverChart();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // Each chart is added in its own transaction with an empty tag; commit runs
            // asynchronously, so the fragment is listed by addFragment before its view exists.
            t.add(fragmentContainer.getId(), currentFragment, "");
            t.commit();
            addFragment(currentFragment);
        }
        if ((AppSettings.evaluationCriteria & 2) != 0) {
            InnerBodyChart currentFragment = new InnerBodyChart();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(fragmentContainer.getId(), currentFragment, "");
            t.commit();
            addFragment(currentFragment);
        }
        if ((AppSettings.evaluationCriteria & 4) != 0) {
            SenseChartFragment currentFragment = new SenseChartFragment();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(fragmentContainer.getId(), currentFragment, "");
            t.commit();
            addFragment(currentFragment);
        }
        if ((AppSettings.evaluationCriteria & 8) != 0) {
            TimelineChartFragment currentFragment = new TimelineChartFragment();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(fragmentContainer.getId(), currentFragment, "");
            t.commit();
            addFragment(currentFragment);
        }
        if ((AppSettings.evaluationCriteria & 0x10) != 0) {
            EnergyChartFragment currentFragment = new EnergyChartFragment();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(fragmentContainer.getId(), currentFragment, "");
            t.commit();
            addFragment(currentFragment);
        }
        if ((AppSettings.evaluationCriteria & 0x20) != 0) {
            CenterChartFragment currentFragment = new CenterChartFragment();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(fragmentContainer.getId(), currentFragment, "");
            t.commit();
            addFragment(currentFragment);
        }
        if ((AppSettings.evaluationCriteria & 0x400) != 0) {
            StimuliChartFragment currentFragment = new StimuliChartFragment();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(fragmentContainer.getId(), currentFragment, "");
            t.commit();
            addFragment(currentFragment);
        }
        if ((AppSettings.evaluationCriteria & 0x40) != 0) {
            ThoughtsChartFragment currentFragment = new ThoughtsChartFragment();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(fragmentContainer.getId(), currentFragment, "");
            t.commit();
            addFragment(currentFragment);
        }
        if ((AppSettings.evaluationCriteria & 0x80) != 0) {
            FeelingsChart currentFragment = new FeelingsChart();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(fragmentContainer.getId(), currentFragment, "");
            t.commit();
            addFragment(currentFragment);
        }

        // Only a fully zero mask triggers the warning; any nonzero mask shows no dialog.
        if (AppSettings.evaluationCriteria == 0) {
            DialogHelper.showWarningDialog(this, "", getResources().getString(R.string.activity_evaluation_no_criteria));
        }

    }

    private void bindViews() {
        fragmentContainer = findViewById(R.id.llChartsActivity1);
        filterFab = findViewById(R.id.fabChartsActivityFilter1);
        listFab = findViewById(R.id.fabChartsActivityList1);
        scrollView = findViewById(R.id.svChartsActivity1);
        filterLayout = findViewById(R.id.llDBFilter);
        filterText = findViewById(R.id.tvDBFilterText1);
        filterClearButton = findViewById(R.id.ibDBFilterClear);
    }

    /**
     * Counts the evaluation rows that match the current filter by querying only _id and taking the
     * cursor's count, e.g. a filter matching 12 of 40 rows gives 12. The result stays -1 if the
     * cursor is null or if anything thrown during the query is swallowed below.
     */
    private long countRecords() {
        // aktuálny filter
        DbFilterStore filter = DbFilterStore.getInstance(this);

        // spočítať záznamy
        long rows = -1;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(DatabaseHelper.getEvaluationTable(), new String[]{"_id"},
                    filter.getWhereClause(), filter.getWhereArgs(), null, null, null);

            if (cursor != null)
                rows = cursor.getCount();
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        } catch (Throwable ex) {
        }
        return rows;
    }

    /**
     * Subtitle and banner are refreshed first, then each chart reinitializes; the fragments are
     * reused, not rebuilt.
     */
    private void refreshContent() {
        updateSubtitle();
        updateFilterVisibility();
        for (PieChartFragment fragment : fragments)
            fragment.initialize();
    }

    /**
     * Clears the container's views in one step, then removes each fragment in a separate
     * transaction, and finally empties the static list.
     */
    private void clearFragments() {
        fragmentContainer.removeAllViews();
        //długa metoda do usuwania każdego fragmentu
        if (fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.remove(fragments.get(i));
                t.commit();
            }
        }
        fragments.clear();
    }

    private void setupAnimations() {
        filterFab.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_from_bottom));
        filterFab.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom));
        listFab.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_from_bottom));
        listFab.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom));
    }

    private void setupListeners() {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            // Movement must exceed 25 pixels from the last position that caused a reaction.
            private int scrollThreshold = 25;
            private int lastScrollY = 0;

            @Override
            public void onScrollChanged() {
                int newY = scrollView.getScrollY();
                // lastScrollY only moves when the threshold is passed, so small steps add up:
                // three 10 px scrolls give dy 10, 20, then 30, and only the third (30 > 25) hides
                // the buttons.
                int dy = newY - lastScrollY;

                if (Math.abs(dy) > scrollThreshold && animationsReady) {
                    lastScrollY = newY;

                    // Scrolling down (dy above 0) calls hide(true) on both buttons and scrolling up
                    // calls show(true).
                    if (dy > 0) {
                        filterFab.hide(true);
                        listFab.hide(true);
                    } else {
                        filterFab.show(true);
                        listFab.show(true);
                    }
                }
            }
        });

        filterFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChartsActivity.this, DBFilterActivity.class);
                // Request code 50 is the one onActivityResult checks before refreshing.
                startActivityForResult(intent, 50);
            }
        });

        listFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is finished before the list opens, so its onDestroy saves the scroll
                // position and empties the static chart list.
                finish();
                Intent intent = new Intent(ChartsActivity.this, SignalListActivity.class);
                startActivity(intent);
            }
        });

        filterClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter is cleared at once, but the refresh runs 100 ms later through a
                // Handler on the main thread.
                filterSettings.clear();

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        refreshContent();
                    }
                };
                handler.postDelayed(runnable, 100);
            }
        });
    }

    private void updateFilterVisibility() {

        // The banner text comes from the filter's description and is shown only while a filter is
        // set; otherwise the banner takes no space.
        if (filterSettings.hasFilter()) {
            filterText.setText(filterSettings.getDescription());
            filterLayout.setVisibility(View.VISIBLE);
        } else {
            filterLayout.setVisibility(View.GONE);
        }
    }

    private void addFragment(PieChartFragment newFragment) {
        fragments.add(newFragment);
    }

    /**
     * Runs once, 100 ms after onCreate, so charts are added only after listeners and
     * filterSettings are in place.
     */
    private void restoreState() {
        addFragments();
        updateSubtitle();
        updateFilterVisibility();

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                // The saved position is read when this runs; scrollView.post then queues the
                // scroll behind messages already waiting, such as the chart transactions committed
                // in addFragments.
                final int x = getSavedScroll();
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, x);
                    }
                });
            }

        };
        handler.postDelayed(runnable, 10);

        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                animationsReady = true;
            }
        };
        handler.postDelayed(runnable, 1500);
    }

    private void updateSubtitle() {
        // The format receives the filtered count first and the table total second, e.g. 12 and 40;
        // a failed count shows -1.
        String subtitle = String.format(getString(R.string.chart_subtitle), countRecords(), DatabaseHelper.getRowCount(this, DatabaseHelper.getEvaluationTable()));
        toolbar.setSubtitle(subtitle);
    }

    /**
     * Reads from this activity's private preferences, defaulting to 0 (top) when nothing was
     * saved.
     */
    int getSavedScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        return preferences.getInt("charts_current_scroll", 0);
    }

    void saveScroll() {
        int x = scrollView.getScrollY();
        // commit writes synchronously, so the value is stored before onDestroy returns.
        getPreferences(MODE_PRIVATE).edit().putInt("charts_current_scroll", x).commit();
    }

    /**
     * Vráti reťazec do WHERE ...
     */
    @Override
    public String getSelection() {
        return filterSettings.getWhereClause();
    }

    /**
     * Vráti pole parametrov pre WHERE ....? ...?
     */
    @Override
    public String[] getSelectionArgs() {
        return filterSettings.getWhereArgs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled filter screen leaves the charts as they are; only RESULT_OK triggers a
        // refresh.
        if (requestCode == 50 && resultCode == RESULT_OK) {
            refreshContent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are applied before super.onCreate and setContentView so the inflated
        // views pick them up.
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charts);

        //toolbar support
        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_charts));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);

        //content
        bindViews();
        setupAnimations();
        setupListeners();
        // Assigned after setupListeners, which is fine because listeners only read it on click,
        // but it must be set before restoreState runs 100 ms later.
        filterSettings = DbFilterStore.getInstance(this);


        //pridam grafy po nastaveni posluchacov
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                // Skipped when the screen was left in the meantime.
                if (!isFinishing()) restoreState();
            }

        };
        // If the screen is finishing by then, the runnable skips restoreState.
        handler.postDelayed(runnable, 100);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy; it still reads the scroll view's current offset.
        saveScroll();
        // The static list lets go of this screen's fragments.
        fragments.clear();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's back arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
