/*
 * Shows the patterns that the PatternFinder presenter finds, in a list whose adapter reads its
 * items straight from that presenter. The presenter drives the screen through showLoading,
 * hideLoading and showResults, and showResults refreshes the list and the count in the toolbar
 * subtitle. Tapping a row's add button opens AddPatternActivity prefilled with that entry's
 * stimulus, thought and feeling. A flag then makes onResume reload the presenter once, so the
 * results are recomputed after the user returns.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.activity.PresenterActivity;

public class PatternFindActivity
        extends PresenterActivity<PatternFinderView, PatternFinder>
        implements PatternFindAdapter.OnItemClickListener, PatternFinderView
{
    private Toolbar toolbar;
    public PatternFindAdapter adapter;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;

    RelativeLayout progressBar;
    /**
     * Set only when the add screen is opened and cleared in onResume, so returning from anywhere
     * else does not trigger a reload.
     */
    boolean reloadOnResume = false;

    @Override
    public Class<PatternFinder> getPresenterClass()
    {
        return PatternFinder.class;
    }

    @Override
    public Context getContext()
    {
        return getApplicationContext();
    }

    private void closeScreen()
    {
        finish();
    }

    /**
     * The position indexes the presenter's entries, the same source the adapter was given in
     * onCreate, so row and entry stay aligned.
     */
    private void openAddPattern(int anPosition)
    {
        PatternFinder.PatternEntry entry = getPresenter().getPattern(anPosition);

        Intent addPatternIntent = new Intent(this, AddPatternActivity.class);
        addPatternIntent.putExtra("pattern_stimulus", entry.stimulus);
        addPatternIntent.putExtra("pattern_thought", entry.thought);
        addPatternIntent.putExtra("pattern_feeling", entry.feeling);
        startActivity(addPatternIntent);
    }

    @Override
    public void onItemClick(View view, int position)
    {
        // Clicks on any other view inside a row are ignored.
        if (view.getId() == R.id.btPatternFindAdd1)
        {
            // Set before startActivity so the onResume that follows the add screen's close sees
            // it.
            reloadOnResume = true;
            openAddPattern(position);
        }
    }

    @Override
    public void showError(String anMessage)
    {
        DialogHelper.showInfoDialog(PatternFindActivity.this, "", anMessage);
    }

    @Override
    public void showResults()
    {
        adapter.notifyDataSetChanged();

        if (getPresenter() != null)
        {
            updateSubtitle();
        }
    }

    public void updateSubtitle()
    {
        // The count is appended after a space, so with 3 patterns the subtitle is the localized
        // text followed by " 3".
        String subtitle = getString(R.string.subtitle_activity_findpatterns) + " " + getPresenter().getPatternCount();
        toolbar.setSubtitle(subtitle);
    }

    @Override
    public void showLoading()
    {
        // Any Throwable from toggling the indicator is swallowed, so a failure here never breaks
        // the presenter's loading callback; hideLoading below does the same.
        try
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        catch (Throwable ex)
        {
            // do not do anything
        }
    }

    @Override
    public void hideLoading()
    {
        try
        {
            progressBar.setVisibility(View.GONE);
        }
        catch (Throwable exception)
        {
            // Do not do anything
        }
    }
    @Override
    public void onBackPressed()
    {
        closeScreen();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Theme and locale are applied before super.onCreate and setContentView so the inflated
        // layout and strings use them.
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_find);

        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_findpatterns));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);

        progressBar = this.findViewById(R.id.pbPatternFindProgressBar1);

        recyclerView = findViewById(R.id.rvPatternFindRecyclerView1);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PatternFindAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The view is attached before the adapter receives the presenter, so the presenter's
        // callbacks have a target once the adapter starts using it.
        setView(this);
        adapter.setItems(getPresenter());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu is inflated, so the toolbar shows only the back arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's back arrow arrives as android.R.id.home and closes the screen the same way
        // as the back key.
        if (id == android.R.id.home)
        {
            closeScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (reloadOnResume)
        {
            reloadOnResume = false;
            getPresenter().load();
        }
    }
}
