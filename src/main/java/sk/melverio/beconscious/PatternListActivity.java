/*
 * Lists the stored reaction patterns through PatternsPresenter, which the adapter and a
 * SwipeDragCallback item-touch helper use for drawing, swiping and dragging rows. The presenter
 * reports changes back through onDataLoaded, onItemRemoved, onItemRestored and onSelectionChanged,
 * and each refreshes the adapter and the subtitle count. Two floating buttons open the add screen
 * or PatternFindActivity and hide while scrolling down. Tapping a row opens its detail screen, and
 * a deleted row offers undo. selectedPosition records what to refresh in onResume after one of
 * these screens returns.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;

import app.base.activity.PresenterActivity;

/**
 * Shows list of currently defined patterns and allows to
 * do some operations on them.
 */
public class PatternListActivity
        extends PresenterActivity<PatternListView, PatternsPresenter>
        implements PatternListAdapter.ItemClickListener, PatternListView
{
    RecyclerView.LayoutManager layoutManager;
    public PatternListAdapter adapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ItemTouchHelper touchHelper;
    private FloatingActionButton addButton;
    private FloatingActionButton analyzeButton;

    /**
     * -1 means nothing to refresh, 999999999 means refresh the whole list, and any other value is
     * the single row to refresh on resume.
     */
    private int selectedPosition = -1;

    @Override
    public Class<PatternsPresenter> getPresenterClass()
    {
        return PatternsPresenter.class;
    }

    @Override
    public Context getContext()
    {
        return getApplicationContext();
    }

    private void findViews()
    {
        recyclerView = findViewById(R.id.rvPatternListRecyclerView1);
        addButton = findViewById(R.id.fabPatternListAdd1);
        analyzeButton = findViewById(R.id.fabPatternListAnalyze1);
    }


    /**
     * The presenter's selection is discarded before finishing, both for the back key and for the
     * toolbar arrow.
     */
    private void closeScreen()
    {
        getPresenter().discardSelected();
        finish();
    }

    private void initAnimations()
    {
        addButton.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_from_bottom));
        addButton.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom));
        analyzeButton.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_from_bottom));
        analyzeButton.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom));
    }

    private void setupListeners()
    {
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            // Vertical scroll deltas of 4 pixels or less are ignored, so a dy of 3 changes
            // nothing, while a dy of 5 hides the buttons and -5 shows them.
            private int mScrollThreshold = 4;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean isSignificantDelta = Math.abs(dy) > mScrollThreshold;
                if (isSignificantDelta) {
                    // Scrolling down hides the buttons via hide(true); scrolling up shows them via
                    // show(true), each animated.
                    if (dy > 0) {
                        // Scrolling down
                        addButton.hide(true);
                        analyzeButton.hide(true);
                    } else {
                        // Scrolling up
                        addButton.show(true);
                        analyzeButton.show(true);
                    }
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A new pattern's row position is unknown, so the full-refresh marker is used.
                selectedPosition = 999999999;
                Intent addPatternIntent = new Intent(PatternListActivity.this, AddPatternActivity.class);
                startActivity(addPatternIntent);
            }
        });

        analyzeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is discarded before leaving for the finder, and the list is fully
                // refreshed on return because patterns may have been added there.
                getPresenter().discardSelected();
                selectedPosition = 999999999;
                Intent findPatternsIntent = new Intent(PatternListActivity.this, PatternFindActivity.class);
                startActivity(findPatternsIntent);
            }
        });
    }

    @Override
    public void onItemRemoved(int anPosition)
    {
        adapter.notifyItemRemoved(anPosition);
        // Rows from the removed position onward are rebound so they pick up their shifted
        // positions; the range length is the presenter's current total count.
        adapter.notifyItemRangeChanged(anPosition,  getPresenter().getCount());
    }


    @Override
    public void onItemClick(View view, int position)
    {
        if (view.getId() == R.id.rlPatternListItemSelectionButton)
        {
            int patternId;
            // Stored before the id check, so onResume reloads this row even when the detail screen
            // fails to open.
            selectedPosition = position;
            Intent detailScreenIntent = new Intent(this, PatternDetailActivity.class);
            patternId = getPresenter().getPatternId(position);
            // A negative id means the row has no readable pattern, and a warning is shown instead
            // of the detail screen.
            if (patternId > -1)
            {
                detailScreenIntent.putExtra("pattern_id", patternId);
                startActivity(detailScreenIntent);
            }
            else
            {
                DialogHelper.showWarningDialog(PatternListActivity.this, "", getResources().getString(R.string.warning_message_error_opensignalrecord));
            }
        }
        else if (view.getId() == R.id.btPatternListItemDeleted)
        {
            // The deleted-row button restores that item through the presenter.
            getPresenter().undoDeletion(position);
        }
    }

    @Override
    public void showError(String anMessage)
    {
    }

    @Override
    public void onDataLoaded()
    {
        adapter.notifyDataSetChanged();

        // The subtitle reads the count from the presenter, so it is only updated when a presenter
        // exists.
        if (getPresenter() != null)
        {
            onDataReloaded();
        }
    }


    @Override
    public void onItemRestored(int anPosition)
    {
        adapter.notifyItemChanged(anPosition);
    }

    @Override
    public void onSelectionChanged()
    {
        adapter.notifyDataSetChanged();
        onDataReloaded();
    }

    /**
     *  Called after data are loaded into adapter
     */
    @Override
    public void onDataReloaded()
    {
        // The presenter's count is substituted into the pattern_subtitle format string.
        String subtitle = String.format(getString(R.string.pattern_subtitle),  getPresenter().getCount());
        toolbar.setSubtitle(subtitle);
    }


    @Override
    public void onBackPressed()
    {
        closeScreen();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_list);

        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_patternlist));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);

        // The views must be found before initAnimations and setupListeners, which both use the
        // buttons and the list.
        findViews();

        // Init animation
        initAnimations();

        // create adapter
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PatternListAdapter(this);
        recyclerView.setAdapter(adapter);

        // Add dividers
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Add swipe and dragging between items
        SwipeDragCallback swipeDragCallback = new SwipeDragCallback(adapter);
        // The swipe and drag callback works on the adapter, which forwards the gestures to the
        // presenter it receives at the end of onCreate.
        touchHelper = new ItemTouchHelper(swipeDragCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Setup listeners
        setupListeners();

        setView(this);
        // The presenter is handed to the adapter only after this activity is set as its view, so
        // the list's first data callbacks can reach the activity.
        adapter.setPresenter(getPresenter());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_patternlist, menu);
        AppSettings.styleMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        // The toolbar's back arrow takes the same path as the back key, discarding the selection
        // before finishing.
        if (id == android.R.id.home)
        {
            closeScreen();
            return true;
        }
        else
        if (id == R.id.optmenu_patternlist_remove_one)
        {
            // This menu entry only shows a help text about removing an item; it removes nothing
            // itself.
            DialogHelper.showHelpDialog(PatternListActivity.this, "", getResources().getString(R.string.help_message_remove_one_lov_item));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // For example, after returning from the detail screen for row 4, the cursor is reloaded
        // and only row 4 is rebound. The marker then goes back to -1, so a later resume without
        // navigation does nothing.
        if (selectedPosition > -1)
        {
            getPresenter().reloadCursor();
            if (selectedPosition == 999999999)
            {
                adapter.notifyDataSetChanged();
            }
            else
            {
                adapter.notifyItemChanged(selectedPosition);
            }
            selectedPosition = -1;
        }
    }
}
