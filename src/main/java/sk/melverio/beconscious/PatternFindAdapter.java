/*
 * RecyclerView adapter that shows each pattern from a PatternFinder as a row with its repeat count
 * and the text for its stimulus, feeling and thought. Those texts are looked up by id in
 * StimuliRepository, FeelingsStore and ThoughtList. Each row's add button reports the clicked
 * position back to the listener given at construction. That listener also serves as the Context
 * for string and repository lookups, so it must be a Context.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class PatternFindAdapter extends RecyclerView.Adapter<PatternFindAdapter.PatternFindViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener listener;
    private PatternFinder items = null;
    Context context;

    public class PatternFindViewHolder extends RecyclerView.ViewHolder {
        TextView repeatValueText;
        Button addButton;
        TextView stimuliText;
        TextView thoughtsText;
        TextView feelingsText;

        public PatternFindViewHolder(View v, int viewType) {
            super(v);

            repeatValueText = v.findViewById(R.id.tvPatternFindItemRepeatValue1);
            addButton = v.findViewById(R.id.btPatternFindAdd1);
            stimuliText = v.findViewById(R.id.tvReactionPatternStimuli1);
            thoughtsText = v.findViewById(R.id.tvReactionPatternThoughts1);
            feelingsText = v.findViewById(R.id.tvReactionPatternFeelings1);
        }
    }

    public PatternFindAdapter(OnItemClickListener aListener) {
        listener = aListener;
        // A listener that is not a Context makes this cast throw ClassCastException.
        context = (Context)listener;
    }

    @Override
    public int getItemCount() {
        // Shows zero rows until setItems has been given a non-null PatternFinder.
        return (items == null) ? 0 : items.getPatternCount();
    }

    @Override
    public void onBindViewHolder(PatternFindViewHolder holder, final int position) {
        if (items == null) {
            return;
        }
        PatternFinder.PatternEntry lPattern = items.getPattern(position);

        holder.repeatValueText.setText("" + lPattern.count);

        // Each lookup has its own try block, so a failing lookup leaves only that TextView
        // unchanged while the other lines still get filled.
        try {
            holder.stimuliText.setText(context.getString(R.string.signallist_stimulus) + " - " + StimuliRepository.getInstance(context).getTextById(lPattern.stimulus));
        } catch (Throwable throwable) {
            // ignored
        }

        try {
            holder.feelingsText.setText(context.getString(R.string.activity_patternslist_feel) + " " + FeelingsStore.getInstance(context).getFeelingName(lPattern.feeling));
        } catch (Throwable throwable) {
            // ignored
        }

        try {
            holder.thoughtsText.setText(context.getString(R.string.activity_patternslist_thing) + " " + ThoughtList.getInstance(context).getThought(lPattern.thought));
        } catch (Throwable throwable) {
            // ignored
        }

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the position captured when the row was bound.
                listener.onItemClick(view, position);
            }
        });
    }

    /**
     * Only replaces the reference; nothing here tells RecyclerView that the data changed.
     */
    public void setItems(PatternFinder aItems) {
        items = aItems;
    }

    @Override
    public PatternFindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.patternfind_item, parent, false);

        return new PatternFindViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
