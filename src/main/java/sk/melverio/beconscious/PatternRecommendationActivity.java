/*
 * Displays the stored recommendation for one reaction pattern whose id comes from the starting
 * intent. The pattern's stimulus, feeling and thought ids are turned into readable names through
 * their repositories and shown with the recommendation text. onCreate reads the id, finds the
 * views and wires the close button before binding, because bindPattern needs both the id and the
 * views.
 */
package sk.melverio.beconscious;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows recommendation for handling given pattern signal reaction pattern.
 */
public class PatternRecommendationActivity
        extends AppCompatActivity
{
    Button closeButton;
    TextView stimulusView;
    TextView feelingView;
    TextView thoughtView;
    TextView recommendationView;
    int patternId;


    private void findViews()
    {
        stimulusView = findViewById(R.id.tvReactionPatternStimuli1);
        thoughtView = findViewById(R.id.tvReactionPatternThoughts1);
        feelingView = findViewById(R.id.tvReactionPatternFeelings1);
        recommendationView = findViewById(R.id.tvPatternRecommendationText1);
        closeButton = findViewById(R.id.btPatternRecommendationClose);
    }


    private void readPatternId()
    {
        // A missing extra yields 0, which bindPattern treats as invalid.
        patternId = getIntent().getIntExtra("pattern_id", 0);
    }


    private void setupListeners()
    {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void bindPattern()
    {
        // Ids of 0 or below are logged and close the screen. A positive id with no stored pattern
        // leaves the views as the layout defines them.
        if (patternId > 0)
        {
            DatabaseHelper.Pattern clPattern;
            clPattern = DatabaseHelper.getPattern(this, patternId);
            if (clPattern != null)
            {
                // The stimulus is joined to its label with " - ", while the feeling and thought
                // use a single space.
                stimulusView.setText(getString(R.string.signallist_stimulus) + " - " + StimuliRepository.getInstance(this).getTextById(clPattern.stimulus));
                feelingView.setText(getString(R.string.activity_patternslist_feel) + " " + FeelingsStore.getInstance(this).getFeelingName(clPattern.feeling));
                thoughtView.setText(getString(R.string.activity_patternslist_thing) + " " + ThoughtList.getInstance(this).getThought(clPattern.thought));
                recommendationView.setText(clPattern.recommendation);
            }
        }
        else {
            Logger.appendLog(this, "Trying to show recommendation, but ID of reaction pattern is not valid: " + patternId);
            this.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The popup theme is used here instead of the main theme, and it is set before
        // super.onCreate so the window uses it.
        setTheme(AppSettings.popupTheme);
        LocaleHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_recommendation);
        setTitle(R.string.activity_display_pattern_recommendation_text);
        readPatternId();
        findViews();
        setupListeners();
        bindPattern();
    }

}
