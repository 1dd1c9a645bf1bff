/*
 * Shows an editable 7 by 24 grid of allowed hours inside a horizontal scroll view and writes each
 * change to AppSettings. onResume binds the views, fills the day headers and wires the buttons,
 * and 200 ms later calls rebuildTable, which builds the hour header and one row per day from
 * AppSettings.allowedHours. A cell tap goes to onCellClick, which either flips that one cell or
 * records a corner of a range. The second corner leads to applySelection, which marks the hour
 * range on every day in the day range, saves the whole array and rebuilds. Rebuilds keep the
 * horizontal position through the shared scrollX field, which is read from the scroll view just
 * before each rebuild.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Weekly on/off grid of 7 day rows by 24 hour cells, backed by AppSettings.allowedHours[day][hour].
 * A range is chosen with two taps; selectionMode 0 toggles single cells, 1 waits for the start
 * cell and 2 waits for the end cell.
 */
public class SetETWFragment extends Fragment {

    /**
     * Table built from scratch by each rebuildTable call and placed as the only child of
     * tableScroll.
     */
    private TableLayout gridTable;
    /**
     * Scratch row shared by buildHourHeader and buildDayRow; each assigns a new row here and
     * returns it.
     */
    private TableRow currentRow = null;
    Context context;

    /**
     * Horizontal scroll offset in pixels, applied by rebuildTable after layout; onResume sets it
     * from the current hour, and the other rebuild paths copy tableScroll's current offset into it
     * first.
     */
    int scrollX = 0;

    /**
     * Corners of the range chosen in selection mode, as day index 0 to 6 and hour 0 to 23; the
     * start pair is set by the first tap and the end pair by the second.
     */
    int selectionStartDay = 0;
    int selectionStartHour = 0;
    int selectionEndDay = 0;
    int selectionEndHour = 0;

    int selectionMode = 0;

    View rootView;

    LinearLayout dayHeaderLayout;
    HorizontalScrollView tableScroll;
    Button clearAllButton;
    Button groupSetButton;
    Button selectionCancelButton;
    ImageView helpButton;
    LinearLayout normalButtons;
    LinearLayout selectionButtons;
    TextView selectionText;
    TextView cellColourText;

    /**
     * Handles a tap on the cell at day and hour; view is that cell, so its background can change
     * at once without a rebuild. Outside the allowed hours the tap only shows the info dialog in
     * every mode, so a range corner can't be placed there either.
     */
    private void onCellClick(View view, int day, int hour) {
        //The free version only allows editing hours 8 to 15
        if ((FeatureFlags.enabled) | ((hour >= 8) & (hour < 16))){
            if (selectionMode == 2) {
                view.setBackground(getResources().getDrawable(R.drawable.etw_cell_background_groupselection));
                selectionEndDay = day;
                selectionEndHour = hour;

                // The end corner is highlighted now and finishCellSelection runs 100 ms later on a
                // Handler for the current thread, so the highlight is drawn before applySelection
                // rebuilds the table and replaces every cell.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        finishCellSelection();
                    }
                };

                handler.postDelayed(runnable, 100);

            } else if (selectionMode == 1) {
                view.setBackground(getResources().getDrawable(R.drawable.etw_cell_background_groupselection));
                selectionStartDay = day;
                selectionStartHour = hour;
                // After this the next allowed tap, on any cell, becomes the end corner.
                showSelectionStop();
            } else if (selectionMode == 0) {
                // The new state is read back from allowedHours after setCell, so the background
                // follows the stored value, not the tap.
                AppSettings.settingsChanged = true;
                AppSettings.setCell(context, day, hour, (!AppSettings.allowedHours[day][hour]));
                if (AppSettings.allowedHours[day][hour])
                    view.setBackground(getResources().getDrawable(R.drawable.etw_cell_background_enabled));
                else
                    view.setBackground(getResources().getDrawable(R.drawable.etw_cell_background));
            }
        }
        else{
            // The cast requires the host activity to be an AppCompatActivity.
            DialogHelper.showInfoDialog((androidx.appcompat.app.AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.info_message_limitation_of_free_version_title),
                    getActivity().getResources().getString(R.string.info_message_limitation_of_free_version_etw)
            );
        }
    }

    /**
     * Builds one day's row of 24 cells, coloured from allowedHours[day], each wired to onCellClick
     * with its own day and hour.
     */
    private TableRow buildDayRow(int day) {

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TableLayout.LayoutParams p = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        currentRow = new TableRow(context);
        currentRow.setLayoutParams(p);

        // The enabled background is tinted with cellColourText's current text colour, so that text
        // view in the layout sets the "on" colour; only GradientDrawable, ShapeDrawable and
        // ColorDrawable are tinted, and this one Drawable instance is then set on every enabled
        // cell of the row.
        Drawable backGroundEnabled = getResources().getDrawable(R.drawable.etw_cell_background_enabled);

        if (backGroundEnabled instanceof GradientDrawable) {
            ((GradientDrawable) backGroundEnabled).setColor(cellColourText.getCurrentTextColor());
        } else if (backGroundEnabled instanceof ShapeDrawable) {
            ((ShapeDrawable) backGroundEnabled).getPaint().setColor(cellColourText.getCurrentTextColor());
        } else if (backGroundEnabled instanceof ColorDrawable) {
            ((ColorDrawable) backGroundEnabled).setColor(cellColourText.getCurrentTextColor());
        }

        for (int hour = 0; hour < 24; hour++) {
            TableRow.LayoutParams pp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);

            View cell = inflater.inflate(R.layout.etw_cell, null);
            cell.setLayoutParams(pp);

            if(AppSettings.allowedHours[day][hour]){
                cell.setBackground(backGroundEnabled);
            }
            else{
                cell.setBackground(getResources().getDrawable(R.drawable.etw_cell_background));
            }

            // A copy is needed because the anonymous listener can only capture effectively final
            // locals and the loop variable changes; day is a parameter that is never reassigned,
            // so it is captured directly.
            final int cellHour = hour;

            cell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onCellClick(view, day, cellHour);
                }
            });
            currentRow.addView(cell);
        }

        return currentRow;
    }

    /**
     * Sets hours selectionStartHour to selectionEndHour inclusive to true on one day and never
     * clears any. When start is after end the range wraps past midnight: start 22, end 2 sets 22,
     * 23, 0, 1 and 2. Equal start and end set one hour.
     */
    private void fillDayRange(int day) {
        if (selectionStartHour > selectionEndHour) {
            for (int hour = selectionStartHour; hour < 24; hour++) {
                AppSettings.allowedHours[day][hour] = true;
            }
            for (int hour = 0; hour <= selectionEndHour; hour++) {
                AppSettings.allowedHours[day][hour] = true;
            }
        } else {
            for (int hour = selectionStartHour; hour <= selectionEndHour; hour++) {
                AppSettings.allowedHours[day][hour] = true;
            }
        }
    }

    /**
     * getView() may return null when the fragment has no view. Every field below is then left unbound,
     * so later methods test rootView before using them.
     */
    private void bindViews() {
        rootView = getView();
        if (rootView != null) {
            dayHeaderLayout = rootView.findViewById(R.id.llSetETWDayHeader1);
            tableScroll = rootView.findViewById(R.id.svSetETWTable1);
            clearAllButton = rootView.findViewById(R.id.btSetETWClearAll1);
            groupSetButton = rootView.findViewById(R.id.btSetETWGroupSet1);
            selectionCancelButton = rootView.findViewById(R.id.btSetETWSelectionCancel1);
            helpButton = rootView.findViewById(R.id.ivHelpButton1);
            normalButtons = rootView.findViewById(R.id.llSetETWNormalButtons1);
            selectionButtons = rootView.findViewById(R.id.llSetETWSelectionButtons1);
            selectionText = rootView.findViewById(R.id.tvSetETWSelectionText1);
            cellColourText = rootView.findViewById(R.id.tvSetETWCellColour);
        }
    }


    /**
     * Clears every hour of every day, saves the array and rebuilds at the current scroll position;
     * it runs only from the Yes button of showClearConfirm.
     */
    private void clearAll() {
        AppSettings.settingsChanged = true;
        for (int day = 0; day < 7; day++) {
            for (int hour = 0; hour < 24; hour++) {
                AppSettings.allowedHours[day][hour] = false;
            }
        }
        AppSettings.saveCells(getActivity(), AppSettings.allowedHours);
        scrollX = tableScroll.getScrollX();
        rebuildTable();
    }


    /**
     * Asks before clearing: Yes runs clearAll, while No has an empty handler, so the dialog just
     * closes and nothing changes.
     */
    private void showClearConfirm() {
        androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        b.setMessage(getActivity().getResources().getString(R.string.settings_clear_all_etw));
        b.setPositiveButton(getActivity().getResources().getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearAll();
            }
        });
        b.setNegativeButton(getActivity().getResources().getString(R.string.bt_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        androidx.appcompat.app.AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Rebuilds the seven day labels above the rows. The loop reads dayNames at indices 2 through 7
     * and then 1, since i = 8 maps to 1 through i % 8 == 0, so label i - 2 sits above grid row i -
     * 2. removeAllViews first keeps repeated onResume calls from stacking labels.
     */
    private void fillDayHeaders() {

        dayHeaderLayout.removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String[] dayNames = DateUtils.getShortWeekdayNames();

        for (int i=2; i < 9; i++) {
           View cell = inflater.inflate(R.layout.etw_cell_dayheader, null);
           TextView tv = cell.findViewById(R.id.tvCellDayHeaderText);
           tv.setText(dayNames[(i % 8 == 0) ? 1 : i].toUpperCase());
           dayHeaderLayout.addView(cell);
        }
    }

    /**
     * Replaces the whole grid with an hour header and seven day rows rebuilt from allowedHours, so
     * every background matches stored state and any selection highlight disappears. Does nothing
     * when rootView is null.
     */
    private void rebuildTable() {
        if (rootView != null) {

            gridTable = new TableLayout(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);

            gridTable.setLayoutParams(params);

            TableRow headerRow = buildHourHeader();

            gridTable.addView(headerRow);

            for (int day = 0; day < 7; day++) {
                TableLayout.LayoutParams p = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                currentRow = new TableRow(context);
                currentRow.setLayoutParams(p);
                TableRow row = buildDayRow(day);
                gridTable.addView(row);
            }

            tableScroll.removeAllViews();
            tableScroll.addView(gridTable);

            // scrollTo is posted so it runs after the new table is laid out; before layout the
            // scroll view has no measured child and the offset would be clamped to 0.
            tableScroll.post(new Runnable() {
                @Override
                public void run() {
                    tableScroll.scrollTo(scrollX, 0);
                }
            });
        }
    }

    /**
     * Builds the header row of 24 hour labels, their text taken from DateUtils.formatHour.
     */
    private TableRow buildHourHeader() {

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TableLayout.LayoutParams p = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        currentRow = new TableRow(context);
        currentRow.setLayoutParams(p);

        for (int hour = 0; hour < 24; hour++) {
            TableRow.LayoutParams pp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);

            View cell = inflater.inflate(R.layout.etw_cell_header, null);
            cell.setLayoutParams(pp);
            TextView hourText = cell.findViewById(R.id.tvCellHeaderText);

            String hourName = DateUtils.formatHour(hour);

            hourText.setText(hourName);

            currentRow.addView(cell);
        }

        return currentRow;
    }

    /**
     * Applies the chosen range to allowedHours. Days wrap across the week as hours wrap across
     * midnight: start day 5, end day 1 fills days 5, 6, 0 and 1. Each of those days gets the same
     * hour range from fillDayRange, so day 1 hour 22 to day 2 hour 2 sets hours 22, 23, 0, 1 and 2
     * on both days.
     */
    private void applySelection() {
        if (selectionStartDay > selectionEndDay) {
            for (int day = selectionStartDay; day < 7; day++) {
                fillDayRange(day);
            }
            for (int day = 0; day <= selectionEndDay; day++) {
                fillDayRange(day);
            }
        } else {
            for (int day = selectionStartDay; day <= selectionEndDay; day++) {
                fillDayRange(day);
            }
        }
        // The whole array is written in one saveCells call, while a single tap stores its one cell
        // through setCell.
        AppSettings.saveCells(getActivity(), AppSettings.allowedHours);

        AppSettings.settingsChanged = true;

        scrollX = tableScroll.getScrollX();
        rebuildTable();
    }

    /**
     * Leaves selection mode and rebuilds, so a highlighted start corner goes back to its stored
     * colour.
     */
    private void cancelSelection() {
        selectionMode = 0;
        if (rootView != null) {
            normalButtons.setVisibility(View.VISIBLE);
            selectionButtons.setVisibility(View.GONE);
        }
        scrollX = tableScroll.getScrollX();
        rebuildTable();
    }

    /**
     * Entered from the group-set button and again after each finished range; the next allowed tap
     * becomes the start corner.
     */
    private void showSelectionStart() {
        selectionMode = 1;
        if (rootView != null) {
            normalButtons.setVisibility(View.GONE);
            selectionButtons.setVisibility(View.VISIBLE);
            selectionText.setText(getActivity().getResources().getString(R.string.settings_etw_start_selection));
        }
    }

    private void showSelectionStop() {
        selectionMode = 2;
        if (rootView != null) {
            selectionText.setText(getActivity().getResources().getString(R.string.settings_etw_stop_selection));
        }
    }

    /**
     * Runs from the delayed callback after the end corner. It applies and saves the range, then
     * calls showSelectionStart, so the fragment ends in mode 1 with the selection buttons shown
     * and the next tap starts another range; only the cancel button returns it to mode 0.
     */
    private void finishCellSelection() {
        if (rootView != null) {
            normalButtons.setVisibility(View.VISIBLE);
            selectionButtons.setVisibility(View.GONE);
        }
        applySelection();
        showSelectionStart();
    }

    /**
     * Called on each onResume; each setOnClickListener call replaces the previous listener, so
     * repeats add no extra handlers.
     */
    private void setupListeners() {

        if (rootView != null) {
            clearAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearConfirm();
                }
            });

            groupSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectionStart();
                }
            });

            selectionCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSelection();
                }
            });

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showHelpDialog((androidx.appcompat.app.AppCompatActivity) getActivity(),
                            getActivity().getResources().getString(R.string.settings_title_etw),
                            getActivity().getResources().getString(R.string.help_message_etw));
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_etw, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // context is refreshed before anything that inflates views, since the row, header and
        // day-label builders use it for the inflater and for new TableRows.
        context = getContext();

        bindViews();

        fillDayHeaders();

        setupListeners();

        // Scrolls so the current hour shows with three earlier hours to its left: at hour 10
        // scrollX is 7 times etw_width, and before hour 3 the negative value is clamped to 0.
        int hour = DateUtils.getCurrentHour() - 3;

        int cellWidth = (int) getResources().getDimension(R.dimen.etw_width);
        scrollX =  ((hour < 0) ? 0 : hour) * cellWidth;

        // The grid is first built here, 200 ms after resume, on a Handler for the current thread;
        // rebuildTable then applies the scrollX just computed.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                rebuildTable();
            }
        };

        handler.postDelayed(runnable, 200);
    }
}
