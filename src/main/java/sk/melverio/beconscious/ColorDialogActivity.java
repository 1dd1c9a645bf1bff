/*
 * Lets the user pick the app colour from twelve floating buttons, marking the one equal to
 * AppSettings.colour with a check icon. Every click goes through selectColor, which, while
 * FeatureFlags.enabled is false, accepts only BLUEGRAY and BROWN and shows an info dialog for the
 * rest; in that state the other ten buttons show a clear icon. An accepted colour is saved, the
 * style reloaded, the screen finished and the static colorListener notified, so that listener has
 * to be assigned before a colour is accepted.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.github.clans.fab.FloatingActionButton;

public class ColorDialogActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate before the buttons are wired; every click handler passes it
     * on to selectColor.
     */
    Context context;
    /**
     * Static, so whoever opens this screen assigns it beforehand; applyColor calls it without a
     * null check.
     */
    public static PrefsFragment.ColorDialogListener colorListener;

    FloatingActionButton blueGrayButton = null;
    FloatingActionButton brownButton = null;
    FloatingActionButton deepOrangeButton = null;
    FloatingActionButton blueButton = null;
    FloatingActionButton purpleButton = null;
    FloatingActionButton tealButton = null;
    FloatingActionButton redButton = null;
    FloatingActionButton indigoButton = null;
    FloatingActionButton deepPurpleButton = null;
    FloatingActionButton greenButton = null;
    FloatingActionButton pinkButton = null;
    FloatingActionButton cyanButton = null;

    private void setupColorButtons() {

        blueGrayButton = findViewById(R.id.fabColorDialogBlueGray1);
        // Exact, case-sensitive comparison, which needs AppSettings.colour to be non-null; the
        // same check repeats for each button with its own name.
        if (AppSettings.colour.equals("BLUEGRAY"))
            blueGrayButton.setImageResource(R.drawable.ic_action_done);
        blueGrayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "BLUEGRAY");
            }
        });

        brownButton = findViewById(R.id.fabColorDialogBrown1);
        if (AppSettings.colour.equals("BROWN"))
            brownButton.setImageResource(R.drawable.ic_action_done);
        brownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "BROWN");
            }
        });

        deepOrangeButton = findViewById(R.id.fabColorDialogDeepOrange1);
        if (AppSettings.colour.equals("DEEPORANGE"))
            deepOrangeButton.setImageResource(R.drawable.ic_action_done);
        deepOrangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "DEEPORANGE");
            }
        });

        blueButton = findViewById(R.id.fabColorDialogBlue1);
        if (AppSettings.colour.equals("BLUE"))
            blueButton.setImageResource(R.drawable.ic_action_done);
        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "BLUE");
            }
        });

        purpleButton = findViewById(R.id.fabColorDialogPurple1);
        if (AppSettings.colour.equals("PURPLE"))
            purpleButton.setImageResource(R.drawable.ic_action_done);
        purpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "PURPLE");
            }
        });

        tealButton = findViewById(R.id.fabColorDialogTeal1);
        if (AppSettings.colour.equals("TEAL"))
            tealButton.setImageResource(R.drawable.ic_action_done);
        tealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "TEAL");
            }
        });

        redButton = findViewById(R.id.fabColorDialogRed1);
        if (AppSettings.colour.equals("RED"))
            redButton.setImageResource(R.drawable.ic_action_done);
        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "RED");
            }
        });

        indigoButton = findViewById(R.id.fabColorDialogIndigo1);
        if (AppSettings.colour.equals("INDIGO"))
            indigoButton.setImageResource(R.drawable.ic_action_done);
        indigoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "INDIGO");
            }
        });

        deepPurpleButton = findViewById(R.id.fabColorDialogDeepPurple1);
        if (AppSettings.colour.equals("DEEPPURPLE"))
            deepPurpleButton.setImageResource(R.drawable.ic_action_done);
        deepPurpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "DEEPPURPLE");
            }
        });

        greenButton = findViewById(R.id.fabColorDialogGreen1);
        if (AppSettings.colour.equals("GREEN"))
            greenButton.setImageResource(R.drawable.ic_action_done);
        greenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "GREEN");
            }
        });

        pinkButton = findViewById(R.id.fabColorDialogPink1);
        if (AppSettings.colour.equals("PINK"))
            pinkButton.setImageResource(R.drawable.ic_action_done);
        pinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "PINK");
            }
        });

        cyanButton = findViewById(R.id.fabColorDialogCyan1);
        if (AppSettings.colour.equals("CYAN"))
            cyanButton.setImageResource(R.drawable.ic_action_done);
        cyanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(context, "CYAN");
            }
        });

        // Runs after the check icons are set, so with flags off a current colour such as RED loses
        // its check mark to the clear icon; only BLUEGRAY and BROWN keep theirs.
        if (!FeatureFlags.enabled) {
            deepOrangeButton.setImageResource(R.drawable.ic_action_clear_light);
            blueButton.setImageResource(R.drawable.ic_action_clear_light);
            purpleButton.setImageResource(R.drawable.ic_action_clear_light);
            tealButton.setImageResource(R.drawable.ic_action_clear_light);
            redButton.setImageResource(R.drawable.ic_action_clear_light);
            indigoButton.setImageResource(R.drawable.ic_action_clear_light);
            deepPurpleButton.setImageResource(R.drawable.ic_action_clear_light);
            greenButton.setImageResource(R.drawable.ic_action_clear_light);
            pinkButton.setImageResource(R.drawable.ic_action_clear_light);
            cyanButton.setImageResource(R.drawable.ic_action_clear_light);
        }

    } //setupColorButtons()

    /**
     * Naprogramuje akciu pri vybrani farby
     */
    private void selectColor(Context context, String colour) {
        // With flags off, any name other than BLUEGRAY or BROWN stops here after the info dialog
        // and nothing is saved.
        if (!FeatureFlags.enabled) {
            if (!(colour.equals("BLUEGRAY") || colour.equals("BROWN"))) {
                DialogHelper.showInfoDialog(this, "", getResources().getString(R.string.info_message_colourdialog_onlytwocolours));
                return;
            }
        }
        applyColor(context, colour);
    }

    private void applyColor(Context context, String colour) {
        // Order matters: the colour is stored and the style reloaded before the listener runs, so
        // it sees the new settings; finish only schedules closing, so the listener still runs on a
        // live activity.
        AppSettings.saveColour(context, colour);
        AppSettings.reloadStyle();
        finish();
        colorListener.onColorsChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Uses the popup theme, not the main theme, applied before super.onCreate along with the
        // locale.
        setTheme(AppSettings.popupTheme);
        LocaleHelper.applyLocale(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_dialog);

        this.setTitle(getString(R.string.settings_colour_title));
        // Assigned before setupColorButtons so every click handler passes a non-null context.
        context = this;

        setupColorButtons();
    }

}
