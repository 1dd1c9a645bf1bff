/*
 * Shows one pattern's stimulus, thought and feeling texts, its name, and three counts of matching
 * records: all, generated and manually added. onStart binds the views from the inflated layout
 * first and then fills them, so setPatternId must be called before the fragment starts or nothing
 * is shown. The pattern and its counts are read again on every start. The hosting activity must
 * implement SubtitleHost, because it is cast to that type to show the pattern name as the
 * subtitle.
 */
package sk.melverio.beconscious;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class PatternDetailDiagramFragment extends Fragment {

    /**
     * Stays 0 until setPatternId is called; a value of 0 or less makes showPattern draw
     * nothing.
     */
    private int patternId = 0;

    /**
     * Set by computeCounts each time showPattern finds the pattern; they stay 0 otherwise.
     */
    private int allCount = 0;
    private int generatedCount = 0;
    private int manuallyAddedCount = 0;

    View rootView;
    TextView stimulusText;
    TextView feelingText;
    TextView thoughtText;
    TextView nameText;
    TextView allCountText;
    TextView generatedCountText;
    TextView manuallyAddedCountText;

    /**
     * Both database counts use the same stimulus, thought and feeling triple, and generated is
     * whatever is not manual: for example, 10 matches with 3 manual ones gives 7 generated.
     */
    private void computeCounts(int stimulusId, int thoughtId, int feelingId) {
        this.allCount = DatabaseHelper.countPatternMatches(getActivity(), stimulusId, thoughtId, feelingId);
        this.manuallyAddedCount = DatabaseHelper.countManualPatterns(getActivity(), stimulusId, thoughtId, feelingId);
        this.generatedCount = this.allCount - this.manuallyAddedCount;
    }

    /**
     * The fields stay unset when getView returns null, and showPattern writes to them without
     * checking.
     */
    private void bindViews() {
        rootView = getView();
        if (rootView != null) {
            stimulusText = rootView.findViewById(R.id.tvReactionPatternStimuli1);
            thoughtText = rootView.findViewById(R.id.tvReactionPatternThoughts1);
            feelingText = rootView.findViewById(R.id.tvReactionPatternFeelings1);
            nameText = rootView.findViewById(R.id.tvPatternDetailDiagramName1);
            allCountText = rootView.findViewById(R.id.tvPatternDetailDiagramAll1);
            generatedCountText = rootView.findViewById(R.id.tvPatternDetailDiagramGenerated1);
            manuallyAddedCountText = rootView.findViewById(R.id.tvPatternDetailDiagramManuallyAdded1);
        }
    }

    /**
     * Loads the pattern by id, computes its counts, then builds each label as a localized prefix
     * plus the text looked up for the stored id. It does nothing for an id of 0 or less, or when
     * no pattern is found.
     */
    private void showPattern() {
        if (patternId > 0) {
            DatabaseHelper.Pattern pattern = DatabaseHelper.getPattern(getActivity(), patternId);
            if (pattern != null) {
                this.computeCounts(pattern.stimulus, pattern.thought, pattern.feeling);
                stimulusText.setText(getString(R.string.signallist_stimulus) + " - " + StimuliRepository.getInstance(getActivity()).getTextById(pattern.stimulus));
                thoughtText.setText(getString(R.string.activity_patternslist_thing) + " " + ThoughtList.getInstance(getActivity()).getThought(pattern.thought));
                feelingText.setText(getString(R.string.activity_patternslist_feel) + " " + FeelingsStore.getInstance(getActivity()).getFeelingName(pattern.feeling));
                nameText.setText(pattern.name);
                allCountText.setText("" + allCount);
                generatedCountText.setText("" + generatedCount);
                manuallyAddedCountText.setText("" + manuallyAddedCount);
                ((SubtitleHost) getActivity()).setSubtitle(pattern.name);
            }
        }
    }

    /**
     * Views must be bound before showPattern, which writes into them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.bindViews();
        this.showPattern();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pattern_detail_diagram, parent, false);
    }

    /**
     * Only takes effect at the next onStart, where showPattern reads it.
     */
    public void setPatternId(int patternId) {
        this.patternId = patternId;
    }
}
