/*
 * Shows one editable list of values (feelings, thoughts, current activities or stimuli), chosen by
 * the integer "lov_type" intent extra, which indexes parallel title arrays. onCreate builds the
 * toolbar, the RecyclerView with LovAdapter and a swipe/drag ItemTouchHelper, then registers
 * itself as the presenter's view and only afterwards hands that presenter to the adapter. User
 * actions arrive through onItemClick and the add/edit dialogs, which call presenter methods and
 * then notify the adapter about the affected rows. The presenter calls back through the LovView
 * methods to redraw rows and the item count shown in the toolbar subtitle.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;

import app.base.activity.PresenterActivity;

/**
 * Aktivita zobrazujúca zoznam LOV.
 * Typ zoznamu (pocity, myšlienky, činnosti, stimuly) sa zistí
 * z Intent extra "lov_type".
 */
public class LOVActivity extends PresenterActivity<LovView, LovPresenter>
        implements LovAdapter.OnLovItemClickListener, LovView {

    // ---- Intent extra ----
    private static final String INTENT_EXTRA_LOV_TYPE = "lov_type";

    // ---- Pole pre tituly ----
    private String[] titles;
    /**
     * Together with titles, these arrays are filled by initTitles with five entries each and
     * indexed directly by lovType; entry 0 is an empty string, so a missing extra (default 0)
     * gives blank texts instead of an out-of-range index, while a value above 4 would throw.
     */
    private String[] headerTitles;
    private String[] addDialogTitles;
    private String[] editDialogTitles;

    // ---- Aktuálny typ zoznamu (určený z Intent extra) ----
    private int lovType = 0;

    // ---- View komponenty ----
    private Toolbar toolbar;
    /**
     * Shows the header text for the current list type.
     */
    private TextView topText;
    /**
     * Floating add button; the scroll listener hides it while the list moves down and shows it
     * again when it moves up.
     */
    private FloatingActionButton addButton;

    // ---- RecyclerView + adapter + layout manager ----
    RecyclerView recyclerView;
    /**
     * Shared by the dialogs, the click callback and the LovView methods, which all notify it after
     * the presenter changes data.
     */
    public LovAdapter adapter;
    RecyclerView.LayoutManager layoutManager;

    // ---- ItemTouchHelper ----
    private ItemTouchHelper itemTouchHelper;

    // ---- Pozícia položky pre aktualizáciu po návrate do aktivity ----
    private int pendingPosition = -1;

    // =========================================================================
    //  Inicializácia UI komponentov
    // =========================================================================

    private void initViews() {
        // Must run before setupHeader, which writes to both views found here.
        topText = findViewById(R.id.tvLOVTopText);
        addButton = findViewById(R.id.fabLOVAdd);
    }

    // =========================================================================
    //  Navigácia
    // =========================================================================

    private void closeScreen() {
        // Clears the presenter's selection before the activity ends; both the back key and the
        // toolbar home button take this path.
        getPresenter().resetSelection();
        finish();
    }

    // =========================================================================
    //  Listenery
    // =========================================================================

    private void setupListeners() {
        // Skrývanie/zobrazovanie FAB pri skrolovaní
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Scroll steps of 4 pixels or less are ignored, so small jitter does not flip the
            // button: dy = 10 hides it, dy = -10 shows it, dy = 3 or -4 leaves it as it is.
            private int threshold = 4;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (Math.abs(dy) > threshold) {
                    if (dy > 0) {
                        // The true argument plays the animations set in setupHeader.
                        addButton.hide(true);
                    } else {
                        addButton.show(true);
                    }
                }
            }
        });

        // FAB - pridanie novej položky
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the add dialog for the current list type.
                showAddDialog();
            }
        });
    }

    // =========================================================================
    //  Inicializácia titulov
    // =========================================================================

    private void initTitles() {
        // Nadpis toolbaru pre každý typ LOV
        titles = new String[]{
                "",
                getString(R.string.title_activity_lov_feelings),
                getString(R.string.title_activity_lov_thoughts),
                getString(R.string.title_activity_lov_currentactivities),
                getString(R.string.title_activity_lov_stimuli)
        };

        // Text nad zoznamom pre každý typ LOV
        headerTitles = new String[]{
                "",
                getString(R.string.signallist_i_felt),
                getString(R.string.signallist_i_was_thinking_about),
                getString(R.string.signallist_currentactivity),
                getString(R.string.evaluate_title_stimuli_label)
        };

        // Titulok dialógu pre pridanie novej položky
        addDialogTitles = new String[]{
                "",
                getString(R.string.lov_add_feeling_dialog_title),
                getString(R.string.lov_add_thought_dialog_title),
                getString(R.string.lov_add_currentactivity_dialog_title),
                getString(R.string.lov_add_stimulus_dialog_title)
        };

        // Titulok dialógu pre editáciu položky
        editDialogTitles = new String[]{
                "",
                getString(R.string.lov_edit_feeling_dialog_title),
                getString(R.string.lov_edit_thought_dialog_title),
                getString(R.string.lov_edit_currentactivity_dialog_title),
                getString(R.string.lov_edit_stimulus_dialog_title)
        };
    }

    // =========================================================================
    //  Nastavenie header časti obrazovky
    // =========================================================================

    private void setupHeader() {
        // Indexes headerTitles by lovType, so initTitles must already have run.
        topText.setText(headerTitles[lovType]);
        // Installing the show and hide animations here lets the scroll listener's hide(true) and
        // show(true) animate.
        addButton.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_from_bottom));
        addButton.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom));
    }

    // =========================================================================
    //  Dialógy (add / edit)
    // =========================================================================

    /**
     * Zobrazí dialóg pre pridanie novej LOV položky.
     */
    public void showAddDialog() {
        // Builds an input dialog with a live length counter; the add button is enabled only while
        // the text has 1 to 50 characters.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.popupTheme);
        builder.setTitle(addDialogTitles[lovType]);

        // Obsah dialógového okna
        View contentView = getLayoutInflater().inflate(R.layout.edit_text_with_length, null);
        builder.setView(contentView);

        final EditText inputField = contentView.findViewById(R.id.editTextWithLength_text1);
        final TextView lengthField = contentView.findViewById(R.id.editTextWithLength_length1);
        // The counter starts from whatever text the inflated layout holds, before any typing.
        lengthField.setText(getString(R.string.edit_dialog_label_length) + " " + inputField.getText().length());

        builder.setPositiveButton(getString(R.string.bt_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // When FeatureFlags.enabled is false, the typed text is dropped and an info dialog
                // about the free version limit is shown instead.
                if (FeatureFlags.enabled) {
                    getPresenter().insertItem(inputField.getText().toString());
                    // The whole list is redrawn, since the position of the inserted item is not
                    // known here.
                    adapter.notifyDataSetChanged();
                } else {
                    DialogHelper.showInfoDialog(LOVActivity.this,
                            LOVActivity.this.getResources().getString(R.string.info_message_limitation_of_free_version_title),
                            LOVActivity.this.getResources().getString(R.string.info_message_limitation_of_free_version));
                }
            }
        });

        builder.setNegativeButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        // A dialog button exists only after show(), so disabling it must follow the show call.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The add button starts disabled whatever the initial text is, and becomes enabled only
        // after afterTextChanged sees a valid length.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                lengthField.setText(LOVActivity.this.getString(R.string.edit_dialog_label_length) + " " + s.length());
                // Example: 0 characters or 51 characters disable the button; 1 to 50 characters
                // enable it.
                if (s.length() > 50 || s.length() == 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    /**
     * Zobrazí dialóg pre úpravu existujúcej LOV položky podľa indexu v zozname.
     */
    public void showEditDialog(final int index) {
        // Same layout and length rule as the add dialog, but the field is prefilled with the
        // presenter's item at index and saving renames that item.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.popupTheme);
        builder.setTitle(editDialogTitles[lovType]);

        // Obsah dialógového okna
        View contentView = getLayoutInflater().inflate(R.layout.edit_text_with_length, null);
        builder.setView(contentView);

        final EditText inputField = contentView.findViewById(R.id.editTextWithLength_text1);
        final TextView lengthField = contentView.findViewById(R.id.editTextWithLength_length1);

        // Získa aktuálny text položky z prezentera a nastaví ho do editačného poľa
        DatabaseHelper.LovItem currentItem = getPresenter().getItem(index);
        // With no item at index, the field keeps the layout's initial text and the counter and
        // button state are taken from that.
        if (currentItem != null) {
            // The prefill is set before the watcher is attached, so it does not trigger
            // afterTextChanged; the initial button state is set after show() instead.
            inputField.setText(currentItem.text);
        }
        int textLength = inputField.getText().length();
        lengthField.setText(getString(R.string.edit_dialog_label_length) + " " + textLength);

        builder.setPositiveButton(getString(R.string.bt_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (FeatureFlags.enabled) {
                    getPresenter().updateName(inputField.getText().toString(), index);
                    // The whole list is redrawn, since the new name may move the item.
                    adapter.notifyDataSetChanged();
                } else {
                    DialogHelper.showInfoDialog(LOVActivity.this,
                            LOVActivity.this.getResources().getString(R.string.info_message_limitation_of_free_version_title),
                            LOVActivity.this.getResources().getString(R.string.info_message_limitation_of_free_version));
                }
            }
        });

        builder.setNegativeButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Applies the watcher's length rule to the prefilled text; a valid prefill leaves the save
        // button enabled as created.
        if (textLength > 50 || textLength == 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                lengthField.setText(LOVActivity.this.getString(R.string.edit_dialog_label_length) + " " + s.length());
                if (s.length() > 50 || s.length() == 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    // =========================================================================
    //  Getters a utility metódy
    // =========================================================================

    @Override
    public Class<LovPresenter> getPresenterClass() {
        // Returns the presenter type paired with this view.
        return LovPresenter.class;
    }

    // =========================================================================
    //  Callbacky
    // =========================================================================

    /**
     * Callback z LovAdapter pri kliknutí na položku. Rozozná typ kliknutia
     * (edit/toggle/undo) a vykoná príslušnú akciu.
     *
     * @param v        view, na ktorú sa kliklo
     * @param position pozícia položky v zozname
     */
    @Override
    public void onItemClick(View v, int position) {
        // Chooses the action by the id of the clicked child view; clicks on any other view are
        // ignored.
        if (v.getId() == R.id.tvLOVItemName1) {
            // Kliknutie na názov položky - edit dialóg
            showEditDialog(position);
        } else if (v.getId() == R.id.cbLOVItemEnabled1) {
            // Kliknutie na checkbox - prepnutie enabled/disabled stavu
            getPresenter().toggleEnabled(position);
            // Rebinds just the toggled row so its checkbox reflects the presenter's new state.
            adapter.notifyItemChanged(position);
        } else if (v.getId() == R.id.btLOVItemUndo) {
            // Kliknutie na UNDO tlačidlo - vrátenie zmazanej položky
            getPresenter().restoreItem(position);
        }
    }

    // =========================================================================
    //  LovView implementácia — presenter volá tieto metódy na UI
    // =========================================================================

    @Override
    public void hideProgress() {
        // Redraws all rows and then updates the item count in the subtitle.
        adapter.notifyDataSetChanged();
        refreshList();
    }

    @Override
    public void showWarning(String message) {
        // The warning dialog is shown with an empty title.
        DialogHelper.showWarningDialog(this, "", message);
    }

    @Override
    public void notifyItemRemoved(int position) {
        adapter.notifyItemRemoved(position);
        // Rows from the removed position onward are rebound, using the presenter's total count as
        // the range size, so their positions shift correctly; removing position 2 rebinds from
        // position 2 on.
        adapter.notifyItemRangeChanged(position, getPresenter().getCount());
    }

    @Override
    public void notifyItemChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onDataLoaded() {
        adapter.notifyDataSetChanged();
        // refreshList reads the count from the presenter, so it runs only when a presenter is
        // present.
        if (getPresenter() != null) {
            refreshList();
        }
    }

    @Override
    public void refreshList() {
        // Subtitle is the label followed by a space and the item count, for example the label plus
        // " 12" for twelve items.
        String subtitle = getString(R.string.lov_subtitle) + " " +
                getPresenter().getCount();
        // toolbar is assigned in onCreate, so this may only run after that point.
        toolbar.setSubtitle(subtitle);
    }

    @Override
    public int getListType() {
        // Returns the type read from the intent, 0 when the extra was absent.
        return lovType;
    }

    @Override
    public Context getContext() {
        // Returns the application context, not this activity, so it carries no activity theme and
        // is unsuitable for showing dialogs.
        return getApplicationContext();
    }

    // =========================================================================
    //  Android Lifecycle
    // =========================================================================

    @Override
    public void onBackPressed() {
        // Back goes through closeScreen so the selection is cleared before finishing.
        closeScreen();
    }

    // =========================================================================
    //  Inicializácia activity
    // =========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are applied before super.onCreate and setContentView so the first
        // inflation already uses them.
        setTheme(AppSettings.themeId);

        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lov);

        // Načítanie typu LOV z Intent extra
        lovType = getIntent().getIntExtra(INTENT_EXTRA_LOV_TYPE, 0);

        // Titles must be built before setupHeader and the toolbar title, which both index the
        // arrays by lovType.
        initTitles();
        initViews();
        setupHeader();

        // Toolbar s nastavením
        toolbar = findViewById(R.id.toolbar_main);
        // The toolbar is assigned before the presenter is registered, so refreshList calls from
        // the presenter find it set.
        AppSettings.styleToolbar(toolbar, this);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar.
        getSupportActionBar().setTitle(titles[lovType]);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.popupTheme);

        // RecyclerView konfigurácia
        recyclerView = findViewById(R.id.rvLOVRecyclerView1);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Vytvorenie RecyclerView adaptéra
        adapter = new LovAdapter(this);
        // The adapter is attached before the touch helper, which receives it next.
        recyclerView.setAdapter(adapter);

        // Vložiť oddeľovaciu čiaru medzi jednotlivé položky
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Pripojenie ItemTouchHelper k RecyclerView
        SwipeDragCallback swipeDragCallback = new SwipeDragCallback(adapter);
        // SwipeDragCallback works on the adapter, so swipe and drag gestures act on the adapter's
        // rows.
        itemTouchHelper = new ItemTouchHelper(swipeDragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Nastavenie listenerov
        setupListeners();

        // Registrácia presentera
        setView(this);

        // Pripojenie adaptéra k presenteru
        adapter.setPresenter(getPresenter());
    }

    // =========================================================================
    //  Menu a toolbar
    // =========================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lov, menu);
        // Applies the app's styling to the inflated menu items.
        AppSettings.styleMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This menu item only explains in a help dialog how to remove an item; it removes nothing.
        if (id == R.id.optmenu_lov_remove_one) {
            DialogHelper.showHelpDialog(this, "",
                    getResources().getString(R.string.help_message_remove_one_lov_item));
            return true;
        }

        if (id == android.R.id.home) {
            // The toolbar back arrow behaves like the back key.
            closeScreen();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // =========================================================================
    //  Lifecycle metódy
    // =========================================================================

    @Override
    protected void onResume() {
        super.onResume();

        // Aktualizácia položky v zozname po návrate do aktivity
        if (pendingPosition > -1) {
            // A row marked in pendingPosition is reloaded from a fresh cursor and rebound once,
            // then the mark is cleared so later resumes skip this.
            getPresenter().refreshCursor();
            adapter.notifyItemChanged(pendingPosition);
            pendingPosition = -1;
        }
    }
}
