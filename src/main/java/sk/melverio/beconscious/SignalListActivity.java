/*
 * Shows the signal records supplied by a SignalListPresenter in a RecyclerView and lets the user
 * open, unmark, bulk-delete, filter or randomly generate them. onCreate builds the toolbar, views,
 * list and swipe helper, then calls setView and hands the presenter to the adapter. After it
 * changes its data, the presenter calls back through the SignalListView methods (onDataChanged,
 * onItemMarked, onItemRemoved, onItemSelected, onComplete). Filter state lives in the shared
 * DbFilterStore and is read again by updateFilterBar whenever the data changes. The filter screen
 * reports back through request code 50, and lastChangedPosition remembers which row was opened so
 * onResume can refresh only that row.
 */
package sk.melverio.beconscious;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.activity.PresenterActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;

import java.util.Calendar;

/**
 * Activity to show a signal list.
 * Adapter, layoutmanager and itemtouchhelper is used for a recyclerview.
 */
public class SignalListActivity extends PresenterActivity<SignalListView, SignalListPresenter> implements
        SignalListAdapter.OnItemClickListener, SignalListView, NotificationReceiver.AlarmListener {

    /**
     * -1 means no row is pending a refresh. onItemClick sets it before opening the evaluation
     * screen, and onResume uses it and resets it to -1.
     */
    int lastChangedPosition = -1;
    private RecyclerView recyclerView;
    private FloatingActionButton filterButton;
    private FloatingActionButton chartsButton;
    private Toolbar toolbar;
    RecyclerView.LayoutManager layoutManager;
    public SignalListAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Shared filter store obtained in onCreate. The filter bar's clear icon empties it, and
     * updateFilterBar reads it to decide whether the bar is shown.
     */
    private DbFilterStore filterHelper;

    /**
     * Bar above the list that is visible only while the filter store reports an active filter.
     */
    private LinearLayout filterLayout;
    private TextView filterTextView;
    private ImageView clearFilterButton;

    /**
     * Finds the views of the layout.
     */
    private void bindViews() {
        recyclerView = findViewById(R.id.rvSignalListRecyclerView1);
        filterButton = findViewById(R.id.fabSignalListFilter1);
        chartsButton = findViewById(R.id.fabSignalListCharts1);
        filterLayout = findViewById(R.id.llDBFilter);
        filterTextView = findViewById(R.id.tvDBFilterText1);
        clearFilterButton = findViewById(R.id.ibDBFilterClear);

    }

    @Override
    public Class<SignalListPresenter> getPresenterClass() {
        return SignalListPresenter.class;
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than the activity, so whatever the presenter
        // keeps from it does not hold on to this screen.
        return getApplicationContext();
    }

    @Override
    public void onItemRemoved(int pos){
        // The presenter calls this after a row is removed. It passes the removed position and the
        // presenter's updated count to the adapter.
        adapter.notifyItemRemoved(pos);
        adapter.notifyItemRangeChanged(pos, getPresenter().getCount());
    }

    private void showDeleteAllDialog(){
        // The presenter's deleteAll runs only from the confirm callback, so dismissing the dialog
        // deletes nothing.
        DialogHelper.showDeleteDialog(this, getString(R.string.signallist_delete_title), getString(R.string.signallist_delete_all), () -> {
            getPresenter().deleteAll();
        });

    }


    private void showDeleteNonEvaluatedDialog(){
        DialogHelper.showDeleteDialog(this, getString(R.string.signallist_delete_title), getString(R.string.signallist_delete_nonevaluated), () -> {
            getPresenter().deleteUnevaluated();
        });
    }

    private void showGenerateDialog(){

        // Offers to fill the table with 100 random signals. onDataChanged opens this dialog only
        // when the signal table has no rows at all.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, AppSettings.popupTheme);
        dlg.setMessage(getString(R.string.dialog_generate_signals));
        dlg.setPositiveButton(getString(R.string.bt_generate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The generated type is "et" only when the presenter's signalType equals "et".
                // Every other value, for example "gig" or any other string, produces "gig".
                String st = "et";
                if (!getPresenter().signalType.equals("et")){
                    st = "gig";
                }

                Toast toast = Toast.makeText(SignalListActivity.this, getString(R.string.toast_signals_are_generated), Toast.LENGTH_LONG);
                toast.show();
                final String type = st;
                // Generation is posted to run 100 ms later on the main thread's handler, after the
                // toast has been shown. When it finishes, the cursor is reloaded, the list is
                // redrawn, the toast is cancelled and an info dialog confirms the result.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        DatabaseHelper.populateRandomData(SignalListActivity.this, 100, type);
                        getPresenter().refreshCursor();
                        // onDataChanged now counts a table that holds the new rows, so it does not
                        // open this dialog again unless no rows were inserted.
                        onDataChanged();

                        toast.cancel();
                        DialogHelper.showInfoDialog(SignalListActivity.this, "", getString(R.string.toast_signals_were_generated));

                    }
                }, 100);

            }
        });
        dlg.setNegativeButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = dlg.create();
        alert.show();
    }

    private void showDeleteOlderDialog(){
        // Get a popup calendar, preset to 30 days back
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtils.currentTimeMillis() - 2592000000L);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The picker opens on the preset date. Its year, month and day are used only to build the
        // cutoff passed to confirmDeleteOlderThan.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this, AppSettings.popupTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // set(year, month, day) keeps the current time of day, so the four calls that
                // follow zero it. For example, picking day 5 of month index 2 gives 00:00:00.000
                // local time on that day. The month is zero-based, as delivered by the picker.
                calendar.set(year, monthOfYear, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long time = calendar.getTimeInMillis();
                confirmDeleteOlderThan(time);

            }
        }, year, month, day);
        datePickerDialog.show();
   }

    private void confirmDeleteOlderThan(long time){
        // The prompt text ends with the formatted cutoff date followed by " ?". deleteOlderThan
        // runs only in the confirm callback.
        DialogHelper.showDeleteDialog(this, getString(R.string.signallist_delete_title), getString(R.string.signallist_delete_olderthan_areyousure) + DateUtils.formatDate(time) + " ?", () -> {
            getPresenter().deleteOlderThan(time);

        });
    }

    @Override
    public void showWarning(final String message) {
    }

    @Override
    public void onItemClick(View v, int position) {
        // A tap on the selection area opens the evaluation screen for that record, and a tap on
        // the deleted button unmarks the record. Taps on any other view are ignored.
        if (v.getId() == R.id.rlSignalListItemSelectionButton){
            lastChangedPosition = position;
            Intent intent = new Intent(this, SignalEvaluationActivity.class);
            int id = getPresenter().getSignalId(position);
            // A negative id from the presenter is treated as a failed lookup, so a warning is
            // shown instead of opening the screen.
            if (id > -1) {
                intent.putExtra("signal_id", id);
                startActivity(intent);
            }else{
                DialogHelper.showWarningDialog(this, "", getResources().getString(R.string.warning_message_error_opensignalrecord));
            }
        } else if (v.getId() == R.id.btSignalListItemDeleted){
            getPresenter().unmarkSelected(position);
        }
    }

    @Override
    public void onDataChanged() {
        adapter.notifyDataSetChanged();
        if (getPresenter() != null){
            // Passes the index of the last presenter row (count - 1, which is -1 when nothing is
            // shown) to the layout manager.
            layoutManager.scrollToPosition(getPresenter().getCount() - 1);
            onDataRefreshed();
            updateFilterBar();//If the db was cleared while having filter on, make sure filterbar is hidden.
			// Counts the whole signal table, not the filtered presenter count. The generate dialog
			// therefore appears only when the table is truly empty, not when a filter hides every
			// row.
			long cnt = DatabaseHelper.getRowCount(this, DatabaseHelper.getEvaluationTable());
            if (cnt == 0){
                showGenerateDialog();
            }
        }
    }

    @Override
    public void onItemSelected(int pos) {
        adapter.notifyItemChanged(pos);
    }

    @Override
    public void onItemMarked() {
        adapter.notifyDataSetChanged();
        onDataRefreshed();
        updateFilterBar();//Unmarking last signal while having filter on - if this was without this, filterbar wouldn't be hidden.
    }

    @Override
    public void onDataRefreshed() {
        // The subtitle fills chart_subtitle with the presenter's count, then the table's total row
        // count, for example 12 and 40.
        String st = String.format(getString(R.string.chart_subtitle), getPresenter().getCount(), DatabaseHelper.getRowCount(this, DatabaseHelper.getEvaluationTable()));
        toolbar.setSubtitle(st);
    }

    @Override
    public void onComplete() {
        // The cursor is reloaded before the adapter call, so the adapter works from the new data.
        getPresenter().refreshCursor();
        adapter.notifyDataSetChanged();
    }


    /**
     * Checks for filter change.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected  void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code the filter button uses. Only RESULT_OK reloads the list, so a
        // cancelled filter screen leaves it unchanged.
        if (requestCode == 50) {
            if( resultCode == Activity.RESULT_OK) {
                getPresenter().refreshCursor();
                onDataChanged();
            }
        }
    }


    @Override
    public void onBackPressed(){
        exitScreen();
    }

    /**
     * Resets the selection and closes activity.
     */
    private void exitScreen(){
        // Back, toolbar home and the charts button all leave through here, so the presenter's
        // selection is always reset before this activity finishes.
        getPresenter().resetSelection();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout and toolbar use it.
        setTheme(AppSettings.themeId);
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signal_list);


        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_signallist));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);


        bindViews();
        setupAnimations();

        layoutManager = new LinearLayoutManager(this);


        recyclerView.setLayoutManager(layoutManager);
        adapter = new SignalListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The swipe callback wraps the adapter, so swipe and drag gestures handled by
        // ItemTouchHelper reach the adapter.
        SwipeDragCallback callback = new SwipeDragCallback(adapter);

        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        setupListeners();
        filterHelper = DbFilterStore.getInstance(this);


        // The activity registers as the presenter's view before the adapter receives the
        // presenter. The adapter therefore has no presenter while it is constructed above.
        setView(this);
        adapter.setPresenter(getPresenter());
    }

    /**
     * Applies show and hide animations to the fabs.
     */
    private void setupAnimations() {
        // Load show fab animation.
        filterButton.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_from_bottom));
        // Load hide fab animation.
        filterButton.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom));

        chartsButton.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_from_bottom));
        // Load hide fab animation.
        chartsButton.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom));
    }
    /**
     * Applies listeners for recycler view scroll and filter fab button.
     */
    private void setupListeners() {
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Scrolls of 4 px or less in either direction are ignored. Larger scrolls call one
            // pair of button methods when moving down (dy > 0) and another pair when moving up.
            private int scrollThreshold =  4;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (Math.abs(dy) > scrollThreshold)
                    if (dy > 0) {
                        filterButton.hide(true);
                        chartsButton.hide(true);
                    }
                    else {
                        filterButton.show(true);
                        chartsButton.show(true);
                    }
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(SignalListActivity.this, DBFilterActivity.class);
                // Started for a result with code 50, which onActivityResult checks before
                // reloading.
                startActivityForResult(intent, 50);
            }
        });
        chartsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // This activity finishes before the charts screen starts, so going back from
                // charts does not return here.
                exitScreen();
                Intent intent = new Intent(SignalListActivity.this, ChartsActivity.class);
                startActivity(intent);
            }
        });
        clearFilterButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The filter is cleared and the cursor reloaded first. onDataChanged then redraws
                // the list and hides the filter bar.
                filterHelper.clear();
                getPresenter().refreshCursor();
                onDataChanged();//refresh view because updateFilterBar() is called there.
            }
        });

    }

    /**
     * Updates filter bar and shows/hides it according to the filter state.
     */
    private void updateFilterBar(){
        // Shows the filter's description text in the bar while a filter is active; otherwise the
        // bar is GONE and takes no space.
        if (filterHelper.hasFilter()){
            filterTextView.setText(filterHelper.getDescription());
            filterLayout.setVisibility(View.VISIBLE);
        }else{
            filterLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_signallist, menu);
        AppSettings.styleMenu(this, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id){
            case R.id.optmenu_signal_list_remove_all:
                showDeleteAllDialog();
                return true;
            case R.id.optmenu_signal_list_remove_nonevaluated:
                showDeleteNonEvaluatedDialog();
                return true;
            case R.id.optmenu_signal_list_remove_older:
                showDeleteOlderDialog();
                return true;
            case R.id.optmenu_signal_list_remove_one:
                // This entry deletes nothing. It only shows help on how a single signal is
                // removed.
                DialogHelper.showHelpDialog(this, getResources().getString(R.string.signallist_delete_one_title), getResources().getString(R.string.help_message_remove_one_signal));
                return true;
            case R.id.optmenu_signal_list_legend:
                DialogHelper.showLegendDialog(this);
                return true;
            case android.R.id.home:
                exitScreen();
                return true;
        }
        // Items not handled here go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The alarm listener is registered only between onResume and onPause, so
        // NotificationReceiver calls back into this screen only while it is in the foreground.
        NotificationReceiver.setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationReceiver.setListener(this);
        // The cursor is reloaded first so that onItemSelected redraws the opened row with its
        // changed data. The reset to -1 keeps this from repeating on later resumes.
        if (lastChangedPosition > -1){ //If a record has changed while at detail screen, refresh this row at list.
            getPresenter().refreshCursor();
            onItemSelected(lastChangedPosition);
            lastChangedPosition = -1;
        }
    }
}
